/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to a file. Every status change goes both into a volatile field and
 * into private SharedPreferences, so other components can query progress through readStatus and
 * the is… helpers. Results are sent as local broadcasts. The latest loaded or expanded playlist is
 * kept in a static field that EXPAND and SAVE act on, so a LOAD or setCurrentPlaylist call must
 * come before them. CANCEL is caught in onStartCommand on the main thread, which sets a flag and
 * cancels the active loader or expander for the worker to notice.
 */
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
 * An {@link IntentService} subclass for loading an Radio97146 playlist.
 *
 * This service can also be used to cancel loading and expanding playlists
 * and to save a playlist to disk.
 */
public class Radio97146_PlaylistManager extends IntentService {

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; it stays UNKNOWN until the first intent is handled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so that onStartCommand and onDestroy, both on the main thread, see the loader or
     * expander the worker thread is currently using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private static final String ACTION_PREFIX =
            "com.galravik.usaclassicrockradio.Radio97146.PlaylistManager.";
    /**
     * Shared by all instances and by other classes through the getter and setter; EXPAND and SAVE
     * read it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL intent in onStartCommand and not cleared in this class; onHandleIntent
     * checks it after loading and before expanding.
     */
    private volatile boolean cancelled;

    public Radio97146_PlaylistManager() {
        super("Radio97146_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started through this
     * helper accepts a playlist of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio97146_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the load succeeds and the playlist is fresh. The status is then STALE,
     * NOT_FOUND or ERROR_LOADING. If the loader only reports cancelled or failed, the status is
     * ERROR_LOADING, and the caller reports a cancellation as CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename,
                                         final long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent reading does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                final boolean failed = loader.isCancelled() || loader.hasFailed();

                if (!failed) {
                    final long playlistAge = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the
                    // age is over the limit and the result is STALE. A timestamp later than now
                    // gives a negative age and is also STALE. A maxAge of 0 skips both checks.
                    if (maxAge > 0L && (playlistAge < 0L || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        final Playlist playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation and publishes the playlist.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status; this catch must come before the
                // one for its superclass IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Reads the value that setStatus wrote to the same private preferences file, so code outside
     * the service can check progress; with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper caller) {
        final PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                caller.getSharedPreferences("com.galravik.usaclassicrockradio.Radio97146.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            final String statusString = preferences.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other classes replace the playlist that EXPAND and SAVE act on.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Radio97146_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These checks read the stored status, so they reflect the last setStatus call even when made
     * from another component.
     */
    static boolean isExpanding(final ContextWrapper caller) {
        return readStatus(caller) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if a playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(final ContextWrapper caller) {
        final PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper caller) {
        final PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }


    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    private static final String EXTRA_FILENAME =
            "com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Saves the current playlist to the file named in the filename extra.
     */
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    /**
     * Expands the current playlist from the string array resources named in the
     * intent extras, optionally saving it afterwards.
     */
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    private static final String EXTRA_FILES_RES_ID =
            "com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Wraps the playlist in a PlaylistLoader to write it and keeps that loader in the field. A
     * null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(final Playlist playlist,
                                         final String filename) {
        if (playlist != null && filename != null && !("".equals(filename))) {
            // SAVING is set before the write so that onDestroy, which checks this status, leaves
            // the loader alone instead of cancelling it in the middle of a save.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename is added to the broadcast only when it is non-null; the playlist id is
        // always left out here.
        broadcastError(filename, null);
    }

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    static final String PLAYLIST_SAVED_BROADCAST_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_LOADED_BROADCAST_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_ERROR_BROADCAST_ACTION =
            ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_STATUS =
            "com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
            "com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preference key under which setStatus stores the status name and readStatus looks it up.
     */
    static final String KEY_STATUS = "STATUS";

    /**
     * Keeps the field and the stored copy in step; broadcastError reads the field, so setStatus
     * must run before each error broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(final String key,
                            final PlaylistStatus status) {
        final SharedPreferences preferences =
                getSharedPreferences("com.galravik.usaclassicrockradio.Radio97146.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so it names whichever failure was set just before,
        // such as ERROR_SAVING or CANCELLED_LOADING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here and used by every broadcast method.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is left to finish when the service is destroyed; otherwise a pending or running
        // loader is marked CANCELLED by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the current status is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding returns true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the maximum age defaults to 86400000 ms, which is 24
                // hours.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // A cancellation wins over a loaded playlist; the expander check also catches
                    // an expander left cancelled by an earlier EXPAND on this instance.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            //send "playlist loaded" broadcast
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        //send "playlist not loaded" broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING as left by
                        // loadPlaylist, so receivers can tell an old file from a missing or
                        // unreadable one.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so the whole expansion uses one
                // playlist even if setCurrentPlaylist is called in the meantime.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    final String playlistId = originalPlaylist.id;
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // Only an empty filename is excluded here, not a null one; savePlaylist then
                    // turns a null name into ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !("".equals(filename)) && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    Playlist playlist = null;
                    // A CANCEL received before expansion starts skips the work and leaves the
                    // playlist null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else if (originalPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                    originalPlaylist.name);
                            if (expander != null) {

                                final String[] filesArr = res.getStringArray(filesResId);
                                final String[] titlesArr = res.getStringArray(titlesResId);
                                final String[] descriptionsArr = res.getStringArray(descriptionsResId);
                                final String[] trackTypesArr = res.getStringArray(trackTypesResId);

                                // The expander is built with only the id and name, so the other
                                // descriptive fields are copied over from the original.
                                expander.author = originalPlaylist.author;
                                expander.description = originalPlaylist.description;
                                expander.genre = originalPlaylist.genre;
                                expander.artwork = originalPlaylist.artwork;

                                // The arrays are passed in the order files, titles, descriptions,
                                // track types; build turns the expanded data into a new playlist.
                                playlist = expander.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
                            }
                        }
                    }

                    // Reads the expander field, so a cancel that arrived during expand is
                    // reported as CANCELLED_EXPANDING even though a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // On success, AudioService is told first, then currentPlaylist is replaced
                        // and the broadcast is sent, and only after that does the optional save
                        // run.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            //send "playlist expanded" broadcast
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread, so the expanded broadcast
                            // always goes out before the save's own SAVED or error broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The filename may be null; savePlaylist treats that as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread; if it were queued, the worker would only
            // see it after the running intent had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is marked CANCELLED through its state field, and the expander
                    // through cancel().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then runs its own cancellation checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, so it reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
