/*
 * Runs each received message as its own Nami.cycle task; it keeps no per-agent mailbox.
 */
package lab.mars.m2m.nami.core;

public class ConcurrentAgent extends Agent {
    @Override
    void recv(Message event) {
        Nami.cycle(() -> {
            processMessage(event);
        });
    }

    protected void processMessage(Message m) {
        if (m.data instanceof Runnable) ((Runnable) m.data).run();
        else listen(m);
    }
}
