/*
 * Combines Serializer and Deserializer into one type, which Kryo implements and TCP uses.
 */
package lab.mars.m2m.nami.core.cluster.serializer;

public interface SerialDeserializer extends Serializer, Deserializer {
}
