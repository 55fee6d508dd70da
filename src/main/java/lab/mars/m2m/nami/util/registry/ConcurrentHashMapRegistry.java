/*
 * Stores elements in a ConcurrentHashMap under ids drawn from a shared counter written in base 36,
 * and returns them as StringKey handles. Keys of any other Key type are never matched.
 */
package lab.mars.m2m.nami.util.registry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

public class ConcurrentHashMapRegistry<T> implements Registry<T> {
    private static final int initialCapacity = 1024;
    private static final float loadFactor = 0.9f;
    private static final int concurrencyLevel = 16;

    private ConcurrentHashMap<String, T> data = new ConcurrentHashMap<>(initialCapacity, loadFactor, concurrencyLevel);
    /**
     * The counter only grows, so it never reissues a removed id.
     */
    private AtomicLong count = new AtomicLong(0);

    public T remove(Key idx) {
        return idx instanceof StringKey ? data.remove(((StringKey) idx).idx) : null;
    }

    /**
     * not a thread safe method
     */
    public Key add(T element) {
        for (String idx; true; ) {
            // Example: a counter at 35 becomes 36 and gives the id "10".
            idx = Long.toString(count.incrementAndGet(), Key.base);
            // Ids already taken, such as ones stored through put, are skipped by moving to the
            // next counter value.
            if (!data.containsKey(idx)) {
                data.put(idx, element);
                return new StringKey(idx);
            }
        }
    }

    public Key add(String prefix, T element) {
        // Example: prefix "n" with counter 1 gives "n1", written with no presence check.
        String idx = prefix + Long.toString(count.incrementAndGet(), Key.base);
        data.put(idx, element);
        return new StringKey(idx);
    }

    public boolean put(Key key, T element) {
        if (key instanceof StringKey) {
            StringKey _key = (StringKey) key;
            // Never overwrites, and returns false if the id is taken or the key is not a
            // StringKey.
            if (data.containsKey(_key.idx)) {
                return false;
            } else {
                data.put(_key.idx, element);
                return true;
            }
        }
        return false;
    }

    public T get(Key idx) {
        return idx instanceof StringKey ? data.get(((StringKey) idx).idx) : null;
    }

    public void simpleIterate(Consumer<T> action) {
        data.values().forEach(action);
    }

    public void simpleIterate(Function<T, Boolean> function) {
        for (T t : data.values()) {
            // Iteration stops at the first false result.
            if (!function.apply(t)) {
                return;
            }
        }
    }
}
