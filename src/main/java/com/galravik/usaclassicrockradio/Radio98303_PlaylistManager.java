/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a playlist file and
 * checks its age, an EXPAND intent rebuilds the static current playlist from four string-array
 * resources, and a SAVE intent writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can poll it through
 * readStatus. Each outcome is announced by a LocalBroadcastManager broadcast that carries that
 * status. A CANCEL intent is acted on in onStartCommand on the main thread, which flags the
 * volatile loader and expander that the worker thread checks after each step, and load and expand
 * both replace the static currentPlaylist that a later expand or save reads.
 */
package com.galravik.usaclassicrockradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.galravik.usaclassicrockradio.Playlist.PlaylistExpander;
import com.galravik.usaclassicrockradio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService loads, expands and saves playlists in the background
 * and reports the outcome to the app through local broadcasts.
 */
public class Radio98303_PlaylistManager extends IntentService {
    /**
     * The name passed to super names the worker thread that runs onHandleIntent.
     */
    public Radio98303_PlaylistManager() {
        super("Radio98303_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0; loadPlaylist treats any age limit of 0 or less
     * as never stale, so a file loaded this way is reported FRESH whatever its timestamp.
     */
    static Intent createLoadIntent(Context context,
            String sourceFilePathAndName) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Radio98303_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, sourceFilePathAndName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent reaches
        // onHandleIntent, so it is always set when a broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone when the service is destroyed, so only a load in
        // progress or pending is marked CANCELLED; the expander is cancelled whenever it is
        // running or pending.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning()
                || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written first so pollers see work has started; loadPlaylist then
            // overwrites it with FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves it at LOADING
            // when cancelled.
            setStatus(PlaylistStatus.LOADING);
            String sourceFilePathAndName = intent.getStringExtra(EXTRA_FILENAME);
            // The 86400000 ms (24 hour) default applies only when the extra is absent;
            // createLoadIntent always supplies 0.
            long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            // setStatus must run before broadcastError, which copies the status field into the
            // broadcast's EXTRA_STATUS.
            if (sourceFilePathAndName == null || "".equals(sourceFilePathAndName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(sourceFilePathAndName, null);
            }
            else {
                Playlist playlist = loadPlaylist(
                        sourceFilePathAndName,
                        maxAgeMillisecs);
                // Cancellation is checked before the result, so a playlist that finished loading
                // just as a cancel arrived is reported as CANCELLED_LOADING and is not stored.
                if (cancelled
                        || playlistLoader != null && playlistLoader.isCancelled()
                        || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(sourceFilePathAndName, null);
                }
                else if (playlist == null) {
                    // EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, sourceFilePathAndName);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
                else if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a fresh load replaces the shared currentPlaylist that EXPAND and SAVE
                    // read.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, sourceFilePathAndName);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expansion works from the shared currentPlaylist, so a LOAD or setCurrentPlaylist
            // must come first; with none, ERROR_EXPANDING is broadcast with neither file name nor
            // id.
            Playlist unexpandedPlaylist = currentPlaylist;
            if (unexpandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else {
                String playlistID = unexpandedPlaylist.id;
                // Each of the four resource IDs falls back to 0 when its extra is missing; callers
                // must supply all four as string-array resources.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String sourceFilePathAndName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty name; a null name passes this test,
                // as !"".equals(null) is true, and savePlaylist then reports ERROR_SAVING.
                boolean saveExpansion = !"".equals(sourceFilePathAndName)
                        && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                // A cancel that arrived before this point skips expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                }
                else if (unexpandedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is kept in a field so onStartCommand and onDestroy can
                        // cancel it while expand or build runs.
                        playlistExpander = new PlaylistExpander(
                                unexpandedPlaylist.id,
                                unexpandedPlaylist.name);
                        if (playlistExpander != null) {
                            String[] playlistFiles = resources.getStringArray(
                                    filesResID);
                            String[] playlistTitles = resources.getStringArray(
                                    titlesResID);
                            String[] playlistDescriptions = resources.getStringArray(
                                    descriptionsResID);
                            String[] playlistTypes = resources.getStringArray(
                                    trackTypesResID);
                            // Descriptive metadata is copied from the loaded playlist so the
                            // rebuilt one keeps it; only id and name go through the constructor.
                            playlistExpander.description = unexpandedPlaylist.description;
                            playlistExpander.author = unexpandedPlaylist.author;
                            playlistExpander.info = unexpandedPlaylist.info;
                            playlistExpander.artwork = unexpandedPlaylist.artwork;
                            // expand takes the four parallel arrays and returns an expander whose
                            // build yields the new playlist.
                            PlaylistExpander expander = playlistExpander.expand(
                                        playlistFiles,
                                        playlistTitles,
                                        playlistDescriptions,
                                        playlistTypes);
                            playlist = expander.build();
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }
                }
                // This also catches a cancel that lands during expand or build.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService learns of the expanded playlist before the broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the unexpanded one, so a later SAVE
                        // writes the expanded form.
                        currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // Saving runs on the same worker thread right after, moving status from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveExpansion) {
                        savePlaylist(playlist, sourceFilePathAndName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist broadcasts
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String sourceFilePathAndName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, sourceFilePathAndName);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Returns the loaded playlist only when it is fresh; every other outcome returns null and
     * leaves the reason in status, which onHandleIntent forwards as EXTRA_STATUS.
     */
    private Playlist loadPlaylist(String sourceFilePathAndName, long maxAgeMillisecs) {
        try {
            Playlist playlist = null;
            // A new loader per call, held in the volatile field so a cancel from the main thread
            // can mark it while load runs.
            playlistLoader = new PlaylistLoader();
            if (playlistLoader == null) {
                return null;
            }
            // The time is taken before load, so time spent reading the file does not count toward
            // the playlist's age.
            long nowMillisecs = System.currentTimeMillis();
            playlistLoader.load(this, sourceFilePathAndName);
            // A cancelled load returns null and leaves the status at LOADING; a failed one sets
            // ERROR_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Playlist expires after maxAgeMillisecs. If it's still fresh...
            long difference = nowMillisecs - playlistLoader.timestamp;
            // For example, with maxAgeMillisecs 86400000 and a timestamp 3600000 ms old,
            // difference is 3600000 and the playlist is FRESH; a timestamp in the future gives a
            // negative difference and STALE, unless the limit is 0 or less.
            if (maxAgeMillisecs <= 0L
                    || (difference >= 0 && difference <= maxAgeMillisecs)) {
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only about a fresh playlist; a stale one is never read from
                // the loader.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * A null playlist or a null or empty name fails with ERROR_SAVING without replacing the loader
     * field.
     */
    private void savePlaylist(
            Playlist destinationPlaylist,
            String destinationFilePathAndName) {
        if (destinationPlaylist == null
                || destinationFilePathAndName == null
                || "".equals(destinationFilePathAndName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destinationFilePathAndName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The save replaces the loader field, so a later cancel marks this loader; onDestroy
            // leaves it alone while status is SAVING.
            playlistLoader = new PlaylistLoader(destinationPlaylist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, destinationFilePathAndName);
                // SAVED is committed before broadcastSaved, so a receiver that calls readStatus
                // already sees the final state.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(destinationFilePathAndName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(destinationFilePathAndName, null);
            }
        }
    }

    private void broadcastSaved(String destinationFilePathAndName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, destinationFilePathAndName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ACTION_ERROR with the current status name; file name and playlist id are added only
     * when non-null, so receivers must allow either extra to be absent.
     */
    private void broadcastError(
            String destinationFilePathAndName,
            String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (destinationFilePathAndName != null) {
            intent.putExtra(EXTRA_FILENAME, destinationFilePathAndName);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the stored preference in step: the field feeds the broadcasts, the
     * preference feeds readStatus in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(
                        PREFS,
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the new status is stored before the worker
                // thread takes its next step.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise converts the stored name back
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(
                        PREFS,
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(
                    sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving here, just as it counts as loading in isLoading.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy; the CANCEL intent itself is still passed to super, queued and ignored
     * by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // cancelled is checked by onHandleIntent after a load and before an expand; the loader
            // and expander are marked directly so their own isCancelled checks report it.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * currentPlaylist is static, so it outlives any one service instance and is shared with
     * callers through these accessors.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio98303_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Fields written by onStartCommand and onDestroy on the main thread and read by onHandleIntent
     * on the worker thread are volatile so each thread sees the other's writes.
     */
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static Playlist currentPlaylist;
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    /**
     * PREFIX namespaces the actions and is exposed by getPrefix; PREFS names the SharedPreferences
     * file and differs from PREFIX only by the trailing dot.
     */
    private static final String PREFIX = "com.galravik.usaclassicrockradio.Radio98303.PlaylistManager.";
    private static final String PREFS = "com.galravik.usaclassicrockradio.Radio98303.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.galravik.usaclassicrockradio.PlaylistManager.extra.";
    private static final String STATUS = "STATUS";
    private static final String ACTION_LOAD =
            PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";
    /**
     * Broadcast actions are package-visible so receivers can register for them; the request
     * actions stay private.
     */
    static final String ACTION_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED =
            PREFIX  + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR =
            PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
}
