/*
 * Serves load requests one at a time on the IntentService's worker thread. Each request has its
 * filename extra checked, then the private file is read into an AudioCacheMap with readMap and
 * registered with AudioCacheService.putCache. Every request, failed or not, ends in exactly one
 * local broadcast: LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. That broadcast echoes the filename
 * and the merge-and-delete flag unchanged so the receiver can act on them. The cancelled flag, set
 * in onDestroy, is checked once, after reading, so a slow read still finishes but its map is not
 * published.
 */
package com.galravik.usaclassicrockradio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files, publishes its map with
 * AudioCacheService.putCache under the file's name, and reports by local broadcast.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.galravik.usaclassicrockradio.AudioCacheLoader.";
    private static final String BROADCAST_LOADED = PREFIX + "broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = PREFIX + "broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.galravik.usaclassicrockradio.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.galravik.usaclassicrockradio.extra.MERGE_AND_DELETE";

    // Set when the service is destroyed; a load still running then ends as CANCELLED.
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map saved in the private file filename.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        // getFileStreamPath resolves the name inside the app's private files directory;
        // try-with-resources closes the stream even when parsing throws.
        try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
            return AudioCacheMap.read(in);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only echoed back in the reply; this service does not act on it.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        try {
            if (filename == null || filename.length() == 0) {
                result = BROADCAST_ERROR;
            } else if (!getFileStreamPath(filename).exists()) {
                result = BROADCAST_FILE_NOT_FOUND;
            } else {
                AudioCacheMap map = readMap(this, filename);
                if (cancelled) {
                    result = BROADCAST_CANCELLED;
                } else {
                    // Published before LOADED, since the receiver looks the map up by name.
                    AudioCacheService.putCache(filename, map);
                    result = BROADCAST_LOADED;
                }
            }
        } catch (IOException | RuntimeException e) {
            result = BROADCAST_ERROR;
        }
        // The reply's action is the outcome itself, so a receiver filters by the outcomes it cares
        // about.
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
