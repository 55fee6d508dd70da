package lab.mars.m2m.nami.core;

import lab.mars.m2m.nami.core.task.RPCFunction;
import lab.mars.util.async.AsyncStream;
import lab.mars.util.async.action.ThenOnEventAction;

public class OmniAgent extends MAsyncHierarchicalTaskAgent {

    @Override
    @SuppressWarnings("unchecked")
    protected void processMessage(Message m) {

        // An RPCFunction runs against this agent. Every other message falls through to the
        // parent's handling.
        if (m.data instanceof RPCFunction) {
            RPCFunction func = (RPCFunction) m.data;

            try {
                AsyncStream async = func.apply(this);
                // A from_seq of -1 means no reply is wanted. end is called either way, and if
                // apply throws, a waiting sender gets a failed Result.
                if (m.from_seq != -1) {
                    // reply to the sender with the result
                    async.then((ThenOnEventAction) result -> {
                        send(m.from, m.from_seq, result);
                    });
                }
                async.end();
            } catch (Exception e) {
                e.printStackTrace();
                if (m.from_seq != -1) send(m.from, m.from_seq, new Result<>(false, m.to));
            }
        } else {
            super.processMessage(m);
        }
    }
}
