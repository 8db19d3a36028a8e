package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent its own request code, so the system never merges two of them.
 */
final class RequestIdGenerator {

    /**
     * Static, so codes stay distinct across every caller for the life of the process.
     */
    private static final AtomicInteger lastId = new AtomicInteger();

    static int next() {
        // The first call returns 1. incrementAndGet keeps concurrent callers from getting the same
        // code.
        return lastId.incrementAndGet();
    }
}
