/*
 * Supplies ForkJoinPool workers as DefaultForkJoinWorkerThread instances, named after the
 * factory's name and a shared AtomicInteger counter. With the name "nami", the first two workers
 * are "nami-1" and "nami-2", even when the pool asks for both from different threads.
 */
package lab.mars.m2m.nami.core.thread;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the pool's workers, named after the pool.
 */
public class DefaultForkJoinWorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory {
    private final String name;
    private final AtomicInteger count = new AtomicInteger(0);

    public DefaultForkJoinWorkerThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
        ForkJoinWorkerThread thread = new DefaultForkJoinWorkerThread(pool);
        thread.setName(name + "-" + count.incrementAndGet());
        return thread;
    }
}
