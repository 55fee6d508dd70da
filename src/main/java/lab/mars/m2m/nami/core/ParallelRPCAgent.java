package lab.mars.m2m.nami.core;

import lab.mars.m2m.nami.core.task.RPCFunction;
import lab.mars.util.async.AsyncStream;
import lab.mars.util.async.action.ThenOnEventAction;

/**
 * similar to {@link ConcurrentAgent}, both process messages in a parallel manner
 * difference: {@link ParallelRPCAgent} can receive {@link RPCFunction} and runs it, but
 * {@link ConcurrentAgent} cannot!
 */
public class ParallelRPCAgent extends Agent {

    @Override
    void recv(Message event) {
        // Every message is submitted to the pool on its own. Messages may therefore run
        // concurrently and out of order, so processMessage must be thread-safe.
        Nami.cycle(() -> processMessage(event));
    }

    @SuppressWarnings("unchecked")
    protected void processMessage(Message m) {
        // if data is runnable
        if (m.data instanceof Runnable) {
            ((Runnable) m.data).run();
            // data is RPCFunction
        } else if (m.data instanceof RPCFunction) {
            RPCFunction func = (RPCFunction) m.data;

            try {
                AsyncStream async = func.apply(this);
                // A from_seq of -1 means no reply is wanted. Otherwise the function's result goes
                // back to from/from_seq.
                if (m.from_seq != -1) {
                    // reply to the sender with the result
                    async.then((ThenOnEventAction) result -> {
                        send(m.from, m.from_seq, result);
                    });
                }
                async.end();
            } catch (Exception e) {
                e.printStackTrace();
                // A waiting sender gets a failed Result.
                if (m.from_seq != -1) send(m.from, m.from_seq, new Result<>(false, m.to));
            }
            // data is normal object
        } else {
            listen(m);
        }
    }
}
