/*
 * Builds path-like keys as a chain of parent and child pairs that ends at a root key, and turns
 * them to and from slash-joined strings. Example: decoding "a/b/c" gives
 * HierarchyKey(HierarchyKey(a, b), c), whose path is [a, b, c] and whose encoding is "a/b/c".
 */
package lab.mars.m2m.nami.util.registry;

import java.util.LinkedList;
import java.util.StringJoiner;

public class HierarchyKey implements Key {
    public static final String slash = "/";
    public final Key parent;
    public final Key my;

    /**
     * Cached encoding; parent and my are final, so it is built once on the first toString.
     */
    private String encoded = null;

    public HierarchyKey(Key parent, Key my) {
        this.parent = parent;
        this.my = my;
    }

    @Override
    public boolean equals(Key o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HierarchyKey key = (HierarchyKey) o;

        // Equal when both child parts and parents match, checked recursively down to the root.
        return (my == key.my || (my != null && my.equals(key.my)))
                && (parent == key.parent || (parent != null && parent.equals(key.parent)));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key && equals((Key) o);
    }

    public LinkedList<Key> path() {
        LinkedList<Key> path = new LinkedList<>();
        Key hkey = this;
        while (hkey instanceof HierarchyKey) {
            // push adds at the front, so the root comes first; reverse_path uses add and lists the
            // leaf first.
            path.push(((HierarchyKey) hkey).my);
            hkey = ((HierarchyKey) hkey).parent;
        }
        path.push(hkey);
        return path;
    }

    public Key root() {
        Key hkey = this;
        while (hkey instanceof HierarchyKey) {
            hkey = ((HierarchyKey) hkey).parent;
        }
        return hkey;
    }

    public LinkedList<Key> reverse_path() {
        LinkedList<Key> reverse = new LinkedList<>();
        Key hkey = this;
        while (hkey instanceof HierarchyKey) {
            reverse.add(((HierarchyKey) hkey).my);
            hkey = ((HierarchyKey) hkey).parent;
        }
        reverse.add(hkey);
        return reverse;
    }

    public static String encode(Key _key) {
        if (_key instanceof HierarchyKey) {
            HierarchyKey key = (HierarchyKey) _key;
            StringJoiner joiner = new StringJoiner(slash);
            LinkedList<Key> path = key.path();
            while (!path.isEmpty()) {
                joiner.add(Keys.encode(path.pop()));
            }
            return joiner.toString();
        }
        return null;
    }

    @Override
    public int hashCode() {
        Key root = root();
        // Keys that share a root share a hash, which fits equals because equal keys have equal
        // roots; a null root falls back to my's hash.
        return root == null ? my.hashCode() : root.hashCode();
    }

    @Override
    public String toString() {
        if (encoded == null) {
            encoded = encode(this);
        }
        return encoded;
    }
}
