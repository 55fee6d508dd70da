/*
 * Single-consumer actor. Messages go into a lock-free queue and are processed one per Nami.cycle
 * task. The isOn flag lets at most one drain chain run at a time, and each cycle schedules the
 * next until the queue is empty.
 */
package lab.mars.m2m.nami.core;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jctools.queues.QueueFactory;

public class MAgent extends Agent {
    protected final Queue<Message> mailbox = QueueFactory.newUnboundedMpsc();
    protected AtomicBoolean isOn = new AtomicBoolean(false);

    @Override
    public boolean isIdleNow() {
        return super.isIdleNow() && mailbox.isEmpty() && !isOn.get();
    }

    @Override
    void recv(Message event) {
        mailbox.add(event);
        hint();
    }

    private void hint() {
        // Only the caller that flips isOn from false starts a chain; other callers rely on the
        // running one.
        if (!isOn.compareAndSet(false, true)) return;
        Nami.cycle(this::cycle);
    }

    private void cycle() {
        final Message m = mailbox.poll();
        if (m != null)
            try {
                processMessage(m);
            } catch (Exception e) {
                e.printStackTrace();
            }
        // Runs even when processing threw, so one failing message does not stop the chain.
        nextCycle();
    }

    protected void processMessage(Message m) {
        if (m.data instanceof Runnable) ((Runnable) m.data).run();
        else listen(m);
    }

    private void nextCycle() {
        // Release-then-recheck closes the race with a concurrent recv that saw isOn still true.
        if (mailbox.isEmpty()) {
            isOn.set(false);
            if (mailbox.isEmpty()) return;
            if (!isOn.compareAndSet(false, true)) return;
        }
        Nami.cycle(this::cycle);
    }


}
