package lab.mars.m2m.nami.core.cluster.serializer;

import java.io.OutputStream;

public interface Serializer {
    //serialize message to network
    byte[] serialize(Object obj);

    //serialize message to network
    default void serialize(Object obj, OutputStream outputStream) {
    }

}
