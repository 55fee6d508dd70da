/*
 * Tests the TCP cluster network by running two TCP instances in one JVM on free loopback ports. It
 * also tests how ClusterSetting reads a settings file and how ConsistentHashing places hash codes
 * on nodes. The helpers build a node map, search for agent ids that the ring places on a chosen
 * node, and wait for what a node's stream delivers. Each test feeds every event of a started
 * node's stream into a queue. It expects a successful ChannelFuture first and then the Messages
 * addressed to that node. Every node that a test starts is shut down in a finally block.
 */
package lab.mars.m2m.nami.core.cluster.network;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelFuture;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lab.mars.m2m.nami.core.AgentID;
import lab.mars.m2m.nami.core.Message;
import lab.mars.m2m.nami.core.Nami;
import lab.mars.m2m.nami.core.OmniAgent;
import lab.mars.m2m.nami.core.Result;
import lab.mars.m2m.nami.core.cluster.Connection;
import lab.mars.m2m.nami.core.cluster.load.distribution.ConsistentHashing;
import lab.mars.m2m.nami.core.cluster.setting.ClusterSetting;
import lab.mars.m2m.nami.core.cluster.setting.Node;
import lab.mars.util.async.action.ThenOnEventAction;

/**
 * The TCP network between two nodes in one JVM, its settings, and the ring that places messages.
 */
public class TCPTest {
    /**
     * Binding to port 0 lets the operating system pick an unused port. The socket is closed when
     * the try block ends, so only the port number is kept.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Keys run from 0 up in the order the ports are given, and every node is tcp on 127.0.0.1. The
     * load field is left at whatever Node sets by default.
     */
    static Map<Integer, Node> nodes(int... ports) {
        Map<Integer, Node> nodes = new HashMap<>();
        for (int i = 0; i < ports.length; i++) {
            Node node = new Node();
            node.protocol = "tcp";
            node.host = "127.0.0.1";
            node.port = ports[i];
            nodes.put(i, node);
        }
        return nodes;
    }

    /** A destination that the ring of these nodes places on the given node. */
    static AgentID on(Map<Integer, Node> nodes, int node) {
        // This ring is built from the same node map that the test passes to TCP.start.
        ConsistentHashing ring = new ConsistentHashing(nodes);
        // Tries agent0, agent1 and so on until one lands on the node. This never returns if the
        // ring never picks that node, for example a key that is not in the map.
        for (int i = 0; ; i++)
            if (ring.hash(AgentID.decode("agent" + i).hashCode()) == node) return AgentID.decode("agent" + i);
    }

    /**
     * Fails the test with a message if nothing arrives within 10 seconds.
     */
    static Object next(BlockingQueue<Object> q) throws InterruptedException {
        Object o = q.poll(10, TimeUnit.SECONDS);
        assertNotNull(o, "nothing arrived in time");
        return o;
    }

    /**
     * Uses a settings file written to a JUnit temporary directory, so no fixed path is needed.
     */
    @Test
    void settingsGiveTheNodesAndTheNetwork(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("settings.json");
        // Local node is 1; node 1 listens on port 9001 and has load 2, and node 0 gives no load.
        Files.writeString(file, "{\"local\": 1, \"nodes\": {\"0\": {\"protocol\": \"tcp\", \"host\": \"127.0.0.1\", \"port\": 9000},"
                + " \"1\": {\"protocol\": \"tcp\", \"host\": \"127.0.0.1\", \"port\": 9001, \"load\": 2}}}");
        ClusterSetting setting = ClusterSetting.get(file.toString());
        assertEquals(1, setting.local);
        assertEquals(9001, setting.nodes.get(1).port);
        assertEquals(2, setting.nodes.get(1).load);
        assertTrue(setting.createNetwork() instanceof TCP);
        // Also expects a file named cluster-settings.json to be readable and to give a TCP
        // network.
        assertTrue(ClusterSetting.get("cluster-settings.json").createNetwork() instanceof TCP);

        // An unknown protocol on any node makes createNetwork return null.
        setting.nodes.get(1).protocol = "carrier-pigeon";
        assertNull(setting.createNetwork());
        // A local id that is not a key of the nodes map also gives null.
        setting.local = 5;
        assertNull(setting.createNetwork());
        // A missing file gives null instead of an exception.
        assertNull(ClusterSetting.get(dir.resolve("missing.json").toString()));
    }

    @Test
    void messagesGoToTheirDestinationsNodeAndAnswersComeBack() throws Exception {
        // Node 0 and node 1 each get their own free port.
        Map<Integer, Node> nodes = nodes(freePort(), freePort());
        BlockingQueue<Object> at0 = new LinkedBlockingQueue<>(), at1 = new LinkedBlockingQueue<>();
        TCP node0 = new TCP(), node1 = new TCP();
        node1.start(1, nodes);
        node0.start(0, nodes);
        // Every event of a node's stream is added to that node's queue. The queues are unbounded,
        // so add never refuses.
        node1.stream().loop(at1::add);
        node0.stream().loop(at0::add);
        try {
            // The first thing each stream gives is a ChannelFuture. It must have succeeded before
            // any message is sent.
            assertTrue(((ChannelFuture) next(at1)).isSuccess());
            assertTrue(((ChannelFuture) next(at0)).isSuccess());
            // "there" is placed on node 1 and "here" on node 0, so a message between them has to
            // cross the network.
            AgentID there = on(nodes, 1), here = on(nodes, 0);
            // The first message sets both sequence numbers, 3 and 4, to check that they survive
            // the trip. The second message leaves them unset.
            node0.send(new Message().from(here).fromSeq(3).to(there).toSeq(4).data("first"));
            node0.send(new Message().from(here).to(there).data("second"));
            // "first" must arrive before "second", so messages sent in a row keep their order.
            Message got = (Message) next(at1);
            assertEquals(here, got.from);
            assertEquals(3, got.from_seq);
            assertEquals(there, got.to);
            assertEquals(4, got.to_seq);
            assertEquals("first", got.data);
            assertEquals("second", ((Message) next(at1)).data);

            // The reply is addressed to "here", so node 1 must route it back to node 0.
            node1.send(new Message().from(there).to(here).toSeq(3).data("answer"));
            assertEquals("answer", ((Message) next(at0)).data);

            // Each frame is released once read, so the pool holds far less than the frames carried.
            long before = PooledByteBufAllocator.DEFAULT.metric().usedDirectMemory(), carried = 0;
            // 20,000 characters per message, large enough that each frame needs a sizeable pooled
            // buffer.
            String big = "x".repeat(20_000);
            // Each round sends one message each way, so carried grows by 40,000 per round and
            // reaches 80,000,000 after 2000 rounds.
            for (int i = 0; i < 2000; i++, carried += 2 * big.length()) {
                node0.send(new Message().from(here).to(there).data(big));
                node1.send(new Message().from(there).to(here).data(big));
                assertEquals(big, ((Message) next(at1)).data);
                assertEquals(big, ((Message) next(at0)).data);
            }
            // The growth in the default pool's direct memory must stay under 40,000,000, half of
            // what was carried.
            assertTrue(PooledByteBufAllocator.DEFAULT.metric().usedDirectMemory() - before < carried / 2);
        } finally {
            node0.shutdown();
            node1.shutdown();
        }
    }

    @Test
    void aConnectionThatGaveUpConnectsAgainWhenMessagesCome() throws Exception {
        // Only node 0 is started at first, so node 1's port has no listener.
        Map<Integer, Node> nodes = nodes(freePort(), freePort());
        BlockingQueue<Object> at1 = new LinkedBlockingQueue<>();
        TCP node0 = new TCP(), node1 = new TCP();
        node0.start(0, nodes);
        AgentID there = on(nodes, 1);
        try {
            // This send makes node 0 try to connect to node 1, which is not listening yet.
            node0.send(new Message().to(there).data("unheard"));
            // No one listens, so the retries stop once the connection has been idle too long.
            Thread.sleep(TimeUnit.NANOSECONDS.toMillis(Connection.MAX_IDLE_TIME) + 2 * Connection.INIT_RETRY_INTERVAL);
            // Node 1 starts listening only now, after node 0 has stopped retrying.
            node1.start(1, nodes);
            node1.stream().loop(at1::add);
            assertTrue(((ChannelFuture) next(at1)).isSuccess());
            Object got = null;
            // got stays null until a message arrives. Each try sends again and waits 500 ms, for
            // up to 20 tries or about 10 seconds.
            for (int i = 0; i < 20 && got == null; i++) {
                node0.send(new Message().to(there).data("heard"));
                got = at1.poll(500, TimeUnit.MILLISECONDS);
            }
            // If nothing arrived, got is still null and this line fails the test.
            assertEquals("heard", ((Message) got).data);
        } finally {
            node0.shutdown();
            node1.shutdown();
        }
    }

    /**
     * An agent that puts the data of every message it hears into its got queue. The test reads its
     * results from that queue.
     */
    static class Sender extends OmniAgent {
        final BlockingQueue<Object> got = new LinkedBlockingQueue<>();

        @Override
        protected void listen(Message m) {
            // Runs for each message the agent hears, so got holds message data and not whole
            // messages.
            got.add(m.data);
        }
    }

    @Test
    void withNoNodeListeningTheSenderGetsAFailedResult() throws Exception {
        Map<Integer, Node> nodes = nodes(freePort(), freePort());
        // Nami is initialised and started before the agent is added, and it is shut down in the
        // finally block.
        Nami.init();
        Nami.start();
        Sender sender = new Sender();
        Nami.addLocal("sender", sender);
        TCP node0 = new TCP();
        // Only node 0 starts, so everything sent toward node 1 fails to connect.
        node0.start(0, nodes);
        AgentID there = on(nodes, 1);
        try {
            sender.runAsync(() -> {
                int port = sender.offerPort();
                // The offered port is bound, and the data of the message that comes back on it is
                // also put into got.
                sender.bindAsync(port, false).then((ThenOnEventAction) r -> sender.got.add(((Message) r).data)).end();
                // This message has no fromSeq, so it names no port to answer on.
                node0.send(new Message().from(sender.ID()).to(there).data("one-way"));
                // This request carries the bound port as its fromSeq, so a failure can be reported
                // back to that port.
                node0.send(new Message().from(sender.ID()).fromSeq(port).to(there).data("request"));
            });
            // Exactly one failed Result is expected, and its data is the unreachable destination.
            Result failed = (Result) next(sender.got);
            assertFalse(failed.success);
            assertEquals(there, failed.data);
            // No second Result arrives within half a second, so the one-way message produces no
            // failure report.
            assertNull(sender.got.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            node0.shutdown();
            Nami.shutdown();
        }
    }

    @Test
    void theRingPlacesHashCodesOnConfiguredNodesByLoad() {
        // The ports 1 and 2 are never opened; the ring only reads the map.
        Map<Integer, Node> nodes = nodes(1, 2);
        // Node keys do not have to run 0, 1, …: this moves node 1 to key 7, leaving keys 0 and 7.
        nodes.put(7, nodes.remove(1));
        // Node 7 is given load 3, while node 0 keeps the default load.
        nodes.get(7).load = 3;
        ConsistentHashing ring = new ConsistentHashing(nodes);
        int[] count = new int[8];
        // Samples every 2^20th value of the int range, which gives 4096 hash codes. h is a long so
        // that adding to it past Integer.MAX_VALUE ends the loop instead of wrapping around. count
        // has 8 slots so that keys 0 and 7 index it directly.
        for (long h = Integer.MIN_VALUE; h <= Integer.MAX_VALUE; h += 1 << 20) count[ring.hash((int) h)]++;
        // Node 7 must take three quarters of the samples, give or take 0.01.
        assertEquals(0.75, count[7] / (double) (count[0] + count[7]), 0.01);
        // The two ends of the int range land on different nodes: MAX_VALUE on 7 and MIN_VALUE on
        // 0.
        assertEquals(7, ring.hash(Integer.MAX_VALUE));
        assertEquals(0, ring.hash(Integer.MIN_VALUE));
        // Over 1000 calls, next only ever returns a key of the node map.
        for (int i = 0; i < 1000; i++) assertTrue(nodes.containsKey(ring.next()));
    }
}
