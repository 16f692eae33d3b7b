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
 * A service that loads, expands and saves Playlists on a background
 * thread.
 */
public class Radio97150_PlaylistManager extends IntentService {
	// Intent actions and extra strings:
	private static final String ACTION_LOAD = "com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.action.LOAD";
	/**
	 * Only ACTION_LOAD has a factory here (newLoadIntent); the other actions are private, so
	 * intents for them are built inside this class.
	 */
	private static final String ACTION_EXPAND = "com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.action.CANCEL";
	/**
	 * EXTRA_ keys lack the "Radio97150." segment that the ACTION_ and RESULT_ strings carry, so
	 * getPrefix() matches actions and results but not extras.
	 */
	public static final String EXTRA_FILENAME = "com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID";
	
	// Name of the SharedPreferences file:
	private static final String PREFS = "com.galravik.usaclassicrockradio.Radio97150.PlaylistManager";	
	
	// Broadcast action strings and extra keys:
	private static final String RESULT_PLAYLIST_LOADED = "com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String RESULT_PLAYLIST_NOT_LOADED = "com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String RESULT_PLAYLIST_EXPANDED = "com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String RESULT_PLAYLIST_SAVED = "com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String RESULT_ERROR = "com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so the Playlist outlives each service instance and is shared with any caller of
	 * getCurrentPlaylist() in the same process.
	 */
	private static Playlist currentPlaylist = null;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent.
	 * Only ever set to true, so every later intent handled by this instance is treated as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Read by onDestroy on the main thread while the worker thread updates it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio97150_PlaylistManager() {
		super("Radio97150_PlaylistManager");
	}
	
	/**
	 * readStatus():  should only be used by classes that are responsible for monitoring
	 * the progress of the PlaylistManager.  Don't want to create instances of the
	 * PlaylistManager just to check its status.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// Set default to UNKNOWN for the status not yet having been
		// saved:
		PlaylistStatus statusFromFile = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = 
			cw.getSharedPreferences(Radio97150_PlaylistManager.PREFS, Context.MODE_PRIVATE);
		// valueOf() throws IllegalArgumentException if the stored name is no longer a
		// PlaylistStatus constant, so renaming a constant breaks reading an older stored value.
		if (settings != null && settings.contains("STATUS")) {
			statusFromFile = PlaylistStatus.valueOf(
				settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return statusFromFile;
	}	
	
	static Playlist getCurrentPlaylist() {
		return Radio97150_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio97150_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * newLoadIntent(): Creates an Intent for loading a Playlist.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		// A maximum age of 0 disables the check for stale Playlists:
		Intent intent = new Intent(Radio97150_PlaylistManager.ACTION_LOAD, null, context,
			Radio97150_PlaylistManager.class);
		intent.putExtra(Radio97150_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio97150_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Matches the ACTION_ and RESULT_ strings, which all begin
	 * "com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.".
	 */
	public static String getPrefix() {
		return "com.galravik.usaclassicrockradio.Radio97150." +
			"PlaylistManager."; 
	}
	
	/**
	 * Every status change is written through to SharedPreferences, so readStatus() and the is...()
	 * helpers reflect it without a service instance.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		// Save the status in the SharedPreferences file so other activities/services 
		// can retrieve it by calling Radio97150_PlaylistManager.readStatus():
		this.saveStatus("STATUS", status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any ongoing tasks.
		// If status is SAVING, the PlaylistLoader is writing
		// a file, so don't start a cancelation.
		if (this.status != PlaylistStatus.SAVING &&
			loader != null && 
		   (loader.isPending() || loader.isRunning()) ) {
			// The loader is cancelled by setting its state directly. Progress is then checked
			// through isCancelled() in onHandleIntent and loadPlaylist.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		// =========================================================================
		// ACTION_LOAD:
		if (ACTION_LOAD.equals(action)) {
			// Set before any file I/O so monitors calling isLoadingOrExpanding() see LOADING for
			// the whole load.
			this.setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default maximum age is one day:
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
				86400000L);
			
			// Without a file name there is nothing to load:
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				// filename may be null here; broadcastError omits a null EXTRA_FILENAME.
				this.broadcastError(filename, null);
				return;
			}
			
			// Load the requested Playlist:
			Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
			
			// Abort processing if canceled:
			if (this.cancelled || 
				(loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
			}
			else {
				// If the Playlist has been loaded, move it to the
				// currentPlaylist variable and broadcast to notify
				// any waiting classes:
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						final Intent resultIntent = new Intent();
						resultIntent.setAction(Radio97150_PlaylistManager.RESULT_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so receivers calling getCurrentPlaylist() get the
						// new Playlist.
						Radio97150_PlaylistManager.currentPlaylist = loadedPlaylist;
						resultIntent.putExtra(Radio97150_PlaylistManager.EXTRA_FILENAME, filename);
						resultIntent.putExtra(Radio97150_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(resultIntent);
					}
				}
				else {
					// The Playlist wasn't loaded:
					Intent resultIntent = new Intent();
					resultIntent.setAction(Radio97150_PlaylistManager.RESULT_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
					resultIntent.putExtra(Radio97150_PlaylistManager.EXTRA_STATUS, this.status.name());
					resultIntent.putExtra(Radio97150_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(resultIntent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// Read once; later writes to currentPlaylist don't change which Playlist this intent
			// expands.
			final Playlist playlistToExpand = Radio97150_PlaylistManager.currentPlaylist;
			if (playlistToExpand == null) {
				// There is no Playlist to expand:
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			final String playlistId = playlistToExpand.id;
			Playlist expandedPlaylist = null;
			String filename = null;
			boolean saveExpandedPlaylist = false;

			// Get the resources that supply the tracks to use for
			// expansion:
			int tracksArrayResId = intent.getIntExtra(
				Radio97150_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			int titlesArrayResId = intent.getIntExtra(
				Radio97150_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			int descriptionsArrayResId = intent.getIntExtra(
				Radio97150_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesArrayResId = intent.getIntExtra(
				Radio97150_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String[] tracks = null;
			String[] titles = null;
			String[] descriptions = null;
			String[] trackTypes = null;
			
			// If the file name to use for the expanded Playlist is not 
			// empty, the caller may want it to be saved to a file:
			filename = intent.getStringExtra(EXTRA_FILENAME);
			if (!"".equals(filename)) {
				// If true, the Playlist will be saved to file
				// under filename:
				saveExpandedPlaylist = 
					intent.getBooleanExtra(
						Radio97150_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			else {
				saveExpandedPlaylist = false;
			}
			
			// Only expand if the process hasn't been canceled:
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistToExpand.id);
			}
			else {
				// Make sure everything is OK and the Playlist has been
				// initialized:
				if (playlistToExpand != null) {
					Resources res = this.getResources();
					if (res != null) {
						// Stored in the field before the long work so onStartCommand and onDestroy
						// can cancel this expander.
						this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, 
							playlistToExpand.name);
						if (this.expander != null) {
							// Tracks for the expansion come from string-array
							// resources:
							tracks = res.getStringArray(tracksArrayResId);
							titles = res.getStringArray(titlesArrayResId);
							descriptions = res.getStringArray(descriptionsArrayResId);
							trackTypes = res.getStringArray(trackTypesArrayResId);
							
							expander.title = playlistToExpand.title;
							expander.category = playlistToExpand.category;
							expander.description = playlistToExpand.description;
							expander.artwork = playlistToExpand.artwork;
							// The expanded Playlist will have the same metadata as the original:
							expandedPlaylist = 
								this.expander.expand(tracks, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			
			// If the process was canceled before completion,
			// broadcast the cancelation after setting the status
			// and returning:
			if (this.expander != null && this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			}
			else {
				if (expandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// Pass the expanded Playlist to the AudioService:
					AudioService.onPlaylistExpanded(expandedPlaylist);
				}
				else {
					// Nothing was expanded: expandedPlaylist is NULL.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
					// After sending the error Intent, exit this method:
					return;
				}
			}
			
			if (expandedPlaylist != null) {
				Intent resultIntent = new Intent();
				resultIntent.setAction(Radio97150_PlaylistManager.RESULT_PLAYLIST_EXPANDED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before broadcasting so receivers see the expanded Playlist. The save
				// below then writes this expanded Playlist.
				Radio97150_PlaylistManager.currentPlaylist = expandedPlaylist;
				resultIntent.putExtra(
					Radio97150_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcaster.sendBroadcast(resultIntent);
			}
			
			// A save here moves the status on from EXPANDED to SAVED or ERROR_SAVING and sends its
			// own broadcast.
			if (saveExpandedPlaylist) {
				this.savePlaylist(expandedPlaylist, filename);
			}
		}	
		else if (ACTION_SAVE.equals(action)) {
			// Set even if savePlaylist then rejects the input. While SAVING, onDestroy leaves the
			// loader uncancelled.
			this.setStatus(PlaylistStatus.SAVING);
			// Take a reference to the currentPlaylist here and
			// pass it to the savePlaylist method:
			final Playlist playlist = Radio97150_PlaylistManager.currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Save contents of the Playlist to 
			// file:
			this.savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelation is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents for one worker thread, while onStartCommand runs on the
		// main thread, so a cancel takes effect during a running job. The CANCEL intent is still
		// queued and ignored by onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		
		// Allow the superclass to perform whatever it needs to do
		// with the startId:
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * loadPlaylist(): Loads the Playlist stored in the given file. If maxAge
	 * is greater than 0 and the file is older than maxAge, no Playlist is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Get a time reading so we can calculate
				// the age of the file:
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
								
				if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
					// The Playlist has been successfully loaded,
					// so check its age:
					long fileAge = now - this.loader.timestamp;
					// Example with maxAge 86400000 and a timestamp 25 h old: fileAge 90000000 >
					// maxAge, so STALE. A timestamp in the future (fileAge < 0) also counts as
					// stale.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						// Don't load the Playlist because it's stale:
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.loader.getPlaylist(Radio97150_PlaylistManager.this);
						this.setStatus(PlaylistStatus.FRESH);
						// Send the loaded Playlist to the AudioService:
						AudioService.onPlaylistLoaded(playlist);

					}
				}
				else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e1) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e2) {
				e2.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * savePlaylist(): Saves the Playlist to the given file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null Playlist, null filename or empty filename skips the save and ends in ERROR_SAVING
		// with an error broadcast.
		if (!(playlist == null || filename == null || "".equals(filename))) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces any loading loader, so later cancels target this saver.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(Radio97150_PlaylistManager.this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast the error to anyone waiting:
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(Radio97150_PlaylistManager.RESULT_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(Radio97150_PlaylistManager.EXTRA_FILENAME, filename);
		
		this.broadcaster.sendBroadcast(resultIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction(Radio97150_PlaylistManager.RESULT_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(Radio97150_PlaylistManager.EXTRA_STATUS, this.status.name());
		
		// Broadcast the name of the file involved:
		if (filename != null) {
			resultIntent.putExtra(Radio97150_PlaylistManager.EXTRA_FILENAME, filename);
		}
		// Broadcast the ID of the Playlist involved:
		if (playlistId != null) {
			resultIntent.putExtra(Radio97150_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcaster.sendBroadcast(resultIntent);
	}
	
	/**
	 * saveStatus(): Saves the status under the given key in SharedPreferences.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = 
			this.getSharedPreferences(Radio97150_PlaylistManager.PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the stored status is current once setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = 
			Radio97150_PlaylistManager.readStatus(cw);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = 
			Radio97150_PlaylistManager.readStatus(cw);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		final PlaylistStatus status = 
			Radio97150_PlaylistManager.readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}	
}
