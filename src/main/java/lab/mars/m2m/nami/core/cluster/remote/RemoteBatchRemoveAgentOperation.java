/*
 * Carries the AgentIDs of several agents to delete remotely, holding the varargs array itself.
 */
package lab.mars.m2m.nami.core.cluster.remote;

import lab.mars.m2m.nami.core.AgentID;

public class RemoteBatchRemoveAgentOperation implements RemoteOperation {
    public final AgentID[] toDelete;

    public RemoteBatchRemoveAgentOperation(AgentID... toDelete) {
        this.toDelete = toDelete;
    }
}
