/*
 * Replacement for the Helpshift SDK's key-value storage (the SDK is not served here): a store of
 * strings by key, kept for the life of the process.
 */
package com.helpshift.storage;

import java.util.concurrent.ConcurrentHashMap;

public class KeyValueStorage {
    private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<String, String>();

    public String get(String key) {
        return values.get(key);
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void removeKey(String key) {
        values.remove(key);
    }
}
