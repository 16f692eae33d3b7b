/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from string-array resources,
 * and SAVE writes the current playlist to a file. Results reach the rest of the app in three ways:
 * a static current playlist, a status persisted to shared preferences that static helpers can read
 * from any context, and local broadcasts for each outcome. AudioService is also told directly when
 * a load or expansion succeeds. CANCEL is intercepted in onStartCommand on the main thread, which
 * flags the loader or expander and stops the service, and the worker checks those flags after
 * loading or expanding.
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
import com.galravik.usaclassicrockradio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio98300_PlaylistManager extends IntentService
{
	/**
	 * Obtained in onCreate, which runs before any intent is handled, so every broadcast helper may
	 * use it without a null check.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile; also the value that error and not-loaded broadcasts report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which the system destroys once its
	 * queue is empty; LOAD and EXPAND replace it and SAVE writes it out.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread; nothing resets it,
	 * so once set it holds for every later intent this instance handles.
	 */
	private volatile boolean cancelled;
	
	// hold a reference for the loader and expander so we can cleanup these tasks if requested
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	
	public Radio98300_PlaylistManager()
	{
		super("Radio98300_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// let a save complete without cancelling it
		if(status != PlaylistStatus.SAVING &&
				null != playlistLoader &&
				(playlistLoader.isPending() || playlistLoader.isRunning()) )
		{
			playlistLoader.state = LoaderState.CANCELLED;
		}
			
		// The expander is cancelled whatever the status, unlike the loader above.
		if(null != playlistExpander &&
				(playlistExpander.isPending() || playlistExpander.isRunning()) )
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Creates an intent for loading a playlist.
	 * @param context A context used for creating the intent.
	 * @param filename Name of the playlist file.
	 * @return An Intent used to load the playlist.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// These action and extra names must match the literals compared in onHandleIntent; the
		// explicit 0 age overrides the one-day default used when the extra is absent.
		Intent localIntent = new Intent("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.action.LOAD", null, context, Radio98300_PlaylistManager.class);
		localIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
		// no maximum file age
		localIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return localIntent;
	}
	
	/**
	 * Makes the loaded playlist the current one and broadcasts that it has been loaded.
	 */
	private void processPlaylistLoaded(Playlist playlist, final String filename)
	{
		if(null == playlist)
			return;
		
		Intent localIntent = new Intent();
        localIntent.setAction("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Replaced before the broadcast is sent so a receiver calling getCurrentPlaylist sees the
        // new playlist.
        currentPlaylist = playlist;
        localIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
        localIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(localIntent);
	}
	
	/**
	 * Null until a load or expansion succeeds or setCurrentPlaylist stores one.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the read completes, is not cancelled and is young enough;
	 * otherwise returns null with the reason left in status (ERROR_LOADING, STALE or NOT_FOUND),
	 * while a cancelled read leaves status at LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist pls = null;
		
		playlistLoader = new PlaylistLoader();
		
		if(null == playlistLoader)
			return pls;
	
		try
		{
			// Sampled before the read so the age is measured from when loading began.
			long fileReadTimeMillis = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			
			if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
			{
				// nothing to create from a cancelled or failed read
				if(playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			else
			{
				long ageMillis = fileReadTimeMillis - playlistLoader.timestamp;
				// A zero or negative limit disables the check; with the default of 86,400,000 ms
				// (24 h), a file stamped 25 hours before the read gives ageMillis 90,000,000 and
				// is STALE, and a timestamp later than the read (negative age) is treated as stale
				// too.
				boolean ageTooOld = (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis));
				
				if(ageTooOld)
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					pls = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(pls);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
			// rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return pls;
	}

	/**
	 * Runs on the worker thread for each queued intent in arrival order, so LOAD, EXPAND and SAVE
	 * sent in that order run one after another, each seeing the currentPlaylist the previous one
	 * left.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.action.LOAD".equals(action))
			{
				// Persisted first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// broadcastError reports the status field, so setStatus must come before it here
				// and in every other error path.
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				Playlist pls = loadPlaylist(filename, maxAgeMillis);
				
				// make sure the user didn't hit the cancel button
				if(cancelled ||
						(null != playlistLoader && playlistLoader.isCancelled()) ||
						(null != playlistExpander && playlistExpander.isCancelled()) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				if(null != pls)
					processPlaylistLoaded(pls, filename);
				else
				{
					Intent localIntent = new Intent();
			        localIntent.setAction("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // Carries the reason loadPlaylist left in status, such as NOT_FOUND or STALE,
			        // so receivers can tell the cases apart.
			        localIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS", status.name());
			        localIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
			        broadcaster.sendBroadcast(localIntent);
				}
			}
			else if ("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local so the whole expansion uses one playlist even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist playlist = currentPlaylist;
				if(null == playlist)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
				
				// Captured before expansion for the error broadcasts below, which report the id of
				// the playlist being expanded.
				String playlistId = playlist.id;
				
				// The four ids name string-array resources; getStringArray throws
				// Resources.NotFoundException for an id with no resource, so senders must supply
				// all four.
				final int filesResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off whatever the extra says.
				final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
				Playlist expandedPlaylist = null;
				
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if(null != playlist)
				{
					Resources r = getResources();
					if(null != r)
					{
						playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
						if(null != playlistExpander)
						{
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							
							// Fields the constructor does not take are copied onto the expander so
							// it has the original's time, image, description and author.
							playlistExpander.time = playlist.time;
							playlistExpander.imageFilename = playlist.imageFilename;
							playlistExpander.description = playlist.description;
							playlistExpander.author = playlist.author;
							
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// make sure the user didn't hit the cancel button
				if(null != playlistExpander && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
					return;
				}
				
				if(null != expandedPlaylist)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before the static field is replaced
					// and the broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
			
					if (null != expandedPlaylist)
					{
						Intent localIntent = new Intent();
				        localIntent.setAction("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        currentPlaylist = expandedPlaylist;
				        localIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				        broadcaster.sendBroadcast(localIntent);
				        
				        // save the expanded playlist if necessary
						if(saveAfterExpanding)
						{
							// Runs on the same worker thread, so the SAVED or error broadcast
							// follows the EXPANDED one.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
				}
			}
			else if ("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.action.SAVE".equals(action))
			{
				// Set here so isSavingOrExpanding is true even before savePlaylist checks its
				// inputs.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds at this point; with none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Success returns early after SAVED and PLAYLIST_SAVED; a null playlist, a null or empty
	 * filename, or an IOException from save all fall through to ERROR_SAVING and an error
	 * broadcast naming the file.
	 */
	private void savePlaylist(Playlist playlist, final String filename)
	{
		if(null != playlist && null != filename && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// create a new instance for loading and saving
			playlistLoader = new PlaylistLoader(playlist);
			if (null == playlistLoader)
				return;
			
			try
			{
				// write the file then send the event broadcast
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(final String filename)
    {
		Intent localIntent = new Intent();
        localIntent.setAction("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(localIntent);
    }
	
	/**
	 * Reads the value setStatus persisted, so any component can poll it without binding to the
	 * service; returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException
	 * for a stored string that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager", 0);
		if (null != settings && settings.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Every status change goes through here so the field and the stored copy agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		persistStatus("STATUS", this.status);
	}
	
	private void persistStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences settings = this.getSharedPreferences("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager", 0);
		if (null != settings)
		{
			// commit writes synchronously, unlike apply, so a reader checking right after
			// setStatus returns sees the new value.
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor)
			{
				editor.putString(key, status.name());
				
				// commit these changes back to preferences
				editor.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status; filename and playlist id are added only when non-null, so
	 * receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
        localIntent.setAction("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS", status.name());
        if(null != filename)
        	localIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
        if(null != playlistId)
        	localIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(localIntent);
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work from any context and
	 * report the last stored value even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		boolean result = status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		boolean result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		boolean result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return result;
	}

	/**
	 * EXPAND and SAVE act on whatever is stored here.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
    {
    	Radio98300_PlaylistManager.currentPlaylist = currentPlaylist;
    }
	
	/**
	 * Every action and broadcast name starts with this string, e.g. prefix + "action.LOAD" or
	 * prefix + "broadcast.ERROR"; extra names use a different prefix without Radio98300.
	 */
	public static String getActionPrefix()
	{
		return "com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.";
	}

	/**
	 * Runs on the main thread for each start request before the intent is queued, so a CANCEL
	 * takes effect while the worker is still busy with an earlier intent.
	 */
	@Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
    	if(null != intent)
        {
    		String action = intent.getAction();
            if("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.action.CANCEL".equals(action))
            {
            	// Set first so the worker's checks see it even when no loader or expander exists
            	// yet.
            	cancelled = true;
            	
            	if(null != playlistLoader)
            		playlistLoader.state = LoaderState.CANCELLED;
            	
            	if(null != playlistExpander)
            		playlistExpander.cancel();
            	
				// Stopping leads to onDestroy, which repeats the cancellation for any loader or
				// expander still pending or running.
				stopSelf();
            }
        }
    	
    	// The CANCEL intent is still queued by the superclass and reaches onHandleIntent, where it
    	// does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
}
