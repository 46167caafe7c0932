package com.dalvitix.dev16.greekaudiobible;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each one new, so that PendingIntents made for different requests are
 * not merged.
 */
public final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        // The first id is 1. The counter is thread-safe and wraps to negative after
        // Integer.MAX_VALUE calls.
        return last.incrementAndGet();
    }
}
