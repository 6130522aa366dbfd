package com.ralsavia.readers;

/**
 * Where the reader components register for reader events. No reader event is posted, so no
 * subscriber is kept.
 */
public final class EventBus {

    private EventBus() {
    }

    /**
     * Accepts any subscriber and does nothing with it.
     */
    public static void register(Object subscriber) {
    }
}
