/*
 * Serializable function from an R argument to an AsyncStream.
 */
package lab.mars.m2m.nami.core.task;

import java.io.Serializable;

import lab.mars.util.async.AsyncStream;

public interface RPCFunction<R> extends Serializable {
    AsyncStream apply(R r);
}
