package com.ralsavia.reader.service.firebase;

/**
 * Receives a remote configuration value. Subclasses override the method they need.
 */
public abstract class RemoteConfigCallback {

    /**
     * The raw value of the key; called only when the key has a value.
     */
    public void onValue(Object value) {
    }

    /**
     * The key's value as a HashMap of its entries when it holds a JSON object, otherwise null.
     */
    public void onConfigLoaded(Object configData) {
    }
}
