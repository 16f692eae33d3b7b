/*
 * Loads, expands and saves a playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL intent actions, and reports each outcome as a local broadcast. Each step records
 * a PlaylistStatus in private SharedPreferences through setStatus, so the static getStatus and isX
 * helpers can read progress from any ContextWrapper without a service instance. The result of a
 * successful LOAD or EXPAND goes into the static currentPlaylist, which later EXPAND and SAVE
 * intents work from. CANCEL takes effect in onStartCommand on the calling thread, before the
 * intent is queued: it flags the service, cancels the active loader or expander and stops the
 * service.
 */
package com.galravik.usaclassicrockradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio98296_PlaylistManager extends IntentService {
    /**
     * Static so it outlives each service instance; EXPAND and SAVE read it, and only a successful
     * LOAD or EXPAND, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on another thread;
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast send its name, so callers set it before
     * broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand; LOAD checks it after loading and EXPAND checks it
     * before building the expander.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader is active, whether loading or saving, so onStartCommand and onDestroy
     * can reach it to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Obtained in onCreate, so every broadcast method depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio98296_PlaylistManager() {
        super("Radio98296_PlaylistManager");
    }

    /**
     * Updates the in-memory status and persists it under "STATUS", the key getStatus reads.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        persistStatus("STATUS", status);
    }

    /**
     * commit writes synchronously, so another component's getStatus sees the new value once this
     * returns; a null prefs or editor skips the write.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences playlistPrefs = this.getSharedPreferences("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager", MODE_PRIVATE);

        if (playlistPrefs != null) {
            SharedPreferences.Editor editor = playlistPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was ever persisted; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus state = PlaylistStatus.UNKNOWN;

        SharedPreferences playlistPrefs =
                context.getSharedPreferences("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager", MODE_PRIVATE);

        if (playlistPrefs != null) {
            if (playlistPrefs.contains("STATUS")) {
                state = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return state;
    }

    /**
     * MAX_AGE_MILLISECS is 0 here, and loadPlaylist accepts a file of any age when the limit is <=
     * 0; a LOAD intent without this extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.action.LOAD", null, context, Radio98296_PlaylistManager.class);

        loadIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the write can finish; otherwise a pending or
        // running load is stopped by setting its state directly. The expander is cancelled in
        // either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Shared prefix of all the action and broadcast strings this service uses.
     */
    static public String getActionPrefix() {
        return "com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they answer correctly from
     * outside the service process state.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);

        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);

        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);

        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Puts a new loader in playlistFile before loading so a CANCEL can reach it. Returns the
     * playlist only when the load succeeded and is fresh enough; otherwise it returns null,
     * leaving status NOT_FOUND, ERROR_LOADING or STALE, or still LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist newPlaylist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // A failed load sets ERROR_LOADING here. A cancelled one sets no status;
                // onHandleIntent decides from the cancel checks and the null result.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    //cancelled
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: maxAge 86400000 and a file saved 1000 ms ago gives diff 1000, in
                    // range, so FRESH; saved two days ago gives 172800000, over the limit, so
                    // STALE; a timestamp in the future makes diff negative and also STALE, unless
                    // maxAge <= 0.
                    long diff = now - playlistFile.timestamp;

                    if (maxAgeMilliSecs <= 0 || (diff >= 0 && diff <= maxAgeMilliSecs)) {
                        newPlaylist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for NOT_FOUND to be told apart from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise wraps the
     * playlist in a new loader, which replaces playlistFile, and broadcasts PLAYLIST_SAVED or
     * ERROR with the filename.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // SAVING is set before playlistFile is replaced, so an onDestroy during the write
            // leaves the loader alone.
            playlistFile = new Playlist.PlaylistLoader(playlistToSave);

            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(Radio98296_PlaylistManager.this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent playlistIntent = new Intent();

        playlistIntent.setAction("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(playlistIntent);
    }

    /**
     * The STATUS extra is the status at send time, and a null filename or playlist id leaves that
     * extra out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();

        errorIntent.setAction("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * IntentService runs this on one worker thread, one intent at a time, so LOAD, EXPAND and SAVE
     * never overlap within an instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist expandedPlaylist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
                // With no MAX_AGE extra the limit is 24 hours, unlike createLoadIntent, which
                // sends 0 for no limit.
                final long maxAgeMilliSecs = intent.getLongExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); //default to 24 hrs

                if (file == null || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);

                } else {
                    final Playlist loadedPlaylist = loadPlaylist(file, maxAgeMilliSecs);

                    // Checked after loadPlaylist returns, so a CANCEL during the load wins even
                    // when a playlist was read; playlistExpander may still hold one from an
                    // earlier EXPAND.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        //cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);

                    } else if (loadedPlaylist != null) {
                        expandedPlaylist = loadedPlaylist;

                        final Intent playlistIntent = new Intent();

                        playlistIntent.setAction("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = expandedPlaylist;
                        playlistIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", file);

                        if (expandedPlaylist != null) {
                            playlistIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        }
                            broadcastManager.sendBroadcast(playlistIntent);
                    } else {
                        final Intent playlistIntent = new Intent();

                        playlistIntent.setAction("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS holds what loadPlaylist set, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, so receivers can tell a missing file from an old one.
                        playlistIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS", status.name());
                        playlistIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", file);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                }
            } else if ("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String id = currentPlaylist.id;
                    // All four resource ids default to 0, which getStringArray cannot resolve, so
                    // callers must supply every one.
                    final int filesResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String file = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
                    // A null FILENAME passes the empty check; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(file) && intent.getBooleanExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (currentPlaylist != null) {
                            final android.content.res.Resources resources = this.getResources();

                            if (resources != null) {
                                // Stored in the field before expanding so onStartCommand and
                                // onDestroy can cancel it mid-expand.
                                playlistExpander =
                                            new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                                if (playlistExpander != null) {
                                    String[] filesArray = resources.getStringArray(filesResId);
                                    String[] titleArray = resources.getStringArray(titlesResId);
                                    String[] descriptionArray = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypeArray = resources.getStringArray(trackTypesResId);

                                    // These metadata fields are not constructor arguments, so they
                                    // are copied over for the built playlist to keep them.
                                    playlistExpander.annotation = currentPlaylist.annotation;
                                    playlistExpander.info = currentPlaylist.info;
                                    playlistExpander.creator = currentPlaylist.creator;
                                    playlistExpander.image = currentPlaylist.image;

                                    expandedPlaylist =
                                        playlistExpander.expand(
                                            filesArray, titleArray, descriptionArray, trackTypeArray).build();
                                }
                            }
                        }
                    }

                    // A cancelled expander takes precedence over a result, and a null result
                    // otherwise means ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        //cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);

                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);

                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // This passes the expanded playlist; currentPlaylist is replaced with it
                        // only below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent playlistIntent = new Intent();
                            playlistIntent.setAction("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }

                        // Saving comes after the EXPANDED broadcast, so status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, file);
                        }
                    }
                }
            } else if ("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds when this intent runs; if it is null,
                // status ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME"));
            } else if ("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.action.CANCEL".equals(action)) {
                //cancelled via onStartCommand() second call to Context.startService()
            }
        }
    }

    /**
     * Runs on the calling thread as each startService arrives, unlike onHandleIntent, which would
     * only reach a queued CANCEL after the current job ended. super still queues the CANCEL
     * intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && "com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
