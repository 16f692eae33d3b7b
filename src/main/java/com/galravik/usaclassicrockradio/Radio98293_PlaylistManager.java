/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static query methods can read progress
 * from any context without a service instance. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save read, so a load or a call to setCurrentPlaylist has to
 * come first. Cancel requests are handled in onStartCommand on the main thread, where they mark
 * the loader and expander cancelled, and onHandleIntent checks those flags after each long step.
 */
package com.galravik.usaclassicrockradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio98293_PlaylistManager extends IntentService {
    // Parameters for 'load' request
    private static final String ACTION_LOAD = "com.galravik.usaclassicrockradio.Radio98293.PlaylistManager.action.LOAD";
    /**
     * Used both as an input extra on requests and as the filename extra on the LOADED, NOT_LOADED,
     * SAVED and ERROR broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME";
    // Playlists older than this are reported as stale
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Parameters for 'expand' request
    private static final String ACTION_EXPAND = "com.galravik.usaclassicrockradio.Radio98293.PlaylistManager.action.EXPAND";

    /**
     * Resource ids of four string arrays read with getStringArray during expand; a missing extra
     * yields 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Read only when the intent's filename is not the empty string; see the expand branch for the
     * null case.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Parameters for 'save' request
    private static final String ACTION_SAVE = "com.galravik.usaclassicrockradio.Radio98293.PlaylistManager.action.SAVE";

    // Parameters for 'cancel' request
    private static final String ACTION_CANCEL = "com.galravik.usaclassicrockradio.Radio98293.PlaylistManager.action.CANCEL";

    // Broadcast notifications
    private static final String BROADCAST_PREFIX = "com.galravik.usaclassicrockradio.Radio98293.PlaylistManager.broadcast.";

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * process get them, and each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Carries EXTRA_STATUS as the status at send time, plus the filename or playlist id when the
     * caller has one.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only in onStartCommand; once true, later load and expand requests handled by this
     * instance take their cancelled branches.
     */
    private volatile boolean cancelled;

    // Name of the shared preferences file holding the status
    private static final String PREFS_NAME = "com.galravik.usaclassicrockradio.Radio98293.PlaylistManager";

    // Status preference key names
    private static final String STATUS_PREF = "STATUS";

    // The current playlist that's been loaded
    private static Playlist currentPlaylist = null;

    // The current status of the playlist manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getPrefsName() {
        return "com.galravik.usaclassicrockradio.Radio98293.PlaylistManager.";
    }

    /**
     * Lets other classes in the package set the playlist that expand and save work on without
     * going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio98293_PlaylistManager() {
        super("Radio98293_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is handled, so every broadcast helper can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not stopped while a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day; createLoadIntent sends 0, which turns the
                // age check in loadPlaylist off.
                final long maxAgeMilllisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilllisecs);
                // Checked after loadPlaylist returns, so a cancel that arrives during the load
                // overrides whatever status it set, FRESH included, and no LOADED broadcast goes
                // out; an expander cancelled earlier also counts, since the field keeps its last
                // value.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets FRESH only when it returns a playlist. On a null result the
                // status is STALE, NOT_FOUND or ERROR_LOADING. That status is sent in the
                // NOT_LOADED broadcast.
                if (playlist != null) {
                    // Send broadcast notifications here for listeners
                    if (playlist != null) {
                        // Notify BROADCAST_PLAYLIST_LOADED listeners here
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Notify BROADCAST_PLAYLIST_NOT_LOADED listeners here
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from whatever currentPlaylist holds when this request
                // runs.
                Playlist playlist = currentPlaylist;
                Resources resources;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The playlist being expanded, before expansion
                final Playlist sourcePlaylist = playlist;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int tracksResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfter = false;
                // With no filename extra, filename is null, the test passes and the flag is read;
                // savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (!cancelled) {
                    resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] tracks = resources.getStringArray(tracksResId);
                            // Copies directory, filter, extension and sort order from the source
                            // so the built playlist keeps them; the result replaces the local
                            // playlist.
                            expander.rootDir = playlist.rootDir;
                            expander.filter = playlist.filter;
                            expander.extension = playlist.extension;
                            expander.sortOrder = playlist.sortOrder;
                            playlist = expander.expand(files, titles, descriptions, tracks).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                // A cancel that arrives during expand wins over a built result: it is dropped and
                // currentPlaylist keeps the source playlist, since that field is replaced only
                // further down.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // EXPANDED is stored before AudioService is told and before the broadcast, so
                    // both see the final status.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded result.
                    AudioService.onPlaylistExpanded(playlist);
                    // Notify BROADCAST_PLAYLIST_EXPANDED listeners here
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs inline on the worker thread, so a SAVED or ERROR broadcast
                    // follows the EXPANDED one and the status moves on to SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached whenever no expanded playlist was built.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }

        }
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or throws an I/O error.
     * Cancellation returns without changing the status; failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Current time
                long start = System.currentTimeMillis();
                // Load playlist
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // if we've exceeded max allowed age, return null
                long elapsed = start - loader.timestamp;
                // With maxAgeMillis = 86,400,000 and a timestamp 100,000 ms before start, elapsed
                // is 100,000 and the playlist is FRESH; a timestamp after start gives a negative
                // elapsed and STALE; maxAgeMillis of 0 skips the check.
                if (maxAgeMillis > 0L && (elapsed < 0L || elapsed > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is built only when fresh, so a stale file yields null even
                    // though it loaded.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces the field, so a cancel during the
            // save reaches it through onStartCommand, while onDestroy leaves it alone because the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null && !error) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before broadcastSaved, so a receiver reading getStatus on
                    // the SAVED broadcast sees it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
                if (error) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Broadcast Playlist saved notification
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Broadcast Error broadcast with current status
    private void broadcastError(String filename, String playlistId) {
        // The status is read at send time, which is why every caller stores its status before
        // calling this.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The field serves this instance; the preference copy serves the static readers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatusPref(STATUS_PREF, status);
    }

    /**
     * Returns UNKNOWN when no request has stored a status yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status once, so both comparisons use the same value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is on disk before the worker
                // moves to its next step.
                editor.commit();
            }
        }
    }

    /**
     * Creates an intent that starts this service to perform action Load with the
     * given file name. If the service is already performing a task this action
     * will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent; the zero max age makes any successful load FRESH.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio98293_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before IntentService queues the intent, so the cancel
            // reaches a request that is already running; super still queues the cancel intent, and
            // onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
