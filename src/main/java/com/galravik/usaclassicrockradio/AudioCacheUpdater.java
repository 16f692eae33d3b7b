/*
 * Handles only SET_DOWNLOADED requests. On the worker thread it finds the map for the named cache
 * file: from AudioCacheService's registry, else from the saved file, else a new empty map. It
 * marks the key as kept and downloaded to the given path, then saves the map with
 * AudioCacheSaver.writeMap. Like the saver, it goes to the foreground on every start using the
 * saver's notification. Each accepted request ends in one local broadcast, SAVED, CANCELLED or
 * ERROR, carrying the key. Only SAVED also carries the path and the auto-play flag and intent, so
 * a listener can start playing the new file.
 */
package com.galravik.usaclassicrockradio;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for, when that file is no longer
 * AudioCacheService's current one, as a foreground service, and reports by local broadcast.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.galravik.usaclassicrockradio.AudioCacheUpdater.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = PREFIX + "broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA = "com.galravik.usaclassicrockradio.extra.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = EXTRA + "KEY";
    private static final String EXTRA_PATH = EXTRA + "PATH";
    private static final String EXTRA_AUTOPLAY = EXTRA + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA + "AUTOPLAY_INTENT";

    // Its own id, apart from the saver's and the download notification's.
    private static final int NOTIFICATION_ID = 0x5a7f;

    // Set when the service is destroyed; an update still running then ends as CANCELLED.
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions, and a null intent, get no reply at all.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        // All three extras are required; a missing or empty one gives ERROR before any map is read
        // or written.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            result = BROADCAST_ERROR;
        } else {
            try {
                // The map in the registry is the newest; else the one saved in the file, else a
                // new one.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    // A map read here or created here is not registered with AudioCacheService;
                    // only the file changes.
                    map = getFileStreamPath(filename).exists() ? AudioCacheLoader.readMap(this, filename) : new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
                if (cancelled) {
                    result = BROADCAST_CANCELLED;
                } else {
                    // The path comes first and adds the entry if needed. setKeep then protects the
                    // entry from later trims for good. The status goes last, and it alone reaches
                    // a status listener.
                    map.setPath(key, path);
                    map.setKeep(key, true);
                    map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    // When the map came from the registry it is changed in place, so the in-memory
                    // map and the file agree after the write.
                    AudioCacheSaver.writeMap(this, filename, map);
                    result = BROADCAST_SAVED;
                }
            } catch (IOException | RuntimeException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The key is echoed even on ERROR, where it may be null or empty, so listeners can match
        // replies to requests.
        reply.putExtra(EXTRA_KEY, key);
        if (BROADCAST_SAVED.equals(result)) {
            reply.putExtra(EXTRA_PATH, path);
            reply.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The auto-play PendingIntent is passed through unsent; the receiver of SAVED decides
            // whether to use it.
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoPlayIntent != null) {
                reply.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
