/*
 * IntentService queues download intents and CANCEL intents and runs them one at a time in
 * onHandleIntent on its worker thread. onStartCommand sees each CANCEL first, on the main thread:
 * it adds the URI to the shared cancelled set and disconnects the matching running connection.
 * download validates the extras, broadcasts DOWNLOADING and hands off to fetch. fetch copies the
 * body in chunks, sends PROGRESS at most every half second and checks the set between reads. Every
 * download intent ends in exactly one DOWNLOADED, CANCELLED or ERROR broadcast.
 */
package com.galravik.usaclassicrockradio;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI to one file per intent, one after the other, and reports each step by local
 * broadcast. A CANCEL for a URI stops its running download and any queued one.
 */
public class FileDownloader extends IntentService {
    /**
     * Every action and extra name is built from these prefixes, so changing a prefix changes every
     * full string that receivers and senders must match.
     */
    private static final String PREFIX = "com.galravik.usaclassicrockradio.FileDownloader.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA = "com.galravik.usaclassicrockradio.extra.";
    private static final String EXTRA_FROM_URI = EXTRA + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA + "ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = EXTRA + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA + "AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_OVERWRITE = EXTRA + "OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";

    // At most one PROGRESS broadcast per this many milliseconds.
    private static final long PROGRESS_INTERVAL = 500L;

    /**
     * URIs cancelled by onStartCommand on the main thread. An entry stays until the queued CANCEL
     * intent itself is handled, so downloads of that URI queued before the cancel stop too.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    // The URI and connection of the running download, for onStartCommand.
    private volatile String currentFrom;
    private volatile HttpURLConnection currentConnection;
    /**
     * Set in onCreate, which the service runs before any intent reaches onHandleIntent, so
     * download never sees it null.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        // This name labels the worker thread that IntentService creates.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it reaches a busy worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null) {
                cancelled.add(from);
                // The volatile field is read once into a local. That way the null check and the
                // disconnect use the same connection, even if the worker clears the field in
                // between.
                HttpURLConnection connection = currentConnection;
                if (from.equals(currentFrom) && connection != null) {
                    // Ends a read that is waiting for data.
                    connection.disconnect();
                }
            }
        }
        // The CANCEL intent is still queued, so onHandleIntent later removes the URI from the set.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null) {
                // From here on, downloads of this URI queued after the CANCEL run normally.
                cancelled.remove(from);
            }
            return;
        }
        download(intent);
    }

    private void download(Intent intent) {
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        String to = intent.getStringExtra(EXTRA_TO_PATH);
        String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        // A missing or empty source or target fails at once with ERROR. Neither this exit nor the
        // next two sends DOWNLOADING.
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            broadcaster.sendBroadcast(error(from, cacheFilename, "No URI or path to download"));
            return;
        }
        if (cancelled.contains(from)) {
            broadcaster.sendBroadcast(reply(BROADCAST_CANCELLED, from, cacheFilename));
            return;
        }
        File file = new File(to);
        // Without OVERWRITE an existing target is left untouched. With it, the FileOutputStream in
        // fetch truncates the file.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            broadcaster.sendBroadcast(error(from, cacheFilename, to + " already exists"));
            return;
        }

        // DOWNLOADING goes out before the connection opens, so it comes before every later
        // broadcast for this intent.
        Intent downloading = reply(BROADCAST_DOWNLOADING, from, cacheFilename);
        downloading.putExtra(EXTRA_TO_PATH, to);
        broadcaster.sendBroadcast(downloading);

        Intent result;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // openConnection sends no request; getResponseCode in fetch does. Publishing the
            // fields here lets a cancel disconnect that request or the body read.
            currentFrom = from;
            currentConnection = connection;
            result = fetch(intent, connection, from, to, cacheFilename);
            // Null from fetch means the full body is written. The reply echoes AUTOPLAY, false
            // when absent, and forwards AUTOPLAY_INTENT only when one was given.
            if (result == null) {
                result = reply(BROADCAST_DOWNLOADED, from, cacheFilename);
                result.putExtra(EXTRA_TO_PATH, to);
                result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                if (autoPlayIntent != null) {
                    result.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                }
            }
        } catch (IOException | RuntimeException e) {
            // A cancel disconnects the running download, which ends here too.
            if (cancelled.contains(from)) {
                result = reply(BROADCAST_CANCELLED, from, cacheFilename);
            } else {
                // Falls back to toString when the exception has no message, so ERROR always
                // carries some text.
                result = error(from, cacheFilename, e.getMessage() != null ? e.getMessage() : e.toString());
            }
        } finally {
            // The fields are cleared on every path, so a later CANCEL for this URI only marks the
            // set and disconnects nothing.
            currentConnection = null;
            currentFrom = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
        // One final broadcast per download intent, sent only after the connection has been
        // released.
        broadcaster.sendBroadcast(result);
    }

    /**
     * Checks the response and copies its body to the file. Gives null once the whole body is in
     * the file, else the ERROR or CANCELLED reply. A partial file is deleted before this returns
     * or throws, so it is gone before the reply goes out.
     */
    private Intent fetch(Intent intent, HttpURLConnection connection, String from, String to, String cacheFilename) throws IOException {
        // Catches a CANCEL that arrived before currentConnection was set, and does so before any
        // request is sent.
        if (cancelled.contains(from)) {
            return reply(BROADCAST_CANCELLED, from, cacheFilename);
        }
        int code = connection.getResponseCode();
        // Any status outside 200–299 is an ERROR. For example, a 404 with the reason phrase Not
        // Found gives "HTTP 404 Not Found".
        if (code < 200 || code >= 300) {
            return error(from, cacheFilename, "HTTP " + code + " " + connection.getResponseMessage());
        }
        String type = connection.getContentType();
        ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        if (type != null && refused != null) {
            // Parameters are dropped and case is ignored, so "text/html; charset=utf-8" matches a
            // refused "TEXT/HTML". With no Content-Type or no refusal list, the check is skipped.
            type = type.split(";")[0].trim();
            for (String mimeType : refused) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return error(from, cacheFilename, "Unacceptable content type " + type);
                }
            }
        }
        // This is -1 when the server sends no length, and it is passed on unchanged as
        // TOTAL_BYTES.
        long total = connection.getContentLengthLong();
        long progress = 0L;
        // The clock starts here, so the first PROGRESS comes only after half a second of reading.
        // A shorter transfer sends none.
        long lastProgressTime = SystemClock.elapsedRealtime();
        boolean complete = false;
        // Opening the output creates or truncates the target. Both streams close before the
        // finally block below runs.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int count;
            // The set is checked before every read, so a cancel stops the copy after at most one
            // more 8192-byte buffer. A disconnect during a read throws instead.
            while (!cancelled.contains(from) && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                progress += count;
                long now = SystemClock.elapsedRealtime();
                if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                    lastProgressTime = now;
                    Intent progressIntent = reply(BROADCAST_PROGRESS, from, cacheFilename);
                    progressIntent.putExtra(EXTRA_TO_PATH, to);
                    progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                    progressIntent.putExtra(EXTRA_TOTAL_BYTES, total);
                    broadcaster.sendBroadcast(progressIntent);
                }
            }
            // A cancel that lands after the last read still counts: the file is deleted and
            // CANCELLED is returned instead of DOWNLOADED.
            complete = !cancelled.contains(from);
        } finally {
            if (!complete) {
                new File(to).delete();
            }
        }
        return complete ? null : reply(BROADCAST_CANCELLED, from, cacheFilename);
    }

    // Every reply carries FROM_URI and echoes AUDIO_CACHE_FILENAME.
    private static Intent reply(String action, String from, String cacheFilename) {
        Intent intent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT, because any intent category missing from
        // the filter makes the match fail.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
        return intent;
    }

    private static Intent error(String from, String cacheFilename, String message) {
        // ERROR is an ordinary reply plus the message, so it echoes the same URI and cache file
        // name.
        Intent intent = reply(BROADCAST_ERROR, from, cacheFilename);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        return intent;
    }
}
