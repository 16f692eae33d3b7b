/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. Callers build intents with the
 * action and extra names defined here; onHandleIntent dispatches on the action, runs a
 * PlaylistLoader or PlaylistExpander, records progress with setStatus and then broadcasts success
 * or an error. Status is kept both in a volatile field and in private SharedPreferences, so the
 * static helpers can read it from any ContextWrapper without a service instance. The last loaded
 * or expanded playlist is held in a static field shared with the rest of the process. A CANCEL
 * intent is acted on in onStartCommand, which flags the running loader and expander so the worker
 * can stop early.
 */
package com.galravik.usaclassicrockradio;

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

public class Radio98290_PlaylistManager extends IntentService {

	public static String getActionPrefix() {
		return "com.galravik.usaclassicrockradio.Radio98290.PlaylistManager.";
	}

	public Radio98290_PlaylistManager() {
		super("Radio98290_PlaylistManager");
	}

	/**
	 * Builds a load request with a max age of 0, which turns off the staleness test in
	 * loadPlaylist, so a saved playlist that loads without error is accepted as FRESH however old
	 * its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio98290_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	private static final String PREFS_NAME = "com.galravik.usaclassicrockradio.Radio98290.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	// Extras use a different prefix than the actions and broadcasts
	private static final String EXTRA_PREFIX = "com.galravik.usaclassicrockradio.PlaylistManager.";

	/**
	 * Action names share getActionPrefix with the broadcast names below; onHandleIntent and
	 * onStartCommand compare against these exact strings.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Array resource IDs for an expand request; each must be supplied, because a missing extra
	 * reads as 0, which Resources.getStringArray cannot resolve.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Reads the status persisted by saveStatus, or UNKNOWN when none has been saved yet; the
	 * stored value is the enum name, so valueOf turns it back into the constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains(KEY_STATUS)) {
			String defValue = PlaylistStatus.UNKNOWN.name();
			String status = sharedPreferences.getString(KEY_STATUS, defValue);
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	/**
	 * True only for a persisted SAVING or EXPANDING status; every other status, including UNKNOWN,
	 * gives false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

    private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives each service instance, which IntentService stops once its queue is
	 * empty; the broadcast methods replace it just before notifying receivers.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// LocalBroadcastManager delivers only within this process, so the broadcasts below reach
		// in-app receivers only.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader field holds the saving loader, so it is not cancelled;
		// otherwise a pending or running load is marked CANCELLED, and a live expander is
		// cancelled.
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and each side reads what the other writes.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander expander;


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is set first so getStatus callers see LOADING for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);  // default one day
				// An absent or empty filename skips loading; broadcastError omits the filename
				// extra only when it is null, so an empty name is still sent.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The CANCEL flag, the loader or the expander can each mark the request
					// cancelled, and any of them discards the result even when loading succeeded.
					if (!cancelled && !(playlistLoader != null && playlistLoader.isCancelled()) && !(expander != null && expander.isCancelled())) {
						if (playlist != null) {
							handlePlaylistLoaded(filename, playlist);
						} else {
							// status is whatever loadPlaylist left it as: STALE, NOT_FOUND or
							// ERROR_LOADING.
							handleError(filename, status);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion builds a playlist from the current playlist's id, name and metadata
				// plus four parallel string arrays read from resources.
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean persist = false;
					// A null filename still passes this test; if saving is requested, savePlaylist
					// then rejects it with ERROR_SAVING.
					if (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						persist = true;
					}
					if (!cancelled && currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so a CANCEL arriving on the main thread can
							// reach it while expand runs.
							expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								expander.artwork = currentPlaylist.artwork;
								playlist = expander.expand(
										files,
										titles,
										descriptions,
										trackTypes
								).build();
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					// Cancellation is checked after expand returns, so a cancel during expansion
					// wins over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist. The broadcast below then
						// replaces the current playlist with the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						handlePlaylistExpanded(playlist);
						// Saving comes after the expanded broadcast, so receivers hear EXPANDED
						// before SAVED or a save error.
						if (persist) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever getCurrentPlaylist holds now; a null playlist or a missing
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is acted on here because onHandleIntent would only reach this intent after
			// the current request finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, so it also reaches onHandleIntent, where
		// its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field rather than a local so onStartCommand and onDestroy can cancel it
		// mid-load.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the request.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Returns null; a failure that was not a cancellation sets ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					playlist = null;
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: now 100,000,000 and timestamp 10,000,000 give an age of 90,000,000
					// ms, above the one-day default of 86,400,000, so the result is STALE; a
					// timestamp later than now gives a negative age, also STALE.
					long playlistAgeMillis = now - playlistLoader.timestamp;
					if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
						playlist = null;  // The playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before handlePlaylistLoaded sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one since FileNotFoundException is a
				// subclass; a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void handlePlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			broadcastPlaylistLoaded(filename, playlist);
		}
	}

	private void handlePlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			broadcastPlaylistExpanded(playlist);
		}
	}

	private void handleError(String filename, PlaylistStatus errorStatus) {
		broadcastErrorNotLoaded(filename, errorStatus);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
			filename == null ||
			"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is set before the loader is replaced, so onDestroy will not cancel the write.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the field, which broadcastError reads, and the persisted copy, which getStatus reads,
	 * in step; callers must set status before broadcasting an error.
	 */
	private void setStatus(PlaylistStatus status) {
			this.status = status;
			saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {

		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(key, value.name());
				// commit writes synchronously; setStatus is only reached from onHandleIntent, so
				// the blocking write happens on the worker thread.
				sharedPreferencesEditor.commit();
			}
		}
	}


	//---------------------------------------------------------------------------------------------
	// Broadcasts
	//---------------------------------------------------------------------------------------------

	public static String
		ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
        ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
		ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
		ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is replaced before sending, so receivers calling getCurrentPlaylist
		// see the new playlist.
		Radio98290_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		Radio98290_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so every caller sets it first; the filename and id
		// extras are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reached only through handleError for load failures; it carries the STALE, NOT_FOUND or
	 * ERROR_LOADING status passed in.
	 */
	private void broadcastErrorNotLoaded(String filename, PlaylistStatus playlistStatus) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, playlistStatus.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

}
