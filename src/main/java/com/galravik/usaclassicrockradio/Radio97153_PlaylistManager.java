package com.galravik.usaclassicrockradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on its own worker thread. The status is kept in a
 * field for broadcasts and in SharedPreferences, so other components can read it through getStatus
 * without holding this instance.
 */
public class Radio97153_PlaylistManager extends IntentService {

	// --------------------------------------------------------------------------------

	/* My broadcasted actions start with this */
	private static final String ACTION_PREFIX =
			"com.galravik.usaclassicrockradio.Radio97153.PlaylistManager.";

	/** <p>Action to load a playlist.</p> **/
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/** <p>Action to expand the current playlist.</p> **/
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/** <p>Action to save the current playlist.</p> **/
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/** <p>Action to cancel the current action.</p> **/
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// --------------------------------------------------------------------------------

	/**<p>Broadcast that the playlist finished loading.</p>**/
	public static final String BROADCAST_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**<p>Broadcast that the playlist did not finish loading.</p>**/
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**<p>Broadcast that the playlist finished expanding.</p>**/
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**<p>Broadcast that the playlist was saved.</p>**/
	public static final String BROADCAST_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**<p>Broadcast when an error occurs.</p>**/
	public static final String BROADCAST_ERROR = 
			ACTION_PREFIX + "broadcast.ERROR";

	// --------------------------------------------------------------------------------

	/** <p>The filename of the playlist.</p> **/
	static final String EXTRA_FILENAME = 
			"com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME";

	/** <p>The ID of the playlist.</p> **/
	private static final String EXTRA_PLAYLIST_ID =
			"com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID";

	/** <p>The resource id of an array of files to append to a playlist.
	Order matters!</p> **/
	private static final String EXTRA_FILES_RES_ID =
			"com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID";

	/** <p>The resource id of an array of titles to append to a playlist.
	Order matters!</p> **/
	private static final String EXTRA_TITLES_RES_ID =
			"com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID";

	/** <p>The resource id of an array of descriptions to append to a playlist.
	Order matters!</p> **/
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** <p>The resource id of an array of track types to append to a playlist.
	Order matters!</p> **/
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** <p>True if the playlist should be saved after expanding.</p> **/
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** <p>Maximum age in milliseconds of a loaded playlist; an older one
	is treated as stale and not returned.</p> **/
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** <p>Return the status.</p> **/
	private static final String EXTRA_STATUS =
			"com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS";

	// --------------------------------------------------------------------------------

	/** <p>Get the name of the file that holds the status of the
	current operation.</p>
	@return	Name of the file that holds the status of the current
			operation.
	**/
	private static String getStatusFilename() {
		// getStatus and saveStatus must both use this preferences file name, or readers will not
		// see the saved status.
		return "com.galravik.usaclassicrockradio.Radio97153.PlaylistManager";
	}

	/** <p>Get the current playlist status.</p>
	@param	contextWrapper	The current context.
	@return	The current playlist status.
	**/
	static PlaylistStatus getStatus(@NonNull final ContextWrapper contextWrapper) {
		// With no STATUS key stored yet, the result stays UNKNOWN.
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = 
				contextWrapper.getSharedPreferences(getStatusFilename(), 
						Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains("STATUS"))) {
			String status = settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			// Stored values come from PlaylistStatus.name() in saveStatus. Renaming an enum
			// constant makes valueOf throw IllegalArgumentException on a value stored under the
			// old name.
			ps = PlaylistStatus.valueOf(status);
		}
		return ps;
	}
	
	/** <p>Get the action prefix.</p>
	@return	The action prefix.
	@see	#ACTION_PREFIX
	**/
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// --------------------------------------------------------------------------------
	
	/** <p>Loads the playlist.</p> **/
	private @Nullable volatile Playlist.PlaylistLoader loader;

	/** <p>If set the user has called cancel.</p> **/
	private volatile boolean cancelled;

	/** 
	 * <p>The current status.</p> 
	 * @see	#getStatus
	 * @see	#isExpanding(ContextWrapper)
	 * @see	#isLoadingOrExpanding(ContextWrapper)
	 * @see	#isSavingOrExpanding(ContextWrapper)
	**/
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** 
	 * <p>The playlist that is currently loading/loaded, expanding/expanded or saving/saved.</p>
	 * @see	#getStatus
	 * @see	#setCurrentPlaylist
	 * @see	#getCurrentPlaylist
	 * @see	#isExpanding(ContextWrapper)
	 * @see	#isLoadingOrExpanding(ContextWrapper)
	**/
	private static @Nullable Playlist currentPlaylist;

	/** <p>Expands the playlist.</p> **/
	private @Nullable volatile Playlist.PlaylistExpander expander;

	/** <p>We send broadcasts via the local broadcast manager to avoid access
	from apps other than myself.</p> **/
	private @Nullable LocalBroadcastManager broadcastManager;

	// --------------------------------------------------------------------------------

	/** <p>Called when object is initially created.</p> **/
	public Radio97153_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio97153_PlaylistManager");
	}

	/** <p>Create an intent to load a new playlist.</p>
	@param	context		The current context.
	@param	srcFilename	The filename of the playlist.
	@return	An intent to load a new playlist.
	@see	#EXTRA_FILENAME
	@see	#EXTRA_MAX_AGE_MILLISECS
	@see	#ACTION_LOAD
	**/
	static Intent createLoadIntent(@NonNull final Context context,
	                               final @NonNull String srcFilename) {
		Intent apIntent = new Intent(Radio97153_PlaylistManager.ACTION_LOAD,
				null, context, Radio97153_PlaylistManager.class);
		apIntent.putExtra(EXTRA_FILENAME, srcFilename);
		// A max age of 0 turns off the stale check in loadPlaylist, which only applies when
		// maxAgeMillis > 0. The one-day default in onHandleIntent applies only when this extra is
		// absent.
		apIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return apIntent;
	}

	/** <p>Load the playlist.</p>
	@param	playlistUrl	The filename of the playlist.
	@param	maxAgeMillis	Don't attempt to return a playlist if the last one loaded is older than
						this much time.
	@return	The newly loaded playlist.
	**/
	private @Nullable Playlist loadPlaylist(@NonNull final String playlistUrl,
	                                        final long maxAgeMillis) {
		// This is kept in a field so onStartCommand and onDestroy can cancel it from another
		// thread while load() runs.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist;
		if (loader != null) {
			try {
				// Age is measured from when this request started, not from when load() returned.
				final long startedAt = System.currentTimeMillis();
				loader.load(this,playlistUrl);
				// Cancelled or failed: nothing to return.
				if ((loader.isCancelled()) || (loader.hasFailed())) {
					playlist = null;
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// This is how old in milliseconds the current playlist is.
					final long ageInMilliSecs = startedAt - loader.timestamp;
					if ((maxAgeMillis > 0) &&
							((ageInMilliSecs < 0) || (ageInMilliSecs > maxAgeMillis))) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
				    	setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists, never stale ones.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
		    } catch (FileNotFoundException e1) {
		    	// FileNotFoundException is a subclass of IOException and is caught first, so a
		    	// missing file reports NOT_FOUND rather than ERROR_LOADING.
		    	playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				playlist = null;
				e1.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else {
			playlist = null;
		}
		return playlist;
	}

	/** <p>Used by other classes to set the current playlist.</p>
	@param	playlist	The new playlist.
	@see	#ACTION_EXPAND
	**/
	static void setCurrentPlaylist(@NonNull final Playlist playlist) {
		// This is static, so the playlist is shared by every instance and outlives a destroyed
		// service for as long as the process lives.
		currentPlaylist = playlist;
	}

	/** <p>Save a playlist into well known (typically scratch) storage for use by
	audioPlayback.</p>
	@param	playlist	The playlist to save.
	@param	filename	The filename for the saved playlist.
	@see	#ACTION_SAVE
	**/
	private void savePlaylist(@Nullable final Playlist playlist,
							  @Nullable final String filename) {
		boolean saved = true;
		// A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING plus
		// an error broadcast.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			saved = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
	    	// This replaces the loader field. onDestroy does not cancel the loader while status is
	    	// SAVING.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
				try {
					loader.save(this, filename);
			    	// SAVED is set only after save() returns without an exception.
			    	setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e1) {
					saved = false;
					e1.printStackTrace();
				}
	    	}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError reports the status field, so ERROR_SAVING must be set before this
			// call.
			broadcastError(filename, (String) null);			
		}
	}
    
    /** <p>Set and save the playlist status.</p>
	@param	newStatus	The new playlist status.
	@see	#status
	@see	#saveStatus
	@see	#getStatus
	**/
	private void setStatus(@NonNull final PlaylistStatus newStatus) {
		// The field feeds this instance's broadcasts, and the preference feeds getStatus callers.
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
    
    /** <p>Broadcast that a playlist has been saved.</p>
	@param	filename	The saved playlist filename.
	@see	#BROADCAST_PLAYLIST_SAVED
    **/
    private void broadcastPlaylistSaved(@NonNull final String filename) {
        Intent loadedBroadcast = new Intent();
        loadedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(loadedBroadcast);
    }
	
    /** <p>Save a status preference.</p>
	@param	key		The status key.
	@param	value	The status value.
	@see	#getStatusFilename
    **/
    private void saveStatus(@NonNull final String key,
			                @NonNull final PlaylistStatus value) {
    	SharedPreferences preferences = 
    			getSharedPreferences(getStatusFilename(), 
    					Context.MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(key, value.name());
    			// commit() writes synchronously, so the new status is readable through getStatus
    			// as soon as setStatus returns.
    			editor.commit();
    		}
    	}
    	return;
    }

    // --------------------------------------------------------------------------------
    
    /** <p>Broadcast an error.</p>
	@param	filename	The filename.
	@param	playlistId	The playlist ID.
	@see	#BROADCAST_ERROR
    **/
    private void broadcastError(final @Nullable String filename,
		                        final @Nullable String playlistId) {
        Intent loadedBroadcast = new Intent();
        loadedBroadcast.setAction(BROADCAST_ERROR);
        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever setStatus last stored, so callers set the status before
        // broadcasting.
        loadedBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
	        loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
	        loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(loadedBroadcast);
    }
    
    // --------------------------------------------------------------------------------

	/** <p>Get the current playlist.</p>
	@return	The current playlist.
	**/
	static @Nullable Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// --------------------------------------------------------------------------------

	/** <p>Is the app currently expanding a playlist?</p>
	@param	contextWrapper	The current context.
	@return	True if the app is currently expanding a playlist.
	**/
	static boolean isExpanding(@NonNull final ContextWrapper contextWrapper) {
		// This reads the persisted status, not an instance field, so it works from any context.
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/** <p>Is the app currently loading or expanding a playlist?</p>
	@param	contextWrapper	The current context.
	@return	True if the app is currently loading or expanding a playlist.
	**/
	static boolean isLoadingOrExpanding(@NonNull final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/** <p>Is the app currently saving or expanding a playlist?</p>
	@param	contextWrapper	The current context.
	@return	True if the app is currently saving or expanding a playlist.
	**/
	static boolean isSavingOrExpanding(@NonNull final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

    // --------------------------------------------------------------------------------

	/** <p>Receive an intent to do work.</p>
	@see	#ACTION_EXPAND
	@see	#EXTRA_FILENAME
	@see	#EXTRA_TITLES_RES_ID
	@see	#EXTRA_FILES_RES_ID
	@see	#EXTRA_DESCRIPTIONS_RES_ID
	@see	#EXTRA_TRACK_TYPES_RES_ID
	@see	#EXTRA_SAVE_AFTER_EXPANDING
    **/
	@Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL also arrives here after onStartCommand has acted on it, and it falls through
            // with no work.
            if (ACTION_LOAD.equals(action)) {
                // Start loading the playlist in the background
				setStatus(PlaylistStatus.LOADING);
            	String playlistUrl = 
						intent.getStringExtra(EXTRA_FILENAME);
            	// The default is 86400000 ms, which is 24 * 60 * 60 * 1000.
            	long maxAge = 
            			intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
							86400000L); // one day
                if ((playlistUrl != null) && (!"".equals(playlistUrl))) {
            		Playlist playlist = loadPlaylist(playlistUrl, maxAge);
                	// The cancelled flag is set by onStartCommand on the main thread and is only
                	// checked after load() has returned. It is never cleared, so it stays true for
                	// the rest of this instance's life.
                	if ((cancelled) ||
            			((loader != null) && (loader.isCancelled())) ||
            			((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
    					// Send a broadcast message indicating that loading was cancelled.
						broadcastError(playlistUrl, (String) null);
                	} else if (playlist != null) {
						if (playlist != null) {
	    					// Broadcast that the playlist was loaded.
		                    Intent loadedBroadcast = new Intent();
		                    loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		                    loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                    // currentPlaylist changes only when a load succeeds.
		                    currentPlaylist = playlist;
		                    loadedBroadcast.putExtra(EXTRA_FILENAME, playlistUrl);
		                    loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcastManager.sendBroadcast(loadedBroadcast);
						}
                	} else {
						Intent notLoadedBroadcast = new Intent();
						notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever loadPlaylist last set: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                        notLoadedBroadcast.putExtra(EXTRA_FILENAME, playlistUrl);
						broadcastManager.sendBroadcast(notLoadedBroadcast);
                	}
            	} else {
					// This path handles a missing or empty filename extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistUrl, (String) null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
                // Start expanding the playlist in the background
                Playlist playlist = null; // new expanded playlist
        		setStatus(PlaylistStatus.EXPANDING);
            	// A snapshot of the static field, so a concurrent setCurrentPlaylist does not swap
            	// the playlist in the middle of an expand.
            	Playlist existingPlaylist = currentPlaylist;
            	if (existingPlaylist != null) {
                	String playlistId = existingPlaylist.id;
            		// All four ids must be supplied. 0 is not a valid resource id, and
            		// getStringArray throws Resources.NotFoundException for it.
            		int filesResId =
                			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId =
                			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId =
                			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId =
                			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String playlistName = 
                			intent.getStringExtra(EXTRA_FILENAME);
                	// "".equals(null) is false, so a missing filename still requests a save.
                	// savePlaylist then rejects it with ERROR_SAVING.
                	boolean saveAfterExpanding = (!"".equals(playlistName)) &&
                			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    // Send a broadcast message indicating that expanding was cancelled.
						broadcastError((String) null, existingPlaylist.id);
            		} else if (existingPlaylist != null) {
    					Resources r = getResources();
    		        	if (r != null) {
                			expander = new Playlist.PlaylistExpander(existingPlaylist.id,
                					existingPlaylist.name);
                        	if (expander != null) {
                        		String[] axis = r.getStringArray(filesResId);
                        		String[] atit = r.getStringArray(titlesResId);
                        		String[] ades = r.getStringArray(descriptionsResId);
                        		String[] atyp = r.getStringArray(trackTypesResId);
                    			expander.title = existingPlaylist.title;				// Title
                    			expander.description = existingPlaylist.description;	// Description
                    			expander.filename = existingPlaylist.filename;			// Filename
                    			expander.location = existingPlaylist.location;			// Location
                        		playlist = expander.expand(axis, atit, ades, atyp).build();
                        	}	// if we can create a expander
    		        	}	// if we have resources
            		}	// if we have something to expand
            		// An expander cancellation is checked before the result, so it reports
            		// CANCELLED_EXPANDING even if build() returned a playlist.
            		if ((expander == null) || (!expander.isCancelled())) {
                    	if (playlist != null) {
    						setStatus(PlaylistStatus.EXPANDED);
                        	
    						// AudioService receives the expanded playlist, even though
    						// currentPlaylist is replaced only below.
    						AudioService.onPlaylistExpanded(playlist);

    						if (playlist != null) {
            					// Send a broadcast message that includes the ID of the expanded playlist.
    		                    Intent expandedBroadcast = new Intent();
    		                    expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    		                    expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    		                    // A later ACTION_SAVE or ACTION_EXPAND works on the expanded
    		                    // playlist.
    		                    currentPlaylist = playlist;
    		                    expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		                    broadcastManager.sendBroadcast(expandedBroadcast);
    						}

    						// The save runs after the EXPANDED broadcast and overwrites EXPANDED
    						// with SAVING, then with SAVED or ERROR_SAVING.
    						if (saveAfterExpanding) {
    							savePlaylist(playlist, playlistName);
    						}
                    	} else {
    						setStatus(PlaylistStatus.ERROR_EXPANDING);
    						broadcastError((String) null, playlistId);
                    	}
            		} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    // Send a broadcast message indicating that expanding was cancelled.
						broadcastError((String) null, playlistId);
            		}
            	} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
        		// savePlaylist sets SAVING again when its arguments are valid. Invalid arguments
        		// move straight to ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancel took effect in onStartCommand()
            }
        }
    }
	
	// --------------------------------------------------------------------------------
	
	/** <p>The first method called when the service is created.</p>
	@see	#broadcastManager
	**/
	@Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, and every broadcast call in this class relies
        // on this field being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	// --------------------------------------------------------------------------------

	/** <p>Called right before the service is destroyed.</p>
	@see	#loader
	@see	#expander
	**/
	@Override
	public void onDestroy() {
		// Tell the loader and expander to stop.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) && (loader.isRunning() || loader.isPending())) {
			// This is skipped while status is SAVING, so a save in progress is not marked
			// cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// A running or pending expander is cancelled when the service is destroyed.
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread while onHandleIntent may be busy on the worker. Queued behind
	 * the current intent, CANCEL would only be seen after the work it should stop. The intent is
	 * still passed to super, so it is queued and later ignored by onHandleIntent. stopSelf() leads
	 * to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		if ((i != null) && 
			(ACTION_CANCEL.equals(i.getAction()))) {
			cancelled = true;
			// Tell the loader and expander to stop.
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return (super.onStartCommand(i, flags, startId));
	}

	// --------------------------------------------------------------------------------
	
}
