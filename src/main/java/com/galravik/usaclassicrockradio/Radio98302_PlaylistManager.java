/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is written to private SharedPreferences so other components can query
 * it through the static helpers. ACTION_LOAD reads a file through PlaylistLoader and keeps the
 * result only if it is not older than the allowed age. ACTION_EXPAND rebuilds the shared current
 * playlist from four string-array resources with PlaylistExpander and can save it afterwards, and
 * ACTION_SAVE writes the current playlist. Results go out as local broadcasts carrying the file
 * name, playlist id or status name, and a cancel intent is caught in onStartCommand so it can stop
 * work already in progress.
 */
package com.galravik.usaclassicrockradio;

import static com.galravik.usaclassicrockradio.PlaylistStatus.*;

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

public class Radio98302_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
	 * cancelled while onHandleIntent uses it on the worker thread.
	 */
	private volatile PlaylistLoader loader;
    /**
     * Static, so it outlives a single service instance; ACTION_EXPAND and ACTION_SAVE work on it,
     * and a successful load or expansion replaces it.
     */
    private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts report its name.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand; it is checked after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Also used as the SharedPreferences file name that holds the persisted status.
	 */
	public static final String ACTION_PREFIX = "com.galravik.usaclassicrockradio.Radio98302.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.galravik.usaclassicrockradio.PlaylistManager";
	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
	public static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String STATUS = "STATUS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent has no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000L; // 24 hours.

    public Radio98302_PlaylistManager()
    {
    	super("Radio98302_PlaylistManager");
    }
    
	/**
	 * A max age of 0 tells loadPlaylist to accept the file however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent i = new Intent(ACTION_LOAD, null, context, Radio98302_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return i;
	}

	/**
	 * Returns the playlist only when the loader ends without cancellation or failure and the age
	 * check passes. Otherwise it returns null, with the status set to STALE, ERROR_LOADING or
	 * NOT_FOUND, or left at LOADING after a cancellation.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
	{
		loader = new PlaylistLoader();
		if (loader == null) return null;
		Playlist playlist = null;

		try
		{
			// The clock is read before loading, so time spent reading the file does not count
			// toward the age.
			long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				long ageInMilliseconds = currentTimeMillis - loader.timestamp; 
				// Example: with the 86,400,000 ms default, a timestamp taken 90,000,000 ms earlier
				// gives a stale result. A timestamp in the future gives a negative age, which is
				// also stale unless maxAgeMilliseconds is 0 or less.
				if (maxAgeMilliseconds <= 0 || (ageInMilliseconds >= 0 && ageInMilliseconds <= maxAgeMilliseconds))
				{
					playlist = loader.getPlaylist(this);
					setStatus(FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
				else setStatus(STALE);
			}
			else if (loader.hasFailed()) setStatus(ERROR_LOADING);
		}
		catch (FileNotFoundException exception)
		{
			setStatus(NOT_FOUND);
		} 
		catch (IOException exception)
		{
			exception.printStackTrace();
			setStatus(ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so the answer holds even when no service instance is running; it
	 * is UNKNOWN until the first setStatus call.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) 
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, UNKNOWN.name()));
		return status;
	}

	/**
	 * The trailing dot matches the ".action." and ".broadcast." names built from ACTION_PREFIX.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX + ".";
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == EXPANDING;	
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == LOADING || status == EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == SAVING || status == EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this); 
	}
	
	/**
	 * A loader is left running while saving so that a file write is not cut short; loading and
	 * expansion are cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted first so that isLoadingOrExpanding reports true while the
				// file is read.
				setStatus(LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// A cancellation flag on the service, the loader or the expander outweighs any
					// playlist that was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
					else
					{
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set by loadPlaylist, for example STALE or NOT_FOUND.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
				else // No file name or empty file name.
				{
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(EXPANDING);
				// A local copy of the static field, so later reassignments do not affect this
				// expansion.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					Playlist newPlaylist = null;
					// A missing resource-id extra reads as 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns off saving; a null name still reaches savePlaylist,
					// which reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						final Resources resources = getResources(); 
						if (resources != null)
						{
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								// The four arrays go to expand as parallel lists.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Carries over the metadata so the expanded list keeps the same
								// author, description, genre and website.
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								expander.website = playlist.website;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked after expand returns, so a cancelled expansion
					// throws away any playlist it built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(EXPANDED);
						
						// The audio service is told first, then the shared playlist is replaced
						// and broadcast, and any save runs last, so a saved broadcast always
						// follows the expanded one.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null)
						{
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						
						if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
					}
					else
					{
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else // No playlist to expand.
				{
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist handles a null current playlist or file name.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	/**
	 * Wraps the playlist in a new PlaylistLoader that replaces the loader field. The SAVING status
	 * keeps onDestroy from cancelling this write.
	 */
	private void savePlaylist(final Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(SAVING);
		loader = new PlaylistLoader(playlist);
		if (loader == null) return;
		try
		{
			loader.save(this, filename);
			setStatus(SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (final IOException exception)
		{
			exception.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the static status helpers see the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS, status);
	}

	/**
	 * IntentService queues intents behind the current one, so a cancel is handled here before
	 * queuing. It sets the flag, cancels the active loader and expander, and stops the service.
	 * The intent is still queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name is always included; the file name and playlist id are added only when
	 * present.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());	
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
}
