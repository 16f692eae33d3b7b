/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through LocalBroadcastManager broadcasts. Each step sets a
 * PlaylistStatus through setStatus, which also writes it to SharedPreferences, so the static
 * helpers such as readStatus and isExpanding can check progress from any ContextWrapper without
 * holding the service. The loaded or expanded playlist lives in the static currentPlaylist, which
 * EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist call must come first. CANCEL is acted on
 * in onStartCommand, on the calling thread, because a queued intent would wait behind the running
 * one.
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

public class Radio98295_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, but extras use EXTRA_PREFIX, which lacks the
     * Radio98295 segment, so receivers must read extras with the EXTRA_ keys, not by building
     * names from getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.galravik.usaclassicrockradio.Radio98295.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.galravik.usaclassicrockradio.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String PLAYLIST_LOADED_BCAST = ACTION_PREFIX +"broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BCAST = ACTION_PREFIX +"broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BCAST = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The status is stored in this private preferences file under PREF_STATUS as the enum
     * constant's name().
     */
    private static final String PREFS_NAME = "com.galravik.usaclassicrockradio.Radio98295.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;

    // Most recently loaded or expanded playlist, kept in memory.
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
     * hence volatile so cancellation sees the current loader.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expanded;
    /**
     * Set only by a CANCEL intent and never reset, so once set it cancels every later load or
     * expand this instance handles.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies it only when
     * sinceAge > 0; an intent without this extra gets 86400000 ms (24 hours) instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio98295_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }


    /**
     * Returns the playlist only when loading succeeded and was not cancelled or stale; otherwise
     * it returns null and leaves the reason in status. Example: sinceAge 86400000 and a file
     * timestamp 90000000 ms before now gives age 90000000 > sinceAge, so status becomes STALE and
     * null is returned. A cancelled load sets no status here, leaving LOADING for the caller to
     * replace.
     */
    private Playlist loadPlaylist(String filename, long sinceAge) {
        Playlist result = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // Captured before load so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long age = now - fileStore.timestamp;
                    // A negative age means the timestamp lies in the future; that also counts as
                    // stale.
                    if (sinceAge > 0 && (age < 0 || age > sinceAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (sp != null && sp.contains(PREF_STATUS)) {
            String statusStr = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusStr);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers seed the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Every failure path ends below with ERROR_SAVING and an error broadcast: null playlist, null
     * or empty filename, or an IOException; only a successful save returns early with SAVED and
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                fileStore = new Playlist.PlaylistLoader(playlist);
                if (fileStore == null) {
                    return;
                }
                try {
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException ioe) {
					ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored preference in step, so every transition is visible both to
     * broadcastError and to readStatus callers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(PREF_STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(PLAYLIST_SAVED_BCAST);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(saved);
    }

    private void persistStatus(String ix, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(ix, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * The error extra carries the current status field, so callers call setStatus before this;
     * statusDetail, when given, travels under EXTRA_PLAYLIST_ID and the expand paths pass the
     * playlist id in it.
     */
    private void broadcastError(String filename, String statusDetail) {
        Intent error = new Intent();
        error.setAction(ERROR_BCAST);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (statusDetail != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, statusDetail);
        }
        broadcaster.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio98295_PlaylistManager() {
        super("Radio98295_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file is written completely; any running expander is
        // cancelled regardless of status.
        if (status != PlaylistStatus.SAVING &&	// if saving, must let it save file
                (fileStore != null && (fileStore.isPending() || fileStore.isRunning()))) {
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expanded != null && (expanded.isRunning() || expanded.isPending())) {
            expanded.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Absent extra means a 24-hour limit; createLoadIntent always supplies 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading because a CANCEL on the main thread can flip these flags
                // while loadPlaylist runs.
                if (cancelled ||
                        (fileStore != null && fileStore.isCancelled()) ||
                        (expanded != null && expanded.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction(PLAYLIST_LOADED_BCAST);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver that calls getCurrentPlaylist
                        // already gets the new playlist.
                        currentPlaylist = playlist;
                        loaded.putExtra(EXTRA_FILENAME, filename);
                        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loaded);
                    }
                } else  {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(PLAYLIST_NOT_LOADED_BCAST);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoaded);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the whole expansion uses one playlist even if another
                // thread calls setCurrentPlaylist.
                Playlist current = currentPlaylist;
                if (current != null) {
                    Playlist result = null;
                    final String playlistId = current.id;
                    boolean saveAfter = false;
                    Resources resources = null;
                    // Each missing id extra becomes 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes the empty-string test, so saveAfter can be true with
                    // no name; savePlaylist then reports ERROR_SAVING.
                    saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        result = null;

                    } else if (current != null &&
                            (resources = getResources()) != null) {
                        expanded = new Playlist.PlaylistExpander(current.id, current.name);
                        if (expanded != null) {
                            String[] files = resources.getStringArray(filesResId),
                                    titles = resources.getStringArray(titlesResId),
                                    descriptions = resources.getStringArray(descriptionsResId),
                                    trackTypes = resources.getStringArray(trackTypesResId);
                            expanded.description = current.description;
                            expanded.genre = current.genre;
                            expanded.originUrl = current.originUrl;
                            expanded.author = current.author;

                            result = expanded.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checked after expand returns, since a CANCEL can arrive while the arrays are
                    // being merged; any partial result is dropped.
                    if (expanded != null && expanded.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // currentPlaylist becomes the expanded result just below.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED_BCAST);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // When saving follows, the status moves on from EXPANDED to SAVING and
                        // then SAVED or ERROR_SAVING, and a second broadcast follows
                        // PLAYLIST_EXPANDED.
                        if (saveAfter) {
                            savePlaylist(result, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expanded != null) {
                    expanded.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation checks
                // on the loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
