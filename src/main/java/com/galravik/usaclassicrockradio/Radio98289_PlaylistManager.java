/*
 * Runs playlist jobs as a queued background service: LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from four string-array resources, SAVE writes a playlist to
 * a file, and CANCEL stops work in progress. The static currentPlaylist carries state between
 * jobs, so EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left
 * there. Each step records a PlaylistStatus both in a field and in shared preferences. Results go
 * out as local broadcasts whose STATUS extra is taken from that field, and other components read
 * progress through the static readStatus helpers without binding to the service.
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

public class Radio98289_PlaylistManager extends IntentService {

	/**
	 * The loader and expander are written on the IntentService worker thread and read on the main
	 * thread by onStartCommand and onDestroy, so both stay volatile for a cancel to be seen.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
	 * this service instance and later queued jobs end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance and is shared by every job; LOAD and EXPAND
	 * replace it on success.
	 */
	private static Playlist currentPlaylist;
	
	public Radio98289_PlaylistManager() {
		super("Radio98289_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as no age limit;
	 * without that extra the handler would apply a default of one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
    	Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Radio98289_PlaylistManager.class);
    	intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", fileName);
    	intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed. A cancel leaves the status LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before load(), so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
	        	
	            loader.load(this, fileName);
	            
	            if (!loader.isCancelled() && !loader.hasFailed()) {
	            	long lastModified = loader.timestamp;
	                // Example: with maxAge 86,400,000 and a file modified 90,000,000 ms before
	                // now, age exceeds maxAge and the result is STALE; a timestamp after now gives
	                // a negative age and is also STALE.
	                long age = now - lastModified;
	                
	                // a positive maximum age rejects playlists that are older or dated in the future
	                if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {	
	                	// Only an accepted playlist is built, marked FRESH and passed to
	                	// AudioService before being returned.
	                	playlist = loader.getPlaylist(this);
	                	setStatus(PlaylistStatus.FRESH);
			        	AudioService.onPlaylistLoaded(playlist);
	                } else {
	                	setStatus(PlaylistStatus.STALE);
	                }
	            } else if (loader.hasFailed()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
			} catch (FileNotFoundException e) {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		
        return playlist;
	}
	
	/**
	 * Reads the status last stored by storeStatus, from the same preferences file (the prefix
	 * without its trailing dot) and key, and returns UNKNOWN before any job has stored one. The
	 * stored text must be a PlaylistStatus name, since valueOf throws IllegalArgumentException for
	 * anything else.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Action names, broadcast names and the preferences file name all derive from this prefix, so
	 * changing it changes every one of them at once.
	 */
	public static String getPrefix() {
		return "com.galravik.usaclassicrockradio.Radio98289.PlaylistManager.";
	}
	
	/**
	 * Seeds the shared playlist that EXPAND and SAVE work on, without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist theCurrentPlaylist) {
		currentPlaylist = theCurrentPlaylist;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result path in onHandleIntent broadcasts through this, and onCreate runs before
        // any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While status is SAVING the loader is running a save, so destroying the service does not
    	// mark it cancelled; a load in progress is marked cancelled instead.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {
            	// From here isLoadingOrExpanding reports true to other components until
            	// loadPlaylist or a later step stores another status.
            	setStatus(PlaylistStatus.LOADING);
            	
            	String fileName = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
            	// Without the extra, the maximum age defaults to one day: 24 × 60 × 60 × 1000 =
            	// 86,400,000 ms.
            	long maxAge = intent.getLongExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
            	
            	if (fileName != null && !"".equals(fileName)) {	
            		Playlist theCurrentPlaylist;
	            	// The block is entered when a playlist came back or any cancel flag is set;
	            	// otherwise the load ended stale, missing or failed.
	            	if (((theCurrentPlaylist = loadPlaylist(fileName, maxAge)) != null) || 
	            			cancelled || 
	            			(loader != null && loader.isCancelled()) || 
	            			(expander != null && expander.isCancelled())) {
	            		// A cancel wins over a result: even a playlist that did load is reported
	            		// as CANCELLED_LOADING, and currentPlaylist keeps its old value.
	            		if (cancelled || 
	            				(loader != null && loader.isCancelled()) || 
				            	(expander != null && expander.isCancelled())) {
	            			setStatus(PlaylistStatus.CANCELLED_LOADING);
				           	broadcastError(fileName, (String) null);
			           	} else if (theCurrentPlaylist != null && theCurrentPlaylist != null) {
				           	Intent broadcastIntent = new Intent();
				           	broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
				           	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	           
				           	
				           	// The loaded playlist becomes the shared one that later EXPAND and
				           	// SAVE requests use.
				           	currentPlaylist = theCurrentPlaylist;
				           	
				           	broadcastIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", fileName);
					        broadcastIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", theCurrentPlaylist.id);
					        
					        broadcaster.sendBroadcast(broadcastIntent);
				        }
				    } else {
				        Intent notLoadedIntent = new Intent();
				        
				        notLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The STATUS extra carries what loadPlaylist left, such as STALE,
				        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
				        notLoadedIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS", status.name());
				        notLoadedIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", fileName);
				        
				        broadcaster.sendBroadcast(notLoadedIntent);
				    }
		        } else {
		        	// A null or empty file name fails at once without creating a loader.
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(fileName, (String) null);
		        }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Read once into a local, so the job works on one snapshot even if currentPlaylist
            	// is replaced meanwhile.
            	Playlist thePlaylist = currentPlaylist;
            	if (thePlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError((String) null, (String) null);
            	} else {
            		Playlist expandedPlaylist = null;
            		// Kept before expansion so cancel and error broadcasts name the playlist that
            		// was asked for.
            		String playlistId = thePlaylist.id;
            		
	            	// Each resource-ID extra defaults to 0; getStringArray throws
	            	// Resources.NotFoundException for an ID that names no string array, so callers
	            	// pass all four.
	            	int filesResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int titlesResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int descriptionsResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int trackTypesResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	
	            	String fileName = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
	    	        // Saving is requested only when the SAVE_AFTER_EXPANDING extra is true and the
	    	        // name is not empty; a missing name passes this check and then ends in
	    	        // ERROR_SAVING inside savePlaylist.
	    	        boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    		    
	            	// A CANCEL received before this point skips expansion entirely.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError((String) null, thePlaylist.id);
	            	} else if (thePlaylist != null) {
	            		Resources res = this.getResources();
		            	if (res != null) {
		            		expander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.name);
		            		if (expander != null) {
			            		String[] files = res.getStringArray(filesResId);
			            		String[] titles = res.getStringArray(titlesResId);
			            		String[] descriptions = res.getStringArray(descriptionsResId);
			            		String[] trackTypes = res.getStringArray(trackTypesResId);
			            		
			            		expander.creator = thePlaylist.creator;
			            		expander.location = thePlaylist.location;
			            		expander.info = thePlaylist.info;
			            		expander.image = thePlaylist.image;
			            		
			            		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		            		}
		            	}
	            	}
	            	// A cancel during expansion takes priority over any playlist that was built.
	            	if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError((String) null, playlistId);
	            	} else if (expandedPlaylist != null) {
	            		// Status, AudioService, the shared playlist and the broadcast are all
	            		// updated before any save, which then moves status on to SAVING and then
	            		// SAVED or ERROR_SAVING.
	            		setStatus(PlaylistStatus.EXPANDED);
			           	AudioService.onPlaylistExpanded(expandedPlaylist);
			           	
			           	if (expandedPlaylist != null) {
				           	Intent broadcastIntent = new Intent();
				           	broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
				           	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
				           	
				           	currentPlaylist = expandedPlaylist;
				           	
				           	broadcastIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					        
					        broadcaster.sendBroadcast(broadcastIntent);
			           	}
			           	
			           	if (saveAfterExpanding) {
			                savePlaylist(expandedPlaylist, fileName);
			           	}
		           	} else {
		           		setStatus(PlaylistStatus.ERROR_EXPANDING);
		           		broadcastError((String) null, playlistId);
		           	}
            	}
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently shared; with none, or without a file name,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME"));
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	String action = intent.getAction();
	    	// onStartCommand runs on the main thread as each intent arrives, before it is queued,
	    	// so a CANCEL reaches the flags while the worker thread is still busy with an earlier
	    	// job.
	    	if ((getPrefix() + "action.CANCEL").equals(action)) {
	    		cancelled = true;
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
		        if (expander != null) {
		        	expander.cancel();
		        }
		        
		        // stopSelf asks the service to stop; onDestroy then runs its own cancel checks on
		        // the loader and expander.
		        this.stopSelf();
	        }
    	}
        // The super call queues every intent, CANCEL included, for onHandleIntent; without it no
        // job would run.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The field serves broadcasts from this instance and the preference serves the static readers
     * in other components, so both are written on every change.
     */
    private void setStatus(PlaylistStatus theStatus) {
    	status = theStatus;
    	storeStatus("STATUS", status);
    }
    
    private void savePlaylist(Playlist playlistToSave, String fileName) {
    	// Starts true and is cleared only after save() returns normally, so rejected input or an
    	// IOException ends in ERROR_SAVING.
    	boolean error = true;
    	if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
    		setStatus(PlaylistStatus.SAVING);
        	// Replaces the loader field, so a CANCEL or onDestroy during the save targets this
        	// save loader.
        	loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                	loader.save(this, fileName);
                	setStatus(PlaylistStatus.SAVED);
                	broadcastSaved(fileName);
                	error = false;
                } catch (IOException e) {
    				e.printStackTrace();
    			}
            }
    	} 
    	if (error) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, (String) null);
    	}
    }
    
    private void broadcastSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        savedIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", fileName);
        
        broadcaster.sendBroadcast(savedIntent);
    }
    
    private void storeStatus(String id, PlaylistStatus status) {
    	// Same preferences file name as readStatus; commit writes synchronously, so readStatus
    	// sees the new status once this returns.
    	SharedPreferences prefs = this.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(id, status.name());
				
	    		editor.commit();
			}
		}
    }
    
    /**
     * STATUS comes from the field, so callers set the status before broadcasting; fileName and
     * playlistId are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        
        errorIntent.setAction(getPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS", status.name());
        
        if (fileName != null) {
        	errorIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
        	errorIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {	
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These checks read the persisted status, so they work from any component without a service
     * instance and report the last status stored, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
}
