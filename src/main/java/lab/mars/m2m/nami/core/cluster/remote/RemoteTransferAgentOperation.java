/*
 * Carries one AgentID to transfer and the int target it is bound for, as a remote operation.
 */
package lab.mars.m2m.nami.core.cluster.remote;

import lab.mars.m2m.nami.core.AgentID;

public class RemoteTransferAgentOperation implements RemoteOperation {
    public final AgentID toTransfer;
    public final int target;

    public RemoteTransferAgentOperation(AgentID toTransfer, int target) {
        this.toTransfer = toTransfer;
        this.target = target;
    }
}
