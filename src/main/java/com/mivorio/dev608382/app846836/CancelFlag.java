package com.mivorio.dev608382.app846836;

/**
 * Set on one thread and read on another, so the flag is volatile.
 */
public class CancelFlag implements CancellableOperation {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
