/*
 * Replacement for the Helpshift SDK's DownloadManagerDbStorage (the SDK is not served here): the
 * file in a folder that holds a URL's downloaded bytes, kept in the key-value storage by URL so
 * that an unfinished download resumes into the same file.
 */
package com.helpshift.storage;

import java.io.File;
import java.io.IOException;

public class DownloadManagerDbStorage {
    private final KeyValueStorage keyValueStorage;
    private final File folder;

    public DownloadManagerDbStorage(KeyValueStorage keyValueStorage, String folder, boolean isNoMedia) throws IOException {
        this.keyValueStorage = keyValueStorage;
        this.folder = new File(folder);
        this.folder.mkdirs();
        if (isNoMedia) {
            new File(this.folder, ".nomedia").createNewFile();
        }
    }

    private String key(String url) {
        return "download:" + folder.getAbsolutePath() + ":" + url;
    }

    /** The URL's file: the same one until removeCachedFile, then a new empty one. */
    public synchronized File getCachedFile(String url) throws IOException {
        String name = keyValueStorage.get(key(url));
        if (name == null) {
            name = File.createTempFile("download", ".cache", folder).getName();
            keyValueStorage.set(key(url), name);
        }
        return new File(folder, name);
    }

    /** Drops the URL's entry; the file stays where it is. */
    public synchronized void removeCachedFile(String url) {
        keyValueStorage.removeKey(key(url));
    }
}
