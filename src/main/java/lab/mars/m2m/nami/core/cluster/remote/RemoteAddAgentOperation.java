/*
 * Carries an Agent to create on a remote node, with an optional key. The one-argument constructor
 * leaves the key null.
 */
package lab.mars.m2m.nami.core.cluster.remote;

import lab.mars.m2m.nami.core.Agent;

public class RemoteAddAgentOperation implements RemoteOperation {
    public final String key;
    public final Agent toCreate;        //要创建的Agent

    public RemoteAddAgentOperation(Agent toCreate) {
        this(null, toCreate);
    }

    public RemoteAddAgentOperation(String key, Agent toCreate) {
        this.key = key;
        this.toCreate = toCreate;
    }
}
