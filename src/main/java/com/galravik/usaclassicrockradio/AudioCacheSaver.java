/*
 * Saves the map that AudioCacheService holds for a cache file name. onStartCommand puts the
 * service in the foreground with a small ongoing notification. onHandleIntent then looks up the
 * map on the worker thread, writes it with writeMap, and sends one local broadcast, SAVED,
 * CANCELLED or ERROR, carrying the filename. writeMap and notification are static, so
 * AudioCacheUpdater reuses them for its own writes and its foreground notice. The cancelled flag
 * set in onDestroy is checked once, before writing starts.
 */
package com.galravik.usaclassicrockradio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a cache file's name (AudioCacheService.getCache) to that private
 * file, as a foreground service, and reports by local broadcast.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.galravik.usaclassicrockradio.AudioCacheSaver.";
    private static final String BROADCAST_SAVED = PREFIX + "broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.galravik.usaclassicrockradio.extra.FILENAME";

    // Its own id: the download notification of AudioCacheService keeps R.id.audio_download_notification.
    private static final int NOTIFICATION_ID = 0x5a7e;

    // Set when the service is destroyed; a save still running then ends as CANCELLED.
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification of a cache file being written, on AudioCacheService's "audio_cache"
     * channel.
     */
    static Notification notification(Context context) {
        // Ongoing, so the notice cannot be swiped away while a write runs, and without a
        // timestamp.
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.app_name)).setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).setShowWhen(false).build();
    }

    /**
     * Writes map to a temporary file beside the private file filename, then renames it over that
     * file, so a failed write leaves the old file whole.
     */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        // Example: "stations.json" is first written whole to "stations.json.tmp" in the same
        // private directory.
        String tempName = filename + ".tmp";
        try (OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE)) {
            map.write(out);
        }
        File temp = context.getFileStreamPath(tempName);
        // The old file is replaced only by this rename, after the whole map has been written; when
        // the rename fails, the temporary file is deleted so no stale ".tmp" is left behind.
        if (!temp.renameTo(context.getFileStreamPath(filename))) {
            temp.delete();
            throw new IOException("Unable to rename " + temp + " to " + filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(NOTIFICATION_ID, notification(this));
        // super queues the intent for onHandleIntent on the worker thread; IntentService stops
        // itself once its queue is empty.
        return super.onStartCommand(intent, flags, startId);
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
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        // A name with no registered map ends as ERROR without touching any file.
        if (map == null) {
            result = BROADCAST_ERROR;
        } else if (cancelled) {
            result = BROADCAST_CANCELLED;
        } else {
            try {
                writeMap(this, filename, map);
                result = BROADCAST_SAVED;
            } catch (IOException | RuntimeException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
