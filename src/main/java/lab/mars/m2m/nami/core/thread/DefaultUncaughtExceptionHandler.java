/*
 * A single shared handler, reached through INSTANCE because the constructor is private. It logs
 * each uncaught throwable at error level, with the thread's name and the throwable's stack trace.
 */
package lab.mars.m2m.nami.core.thread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs what a worker thread did not catch.
 */
public final class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final DefaultUncaughtExceptionHandler INSTANCE = new DefaultUncaughtExceptionHandler();
    private static final Logger log = LoggerFactory.getLogger(DefaultUncaughtExceptionHandler.class);

    private DefaultUncaughtExceptionHandler() {
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        log.error("uncaught in " + t.getName(), e);
    }
}
