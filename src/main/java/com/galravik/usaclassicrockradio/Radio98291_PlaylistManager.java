/*
 * Runs playlist work (loading from storage, expanding a template playlist from string-array
 * resources, and saving) on the IntentService worker thread, one queued intent at a time, and
 * reports each outcome as a local broadcast. Every step passes through setStatus, which updates
 * the in-memory status and also persists it to SharedPreferences, so the static getStatus helpers
 * can report progress without a running instance. The static currentPlaylist links the actions: a
 * successful LOAD sets it, EXPAND reads it as a template and replaces it with the expanded result,
 * and SAVE writes it out. A CANCEL intent is acted on in onStartCommand on the main thread, so it
 * can stop a loader or expander that the worker thread is still running.
 */
package com.galravik.usaclassicrockradio;

import static com.galravik.usaclassicrockradio.PlaylistStatus.*;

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
 * <p>
 * An IntentService subclass for background loading, expanding, and saving playlists.<br>
 * It broadcasts its results and errors locally and persists its status,
 * so the user interface can keep itself up to date.
 * </p>
 */
public class Radio98291_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and by the static accessors; EXPAND does nothing useful until a LOAD
     * or setCurrentPlaylist has filled it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These three fields are volatile because the worker thread writes them in onHandleIntent and
     * the main thread reads them in onStartCommand and onDestroy.
     */
    private volatile PlaylistLoader store = null;
    private volatile PlaylistExpander expander = null;
    /**
     * In-memory copy of the last setStatus value; sendError and the not-loaded broadcast report
     * its name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Set in onCreate, which runs before any intent is handled, so every send method can use it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance reports a cancellation.
     */
    private volatile boolean cancelled = false;

    // Actions this IntentService can perform, e.g. ACTION_LOAD.
    private static final String ACTION_LOAD = "com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.action.SAVE";
    /**
     * onHandleIntent ignores this action; onStartCommand does the cancelling.
     */
    private static final String ACTION_CANCEL = "com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.action.CANCEL";

    // Defines intent keys.
    private static final String EXTRA_FILENAME = "com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME";
    /**
     * The four resource-id extras default to 0 when absent, and each id is passed straight to
     * getStringArray during EXPAND.
     */
    private static final String EXTRA_FILES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Zero or less means any age is accepted; when the extra is absent, onHandleIntent uses one
     * day instead.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Defines broadcast keys.
    private static final String BROADCAST_PLAYLIST_LOADED = "com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries the status name loadPlaylist left, such as STALE or NOT_FOUND, together with the
     * filename.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries the current status name, plus the filename and/or playlist id when the caller passes
     * them.
     */
    private static final String BROADCAST_ERROR = "com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.broadcast.ERROR";

    // Defines other data keys, e.g. stored in SharedPreferences
    private static final String EXTRA_STATUS = "com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Key inside the SharedPreferences file that persistStatus writes and getStatus reads.
     */
    private static final String STATUS = "STATUS";

    public Radio98291_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Radio98291_PlaylistManager");
	}

    /**
     * Creates an intent that starts this service to load the playlist with the given filename.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio98291_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from persistent storage.
     * @param filename
     * @param maxAgeMillisecs
     * @return The {@link Playlist}, or null if it could not be used.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when the store is cancelled (status stays LOADING) or failed, when the
        // playlist is stale, or when it is missing or unreadable.
        Playlist playlist = null;
        // Stored in the field before loading so a CANCEL handled on the main thread can reach this
        // loader.
        store = new PlaylistLoader();
        if (store!= null) {
            try {
                // Do not use it if it is older than maxAgeMillisecs
                long msDelta = -1;
                // Taken before load(), so the age is measured from when loading started.
                long nowMs = System.currentTimeMillis();
                // Throws FileNotFoundException when the file is missing, and other IOExceptions
                // when it cannot be read.
                store.load(this, filename);
                // When the loader was cancelled, neither branch runs, so the status stays LOADING
                // and null is returned.
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example: nowMs 10,000,000 and timestamp 9,000,000 give msDelta 1,000,000,
                    // which is within a one-day limit of 86,400,000; a timestamp after nowMs makes
                    // msDelta negative, which is rejected.
                    msDelta = nowMs - store.timestamp;
                    if (maxAgeMillisecs <= 0 || (msDelta >= 0 && msDelta <= maxAgeMillisecs)) {
                        // OK to use playlist
                        playlist = store.getPlaylist(this);
                        // FRESH is persisted before AudioService is told, and the notification
                        // happens even if onHandleIntent later treats the load as cancelled.
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        /*
                         * Not OK to use playlist.
                         * Older than maxAgeMillisecs OR
                         * saved in the future, e.g. because the clock was set back.
                         */
                        setStatus(STALE);
                    }
                } else if (store.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for NOT_FOUND to be reported separately.
                setStatus(NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the persisted status of this playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        // The file name must match the one in persistStatus, or the status written there is never
        // read back.
        SharedPreferences prefs = context.getSharedPreferences("com.galravik.usaclassicrockradio.Radio98291.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            // A status that has never been persisted reads as UNKNOWN.
            if (prefs.contains(STATUS)) {
                String s = prefs.getString(STATUS, UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        // Matches the start of the ACTION_ and BROADCAST_ strings, but not of the EXTRA_ keys.
        return "com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus call made by any
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == SAVING || status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader in store is writing the file, so it is left to finish;
        // otherwise a pending or running load is marked cancelled.
        if (status != SAVING && store != null) {
            if (store.isPending() || store.isRunning()) {
                store.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // A pending or running expander is cancelled whatever the status.
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        // Each intent arrives here on the worker thread, one at a time and in the order the
        // intents were queued.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoadingOrExpanding reports true for the whole load.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400 * 1000L);	// Default max age = 1 day
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel from any source (the service flag, the loader, or an expander left
                    // cancelled by an earlier EXPAND) turns even a loaded playlist into a
                    // CANCELLED_LOADING error.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast success to main activity
                            if (playlist != null) {
                                Intent successIntent = new Intent();
                                successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only after a load that succeeded
                                // and was not cancelled.
                                currentPlaylist = playlist;
                                // Return the filename in the Intent
                                successIntent.putExtra(EXTRA_FILENAME, filename);
                                successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(successIntent);
                            }
                        } else {
                            // Broadcast failure to main activity
                            Intent failIntent = new Intent();
                            failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Return status and filename in the Intent
                            failIntent.putExtra(EXTRA_STATUS, status.name());
                            failIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(failIntent);
                        }
                    }
                    else {
                        setStatus(CANCELLED_LOADING);
                        // sendError reads the status field, so the broadcast carries
                        // CANCELLED_LOADING.
                        sendError(filename, null);
                    }
                }
                else {
                    setStatus(ERROR_LOADING);
                    sendError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Expand the current playlist, used as a template, from string-array resources
                playlist = null;
                // A local snapshot, so a setCurrentPlaylist call during expansion does not change
                // the template being used.
                Playlist currentPlaylist = Radio98291_PlaylistManager.currentPlaylist;
                String playlistId;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    // The caller must supply all four ids, because getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before this point skips expansion, so playlist stays
                    // null.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        sendError(null, currentPlaylist.id);
                    } else {
                        if (currentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Kept in a field so onStartCommand and onDestroy can cancel it
                                // while expand/build run.
                                expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.title = currentPlaylist.title;
                                    expander.type = currentPlaylist.type;
                                    expander.description = currentPlaylist.description;
                                    expander.image = currentPlaylist.image;
                                    // The expander copies the template's metadata set above,
                                    // builds the tracks from the four arrays, and the built
                                    // playlist becomes the result.
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before success, so a playlist built by an expander
                    // that was cancelled mid-way is thrown away.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // EXPANDED is persisted before AudioService is told and before the
                        // broadcast is sent.
                        setStatus(EXPANDED);
                        // Receives the expanded playlist; the static field is replaced by the
                        // expanded one only below.
                        AudioService.onPlaylistExpanded(playlist);
                        // Only broadcast EXPANDED if it expanded successfully!
                        if (playlist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced here so a later SAVE or EXPAND works from the expanded
                            // playlist.
                            Radio98291_PlaylistManager.currentPlaylist = playlist;
                            // Return the playlist id
                            successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(successIntent);
                        }
                        // Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING,
                        // overwriting EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                }
                else {
                    // With no template playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(ERROR_EXPANDING);
                    sendError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves the static playlist; a null playlist or a missing filename ends as
                // ERROR_SAVING.
                setStatus(SAVING);
                // Saves the current playlist
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread for each start request before the intent is queued, so a CANCEL
        // takes effect while the worker thread is still busy.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Flag this service as cancelled so when playlist has been loaded, expanded, etc., then a
                // playlist will not be returned as if the (re)load had been successful.
                cancelled = true;
                if (store != null)
                    // And also tell store (if any) to abort its operation!
                    this.store.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    // And also tell expander (if any) to abort its operation!
                    this.expander.cancel();
                // stopSelf leads to onDestroy, which also cancels any pending or running loader or
                // expander.
                stopSelf();
            }
        }
        // The CANCEL intent is queued here too, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Each failure path (no playlist, an empty or null filename, or an IOException) falls
        // through to ERROR_SAVING; only success returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // Replacing store makes onDestroy see this save loader, and the SAVING status keeps
            // onDestroy from cancelling it.
            store = new PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(SAVED);
                    sendPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) { ioe.printStackTrace(); }
            }
        }
        setStatus(ERROR_SAVING);
        sendError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field serves the broadcasts and onDestroy, and the persisted copy serves the static
        // status getters.
        status = newStatus;
        // Persist newStatus
        persistStatus(STATUS, newStatus);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Return the filename in the Intent
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.galravik.usaclassicrockradio.Radio98291.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before the following broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Every error broadcast takes its status from the field, so setStatus must be called before
     * this.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Return the status in the Intent
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }
}
