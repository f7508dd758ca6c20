package com.helpshift.downloader;

import android.util.Log;

import com.helpshift.storage.DownloadManagerDbStorage;
import com.helpshift.storage.StorageFactory;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRunnable implements Runnable {
    private static final String TAG = DownloadRunnable.class.getSimpleName();

    /**
     * URL object of the image to be downloaded
     */
    private URL url;

    /**
     * Denotes whether the downloaded image has to be written to a file or not.
     */
    private boolean writeToFile;

    /**
     * Path of the parent directory to which the downloaded image would be stored.
     */

    private String downloadDirectoryPath;

    /**
     * Reference to the listener which notifies events for a particular a download
     */
    private OnDownloadFinishListener onDownloadFinishListener;

    /**
     * Reference to the listener which notifies download progress for a particular download.
     * Usefull for showing progress of download to the user.
     */
    private OnProgressChangedListener onProgressChangedListener;

    /**
     * UrlString of the image to be downloaded
     */
    private String urlString;
    private boolean isNoMedia;

    /**
     * @param urlString                Url of the file that has to be downloaded.
     * @param writeToFile              writeToFile parameter tells whether an image has to written to file or not.
     * @param isNoMedia                Sets an empty file ".nomedia" in the directory.
     * @param downloadDirectoryPath    path of the directory to which the downloaded image would be stored.
     * @param onDownloadFinishListener reference to the listener.s
     */
    public DownloadRunnable(String urlString,
                            boolean writeToFile,
                            boolean isNoMedia, String downloadDirectoryPath,
                            OnDownloadFinishListener onDownloadFinishListener,
                            OnProgressChangedListener onProgressChangedListener) {
        try {
            this.urlString = urlString;

            this.writeToFile = writeToFile;
            this.isNoMedia = isNoMedia;

            this.downloadDirectoryPath = downloadDirectoryPath;


            this.onDownloadFinishListener = onDownloadFinishListener;
            this.onProgressChangedListener = onProgressChangedListener;
            this.url = new URL(urlString);
        } catch (MalformedURLException e) {
            Log.d(TAG, "Malformed URL ", e);
        }
    }

    @Override
    public void run() {
        // A malformed URL leaves url null, so the run reports failure without connecting.
        if (url == null) {
            onDownloadFinishListener.onDownloadFinish(false, urlString, new MalformedURLException(urlString));
            return;
        }
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        HttpURLConnection connection;

        try {
            // Checking before connecting lets an interrupted task report failure through the
            // listener instead of downloading.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            connection = (HttpURLConnection) url.openConnection();

            DownloadManagerDbStorage downloadManagerDbStorage = new DownloadManagerDbStorage(StorageFactory.getInstance().keyValueStorage, downloadDirectoryPath, isNoMedia);
            File file = downloadManagerDbStorage.getCachedFile(urlString);

            // Resume from the bytes already present in the cached file
            long previousBytes = file.length();
            // Resumes from the bytes already cached. A partial answer is appended to that same file
            // below; a server that ignores the range sends the whole body, which replaces the file.
            connection.setRequestProperty("Range", "bytes=" + previousBytes + "-");

            InputStream inputStream = null;

            FileOutputStream fileOutputStream = null;
            byte[] b;

            try {
                inputStream = connection.getInputStream();

                if (writeToFile) {
                    int contentLength = connection.getContentLength();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        previousBytes = 0;
                    }
                    fileOutputStream = new FileOutputStream(file, previousBytes > 0);
                    b = new byte[1024];
                    int len;
                    long total;
                    for (; ; ) {
                        if ((len = inputStream.read(b, 0, b.length)) == -1) {
                            // Once the stream ends, this URL's cached-file entry is dropped before
                            // success is reported with the file's absolute path.
                            downloadManagerDbStorage.removeCachedFile(urlString);
                            String path = file.getAbsolutePath();
                            onDownloadFinishListener.onDownloadFinish(true, urlString, path);
                            // Clears any pending interrupt so it does not carry over to whatever
                            // this thread runs next.
                            Thread.interrupted();
                            break;
                        } else if (len < 0) {
                            throw new EOFException();
                        } else {
                            fileOutputStream.write(b, 0, len);
                            total = file.length();
                            // Progress is measured against the whole file: the ranged response's
                            // length plus the bytes already on disk. With 400 bytes cached and a
                            // 600-byte response, a file length of 700 gives 70. An unknown length
                            // (-1) gives no progress.
                            long progress = (long) (((float) total / (float) (contentLength + previousBytes)) * 100);
                            if (onProgressChangedListener != null && contentLength >= 0) {
                                onProgressChangedListener.onProgressChanged(urlString, (int) progress);
                            }
                        }
                    }

                } else {
                    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {

                        if (header.getKey() != null) {
                            // The header name is matched case-sensitively, and only its first
                            // value is checked for gzip.
                            if (header.getKey().equals("Content-Encoding")) {
                                if (header.getValue().get(0).equalsIgnoreCase("gzip")) {
                                    inputStream = new GZIPInputStream(inputStream);
                                }
                            }
                        }
                    }
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    try {
                        String line = "";
                        // readLine drops line breaks, so the lines are joined with nothing between
                        // them.
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                    } catch (IOException ex) {
                        Log.d(TAG, "IO Exception ex", ex);
                        // A body cut short is reported as a failure below, not parsed.
                        throw ex;
                    }
                    try {

                        // The text is tried as an object, then as an array, and otherwise handed
                        // over as the raw StringBuilder. Every one of these outcomes is reported
                        // as success.
                        JSONObject jsonReturnObject = new JSONObject(stringBuilder.toString());
                        onDownloadFinishListener.onDownloadFinish(true, urlString, jsonReturnObject);
                    } catch (JSONException ex) {
                        try {

                            JSONArray jsonReturnArray = new JSONArray(stringBuilder.toString());
                            onDownloadFinishListener.onDownloadFinish(true, urlString, jsonReturnArray);
                        } catch (JSONException exception) {
                            onDownloadFinishListener.onDownloadFinish(true, urlString, stringBuilder);
                        }

                    }

                }
            } catch (IOException ex) {
                onDownloadFinishListener.onDownloadFinish(false, urlString, ex);
                Log.d(TAG, "Exception IO", ex);
            } finally {
                // A failed close also reports failure here, so the listener can be called twice
                // for one download.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        onDownloadFinishListener.onDownloadFinish(false, urlString, ex);
                        Log.d(TAG, "Exception IO", ex);
                    }
                }
                connection.disconnect();

                // A failure closing the output is caught by the outer IOException handler and
                // reported as a failure, even if success was already reported.
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }

            }
        } catch (InterruptedException e) {
            onDownloadFinishListener.onDownloadFinish(false, urlString, e);
            Log.d(TAG, "Exception Interrupted", e);
        } catch (IOException e) {
            onDownloadFinishListener.onDownloadFinish(false, urlString, e);
            Log.d(TAG, "Exception IO", e);
        }
    }
}
