/*
 * Base actor type. It holds the agent's ID and forwards sending, timer scheduling, and cluster or
 * local registration to static Nami calls. Every runnable or async submission is wrapped in a
 * Message and handed to recv. Here recv discards the message; subclasses override it to queue or
 * dispatch messages, and override listen to handle messages that are not runnables. enroll stores
 * the ID first and then calls the protected enroll hook, so the hook can already read myID.
 */
package lab.mars.m2m.nami.core;

import java.util.concurrent.TimeUnit;

import lab.mars.m2m.nami.core.cluster.serializer.annotation.NamiSerializable;
import lab.mars.util.async.AsyncStream;
import lab.mars.util.async.action.ThenAction;
import lab.mars.util.async.action.ThenFunction;
import lab.mars.util.timer.Timeout;
import lab.mars.util.timer.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * basic actor
 */
public class Agent {
    protected static final Logger log = LoggerFactory.getLogger(Agent.class);

    /**
     * Marked for the cluster serializer; it is set by enroll.
     */
    @NamiSerializable
    protected AgentID myID;

    public AgentID ID() {
        return myID;
    }

    /**
     * Does nothing in the base class, so runAsync and runAsyncs have no effect unless a subclass
     * overrides recv.
     */
    void recv(Message event) {

    }

    public boolean isIdleNow() {
        return true;
    }

    /**
     * Builds a deferred stream with thenAction attached, then posts a Runnable that fires the
     * stream's onEvent. The chain is therefore triggered from inside this agent's own message
     * handling, not on the caller's thread.
     */
    public final AsyncStream runAsyncs(ThenAction thenAction) {
        final AsyncStream async = AsyncStream.deferredAsync();
        final Runnable action = async::onEvent;
        async.then(thenAction);
        recv(new Message().data(action));
        return async;
    }

    public final <R> AsyncStream runAsyncs(ThenFunction<R> thenFunction) {
        final AsyncStream async = AsyncStream.deferredAsync();
        final Runnable action = async::onEvent;
        async.then(thenFunction);
        recv(new Message().data(action));
        return async;
    }

    public final void runAsync(Runnable action) {
        recv(new Message().data(action));
    }

    public final Timeout schedule(TimerTask task, long delay, TimeUnit unit) {
        return Nami.timer.newTimeout(task, delay, unit);
    }

    /**
     * Sends with from_seq -1, which the RPC handlers treat as no reply wanted.
     */
    public final boolean send(AgentID to, int to_seq, Object data) {
        return Nami.send(myID, -1, to, to_seq, data);
    }

    protected final boolean addToCluster(Agent toCreate) {
        Boolean result = Nami.addToCluster(null, -1, toCreate);
        // A null outcome from Nami is reported to the caller as success.
        if (result == null) result = true;
        return result;
    }

    protected final boolean addToCluster(String key, Agent toCreate) {
        Boolean result = Nami.addToCluster(null, -1, key, toCreate);
        if (result == null) result = true;
        return result;
    }

    protected final Agent removeFromCluster(AgentID toRemove) {
        return Nami.removeFromCluster(null, -1, toRemove);
    }

    protected final boolean addLocal(Agent toCreate) {
        return Nami.addLocal(toCreate);
    }

    protected final boolean addLocal(String key, Agent toCreate) {
        return Nami.addLocal(key, toCreate);
    }

    protected final boolean removeLocal(AgentID toRemove) {
        // True only when Nami returned the removed agent, that is, a non-null value.
        return Nami.removeLocal(toRemove) != null;
    }


    /**
     * Fallback for messages that a subclass does not dispatch; it only logs a warning.
     */
    protected void listen(Message m) {
        if (log.isWarnEnabled())
            log.warn("unhandled msg {}", m);
    }

    /**
     * The ID is stored before the hook runs, so an override of enroll() sees it.
     */
    public final void enroll(AgentID myID) {
        this.myID = myID;
        enroll();
    }

    protected void enroll() {
    }

    public void onBirth() {
        if (log.isInfoEnabled())
            log.info(myID + " onBirth");
    }

    public void onDying() {
        if (log.isInfoEnabled())
            log.info(myID + " onDying");
    }

}
