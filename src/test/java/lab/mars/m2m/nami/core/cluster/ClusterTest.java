/*
 * A ClusterNode child process serves as node 1, and both nodes are given config files that place
 * them on loopback ports. Remote agents send their births, deaths and answers to node 0's
 * Observer, which puts them in the seen queue. The main test adds agents under keys owned by node
 * 1 and by node 0, messages and removes the remote one, and checks that node 0 keeps working after
 * node 1 is killed. The second test expects Phone's stream to emit null when its port is already
 * taken.
 */
package lab.mars.m2m.nami.core.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import lab.mars.m2m.nami.core.Agent;
import lab.mars.m2m.nami.core.AgentID;
import lab.mars.m2m.nami.core.Message;
import lab.mars.m2m.nami.core.Nami;
import lab.mars.m2m.nami.core.OmniAgent;
import lab.mars.m2m.nami.core.Result;
import lab.mars.util.async.AsyncStream;
import lab.mars.util.async.action.ThenOnEventAction;

/**
 * Two nodes: this JVM is node 0, a child JVM (ClusterNode) node 1.
 */
public class ClusterTest {
    static final BlockingQueue<Object> seen = new LinkedBlockingQueue<>();

    /** Reports from node 1 come back to the observer on node 0. */
    public static class Remote extends OmniAgent {
        public AgentID observer;

        @Override
        public void onBirth() {
            // Phone.getLocalId() in each report shows which node the agent actually runs on.
            send(observer, -1, "birth " + ID() + " on " + Phone.getLocalId());
        }

        @Override
        public void onDying() {
            send(observer, -1, "dying " + ID() + " on " + Phone.getLocalId());
        }

        @Override
        protected void listen(Message m) {
            // Answers to the sender's sequence. A sendAsync request is answered on its stream,
            // while a one-way send's answer is expected to reach the observer's listen.
            send(m.from, m.from_seq, "got " + m.data + " on " + Phone.getLocalId());
        }
    }

    /**
     * The test expects only the public field to cross to node 1, so the payload arrives there as
     * "shown/null".
     */
    public static class Payload {
        public String shown;
        private String hidden;

        @Override
        public String toString() {
            return shown + "/" + hidden;
        }
    }

    /** Node 0's agent: asks on its turn, and reports what it is sent. */
    static class Observer extends OmniAgent {
        /**
         * Runs the call on the observer's turn and reports the data of the reply message.
         */
        void ask(java.util.function.Supplier<AsyncStream> call) {
            runAsync(() -> call.get().then((ThenOnEventAction) r -> seen.add(((Message) r).data)).end());
        }

        void add(String key, Agent agent) {
            ask(() -> addToClusterAsync(key, agent));
        }

        void remove(AgentID id) {
            ask(() -> removeFromClusterAsync(id));
        }

        @Override
        protected void listen(Message m) {
            seen.add(m.data);
        }
    }

    static Object next() throws InterruptedException {
        Object o = seen.poll(10, TimeUnit.SECONDS);
        assertNotNull(o, "nothing reported in time");
        return o;
    }

    /** A key that the given node owns: DC hashes the first segment over the nodes 0 and 1. */
    static String keyOn(int node, String prefix) {
        // Tries prefix + 0, prefix + 1 and so on, returning the first whose String hash, reduced
        // with floorMod so negative hashes still give 0 or 1, equals node.
        for (int i = 0; ; i++)
            if (Math.floorMod((prefix + i).hashCode(), 2) == node) return prefix + i;
    }

    static int freePort() throws Exception {
        // Port 0 makes the system pick a free port, which is read before the socket closes.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static File config(File dir, int local, int p0, int p1) throws Exception {
        File f = new File(dir, "node" + local + ".cfg");
        Files.writeString(f.toPath(), "local=" + local + "\nnode.0=127.0.0.1:" + p0 + "\nnode.1=127.0.0.1:" + p1 + "\n");
        return f;
    }

    @Test
    void agentsAreAddedMessagedAndRemovedOnTheOtherNode() throws Exception {
        File dir = Files.createTempDirectory("nami-cluster").toFile();
        int p0 = freePort(), p1 = freePort();
        // Node 1 runs with this JVM's java binary and class path, so it can load ClusterNode and
        // these test classes; its stderr is passed through to this process.
        Process node1 = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), ClusterNode.class.getName(), config(dir, 1, p0, p1).getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(node1.getInputStream()));
            // Node 0 joins only after node 1 has printed "ready", meaning its node is running.
            assertEquals("ready", out.readLine());
            Nami.cluster(config(dir, 0, p0, p1).getPath());
            Nami.init();
            Nami.start();
            Observer observer = new Observer();
            // The observer's key must hash to node 0 so that it lives in this JVM.
            Nami.addLocal(keyOn(0, "observer"), observer);

            String key = keyOn(1, "remote");
            Remote remote = new Remote();
            remote.observer = observer.ID();
            observer.add(key, remote);
            Set<Object> got = Set.of(next(), next());
            assertTrue(got.contains("birth " + key + " on 1"), got.toString());
            Result added = (Result) got.stream().filter(o -> o instanceof Result).findFirst().get();
            assertTrue(added.success);
            assertEquals(AgentID.decode(key), ((Remote) added.data).ID());
            // The agent added under node 1's key must not be in node 0's local registry.
            assertNull(Nami.__local_get__(AgentID.decode(key).key));

            String localKey = keyOn(0, "local");
            Remote local = new Remote();
            local.observer = observer.ID();
            observer.add(localKey, local);
            assertEquals(Set.of("birth " + localKey + " on 0", new Result<>(true, local).toString()),
                    Set.of(next().toString(), next().toString()));
            // The agent under node 0's key was placed locally, so removeLocal here makes it report
            // its dying on node 0.
            Nami.removeLocal(AgentID.decode(localKey));
            assertEquals("dying " + localKey + " on 0", next());

            Payload payload = new Payload();
            payload.shown = "shown";
            payload.hidden = "hidden";
            assertTrue(observer.send(AgentID.decode(key), -1, payload));
            assertEquals("got shown/null on 1", next());
            observer.ask(() -> observer.sendAsync(AgentID.decode(key), -1, "question"));
            assertEquals("got question on 1", next());

            observer.remove(AgentID.decode(key));
            got = Set.of(next().toString(), next().toString());
            assertEquals(Set.of("dying " + key + " on 1", new Result<>(true, AgentID.decode(key)).toString()), got);
            observer.remove(AgentID.decode(key));
            assertEquals(new Result<>(false, null).toString(), next().toString());

            // With node 1 gone, send still returns true for its key, and local delivery keeps
            // working.
            node1.destroy();
            node1.waitFor(10, TimeUnit.SECONDS);
            assertTrue(observer.send(AgentID.decode(key), -1, "to nobody"));
            assertTrue(observer.send(observer.ID(), -1, "still working"));
            assertEquals("still working", next());
        } finally {
            node1.destroyForcibly();
            // Shuts Nami only if it was started, then points it back at dcConfig.cfg for the tests
            // that follow.
            if (Nami.__executor__() != null && !Nami.__executor__().isShutdown()) Nami.shutdown();
            Nami.cluster("dcConfig.cfg");
        }
    }

    @Test
    void aDCThatCannotStartEmitsNull() throws Exception {
        // Holding a port that the config names as node 0's own keeps Phone from starting there, so
        // its stream is expected to emit null.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Phone.cluster(config(Files.createTempDirectory("nami-cluster").toFile(), 0, taken.getLocalPort(), freePort()).getPath());
            Phone.init();
            Phone.start();
            // A null event is turned into the text "null" because the queue refuses null elements.
            Phone.stream().then((ThenOnEventAction) e -> seen.add(e == null ? "null" : e)).end();
            assertEquals("null", next());
        } finally {
            Phone.shutdown();
            Phone.cluster("dcConfig.cfg");
        }
    }
}
