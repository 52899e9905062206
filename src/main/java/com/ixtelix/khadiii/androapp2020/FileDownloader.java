/*
 * Runs download requests one at a time on the IntentService worker thread and reports each step
 * through local broadcasts. onStartCommand sees CANCEL intents on the main thread before they are
 * queued: a cancel for the URI now downloading raises a flag that the copy loop polls, and any
 * other cancel is parked in a set. The matching queued request consumes that entry, or else the
 * CANCEL intent itself does when it is handled. The body is written to a ".part" file that
 * replaces the target only after a complete copy.
 */
package com.ixtelix.khadiii.androapp2020;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR. Every broadcast carries FROM_URI and TO_PATH and echoes
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. CANCEL stops the running or a queued
 * download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.example.androapp2020.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.example.androapp2020.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.example.androapp2020.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.example.androapp2020.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.example.androapp2020.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.example.androapp2020.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.example.androapp2020.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.example.androapp2020.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.example.androapp2020.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = "com.example.androapp2020.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.example.androapp2020.extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.androapp2020.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.androapp2020.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.example.androapp2020.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.example.androapp2020.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.example.androapp2020.extra.ERROR_MESSAGE";

    /**
     * Throttle for PROGRESS broadcasts; lastProgress starts at 0, so the first chunk always
     * reports, and later chunks report only once 250 ms have passed since the last report.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;
    /**
     * After five followed redirects the next response is returned as it is, so a sixth 3xx reaches
     * download() as an HTTP error.
     */
    private static final int MAX_REDIRECTS = 5;

    private final Object lock = new Object();
    /** URIs cancelled while queued; each entry lives until the worker reaches its CANCEL. */
    private final Set<String> cancelledUris = new HashSet<>();
    /**
     * URI of the download in progress, null between downloads, so a cancel can tell whether to
     * stop the running copy or park the URI.
     */
    private String currentUri;
    /**
     * Volatile because the main thread sets it and the worker's copy loop polls it between reads
     * without taking the lock.
     */
    private volatile boolean cancelRequested;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread, since IntentService queues intents behind
        // the running download. The CANCEL intent is still queued and reaches onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                synchronized (lock) {
                    // A cancel matching the running download only raises the flag and adds no set
                    // entry, so its own CANCEL intent later finds nothing and sends no second
                    // CANCELLED.
                    if (uri.equals(currentUri)) {
                        cancelRequested = true;
                    } else {
                        // Example: downloads A then B are queued and A runs; cancelling B adds B
                        // here, B's request then removes it and is skipped, and the CANCEL for B
                        // finds the set empty.
                        cancelledUris.add(uri);
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Makes a copy loop that is still running stop at its next check when the service is torn
        // down.
        cancelRequested = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has been handled. A cancel that none of
            // them took still ends the record it was meant for.
            boolean unused;
            synchronized (lock) {
                // Covers a cancel that no queued request matched, such as one for a URI never
                // requested; the entry is removed here so it cannot cancel a later request of the
                // same URI.
                unused = fromUri != null && cancelledUris.remove(fromUri);
            }
            if (unused) {
                send(result(BROADCAST_CANCELLED, intent));
            }
            return;
        }
        boolean skip;
        synchronized (lock) {
            // Removing the entry means one cancel skips only the first matching queued request; a
            // second request for the same URI downloads.
            skip = fromUri != null && cancelledUris.remove(fromUri);
            if (!skip) {
                // Clears a flag left by the previous download's cancel or by onDestroy before this
                // download becomes current.
                cancelRequested = false;
                currentUri = fromUri;
            }
        }
        if (skip) {
            send(result(BROADCAST_CANCELLED, intent));
            return;
        }
        try {
            download(intent, fromUri, intent.getStringExtra(EXTRA_TO_PATH));
        } finally {
            // Cleared even when download() throws, so a cancel arriving afterwards is parked in
            // the set instead of raising the flag.
            synchronized (lock) {
                currentUri = null;
            }
        }
    }

    private void download(Intent request, String fromUri, String toPath) {
        // A missing URI or path fails before DOWNLOADING is sent, so that request gets ERROR
        // alone.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            sendError(request, getString(R.string.cache_error_bad_request));
            return;
        }
        send(result(BROADCAST_DOWNLOADING, request));
        File target = new File(toPath);
        // For "/x/song.mp3" the body goes to "/x/song.mp3.part", so a partial file never sits at
        // the target path.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        String failure = null;
        boolean completed = false;
        try {
            connection = open(fromUri, request.getStringExtra(EXTRA_ACCEPT_HEADER));
            int code = connection.getResponseCode();
            String type = mimeType(connection.getContentType());
            ArrayList<String> refused =
                    request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Checked in order: a non-2xx status wins over the MIME check, and only a 2xx response
            // with an acceptable or absent type is copied.
            if (code < 200 || code > 299) {
                String reason = connection.getResponseMessage();
                failure = getString(R.string.cache_error_http, code, reason != null ? reason : "");
            } else if (refused != null && type.length() > 0 && isListed(refused, type)) {
                failure = getString(R.string.cache_error_mime_type, type);
            } else {
                File parent = target.getParentFile();
                if (parent != null) {
                    // The result of mkdirs is not checked; if the directory is still missing,
                    // opening the .part file throws and ends in the catch below.
                    parent.mkdirs();
                }
                completed = copy(connection.getInputStream(), temp, request,
                        contentLength(connection));
                if (completed) {
                    target.delete();
                    if (!temp.renameTo(target)) {
                        failure = getString(R.string.cache_error_save, toPath);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            failure = getString(R.string.cache_error_download,
                    e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The .part file survives only when the copy completed and the rename succeeded, in which
        // case it has already become the target.
        if (failure != null || !completed) {
            temp.delete();
        }
        // Failure takes precedence, so a cancel during a failing download still reports ERROR; an
        // incomplete copy without failure means the copy loop saw the cancel flag.
        if (failure != null) {
            sendError(request, failure);
        } else if (!completed) {
            send(result(BROADCAST_CANCELLED, request));
        } else {
            send(result(BROADCAST_DOWNLOADED, request));
        }
    }

    /** Connects, following redirects between http and https too. */
    private HttpURLConnection open(String uri, String accept) throws IOException {
        URL url = new URL(uri);
        // redirects counts followed hops; each hop re-checks the protocol, so a redirect to a
        // non-http(s) URL throws.
        for (int redirects = 0; ; redirects++) {
            String protocol = url.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                throw new IOException(getString(R.string.cache_error_unsupported_uri, url));
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code < 300 || code > 399 || location == null || redirects >= MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            url = new URL(url, location);
        }
    }

    /** Copies the body into the file; false when cancelled. */
    private boolean copy(InputStream in, File file, Intent request, long total)
            throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[16 * 1024];
            long bytes = 0;
            long lastProgress = 0;
            int count;
            // The flag is checked before each read, so a cancel takes effect after at most one
            // more 16 KB chunk.
            while (!cancelRequested && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                long now = System.currentTimeMillis();
                if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgress = now;
                    Intent progress = result(BROADCAST_PROGRESS, request);
                    progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                    // Total is 0 when Content-Length was absent or unparsable, so receivers see 0
                    // for an unknown size.
                    progress.putExtra(EXTRA_TOTAL_BYTES, total > 0 ? total : 0L);
                    send(progress);
                }
            }
            // A cancel landing after the last read still yields false, and download() then reports
            // CANCELLED and deletes the .part file.
            return !cancelRequested;
        } finally {
            out.close();
            in.close();
        }
    }

    private static long contentLength(HttpURLConnection connection) {
        try {
            // A missing header makes parseLong(null) throw NumberFormatException as well, so
            // absent and malformed lengths both give -1.
            return Long.parseLong(connection.getHeaderField("Content-Length"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** "Text/HTML; charset=utf-8" -> "text/html"; "" when absent. */
    private static String mimeType(String contentType) {
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return contentType.trim().toLowerCase(Locale.US);
    }

    private static boolean isListed(ArrayList<String> types, String type) {
        for (String listed : types) {
            if (listed != null && type.equals(mimeType(listed))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds each broadcast around the request's extras; AUTOPLAY defaults to false when absent,
     * and the PendingIntent is added only when the request had one.
     */
    private Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent intent = result(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
