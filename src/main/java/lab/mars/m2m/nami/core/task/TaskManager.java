/*
 * Holds one agent's tasks that wait on event types and runs them when a matching event fires. post
 * files a task under each of its event types and under its reply address. fireEvent hands the
 * event to the agent's async runner, which gathers the tasks that match the event's class chain
 * and runs them. A result is sent back when the task has a reply sequence, and tasks not made with
 * repeat are dropped after one run. Both maps are plain HashMaps with no locking here.
 */
package lab.mars.m2m.nami.core.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lab.mars.m2m.nami.core.AgentID;
import lab.mars.m2m.nami.core.MAgent;
import lab.mars.m2m.nami.core.MAsyncAgent;
import lab.mars.util.async.AsyncStream;
import lab.mars.util.async.action.ThenAction;
import lab.mars.util.async.action.ThenOnEventAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManager {
    protected static final Logger log = LoggerFactory.getLogger(TaskManager.class);
    private final MAgent agent;

    /**
     * Maps each event class to its waiting tasks, and a type's entry is deleted once its set
     * empties.
     */
    private Map<Class<? extends Event>, Set<Task>> committedTasks;
    /**
     * Maps a reply address to its tasks, so removeAll can drop everything one peer posted.
     */
    private Map<AgentID, Set<Task>> agentTasks;
    private Event wrapAgent;

    public TaskManager(MAsyncAgent agent) {
        this.agent = agent;
        this.wrapAgent = Event.wrap(agent);
        committedTasks = new HashMap<>();
        agentTasks = new HashMap<>();
    }

    public void post(Task newTask) {
        if (newTask.eventType != null && newTask.eventType.length != 0) {
            if (log.isInfoEnabled()) {
                log.info(agent.ID() + "【accept】 new task");
            }

            for (Class<? extends Event> ev : newTask.eventType) {
                // Reuses the stored set or makes one that putIfAbsent then stores, and a type
                // listed twice keeps the task once.
                Set<Task> tasks = committedTasks.containsKey(ev) ? committedTasks.get(ev) : new HashSet<>();
                tasks.add(newTask);
                committedTasks.putIfAbsent(ev, tasks);
            }

            Set<Task> tasks = agentTasks.containsKey(newTask.reply_addr) ? agentTasks.get(newTask.reply_addr) : new HashSet<>();
            tasks.add(newTask);
            agentTasks.putIfAbsent(newTask.reply_addr, tasks);
        } else {
            // A task with no event types runs at once and gets the agent itself, wrapped, as its
            // event.
            executeAsync(newTask, wrapAgent).end();
        }
    }

    private AsyncStream executeAsync(Task task, Event event) {
        if (log.isInfoEnabled()) {
            log.info(agent.ID() + "【executeAsync】 task");
        }
        AsyncStream async = task.action.apply(event);
        // -1 means no reply is wanted; otherwise the stream's result goes to reply_addr tagged
        // with reply_seq.
        if (task.reply_seq != -1) {
            async.then((ThenOnEventAction) result -> {
                if (log.isInfoEnabled()) {
                    log.info(agent.ID() + " task done, reply!");
                }
                agent.send(task.reply_addr, task.reply_seq, result);
            });
        } else {
            if (log.isInfoEnabled()) {
                log.info(agent.ID() + " task no reply!");
            }
        }
        return async;
    }

    public void removeAll(AgentID agent) {
        if (!agentTasks.containsKey(agent)) {
            return;
        }
        Set<Task> tasks = agentTasks.remove(agent);
        for (Task task : tasks) {
            for (Class<? extends Event> ev : task.eventType) {
                // Returning null from computeIfPresent deletes the entry once its last task is
                // gone.
                committedTasks.computeIfPresent(ev, (k, set) -> {
                    set.remove(task);
                    return set.isEmpty() ? null : set;
                });
            }

            if (log.isInfoEnabled()) {
                log.info(this.agent.ID() + "【remove】 remote task");
            }
        }
    }

    public void fireEvent(Event event) {
        if (log.isInfoEnabled()) {
            log.info(agent.ID() + " fire " + (event != null ? event.getClass().getSimpleName() : "event"));
        }
        agent.runAsync(() -> processEventAsync(event).end());
    }

    public AsyncStream processEventAsync(Event event) {
        if (log.isInfoEnabled()) {
            log.info(agent.ID() + " handle " + (event != null ? event.getClass().getSimpleName() : "event"));
        }
        Set<Task> tasks = new HashSet<>();
        Class clz = event.getClass();
        // Walks superclasses while they stay Events. Example: for B extends A implements Event,
        // tasks under B and A both run, and the set keeps a task listed under both only once.
        // Interfaces are not visited.
        while (clz != null && Event.class.isAssignableFrom(clz)) {
            if (committedTasks.containsKey(clz)) {
                tasks.addAll(committedTasks.get(clz));
            }
            clz = clz.getSuperclass();
        }

        if (!tasks.isEmpty()) {
            List<AsyncStream> asyncs = new LinkedList<>();
            tasks.forEach(task -> asyncs.add(executeAsync(task, event).then((ThenAction) () -> {
                // Tasks made with repeat stay registered; others leave both maps after their
                // stream finishes.
                if (task.finished) {
                    for (Class<? extends Event> ev : task.eventType) {
                        committedTasks.computeIfPresent(ev, (k, set) -> {
                            set.remove(task);
                            return set.isEmpty() ? null : set;
                        });
                    }

                    // removeAll may have dropped this reply address while the task ran.
                    Set<Task> owned = agentTasks.get(task.reply_addr);
                    if (owned != null) owned.remove(task);
                }
            })));
            return AsyncStream.whenAsync(asyncs);
        } else {
            return AsyncStream.instantAsync();
        }
    }
}
