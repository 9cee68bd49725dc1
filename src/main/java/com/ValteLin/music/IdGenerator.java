package com.ValteLin.music;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the app runs, for example PendingIntent request codes that
 * must not replace one another.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /**
     * Each call returns a larger id than the one before.
     */
    public static int next() {
        // Atomic, so threads calling at once never get the same id; the first id is 1.
        return lastId.incrementAndGet();
    }
}
