/*
 * Replacement for the Helpshift SDK's listener of that name (the SDK is not served here): told
 * once a download ends, with the file's path, the body as JSON or text, or the failure.
 */
package com.helpshift.downloader;

public interface OnDownloadFinishListener {
    void onDownloadFinish(boolean success, String url, Object result);
}
