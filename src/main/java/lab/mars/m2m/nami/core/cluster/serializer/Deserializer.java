package lab.mars.m2m.nami.core.cluster.serializer;

import java.io.InputStream;

public interface Deserializer {
    //deserialize message from network
    Object deserialize(byte[] data);

    //deserialize message from network
    default Object deserialize(InputStream in) {
        return null;
    }

}
