/*
 * Starts one node with two agents and waits until ping has heard back twice, or ten seconds have
 * passed, before shutting it down. Pong prints each message and sends "re: " plus its data back to
 * the sender's ID and sequence. On birth, ping sends a one-way "hello" and then a request; the
 * request's answer comes through the stream returned by sendAsync. Pong's answer to "hello"
 * reaches ping's listen. Each of these two paths counts the shared latch down once.
 */
package lab.mars.m2m.nami.example;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lab.mars.m2m.nami.core.AgentID;
import lab.mars.m2m.nami.core.MAgent;
import lab.mars.m2m.nami.core.MAsyncAgent;
import lab.mars.m2m.nami.core.Message;
import lab.mars.m2m.nami.core.Nami;
import lab.mars.util.async.action.ThenOnEventAction;

/**
 * Two agents on one node: "ping" sends "pong" a one-way message and a request, and "pong" answers
 * each to the sender's port.
 */
public class Example {
    /**
     * One count comes from the request's reply and one from listen, so main's await returns once
     * both answers are in.
     */
    static final CountDownLatch replied = new CountDownLatch(2);

    static class Pong extends MAgent {
        @Override
        protected void listen(Message m) {
            System.out.println("pong received: " + m.data);
            // Answering to m.from_seq sends the reply to the sequence the sender used, which is
            // how ping's sendAsync stream receives it.
            Nami.send(ID(), -1, m.from, m.from_seq, "re: " + m.data);
        }
    }

    static class Ping extends MAsyncAgent {
        final AgentID pong = AgentID.decode("pong");

        @Override
        public void onBirth() {
            send(pong, -1, "hello");
            sendAsync(pong, -1, "how are you?").then((ThenOnEventAction) reply -> {
                System.out.println("ping received the reply: " + ((Message) reply).data);
                replied.countDown();
            }).end();
        }

        @Override
        protected void listen(Message m) {
            System.out.println("ping received: " + m.data);
            replied.countDown();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        Nami.init();
        Nami.staticAddLocal("pong", new Pong());
        Nami.staticAddLocal("ping", new Ping());
        Nami.start();
        replied.await(10, TimeUnit.SECONDS);
        Nami.shutdown();
    }
}
