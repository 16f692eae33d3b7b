/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request sets a PlaylistStatus that is
 * kept in a volatile field and also committed to SharedPreferences, so the static helpers can
 * query progress from any component without a service instance. A loaded or expanded Playlist is
 * put in a static field before its broadcast goes out, so receivers fetch it with
 * getCurrentPlaylist. A cancel request is caught on the main thread in onStartCommand and flags
 * the running loader or expander through shared volatile fields.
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
 * Manages loading, expanding and saving a user's playlist.
 * Runs in a background IntentService.
 * Broadcasts if the playlist was loaded OK or if there was an error.
 */
public class Radio98301_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.galravik.usaclassicrockradio.Radio98301.PlaylistManager.";
	
	/**
	 * Returns the prefix shared by every action and broadcast name declared below.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Set in onCreate and used by every broadcast; LocalBroadcastManager delivers only within this
	 * app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// IntentService actions:
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcast actions:
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	
	// Intent extras:
	private static final String EXTRA_PREFIX = "com.galravik.usaclassicrockradio.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; // Broadcast extra.
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Maximum playlist age in milliseconds; 0 or less turns the age check in loadPlaylist off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// SharedPreferences:
	private static final String PLAYLIST_MANAGER_PREFS = "com.galravik.usaclassicrockradio.Radio98301.PlaylistManager";
	/**
	 * Key under which setStatus stores the status enum's name and readStatus reads it back.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Shared by the worker thread and any caller of getCurrentPlaylist; replaced after a
	 * successful load or expand, and read as the input to expand and save.
	 */
	private static Playlist currentPlaylist;
	
	// Can be changed by the background thread:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request in onStartCommand and checked by the worker after
	 * a load and before an expand; volatile so that write is seen across threads.
	 */
	private volatile boolean cancelled;
	// Lower-level classes created by the background thread:
	private volatile Playlist.PlaylistLoader playlistIo;
	/**
	 * Both fields are replaced by the worker for each load or save (playlistIo) and expand
	 * (expander), and are read on the main thread by onStartCommand and onDestroy to stop work in
	 * progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	public Radio98301_PlaylistManager() {
		super("Radio98301_PlaylistManager");
	}
	
	// ============================================================
	//  Static factory methods to create intents for this service
	// ============================================================
	
	static Intent createLoadIntent(Context ctx, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio98301_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		// 0 means ignore max_age:
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Read the current status from SharedPreferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Like the two helpers below, reads the committed status rather than the service field, so it
	 * answers from any context even when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		boolean yes = false;
		PlaylistStatus status = Radio98301_PlaylistManager.readStatus(ctx);
		if (status == PlaylistStatus.EXPANDING) {
			yes = true;
		}
		return yes;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		boolean yes = false;
		PlaylistStatus status = Radio98301_PlaylistManager.readStatus(ctx);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			yes = true;
		}
		return yes;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		boolean yes = false;
		PlaylistStatus status = Radio98301_PlaylistManager.readStatus(ctx);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			yes = true;
		}
		return yes;
	}
	
	// ============================================================
	//  Service Lifecycle
	// ============================================================
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before any intent is handled, since every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to run; otherwise a loader that is pending or running is
		// marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistIo != null) && (playlistIo.isPending() || playlistIo.isRunning())) {
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
	    // The expander is cancelled whatever the status.
	    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
	        expander.cancel();
	    }
		super.onDestroy();
	}
	
	// ============================================================
	//  Implement IS specific helper methods
	// ============================================================
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Executed in a background IS helper thread.
		if (intent != null) {
			// Requests arrive here one at a time in the order they were started, so a load, expand
			// and save queued in that order never overlap.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action) == true) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent supplies 0, so the one-day default of 86400000 ms applies only
				// to load intents that lack the extra.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					// Don't attempt to read from an empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Loads the playlist from the file.
					Playlist currentPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancellation signals wins over the load result, even if a
					// playlist was read, so nothing is published after a cancel.
					if (cancelled == true || (playlistIo != null && playlistIo.isCancelled() == true) || 
						(expander != null && expander.isCancelled() == true)) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result carries whatever status loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, in the not-loaded broadcast.
						if (currentPlaylist != null) {
							// Broadcast that a playlist has loaded. Listeners will want to fetch the current playlist with getCurrentPlaylist().
							if (currentPlaylist != null) {
								Intent loadedBroadcast = new Intent();
								loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The local variable shadows the static field, so the class name
								// is needed to publish it; it is set before sending so receivers
								// see the new playlist.
								Radio98301_PlaylistManager.currentPlaylist = currentPlaylist;
								loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
								loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
								broadcastManager.sendBroadcast(loadedBroadcast);
							}
						} else {
							// Oops, playlist wasn't loaded. Should be in a failed state. Inform everyone.
							Intent notLoadedBroadcast = new Intent();
							notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
							notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedBroadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action) == true) {
				setStatus(PlaylistStatus.EXPANDING);
				String originalPlaylistId = null;
				// Expansion works on whatever the last load or expand published; with none, it
				// fails with ERROR_EXPANDING and no ids.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					originalPlaylistId = oldPlaylist.id;
					Playlist newPlaylist = null;
					// Expand the current playlist, which is expected to be loaded already.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the flag is set and the filename is not empty; a
					// missing filename is null, passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before this point skips the expansion entirely.
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else {
						if (oldPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// Expand the playlist, then publish it to the rest of the app.
								expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Transfer details from the old playlist to the expanded playlist before generating.
									expander.stationName = oldPlaylist.stationName;
									expander.streamUrl = oldPlaylist.streamUrl;
									expander.genre = oldPlaylist.genre;
									expander.country = oldPlaylist.country;
									// newPlaylist stays null when resources or the expander were
									// unavailable, which leads to ERROR_EXPANDING below.
									newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								} // if (expander != null)
							} // if (resources != null) {
						} // if (oldPlaylist != null) {
					}
					// Cancellation is checked before the result, so a cancelled expand reports
					// CANCELLED_EXPANDING with the original id even if a playlist was built.
					if (expander != null && expander.isCancelled() == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(newPlaylist);
						// Broadcast that a playlist has expanded. Listeners will want to fetch the current playlist with getCurrentPlaylist().
						if (newPlaylist != null) {
							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(expandedBroadcast);
						}
						// The save then moves the status from EXPANDED to SAVED or ERROR_SAVING
						// and sends its own broadcast.
						if (saveAfterExpanding == true) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					// There was no playlist object. There was an error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action) == true) {
				// savePlaylist sets SAVING again and stores the static playlist, so a save queued
				// after a load or expand writes that result.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action) == true) {
				// Handled in onStartCommand.
			}
		} // if (intent != null)
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// onStartCommand runs on the main thread as soon as the intent arrives, while the
            	// worker may still be busy, so cancellation is applied here rather than in
            	// onHandleIntent.
            	cancelled = true;
        		if (playlistIo != null) {
        			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
        		// Stopping the service brings on onDestroy, which cancels the loader and expander
        		// again under its SAVING rule.
        		this.stopSelf();
            }
        }
        // The cancel intent is still queued by IntentService; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

	// ============================================================
	//  Background (interruptible) playlist methods
	// ============================================================
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {
		Playlist pl = null;
		// Kept in the field so a cancel can set its state while load runs.
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {
			try {
				// Taken before load starts, so the age is measured from the request time.
				final long loadedAt = System.currentTimeMillis();
				playlistIo.load(this, playlistFile);
				// The file is read only if the loader ended neither cancelled nor failed. Otherwise
				// pl stays null.
				if (playlistIo.isCancelled() == false && playlistIo.hasFailed() == false) {
					if (maxAgeMillisecs > 0) {
						// Example with a limit of 86400000: a timestamp 90000000 ms before
						// loadedAt gives age 90000000, above the limit, so STALE; a timestamp
						// after loadedAt gives a negative age, also STALE.
						long age = loadedAt - playlistIo.timestamp;
						if (age < 0 || age > maxAgeMillisecs) {
							// Don't bother reading the playlist file. It's too old!
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					pl = playlistIo.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent publishes it and
					// broadcasts.
					AudioService.onPlaylistLoaded(pl);
				} else if (playlistIo.hasFailed() == true) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so this catch must come before the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and reports ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field; onDestroy leaves it alone while the status is SAVING.
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo != null) {
				try {
					playlistIo.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			} // if (playlistIo != null) {
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// ============================================================
	//  Methods that interact with SharedPreferences
	// ============================================================
	private void setStatus(PlaylistStatus status) {
		// The field feeds EXTRA_STATUS in broadcasts and onDestroy's check; the stored copy serves
		// readStatus.
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String spKey, PlaylistStatus spValue) {
		SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(spKey, spValue.name());
				// commit writes synchronously, so the status is stored before setStatus returns
				// and before the next broadcast.
				spe.commit();
			}
		}
	}
	
	// ============================================================
	//  Methods that send broadcasts
	// ============================================================
	private void broadcastPlaylistSaved(String filename) {
		final Intent savedBroadcast = new Intent();
		savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		savedBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedBroadcast);
	}
	
	/**
	 * EXTRA_STATUS comes from the current field, so callers set the failure status first; filename
	 * and id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorBroadcast);
	}
	
} // class Radio98301_PlaylistManager
