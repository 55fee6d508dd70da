// Stand-in for the maker's lab.mars.dc service (not to be had): the nodes of the cluster, read as properties: local=<id> and node.<id>=<host>:<port>.
package lab.mars.dc;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.TreeMap;

import lab.mars.resource.ResourceLoader;

public class DCConfig {
    public static final String NODE = "node.";

    String localId = "0";
    final TreeMap<String, InetSocketAddress> nodes = new TreeMap<>();

    static DCConfig read(String file) throws ConfigException {
        Properties properties = new Properties();
        try (InputStream in = ResourceLoader.getResourceAsStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new ConfigException(file + " can't be read: " + e);
        }
        DCConfig config = new DCConfig();
        config.localId = properties.getProperty("local");
        for (String name : properties.stringPropertyNames()) {
            if (!name.startsWith(NODE)) continue;
            String address = properties.getProperty(name).trim();
            int colon = address.lastIndexOf(':');
            try {
                config.nodes.put(name.substring(NODE.length()),
                        new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
            } catch (RuntimeException e) {
                throw new ConfigException(file + ": " + name + " is not <host>:<port>");
            }
        }
        if (config.localId == null || !config.nodes.containsKey(config.localId))
            throw new ConfigException(file + ": local is not one of its nodes");
        return config;
    }

    public static class ConfigException extends Exception {
        public ConfigException(String message) {
            super(message);
        }
    }
}
