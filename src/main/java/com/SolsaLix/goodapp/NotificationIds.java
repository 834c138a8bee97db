/*
 * Hands out increasing ints, starting at 1, from one process-wide atomic counter, so callers on
 * different threads never get the same one.
 */
package com.SolsaLix.goodapp;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: each call gives a new one, so no two intents share one. */
final class NotificationIds {

    private static final AtomicInteger last = new AtomicInteger();

    private NotificationIds() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
