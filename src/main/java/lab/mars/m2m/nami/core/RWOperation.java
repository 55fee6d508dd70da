/*
 * Tags a payload as a Reader or Writer operation for read/write message dispatch.
 */
package lab.mars.m2m.nami.core;

public class RWOperation<T> {

    public static enum operation {
        Reader, Writer
    }

    public operation op;
    public T data;

    public RWOperation(operation op, T data) {
        this.op = op;
        this.data = data;
    }
}
