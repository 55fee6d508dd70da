// Stand-in for the maker's lab.mars.util.async.AsyncStream (not to be had): a thread-safe stream of
// steps, each run once in the order added, fed by the events given to onEvent.
package lab.mars.util.async;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lab.mars.util.async.action.ThenAction;
import lab.mars.util.async.action.ThenFunction;
import lab.mars.util.async.action.ThenOnEventAction;
import lab.mars.util.async.action.ThenOnEventFunction;

public class AsyncStream {
    /**
     * A step; one that takes an event is given it, one that takes none is given null. It returns
     * false while it wants more events (a loop).
     */
    private interface Step {
        boolean run(Object event) throws Exception;
    }

    private static final Object NONE = new Object();

    private final LinkedList<Object> events = new LinkedList<>();
    private final LinkedList<Step> steps = new LinkedList<>();
    private final LinkedList<Boolean> takesEvent = new LinkedList<>();
    private final List<Runnable> endCallbacks = new ArrayList<>();
    private final List<Runnable> idleCallbacks = new ArrayList<>();
    private Consumer<Throwable> handler;
    private boolean started, draining, endCalled, ended, stopped;

    private AsyncStream(boolean started) {
        this.started = started;
    }

    public static AsyncStream deferredAsync() {
        return new AsyncStream(false);
    }

    public static AsyncStream instantAsync() {
        return new AsyncStream(true);
    }

    public static AsyncStream instantAsync(Object event) {
        AsyncStream async = new AsyncStream(true);
        async.events.add(event);
        return async;
    }

    /**
     * A deferred stream that starts once every listed stream has run all its steps.
     */
    public static AsyncStream whenAsync(List<AsyncStream> asyncs) {
        AsyncStream all = deferredAsync();
        AtomicInteger left = new AtomicInteger(asyncs.size());
        if (asyncs.isEmpty()) all.onEvent();
        for (AsyncStream async : asyncs)
            async.whenIdle(() -> {
                if (left.decrementAndGet() == 0) all.onEvent();
            });
        return all;
    }

    public void onEvent() {
        onEvent(null);
    }

    public void onEvent(Object event) {
        synchronized (this) {
            started = true;
            events.add(event);
        }
        drain();
    }

    public AsyncStream then(ThenAction action) {
        return add(false, e -> {
            action.run();
            return true;
        });
    }

    public <R> AsyncStream then(ThenFunction<R> function) {
        return add(false, e -> give(function.apply()));
    }

    public AsyncStream then(ThenOnEventAction action) {
        return add(true, e -> {
            action.accept(e);
            return true;
        });
    }

    public AsyncStream then(ThenOnEventFunction function) {
        return add(true, e -> give(function.apply(e)));
    }

    /**
     * Takes every further event while the function returns true.
     */
    public AsyncStream loop(Predicate<Object> function) {
        return add(true, e -> !function.test(e));
    }

    public AsyncStream end() {
        synchronized (this) {
            endCalled = true;
        }
        drain();
        return this;
    }

    public AsyncStream whenEnd(Runnable callback) {
        synchronized (this) {
            if (!ended) {
                endCallbacks.add(callback);
                return this;
            }
        }
        callback.run();
        return this;
    }

    public synchronized AsyncStream exception(Consumer<Throwable> handler) {
        this.handler = handler;
        return this;
    }

    public boolean onException(Throwable t) {
        Consumer<Throwable> h;
        synchronized (this) {
            h = handler;
        }
        if (h == null) return false;
        h.accept(t);
        return true;
    }

    private synchronized boolean give(Object result) {
        events.addFirst(result);
        return true;
    }

    private AsyncStream add(boolean event, Step step) {
        synchronized (this) {
            steps.add(step);
            takesEvent.add(event);
        }
        drain();
        return this;
    }

    private void whenIdle(Runnable callback) {
        synchronized (this) {
            if (!steps.isEmpty() || draining) {
                idleCallbacks.add(callback);
                return;
            }
        }
        callback.run();
    }

    /**
     * Only one thread runs steps at a time; a thread that finds another running them leaves what
     * it gave to that one.
     */
    private void drain() {
        synchronized (this) {
            if (draining) return;
            draining = true;
        }
        while (true) {
            Step step;
            Object event = null;
            List<Runnable> callbacks = null;
            synchronized (this) {
                boolean ready = !stopped && !steps.isEmpty() && started
                        && (!takesEvent.getFirst() || !events.isEmpty());
                if (!ready) {
                    draining = false;
                    if (steps.isEmpty() && !stopped) {
                        callbacks = new ArrayList<>(idleCallbacks);
                        idleCallbacks.clear();
                        if (endCalled && !ended) {
                            ended = true;
                            callbacks.addAll(endCallbacks);
                            endCallbacks.clear();
                        }
                    }
                    step = null;
                } else {
                    step = steps.getFirst();
                    event = takesEvent.getFirst() ? events.removeFirst() : NONE;
                }
            }
            if (step == null) {
                if (callbacks != null) callbacks.forEach(Runnable::run);
                return;
            }
            try {
                boolean done = step.run(event == NONE ? null : event);
                if (done) synchronized (this) {
                    steps.removeFirst();
                    takesEvent.removeFirst();
                }
            } catch (Throwable t) {
                synchronized (this) {
                    stopped = true;
                }
                if (!onException(t)) t.printStackTrace();
            }
        }
    }
}
