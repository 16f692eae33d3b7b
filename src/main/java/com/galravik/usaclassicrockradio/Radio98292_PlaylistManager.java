/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the last loaded or expanded playlist in a static field that other classes read and
 * replace. Each request saves its progress as a PlaylistStatus in private shared preferences, so
 * the static getters work without a running service instance. Results go out as local broadcasts:
 * loaded, not loaded, expanded, saved, or an error that carries the status name and any filename
 * or playlist id. A cancel intent takes effect in onStartCommand on the main thread, flagging the
 * running loader or expander so the request in progress can stop.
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

public class Radio98292_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status;
	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only by a cancel request and never reset, so every later load or expand handled by the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_PREFIX = "com.galravik.usaclassicrockradio.Radio98292.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_PREFIX; }

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX = "com.galravik.usaclassicrockradio.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  private static final String SHARED_PREFS_NAME = "com.galravik.usaclassicrockradio.Radio98292.PlaylistManager";
  private static final String SHARED_PREF_STATUS = "STATUS";

  public Radio98292_PlaylistManager()
	{
		super( Radio98292_PlaylistManager.class.getSimpleName() );
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Reads what setStatus stored, so it needs no service instance; a missing key gives UNKNOWN,
	 * and valueOf throws IllegalArgumentException for a stored name that is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus getStatus( ContextWrapper contextWrapper )
	{
			PlaylistStatus status;
			SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences( SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			if ( sharedPrefs == null || ! sharedPrefs.contains( SHARED_PREF_STATUS ) )
				status = PlaylistStatus.UNKNOWN;
			else
				status = PlaylistStatus.valueOf( sharedPrefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
			return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

  static void setCurrentPlaylist( Playlist p ) {
    currentPlaylist = p;
  }

  static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
  {
    PlaylistStatus status = getStatus( contextWrapper );
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
  }

  static boolean isExpanding( ContextWrapper contextWrapper )
  {
    return getStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
  {
    PlaylistStatus status = getStatus( contextWrapper );
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
  }

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onHandleIntent runs only after onCreate, so the worker thread always finds the manager
		// set.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// onHandleIntent may still be busy with an earlier request, so a cancel is applied here at
		// once rather than waiting its turn in the queue.
		if ( intent != null )
		{
			if ( ACTION_CANCEL.equals( intent.getAction() ) )
			{
				cancelled = true;
				if ( playlistLoader != null )
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if ( playlistExpander != null )
					playlistExpander.cancel();
				// Stopping the service leads to onDestroy, which also cancels a pending or running
				// loader or expander.
				stopSelf();
			}
		}
		// Every intent, cancel included, is queued by the superclass; a queued cancel reaches
		// onHandleIntent and does nothing there.
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) )
			{
				// Set before the filename check, so a missing filename briefly shows LOADING
				// before ERROR_LOADING.
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
        long defaultMaxAge = 86400000L; // 24 hours
        // One day when the extra is absent; createLoadIntent always puts 0, which loadPlaylist
        // treats as no age limit.
        long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, defaultMaxAge );
				if ( filename != null && !"".equals( filename ) )
				{
					Playlist p = loadPlaylist( filename, maxAge );
					// Checked after the load returns, so a cancel that arrives during loading
					// gives CANCELLED_LOADING even though loadPlaylist may already have stored
					// FRESH and passed the playlist to AudioService.
					if ( ! cancelled &&
               ( playlistLoader == null || ! playlistLoader.isCancelled() ) &&
                 (playlistExpander == null || ! playlistExpander.isCancelled() ) )
					{
						if ( p != null )
						{
							if ( p != null )
							{
								Intent broadcast = new Intent();
								broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
								broadcast.addCategory( Intent.CATEGORY_DEFAULT );
								// Replaced before sending, so a receiver that calls
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = p;
								broadcast.putExtra( EXTRA_FILENAME, filename );
								broadcast.putExtra( EXTRA_PLAYLIST_ID, p.id );
								broadcastManager.sendBroadcast( broadcast );
							}
						}
						else
						{
              // A null result covers stale, missing and failed files; the status name lets
              // receivers tell them apart, e.g. STALE for a file older than maxAge.
              Intent broadcast = new Intent();
              broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
              broadcast.addCategory( Intent.CATEGORY_DEFAULT );
              broadcast.putExtra( EXTRA_STATUS, status.name() );
              broadcast.putExtra( EXTRA_FILENAME, filename );
              broadcastManager.sendBroadcast( broadcast );
						}
					}
					else
					{
						status = PlaylistStatus.CANCELLED_LOADING;
						setStatus( status );
						broadcastError( filename, null );
					}
				}
				else
				{
					// Reached for a null or empty filename.
					status = PlaylistStatus.ERROR_LOADING;
					setStatus( status );
					broadcastError( filename, null );
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				status = PlaylistStatus.EXPANDING;
				setStatus( status );
				Playlist expandedPlaylist = null;
				// Read once, so the whole expansion works on one playlist even if
				// setCurrentPlaylist replaces the field meanwhile.
				final Playlist originalPlaylist = currentPlaylist;
				if ( originalPlaylist != null )
				{
					final String originalPlaylistId = originalPlaylist.id;
					// Each of the four ids must name a string array; an absent extra reads as 0,
					// which is not a valid resource id.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
							! "".equals( filename ) &&
							intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					final Resources r;
					if ( cancelled )
					{
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus( status );
						broadcastError( null, originalPlaylist.id );
					}
					else
					{
						if ( originalPlaylist != null &&
								(r = getResources()) != null )
						{
							playlistExpander = new Playlist.PlaylistExpander( originalPlaylist.id, originalPlaylist.name );
							if ( playlistExpander != null )
							{
								final String[] files = r.getStringArray( filesResId );
								final String[] titles = r.getStringArray( titlesResId );
								final String[] descriptions = r.getStringArray( descriptionsResId );
								final String[] trackTypes = r.getStringArray( trackTypesResId );

								// Copies the metadata that expand does not receive, so the
								// expanded playlist keeps the original's version, category,
								// description and options.
								playlistExpander.version = originalPlaylist.version;
								playlistExpander.category = originalPlaylist.category;
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.options = originalPlaylist.options;

								expandedPlaylist = playlistExpander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					// A cancel from onStartCommand or onDestroy may arrive during expand, so any
					// result is discarded here.
					if ( playlistExpander != null && playlistExpander.isCancelled() )
					{
						expandedPlaylist = null;
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus( status );
						broadcastError( null, originalPlaylistId );
					}
					else
					{
						if ( expandedPlaylist != null )
						{
							status = PlaylistStatus.EXPANDED;
							setStatus( status );
							// AudioService receives the expanded playlist, before currentPlaylist
							// is replaced below.
							AudioService.onPlaylistExpanded( expandedPlaylist );
							if ( expandedPlaylist != null )
							{
								Intent broadcast = new Intent();
								broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
								broadcast.addCategory( Intent.CATEGORY_DEFAULT );
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
								broadcastManager.sendBroadcast( broadcast );
							}
							// savePlaylist moves the status on through SAVING to SAVED or
							// ERROR_SAVING, replacing EXPANDED.
							if ( saveAfterExpanding )
								savePlaylist( expandedPlaylist, filename );
						}
						else
						{
							status = PlaylistStatus.ERROR_EXPANDING;
							setStatus( status );
							broadcastError( null, originalPlaylistId );
						}
					}
				}
				else
				{
					// No playlist has been loaded, so the error carries neither filename nor id.
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus( status );
					broadcastError( null, null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				// SAVING is stored even when savePlaylist then rejects a null playlist or filename
				// and switches to ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
			}
		}
	}

	/**
	 * Returns the playlist only when loading neither failed nor was cancelled and the file is
	 * fresh; every other outcome returns null and leaves a status giving the reason. The time is
	 * taken before loading. Example: with maxAge 86400000 and a loader timestamp 90000000 ms
	 * before currentTime, timeDiff exceeds maxAge and the status is STALE; maxAge 0 or less skips
	 * the age test, and a timestamp later than currentTime (negative timeDiff) also counts as
	 * stale.
	 */
	private Playlist loadPlaylist( String filename, long maxAge )
	{
		Playlist p = null;
		// Kept in the field so onStartCommand and onDestroy can mark it cancelled.
		playlistLoader = new Playlist.PlaylistLoader();
		if ( playlistLoader != null )
		{
			try
			{
        long currentTime = System.currentTimeMillis();
				playlistLoader.load( this, filename );
        if ( ! playlistLoader.isCancelled() && ! playlistLoader.hasFailed() )
        {
          long timeDiff = currentTime - playlistLoader.timestamp;
          if ( maxAge <= 0 || 0 <= timeDiff && timeDiff <= maxAge )
          {
            p = playlistLoader.getPlaylist( this );
            setStatus( PlaylistStatus.FRESH );
            AudioService.onPlaylistLoaded( p ); 
          }
          else
            setStatus( PlaylistStatus.STALE );
        }
        else
          setStatus( PlaylistStatus.ERROR_LOADING );
			}
			catch ( FileNotFoundException fnfe )
			{
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first to report NOT_FOUND.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return p;
	}

	/**
	 * Any of a null playlist, a null or empty filename or an IOException ends as ERROR_SAVING with
	 * an error broadcast; success sends PLAYLIST_SAVED.
	 */
	private void savePlaylist( Playlist p, String filename )
	{
		boolean error = true;
		if ( p != null && filename != null && ! "".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			// Replaces the field so onDestroy sees this loader; while the status is SAVING,
			// onDestroy leaves it alone.
			playlistLoader = new Playlist.PlaylistLoader( p );
			if ( playlistLoader != null )
			{
				try
				{
					playlistLoader.save( this, filename );
					setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved( filename );
					error = false;
				}
				catch ( IOException ex )
				{
					ex.printStackTrace();
				}
			}
		}
		if ( error )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	/**
	 * The field feeds the status name in broadcasts, and the stored copy feeds the static getters;
	 * commit writes synchronously, so getStatus already reflects the change when a following
	 * broadcast arrives.
	 */
	private void setStatus( PlaylistStatus s )
	{
		status = s;
		saveStatus( SHARED_PREF_STATUS, s );
	}

	private void saveStatus( String name, PlaylistStatus status )
	{
		SharedPreferences sharedPrefs = getSharedPreferences( SHARED_PREFS_NAME, Context.MODE_PRIVATE );
		if ( sharedPrefs != null )
		{
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if ( sharedPrefsEditor != null )
			{
				sharedPrefsEditor.putString( name, status.name() );
				sharedPrefsEditor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved( String filename )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( broadcast );
	}

	private void broadcastError( String filename, String playlistId )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( BROADCAST_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		// Uses the instance status that each caller sets just before.
		broadcast.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
			broadcast.putExtra( EXTRA_FILENAME, filename );
		if ( playlistId != null )
			broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcastManager.sendBroadcast( broadcast );
	}

	/**
	 * Builds an explicit LOAD intent; max age 0 turns off the age test, so any file that loads
	 * without failure is accepted however old.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent( ACTION_LOAD, null, context, Radio98292_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
    intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0l );
		return intent;
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while saving; otherwise a pending or running load is marked
		// cancelled, and a pending or running expander is cancelled in every case.
		if ( status != PlaylistStatus.SAVING )
		{
			if ( playlistLoader != null &&
					( playlistLoader.isPending() ||
						playlistLoader.isRunning() ) )
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( playlistExpander != null )
		{
			if ( playlistExpander.isPending() ||
					playlistExpander.isRunning() )
				playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
