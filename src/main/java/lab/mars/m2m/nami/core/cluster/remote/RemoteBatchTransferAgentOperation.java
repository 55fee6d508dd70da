/*
 * Carries the AgentIDs of several agents to transfer in one operation; no target is included.
 */
package lab.mars.m2m.nami.core.cluster.remote;

import lab.mars.m2m.nami.core.AgentID;

//批量迁移Agent
public class RemoteBatchTransferAgentOperation implements RemoteOperation {
    public final AgentID[] toTransfer;

    public RemoteBatchTransferAgentOperation(AgentID... toTransfer) {
        this.toTransfer = toTransfer;
    }
}
