package lab.mars.m2m.nami.core.task;

import java.io.Serializable;

import lab.mars.m2m.nami.core.AgentID;
import lab.mars.util.async.AsyncStream;

/**
 * it is the pending work
 *
 * @functions
 * when an event occurs execute the function
 */
public class Task {
    public AgentID reply_addr = null;
    /**
     * -1 means no reply is sent after the action completes.
     */
    public int reply_seq = -1;

    /**
     * A null or empty array makes TaskManager.post run the action once at once instead of
     * registering it.
     */
    public Class<? extends Event>[] eventType = null;
    public Function action = null;
    /**
     * True by default, so the task is dropped after its first run; repeat sets it false.
     */
    public boolean finished = true;

    @SafeVarargs
    public final Task when(Class<? extends Event>... antecedent) {
        this.eventType = antecedent;
        return this;
    }

    public Task act(Function action) {
        this.action = action;
        return this;
    }

    /**
     * abstract of action
     */
    public interface Function extends Serializable {
        AsyncStream apply(Event message);
    }

    /**
     * the task stays registered after each run
     */
    public Task repeat(Function action) {
        this.action = action;
        this.finished = false;
        return this;
    }
}
