package com.galravik.usaclassicrockradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for asynchronous management of radio
 * playlists: loading, expanding and saving.
 * </p>
 * <p>
 * To use:
 * <ul>
 * <li>Create an Intent (for loading via createLoadIntent) and pass it to
 * Context#startService. The request will be queued and processed one at a
 * time, in the order received, on a separate thread. The service will stop
 * itself when the request queue is empty.</li>
 * <li>Register a BroadcastReceiver for the individual action of interest so the
 * Intended extras can be examined and, if necessary, further processed.</li>
 * </ul>
 * Each type of request can be cancelled.
 * </p>
 *
 */
public class Radio97151_PlaylistManager extends IntentService {
    /**
     * Send broadcast when a playlist is loaded.
     */
    static final String PLAYLIST_LOADED = getActionPrefix()
	    + "broadcast.PLAYLIST_LOADED";

    /**
     * Send broadcast when no playlist could be loaded.
     */
    static final String PLAYLIST_NOT_LOADED = getActionPrefix()
	    + "broadcast.PLAYLIST_NOT_LOADED";

    static final private String LOAD = getActionPrefix() + "action.LOAD";

    static final private String CANCEL = getActionPrefix() + "action.CANCEL";

    static final private String EXPAND = getActionPrefix() + "action.EXPAND";

    static final private String SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string is always written as
     * an enum name by putStatus, so valueOf maps it back; a name that is not a PlaylistStatus
     * constant would throw.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences settings = contextWrapper.getSharedPreferences(
		PlaylistManager_SHARED_PREFS, MODE_PRIVATE);
	if (settings != null) {
	    if (settings.contains("STATUS")) {
		status = PlaylistStatus.valueOf(settings.getString("STATUS",
			PlaylistStatus.UNKNOWN.name()));
	    }
	}
	return status;
    }

    /**
     * Every action and broadcast name starts with this prefix, so senders and receivers must use
     * the same value.
     */
    public static String getActionPrefix() {
	return "com.galravik.usaclassicrockradio.Radio97151.PlaylistManager.";
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A convenience when we need to do operations on the loaded playlist and
     * the action Intent needn't carry the playlist itself in an extra. The
     * assumption is that the playlist loaded or expanded most recently is the
     * current one.
     */
    static private Playlist currentPlaylist = null;

    static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static private final String EXTRA_FILENAME = "com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME";

    static private final String EXTRA_FILES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra for indicating the maximum age of a cached playlist, in
     * milliseconds. Default is 24 hours; zero or less disables the check. A
     * loaded playlist older than this age is considered to be stale and the
     * service broadcasts an action notifying of that (which, please note, is
     * not an error condition).
     */
    static private final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Playlist id carried by broadcasts.
    static private final String EXTRA_PLAYLIST_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID";

    static private final String EXTRA_STATUS = "com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS";

    /**
     * Extra for indicating the location of the resource that holds the titles
     * of the tracks.
     */
    static private final String EXTRA_TITLES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra for indicating the location of the resource that holds the types
     * of the tracks.
     */
    static private final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // SharedPreferences file for state management
    static private final String PlaylistManager_SHARED_PREFS = "com.galravik.usaclassicrockradio.Radio97151.PlaylistManager";

    /**
     * Max age is set to 0 so the 24-hour default in onHandleIntent does not apply and a playlist
     * of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
	Intent loadIntent = new Intent(LOAD, null, context,
		Radio97151_PlaylistManager.class);
	loadIntent.putExtra(EXTRA_FILENAME, filename);
	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No age check.
	return loadIntent;
    }

    /**
     * Loader of the current load or save operation. Its loading can be
     * cancelled, and its state can be queried to find out whether it was.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only from onStartCommand and never reset to false, so once a CANCEL arrives every later
     * request handled by this instance counts as cancelled.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistExpander expander;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * <p>
     * Load the playlist specified by the path.
     * </p>
     * <p>
     * Note that this method should be called only when not on the UI thread
     * since it may take some time.
     * </p>
     *
     * @param filePath
     *            of playlist.
     * @param maxAgeMilliSecs
     *            : if positive, return null when the playlist is older than
     *            this number of milliseconds.
     * @return Playlist loaded, or null if it is stale, can't be read or the
     *         loading was cancelled.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMilliSecs) {
	Playlist playlist = null;
	// Kept in the field so a CANCEL or onDestroy on the main thread can mark this loader cancelled
	// while load runs.
	loader = new Playlist.PlaylistLoader();
	if (loader == null)
	    return playlist;
	PlaylistStatus status;
	try {
	    // Taken before reading, so the age is measured against the time of the request.
	    long timeNow = System.currentTimeMillis();
	    loader.load(this, filePath);
	    // When the read is cancelled or failed without an exception, playlist stays null; a
	    // failure that was not cancelled is recorded as ERROR_LOADING.
	    if ((loader.isCancelled() || loader.hasFailed())) {
		if (!loader.isCancelled()) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    } else {
		long age = (timeNow - loader.timestamp);
		// Age example: a timestamp one hour old with a limit of 86,400,000 ms (one day) passes. A
		// negative age, meaning a timestamp in the future, also counts as stale.
		if ((maxAgeMilliSecs > 0)
			&& ((age < 0) || (age > maxAgeMilliSecs))) {
		    // A stale playlist is substandard and tells the caller so.
		    status = PlaylistStatus.STALE;
		    setStatus(status);
		    return playlist;
		}
		playlist = loader.getPlaylist(this);
		setStatus(PlaylistStatus.FRESH);
		AudioService.onPlaylistLoaded(playlist);
	    }
	} catch (FileNotFoundException e) {
	    status = PlaylistStatus.NOT_FOUND;
	    setStatus(status);
	} catch (IOException e) {
	    e.printStackTrace();
	    status = PlaylistStatus.ERROR_LOADING;
	    setStatus(status);
	}
	return playlist;
    }

    public Radio97151_PlaylistManager() {
	super("Radio97151_PlaylistManager");
    }

    /**
     * Save the string state of the service in SharedPreferences.
     */
    private void putStatus(String extra, PlaylistStatus value) {
	SharedPreferences settings = getSharedPreferences(
		PlaylistManager_SHARED_PREFS, MODE_PRIVATE);
	if (settings == null)
	    return;
	SharedPreferences.Editor editor = settings.edit();
	if (editor == null)
	    return;
	editor.putString(extra, value.name());
	// commit writes synchronously, so a getStatus call from another component sees the new value
	// at once.
	editor.commit();
    }

    /*
     * Keeps the status in the field and in SharedPreferences.
     */
    private void setStatus(PlaylistStatus status) {
	// The field is set first because broadcastError reads the field, not the preferences.
	this.status = status;
	putStatus("STATUS", status);
    }

    /**
     * Reset the value of currentPlaylist.
     * 
     * @param newPlaylist
     *            Change the value to the value passed.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
	Radio97151_PlaylistManager.currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
	return Radio97151_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	PlaylistStatus status = getStatus(contextWrapper);
	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	PlaylistStatus status = getStatus(contextWrapper);
	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
	super.onCreate();

	// Every broadcast goes through this object, so it must exist before any intent is handled.
	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running load (but not a save) and a running expansion.
     * */
    @Override
    public void onDestroy() {
	if (status != PlaylistStatus.SAVING) {
	    if (loader != null) {
		if (loader.isRunning() || loader.isPending()) {
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	    }
	}
	if (null != expander) {
	    if (expander.isRunning() || expander.isPending()) {
		expander.cancel();
	    }
	}
	super.onDestroy();
    }

    /**
     * (a) Load the specified playlist
     * <p>
     * or
     * </p>
     * (b) Expand the current playlist.
     * <p>
     * or
     * </p>
     * (c) Save the current playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent == null)
	    return;
	String action = intent.getAction();
	if (LOAD.equals(action)) {
	    // LOADING is persisted first so isLoadingOrExpanding reports true for the whole load.
	    setStatus(PlaylistStatus.LOADING);
	    String filePath = intent.getStringExtra(EXTRA_FILENAME);
	    // An absent extra means a one-day limit; createLoadIntent passes 0 to turn the check off.
	    long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
		    // 24 hours
		    DateUtils.DAY_IN_MILLIS);
	    // A null/empty filename is an error condition.
	    if ((filePath == null) || "".equals(filePath)) {
		setStatus(PlaylistStatus.ERROR_LOADING);
		broadcastError(filePath, null);
		return;
	    }
	    Playlist playlist = loadPlaylist(filePath, maxAgeMilliSecs);
	    // Broadcast the result unless the work was cancelled.
	    if (!cancelled
		    && ((loader == null) || !loader.isCancelled())
		    && ((expander == null) || !expander.isCancelled())) {
		if (playlist == null) {
		    Intent notLoadedIntent = new Intent();
		    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
		    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // At this point status is STALE, NOT_FOUND or ERROR_LOADING.
		    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		    notLoadedIntent.putExtra(EXTRA_FILENAME, filePath);
		    broadcaster.sendBroadcast(notLoadedIntent);
		    return;
		}
		if (playlist != null) {
		    Intent loadedIntent = new Intent();
		    loadedIntent.setAction(PLAYLIST_LOADED);
		    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // The current playlist changes only on a successful load that was not cancelled;
		    // EXPAND and SAVE then work on it.
		    Radio97151_PlaylistManager.currentPlaylist = playlist;
		    loadedIntent.putExtra(EXTRA_FILENAME, filePath);
		    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    broadcaster.sendBroadcast(loadedIntent);
		}
		return;
	    }
	    setStatus(PlaylistStatus.CANCELLED_LOADING);
	    broadcastError(filePath, null);
	    return;
	} // end LOAD
	if (EXPAND.equals(action)) {
	    setStatus(PlaylistStatus.EXPANDING);
	    // The field is static, so it lives in the process across service instances, not just for
	    // this request.
	    Playlist playlistSource = Radio97151_PlaylistManager.currentPlaylist;
	    // Without a current playlist there is nothing to expand.
	    if (playlistSource == null) {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, null);
		return;
	    }
	    String playlistSourceId = playlistSource.id;
	    // All four resource ids must be supplied. 0 is never a valid resource id, and
	    // getStringArray throws Resources.NotFoundException for it.
	    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    int descriptionsResId = intent.getIntExtra(
		    EXTRA_DESCRIPTIONS_RES_ID, 0);
	    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
		    0);
	    String filePath = intent.getStringExtra(EXTRA_FILENAME);
	    // An empty filePath skips the save step.
	    boolean saveAfterExpanding = (!"".equals(filePath) && intent
		    .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	    Playlist playlist = null;
	    // After this branch playlist is still null, so the code below also sends ERROR_EXPANDING
	    // unless an older cancelled expander makes it return first.
	    if (cancelled) {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, playlistSource.id);
	    } else if (playlistSource != null) {
		// Add the tracks held in the resource arrays to the playlist.
		Resources resources = getResources();
		if (resources != null) {
		    // Kept in the field so CANCEL or onDestroy can reach it while tracks are added.
		    expander = new Playlist.PlaylistExpander(
			    playlistSource.id, playlistSource.name);
		    if (expander != null) {
			String[] filePaths = resources.getStringArray(filesResId);
			String[] displayTitles = resources
				.getStringArray(titlesResId);
			String[] descriptions = resources
				.getStringArray(descriptionsResId);
			String[] trackTypes = resources
				.getStringArray(trackTypesResId);
			// Details are copied from the source, so the expanded playlist keeps its id, title,
			// description, image, genre and website.
			expander.description = playlistSource.description;
			expander.imageUrl = playlistSource.imageUrl;
			expander.genre = playlistSource.genre;
			expander.website = playlistSource.website;
			playlist = expander.expand(filePaths,
				displayTitles, descriptions, trackTypes)
				.build();
		    }
		}
	    }
	    // Checked after build, so a cancel during expand discards a playlist that was already
	    // built.
	    if ((expander != null) && expander.isCancelled()) {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, playlistSourceId);
		return;
	    }
	    if (playlist != null) {
		setStatus(PlaylistStatus.EXPANDED);
		// This receives the newly built playlist.
		AudioService.onPlaylistExpanded(playlist);
		/*
		 * Clients pay attention to the newly expanded playlist.
		 */
		if (playlist != null) {
		    Intent expandedIntent = new Intent();
		    expandedIntent.setAction(Radio97151_PlaylistManager.PLAYLIST_EXPANDED);
		    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // Assigned before the broadcast, so a receiver calling getCurrentPlaylist gets the
		    // expanded playlist.
		    Radio97151_PlaylistManager.currentPlaylist = playlist;
		    expandedIntent.putExtra(
			    Radio97151_PlaylistManager.EXTRA_PLAYLIST_ID,
			    playlist.id);
		    broadcaster.sendBroadcast(expandedIntent);
		}
		// The save runs on the same worker thread after the EXPANDED broadcast, moving status on
		// to SAVED or ERROR_SAVING.
		if (saveAfterExpanding)
		    savePlaylist(playlist, filePath);
	    } else {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, playlistSourceId);
	    }
	    return;
	} // end EXPAND
	if (SAVE.equals(action)) {
	    setStatus(PlaylistStatus.SAVING);
	    savePlaylist(Radio97151_PlaylistManager.currentPlaylist,
		    intent.getStringExtra(EXTRA_FILENAME));
	    return;
	} // end SAVE
	// The cancelling itself is done in onStartCommand; by the time this intent is dequeued,
	// nothing is left to do.
	if (CANCEL.equals(action)) {
	    return;
	}
    } // method

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// Handled here because onHandleIntent only runs after the current request ends. The flags set
	// here reach the running loader or expander at once. The intent is still passed to super and
	// queued.
	if ((intent != null) && CANCEL.equals(intent.getAction())) {
	    cancelled = true;
	    if (loader != null) {
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    if (expander != null) {
		expander.cancel();
	    }
	    stopSelf();
	}
	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Save the playlist passed to a file.
     * 
     * @param playlist
     *            to save.
     * @param filePath
     *            of the file to write.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
	// A missing playlist or a null or empty filename falls through to ERROR_SAVING.
	if ((playlist != null) && (filePath != null) && !"".equals(filePath)) {
	    setStatus(PlaylistStatus.SAVING);
	    // While status is SAVING, onDestroy leaves this loader running, but a CANCEL in
	    // onStartCommand still marks it cancelled.
	    loader = new Playlist.PlaylistLoader(playlist);
	    if (loader == null)
		return;
	    try {
		loader.save(this, filePath);
		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(filePath);
		return;
	    } catch (IOException e) {
		// Falls through to report ERROR_SAVING.
		e.printStackTrace();
	    }
	}
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filePath, null);
    }

    private void broadcastPlaylistSaved(String filename) {
	Intent loadedIntent = new Intent();
	loadedIntent.setAction(PLAYLIST_SAVED);
	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	loadedIntent.putExtra(EXTRA_FILENAME, filename);
	broadcaster.sendBroadcast(loadedIntent);
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
	Intent errorIntent = new Intent();
	errorIntent.setAction(ERROR);
	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	errorIntent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null)
	    errorIntent.putExtra(EXTRA_FILENAME, filename);
	if (playlistId != null)
	    errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	broadcaster.sendBroadcast(errorIntent);
    }

    /* package */final static String ERROR = getActionPrefix()
	    + "broadcast.ERROR";

    /**
     * Send broadcast when a playlist is saved.
     */
    /* package */final static String PLAYLIST_SAVED = getActionPrefix()
	    + "broadcast.PLAYLIST_SAVED";

    /* package */final static String PLAYLIST_EXPANDED = getActionPrefix()
	    + "broadcast.PLAYLIST_EXPANDED";

}
