/*
 * Carries several MAsyncAgent instances to create remotely in one operation, holding the varargs
 * array itself.
 */
package lab.mars.m2m.nami.core.cluster.remote;

import lab.mars.m2m.nami.core.MAsyncAgent;

public class RemoteBatchAddAgentOperation implements RemoteOperation {
    public final MAsyncAgent[] toCreate;       //全部创建异步Agent

    public RemoteBatchAddAgentOperation(MAsyncAgent... toCreate) {
        this.toCreate = toCreate;
    }
}
