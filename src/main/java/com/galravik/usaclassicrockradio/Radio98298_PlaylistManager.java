/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome as a local broadcast and mirrors progress as a status name in
 * SharedPreferences, so other components can poll it through the static helpers. LOAD reads a
 * stored playlist into the static lastPlaylist. EXPAND builds a larger playlist from lastPlaylist
 * plus four string-array resources and may then save it, while SAVE writes lastPlaylist to a file,
 * so both rely on an earlier LOAD or setLastPlaylist. CANCEL is caught in onStartCommand on the
 * calling thread and flags the loader and expander the worker is using.
 */
package com.galravik.usaclassicrockradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio98298_PlaylistManager extends IntentService {
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Each request replaces the loader and expander on the worker thread, while onStartCommand and
     * onDestroy read them from the main thread to cancel them, which is why they and the two
     * fields below are volatile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never reset here, so later LOAD and EXPAND requests handled by
     * the same instance report as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getLastPlaylist and setLastPlaylist. EXPAND and SAVE read it, and LOAD and a successful
     * EXPAND replace it.
     */
    private static Playlist lastPlaylist;

    public Radio98298_PlaylistManager() {
        super("Radio98298_PlaylistManager");
    }

    /**
     * A null playlist or a null or empty name gives ERROR_SAVING with an ERROR broadcast.
     * Otherwise the status goes SAVING then SAVED with a PLAYLIST_SAVED broadcast carrying the
     * name, or ERROR_SAVING if save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, (String) null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistLoader(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            this.playlistFile.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", fileName);
            this.broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, (String) null);
        }
    }

    /**
     * The in-memory status feeds the broadcasts, and the persisted copy is what readStatus returns
     * elsewhere. commit() writes synchronously, so the new value is stored before the caller's
     * next step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        writeStatus("STATUS", playlistStatus);
    }

    /**
     * The broadcast carries this.status, so callers must call setStatus first. The file name and
     * playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus playlistStatus) {
        // Mode 0 is MODE_PRIVATE, and the file name must match the one readStatus uses.
        SharedPreferences sharedPreferences = getSharedPreferences("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the age test
     * passes. Otherwise it returns null, leaving status STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled load leaves status at LOADING so the caller can detect the cancellation.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus playlistStatus;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, playlistFileName);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    // Example: with maxAge 86400000 and a copy stored 25 hours earlier, age is
                    // 90000000, which exceeds maxAge, so the status becomes STALE and null is
                    // returned.
                    long age = currentTimeMillis - this.playlistFile.timestamp;
                    // A positive maxAge rejects stored copies that are too old or dated in the future
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (this.playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
                setStatus(playlistStatus);
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(playlistStatus);
            }
        }
        return playlist;
    }

    /**
     * A max age of 0 turns the age check off, unlike a LOAD intent without this extra, which gets
     * a one-day limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.action.LOAD", null, context, Radio98298_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the preferences are unavailable or no status has been written yet.
     * Otherwise it maps the stored name back to the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager", 0);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.";
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they reflect the last step written by any
     * instance, including one already destroyed.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this instance, so nothing may be sent before
        // onCreate has run.
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load and expansion are
        // both cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 86400000 ms, which is 24 hours.
                long longExtra = intent.getLongExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(stringExtra, (String) null);
                    return;
                }
                Playlist playlist = loadPlaylist(stringExtra, longExtra);
                // Cancellation takes priority, so even a successfully loaded playlist is dropped
                // and reported as CANCELLED_LOADING.
                if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(stringExtra, (String) null);
                } else if (playlist != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    // lastPlaylist is set before the broadcast, so receivers calling
                    // getLastPlaylist see the new playlist.
                    lastPlaylist = playlist;
                    intent2.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", stringExtra);
                    intent2.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcaster.sendBroadcast(intent2);
                } else {
                    Intent intent3 = new Intent();
                    intent3.setAction("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    // This carries the status loadPlaylist left behind, such as STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    intent3.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS", this.status.name());
                    intent3.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", stringExtra);
                    this.broadcaster.sendBroadcast(intent3);
                }
            } else if ("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = lastPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast((String) null, (String) null);
                    return;
                }
                // The source id is captured here so the cancel and error broadcasts below can name
                // the playlist being expanded.
                String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is absent.
                int intExtra = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", 0);
                int intExtra2 = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                int intExtra3 = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int intExtra4 = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String stringExtra2 = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // True only with the SAVE_AFTER_EXPANDING flag and a name other than the empty
                // string. A null name passes this test and is then rejected by savePlaylist with
                // ERROR_SAVING.
                if (!"".equals(stringExtra2) && intent.getBooleanExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                Playlist expanded = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast((String) null, playlist.id);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the source id and name, and the lines below copy the
                        // remaining descriptive fields so the expanded playlist keeps them.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] stringArray = resources.getStringArray(intExtra);
                            String[] stringArray2 = resources.getStringArray(intExtra2);
                            String[] stringArray3 = resources.getStringArray(intExtra3);
                            String[] stringArray4 = resources.getStringArray(intExtra4);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.description = playlist.description;
                            playlistExpander.location = playlist.location;
                            playlistExpander.creator = playlist.creator;
                            playlistExpander.image = playlist.image;
                            // The arrays are passed in the order files, titles, descriptions,
                            // track types.
                            expanded = playlistExpander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                        }
                    }
                }
                // This is checked after expansion because a CANCEL can arrive from the main thread
                // while expand runs.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast((String) null, playlistId);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    Intent intent4 = new Intent();
                    intent4.setAction("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent4.addCategory("android.intent.category.DEFAULT");
                    // Replacing lastPlaylist means a later SAVE request writes the expanded
                    // playlist.
                    lastPlaylist = expanded;
                    intent4.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcaster.sendBroadcast(intent4);
                    // Saving happens after the PLAYLIST_EXPANDED broadcast, so the status moves
                    // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, stringExtra2);
                    }
                    return;
                }
                // Reached when resources were unavailable or the expander produced no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast((String) null, playlistId);
            } else if ("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no lastPlaylist, savePlaylist reports ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME"));
            } else {
                "com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL takes effect here at once instead of waiting behind queued work
        if (intent != null && "com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flag and the loader state are volatile, so the worker thread sees them during
            // its current request. stopSelf() then asks the system to stop the service, which
            // leads to onDestroy.
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // super queues the intent for onHandleIntent, where CANCEL does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }
}
