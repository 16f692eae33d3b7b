/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so static queries such as isLoading can read it from any
 * context, and each outcome goes out as a local broadcast carrying the filename, playlist id or
 * status. A loaded or expanded playlist becomes the static currentPlaylist, which later expand and
 * save requests read, so one of those, or setCurrentPlaylist, must come first. Cancel intents are
 * caught in onStartCommand on the main thread, where they set a flag and cancel the active loader
 * or expander while onHandleIntent may still be running.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in the background.
 * Progress is reported through local broadcasts and a status kept in shared preferences.
 */
public class Radio98305_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; written by a successful load, a successful
     * expand or setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    /**
     * Both the request actions and the outgoing broadcast actions are built from this prefix;
     * getActionPrefix exposes it so receivers can match the broadcast names.
     */
    private static final String actionPrefix = "com.galravik.usaclassicrockradio.Radio98305.PlaylistManager.";
    private static final String extraPrefix = "com.galravik.usaclassicrockradio.PlaylistManager.extra.";

    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

    private static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = extraPrefix + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";

    /**
     * Default maximum age when a load intent has no age extra: 24 * 60 * 60 * 1000.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel intent sets this and nothing here resets it, so any later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for every load and save; onStartCommand and onDestroy act on whichever loader was
     * created last.
     */
    private volatile Playlist.PlaylistLoader loader;

    public Radio98305_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Radio98305_PlaylistManager");
    }

    /**
     * Builds an intent that loads the given playlist file whatever its age.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio98305_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero makes loadPlaylist accept the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or is missing. On cancel the status
     * is left as the caller set it; on failure it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before loading, so the age is measured from when the load started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp one hour old with a one-day limit gives 3,600,000 <=
                    // 86,400,000, so FRESH; a timestamp in the future gives a negative age, which
                    // is STALE when a positive limit is set.
                    long elapsedMillisecs = now - loader.timestamp;
                    // A maximum age of zero or less accepts a playlist of any age
                    if(maxAgeMillisecs <= 0l || elapsedMillisecs >= 0l && !(elapsedMillisecs > maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file that saveStatus writes, so it works from any context even
     * when the service is not running; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.galravik.usaclassicrockradio.Radio98305.PlaylistManager", 0);
        if(prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Lets other code install the playlist that the expand and save actions then use.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING; success returns
     * early, and an IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see it; onDestroy leaves it running while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Save errors carry only the filename, never a playlist id.
        broadcastError(filename, (String)null);
    }

    /**
     * Keeps the field and the persisted value in step; broadcastError and onDestroy read the
     * field, the static queries read the preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so the new status is stored before the
     * broadcast that follows it.
     */
    private void saveStatus(String param, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences("com.galravik.usaclassicrockradio.Radio98305.PlaylistManager", 0);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(param, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(actionPrefix + "broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every outcome is broadcast through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted, but an active expander is cancelled regardless of
        // status.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; loadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                Playlist playlist = null;
                if(filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is detected by the flag or by a cancelled loader or expander;
                    // any one of them turns the result into CANCELLED_LOADING, even when a
                    // playlist was returned.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            if (playlist != null) {
                                localIntent.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
                                localIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(localIntent);
                            }
                        } else {
                            Intent localIntent = new Intent();
                            localIntent.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String)null);
                    }
                } else {
                    // A null or empty filename fails without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String)null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy so that a concurrent setCurrentPlaylist cannot change the
                // base partway through.
                Playlist basePlaylist = currentPlaylist;
                if(basePlaylist != null) {
                    String id = basePlaylist.id;
                    // The four array resources are read in parallel by the expander; an id that is
                    // missing from the intent becomes 0.
                    int stringResIds = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResIds = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResIds = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist newPlaylist = null;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean savePlaylist = false;
                    // A null filename also passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        savePlaylist = true;
                    }
                    // The flag is checked before any resources are read, so a cancel that arrived
                    // earlier skips the expansion entirely.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, basePlaylist.id);
                    } else if(basePlaylist != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if(expander != null) {
                                String stringIds[] = resources.getStringArray(stringResIds);
                                String titles[] = resources.getStringArray(titleResIds);
                                String descriptions[] = resources.getStringArray(descriptionResIds);
                                String trackTypes[] = resources.getStringArray(trackTypeResIds);
                                expander.creator = basePlaylist.creator;
                                expander.info = basePlaylist.info;
                                expander.annotation = basePlaylist.annotation;
                                expander.image = basePlaylist.image;
                                // The base playlist's creator, info, annotation and image are
                                // copied so the expanded playlist keeps them.
                                newPlaylist = expander.expand(stringIds, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel from onStartCommand or onDestroy can happen while expand runs, so
                    // the expander is checked again afterwards and its result is dropped.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, id);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and is called before
                        // currentPlaylist is switched to the expanded one.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = newPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // Saving runs after the expanded broadcast, so listeners see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                        if(savePlaylist) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself and reports its own error when the current
                // playlist is null.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, so it can cancel work that
        // onHandleIntent is still running on the worker thread.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy cancelling any loader or
            // expander still active.
            stopSelf();
        }
        // The cancel intent is still passed on to IntentService, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
