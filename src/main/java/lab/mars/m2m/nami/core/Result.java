package lab.mars.m2m.nami.core;

/**
 * The outcome of an operation: whether it succeeded, and what it gave.
 */
public class Result<T> {
    public final boolean success;
    public final T data;

    public Result(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    @Override
    public String toString() {
        return "Result{success=" + success + ", data=" + data + '}';
    }
}
