/*
 * Turns objects into Kryo bytes and back, to and from arrays or streams, writing class information
 * alongside each object. Each thread gets its own configured Kryo on first use, so no instance is
 * shared between threads. Every method catches failures and prints them, then returns null or
 * nothing.
 */
package lab.mars.m2m.nami.core.cluster.serializer;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.objenesis.strategy.StdInstantiatorStrategy;

public class Kryo implements SerialDeserializer {
    /**
     * Kryo is not thread-safe, so every thread gets its own instance.
     */
    protected static final ThreadLocal<com.esotericsoftware.kryo.Kryo> kryo = new ThreadLocal<com.esotericsoftware.kryo.Kryo>() {
        @Override
        protected com.esotericsoftware.kryo.Kryo initialValue() {
            com.esotericsoftware.kryo.Kryo k = new com.esotericsoftware.kryo.Kryo();
            // PublicFieldSerializer decides which fields travel for any class not covered by a
            // more specific serializer.
            k.setDefaultSerializer(PublicFieldSerializer.class);
            // A no-argument constructor is run where there is one (agents need their mailboxes);
            // other classes, such as AgentID and Result, are created without one.
            k.setInstantiatorStrategy(new com.esotericsoftware.kryo.Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
            // With references off, an object reached twice is written twice and read back as two
            // separate copies.
            k.setReferences(false);             //不跟踪引用
            k.setCopyReferences(false);         //拷贝时不保留引用
            k.register(ArrayList.class);
            return k;
        }
    };

    @Override
    public Object deserialize(byte[] data) {
        try (Input in = new Input(data)) {
            // Malformed input yields null rather than an exception, so callers must allow for a
            // null result.
            return kryo.get().readClassAndObject(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Object deserialize(InputStream input) {
        try (Input in = new Input(input)) {
            return kryo.get().readClassAndObject(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] serialize(Object obj) {
        // The buffer starts at 4096 bytes and may grow without limit (-1); toBytes copies only the
        // bytes written.
        try (Output out = new Output(4096, -1)) {
            try {
                kryo.get().writeClassAndObject(out, obj);
                return out.toBytes();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    @Override
    public void serialize(Object obj, OutputStream outputStream) {
        // Closing the Output flushes buffered bytes into the given stream. A write failure is only
        // printed, so the caller gets no signal.
        try (Output out = new Output(outputStream)) {
            try {
                kryo.get().writeClassAndObject(out, obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
