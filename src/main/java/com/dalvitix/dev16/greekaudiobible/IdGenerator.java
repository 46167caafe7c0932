package com.dalvitix.dev16.greekaudiobible;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives the screens a new request code for each PendingIntent, so that one does not replace
 * another.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /** @return a request code not given before in this process */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
