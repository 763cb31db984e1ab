package com.mivorio.dev608382.app846836;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one on each call. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
