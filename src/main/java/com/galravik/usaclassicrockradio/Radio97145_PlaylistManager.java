/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * using Playlist.PlaylistLoader to read and write files and Playlist.PlaylistExpander to grow a
 * playlist from string-array resources. Every step goes through setStatus, which keeps the status
 * in a field for broadcasts and in SharedPreferences so the static helpers can query it from other
 * components. Results go out as local broadcasts, and a loaded or expanded playlist is also passed
 * to AudioService and kept in a static field that later expand and save requests use. Cancel
 * requests arrive in onStartCommand on the main thread and set flags that the worker thread checks
 * through the volatile fields.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 **/
public class Radio97145_PlaylistManager extends IntentService {
	// Actions
    public static String getActionPrefix() {
	    // Action and broadcast names are built from this prefix, while the extra keys spell out
	    // their own prefix in full.
	    return "com.galravik.usaclassicrockradio.Radio97145.PlaylistManager.";
    };
	/**
	 * onHandleIntent dispatches on these actions; ACTION_CANCEL is also checked in onStartCommand,
	 * so it takes effect while an earlier intent is still being handled.
	 */
	final private static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	final private static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	final private static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	final private static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	// Parameters and broadcast data
	final static String EXTRA_FILENAME = "com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME";
	/**
	 * Carried by the loaded, expanded and error broadcasts so receivers can tell which playlist
	 * was affected.
	 */
	final static String EXTRA_PLAYLIST_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Read as a long; when the extra is absent onHandleIntent uses a one-day default, and 0 turns
	 * the age check off.
	 */
	final static String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of the string arrays used for expansion; a missing extra reads as 0.
	 */
	final private static String EXTRA_FILES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID";
	final private static String EXTRA_TITLES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID";
	final private static String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final private static String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean extra; it only counts when the filename extra is not an empty string.
	 */
	final private static String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds PlaylistStatus.name() on error and not-loaded broadcasts so receivers can tell
	 * failures apart.
	 */
	final private static String EXTRA_STATUS = "com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS";
	final private static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	final private static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	final private static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	final private static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	final private static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	// Storage keys
	final private static String PREFERENCE_FILE = "com.galravik.usaclassicrockradio.Radio97145.PlaylistManager";
	/**
	 * Key inside PREFERENCE_FILE that holds the enum name written by storeStatus and read by
	 * readStatus.
	 */
	final private static String PREFERENCE_STATUS = "STATUS";
	// Utilities
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	// State
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service run; a successful load or expand sets it, and expand
	 * and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request on the main thread and read by the worker thread when a load or
	 * expansion finishes.
	 */
	private volatile boolean cancelled;

	public Radio97145_PlaylistManager() {
		// Names the worker thread that onHandleIntent runs on.
		super("Radio97145_PlaylistManager");
	}
	
	
	
	/**
	 * Returns null on cancel, loader failure, staleness or an exception. Only the FRESH path hands
	 * the playlist to AudioService. Cancel leaves the status unchanged (still LOADING when called
	 * from onHandleIntent); a loader failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		 Playlist playlist = null;
		 // Kept in the field, not a local, so a cancel request or onDestroy can mark this loader
		 // as cancelled while it runs.
		 loader = new Playlist.PlaylistLoader();
		 
		 if(loader != null) {
			 try {
				 long start = System.currentTimeMillis();
				 
				 // Load the playlist into memory
				 loader.load(this, filename);
				 
				 // The failure status is written before the early return; a cancelled loader
				 // returns without changing the status.
				 if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				 if((loader.isCancelled()) || (loader.hasFailed()) ) return playlist;
				 
				 // Example: start 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
				 // which passes the one-day default of 86,400,000. A negative age (file time ahead
				 // of the clock) also counts as stale. A maxAge of 0 or less skips the check.
				 long age = start - loader.timestamp;
				 if((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					 setStatus(PlaylistStatus.STALE);
					 return playlist;
				 }
					 
				 // Build playlist
				 playlist = loader.getPlaylist(this);
				 
				 // Hand the playlist to the audio service
				 setStatus(PlaylistStatus.FRESH);
				 // AudioService gets the playlist here, before onHandleIntent sends the loaded
				 // broadcast.
				 AudioService.onPlaylistLoaded(playlist);
			 } catch (FileNotFoundException e) {
				 // This catch has to come before the IOException one, because
				 // FileNotFoundException is a subclass of IOException and would otherwise be
				 // reported as ERROR_LOADING.
				 setStatus(PlaylistStatus.NOT_FOUND);
			 } catch (IOException e) {
				 e.printStackTrace();
				 
				 setStatus(PlaylistStatus.ERROR_LOADING);
			 }
		 }
		 
		 return playlist; 
	}



	/**
	 * Static, so components other than the service can check progress; returns UNKNOWN when no
	 * status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		 
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		if(preferences != null) {
			if(preferences.contains(PREFERENCE_STATUS))
				result = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		 
		return result;
	}


	/**
	 * The resulting intent turns off the staleness check; an intent built without
	 * EXTRA_MAX_AGE_MILLISECS gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	  	// 0 = don't fail due to age
		 Intent intent = new Intent(ACTION_LOAD, null, context, Radio97145_PlaylistManager.class);
		 intent.putExtra(EXTRA_FILENAME, filename);
		 intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		 
		 return intent;
	 }
	
	
	/**
	 * Lets other code choose the playlist that later expand and save requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * Wraps the playlist in a new loader and writes it to the file, then reports SAVED or
	 * ERROR_SAVING; null or empty input fails before any file access.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Ensure that we have parameters
		if((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is stored before the loader field is replaced, so onDestroy sees SAVING and
		// leaves the save running.
		setStatus(PlaylistStatus.SAVING);	
		loader = new Playlist.PlaylistLoader(playlist);
		
		if(loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		
	}
	
	/**
	 * Update both copies together: broadcastError and the not-loaded broadcast read the field,
	 * while readStatus reads the stored copy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREFERENCE_STATUS, status);
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		
		// Broadcast intent
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
		
	}
	
	
	/**
	 * commit() writes synchronously, so a readStatus call right after setStatus sees the new
	 * value.
	 */
	private void storeStatus(String key, PlaylistStatus value) {
		 
		SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	 }
	 
	
	/**
	 * The current status goes into the intent, so callers have to call setStatus before this
	 * method.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		// Broadcast intent
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
		
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	 /**
	  * These helpers read the stored status and not the field, because they are static and can be
	  * called without the service instance.
	  */
	 static boolean isExpanding(ContextWrapper context) {
		 return (readStatus(context) == PlaylistStatus.EXPANDING);
	 }

	 static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	 }
	 
	 static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		 return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	 }
	 
	 
	 // Lifecycle
	
	 @Override
	 public void onCreate() {
	        // broadcastManager is set here, before any intent reaches onHandleIntent, and every
	        // broadcast method depends on it.
	        super.onCreate();
	        
	        // Get broadcast manager instance
	        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	 }

	 
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		 // Runs on the main thread even while onHandleIntent is busy, which is what lets cancel
		 // reach the running loader or expander.
		 if(intent != null) {
			 final String action = intent.getAction();
			 if(ACTION_CANCEL.equals(action)) {
				 cancelled = true;
				 
				 if(loader != null) {
					 // Setting the state directly is how cancellation reaches the loader;
					 // loadPlaylist and onHandleIntent then see isCancelled().
					 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				 }
				 
				 if(expander!= null) {
					 expander.cancel();
				 }
				 
				 stopSelf();
			 }
		 }
		 // The super call queues every intent, cancel included, for onHandleIntent.
		 return super.onStartCommand(intent, flags, startId);
	 }



	@Override
	public void onDestroy() {
		
		// Stop running loader
		if(status != PlaylistStatus.SAVING) {		// can't cancel save operations
			// Only a loader that is pending or running is marked cancelled.
			if((loader != null) && ((loader.isPending()) || (loader.isRunning())))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Stop running expander
		if((expander != null) && ((expander.isRunning()) || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	// Entry point
	@Override
	 protected void onHandleIntent(Intent intent) {
	        if (intent != null) {
	            final String action = intent.getAction();
	            if (ACTION_LOAD.equals(action)) {
	            	// LOADING is stored first, so isLoadingOrExpanding returns true for the whole
	            	// load.
	            	setStatus(PlaylistStatus.LOADING);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Defaults to one day
	            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	            	
	            	// Ensure that we have a filename (required)
	            	if((filename == null) || "".equals(filename)) {
	            		setStatus(PlaylistStatus.ERROR_LOADING);
	            		
	            		// Broadcast intent
						broadcastError(filename, null);
						
	        			return;
	        		}
	            	
	            	Playlist playlist = loadPlaylist(filename, maxAge);
	            	// Cancellation is checked before the result, so a playlist that loaded fully
	            	// is still reported as CANCELLED_LOADING once any cancel flag is set.
	            	if((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		
	            		// Broadcast error intent
						broadcastError(filename, null);
						
	        			return;
	            	} else {
	            		if(playlist != null) {
	            			// Broadcast intent
							Intent broadCast = new Intent();
							broadCast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadCast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Remember this playlist for future use
							currentPlaylist = playlist;
							
							// Set intent extras
							broadCast.putExtra(EXTRA_FILENAME, filename);
							// Receivers use this id to match the playlist now held in
							// currentPlaylist.
							broadCast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							// Broadcast intent
							broadcastManager.sendBroadcast(broadCast);
							
	            		} else {
	            			Intent broadCast = new Intent();
							broadCast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadCast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
							broadCast.putExtra(EXTRA_STATUS, status.name());
							broadCast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadCast);
	            		}
	            		
	            	}
	            	
	            } else if (ACTION_EXPAND.equals(action)) {
	            	// EXPANDING is stored first, so isExpanding returns true while the work runs.
	            	setStatus(PlaylistStatus.EXPANDING);
	            	
	            	// We expand the active current playlist, not one passed in with the Intent
	            	Playlist playlist = getCurrentPlaylist();
	            	
	            	if(playlist == null) {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);	
	            		broadcastError(null, null);
	            		
	            		return;
	            	}
	            	
	            	String playlistId = playlist.id;
	            	// Missing extras read as 0, and that 0 is passed on to getStringArray.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
						// save after expanding only when requested and the filename isn't empty
					boolean fire = false;
					
					// Example: filename "list.dat" with the extra set to true gives fire = true,
					// while "" gives false; a null filename also passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					if((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, fire))) 
						fire = true;
					
					Playlist expandedPlaylist = null;
	            	// A cancel that arrived before expansion started skips the work entirely.
	            	if(cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            	} else {
	            		if(playlist != null) {
	            			Resources resources = getResources();
	                		if(resources != null) {
			            		// Create the expander for the current playlist
			            		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			            		if(expander != null) {
			            			// Retrieve the expansion data from the resource file
			            			String[] files = resources.getStringArray(filesResId);
			        				String[] titles =  resources.getStringArray(titlesResId);
			        				String[] descriptions =  resources.getStringArray(descriptionsResId);
			        				String[] trackTypes =  resources.getStringArray(trackTypesResId);
			        				
			        				// Expand
			        				expander.sourceId = playlist.sourceId;
			        				expander.sourceTitle = playlist.sourceTitle;
			        				expander.sourceName = playlist.sourceName;
			        				expander.sourceType = playlist.sourceType;
			        				
			        				// If any step above is skipped, expandedPlaylist stays null
			        				// and the request ends as ERROR_EXPANDING.
			        				expandedPlaylist = expander
			        					.expand(files, titles, descriptions, trackTypes)
			        					.build();
			            		}
		                	}
	            		}
	            	}
	            	
	            	// A cancel during expansion takes priority over any result that was built.
	            	if((expander != null) && (expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
	            		broadcastError(null, playlistId);
	            		
	        			return;
	            	} else if(expandedPlaylist != null){
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// AudioService is notified before the expanded playlist replaces
	            		// currentPlaylist and is broadcast.
	            		AudioService.onPlaylistExpanded(expandedPlaylist);
	            		
	            		// Broadcast intent
	            		if(expandedPlaylist != null) {
							Intent broadCast = new Intent();
							broadCast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadCast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Remember this playlist for future use
							currentPlaylist = expandedPlaylist;
							
							// Set intent extras
							broadCast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							// Broadcast intent
							broadcastManager.sendBroadcast(broadCast);
						}
	            		
	            		// Save the expanded playlist?
	            		if(fire)
	            			savePlaylist(expandedPlaylist, filename);
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);	
	            		broadcastError(null, playlistId);
	            		
	        			return;
	            	}
	            	
	            } else if (ACTION_SAVE.equals(action)) {
	            	setStatus(PlaylistStatus.SAVING);	
	            	// Saves whatever currentPlaylist holds; when nothing is loaded, savePlaylist
	            	// reports ERROR_SAVING.
	            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	            	
	            } else if (ACTION_CANCEL.equals(action)) {
	            	// Cancelling is handled in onStartCommand(); nothing to do here.
	            }
	        }
	    }
	 
	
	
	 
	 
}
