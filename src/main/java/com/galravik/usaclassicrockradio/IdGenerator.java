/*
 * A static atomic counter starting at 1; getAndIncrement keeps the values distinct across threads.
 */
package com.galravik.usaclassicrockradio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one each call, so PendingIntents never replace each other.
 */
final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return nextId.getAndIncrement();
    }
}
