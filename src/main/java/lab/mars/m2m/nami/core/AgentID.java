/*
 * Wraps a registry Key and caches its string form. toString encodes lazily through Keys.encode,
 * decode turns such a string back into an ID, and equals and hashCode use the key alone.
 */
package lab.mars.m2m.nami.core;

import lab.mars.m2m.nami.util.registry.Key;
import lab.mars.m2m.nami.util.registry.Keys;

/**
 * Identification for an actor
 */
public class AgentID {
    public Key key;

    /**
     * Cached encoding; null means not yet computed. copy resets it because the key changes.
     */
    private String encoded = null;

    public AgentID(Key key) {
        this.key = key;
    }

    public void copy(AgentID another) {
        // A null argument leaves this ID unchanged.
        if (another == null) return;
        this.key = another.key;
        this.encoded = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AgentID id = (AgentID) o;
        // Equality is by key only; the cached string is not compared. Two null keys are equal.
        return key == null ? id.key == null : key.equals(id.key);
    }

    private String encode() {
        if (encoded == null) {
            // With a null key nothing is cached, and toString returns null.
            if (key == null) return null;
            encoded = Keys.encode(key);
        }
        return encoded;
    }

    public static AgentID decode(String url) {
        Key key = Keys.decode(url);
        // Returns null when the string does not decode to a key.
        if (key == null) return null;
        return new AgentID(key);
    }

    @Override
    public String toString() {
        if (encoded == null) encoded = encode();
        return encoded;
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }
}
