/*
 * Tests of one node's core jobs, also providing the helpers that the other core tests import.
 * Agents report into the static seen queue. next waits up to five seconds for one report and fails
 * the test otherwise, next(n) gathers n reports as a set where order between agents is not fixed,
 * and result picks the Result out of such a set. Recorder reports its birth, its dying and each
 * payload, and answers messages that carry a sequence.
 */
package lab.mars.m2m.nami.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import lab.mars.m2m.nami.util.registry.Keys;
import lab.mars.m2m.nami.util.registry.StringKey;
import lab.mars.util.async.action.ThenFunction;
import lab.mars.util.async.action.ThenOnEventAction;

/**
 * The jobs of one node: lifecycle, adding and removing agents, messages, async steps, timers and
 * request/reply ports.
 */
public class NamiTest {
    /** What the agents of a test report, in order. */
    static final BlockingQueue<Object> seen = new LinkedBlockingQueue<>();

    static Object next() throws InterruptedException {
        Object o = seen.poll(5, TimeUnit.SECONDS);
        assertNotNull(o, "nothing reported in time");
        return o;
    }

    /** The next n reports, in any order: those of two agents interleave. */
    static Set<Object> next(int n) throws InterruptedException {
        Set<Object> got = new HashSet<>();
        for (int i = 0; i < n; i++) got.add(next());
        return got;
    }

    /** The Result among the given reports. */
    static Result result(Set<Object> got) {
        // Yields null when none of the reports is a Result.
        return (Result) got.stream().filter(o -> o instanceof Result).findFirst().orElse(null);
    }

    static class Recorder extends OmniAgent {
        @Override
        public void onBirth() {
            seen.add("birth " + ID());
        }

        @Override
        public void onDying() {
            seen.add("dying " + ID());
        }

        @Override
        protected void listen(Message m) {
            seen.add(m.data);
            // A from_seq of -1 marks a one-way message. Any other value is answered back to that
            // sequence, where the sender's sendAsync stream receives it.
            if (m.from_seq != -1) Nami.send(ID(), -1, m.from, m.from_seq, "re: " + m.data);
        }
    }

    @BeforeEach
    void start() {
        seen.clear();
        Nami.init();
        Nami.start();
    }

    @AfterEach
    void stop() {
        Nami.shutdown();
    }

    @Test
    void lifecycleRunsOnBirthAndOnDyingAndRefusesASecondStart() throws Exception {
        // The node started by start is shut first, so staticAddLocal can register an agent before
        // start; the test expects its birth only once the node starts.
        Nami.shutdown();
        Nami.init();
        Nami.staticAddLocal("a", new Recorder());
        Nami.start();
        assertEquals("birth a", next());
        // A node that is already running refuses a second start.
        assertThrows(IllegalStateException.class, Nami::start);
        Nami.shutdown();
        assertEquals("dying a", next());
        // A fresh node is started so that stop has one to shut down.
        Nami.init();
        Nami.start();
    }

    @Test
    void addLocalUnderKeysAndRemoveLocal() throws Exception {
        assertTrue(Nami.addLocal("k", new Recorder()));
        assertEquals("birth k", next());
        // A second agent under the same key is refused.
        assertFalse(Nami.addLocal("k", new Recorder()));
        Recorder keyed = new Recorder();
        assertTrue(Nami.addLocal(keyed));
        assertEquals("birth " + keyed.ID(), next());
        assertSame(keyed, Nami.removeLocal(keyed.ID()));
        assertEquals("dying " + keyed.ID(), next());
        // Once removed, the ID receives nothing and send returns false; removing it again gives
        // null.
        assertFalse(Nami.send(null, -1, keyed.ID(), -1, "lost"));
        assertNull(Nami.removeLocal(keyed.ID()));
        // Keys made apart from each other with the same text are found in hashed collections.
        assertTrue(Set.of(new StringKey("k"), Keys.decode("p/c")).containsAll(List.of(new StringKey("k"), Keys.decode("p/c"))));
    }

    @Test
    void messagesReachListenInOrder() throws Exception {
        Nami.addLocal("r", new Recorder());
        next();
        List<Integer> sent = new ArrayList<>(), got = new ArrayList<>();
        // Two hundred messages from one sender must reach listen in the order they were sent.
        for (int i = 0; i < 200; i++) {
            sent.add(i);
            assertTrue(Nami.send(null, -1, AgentID.decode("r"), -1, i));
        }
        for (int i = 0; i < 200; i++) got.add((Integer) next());
        assertEquals(sent, got);
    }

    @Test
    void runAsyncsGivesTheFunctionsResultToTheNextStep() throws Exception {
        Recorder r = new Recorder();
        Nami.addLocal(r);
        next();
        r.runAsync(() -> seen.add("ran"));
        assertEquals("ran", next());
        r.runAsyncs(() -> seen.add("action")).end();
        assertEquals("action", next());
        // The function's 41 becomes the event of the next step, which reports 42.
        r.runAsyncs((ThenFunction<Integer>) () -> 41)
                .then((ThenOnEventAction) e -> seen.add((Integer) e + 1)).end();
        assertEquals(42, next());
    }

    @Test
    void scheduleRunsAfterItsDelay() throws Exception {
        Recorder r = new Recorder();
        Nami.addLocal(r);
        next();
        long start = System.nanoTime();
        r.schedule(t -> seen.add(System.nanoTime() - start), 200, TimeUnit.MILLISECONDS);
        // The task must not run before its delay: the elapsed time must be at least 200,000,000
        // ns.
        assertTrue((Long) next() >= TimeUnit.MILLISECONDS.toNanos(200));
    }

    @Test
    void sendAsyncGetsTheReplyAndUnbindsThePort() throws Exception {
        Recorder asker = new Recorder(), answerer = new Recorder();
        Nami.addLocal("asker", asker);
        Nami.addLocal("answerer", answerer);
        next();
        next();
        // After the stream ends, whenEnd checks on the asker's turn that bindAsync(0, false)
        // succeeds again; the test reads this as the reply port having been released.
        asker.runAsync(() -> asker.sendAsync(answerer.ID(), -1, "q1").then((ThenOnEventAction) reply -> {
            seen.add(((Message) reply).data);
        }).end().whenEnd(() -> asker.runAsync(() -> seen.add(asker.bindAsync(0, false) != null))));
        assertEquals("q1", next());
        assertEquals("re: q1", next());
        assertEquals(true, next());

        asker.runAsync(() -> {
            // offerPort gives a port that the asker binds itself and then passes to sendAsync, so
            // the reply arrives there.
            int port = asker.offerPort();
            asker.bindAsync(port, false);
            asker.sendAsync(port, answerer.ID(), -1, "q2")
                    .then((ThenOnEventAction) reply -> seen.add(((Message) reply).data)).end();
        });
        assertEquals("q2", next());
        assertEquals("re: q2", next());

        AgentID nobody = AgentID.decode("nobody");
        asker.runAsync(() -> asker.sendAsync(nobody, -1, "q3")
                .then((ThenOnEventAction) reply -> seen.add(((Message) reply).data)).end());
        // A request to an unknown ID is answered with a failed Result whose data is that ID.
        Result failed = (Result) next();
        assertFalse(failed.success);
        assertEquals(nobody, failed.data);
    }
}
