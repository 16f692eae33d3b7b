/*
 * Runs as a background worker that loads a playlist file, expands the loaded playlist from
 * resource string arrays, and saves it, reporting each outcome as a local broadcast. Request
 * intents are handled one at a time on the worker thread, but a cancel request is caught earlier
 * in onStartCommand so it can flag the job already running. The current playlist lives in a static
 * field shared across requests, so an expand or save works on whatever the last load or expand
 * left there. Each step records its PlaylistStatus both in a field and in shared preferences, and
 * the static query methods read the preferences so other components can check progress without a
 * reference to the service.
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

public class Radio98297_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.galravik.usaclassicrockradio.Radio98297" + ".PlaylistManager.";
	private static final String EXTRA_PREFIX  = "com.galravik.usaclassicrockradio.PlaylistManager.";
	static final String ACTION_LOAD      = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND    = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE      = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED         = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED         = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED         = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR                        = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME               = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS                   = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Set by a successful ACTION_LOAD, read and replaced by ACTION_EXPAND, and written out by
	 * ACTION_SAVE; the getter and setter let other components read or seed it directly.
	 */
	private static Playlist loadedPlaylist = null;
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
	 * intent is accepted however old it is; the one-day default applies only when the extra is
	 * absent.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio98297_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * These checks read the persisted status, so the stored value remains in effect until the next
	 * setStatus call, even after the service object is gone.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = getSavedStatus(context);
		return savedStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = getSavedStatus(context);
		return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = getSavedStatus(context);
		return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns UNKNOWN when no status has been written yet; valueOf needs an exact constant name,
	 * which holds for values written by setStatus because it stores name().
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so volatile
	 * makes the write visible to the running job.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile for the same reason: onStartCommand and onDestroy, on the main thread, cancel
	 * whichever loader or expander the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	public Radio98297_PlaylistManager() {
		super("Radio98297_PlaylistManager");
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so broadcastManager is set before any
		// broadcast is sent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// stop the loader unless we're in the middle of saving the playlist
		if (status != PlaylistStatus.SAVING) {
			// While a save is running, the loader field holds the wrapper that savePlaylist uses,
			// which is why the SAVING check above leaves it alone.
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, not after the queued
			// jobs, so it can stop a long load or expand in progress; the queued cancel intent
			// then does nothing in onHandleIntent.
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
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded first, so isLoadingOrExpanding reports true for the whole
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// if canceled, broadcast error because we're not ready to play
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist is assigned before the broadcast, so receivers can call
						// getLoadedPlaylist as soon as they get it.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// An expand needs a playlist from an earlier load; with none it reports
				// ERROR_EXPANDING with no filename or playlist id.
				Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing, so callers must
					// supply all four arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With a null filename, !"".equals(null) is true, so shouldSave can still be
					// true; savePlaylist then records ERROR_SAVING and broadcasts an error.
					final boolean shouldSave =
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// if canceled, broadcast error because we're not ready to play
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else {
						// build the expanded playlist from the track arrays in the resources
						if (playlist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// The expander is stored in the field before expand runs, so a
								// cancel that arrives during expansion can reach it.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Playlist-level data is copied from the loaded playlist; only
									// the tracks come from the resource arrays.
									expander.creator = playlist.creator;
									expander.info = playlist.info;
									expander.location  = playlist.location;
									expander.image   = playlist.image;
									expandedPlaylist =
										expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// This is checked before the result, so a cancel takes precedence even if
					// expand returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing loadedPlaylist means a later ACTION_SAVE writes the
							// expanded version.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs inside the same request after the expanded broadcast, so
						// the status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (shouldSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// ACTION_CANCEL is handled in onStartCommand
			}
		}
	}
	/**
	 * Returns null unless the file loads without being cancelled or failing and is not stale;
	 * status records which outcome occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// The field is assigned before load so onStartCommand or onDestroy can cancel the read
		// partway through.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before the read, so a slow load does not add to the age.
				// Example: now is 100000000, timestamp is 10000000, so the age is 90000000, which
				// exceeds 86400000, and the playlist is STALE.
				long currentTimeMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				// If the loader was cancelled, status stays LOADING and null is returned;
				// onHandleIntent then detects the cancel.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageInMilliSecs = currentTimeMillis - loader.timestamp;
					// if the playlist is older than the allowed age (or dated in the future), mark it stale and skip it
					if (maxAgeMilliSecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist replaces the loader field; because status is SAVING, onDestroy
			// will not cancel this wrapper.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	/**
	 * The broadcast carries the status from the field, so callers must call setStatus before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private static final String PREFS_NAME    = "com.galravik.usaclassicrockradio.Radio98297.PlaylistManager";
	private static final String PREF_STATUS   = "STATUS";
	/**
	 * The field serves this instance, and the preference serves the static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}
	private void putStatusPref(String key, PlaylistStatus status) {
		// Mode 0 is MODE_PRIVATE, the same file that getSavedStatus reads.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit blocks until the value is written, so static readers see the new status
				// as soon as setStatus returns.
				editor.commit();
			}
		}
	}
}
