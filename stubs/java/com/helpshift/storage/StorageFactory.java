/*
 * Replacement for the Helpshift SDK's StorageFactory (the SDK is not served here): the one
 * instance that holds the app's key-value storage.
 */
package com.helpshift.storage;

public class StorageFactory {
    private static final StorageFactory instance = new StorageFactory();

    public final KeyValueStorage keyValueStorage = new KeyValueStorage();

    public static StorageFactory getInstance() {
        return instance;
    }
}
