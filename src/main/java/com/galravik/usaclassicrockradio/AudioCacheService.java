/*
 * Runs a background Android service that keeps a map from audio URIs to local cached files, starts
 * helper services to download, load, save and update those maps, and reports the results as local
 * broadcasts. One map is current at a time, under the cache filename held in currentKey, and maps
 * for other filenames stay in a static table so a switch does not lose them. Work goes out as
 * intents to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, and their
 * replies come back through four inner receivers that onCreate registers and onDestroy removes. A
 * counter of active downloads keeps the service in the foreground with a progress notification
 * until the last reply, after which the map is saved if it changed since the last confirmed save.
 * The fields savingFile and loadingFile stop a second save or load of the same file from starting
 * while one is outstanding.
 */
package com.galravik.usaclassicrockradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheLoader {
    /**
     * The map currently in use; switchCache replaces it, a merge-and-delete load replaces it, and
     * onDestroy sets it to null.
     */
    private AudioCacheMap cache;
    /**
     * Each receiver field stays null until onCreate registers it and returns to null once
     * onDestroy unregisters it, so the null checks in onCreate register each receiver once per
     * instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Null until onCreate runs, so every broadcast helper and cacheListener depend on onCreate
     * having run first.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so each progress update changes the
     * same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Cache filename of the current map; empty means none chosen yet, and setCurrentFile then
     * merges the map gathered so far into the first one chosen.
     */
    private String currentKey;
    /**
     * Called after each STATUS_CHANGE broadcast when it is not null.
     */
    private StatusListener statusListener;
    /**
     * Wall-clock milliseconds of the last map change and of the last confirmed save; the map
     * counts as unsaved while the change is newer, e.g. a change at 5000 and a save at 4000 leave
     * a save pending.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URIs with a download under way; the set is created on the first add and reset to null once
     * emptied, so null means no pending downloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of showForeground calls not yet answered by a reply; the receivers clamp it at zero,
     * and reaching zero saves the map if changed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Filename of the save in flight; null or empty means none, and a matching saver reply clears
     * it.
     */
    private String savingFile;
    /**
     * Filename of the load in flight; null or empty means none, and a matching loader reply clears
     * it.
     */
    private String loadingFile;
    /**
     * Filename whose load waits for the current save; any saver reply for savingFile starts it,
     * and startLoader clears it when it starts that same file directly.
     */
    private String pendingLoadFile;

    /**
     * Field initializers run before this body, so mapListener is already set when it is passed to
     * the first map; the status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap(1024, this.mapListener);
        this.saverReceiver = null;
        this.loaderReceiver = null;
        this.updaterReceiver = null;
        this.downloaderReceiver = null;
        this.broadcastManager = null;
        this.notificationManager = null;
        this.notificationBuilder = null;
        this.currentKey = "";
        this.statusListener = null;
        this.lastChangeTime = 0L;
        this.lastSaveTime = 0L;
        this.pendingDownloads = null;
        this.activeDownloads = 0;
        this.savingFile = null;
        this.loadingFile = null;
        this.pendingLoadFile = "";
    }

    /**
     * Creates the builder once on the audio_cache channel as an ongoing notification that alerts
     * only once, so repeated progress posts update quietly instead of alerting each time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Both times start at 0, so a new service with no recorded change reports false.
     */
    private boolean hasPendingChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Writes notfound_ plus the filename as true into private preferences, where mergeAndDelete
     * checks it before asking for a merge; apply writes in the background. Null or empty names are
     * ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", 0);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Returns the part of the path after the last '/' (or '\' when there is no '/').
    private static String getBaseName(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        // e.g. "/x/y.mp3" gives index 2 and yields "y.mp3"; a name with no separator comes back
        // unchanged.
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * Places the map in the static table under the filename and starts the saver service in the
     * foreground with only the filename in the intent. A request for the file already being saved,
     * an empty name or a null map is dropped; savingFile is cleared again by the saver reply.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Only the filename travels in the intent; the map itself is reachable through
            // getCache under that name.
            AudioCacheService.putCache(filename, cache);
            intent.putExtra("com.galravik.usaclassicrockradio.extra.FILENAME", filename);
            this.savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }

    }

    private void saveCache(String filename) {
        this.startSaver(filename, this.cache);
    }

    /**
     * Starts the loader service for a filename unless that file is already loading. Starting it
     * also clears a matching pendingLoadFile so the saver receiver does not start the same load a
     * second time.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.galravik.usaclassicrockradio.extra.FILENAME", filename);
            this.loadingFile = filename;
            this.startService(intent);
            if (filename.equals(this.pendingLoadFile)) {
                this.pendingLoadFile = "";
            }
        }

    }

    /**
     * Makes the map for filename current. With no table entry, a fresh map is built, optionally
     * seeded from the previous map, registered and then filled by a loader; with an entry, that
     * map gets this service's listeners and can absorb the current map. Either way currentKey
     * moves to filename.
     */
    private void switchCache(String filename, boolean mergeAndDelete) {
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            AudioCacheMap previous = this.cache;
            this.cache = new AudioCacheMap(1024, this.mapListener);
            this.cache.statusListener = this.cacheListener;
            if (mergeAndDelete && previous != null) {
                this.cache.mergeFrom(previous);
            }
            // Registered before the loader starts, so a later switchCache for the same filename,
            // such as the one on the LOADED reply, takes the else branch and finds this map.
            AudioCacheService.putCache(filename, this.cache);
            this.startLoader(filename);
        }
        else {
            // A map taken from the table gets this service's listeners before it becomes current,
            // so its removals and status changes are broadcast from here.
            cache.removalListener = this.mapListener;
            cache.statusListener = this.cacheListener;
            // The identity check stops a map from merging into itself when filename already names
            // the current map.
            if (mergeAndDelete && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }

            this.cache = cache;
        }

        this.currentKey = filename;
    }

    /**
     * Saves the current map under currentKey only when a change is newer than the last save;
     * startSaver still drops the request when currentKey is empty.
     */
    private void saveCacheIfChanged() {
        if (this.hasPendingChanges()) {
            long time = System.currentTimeMillis();
            this.startSaver(this.currentKey, this.cache);
        }

    }

    /**
     * Turns a map removal into a DELETED broadcast when the file was removed, or into an error
     * message naming the target path when it was not.
     */
    private AudioCacheMap.RemovalListener mapListener = new AudioCacheMap.RemovalListener() {
        @Override
        public final void onRemoved(String from, String to, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(from, to);
            } else {
                AudioCacheService.this.broadcastErrorMessage(from, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{to}));
            }

        }
    };
    /**
     * Each status change stamps lastChangeTime, which keeps hasPendingChanges true until the next
     * confirmed save, then broadcasts STATUS_CHANGE with the state's enum name and the URI.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String from, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.galravik.usaclassicrockradio.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.galravik.usaclassicrockradio.extra.STATUS", state.name());
            intent.putExtra("com.galravik.usaclassicrockradio.extra.FILE", from);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(from, state);
            }

        }
    };

    /**
     * LocalBroadcastManager delivers this and the other broadcasts below only to receivers inside
     * this app's process.
     */
    final void broadcastErrorMessage(String from, String message) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usaclassicrockradio.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.galravik.usaclassicrockradio.extra.FILE", from);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic ERROR with an empty FILE and no message, used when a reply carries no message or
     * concerns a whole cache file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usaclassicrockradio.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.galravik.usaclassicrockradio.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancelled saves and loads report the cache filename under FILENAME, whereas download
     * broadcasts use FROM_URI and TO_PATH.
     */
    final void broadcastCancelled(String from) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usaclassicrockradio.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.galravik.usaclassicrockradio.extra.FILENAME", from);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String from) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usaclassicrockradio.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.galravik.usaclassicrockradio.extra.FILENAME", from);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usaclassicrockradio.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", from);
        intent.putExtra("com.galravik.usaclassicrockradio.extra.TO_PATH", to);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usaclassicrockradio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", from);
        intent.putExtra("com.galravik.usaclassicrockradio.extra.TO_PATH", to);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usaclassicrockradio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", from);
        intent.putExtra("com.galravik.usaclassicrockradio.extra.TO_PATH", to);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Adding a URI already in the set leaves it unchanged, so a DOWNLOADING reply after
     * startDownload does not duplicate the entry.
     */
    private void addPendingDownload(String from) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(from);
    }

    /**
     * False for a null URI or while no download is pending.
     */
    final boolean isDownloading(String from) {
        return this.pendingDownloads != null && from != null ? this.pendingDownloads.contains(from) : false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a ServiceBinder built around this instance, so bound clients reach the public
        // methods of this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Sets up broadcasting, the notification channel, the current map's status listener and
        // the four reply receivers; each receiver block runs only while its field is null.
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = (NotificationManager)this.getSystemService("notification");
        int importance;
        if (Build.VERSION.SDK_INT >= 26) {
            // Importance 2 is IMPORTANCE_LOW, so download progress shows without sound;
            // lock-screen visibility -1 is VISIBILITY_SECRET, hiding it there. Channels exist only
            // from API 26, so older devices skip this block.
            importance = 2;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(-1);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // The constructor already built a map, so this replaces it only when it is null or the
        // shared EMPTY placeholder.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(1024, this.mapListener);
        }

        // Attaching the status listener here rather than in the constructor means status
        // broadcasts begin only after broadcastManager exists.
        this.cache.statusListener = this.cacheListener;
        IntentFilter intentFilter;
        if (this.downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.galravik.usaclassicrockradio.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.galravik.usaclassicrockradio.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }

        if (this.saverReceiver == null) {
            intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Reset to empty so the new registration starts with no save counted as in flight;
                // loadingFile below is reset the same way.
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.galravik.usaclassicrockradio.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; START and SET_ITEM are accepted but do nothing, and
        // other actions are ignored. The return value 2 is START_NOT_STICKY, so the system does
        // not recreate the service after killing it unless new start requests arrive.
        String action = intent.getAction();
        String filename;
        if (action.equals("com.galravik.usaclassicrockradio.AudioCache.action.START")) {
            ;
        } else if (action.equals("com.galravik.usaclassicrockradio.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache file; if that is empty
            // too, saveCache drops the request.
            if ((filename == null || filename.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
                filename = this.currentKey;
            }

            // With ONLY_IF_CHANGED set the save runs only when hasPendingChanges is true; without
            // it every request saves.
            if (!intent.getBooleanExtra("com.galravik.usaclassicrockradio.extra.ONLY_IF_CHANGED", false) || this.hasPendingChanges()) {
                this.saveCache(filename);
            }
        } else if (action.equals("com.galravik.usaclassicrockradio.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.FILENAME");
            // Same fallback as for saving; an empty result makes startLoader do nothing.
            if ((filename == null || filename.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
                filename = this.currentKey;
            }

            this.startLoader(filename);
        } else if (action.equals("com.galravik.usaclassicrockradio.AudioCache.action.SET_ITEM")) {
            ;
        } else if (action.equals("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD")) {
            // The URI, overwrite flag, autoplay flag and autoplay PendingIntent pass straight to
            // startDownload.
            this.startDownload(intent.getStringExtra("com.galravik.usaclassicrockradio.extra.FROM_URI"), intent.getBooleanExtra("com.galravik.usaclassicrockradio.extra.OVERWRITE", false), intent.getBooleanExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false), (PendingIntent)intent.getParcelableExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.galravik.usaclassicrockradio.AudioCache.action.DELETE")) {
            this.deleteCached(intent.getStringExtra("com.galravik.usaclassicrockradio.extra.FROM_URI"));
        }

        return 2;
    }

    /**
     * Deletes the cached file for a URI the current map knows. It returns true once the request is
     * accepted, before the background delete finishes, and the outcome arrives later as DELETED or
     * an error message. It returns false with no map, an empty or unknown URI, or when
     * NetworkState reports no network.
     */
    public boolean deleteCached(String from) {
        if (this.cache != null && from != null && from.length() > 0 && NetworkState.isAvailable() && this.cache.hasFile(from)) {
            final String fromKey = from;
            final String fromPath = this.cache.getPath(fromKey);
            // The map is captured now so the callback updates the map that owned the file even if
            // another map has become current by then.
            final AudioCacheMap fromCache = this.cache;
            if (fromPath != null && fromPath.length() > 0) {
                File file = new File(fromPath);
                if (file.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean result) {
                            if (result) {
                                // Clearing keep and returning the item to READY undo what a
                                // finished download set, as the downloader receiver sets keep true
                                // and DOWNLOADED.
                                fromCache.setKeep(fromKey, false);
                                fromCache.setStatus(fromKey, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(fromKey, fromPath);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(fromKey, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{fromPath}));
                            }

                        }
                    })).execute(new String[]{fromPath});
                } else {
                    // When the file is already gone the entry is reset at once and no DELETED
                    // broadcast is sent.
                    this.cache.setKeep(fromKey, false);
                    this.cache.setStatus(fromKey, CacheItem.CacheState.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean downloadFile(String from) {
        return startDownload(from, false, false, null) ? true : false;
    }

    /**
     * Queues a download of a URI into the current map's directory. It returns true when that URI
     * is already pending, when its cached file exists, or when a new request was sent, and false
     * with no map, an empty URI or no network. A cached entry whose file has gone missing falls
     * through to a new download even without overwrite.
     */
    public boolean startDownload(String from, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
        if (isDownloading(from)) {
            return true;
        }

        if (cache == null || from == null || from.length() <= 0) {
            return false;
        }

        // Only a known URI without overwrite gets the file check; with overwrite or a new URI the
        // code goes straight on to downloading.
        if (overwrite || !cache.hasFile(from)) {
        } else {
            String to = cache.getPath(from);
            File file = new File(to);
            if (file.exists()) {
                // An existing file is set back to READY and reported as already cached, with no
                // network request.
                cache.setStatus(from, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(from, to);
                return true;
            }
        }

        if (!NetworkState.isAvailable()) {
            return false;
        }

        // QUEUED is set before the intent leaves, which lets cancelDownload act on it; the
        // DOWNLOADING reply later moves it on.
        cache.setStatus(from, CacheItem.CacheState.QUEUED);
        File dirFile = new File(cache.getDirectory());
        // Creates the cache directory and any missing parents; an existing directory is left as it
        // is.
        dirFile.mkdirs();
        // A new path is assigned for every download, including overwrites, and stored in the map
        // before the intent reads it back.
        String filename = cache.newPath(from);
        cache.setPath(from, filename);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", from);
        intent.putExtra("com.galravik.usaclassicrockradio.extra.TO_PATH", cache.getPath(from));
        intent.putExtra("com.galravik.usaclassicrockradio.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", autoPlay);
        // The current cache filename travels with the request so each reply can tell whether it
        // belongs to the map still current or to one switched away from.
        intent.putExtra("com.galravik.usaclassicrockradio.extra.AUDIO_CACHE_FILENAME", currentKey);
        intent.putExtra("com.galravik.usaclassicrockradio.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null)
            intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", pendingIntent);
        intent.putExtra("com.galravik.usaclassicrockradio.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.galravik.usaclassicrockradio.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

        // Counted only for a download really sent, so its reply gives the count back.
        showForeground(getNotificationBuilder().setContentText("").build());
        // The URI joins pendingDownloads after the service start, which keeps isDownloading true
        // for repeat requests until a reply removes it.
        startService(intent);
        addPendingDownload(from);

        return true;
    }

    /**
     * Sends a CANCEL intent only while the current map shows QUEUED or DOWNLOADING; the pending
     * set and the counter are settled later by the CANCELLED reply.
     */
    public void cancelDownload(String from) {
        if (cache != null && from != null && from.length() > 0) {
            CacheItem.CacheState state = cache.getStatus(from);
            if (state == CacheItem.CacheState.QUEUED
                        || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.galravik.usaclassicrockradio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", from);
                intent.putExtra("com.galravik.usaclassicrockradio.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.galravik.usaclassicrockradio.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save so replies arriving during teardown no
        // longer reach this instance; the map then loses its listeners and the field is cleared.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Starts a save for unsaved changes while the map is still held; the saver reaches it
        // through the static table under currentKey.
        this.saveCacheIfChanged();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.removalListener = null;
        }

        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each call counts one more active download and posts the notification as the foreground one
     * under a single id, so concurrent downloads share one notification until the count returns to
     * zero.
     */
    private void showForeground(Notification notification) {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Switches to the map for filename; an empty name or the current one does nothing. With a
     * current file set, the old map is stored and saved first, then swapped without merging; with
     * none set yet, entries gathered so far merge into the new map. With no map at all it swaps
     * without merging.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentKey)) {
                    return;
                }

                if (this.currentKey != null && this.currentKey.length() > 0) {
                    AudioCacheService.putCache(this.currentKey, this.cache);
                    this.saveCache(this.currentKey);
                    this.switchCache(filename, false);
                } else {
                    this.switchCache(filename, true);
                }
            } else {
                this.switchCache(filename, false);
            }
        }
    }

    /**
     * Asks the loader to read another cache file for merging into this one, skipping the current
     * file and any file earlier marked not found; the merge itself happens in
     * AudioCacheLoaderReceiver when LOADED arrives.
     */
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean flagNotFound = false;
            if (filename.length() > 0) {
                  // Mode 0 is MODE_PRIVATE, the same store markNotFound writes to.
                  SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", 0);
                  if (sharedPref != null) {
                      flagNotFound = sharedPref.getBoolean("notfound_" + filename, false);
                  }
            }
            if (!flagNotFound && !filename.equals(this.currentKey)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.galravik.usaclassicrockradio.extra.FILENAME", filename);
                intent.putExtra("com.galravik.usaclassicrockradio.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * The table is created on the first put as a ConcurrentHashMap, which cannot hold null values,
     * so a null map removes the entry instead.
     */
    public static void putCache(String filename, AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.caches == null) {
                AudioCacheService.caches = new ConcurrentHashMap<>();
            }

            if (AudioCacheService.caches != null) {
                if (audioCache != null) {
                    AudioCacheService.caches.put(filename, audioCache);
                } else {
                    AudioCacheService.caches.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name and before the first putCache.
        if (filename != null && filename.length() > 0 && AudioCacheService.caches != null) {
            return caches.get(filename);
        } else {
            return null;
        }
    }

    /**
     * This and the delegates below do nothing, or return an empty value, when the service holds no
     * map, as after onDestroy.
     */
    public void setItemOrderStatus(String from, int order, CacheItem.CacheState state) {
        if (this.cache != null) {
            this.cache.setOrderAndStatus(from, order, state);
        }
    }

    public void setItemOrder(String from, int order) {
        if (this.cache != null) {
            this.cache.setOrder(from, order);
        }
    }

    public String getCacheDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    public boolean hasFile(String from) {
        return this.cache != null ? this.cache.hasFile(from) : false;
    }

    public String getFilePath(String from) {
        return this.cache != null ? this.cache.getPath(from) : "";
    }

    public String getFileName(String from) {
        return this.cache != null ? this.cache.getFileName(from) : "";
    }

    public CacheItem getCacheItem(String from) {
        // CacheItem.empty is returned instead of null when no map is held.
        return this.cache != null ? this.cache.getItem(from) : CacheItem.empty();
    }

    public boolean containsItem(String from) {
        return this.cache != null ? this.cache.contains(from) : false;
    }

    public void setItemStatus(String from, CacheItem.CacheState state) {
        if (this.cache != null) {
            this.cache.setStatus(from, state);
        }
    }

    public void setItemKeep(String from, boolean keepItem) {
        if (this.cache != null) {
            this.cache.setKeep(from, keepItem);
        }
    }

    /**
     * Matches the 1024 this class passes whenever it builds a new map.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Static, so maps outlive a switch and any one service instance within the process; null until
     * the first putCache.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * Handles replies from AudioCacheUpdater, which is started for downloads that finished for a
     * cache file other than the current one. SAVED broadcasts DOWNLOADED and fires any autoplay
     * intent; SAVED, CANCELLED and ERROR each release the download's slot in the count when this
     * service still tracks the URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String from;
            if ("com.galravik.usaclassicrockradio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                from = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.KEY");
                if (from != null && from.length() > 0) {
                    String path = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.PATH");
                    if (intent.getBooleanExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so playback simply does
                                // not start.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // Only a tracked URI counts down, so a reply for a download whose slot was
                    // already released leaves activeDownloads alone but still broadcasts
                    // DOWNLOADED.
                    if (isDownloading(from)) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(from, path);
                        --activeDownloads;
                        // Clamping at zero keeps an extra reply from driving the count negative;
                        // at zero the map is saved if it changed and the foreground notification
                        // is removed. The same steps follow in each branch below.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from, path);
                    }
                }
            } else if ("com.galravik.usaclassicrockradio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                from = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.KEY");
                if (from != null && from.length() > 0 && isDownloading(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.galravik.usaclassicrockradio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                from = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.KEY");
                if (from != null && from.length() > 0 && isDownloading(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. flagCurrent is true when the reply's cache filename is the
     * current one; a reply for another file still updates the current map when that map holds the
     * URI. The branches set status, update the notification, rebroadcast and release the
     * download's slot in the count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.AUDIO_CACHE_FILENAME");
            // A null filename counts as not current, so only the contains check can then let the
            // reply through.
            boolean flagCurrent = filename != null && filename.equals(currentKey);
            String from;
            if ("com.galravik.usaclassicrockradio.FileDownloader.broadcast.DOWNLOADING"
                        .equals(action)) {
                from = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.FROM_URI");
                if (from != null
                            && from.length() > 0
                            && (flagCurrent || cache.contains(from))) {
                    String to = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.TO_PATH");
                    cache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                    // Adding the URI keeps isDownloading true for the replies that follow.
                    addPendingDownload(from);
                    Intent bcast = new Intent();
                    bcast.setAction("com.galravik.usaclassicrockradio.AudioCache.broadcast.DOWNLOADING");
                    bcast.addCategory("android.intent.category.DEFAULT");
                    bcast.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", from);
                    bcast.putExtra("com.galravik.usaclassicrockradio.extra.TO_PATH", to);
                    broadcastManager.sendBroadcast(bcast);
                }
            }
            if ("com.galravik.usaclassicrockradio.FileDownloader.broadcast.DOWNLOADED"
                        .equals(action)) {
                from = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (flagCurrent || cache.contains(from)) {
                        String to = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.TO_PATH");
                        // Keep is set true here and reset to false by deleteCached, so the two
                        // pair up.
                        cache.setKeep(from, true);
                        cache.setStatus(from, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Whether to count down is decided before the URI leaves pendingDownloads,
                        // because isDownloading would be false afterwards.
                        boolean flagCount = (flagCurrent || isDownloading(from))
                                    ? true : false;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        if (flagCount) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!flagCurrent) {
                        // The download belongs to another cache file: let the updater record it there.
                        String to = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.TO_PATH");
                        // Every value must be non-empty, since the updater request is built from
                        // the cache file, the URI and the path.
                        if (filename != null && !filename.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
                            Intent updateIntent = new Intent("com.galravik.usaclassicrockradio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying the reply's extras carries AUTOPLAY and AUTOPLAY_INTENT
                                // along with the explicit key and path set below.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.galravik.usaclassicrockradio.extra.KEY", from);
                            updateIntent.putExtra("com.galravik.usaclassicrockradio.extra.PATH", to);
                            // Started as a foreground service so it may start while the app is in
                            // the background on API 26 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.galravik.usaclassicrockradio.FileDownloader.broadcast.PROGRESS"
                        .equals(action)) {
                from = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.FROM_URI");
                if (from != null
                            && from.length() > 0
                            && (flagCurrent || cache.contains(from))) {
                    // Byte counts are cast to int for setProgress, e.g. total 5000000 and progress
                    // 1250000 show a bar a quarter full.
                    long progress =
                                intent.getLongExtra(
                                            "com.galravik.usaclassicrockradio.extra.PROGRESS_BYTES", 0);
                    long total =
                                intent.getLongExtra(
                                            "com.galravik.usaclassicrockradio.extra.TOTAL_BYTES", 0);
                    String to = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.TO_PATH");
                    // Shows only the file's base name, or nothing when the reply carried no path.
                    String fn = to != null ? getBaseName(to) : "";
                    Notification notification =
                                getNotificationBuilder()
                                            .setContentText(fn)
                                            .setProgress((int) total, (int) progress, false)
                                            .build();
                    // Reuses the foreground notification id, so progress replaces the notification
                    // posted by showForeground.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.galravik.usaclassicrockradio.FileDownloader.broadcast.CANCELLED"
                        .equals(action)) {
                from = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.FROM_URI");
                if (from != null
                            && from.length() > 0
                            && (flagCurrent || cache.contains(from) || isDownloading(from))) {
                    // The status is set when the current map owns the URI, but the count goes
                    // down only for downloads this service tracked or the current file owns.
                    if (flagCurrent || cache.contains(from)) {
                        cache.setStatus(from, CacheItem.CacheState.CANCELLED);
                    }
                    if (flagCurrent || isDownloading(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.galravik.usaclassicrockradio.FileDownloader.broadcast.ERROR"
                        .equals(action)) {
                from = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.FROM_URI");
                if (from != null
                            && from.length() > 0
                            && (flagCurrent || cache.contains(from) || isDownloading(from))) {
                    if (flagCurrent || cache.contains(from)) {
                        cache.setStatus(from, CacheItem.CacheState.ERROR);
                    }
                    // A non-empty message is sent with the URI; otherwise the generic error
                    // without file or message goes out.
                    String message = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(from, message);
                    } else {
                        broadcastError();
                    }
                    if (flagCurrent || isDownloading(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies in two modes. With MERGE_AND_DELETE the loaded map for
     * another file absorbs the current map, takes its place under currentKey, and the other file
     * is deleted, marked not found and dropped from the table. Without it, only a LOADED for the
     * current file is applied, through switchCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.galravik.usaclassicrockradio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                  if (intent.getBooleanExtra("com.galravik.usaclassicrockradio.extra.MERGE_AND_DELETE", false)) {
                      boolean flagMerged = false;
                      if (filename.length() > 0 && !filename.equals(currentKey)) {
                          AudioCacheMap cache = AudioCacheService.getCache(filename);
                          if (cache != null) {
                              cache.removalListener = mapListener;
                              cache.statusListener = cacheListener;
                              // The loaded map absorbs the current entries and becomes current;
                              // storing it under currentKey means the current file's next save
                              // writes the merged result.
                              if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                  cache.mergeFrom(AudioCacheService.this.cache);
                              }
                              AudioCacheService.this.cache = cache;
                              AudioCacheService.putCache(currentKey, AudioCacheService.this.cache);
                              // getFileStreamPath resolves the name inside the app's private files
                              // directory.
                              File cacheFile = getFileStreamPath(filename);
                              String fromPath = cacheFile.getAbsolutePath();
                              if (cacheFile.exists()) {
                                  FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                      @Override
                                      public final void onDeleted(boolean result) {
                                          // the result of deleting the merged file is ignored
                                      }
                                  });
                                  fileDeleteTask.execute(fromPath);
                              }
                              // Marking it not found keeps a later mergeAndDelete from asking for
                              // the same, now deleted, file.
                              markNotFound(AudioCacheService.this, filename);
                              if (filename != null && filename.length() > 0 && caches != null) {
                                  caches.remove(filename);
                              }
                              flagMerged = true;
                          }
                      }
                      if (flagMerged) {
                          // Stamping a change makes hasPendingChanges true, so the merged map is
                          // written at the next save-if-changed.
                          lastChangeTime = System.currentTimeMillis();
                          broadcastLoaded(filename);
                      }
                  } else if (filename.equals(currentKey)) {
                      // switchCache finds the loaded map in the table and merges the map in use
                      // into it unless both are the same object, so entries added during the load
                      // are kept.
                      switchCache(filename, true);
                      if (filename.equals(pendingLoadFile)) {
                          pendingLoadFile = "";
                      }
                      lastChangeTime = System.currentTimeMillis();
                      broadcastLoaded(filename);
                      // Clearing loadingFile lets the same file be loaded again later.
                      loadingFile = "";
                  }
              }
            } else if ("com.galravik.usaclassicrockradio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.FILENAME");
                // Replies for a file other than the one loading are ignored.
                if (filename != null && filename.equals(loadingFile)) {
                      broadcastCancelled(filename);
                      loadingFile = "";
                }
            } else if ("com.galravik.usaclassicrockradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.FILENAME");
                // For a merge request a missing file is only remembered, with no error broadcast.
                if (intent.getBooleanExtra("com.galravik.usaclassicrockradio.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                  broadcastError();
                  loadingFile = "";
                }
            } else if ("com.galravik.usaclassicrockradio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.FILENAME");
                // Merge failures stay silent; only a failed load of the file being loaded is
                // reported.
                if (!intent.getBooleanExtra("com.galravik.usaclassicrockradio.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFile)) {
                  broadcastError();
                  loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies, acting only on the file in savingFile. SAVED stamps
     * lastSaveTime and rebroadcasts; each matching reply clears savingFile and starts any load
     * that waited for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usaclassicrockradio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // e.g. a change at 1000 and this stamp at 1500 make hasPendingChanges false
                    // until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent bcast = new Intent();
                    bcast.setAction("com.galravik.usaclassicrockradio.AudioCache.broadcast.SAVED");
                    bcast.addCategory("android.intent.category.DEFAULT");
                    bcast.putExtra("com.galravik.usaclassicrockradio.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bcast);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // startLoader already clears pendingLoadFile when it starts that file; the
                        // reset after it also covers a load skipped because the file was already
                        // loading.
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.galravik.usaclassicrockradio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.galravik.usaclassicrockradio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }
}
