package com.mivorio.dev608382.app846836;

/**
 * A long operation that another thread can ask to stop; the operation polls isCancelled.
 */
public interface CancellableOperation {
    void cancel();

    boolean isCancelled();
}
