/*
 * Tests DownloadRunnable against a local HTTP server written on a raw socket, so every status,
 * header and broken body is under the test's control. The server records each Range header in
 * ranges; the runnable's finish and progress callbacks append to finished and progress. download
 * runs the runnable on the test thread and returns the last finish report as success, URL and
 * result, and cached writes part of the file where the storage keeps the URL's cache, to set up a
 * resume.
 */
package com.helpshift.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.helpshift.storage.DownloadManagerDbStorage;
import com.helpshift.storage.StorageFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadRunnableTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * 3000 bytes whose i-th byte is i cast to byte, so any byte out of place changes the array.
     */
    final byte[] file = new byte[3000];
    ServerSocket server;
    final List<String> ranges = new ArrayList<>();
    final List<Object[]> finished = new ArrayList<>();
    final List<Integer> progress = new ArrayList<>();

    /** A small HTTP server on 127.0.0.1: one request a connection; /file honours Range. */
    @Before
    public void serve() throws IOException {
        for (int i = 0; i < file.length; i++) file[i] = (byte) i;
        // Port 0 lets the system pick a free port, read back through getLocalPort.
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        // Serves connections one after another on a daemon thread until stop closes the socket,
        // which makes accept throw and ends the loop.
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    answer(s);
                } catch (IOException e) {
                    // closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stop() throws IOException {
        server.close();
    }

    void answer(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
        // The second word of the request line is the path.
        String path = head.toString().split(" ")[1];
        String status = "200 OK";
        String extra = "";
        byte[] body;
        if (path.equals("/file")) {
            int from = 0;
            for (String line : head.toString().split("\r\n")) {
                // Only the range's start is used and the rest of the file is sent from there.
                // Example: "Range: bytes=1000-" records "1000-" and answers 206 with bytes 1000 to
                // 2999.
                if (line.toLowerCase().startsWith("range: bytes=")) {
                    ranges.add(line.substring(13));
                    from = Integer.parseInt(line.substring(13, line.indexOf('-')));
                    status = "206 Partial Content";
                }
            }
            body = java.util.Arrays.copyOfRange(file, from, file.length);
        } else if (path.equals("/whole")) {
            body = file;
        } else if (path.equals("/cut")) {
            // The chunk promises 100 bytes and the connection ends after 7 of them.
            s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\n{\"a\":1}"
                    .getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.equals("/array")) {
            // A gzipped JSON array with Content-Encoding set, so the body must be unzipped before
            // it parses.
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write("[1,\n2]".getBytes(StandardCharsets.UTF_8));
            }
            body = zipped.toByteArray();
            extra = "Content-Encoding: gzip\r\n";
        } else if (path.equals("/error")) {
            status = "500 Internal Server Error";
            body = "failed".getBytes(StandardCharsets.UTF_8);
        } else {
            // Any other path answers with itself, URL-decoded: /plain%20text answers "plain text".
            body = java.net.URLDecoder.decode(path.substring(1), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
        }
        OutputStream out = s.getOutputStream();
        // Content-Length and Connection: close are both sent, so the client can end the body by
        // length or by the socket closing.
        out.write(("HTTP/1.1 " + status + "\r\n" + extra + "Content-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    /**
     * Builds the URL on the server's port, runs the download synchronously and returns the last
     * finish report, or null if none came.
     */
    Object[] download(String path, boolean writeToFile) {
        String url = "http://127.0.0.1:" + server.getLocalPort() + path;
        new DownloadRunnable(url, writeToFile, true, temp.getRoot().getPath(),
                (success, u, result) -> finished.add(new Object[] { success, u, result }),
                (u, percent) -> progress.add(percent)).run();
        return finished.isEmpty() ? null : finished.get(finished.size() - 1);
    }

    /** The path's cached file, holding the file's first 1000 bytes as an unfinished download. */
    File cached(String path) throws IOException {
        String url = "http://127.0.0.1:" + server.getLocalPort() + path;
        // Gets the URL's cache file from storage built on the same folder the download is given,
        // then writes the first 1000 bytes into it.
        File cached = new DownloadManagerDbStorage(StorageFactory.getInstance().keyValueStorage,
                temp.getRoot().getPath(), true).getCachedFile(url);
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(file, 0, 1000);
        }
        return cached;
    }

    @Test
    public void fileDownloadResumesAfterTheCachedBytes() throws Exception {
        File cached = cached("/file");

        Object[] result = download("/file", true);

        // The server must see one range request starting at 1000, and the cached file must then
        // hold all 3000 bytes in order.
        assertEquals(List.of("1000-"), ranges);
        assertEquals(true, result[0]);
        assertEquals(cached.getAbsolutePath(), result[2]);
        assertArrayEquals(file, Files.readAllBytes(cached.toPath()));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        // The first percentage must exceed 33, so progress counts the 1000 cached bytes of 3000.
        assertTrue(progress.get(0) > 33);
        // A .nomedia file must exist in the download folder after a file download.
        assertTrue(new File(temp.getRoot(), ".nomedia").exists());
        // Finished: the next download of the URL starts a new file.
        download("/file", true);
        assertEquals(List.of("1000-", "0-"), ranges);
    }

    @Test
    public void aWholeBodyInAnswerToTheRangeReplacesTheCachedBytes() throws Exception {
        File cached = cached("/whole");
        assertEquals(true, download("/whole", true)[0]);
        assertArrayEquals(file, Files.readAllBytes(cached.toPath()));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }

    @Test
    public void bodyArrivesAsJsonObjectArrayOrText() throws Exception {
        // The server decodes the path to the JSON text {"a":1}; with writeToFile false the result
        // is the parsed value.
        Object object = download("/%7B%22a%22:1%7D", false)[2];
        assertEquals(1, ((JSONObject) object).getInt("a"));
        Object array = download("/array", false)[2];
        assertEquals(2, ((JSONArray) array).getInt(1));
        // Text that is neither an object nor an array still succeeds, with a result whose toString
        // is the text.
        Object[] text = download("/plain%20text", false);
        assertEquals(true, text[0]);
        assertEquals("plain text", text[2].toString());
    }

    @Test
    public void serverErrorOrABodyCutShortReportsFailure() {
        // A 500 status must fail with an IOException as the result.
        Object[] result = download("/error", false);
        assertEquals(false, result[0]);
        assertTrue(result[2] instanceof IOException);
        // The chunk ends early, so the partial JSON must not be reported as a success.
        Object[] cut = download("/cut", false);
        assertEquals(false, cut[0]);
        assertTrue(cut[2] instanceof IOException);
        // One finish report per download, not a second one on failure.
        assertEquals(2, finished.size());
    }

    @Test
    public void malformedUrlReportsFailure() {
        // A URL with no scheme must still give exactly one failure report; the progress callback
        // is null here.
        new DownloadRunnable("no-scheme", true, false, temp.getRoot().getPath(),
                (success, u, result) -> finished.add(new Object[] { success }), null).run();
        assertEquals(1, finished.size());
        assertEquals(false, finished.get(0)[0]);
    }
}
