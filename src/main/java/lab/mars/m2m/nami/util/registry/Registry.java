/*
 * Storage addressed by Key: add makes a fresh key for the element, while put stores it under a key
 * the caller chooses.
 */
package lab.mars.m2m.nami.util.registry;

import java.util.function.Consumer;
import java.util.function.Function;

public interface Registry<T> {
    T remove(Key idx);

    Key add(T element);

    Key add(String prefix, T element);

    boolean put(Key idx, T element);

    T get(Key idx);

    void simpleIterate(Consumer<T> action);

    void simpleIterate(Function<T, Boolean> function);
}
