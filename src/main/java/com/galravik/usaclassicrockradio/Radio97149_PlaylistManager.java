/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Every status change goes through
 * setStatus, which keeps it both in a volatile field and under the key "STATUS" in a private
 * shared-preferences file, so the static helpers such as getStatus can read it from other
 * components without a service instance. A loaded or expanded playlist is kept in the static
 * loadedPlaylist, which the expand and save actions read, so a load or a call to setLoadedPlaylist
 * must come before them. Cancel intents are caught on the main thread in onStartCommand, which
 * flags the running loader or expander so the worker sees the cancel once its current call
 * returns.
 */
package com.galravik.usaclassicrockradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97149_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance and other components read it through
     * getLoadedPlaylist; each successful load or expand replaces it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the status and the cancel flag are written on one thread and read on the
     * other: the worker sets status while onDestroy reads it, and onStartCommand sets cancelled
     * while the worker reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * These hold the current job so the main thread can cancel it; savePlaylist also stores its
     * saver in loader, which is why onDestroy checks for SAVING before cancelling the loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate; every result is sent only inside the app process through this manager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Radio97149_PlaylistManager() {
        // The name passed to the superclass names the worker thread that runs onHandleIntent.
        super("Radio97149_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which needs maxAgeMilliseconds
     * > 0, so any saved playlist is accepted whatever its age; without this extra the handler
     * falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio97149_PlaylistManager.class);
        intent.putExtra(Radio97149_PlaylistManager.
                EXTRA_FILENAME, filename);
        intent.putExtra(Radio97149_PlaylistManager.
                EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Shared prefix of every action and broadcast name; the static constants below call it while
     * the class initializes.
     */
    public static String getActionPrefix() {
        return "com.galravik.usaclassicrockradio.Radio97149.PlaylistManager.";
    }

    /**
     * Returns the status stored in shared preferences.
     * Note: The status in this class's status field may be more up-to-date, but usually it will be equal to the
     * value returned by this method.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        // Returns UNKNOWN when the preferences file or the key is absent; otherwise the stored
        // text is the enum name that putStatus wrote, turned back into the constant with valueOf.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences("com.galravik.usaclassicrockradio.Radio97149.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPreferences != null) {

            if (sharedPreferences.contains("STATUS")) {

                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE work on, without a
     * prior load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other status helpers, this reads the stored preference rather than the field, so it
     * works from any context and may trail the field by one setStatus call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because onHandleIntent, which sends every broadcast, only runs after
        // onCreate.
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading or expanding.
        if (this.status != PlaylistStatus.SAVING) {
            // While saving, loader holds the saver from savePlaylist, so it is left alone and the
            // save is not marked cancelled; a load in progress is cancelled by setting its state
            // directly.
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, since it is only in use while expanding.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Performs the load operation if an Intent with action.equals(ACTION_LOAD) is received.
     * For this operation, EXTRA_FILENAME is required; EXTRA_MAX_AGE_MILLISECS is optional.
     *
     * This method broadcasts an Intent with one of these actions:
     *  BROADCAST_PLAYLIST_LOADED - loading succeeded and playlist was not null, and it includes the following extras:
     *      EXTRA_FILENAME - the name of the file where the saved playlist was found
     *      EXTRA_PLAYLIST_ID
     *  BROADCAST_PLAYLIST_NOT_LOADED
     *      EXTRA_STATUS
     *      EXTRA_FILENAME - the name of the file where the saved playlist should have been found
     *  BROADCAST_ERROR - the filename was missing or loading was cancelled
     *
     * @param intent The value passed to {@link #onStartCommand}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and nothing is broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, one day, when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;
                if (!TextUtils.isEmpty(filename)) {
                    playlist = this.loadPlaylist(filename, maxAge);
                    // A cancel from onStartCommand, a cancelled loader, or a cancelled expander
                    // left from an earlier expand all discard the result and report
                    // CANCELLED_LOADING, even though loadPlaylist may already have called
                    // AudioService.onPlaylistLoaded.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                } else {
                    // A null or empty filename is rejected before any loader is built.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {
                        final Intent notifyIntent = new Intent();
                        notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver calling
                        // getLoadedPlaylist sees the new playlist.
                        loadedPlaylist = playlist;
                        notifyIntent.putExtra(EXTRA_FILENAME, filename);
                        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(notifyIntent);
                    }

                } else {
                    // If the loader succeeded but getPlaylist returned null, the status sent here
                    // is FRESH.
                    final Intent notifyIntent = new Intent();
                    notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    notifyIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notifyIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(notifyIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expand.
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist an earlier load or setLoadedPlaylist left; with none,
                // ERROR_EXPANDING is broadcast with neither filename nor id.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    boolean saveAfterExpand = false;
                    // Kept so the error broadcasts below can name the playlist even if expansion
                    // produces nothing.
                    String playlistID = playlist.id;

                    // Each extra names a string-array resource; the four arrays are read and
                    // passed to expand in this order.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is only taken from the intent when the filename is not empty; a null
                    // filename passes this test and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Expand.
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    } else if (playlist != null) {

                        final Resources res = getResources();
                        if (res != null) {

                            // Expand.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descs = res.getStringArray(descsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.category = playlist.category;
                                expander.version = playlist.version;
                                expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    // The expander may be cancelled from the main thread while expand runs. A
                    // cancel then overrides any built playlist.
                    if ((expander != null && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistID);
                        return;
                    }

                    if (expandedPlaylist != null) {

                        // The status is set to EXPANDED before AudioService is told and before the
                        // broadcast, so receivers that call getStatus see it.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent notifyIntent = new Intent();
                            // This action name is built here from the prefix instead of from a
                            // constant.
                            notifyIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later
                            // ACTION_SAVE writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(notifyIntent);
                        }

                        // Save the expanded playlist if the caller requested it.
                        if (saveAfterExpand) {
                            // savePlaylist moves the status on to SAVED or ERROR_SAVING and sends
                            // its own broadcast after the expanded one.
                            this.savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistID);
                    }

                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Save.
                this.setStatus(PlaylistStatus.SAVING);

                // Saves the static playlist; a missing playlist or filename ends in ERROR_SAVING
                // and an error broadcast.
                this.savePlaylist(loadedPlaylist, intent.getStringExtra(Radio97149_PlaylistManager.
                        EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the saved playlist is stale, missing, unreadable or cancelled; the status
     * it leaves tells the caller which. A new loader is stored in the field first so a cancel can
     * reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is read before the load, so the load does not count toward the
                // cache age.
                long timeNow = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: a timestamp of 1000 and a time of 5000 give an age of 4000 ms,
                    // fresh under a one-day limit; an age below zero, meaning a timestamp later
                    // than now, is also treated as stale.
                    long cacheAge = timeNow - this.loader.timestamp;
                    if (maxAgeMilliseconds > 0 && (cacheAge < 0 || cacheAge > maxAgeMilliseconds)) {
                        // The cached playlist is too old.
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // Load the saved playlist.
                        playlist = this.loader.getPlaylist(this);

                        this.setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent makes its cancel check.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to map a missing file to NOT_FOUND.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Checks its inputs first, then wraps the playlist in a loader used as a saver; it broadcasts
     * PLAYLIST_SAVED only when save returns without an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field; with the status at SAVING, onDestroy does not cancel it.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);

            this.setStatus(PlaylistStatus.SAVED);

            this.broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);

            this.broadcastError(filename, null);
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, while onHandleIntent handles intents
     * one by one after the current job, so a cancel must be acted on here to reach a running job.
     * The cancel intent still goes on to the superclass and is queued, where onHandleIntent does
     * nothing with it; stopSelf leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Process the received Intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Built from getActionPrefix, so the service and its callers agree on the names; callers
     * outside this class use the static intent builders.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Used with loading and saving.
    private static final String EXTRA_FILENAME = "com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME";

    // Used with loading.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Used with expanding; only honoured when EXTRA_FILENAME is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Used with expanding.
    private static final String EXTRA_FILES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Carried by the loaded and expanded broadcasts and, when known, by error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Holds a PlaylistStatus name, as read back with valueOf.
     */
    private static final String EXTRA_STATUS = "com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Uses the same file name that getStatus reads; commit writes synchronously on the worker
     * thread, so a getStatus call made after it returns sees the new value.
     */
    private void putStatus(final String preferenceID, final PlaylistStatus status) {

        final SharedPreferences sharedPreferences =
                getSharedPreferences("com.galravik.usaclassicrockradio.Radio97149.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(preferenceID, status.name());
                editor.commit();
            }
        }

    }

    /**
     * Every status change goes through here so the field and the stored copy stay in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(notifyIntent);
    }

    /**
     * The status sent is taken from the field, so callers must set the error status first;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        this.broadcaster.sendBroadcast(notifyIntent);
    }
}
