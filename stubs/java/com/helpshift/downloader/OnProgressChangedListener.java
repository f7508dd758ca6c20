/*
 * Replacement for the Helpshift SDK's listener of that name (the SDK is not served here): told
 * the percentage of a file download written so far.
 */
package com.helpshift.downloader;

public interface OnProgressChangedListener {
    void onProgressChanged(String url, int progress);
}
