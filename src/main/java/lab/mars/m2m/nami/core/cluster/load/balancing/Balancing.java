/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package lab.mars.m2m.nami.core.cluster.load.balancing;

public class Balancing {
}
