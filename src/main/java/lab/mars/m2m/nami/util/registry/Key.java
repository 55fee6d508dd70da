/*
 * Registry lookup handle; base is the radix for generated ids.
 */
package lab.mars.m2m.nami.util.registry;

public interface Key {
    int NULL = -1;
    int base = 36;

    boolean equals(Key other);
}
