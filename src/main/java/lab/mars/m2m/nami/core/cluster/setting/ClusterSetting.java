/*
 * Loads the cluster layout from a JSON resource with Jackson and builds the local node's network
 * transport. Jackson fills the node map and the local id, and createNetwork then picks the factory
 * that matches the local node's protocol.
 */
package lab.mars.m2m.nami.core.cluster.setting;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import lab.mars.m2m.nami.core.cluster.network.Network;
import lab.mars.m2m.nami.core.cluster.network.TCP;
import lab.mars.resource.ResourceLoader;

/**
 * @see Network
 */
public class ClusterSetting {
    /**
     * Maps a protocol name to a factory, and each call to a supplier gives a new Network.
     */
    public static final Map<String, Supplier<Network>> proto = new HashMap<>();

    public static final String TCP_PROTO = "tcp";

    static {
        proto.put(TCP_PROTO, TCP::new);
    }

    public Map<Integer, Node> nodes = null;
    public int local = -1;

    private ClusterSetting() {
    }

    /**
     * construct the cluster setting from the configuration files
     *
     * @param fileName the configuration file
     * @return the built <code>ClusterSetting</code> instance, or null if it can't be read
     */
    public static ClusterSetting get(String fileName) {
        ObjectMapper mapper = new ObjectMapper();
        ClusterSetting clusterSetting;
        try {
            // Any read or parse failure is swallowed and yields null, so callers must check the
            // result.
            clusterSetting = mapper.readValue(ResourceLoader.getResourceAsStream(fileName), ClusterSetting.class);
        } catch (IOException e) {
            clusterSetting = null;
        }
        return clusterSetting;
    }

    public static void main(String[] args) throws JsonProcessingException, MalformedURLException {
        ClusterSetting.get("cluster-settings.json");
    }

    public Network createNetwork() {
        // Example: local 2 with node 2 using "tcp" gives a new TCP, while a missing local node or
        // an unregistered protocol gives null.
        if (nodes != null && nodes.containsKey(local)) {
            Supplier<Network> supplier = proto.get(nodes.get(local).protocol);
            return supplier == null ? null : supplier.get();
        }
        return null;
    }
}
