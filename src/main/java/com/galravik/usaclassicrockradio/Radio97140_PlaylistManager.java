/*
 * Runs playlist work sent as LOAD, EXPAND, SAVE and CANCEL intents, one intent at a time on the
 * IntentService worker thread. LOAD reads a saved playlist file and can reject it as stale. EXPAND
 * builds a fuller playlist from four string-array resources. SAVE writes the current playlist to a
 * file. Each step records a status through setStatus, which also stores it in shared preferences
 * so the static status helpers work without a service instance. Results go out as local
 * broadcasts, as calls into AudioService and through the static currentPlaylist, which EXPAND and
 * SAVE read and LOAD and EXPAND replace. CANCEL is acted on in onStartCommand before it is queued.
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

public class Radio97140_PlaylistManager extends IntentService {
	/* Status of playlists */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND
	 * checks it before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
	 * rely on it.
	 */
	private LocalBroadcastManager broadcaster;

	public Radio97140_PlaylistManager() {
		super("Radio97140_PlaylistManager");
	}

	/*******************************
	 ************ Actions **********
	 *******************************/

	private static final String PREFIX = "com.galravik.usaclassicrockradio.Radio97140.PlaylistManager.";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.galravik.usaclassicrockradio.PlaylistManager.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";  // Playlist is available
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";  // Cached playlist not available
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist; a LOAD intent
	 * without this extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio97140_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable. On cancel the status is
	 * left as LOADING; on failure it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before load, so the time spent reading the file does not count toward the
				// age.
				long currentMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long ageMillis = currentMillis - loader.timestamp;
				// Example: with the default of 86,400,000 ms, a file saved 90,000,000 ms ago is
				// STALE. A timestamp ahead of the clock gives a negative age and is also STALE. A
				// max age of 0 or less accepts any age.
				if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent stores the playlist in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);

			}
			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND; other I/O errors are reported as
				// ERROR_LOADING.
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
	 * Reads the status last stored by setStatus from the preference file named by PREFIX without
	 * its trailing dot. Returns UNKNOWN when nothing is stored yet. valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(getKeyPrefix().substring(0, getKeyPrefix().length() - 1), 
	                                                           Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains("STATUS")) {
	        String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	        status = PlaylistStatus.valueOf(statusName);
	    }
	    return status;
	}
	
	public static String getKeyPrefix() {
	    return PREFIX;
	}
	

	/**
	 * Replaces the playlist that later EXPAND and SAVE intents act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*******************************
	 *********** Save action *******
	 *******************************/
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends as ERROR_SAVING with an error
		// broadcast, and nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set here as well as in the SAVE branch because the save after EXPAND comes straight
		// here. While this status holds, onDestroy leaves the loader running.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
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

	/**
	 * Every status change passes through here, so the field and the stored preference stay equal.
	 * It must run before broadcastError, which sends the current status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_PLAYLIST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(msg);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		// Uses the same preference file name as readStatus. commit writes synchronously, so a
		// readStatus call made after setStatus returns sees the new value.
		SharedPreferences prefs = getSharedPreferences(getKeyPrefix().substring(0, getKeyPrefix().length() - 1), 
		                                               Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Both ids are optional. LOAD and SAVE errors pass a filename, EXPAND errors pass a playlist
	 * id, and a null value leaves its extra off the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(msg);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * 
	 * @return true if in the process of expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * 
	 * @return true if in the process of loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Like the other status checks, this reads the stored status, so any component can call it
		// without holding a service instance.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * 
	 * @return true if in the process of saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	    // Unfinished loader and expander work is cancelled when the service is torn down. The
	    // loader is left alone during SAVING, but the expander is cancelled in any status.
	    if (status != PlaylistStatus.SAVING) { // can't cancel save operation
            if (loader != null && (loader.isPending() || loader.isRunning())) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
	    }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 86,400,000 ms default applies only when the extra is absent;
				// createLoadIntent always supplies 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // 24 hours
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading, so a CANCEL that arrived mid-load is reported as
				// CANCELLED_LOADING instead of a load result.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so receivers can fetch it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						msg.putExtra(EXTRA_FILENAME, filename);
						msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(msg);
					}
				}
				else {
					Intent msg = new Intent();
					msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
					msg.putExtra(EXTRA_STATUS, status.name());
					msg.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(msg);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever currentPlaylist holds, so a LOAD or setCurrentPlaylist
				// has to come first; without one the intent ends as ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Each of the four ids must name a string-array resource; getStringArray throws
				// Resources.NotFoundException for the default of 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes the empty check, so a save is attempted and
				// savePlaylist then records ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && 
								              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expanded = null;
				// A cancel that arrived before this point skips expansion.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
                            String[] urls = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Copies the source playlist's details so the expanded playlist keeps
                            // them.
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.genre = playlist.genre;
                            expander.website = playlist.website;
                            // Runs on the worker thread and can be cancelled from onStartCommand
                            // or onDestroy; the check below catches that.
                            expanded = expander.expand(urls, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					// The order is: status, then AudioService, then currentPlaylist and the
					// broadcast, then the optional save, which sends its own SAVED or error
					// broadcast.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expanded);


					if (expanded != null) {
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						msg.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(msg);
					}
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				}
				else { 
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever LOAD, EXPAND or setCurrentPlaylist last stored.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing.  Handled in Service.onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while onHandleIntent takes queued
		// intents in turn on the worker thread. Cancelling here therefore takes effect while a
		// task is still running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
