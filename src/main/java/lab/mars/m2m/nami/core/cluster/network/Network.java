/*
 * Defines the cluster transport: start with the local id and node map, send messages, expose the
 * incoming event stream, and shut down.
 */
package lab.mars.m2m.nami.core.cluster.network;

import java.util.Map;

import lab.mars.m2m.nami.core.Message;
import lab.mars.m2m.nami.core.cluster.setting.Node;
import lab.mars.util.async.AsyncStream;

public interface Network {
    void start(int local, Map<Integer, Node> nodes);

    void send(Message data);

    AsyncStream stream();

    void shutdown();
}
