/*
 * Plain ForkJoinPool worker thread, and its package-private constructor limits creation to this
 * package.
 */
package lab.mars.m2m.nami.core.thread;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

public final class DefaultForkJoinWorkerThread extends ForkJoinWorkerThread {
    DefaultForkJoinWorkerThread(ForkJoinPool pool) {
        super(pool);
    }
}
