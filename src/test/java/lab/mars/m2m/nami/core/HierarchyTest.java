/*
 * Tests of child agents under a parent Recorder keyed "p". onParent and onParentAsync run a call
 * on the parent's turn and report its outcome as text, so plain values and async Results are
 * compared as strings. Children get IDs of the form parent/child, and the tests expect sending by
 * such a path to reach children and grandchildren alike.
 */
package lab.mars.m2m.nami.core;

import static lab.mars.m2m.nami.core.NamiTest.next;
import static lab.mars.m2m.nami.core.NamiTest.seen;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import lab.mars.m2m.nami.core.NamiTest.Recorder;
import lab.mars.util.async.AsyncStream;
import lab.mars.util.async.action.ThenOnEventAction;

/**
 * Children added under their parent's key, found by their ID and by their path, and removed.
 */
public class HierarchyTest {
    Recorder parent = new Recorder();

    /** Runs on the parent's turn and reports what it gives. */
    void onParent(java.util.function.Supplier<Object> call) {
        // String.valueOf turns booleans, agents and null into text, so a null outcome is reported
        // as "null" instead of being refused by the queue.
        parent.runAsync(() -> seen.add(String.valueOf(call.get())));
    }

    /** Runs on the parent's turn and reports what the stream it gives ends with. */
    void onParentAsync(java.util.function.Supplier<AsyncStream> call) {
        parent.runAsync(() -> call.get().then((ThenOnEventAction) r -> seen.add(r.toString())).end());
    }

    @BeforeEach
    void start() throws Exception {
        seen.clear();
        Nami.init();
        Nami.start();
        Nami.addLocal("p", parent);
        // Consumes the "birth p" report.
        next();
    }

    @AfterEach
    void stop() {
        Nami.shutdown();
    }

    @Test
    void childrenAreAddedUnderTheParentsKeyAndGetMessages() throws Exception {
        Recorder child = new Recorder(), named1 = new Recorder(), generated = new Recorder();
        onParent(() -> parent.addHierarchy(child, "c"));
        assertEquals(Set.of("true", "birth p/c"), next(2));
        Nami.send(null, -1, child.ID(), -1, "to the child");
        assertEquals("to the child", next());
        // A second child under a key already taken is refused with false.
        onParent(() -> parent.addHierarchy(new Recorder(), "c"));
        assertEquals("false", next());
        onParent(() -> parent.addHierarchy(named1, "1"));
        assertEquals(Set.of("true", "birth p/1"), next(2));
        // Without a key, the child is expected to get the next free number: "1" is taken, so this
        // one becomes p/2. In the async test only "a" exists, so its unkeyed child becomes p/1.
        onParent(() -> parent.addHierarchy(generated));
        assertEquals(Set.of("true", "birth p/2"), next(2));
    }

    @Test
    void asyncChildrenAreFoundAndRemovedLikeOthers() throws Exception {
        Recorder child = new Recorder(), generated = new Recorder();
        onParentAsync(() -> parent.addHierarchyAsync(child, "a"));
        assertEquals(Set.of(new Result<>(true, child).toString(), "birth p/a"), next(2));
        onParentAsync(() -> parent.addHierarchyAsync(new Recorder(), "a"));
        assertEquals(new Result<>(false, null).toString(), next());
        onParentAsync(() -> parent.addHierarchyAsync(generated));
        assertEquals(Set.of(new Result<>(true, generated).toString(), "birth p/1"), next(2));
        // get finds the child by the key part of its ID.
        onParent(() -> parent.get(child.ID().key) == child);
        assertEquals("true", next());

        // removeHierarchy returns the removed child, and null once that child is gone.
        onParent(() -> parent.removeHierarchy(child.ID()) == child);
        assertEquals(Set.of("true", "dying p/a"), next(2));
        assertNull(seen.poll(300, TimeUnit.MILLISECONDS));
        onParent(() -> parent.removeHierarchy(child.ID()));
        assertEquals("null", next());
        onParentAsync(() -> parent.removeHierarchyAsync(generated.ID()));
        assertEquals(Set.of(new Result<>(true, generated).toString(), "dying p/1"), next(2));
        onParentAsync(() -> parent.removeHierarchyAsync(generated.ID()));
        assertEquals(new Result<>(false, null).toString(), next());
    }

    @Test
    void pathsReachChildrenAndGrandchildren() throws Exception {
        Recorder child = new Recorder(), grandchild = new Recorder();
        onParent(() -> parent.addHierarchy(child, "c"));
        next(2);
        // The grandchild is added on the child's own turn, which gives it the path p/c/d.
        child.runAsync(() -> seen.add(child.addHierarchy(grandchild, "d")));
        next(2);
        assertTrue(Nami.send(null, -1, AgentID.decode("p/c"), -1, "to p/c"));
        assertEquals("to p/c", next());
        assertTrue(Nami.send(null, -1, AgentID.decode("p/c/d"), -1, "to p/c/d"));
        assertEquals("to p/c/d", next());
        // When the path matches no child, send returns false.
        assertFalse(Nami.send(null, -1, AgentID.decode("p/x"), -1, "lost"));

        Nami.addLocal("plain", new MAgent() {
            @Override
            protected void listen(Message m) {
                seen.add("plain got " + m.data);
            }
        });
        // For an agent that has no children, the test expects the extra path segment to be ignored
        // and the message delivered to the agent itself.
        assertTrue(Nami.send(null, -1, AgentID.decode("plain/x"), -1, "past the end"));
        assertEquals("plain got past the end", next());
    }
}
