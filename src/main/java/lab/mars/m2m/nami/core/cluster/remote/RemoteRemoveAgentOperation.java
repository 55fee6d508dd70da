/*
 * Carries the AgentID of one agent to delete as a remote operation.
 */
package lab.mars.m2m.nami.core.cluster.remote;

import lab.mars.m2m.nami.core.AgentID;

public class RemoteRemoveAgentOperation implements RemoteOperation {
    public final AgentID toDelete;

    public RemoteRemoveAgentOperation(AgentID toDelete) {
        this.toDelete = toDelete;
    }
}
