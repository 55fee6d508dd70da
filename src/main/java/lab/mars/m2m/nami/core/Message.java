/*
 * Mutable envelope for agent traffic. It carries sender and receiver IDs with their port numbers,
 * where -1 means no port, plus a payload. The setters copy IDs into the message and return this
 * for chaining, and data stores a copy of any payload that implements NeedToCloneable.
 */
package lab.mars.m2m.nami.core;

import java.io.Serializable;

public class Message<T> implements Serializable {

    /**
     * These AgentID objects belong to the message; from and to copy keys into them rather than
     * keeping the caller's ID.
     */
    public AgentID from = new AgentID(null);
    public int from_seq = -1;
    public AgentID to = new AgentID(null);
    public int to_seq = -1;
    public T data;

    public Message() {
        this.clean();
    }

    /**
     * Resets every field to the state of a new message and returns it so it can be reused.
     */
    public Message clean() {
        from.key = null;
        from_seq = -1;
        to.key = null;
        to_seq = -1;
        data = null;
        return this;
    }

    public Message from(AgentID from) {
        this.from.copy(from);
        return this;
    }

    public Message fromSeq(int from_seq) {
        this.from_seq = from_seq;
        return this;
    }

    public Message to(AgentID to) {
        this.to.copy(to);
        return this;
    }

    public Message toSeq(int to_seq) {
        this.to_seq = to_seq;
        return this;
    }

    public Message data(T data) {
        // The payload supplies its own copy, so the message holds a separate instance rather than
        // the sender's.
        if (data instanceof NeedToCloneable) this.data = (T) ((NeedToCloneable) data).copy();
        else this.data = data;
        return this;
    }

    @Override
    public String toString() {
        return "Message{" +
                "from=" + from +
                ", from_seq=" + from_seq +
                ", to=" + to +
                ", to_seq=" + to_seq +
                ", data=" + data +
                '}';
    }

    public interface NeedToCloneable {
        Object copy();
    }
}
