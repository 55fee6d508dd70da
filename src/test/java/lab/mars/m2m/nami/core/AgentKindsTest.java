/*
 * Tests of the specialised agent kinds on a node with a larger pool. They cover RPC functions sent
 * to omni, parallel and concurrent agents, how concurrent and reader/writer agents overlap
 * messages, @WhenReceived dispatch, event-driven tasks, and the manager's add, remove, batch and
 * transfer operations. Each test builds a fresh node with a Recorder called asker, which sends
 * requests from its own turn. Agents report into NamiTest's shared seen queue, read back with
 * next, next(n) and result, so interleaved reports from two agents are compared as sets.
 */
package lab.mars.m2m.nami.core;

import static lab.mars.m2m.nami.core.NamiTest.next;
import static lab.mars.m2m.nami.core.NamiTest.result;
import static lab.mars.m2m.nami.core.NamiTest.seen;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import lab.mars.m2m.nami.core.NamiTest.Recorder;
import lab.mars.m2m.nami.core.annotations.WhenReceived;
import lab.mars.m2m.nami.core.cluster.remote.*;
import lab.mars.m2m.nami.core.task.Event;
import lab.mars.m2m.nami.core.task.RPCFunction;
import lab.mars.m2m.nami.core.task.Task;
import lab.mars.util.async.AsyncStream;
import lab.mars.util.async.action.ThenAction;
import lab.mars.util.async.action.ThenOnEventAction;

/**
 * RPC, concurrent and reader/writer agents, @WhenReceived, tasks and the manager's operations.
 */
public class AgentKindsTest {
    /**
     * The manager agent lives under this key; the tests send it Remote*Operation objects and read
     * the Result inside its reply.
     */
    static final AgentID manager = AgentID.decode("manager");
    Recorder asker;

    /** Sends data from the asker on its turn and reports the reply's data. */
    void ask(AgentID to, Object data) {
        // The request is made inside runAsync so sendAsync runs on the asker's own turn. The reply
        // message's data, which is a failed Result when the request could not be served, goes to
        // seen.
        asker.runAsync(() -> asker.sendAsync(to, -1, data)
                .then((ThenOnEventAction) reply -> seen.add(((Message) reply).data)).end());
    }

    @BeforeEach
    void start() throws Exception {
        seen.clear();
        // With Nami.NCPU of 4 this pool has 18 threads, leaving room for listens that block on
        // barriers or sleeps to run side by side.
        Nami.init(new ForkJoinPool(4 * Nami.NCPU + 2));
        Nami.start();
        Nami.addLocal("asker", asker = new Recorder());
        // Consumes the asker's "birth asker" report, so the test's own reads start clean.
        next();
    }

    @AfterEach
    void stop() {
        Nami.shutdown();
    }

    @Test
    void rpcFunctionsRunAgainstTheAgentAndTheirValueComesBack() throws Exception {
        Nami.addLocal("omni", new OmniAgent());
        Nami.addLocal("parallel", new ParallelRPCAgent());
        Nami.addLocal("concurrent", new ConcurrentRPCAgent());
        // The same function is sent to each agent kind; a.ID() names the agent that ran it, so the
        // reply must read "ran on omni", "ran on parallel" and "ran on concurrent" in turn.
        for (String name : new String[]{"omni", "parallel", "concurrent"}) {
            asker.runAsync(() -> asker.sendFuncAsync(AgentID.decode(name), -1,
                    (RPCFunction<Agent>) a -> AsyncStream.instantAsync("ran on " + a.ID()))
                    .then((ThenOnEventAction) reply -> seen.add(((Message) reply).data)).end());
            assertEquals("ran on " + name, next());
        }
        // sendFunc is one-way: the function still runs and reports "one-way" itself, but no reply
        // follows, which the 300 ms poll confirms.
        asker.runAsync(() -> asker.sendFunc(AgentID.decode("omni"), -1,
                (RPCFunction<Agent>) a -> AsyncStream.instantAsync(seen.add("one-way"))));
        assertEquals("one-way", next());
        assertNull(seen.poll(300, TimeUnit.MILLISECONDS));
        // A function that throws still gets a reply, whose data is a Result with success false.
        asker.runAsync(() -> asker.sendFuncAsync(AgentID.decode("concurrent"), -1, (RPCFunction<Agent>) a -> {
            throw new IllegalStateException("broken");
        }).then((ThenOnEventAction) reply -> seen.add(((Message) reply).data)).end());
        assertFalse(((Result) next()).success);
    }

    /**
     * Each listen waits at a two-party barrier, so "met" is reported only when two messages are
     * inside listen at the same time. An agent that handled messages one by one would time out
     * after 5 seconds and report the exception instead.
     */
    static class Meeting extends Agent {
        final CyclicBarrier barrier = new CyclicBarrier(2);

        @Override
        protected void listen(Message m) {
            try {
                barrier.await(5, TimeUnit.SECONDS);
                seen.add("met");
            } catch (Exception e) {
                seen.add(e);
            }
        }
    }

    @Test
    void concurrentAndParallelAgentsRunMessagesSideBySide() throws Exception {
        Agent concurrent = new ConcurrentAgent() {
            final Meeting meeting = new Meeting();

            @Override
            protected void listen(Message m) {
                meeting.listen(m);
            }
        };
        Agent parallel = new ParallelRPCAgent() {
            final Meeting meeting = new Meeting();

            @Override
            protected void listen(Message m) {
                meeting.listen(m);
            }
        };
        // Each agent wraps its own Meeting, so its two messages must meet each other for both
        // "met" reports to appear.
        for (Agent agent : new Agent[]{concurrent, parallel}) {
            Nami.addLocal(agent);
            // A null sender with -1 for both ports delivers the payload to listen with no reply
            // expected.
            Nami.send(null, -1, agent.ID(), -1, 1);
            Nami.send(null, -1, agent.ID(), -1, 2);
            assertEquals("met", next());
            assertEquals("met", next());
        }
    }

    @Test
    void concurrentRPCAgentKeepsToItsParallelismAndRunsEveryMessage() throws Exception {
        AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();
        ConcurrentRPCAgent agent = new ConcurrentRPCAgent() {
            @Override
            protected void listen(Message m) {
                // most keeps the highest count of listens running at once. The 20 ms sleep keeps
                // each one inside long enough for overlaps to be counted.
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                running.decrementAndGet();
                seen.add(m.data);
            }
        };
        Nami.addLocal(agent);
        // This is more messages than the pool has threads, for example 19 against 18 when
        // Nami.NCPU is 4, so the bound checked below cannot come from the pool size.
        int count = 4 * Nami.NCPU + 3;
        for (int i = 0; i < count; i++) Nami.send(null, -1, agent.ID(), -1, i);
        // Waiting for every report first shows that no message was dropped before the peak is
        // checked.
        for (int i = 0; i < count; i++) next();
        // The agent may run no more than Nami.NCPU listens at once.
        assertTrue(most.get() <= Nami.NCPU, "ran " + most.get() + " at once");
    }

    @Test
    void readersRunSideBySideAndWritersAlone() throws Exception {
        AtomicInteger running = new AtomicInteger();
        CyclicBarrier readers = new CyclicBarrier(2);
        ReadWriteLockAgent agent = new ReadWriteLockAgent() {
            @Override
            protected void listen(Message m) {
                // running counts the listens inside at the same moment, so a writer reporting
                // "with 1" ran alone. Writers sleep 50 ms, giving any listen that wrongly
                // overlapped them time to raise the count.
                RWOperation op = (RWOperation) m.data;
                running.incrementAndGet();
                try {
                    // Readers that pass the barrier ran side by side.
                    if (op.op == RWOperation.operation.Reader) readers.await(5, TimeUnit.SECONDS);
                    else Thread.sleep(50);
                    seen.add(op.op + " " + op.data + (op.op == RWOperation.operation.Writer ? " with " + running.get() : ""));
                } catch (Exception e) {
                    seen.add(e);
                }
                running.decrementAndGet();
            }
        };
        Nami.addLocal(agent);
        Nami.send(null, -1, agent.ID(), -1, new RWOperation<>(RWOperation.operation.Reader, "r1"));
        Nami.send(null, -1, agent.ID(), -1, new RWOperation<>(RWOperation.operation.Reader, "r2"));
        Nami.send(null, -1, agent.ID(), -1, new RWOperation<>(RWOperation.operation.Writer, "w"));
        // The test expects a payload that is not an RWOperation to reach listen wrapped as a
        // Writer operation, as the "Writer plain with 1" report shows.
        Nami.send(null, -1, agent.ID(), -1, "plain");
        Nami.send(null, -1, agent.ID(), -1, new RWOperation<>(RWOperation.operation.Reader, "r3"));
        Nami.send(null, -1, agent.ID(), -1, new RWOperation<>(RWOperation.operation.Reader, "r4"));
        // r1 and r2, sent before the writers, must pass the barrier together. r3 and r4 are
        // expected only after both writers have finished.
        assertEquals(Set.of("Reader r1", "Reader r2"), next(2));
        assertEquals("Writer w with 1", next());
        assertEquals("Writer plain with 1", next());
        assertEquals(Set.of("Reader r3", "Reader r4"), next(2));
    }

    public static class Receiver extends MAsyncWhenRecvAgent {
        @WhenReceived
        public void on(String text) {
            seen.add(text + " from " + msg.from);
        }

        @Override
        protected void listen(Message m) {
            seen.add("listen " + m.data);
        }
    }

    @Test
    void whenReceivedMethodsTakeTheirPayloadsAndListenTheRest() throws Exception {
        Nami.addLocal("receiver", new Receiver());
        asker.send(AgentID.decode("receiver"), -1, "hi");
        assertEquals("hi from asker", next());
        asker.send(AgentID.decode("receiver"), -1, 7);
        assertEquals("listen 7", next());
        asker.send(AgentID.decode("receiver"), -1, null);
        assertEquals("listen null", next());
    }

    static class Happened implements Event {
    }

    /**
     * Tasks wait on Happened but are fired with this subclass, so the test checks that a task's
     * event also matches subclasses.
     */
    static class HappenedAgain extends Happened {
    }

    @Test
    void tasksRunAtTheirEventsAndReplyToTheSender() throws Exception {
        OmniAgent target = new OmniAgent();
        Nami.addLocal("target", target);
        // fire runs fireEvent on the target's own turn, as every use of taskManager here does.
        Runnable fire = () -> target.runAsync(() -> target.taskManager.fireEvent(new HappenedAgain()));
        // A task with no when clause runs on arrival; e.get() gives the target itself, which comes
        // back as the reply's data.
        ask(target.ID(), new Task().act(e -> AsyncStream.instantAsync(e.get())));
        assertSame(target, next());

        // An act task answers once, when its event first fires.
        ask(target.ID(), new Task().when(Happened.class).act(e -> AsyncStream.instantAsync("once")));
        asker.runAsync(() -> {
            // The asker binds a port of its own with loop so that it keeps taking every reply. The
            // repeat task is sent from that port, so each of its runs is answered there.
            int port = asker.offerPort();
            asker.bindAsync(port, false).loop(reply -> seen.add(((Message) reply).data));
            asker.sendAsync(port, target.ID(), -1, new Task().when(Happened.class).repeat(e -> AsyncStream.instantAsync("again")));
            // Two firings: the act task answers only the first, and the repeat task answers both,
            // hence three reports and then silence.
            fire.run();
            fire.run();
        });
        assertEquals(Set.of("once", "again"), next(2));
        assertEquals("again", next());
        assertNull(seen.poll(300, TimeUnit.MILLISECONDS));

        // removeAll drops every task the asker sent, so the next firing answers nothing.
        target.runAsync(() -> target.taskManager.removeAll(asker.ID()));
        fire.run();
        assertNull(seen.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void tasksWithNoSenderAreGroupedAndRunOnceAtTheirEvent() throws Exception {
        OmniAgent target = new OmniAgent();
        Nami.addLocal("target", target);
        // These tasks have no sender to answer; the test expects both to run when the event is
        // processed, and not again afterwards.
        for (String name : new String[]{"first", "second"})
            Nami.send(null, -1, target.ID(), -1, new Task().when(Happened.class).act(e -> {
                seen.add(name);
                return AsyncStream.instantAsync();
            }));
        // processEventAsync gives a stream; "went on" shows that the stream continues after the
        // event is processed, and the three reports are checked as a set.
        target.runAsync(() -> target.taskManager.processEventAsync(new Happened())
                .then((ThenAction) () -> seen.add("went on")).end());
        assertEquals(Set.of("first", "second", "went on"), next(3));
        // A second Happened finds no task left, so nothing is reported.
        target.runAsync(() -> target.taskManager.fireEvent(new Happened()));
        assertNull(seen.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void theManagerAddsAndRemovesAgentsAndReplies() throws Exception {
        Recorder added = new Recorder();
        // Adding under a key yields two reports: the agent's birth, and a Result whose data is the
        // added agent itself.
        ask(manager, new RemoteAddAgentOperation("m1", added));
        Set<Object> got = next(2);
        assertTrue(got.contains("birth m1"));
        assertSame(added, result(got).data);
        // A second add under a key already taken fails.
        ask(manager, new RemoteAddAgentOperation("m1", new Recorder()));
        assertFalse(((Result) next()).success);
        Recorder unkeyed = new Recorder();
        // Without a key the agent gets one assigned, read back from unkeyed.ID() after its birth.
        ask(manager, new RemoteAddAgentOperation(unkeyed));
        got = next(2);
        assertTrue(got.contains("birth " + unkeyed.ID()));
        assertTrue(result(got).success);

        // Removal replies with the removed ID. Removing the same ID again gives Result(false,
        // null), compared through toString because Result defines no equals.
        ask(manager, new RemoteRemoveAgentOperation(added.ID()));
        got = next(2);
        assertTrue(got.contains("dying m1"));
        assertEquals(added.ID(), result(got).data);
        ask(manager, new RemoteRemoveAgentOperation(added.ID()));
        assertEquals(new Result<>(false, null).toString(), next().toString());

        Recorder b1 = new Recorder(), b2 = new Recorder();
        ask(manager, new RemoteBatchAddAgentOperation(b1, b2));
        // A batch add replies with one Result[] holding a Result per agent, in the order the
        // agents were given, alongside the two births.
        Result[] results = (Result[]) next(3).stream().filter(o -> o instanceof Result[]).findFirst().get();
        assertEquals(b1.ID(), results[0].data);
        assertEquals(b2.ID(), results[1].data);
        // Each ID in a batch remove gets its own Result, so the unknown "nobody" fails while b1's
        // removal succeeds.
        ask(manager, new RemoteBatchRemoveAgentOperation(b1.ID(), AgentID.decode("nobody")));
        results = (Result[]) next(2).stream().filter(o -> o instanceof Result[]).findFirst().get();
        assertTrue(results[0].success);
        assertFalse(results[1].success);

        // Sent with a null sender, the operations still take effect, but nobody is answered, so
        // only birth and dying reports appear.
        Nami.send(null, -1, manager, -1, new RemoteAddAgentOperation("quiet", new Recorder()));
        assertEquals("birth quiet", next());
        Nami.send(null, -1, manager, -1, new RemoteRemoveAgentOperation(AgentID.decode("quiet")));
        assertEquals("dying quiet", next());
        assertNull(seen.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void agentsAreAddedToTheClusterWithoutAKeyAndTransferred() throws Exception {
        Recorder plain = new Recorder(), async = new Recorder();
        // addToCluster returns true on the asker's turn, while addToClusterAsync replies with a
        // Result whose data is the new agent's ID.
        asker.runAsync(() -> seen.add(asker.addToCluster(plain)));
        Set<Object> got = next(2);
        assertEquals(Set.of("birth " + plain.ID(), true), got);
        asker.runAsync(() -> asker.addToClusterAsync(async)
                .then((ThenOnEventAction) reply -> seen.add(((Message) reply).data)).end());
        got = next(2);
        assertTrue(got.contains("birth " + async.ID()));
        assertEquals(async.ID(), result(got).data);

        // A transfer is expected to give the agent a new birth under a new ID, so plain.ID() no
        // longer equals old. Of the three reports, the birth and the Result are checked.
        AgentID old = plain.ID();
        ask(manager, new RemoteTransferAgentOperation(old, 0));
        got = next(3);
        assertTrue(got.contains("birth " + plain.ID()), got.toString());
        assertEquals(plain.ID(), result(got).data);
        assertNotEquals(old, plain.ID());
        // old now names no agent, so transferring it again fails and nothing else is reported.
        ask(manager, new RemoteTransferAgentOperation(old, 0));
        assertFalse(((Result) next()).success);
        assertNull(seen.poll(300, TimeUnit.MILLISECONDS));

        // In a batch transfer each ID gets its own Result: the live async ID succeeds and the
        // stale old ID fails.
        ask(manager, new RemoteBatchTransferAgentOperation(async.ID(), old));
        Result[] results = (Result[]) next(3).stream().filter(o -> o instanceof Result[]).findFirst().get();
        assertEquals(async.ID(), results[0].data);
        assertFalse(results[1].success);
    }

    @Test
    void removingALocalAgentFromTheClusterAnswersAtOnceEvenWhenItIsGone() throws Exception {
        Recorder gone = new Recorder();
        Nami.addLocal("gone", gone);
        assertEquals("birth gone", next());
        // removeFromClusterAsync replies with a Result whose data is the removed agent itself.
        Runnable remove = () -> asker.runAsync(() -> asker.removeFromClusterAsync(AgentID.decode("gone"))
                .then((ThenOnEventAction) reply -> seen.add(((Message) reply).data)).end());
        remove.run();
        Set<Object> got = next(2);
        assertTrue(got.contains("dying gone"));
        assertSame(gone, result(got).data);
        // The agent is already gone, so the same request is answered at once with Result(false,
        // null).
        remove.run();
        assertEquals(new Result<>(false, null).toString(), next().toString());
    }
}
