package lab.mars.m2m.nami.core.task;

/**
 * the event is a fact fired by an agent,
 * it drives all tasks registered
 * under the event's type
 */
public interface Event {
    default Object get() {
        return null;
    }

    /**
     * Wraps any object as an Event whose get returns it; the default get returns null.
     */
    static Event wrap(Object e) {
        return new Event() {
            @Override
            public Object get() {
                return e;
            }
        };
    }
}
