package lab.mars.m2m.nami.core.cluster;

import lab.mars.m2m.nami.core.Nami;

/**
 * A node of the cluster test in a JVM of its own: runs Nami on the config given, says "ready",
 * and stops when its input closes or after two minutes.
 */
public class ClusterNode {
    public static void main(String[] args) throws Exception {
        Thread limit = new Thread(() -> {
            try {
                Thread.sleep(120_000);
            } catch (InterruptedException ignored) {
            }
            System.exit(2);
        });
        limit.setDaemon(true);
        limit.start();
        Nami.cluster(args[0]);
        Nami.init();
        Nami.start();
        System.out.println("ready");
        System.out.flush();
        while (System.in.read() != -1) ;
        System.exit(0);
    }
}
