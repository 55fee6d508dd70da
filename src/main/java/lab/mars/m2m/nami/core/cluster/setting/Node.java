package lab.mars.m2m.nami.core.cluster.setting;

/**
 * node info on the configuration file
 */
public class Node {
    public String protocol = null;
    public String host = null;
    public int port = -1;

    /**
     * the performance level of the server
     */
    public int load = 1;

    public String toString() {
        return protocol + "://" + host + ":" + port + "<" + load + ">";
    }
}
