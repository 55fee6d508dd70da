/*
 * The local "manager" agent handles requests from other phones to add, remove and transfer agents,
 * each arriving as a typed operation object routed by @WhenReceived. Each handler applies its
 * operation through Nami's local add and remove methods. When the message has a sender and a
 * from_seq other than -1, the handler sends back one Result, or an array of Results, to that
 * sender and sequence. Replies carry from_seq -1, which marks them as wanting no answer. Any other
 * message type falls through to listen and is only logged.
 */
package lab.mars.m2m.nami.core;

import lab.mars.m2m.nami.core.annotations.WhenReceived;
import lab.mars.m2m.nami.core.cluster.remote.RemoteAddAgentOperation;
import lab.mars.m2m.nami.core.cluster.remote.RemoteBatchAddAgentOperation;
import lab.mars.m2m.nami.core.cluster.remote.RemoteBatchRemoveAgentOperation;
import lab.mars.m2m.nami.core.cluster.remote.RemoteBatchTransferAgentOperation;
import lab.mars.m2m.nami.core.cluster.remote.RemoteRemoveAgentOperation;
import lab.mars.m2m.nami.core.cluster.remote.RemoteTransferAgentOperation;
import lab.mars.util.async.action.ThenOnEventAction;

public class RemoteManager extends MAsyncWhenRecvAgent {

    @WhenReceived
    public void recv(RemoteAddAgentOperation operation) {
        Result<Agent> result = null;
        // For example, a message with a sender and from_seq 5 gets a reply addressed to sequence
        // 5, while one with from_seq -1 or no sender gets none.
        boolean reply = msg.from != null && msg.from_seq != -1;
        if (operation.toCreate != null) {
            if (reply) {
                // A null key lets the registry choose the key; the Boolean returned by addLocal
                // picks between Result(true, agent) and Result(false, null).
                result = (operation.key == null ? Nami.addLocal(operation.toCreate) : Nami.addLocal(operation.key, operation.toCreate)) ?
                        new Result<>(true, operation.toCreate) : new Result<>(false, null);
            } else if (operation.key == null) {
                Nami.addLocal(operation.toCreate);
            } else {
                Nami.addLocal(operation.key, operation.toCreate);
            }
        }
        if (reply) {
            System.out.println("reply to " + msg.from + ", from " + msg.to);
            // result is still null when toCreate was null, so the sender then gets a null payload.
            Nami.send(this.myID, -1, msg.from, msg.from_seq, result);
        }
    }

    @WhenReceived
    public void recv(RemoteRemoveAgentOperation operation) {
        Result<AgentID> result = null;
        boolean reply = msg.from != null && msg.from_seq != -1;
        if (operation.toDelete != null) {
            if (reply) {
                Agent deleted = Nami.removeLocal(operation.toDelete);
                // The success Result carries the removed agent's ID; a hierarchy ID or an unknown
                // ID makes removeLocal return null, which gives Result(false, null).
                result = deleted != null ? new Result<>(true, deleted.ID()) : new Result<>(false, null);
            } else {
                Nami.removeLocal(operation.toDelete);
            }
        }
        if (reply) {
            Nami.send(this.myID, -1, msg.from, msg.from_seq, result);
        }
    }

    @WhenReceived
    public void recv(RemoteTransferAgentOperation operation) {
        Result<AgentID> result = null;
        boolean reply = msg.from != null && msg.from_seq != -1;
        if (operation.toTransfer != null) {
            // A transfer is a local removal followed by addToCluster on the removed agent; when
            // removeLocal returns null, control falls through to the failure reply.
            Agent transferred = Nami.removeLocal(operation.toTransfer);
            if (transferred != null) {
                if (reply) {
                    // msg is copied to a local so that the later callback answers this request's
                    // sender.
                    Message m = msg;
                    addToClusterAsync(transferred).then((ThenOnEventAction) e -> {
                        // The payload of the event's message is forwarded as-is to the original
                        // sender and sequence.
                        Nami.send(myID, -1, m.from, m.from_seq, ((Message) e).data);
                    });
                } else {
                    addToCluster(transferred);
                }
                // The return skips the failure reply below, because a reply has already been sent
                // or was not wanted.
                return;
            }
        }

        // nothing was transferred
        if (reply) {
            Nami.send(this.myID, -1, msg.from, msg.from_seq, new Result<>(false, null));
        }
    }

    @WhenReceived
    public void recv(RemoteBatchTransferAgentOperation operation) {
        Result[] result = null;
        boolean reply = msg.from != null && msg.from_seq != -1;
        // A null or empty array leaves result null; that null is sent as the reply when one is
        // wanted.
        if (operation.toTransfer != null && operation.toTransfer.length > 0) {
            result = new Result[operation.toTransfer.length];
            for (int i = 0; i < result.length; i++) {
                // Result i matches toTransfer[i]: the agent's new ID, or (false, null) when it was not here.
                Agent transferred = Nami.removeLocal(operation.toTransfer[i]);
                // Thanks to short-circuiting, addToCluster runs only after a successful removal.
                // For three IDs where the second is unknown, the results are [ok, (false, null),
                // ok]; a failed add also gives (false, null) even though the agent has already
                // been removed.
                result[i] = transferred != null && addToCluster(transferred) ?
                        new Result<>(true, transferred.ID()) : new Result<>(false, null);
            }
        }
        if (reply) {
            Nami.send(myID, -1, msg.from, msg.from_seq, result);
        }
    }

    @WhenReceived
    public void recv(RemoteBatchAddAgentOperation operation) {
        Result[] result = null;
        boolean reply = msg.from != null && msg.from_seq != -1;
        if (operation.toCreate != null && operation.toCreate.length > 0) {
            Agent[] toCreate = operation.toCreate;
            if (reply) {
                Result[] createResult = new Result[toCreate.length];
                for (int i = 0; i < toCreate.length; i++) {
                    // Each entry is added under a key the registry picks, and results keep the
                    // input order; two accepted agents and one refused give [ok, ok, (false,
                    // null)].
                    createResult[i] = Nami.addLocal(toCreate[i]) ?
                            new Result<>(true, toCreate[i].ID()) : new Result<>(false, null);
                }
                result = createResult;
            } else {
                for (Agent aToCreate : toCreate) {
                    Nami.addLocal(aToCreate);
                }
            }
        }
        if (reply) {
            Nami.send(myID, -1, msg.from, msg.from_seq, result);
        }
    }

    @WhenReceived
    public void recv(RemoteBatchRemoveAgentOperation operation) {
        Result[] result = null;
        boolean reply = msg.from != null && msg.from_seq != -1;
        if (operation.toDelete != null && operation.toDelete.length > 0) {
            AgentID[] toDelete = operation.toDelete;
            if (reply) {
                Result[] deleteResult = new Result[toDelete.length];
                for (int i = 0; i < toDelete.length; i++) {
                    // Each ID is removed on its own, so one missing or hierarchy ID gives (false,
                    // null) in its slot without stopping the rest.
                    Agent deleted = Nami.removeLocal(toDelete[i]);
                    deleteResult[i] = deleted != null ? new Result<>(true, deleted.ID()) : new Result<>(false, null);
                }
                result = deleteResult;
            } else {
                for (AgentID aToDelete : toDelete) {
                    Nami.removeLocal(aToDelete);
                }
            }
        }
        if (reply) {
            Nami.send(myID, -1, msg.from, msg.from_seq, result);
        }
    }

    @Override
    protected void listen(Message m) {
        if (log.isErrorEnabled()) {
            // The string concatenation prints "null" for a null payload; otherwise it prints the
            // payload's class.
            log.error("non-supported message" + (m.data == null ? null : m.data.getClass()));
        }
    }
}
