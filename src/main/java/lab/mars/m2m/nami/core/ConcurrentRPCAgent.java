/*
 * Processes queued messages with up to Nami.NCPU handlers running at once. recv appends to an
 * unbounded multi-producer single-consumer queue and calls decide. The decider flag lets one
 * thread at a time move messages into Nami.cycle tasks while runningCount is under the limit. Each
 * finished message decrements the count and calls decide again, so draining resumes when a slot
 * frees. A payload can be a runnable, an RPC function whose result goes back to the caller's port,
 * or anything else, which goes to listen.
 */
package lab.mars.m2m.nami.core;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lab.mars.m2m.nami.core.task.RPCFunction;
import lab.mars.util.async.AsyncStream;
import lab.mars.util.async.action.ThenOnEventAction;

import org.jctools.queues.QueueFactory;

public class ConcurrentRPCAgent extends Agent {
    private final Queue<Message> mailbox = QueueFactory.newUnboundedMpsc();
    private int parallelism = Nami.NCPU;
    private AtomicInteger runningCount = new AtomicInteger(0);
    private AtomicBoolean decider = new AtomicBoolean(false);

    @Override
    public void recv(Message msg) {
        mailbox.add(msg);
        decide();
    }

    private void decide() {
        if (!decider.compareAndSet(false, true)) return;
        while (mailboxNotEmpty() && readerLock()) ;
    }

    /**
     * Clears the flag before giving up, then rechecks the queue. A message added during that
     * window is then handled either by this thread retaking the flag or by the adder's own decide.
     */
    private boolean mailboxNotEmpty() {
        while (mailbox.isEmpty()) {
            decider.set(false);
            if (mailbox.isEmpty()) return false;
            if (!decider.compareAndSet(false, true)) return false;
        }
        return true;
    }

    private boolean readerLock() {
        // Reserves a slot before polling. For example, with parallelism 4 and three running, the
        // count becomes 4 and one message is dispatched.
        if (runningCount.incrementAndGet() <= parallelism) {
            Message _msg = mailbox.poll();
            // An empty poll gives the slot back but still returns true, so the loop re-examines
            // the mailbox.
            if (_msg == null) runningCount.decrementAndGet();
            else Nami.cycle(() -> {
                processMessage(_msg);
            });
            return true;
        } else {
            // Over the limit: release the flag and undo the reservation. If a slot freed in the
            // meantime, try to retake the flag and keep draining.
            decider.set(false);
            if (runningCount.decrementAndGet() >= parallelism) return false;
            return decider.compareAndSet(false, true);
        }
    }

    public void processMessage(Message msg) {
        try {
            if (msg.data instanceof Runnable) ((Runnable) msg.data).run();
            else if (msg.data instanceof RPCFunction) {
                RPCFunction func = (RPCFunction) msg.data;
                AsyncStream async = func.apply(this);
                if (msg.from_seq != -1)
                    async.then((ThenOnEventAction) result -> send(msg.from, msg.from_seq, result));
                async.end();
            } else listen(msg);
        } catch (Exception e) {
            e.printStackTrace();
            // A function that throws still answers a waiting sender, with a failed Result.
            if (msg.data instanceof RPCFunction && msg.from_seq != -1)
                send(msg.from, msg.from_seq, new Result<>(false, msg.to));
        }
        // Reached even when the handler threw, because the exception is caught above. The slot is
        // freed and a waiting message can then be dispatched.
        runningCount.decrementAndGet();
        decide();
    }
}
