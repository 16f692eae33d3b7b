/*
 * Runs playlist jobs (load from a file, expand with resource string arrays, save to a file) one at
 * a time on the IntentService worker thread, chosen by the Intent action in onHandleIntent. Each
 * step records a PlaylistStatus in the status field and in SharedPreferences, so other components
 * can poll it through readStatus and the is… helpers. Results go out as local broadcasts that
 * carry only the filename and id. The Playlist object itself is handed over through static
 * currentPlaylist, set just before each broadcast. An expand reads currentPlaylist, so a load or
 * setCurrentPlaylist must come first. A cancel is handled in onStartCommand by flagging the live
 * loader or expander.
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

public class Radio98294_PlaylistManager extends IntentService
{
    // Static members
    private static final String ACTION_PREFIX = "com.galravik.usaclassicrockradio.Radio98294.PlaylistManager.action.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    public static final String EXTRA_PREFIX = "com.galravik.usaclassicrockradio.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String BROADCAST_PREFIX = "com.galravik.usaclassicrockradio.Radio98294.PlaylistManager.broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Name of the SharedPreferences file that holds the status; getPrefix returns it with a
     * trailing dot.
     */
    private static final String STATUS_STORE = "com.galravik.usaclassicrockradio.Radio98294.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    // Static variable for passing the Playlist object around in a synchronous way.
    private static Playlist currentPlaylist;

    // Instance members
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these while onHandleIntent
     * uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last stored status, used for broadcast extras and by onDestroy to
     * avoid interrupting a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcaster;

    public Radio98294_PlaylistManager()
    {
	super("Radio98294_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which needs staleness > 0, so a
     * playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
	Intent intent = new Intent(ACTION_LOAD, null, context, Radio98294_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

	return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, missing file or IO error. Cancel leaves the
     * caller's LOADING in place; failure sets ERROR_LOADING. Age is measured from before the load. For
     * example, with staleness 86,400,000 and a playlist created 25 hours earlier, age is
     * 90,000,000, so it is STALE. A negative age (creation time in the future) also counts as
     * stale.
     */
    private Playlist loadPlaylist(final String filename, long staleness)
    {
	Playlist playlist = null;

	// Stored in the field before load starts, so a cancel arriving meanwhile can reach this
	// loader.
	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
	try {
		long now = System.currentTimeMillis();
		loader.load(this, filename);

		// Return null if the loading was cancelled or failed.
		if (loader.hasFailed() && !loader.isCancelled())
		    setStatus(PlaylistStatus.ERROR_LOADING);
		if (loader.isCancelled() || loader.hasFailed())
		    return playlist;

		// Check the age of the Playlist.
		long age = now - loader.timestamp;
		// Is the playlist stale?
		if (staleness > 0 && (age < 0 || age > staleness)) {
		    // The caller then sends PLAYLIST_NOT_LOADED with STALE as its status.
		    setStatus(PlaylistStatus.STALE);
		    return playlist;
		}

		// Retrieve the Playlist that we just loaded.
		playlist = loader.getPlaylist(this);

		setStatus(PlaylistStatus.FRESH);

		AudioService.onPlaylistLoaded(playlist);
	    }
	    catch (FileNotFoundException e) {
		// FileNotFoundException is a subclass of IOException, so this catch must stay ahead of the
		// general one.
		setStatus(PlaylistStatus.NOT_FOUND);
	    }
	    catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }

	}

	return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored text comes from storeStatus via
     * name(), so valueOf gets a valid constant back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;

	SharedPreferences settings = contextWrapper.getSharedPreferences(STATUS_STORE, MODE_PRIVATE);
	if (settings != null && settings.contains(STATUS_KEY)) {
	    status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	}

	return status;
    }

    public static String getPrefix()
    {
	return STATUS_STORE + ".";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
	currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
	// A null playlist, null filename or empty filename skips the save and ends in ERROR_SAVING
	// with an error broadcast.
	if (playlist != null && filename != null && ! "".equals(filename)) {
	    setStatus(PlaylistStatus.SAVING);

	    // Replaces the field with a loader wrapping the playlist; onDestroy leaves it running
	    // while the status is SAVING.
	    loader = new Playlist.PlaylistLoader(playlist);
	    if (loader == null)
		return;

	    try {
		loader.save(this, filename);

		setStatus(PlaylistStatus.SAVED);
		broadcastSaved(filename);

		return;
	    }
	    catch (IOException e) {
		e.printStackTrace();
	    }
	}

	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
    }

    /**
     * The field and the stored value are updated together, so broadcasts and other processes see
     * the same state.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
	status = newStatus;
	storeStatus(STATUS_KEY, newStatus);
    }

    private void broadcastSaved(String filename)
    {
	Intent intent = new Intent();
	intent.setAction(BROADCAST_PLAYLIST_SAVED);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_FILENAME, filename);
	broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
	SharedPreferences settings = getSharedPreferences(STATUS_STORE, MODE_PRIVATE);
	if (settings != null) {
	    SharedPreferences.Editor editor = settings.edit();
	    if (editor != null) {
		editor.putString(key, status.name());
		// commit writes synchronously, so the status is on disk before any broadcast that follows
		// setStatus.
		editor.commit();
	    }
	}
    }

    private void broadcastError(String filename, String playlistId)
    {
	Intent intent = new Intent();
	intent.setAction(BROADCAST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// Sends the current status, for example CANCELLED_LOADING or ERROR_SAVING, so receivers learn
	// why the job failed.
	intent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null)
	    intent.putExtra(EXTRA_FILENAME, filename);
	if (playlistId != null)
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	broadcaster.sendBroadcast(intent);
    }

    /**
     * Get whatever is currently available.
     */
    static Playlist getCurrentPlaylist()
    {
	return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
	PlaylistStatus status = readStatus(contextWrapper);

	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
	PlaylistStatus status = readStatus(contextWrapper);

	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
	super.onCreate();
	// Created here because every broadcast method uses it. These broadcasts stay within this app's
	// process.
	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
	// If we are saving (writing to disk) do not interrupt the loader.  Wait for it to complete.
	if (status != PlaylistStatus.SAVING) {
	    if (loader != null && (loader.isPending() || loader.isRunning())) {
		// The loader is cancelled by setting its state directly. loadPlaylist and onHandleIntent
		// detect this through isCancelled.
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	}
	if (expander != null && (expander.isRunning() || expander.isPending())) {
	    expander.cancel();
	}

	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
	if (intent == null)
	    return;

	String action = intent.getAction();
	if (ACTION_LOAD.equals(action)) {
	    // Set before the filename check, so isLoadingOrExpanding reports true as soon as the job
	    // starts.
	    setStatus(PlaylistStatus.LOADING);

	    final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    // The default of 1440 × 60 × 1000 = 86,400,000 ms (24 hours) applies only when the extra
	    // is absent; createLoadIntent always passes 0.
	    long staleness = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1440L*60L*1000L);
	    if (filename == null || "".equals(filename)) {
		setStatus(PlaylistStatus.ERROR_LOADING);
		broadcastError(filename, null);
		return;
	    }

	    Playlist playlist = loadPlaylist(filename, staleness);

	    // A cancellation wins over the load result: even a loaded playlist is dropped and
	    // CANCELLED_LOADING is reported.
	    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		setStatus(PlaylistStatus.CANCELLED_LOADING);
		broadcastError(filename, null);
		return;
	    }

	    // If the playlist we just loaded is stale or could not be loaded, it is null.
	    if (playlist != null) {
		// Notify the main activity that a playlist is ready.
		if (playlist != null) {
		    Intent broadcast = new Intent();
		    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		    currentPlaylist = playlist;	// Pass non-Intent data along with the broadcast.
		    broadcast.putExtra(EXTRA_FILENAME, filename);	// Pass through.
		    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    broadcaster.sendBroadcast(broadcast);
		}
	    }
	    else {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	    }
	}
	else if (ACTION_EXPAND.equals(action)) {
	    boolean saveAfterExpanding = false;

	    // Expansion always starts from currentPlaylist. With none available, it fails at once with
	    // ERROR_EXPANDING.
	    setStatus(PlaylistStatus.EXPANDING);

	    Playlist playlist = currentPlaylist;
	    if (playlist == null) {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, (String)null);
		return;
	    }

	    String playlistId = playlist.id;
		
	    // An absent extra gives id 0, so callers must supply all four string-array ids for
	    // getStringArray to succeed.
	    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

	    String filename = intent.getStringExtra(EXTRA_FILENAME);

	    // A null filename also passes this test. If saving is then requested, savePlaylist rejects
	    // the null name and reports ERROR_SAVING.
	    if (! "".equals(filename)) {
		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    }

	    Playlist expandedPlaylist = null;

	    if (cancelled) {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, playlist.id);
	    }
	    else if (playlist != null) {
		Resources resources = getResources();
		if (resources != null) {
		    // Kept in the field so onStartCommand or onDestroy can cancel it while expand runs.
		    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		    if (expander != null) {
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descsResId);
			String[] trackTypes = resources.getStringArray(trackTypesResId);

			// The station metadata is copied from the source playlist, so the built playlist keeps
			// it alongside the expanded tracks.
			expander.genre = playlist.genre;
			expander.stationName = playlist.stationName;
			expander.description = playlist.description;
			expander.stationUrl = playlist.stationUrl;

			Playlist.PlaylistExpander result = expander.expand(files, titles, descriptions, trackTypes);
			expandedPlaylist = result.build();
		    }
		}
	    }

	    // A cancel during expand discards any built playlist and reports CANCELLED_EXPANDING
	    // instead.
	    if (expander != null && expander.isCancelled()) {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, playlistId);
		return;
	    }

	    if (expandedPlaylist != null) {
		setStatus(PlaylistStatus.EXPANDED);

		// AudioService receives the expanded playlist before currentPlaylist is replaced and
		// before the broadcast goes out.
		AudioService.onPlaylistExpanded(expandedPlaylist);

		// Notify the app that a playlist has expanded, with the playlist ID.
		if (expandedPlaylist != null) {
		    Intent broadcast = new Intent();
		    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		    currentPlaylist = expandedPlaylist;	// Pass non-Intent data along with the broadcast.
		    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    broadcaster.sendBroadcast(broadcast);
		}

		// The save runs after the EXPANDED broadcast, so receivers get EXPANDED before SAVED or
		// the save error.
		if (saveAfterExpanding)
		    savePlaylist(expandedPlaylist, filename);
	    }
	    else {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, playlistId);
	    }
	}
	else if (ACTION_SAVE.equals(action)) {
	    // savePlaylist sets SAVING again and reports ERROR_SAVING if currentPlaylist or the
	    // filename is missing.
	    setStatus(PlaylistStatus.SAVING);

	    String filename = intent.getStringExtra(EXTRA_FILENAME);
	    savePlaylist(currentPlaylist, filename);
	}
	else if (ACTION_CANCEL.equals(action)) {
	    ;	// No-op.  See onStartCommand().
	}

    }

    /**
     * Runs on the main thread before the Intent is queued. A cancel therefore reaches the running
     * job at once instead of waiting behind it. stopSelf leads to onDestroy, which cancels again.
     * The Intent still goes to the superclass, which queues it for onHandleIntent's no-op branch.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
	if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_CANCEL.equals(action)) {
		cancelled = true;
		if (loader != null) {
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
		    expander.cancel();
		}

		stopSelf();
	    }
	}

	return super.onStartCommand(intent, flags, startId);
    }
}
