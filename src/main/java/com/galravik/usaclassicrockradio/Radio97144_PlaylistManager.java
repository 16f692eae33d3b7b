/*
 * Runs playlist load, expand and save jobs as a background service and reports each outcome
 * through local broadcasts. Each job is an Intent whose action picks a branch in onHandleIntent;
 * expand and save both work on the static currentPlaylist, so a load or setCurrentPlaylist must
 * come first. Every status change goes through setStatus, which keeps it in a field and also
 * writes it to shared preferences, where the static is… helpers read it. A cancel request is
 * caught in onStartCommand, outside the job queue, and marks the running loader or expander as
 * cancelled.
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

public class Radio97144_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and by callers of the static accessors; set by a successful load or
	 * expand, and read by the expand and save jobs.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request; load and expand check it after their work returns.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;
	
	public Radio97144_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super( "Radio97144_PlaylistManager" );
		
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 turns the staleness check off, so a playlist saved at any time is accepted.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent( Radio97144_PlaylistManager.ACTION_LOAD, null, context, Radio97144_PlaylistManager.class );
		intent.putExtra( Radio97144_PlaylistManager.EXTRA_FILENAME, filename );
		intent.putExtra( Radio97144_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	/**
	 * Returns the playlist only when the load completes without cancel or failure and passes the
	 * age check; otherwise returns null with the reason left in status, except that a cancelled
	 * load sets no status here.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if ( this.loader != null )
		{
			try
			{
				// The time is taken before loading, so age is measured from when the job started.
				long now = System.currentTimeMillis();
				
				this.loader.load( this, filename );
				if ( !this.loader.isCancelled() && !this.loader.hasFailed() )
				{
					// A positive max age rejects playlists that are too old or dated in the future
					long age = now - this.loader.timestamp;
					if ( ( maxAgeMillis > 0 ) && ( ( age < 0 ) || ( age > maxAgeMillis ) ) )
						setStatus( PlaylistStatus.STALE );
					else
					{
						playlist = this.loader.getPlaylist( this );
						
						setStatus( PlaylistStatus.FRESH );
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded( playlist );
					}
				}
				else if ( this.loader.hasFailed() )
					setStatus( PlaylistStatus.ERROR_LOADING );
			}
			catch ( FileNotFoundException fnfx )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException iox )
			{
				iox.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}
    
    /**
     * Reads the status last written by setStatus, so it can be called from any component without
     * access to a running service; UNKNOWN if nothing has been written yet.
     */
    static PlaylistStatus readStatus( ContextWrapper context )
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( "com.galravik.usaclassicrockradio.Radio97144.PlaylistManager", 0 );
        if ( ( prefs != null ) && prefs.contains( "STATUS" ) )
        	status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        
        return status;
    }
    
    /**
     * Shared start of the action and broadcast names below.
     */
    public static String getPrefix()
    {
		return "com.galravik.usaclassicrockradio.Radio97144.PlaylistManager" + '.';
    }
    
	static void setCurrentPlaylist( Playlist playlist )
	{
		Radio97144_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Any failure, whether a null playlist, an empty filename or an IOException, falls through to
	 * the ERROR_SAVING status and an error broadcast; only a completed save returns early.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( ( playlist != null ) && ( filename != null ) && !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			
			this.loader = new Playlist.PlaylistLoader( playlist );
			if ( this.loader != null )
			{
				try
				{
					this.loader.save( this, filename );
					
					setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved( filename );
					
					return;
				}
				catch ( IOException iox )
				{
					iox.printStackTrace();
				}
			}
		}

		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	/**
	 * The field feeds EXTRA_STATUS in broadcasts and the onDestroy check; the stored copy feeds
	 * readStatus.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		
		saveStatus( "STATUS", status );
	}

	private void broadcastPlaylistSaved( String filename )
	{
		Intent intent = new Intent();
		intent.setAction( Radio97144_PlaylistManager.getPrefix() + "broadcast." + "PLAYLIST_SAVED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( Radio97144_PlaylistManager.EXTRA_FILENAME, filename );
		this.localBroadcastManager.sendBroadcast( intent );
	}

    private void saveStatus( String name, PlaylistStatus status )
    {
		SharedPreferences prefs = getSharedPreferences( "com.galravik.usaclassicrockradio.Radio97144.PlaylistManager", 0 );
        if ( prefs != null )
        {
            SharedPreferences.Editor prefs_edit = prefs.edit();
            if ( prefs_edit != null )
            {
            	prefs_edit.putString( name, status.name() );
           		// commit writes synchronously, so a readStatus call right after sees the new
           		// value.
           		prefs_edit.commit();
            }
        }
    }

    /**
     * The current status name lets receivers tell which job failed and why; filename and playlist
     * id are added only when known.
     */
    private void broadcastError( String filename, String playlistId )
	{
		Intent intent = new Intent();
		intent.setAction( Radio97144_PlaylistManager.getPrefix() + "broadcast." + "ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( Radio97144_PlaylistManager.EXTRA_STATUS, this.status.name() );
		if ( filename != null )
			intent.putExtra( Radio97144_PlaylistManager.EXTRA_FILENAME, filename );
		if ( playlistId != null )
			intent.putExtra( Radio97144_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId );
		this.localBroadcastManager.sendBroadcast( intent );
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These three check the stored status, not the field, so they work without an instance.
	 */
	static boolean isExpanding( ContextWrapper context )
	{
        return ( readStatus( context ) == PlaylistStatus.EXPANDING );
    }
    
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
        PlaylistStatus status_ = readStatus( context );
        return ( ( status_ == PlaylistStatus.LOADING ) || ( status_ == PlaylistStatus.EXPANDING ) );
    }
    
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
        PlaylistStatus status_ = readStatus( context );
        return ( ( status_ == PlaylistStatus.SAVING ) || ( status_ == PlaylistStatus.EXPANDING ) );
    }
    
	@Override
	public void onCreate()
	{
		super.onCreate();

		this.localBroadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is left to finish; a pending or running load is marked
		// cancelled, and the expander is cancelled the same way.
		if ( ( this.status != PlaylistStatus.SAVING ) && ( this.loader != null ) && ( this.loader.isPending() || this.loader.isRunning() ) )
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ( this.expander != null )
		{
			if ( this.expander.isPending() || this.expander.isRunning() )
				this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( Radio97144_PlaylistManager.ACTION_LOAD.equals( action ) )
			{
				// LOADING is stored before the filename is checked, so even a bad request moves
				// status out of its old value.
				setStatus( PlaylistStatus.LOADING );
				
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
				
				if ( ( filename != null ) && !"".equals( filename ) )
				{
					Playlist playlist = loadPlaylist( filename, maxAgeMillis );
					// Cancellation is checked before the result, so a cancelled job reports
					// CANCELLED_LOADING even if a playlist came back.
					if ( this.cancelled || ( ( this.loader != null ) && this.loader.isCancelled() ) || ( ( this.expander != null ) && this.expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( playlist != null )
					{
						if ( playlist != null )
						{
							Intent intent_ = new Intent();
							intent_.setAction( Radio97144_PlaylistManager.getPrefix() + "broadcast." + "PLAYLIST_LOADED" );
							intent_.addCategory( Intent.CATEGORY_DEFAULT );
							Radio97144_PlaylistManager.currentPlaylist = playlist;
							intent_.putExtra( Radio97144_PlaylistManager.EXTRA_FILENAME, filename );
							intent_.putExtra( Radio97144_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id );
							this.localBroadcastManager.sendBroadcast( intent_ );
						}
					}
					else
					{
						// A null result that was not cancelled, e.g. a playlist two days old
						// against the one-day default (age 172800000 > 86400000), arrives here
						// with status STALE in EXTRA_STATUS.
						Intent intent_ = new Intent();
						intent_.setAction( Radio97144_PlaylistManager.getPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED" );
						intent_.addCategory( Intent.CATEGORY_DEFAULT );
						intent_.putExtra( Radio97144_PlaylistManager.EXTRA_STATUS, this.status.name() );
						intent_.putExtra( Radio97144_PlaylistManager.EXTRA_FILENAME, filename );
						this.localBroadcastManager.sendBroadcast( intent_ );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if ( Radio97144_PlaylistManager.ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				
				// Expansion needs a playlist already held; with none, status becomes
				// ERROR_EXPANDING and the error broadcast carries neither filename nor id.
				Playlist playlist = Radio97144_PlaylistManager.currentPlaylist;
				if ( playlist != null )
				{
					Playlist expanded = null;
					
					String playlistId = playlist.id;
					int filesId = intent.getIntExtra( Radio97144_PlaylistManager.EXTRA_FILES_RES_ID, 0 );
					int titlesId = intent.getIntExtra( Radio97144_PlaylistManager.EXTRA_TITLES_RES_ID, 0 );
					int descriptionsId = intent.getIntExtra( Radio97144_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesId = intent.getIntExtra( Radio97144_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0 );
					String filename = intent.getStringExtra( Radio97144_PlaylistManager.EXTRA_FILENAME );
					// Saving after expansion needs both the flag and a non-empty filename.
					boolean save = ( ( !"".equals( filename ) ) && intent.getBooleanExtra( Radio97144_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false ) );

					if ( this.cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
					}
					else if ( playlist != null )
					{
						Resources resources = getResources();
						if ( resources != null )
						{
							this.expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
							if ( this.expander != null )
							{
								// The four resource arrays are handed to expand in the same order
								// as the ids were read from the extras.
								String[] files = resources.getStringArray( filesId );
								String[] titles = resources.getStringArray( titlesId );
								String[] descriptions = resources.getStringArray( descriptionsId );
								String[] trackTypes = resources.getStringArray( trackTypesId );
								
				                // The expanded playlist takes its location fields from the source
				                // playlist.
				                this.expander.baseUrl = playlist.baseUrl;
				                this.expander.folder = playlist.folder;
				                this.expander.prefix = playlist.prefix;
				                this.expander.suffix = playlist.suffix;
				                
				                expanded = this.expander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					
					// An expander cancelled during expand reports CANCELLED_EXPANDING whatever
					// expand returned.
					if ( ( this.expander != null ) && this.expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else
					{
						if ( expanded != null )
						{
							setStatus( PlaylistStatus.EXPANDED );
							AudioService.onPlaylistExpanded( expanded );
							
							if ( expanded != null )
							{
								Intent intent_ = new Intent();
								intent_.setAction( Radio97144_PlaylistManager.getPrefix() + "broadcast." + "PLAYLIST_EXPANDED" );
								intent_.addCategory( Intent.CATEGORY_DEFAULT );
								// The expanded playlist replaces the current one, so a later save
								// job writes the expanded form.
								Radio97144_PlaylistManager.currentPlaylist = expanded;
								intent_.putExtra( Radio97144_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id );
								this.localBroadcastManager.sendBroadcast( intent_ );
							}
	
							if ( save )
								savePlaylist( expanded, filename );
						}
						else
						{
							setStatus( PlaylistStatus.ERROR_EXPANDING );
							broadcastError( null, playlistId );
						}
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( Radio97144_PlaylistManager.ACTION_SAVE.equals( action ) )
			{
				// savePlaylist sets SAVING again itself and decides between SAVED and
				// ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );

				savePlaylist( Radio97144_PlaylistManager.currentPlaylist, intent.getStringExtra( Radio97144_PlaylistManager.EXTRA_FILENAME ) );
			}
			else if ( Radio97144_PlaylistManager.ACTION_CANCEL.equals( action ) )
			{
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// A cancel is handled here on the main thread, because a queued intent would wait behind
		// the job it means to stop.
		if ( ( intent != null ) && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			this.cancelled = true;
	
			if ( this.loader != null )
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if ( this.expander != null )
				this.expander.cancel();

			stopSelf();
		}
		
		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 * Job actions sent to this service.
	 */
	public static final String ACTION_LOAD = Radio97144_PlaylistManager.getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = Radio97144_PlaylistManager.getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = Radio97144_PlaylistManager.getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = Radio97144_PlaylistManager.getPrefix() + "action.CANCEL";

	/**
	 * Broadcast actions; onHandleIntent and the broadcast helpers build the same strings inline.
	 */
	public static final String ACTION_PLAYLIST_SAVED = Radio97144_PlaylistManager.getPrefix() + "broadcast." + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_LOADED = Radio97144_PlaylistManager.getPrefix() + "broadcast." + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = Radio97144_PlaylistManager.getPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = Radio97144_PlaylistManager.getPrefix() + "broadcast." + "PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = Radio97144_PlaylistManager.getPrefix() + "broadcast." + "ERROR";
	/**
	 * Extra keys carried by job intents and broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.galravik.usaclassicrockradio.PlaylistManager." + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.galravik.usaclassicrockradio.PlaylistManager." + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager." + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager." + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager." + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager." + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.usaclassicrockradio.PlaylistManager." + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usaclassicrockradio.PlaylistManager." + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.galravik.usaclassicrockradio.PlaylistManager." + "extra.STATUS";
}
