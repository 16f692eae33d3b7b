package com.galravik.usaclassicrockradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service for managing a playlist: loading, expanding and saving it. Results and errors are
 * broadcast locally so that the activity can present them without blocking. A CANCEL action interrupts the
 * operation that is in progress.
 */

public class Radio97141_PlaylistManager extends IntentService {

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written by setStatus() on the worker thread and read in onDestroy() and broadcastError(), so
     * it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand() on the main thread while onHandleIntent() runs on the worker thread.
     * Volatile makes the worker see the change.
     */
    private volatile boolean cancelled;
    /**
     * Shared between threads so that a CANCEL, or onDestroy(), can reach the loader the worker is
     * using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance. The IntentService stops itself once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;


    /** getter for the prefix of this service's action and broadcast names. */
    public static String getPrefix() { return "com.galravik.usaclassicrockradio.Radio97141.PlaylistManager."; }

    /**
     * Create a loading intent which can be handled by a PlaylistManager. The caller must provide a playlist filename
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Radio97141_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the freshness check in loadPlaylist(). Without this extra,
        // onHandleIntent() falls back to 86400000 ms (24 h).
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * setter for the shared current playlist.
     *
     * @param currentPlaylist currently loaded playlist
     */

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Radio97141_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * convenience function to check if the playlist is currently expanding, based on the persisted status.
     * @param context current context
     * @return whether or not playlist is currently expanding
     */

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * convenience function to check if the playlist is currently either loading or expanding, based on the
     * persisted status.
     * @param context current context
     * @return whether or not playlist is currently loading or expanding
     */

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * convenience function to check if the playlist is currently either saving or expanding, based on the
     * persisted status.
     * @param context current context
     * @return whether or not playlist is currently saving or expanding
     */

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * readStatus reads from a persisted SharedPreference to return the last known status
     * of the PlaylistManager.
     * @param context current context from which to read status
     * @return the last known status
     */

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf() throws IllegalArgumentException if the stored text is not an enum constant
            // name. Renaming a PlaylistStatus constant breaks statuses already persisted.
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }

        return status;
    }

    /**
     * PlaylistManager constructor and worker thread name
     */

    public Radio97141_PlaylistManager() {
        super("Radio97141_PlaylistManager");
    }

    /**
     * onCreate sets up local broadcast manager, calls superclass onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * onDestroy tears down any outstanding loader and expander instances, calls
     * superclass onDestroy()
     */
    @Override
    public void onDestroy() {
        // Skipped while status is SAVING, so a save already in progress is not cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * onHandleIntent call back responds to LOAD, EXPAND and SAVE actions
     * @param intent may be null, in which case nothing is done
     */

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // This literal must equal getPrefix() + "action.LOAD", the action createLoadIntent()
            // builds.
            if (("com.galravik.usaclassicrockradio.Radio97141.PlaylistManager.action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 * 60 * 60 * 1000, when the intent carries
                // no max age.
                final long maxAgeMilliSecs = intent.getLongExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename ends as ERROR_LOADING without touching the loader.
                if (filename != null && !("").equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // A CANCEL that arrived during the load shows up here, through the flag or
                    // through the loader's state.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast is sent, so getCurrentPlaylist()
                                // already returns the new playlist.
                                currentPlaylist = playlist;
                                localIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
                                localIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                localBroadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            // The STATUS extra holds whatever loadPlaylist() left: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent localIntent = new Intent();
                            localIntent.setAction((getPrefix() + "broadcast.PLAYLIST_NOT_LOADED"));
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS", status.name());
                            localIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (("com.galravik.usaclassicrockradio.Radio97141.PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once, so that a setCurrentPlaylist() during expansion does not change the
                // playlist being expanded.
                final Playlist initialPlaylist = currentPlaylist;
                if (initialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistID = initialPlaylist.id;
                Playlist expandedPlaylist = null;

                // resource ids of the string arrays describing the tracks to add

                final int playlistsResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                // expandedPlaylistFilename is the filename of the file we save the expanded playlist to
                // if saveAfterExpanding is true
                final String expandedPlaylistFilename = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test. savePlaylist() then rejects it
                // with ERROR_SAVING.
                final boolean saveAfterExpanding = !("").equals(expandedPlaylistFilename) && intent.getBooleanExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // This catches a CANCEL received before the expander was created.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (initialPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);

                        if (expander != null) {
                            final String[] playlistAudioFiles = resources.getStringArray(playlistsResId);
                            final String[] playlistTitles = resources.getStringArray(titlesResId);
                            final String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                            final String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = initialPlaylist.description;
                            expander.genre = initialPlaylist.genre;
                            expander.category = initialPlaylist.category;
                            expander.version = initialPlaylist.version;

                            expandedPlaylist = expander
                                    .expand(
                                        playlistAudioFiles,
                                        playlistTitles,
                                        playlistDescriptions,
                                        playlistTrackTypes
                                    )
                                    .build();
                        }
                    }
                }

                if (expander == null || !expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // make the expanded playlist the current playlist
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                        // Saving happens after the EXPANDED broadcast. Status then moves on to
                        // SAVING, and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (("com.galravik.usaclassicrockradio.Radio97141.PlaylistManager.action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
                // Saves the shared current playlist. If none is loaded, savePlaylist() reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (("com.galravik.usaclassicrockradio.Radio97141.PlaylistManager.action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * onStartCommand call back traps the CANCEL action as soon as it is received: it marks the service
     * cancelled, cancels the current loader and expander, and stops the service.
     * @param intent the intent passed to startService()
     * @param flags onStartCommand's flags
     * @param startId id of this start request
     * @return the result of the superclass onStartCommand()
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand() runs on the main thread before the intent is queued. A CANCEL
            // therefore takes effect while earlier work is still running on the worker thread.
            boolean canceled = action != null && ("com.galravik.usaclassicrockradio.Radio97141.PlaylistManager.action.CANCEL").equals(action);

            if (canceled) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even with requests still queued.
                // The IntentService drops those pending requests, and onDestroy() runs.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here. onHandleIntent() ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * onHandleIntent() subroutine that loads a playlist from a file.
     * @param playlistFilename name of the playlist file to load
     * @param maxTimestampAge maximum age in milliseconds of the saved playlist; 0 or less disables the check.
     *                        An older playlist (or one with a timestamp in the future) gets status STALE
     *                        and is not returned.
     * @return the loaded playlist, or null if it was not loaded
     */

    private Playlist loadPlaylist(final String playlistFilename, final long maxTimestampAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before load(), so the time spent loading does not count toward the age.
                final long timestamp = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = timestamp - loader.timestamp;
                    // Example: with a max age of 86400000 ms, a file saved 86399000 ms earlier is
                    // FRESH. A timestamp later than now gives a negative age and counts as STALE.
                    if (maxTimestampAge <= 0 || (age >= 0 && age <= maxTimestampAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * saves a playlist to a file and broadcasts the result
     * @param playlist the playlist to save
     * @param playlistFilename the name of the file to save to
     */

    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        if (playlist != null && playlistFilename != null && !("").equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so that a CANCEL can reach it. onDestroy() leaves it alone
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or a failed save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * setter for status
     * @param status a value from our enum PlaylistStatus that represents the status of the PlaylistManager instance
     */

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // persisted so that readStatus() can report it
        putStatus("STATUS", status);
    }

    /**
     * helper function to record the status of the playlist action (loading, saving, expanding...) to prefs
     */

    private void putStatus(final String statusId, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), 0);

        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(statusId, status.name());
                // commit() writes synchronously, so the status is persisted before any broadcast
                // that follows. A receiver calling readStatus() then sees it.
                editor.commit();
            }
        }
    }

    /**
     * broadcast on the local broadcast manager that the playlist was saved
     * @param content the name of the file the playlist was saved to
     */

    private void broadcastPlaylistSaved(final String content) {
        final Intent localIntent = new Intent();
        localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", content);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * broadcast an error together with the current status on the local broadcast manager
     * @param filename the file that was being loaded or saved, or null
     * @param playlistId the id of the playlist involved, or null
     */

    private void broadcastError(final String filename, final String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(getPrefix() + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before this call, for example CANCELLED_LOADING or
        // ERROR_SAVING.
        localIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * getter
     * @return the currently loaded playlist or null
     */

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
