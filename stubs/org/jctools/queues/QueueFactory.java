// Stand-in for the jctools QueueFactory member that no jctools release has: hands on to the JDK's
// unbounded thread-safe queue.
package org.jctools.queues;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class QueueFactory {
    public static <T> Queue<T> newUnboundedMpsc() {
        return new ConcurrentLinkedQueue<>();
    }
}
