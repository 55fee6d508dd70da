/*
 * Flat key that wraps one string, which is also its encoded form.
 */
package lab.mars.m2m.nami.util.registry;

public class StringKey implements Key {
    public final String idx;

    public StringKey(String idx) {
        this.idx = idx;
    }

    @Override
    public boolean equals(Key o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StringKey key = (StringKey) o;

        // A null idx never equals another instance, even one that also holds null.
        return idx != null && idx.equals(key.idx);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key && equals((Key) o);
    }

    public static String encode(Key key) {
        // Any other Key type encodes to null.
        return key instanceof StringKey ? ((StringKey) key).idx : null;
    }

    @Override
    public int hashCode() {
        return idx != null ? idx.hashCode() : 0;
    }

    public String toString() {
        return idx;
    }
}
