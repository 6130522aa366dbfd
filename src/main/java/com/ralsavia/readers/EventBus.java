package com.ralsavia.readers;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The reader components that listen for reader events. Subscribers are held weakly, so a
 * registered fragment or adapter can still be collected.
 */
public final class EventBus {

    private static final Set<Object> subscribers =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Object, Boolean>()));

    private EventBus() {
    }

    public static void register(Object subscriber) {
        if (subscriber != null) {
            subscribers.add(subscriber);
        }
    }
}
