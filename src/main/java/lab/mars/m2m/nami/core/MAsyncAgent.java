/*
 * Adds request/reply ports to the single-consumer actor. Each outgoing request takes the next
 * number from port as its from_seq and binds an AsyncStream to it in asyncs. A reply whose to_seq
 * matches a bound port goes to that stream instead of the normal handler, and the port is unbound
 * when the stream ends. When a send or cluster call fails or finishes at once, the caller gets an
 * instant stream holding a Result instead. Removal of a port is posted through runAsync, so it
 * runs inside this agent's message processing.
 */
package lab.mars.m2m.nami.core;

import java.util.HashMap;
import java.util.Map;

import lab.mars.m2m.nami.core.cluster.Phone;
import lab.mars.m2m.nami.core.task.RPCFunction;
import lab.mars.util.async.AsyncStream;

public class MAsyncAgent extends MAgent {
    public static final short PROMISE_SIZE = 16;
    /**
     * Created lazily by enable_async; it is null before the first bind, send or cluster call.
     */
    private Map<Integer, AsyncStream> asyncs = null;
    private boolean async_enabled = false;
    private int port = 0;

    private void enable_async() {
        if (!async_enabled) {
            async_enabled = true;
            asyncs = new HashMap<>(PROMISE_SIZE);
        }
    }

    @Override
    protected void processMessage(Message m) {
        // Replies are matched by to_seq. An unbound value such as -1 falls through to the parent
        // handler.
        if (async_enabled && asyncs.containsKey(m.to_seq)) {
            if (log.isInfoEnabled())
                log.info(myID + " handle async【reply】to port " + m.to_seq);
            AsyncStream async = asyncs.get(m.to_seq);
            async.onEvent(m);
        } else super.processMessage(m);
    }

    public final int offerPort() {
        // Returns the current value and then increments it. Ports start at 0, and this counter is
        // shared with sendAsync and the cluster calls.
        return port++;
    }

    public final AsyncStream bindAsync(int port, boolean instant) {
        enable_async();
        // Returns null when the port is already bound.
        if (asyncs.containsKey(port)) return null;
        final AsyncStream async = instant ? AsyncStream.instantAsync() : AsyncStream.deferredAsync();
        asyncs.put(port, async);
        // Unbinding is queued as a message to this agent rather than done inline in the end
        // callback.
        async.whenEnd(() -> runAsync(() -> {
            if (log.isInfoEnabled())
                log.info(myID + " remove async port=" + port);
            asyncs.remove(port);
        }));
        return async;
    }

    /** ------------------------------------ send ------------------------------------------- */
    public final <R> void sendFunc(AgentID to, int to_seq, RPCFunction<R> func) {
        send(to, to_seq, func);
    }

    public final <R> AsyncStream sendFuncAsync(int from_seq, AgentID to, int to_seq, RPCFunction<R> func) {
        return sendAsync(from_seq, to, to_seq, func);
    }

    public final <R> AsyncStream sendFuncAsync(AgentID to, int to_seq, RPCFunction<R> func) {
        return sendAsync(to, to_seq, func);
    }

    public final AsyncStream sendAsync(int from_seq, AgentID to, int to_seq, Object data) {
        enable_async();
        // Expects a stream the caller bound earlier, for example on a port from offerPort. That
        // stream is returned only if it exists and Nami accepted the send.
        final AsyncStream future = asyncs.get(from_seq);
        if (future != null && Nami.send(myID, from_seq, to, to_seq, data)) return future;
        if (log.isWarnEnabled())
            log.warn("fail sent " + data + " to " + to + ":" + to_seq);
        ((future == null) ? AsyncStream.instantAsync() : future).onEvent(new Message().data(new Result<>(false, to)));
        return future;
    }

    public final AsyncStream sendAsync(AgentID to, int to_seq, Object data) {
        enable_async();
        // The port is taken before sending so that Nami can address the reply to it.
        final int from_seq = port++;
        final boolean success = Nami.send(myID, from_seq, to, to_seq, data);
        final AsyncStream future;
        if (success) future = bindAsync(from_seq, false);
        else {
            if (log.isWarnEnabled())
                log.warn("fail sent " + data + " to " + to + ":" + to_seq);
            future = AsyncStream.instantAsync(new Message().data(new Result<>(false, to)));
            // The port stays consumed even though nothing was bound to it.
            asyncs.remove(from_seq);
        }
        return future;
    }

    /** ------------------------------------ cluster ops ------------------------------------------- */
    protected final AsyncStream addToClusterAsync(Agent toCreate) {
        enable_async();
        final int from_seq = port++;
        // A null outcome means the result arrives later as a reply to from_seq; true or false is
        // final now.
        final Boolean result = Nami.addToCluster(myID, from_seq, toCreate);
        final AsyncStream future;
        if (result == null) future = bindAsync(from_seq, false);
        else {
            // The immediate Result carries the new agent's ID.
            future = AsyncStream.instantAsync(new Message().data(new Result<>(result, toCreate.ID())));
            asyncs.remove(from_seq);
        }
        return future;
    }

    protected final AsyncStream addToClusterAsync(String key, Agent toCreate) {
        enable_async();
        final int from_seq = port++;
        final Boolean result = Nami.addToCluster(myID, from_seq, key, toCreate);
        final AsyncStream future;
        if (result == null) future = bindAsync(from_seq, false);
        else {
            // Unlike the unkeyed variant, this immediate Result carries the agent object itself.
            future = AsyncStream.instantAsync(new Message().data(new Result<>(result, toCreate)));
            asyncs.remove(from_seq);
        }
        return future;
    }

    protected final AsyncStream removeFromClusterAsync(AgentID toRemove) {
        enable_async();
        final int from_seq = port++;
        // A null result for a remote ID means pending. Otherwise the outcome is known at once: the
        // removed agent with success true, or false with null when nothing local was removed.
        final Agent result = Nami.removeFromCluster(myID, from_seq, toRemove);
        final AsyncStream future;
        if (result == null && !Phone.isLocal(toRemove.toString())) future = bindAsync(from_seq, false);
        else {
            future = AsyncStream.instantAsync(new Message().data(new Result<>(result != null, result)));
            asyncs.remove(from_seq);
        }
        return future;
    }


}
