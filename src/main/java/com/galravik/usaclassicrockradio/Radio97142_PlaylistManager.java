package com.galravik.usaclassicrockradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs one intent at a time on a worker thread, while onStartCommand and onDestroy
 * run on the main thread. The status, loader, expander and cancelled fields are shared between
 * those threads, so they are volatile. The status is also stored in SharedPreferences so other
 * components can read it through the static queries.
 */
public class Radio97142_PlaylistManager extends IntentService {
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private static Playlist loadedPlaylist;
	
	// this is the public intent used by other components to expand a playlist:
	static final String ACTION_EXPAND = 
			Radio97142_PlaylistManager.getPrefix() + "action.EXPAND";
	
	// this is the public intent used by other components to load a playlist:
	static final String ACTION_LOAD = 
			Radio97142_PlaylistManager.getPrefix() + "action.LOAD";
	
	// this is the public intent used by other components to save a playlist
	// to the file system:
	static final String ACTION_SAVE = 
			Radio97142_PlaylistManager.getPrefix() + "action.SAVE";
	
	// this is the public intent used by other components to cancel loading,
	// expanding, or saving a playlist:
	static final String ACTION_CANCEL = 
			Radio97142_PlaylistManager.getPrefix() + "action.CANCEL";
	
	// this is the public broadcast used by other components to notify them
	// that a playlist has been loaded into memory
	static final String BROADCAST_PLAYLIST_LOADED = 
			Radio97142_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	
	// this is the public broadcast used by other components to notify them
	// that the loading of a playlist has failed
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			Radio97142_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	// this is the public broadcast used by other components to notify them
	// that a playlist has been saved to the file system
	static final String BROADCAST_PLAYLIST_SAVED = 
			Radio97142_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// this is the public broadcast used by other components to notify them
	// that a playlist has been expanded
	static final String BROADCAST_PLAYLIST_EXPANDED = 
			Radio97142_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
		
	// this is one of the public broadcasts used by other components to notify them
	// of a serious error (e.g. playlist loading error)
	static final String BROADCAST_ERROR = 
			Radio97142_PlaylistManager.getPrefix() + "broadcast.ERROR";

	// an intent extra to be sent with the PlaylistManager.XXX intents
	// for storing the name of the playlist file
	private static final String EXTRA_FILENAME =
			"com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME";
	
	// an intent extra to be sent with the PlaylistManager.XXX intents
	// for storing the maximum age of the playlist file in millisecs
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// an intent extra to be sent with the PlaylistManager.XXX intents
	// for storing the id of the playlist
	static final String EXTRA_PLAYLIST_ID = 
			"com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID";
	
	// an intent extra to be sent with the PlaylistManager.XXX intents
	// for storing the status of the playlist
	static final String EXTRA_STATUS = 
			"com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS";
	
	// an intent extra to be sent with the PlaylistManager.XXX intents
	// for storing the resource id of the files array 
	// to be used during playlist expansion
	private static final String EXTRA_FILES_RES_ID = 
			"com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID";
	
	// an intent extra to be sent with the PlaylistManager.XXX intents
	// for storing the resource id of the track titles array 
	// to be used during playlist expansion
	private static final String EXTRA_TITLES_RES_ID = 
			"com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID";
	
	// an intent extra to be sent with the PlaylistManager.XXX intents
	// for storing the resource id of the track descriptions array 
	// to be used during playlist expansion
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// an intent extra to be sent with the PlaylistManager.XXX intents
	// for storing the resource id of the track types array 
	// to be used during playlist expansion
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// an intent extra to be sent with the PlaylistManager.XXX intents
	// for to indicate if a playlist should be saved to the file system after expanding
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Creates an intent that asks this service to LOAD a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio97142_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// 0 makes loadPlaylist accept a file of any age. The 86,400,000 default in onHandleIntent
		// applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 24-hours == 86,400,000
		
		return intent;
	}
	
	/**
	 * Loads a playlist file from the filesystem
	 * 
	 * @param filename the name of the playlist file
	 * @param maxAgeMilliSeconds the maximum accepted age of the file; 0 or less accepts any age
	 * @return a Playlist object resulting from the file parsing, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) 
			return result;
		
		try {
			
			long currentDateTime = System.currentTimeMillis();
			
			// load the playlist file from the filesystem
			loader.load(this, filename);
			
			// stop if loading was cancelled or failed
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return result;

			// The clock is read before the load, so the age is measured from the start of the
			// request. A file timestamp in the future gives a negative age, which counts as stale
			// when a limit is set. Example: with a limit of 86,400,000, a file modified 90,000,000
			// ms earlier is STALE.
			long playlistAge = currentDateTime - loader.timestamp;
			
			if (maxAgeMilliSeconds > 0) {
				if (playlistAge < 0 || playlistAge > maxAgeMilliSeconds) {
					// it's not usable if it's older than the maxAgeMilliSeconds
					setStatus(PlaylistStatus.STALE);
					return result;
				}
			}
			
			// parses the playlist file and
			// returns a Playlist object
			result = loader.getPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(result);
			
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 
		
		return result;
	}
	
	/**
	 * Queries the stored status of the PlaylistManager
	 * 
	 * @param context an instance of a Context or one of its subclasses (e.g. an Activity)
	 * @return the status of the PlaylistManager
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		// If no status was ever stored, the result is UNKNOWN. A stored string that names no
		// PlaylistStatus constant makes valueOf throw.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// This preferences file name must match the one in saveStatus. Otherwise other components
		// read a status this service never writes.
		SharedPreferences prefs = 
				context.getSharedPreferences("com.galravik.usaclassicrockradio.Radio97142.PlaylistManager", 
											 Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
			result = 
			PlaylistStatus.valueOf(prefs.getString("STATUS", 
												   PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	public static String getPrefix() {
		return "com.galravik.usaclassicrockradio.Radio97142.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist, a null filename or an empty filename is reported as a save error
		// without touching the file system.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// This reuses the loader field, so onDestroy and a cancel act on the save as well.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) return;
		
		try {
			
			// save the playlist file to the filesystem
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
	 * Keeps the in-memory copy and the stored copy in step. broadcastError and onDestroy read the
	 * field. Other components read the stored value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status; // for easy reference
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	// use this method to stash values in SharedPreferences
	private void saveStatus(String key,
							PlaylistStatus g) {
		
		SharedPreferences prefs = 
				getSharedPreferences("com.galravik.usaclassicrockradio.Radio97142.PlaylistManager", 
						             Context.MODE_PRIVATE);
			
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				
				editor.putString(key, g.name());
				
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent errorIntent = new Intent();
		
		errorIntent.setAction(BROADCAST_ERROR);
		
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The broadcast carries whatever status was set last, so callers must call setStatus
		// before broadcastError.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) 
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null) 
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus result = getStatus(context);
		
		return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus result = getStatus(context);
		
		return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Creates a PlaylistManager with the specified name
	 */
	public Radio97142_PlaylistManager() {
		super("Radio97142_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// stop a load or parse that is still in progress, unless we are saving
		if (status != PlaylistStatus.SAVING && 
			loader != null && 
		   (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && 
		   (expander.isPending() || 
			expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			// LOADING is stored before any work, so isLoadingOrExpanding reports true for the
			// whole request.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// The 24-hour default applies only when the extra is missing. createLoadIntent always
			// sends 0, which accepts any age.
			long possibleMaxAgeMilliSeconds = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist p = loadPlaylist(filename, possibleMaxAgeMilliSeconds);
			
			// A cancel can arrive through onStartCommand while loadPlaylist is running, so it is
			// checked after the load. Once set, cancelled stays true for this service instance.
			if (cancelled || 
				loader != null && loader.isCancelled() || 
				this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The status extra holds the reason set by loadPlaylist (STALE, NOT_FOUND or
			// ERROR_LOADING).
			if (p == null) {
				
				Intent i = new Intent();
				
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				
				i.addCategory(Intent.CATEGORY_DEFAULT);
				
				i.putExtra(EXTRA_STATUS, status.name());
				
				i.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(i);
				
				return;
			}
			
			if (p == null) 
				return;
			
			Intent i = new Intent();
			
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			
			i.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The playlist is stored before the broadcast, so receivers that call
			// getLoadedPlaylist see the new one.
			loadedPlaylist = p;
			
			i.putExtra(EXTRA_FILENAME, filename);
			
			i.putExtra(EXTRA_PLAYLIST_ID, p.id);
			
			broadcastManager.sendBroadcast(i);
			
			return;
		}
		else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = loadedPlaylist;
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = playlist.id;
			
			// All four resource ids must be supplied. 0 is not a valid resource id, and
			// getStringArray throws for it.
			int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID,
					0);
			
			int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 
					0);

			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			
			int typesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Saving needs both the flag and a non-empty filename. A null filename passes this
			// test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = 
					!"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
										   false);
			
			Playlist newPlaylist = null;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			}
			else if (playlist != null) {
				
				Resources resources = getResources();
				
				if (resources != null) {

					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					
					if (expander != null) {
						
						String[] audioUrls = resources.getStringArray(filesResId);
						
						String[] titles = resources.getStringArray(titlesResId);
						
						String[] descriptions = resources.getStringArray(descriptionsResId);
						
						String[] types = resources.getStringArray(typesResId);
						
						// copy the source playlist's settings onto the expander
						expander.author = playlist.author;
						expander.description = playlist.description;
						expander.genre = playlist.genre;
						expander.website = playlist.website;
						
						newPlaylist = expander.expand(
										audioUrls, 
										titles,  
										descriptions,  
										types).build();
					}
				}
			}
			
			// The expander may have been cancelled from the main thread during expand, so its
			// result is discarded in that case.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (newPlaylist != null) {
				
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService receives the expanded playlist. loadedPlaylist is replaced by the
				// expanded one just below.
				AudioService.onPlaylistExpanded(newPlaylist);
				
				if (newPlaylist != null) {
					
					Intent i = new Intent();
					
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The playlist is replaced before the broadcast, so receivers that call
					// getLoadedPlaylist get the expanded playlist.
					loadedPlaylist = newPlaylist;
					
					i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					
					broadcastManager.sendBroadcast(i);
				}
				
				// The save runs after the EXPANDED broadcast. The final stored status then becomes
				// SAVED or ERROR_SAVING, not EXPANDED.
				if (saveAfterExpanding)
					savePlaylist(newPlaylist, filename);
				
				return;
			}
			
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			
			broadcastError(null, playlistId);
			
			return;
		}
		else if (ACTION_SAVE.equals(action)) {
			
			// savePlaylist replaces this with ERROR_SAVING when no playlist is loaded or no
			// filename was given.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			
			return;
		}
		else if (ACTION_CANCEL.equals(action)) {
			
			// The cancel work already happened in onStartCommand, so nothing is left to do when
			// this intent comes off the queue.
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, 
							  int flags, 
							  int startId) {
		
		// onStartCommand runs on the main thread before the intent is queued. A cancel therefore
		// reaches the running load or expand at once, instead of waiting behind it.
		if (intent != null && 
			ACTION_CANCEL.equals(intent.getAction())) {
			
			cancelled = true;
			
			if (loader != null) 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (expander != null) 
				expander.cancel();
			
			// Stopping the service makes onDestroy run, and onDestroy cancels any loader or
			// expander work that is still active.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
