/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, and keeps the resulting playlist in a static field that other code reads
 * through getLoadedPlaylist. Each step goes through setStatus, which updates a volatile field and
 * also writes the status to private shared preferences, so the static readStatus helpers can
 * report progress even after the service is gone. Results are sent as local broadcasts: loaded,
 * not loaded, expanded, saved, or a generic error that carries the status name. EXPAND and SAVE
 * act on the playlist a previous LOAD stored, so a load must succeed first. A CANCEL intent is
 * caught in onStartCommand on the main thread, where it flags the current loader or expander so
 * the running work can stop.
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

public class Radio98304_PlaylistManager extends IntentService
{
// Prefix of this service's names:
static private final String PREFIX = "com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.";

// Name of the shared preferences holding the playlist status:
static private final String PREFS_NAME = "com.galravik.usaclassicrockradio.Radio98304.PlaylistManager";

// Shared preferences key to keep track of the playlist status:
static private final String KEY_STATUS = "STATUS";

// Default maximum age of playlists before they're considered "stale":
static private final long MAX_PLAYLIST_AGE = 1000 * 60 * 60 * 24;

/**
 * Written by setStatus on the worker thread and read by onDestroy on the main thread and by the
 * broadcast helpers, hence volatile.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

/**
 * Replaced on each load or save; onStartCommand and onDestroy reach through these fields to cancel
 * whatever the worker is doing at that moment.
 */
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistExpander expander;
/**
 * Set by a CANCEL intent and never cleared in this class, so later LOAD and EXPAND requests
 * handled by the same instance also see it.
 */
private volatile boolean cancelled;

private LocalBroadcastManager broadcastManager;
/**
 * Static so the playlist outlives this service instance; with nothing loaded, EXPAND broadcasts
 * ERROR_EXPANDING and SAVE ends in ERROR_SAVING.
 */
private static Playlist loadedPlaylist;

static public String getPrefix() { return PREFIX; }

// Get the currently loaded playlist:
static Playlist getLoadedPlaylist() { return loadedPlaylist; };

// Set the currently loaded playlist:
static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

public Radio98304_PlaylistManager()
{
// The name given to the superclass labels the worker thread.
super("Radio98304_PlaylistManager");
}

// API:

/////////////////////////
// Intent builder method:
/////////////////////////
static Intent newLoadIntent(Context context, String filename)
{
// Targets this class explicitly, so the action string only selects the branch in onHandleIntent.
Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.action.LOAD", null, context, Radio98304_PlaylistManager.class);

	// Specify the filename to load from:
	intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);

	// A max age of 0 turns off the freshness check in loadPlaylist, which accepts any age when
	// maxAgeMillis <= 0; without this extra, onHandleIntent would fall back to the one-day
	// MAX_PLAYLIST_AGE.
	intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	
	return intent;
}

/////////////////////////////////////////////////
// Reads the playlist status from shared prefs,
// where it isn't lost when the IntentService
// is destroyed.
/////////////////////////////////////////////////
static PlaylistStatus readStatus(ContextWrapper contextWrapper)
{
// Stays UNKNOWN when no status has been stored yet, for example before any request has reached
// onHandleIntent.
PlaylistStatus status = PlaylistStatus.UNKNOWN;

SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

   if (null != settings)
      if (settings.contains(KEY_STATUS))
         status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

   return status;
}

/////////////////////////////////////////////////////
// Returns whether the playlist is currently
// being/about to be expanded.
/////////////////////////////////////////////////////
static boolean isExpanding(ContextWrapper contextWrapper)
{
   return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
}

/////////////////////////////////////////////////////
// Returns whether the playlist is currently
// being/about to be loaded or expanded.
/////////////////////////////////////////////////////
static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
{
PlaylistStatus status = readStatus(contextWrapper);
// Only the in-progress states count; the FRESH or STALE written at the end of a load makes this
// false.
boolean isLoadingOrExpanding = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

   return isLoadingOrExpanding;
}

/////////////////////////////////////////////////////
// Returns whether the playlist is currently
// being/about to be saved or expanded.
/////////////////////////////////////////////////////
static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
{
PlaylistStatus status = readStatus(contextWrapper);
   return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
}

@Override
public void onCreate()
{
super.onCreate();

// Create local broadcast manager:
    broadcastManager = LocalBroadcastManager.getInstance(this);

  return;
}

/**
 * Runs on the main thread, so it only flags the loader and expander; the worker notices the flag
 * on its next check.
 */
@Override
public void onDestroy()
{
  // Cancel the loader (it'll be aborted at some point in the future, if running):
  if (status != PlaylistStatus.SAVING) // Don't want to cancel saving if we're saving.
     if ((null != loader) && (loader.isPending() || loader.isRunning()))
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

  // Cancel the expander (it'll be aborted at some point in the future, if running):
  if ((null != expander) && (expander.isPending() || expander.isRunning()))
     expander.cancel();

super.onDestroy();

  return;
}

@Override
protected void onHandleIntent(Intent intent)
{
// With no intent there is no action to dispatch, so the stored status is left as it was.
if (intent == null) return;

final String action = intent.getAction();

  if ("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.action.LOAD".equals(action))
	{
   // Persisted before the extras are read so isLoadingOrExpanding reports true for the whole read.
   setStatus(PlaylistStatus.LOADING);
   final String filename = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
   // If the extra is missing, the limit is one day: 1000*60*60*24 = 86,400,000 ms.
   final long maxAgeMs = intent.getLongExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_PLAYLIST_AGE);

      if ((null != filename) && !"".equals(filename))
	   {
	   Playlist playlist = loadPlaylist(filename, maxAgeMs);

	     // Checked before the null result, because a cancelled load also returns null; a cancel
	     // flag set anywhere takes precedence over a loaded or failed outcome.
	     if (cancelled || ((null != loader) && loader.isCancelled())
         || ((null != expander) && expander.isCancelled()))
	     {
	      setStatus(PlaylistStatus.CANCELLED_LOADING);
         broadcastError(filename, null);
         return;
	     }
	   else if (playlist != null)
		   {
         if (playlist != null)
         {
         Intent newIntent = new Intent();
         newIntent.setAction("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.broadcast.PLAYLIST_LOADED");
         newIntent.addCategory(Intent.CATEGORY_DEFAULT);

         // The static field is set before sending, so a receiver that calls getLoadedPlaylist gets
         // the new playlist.
         loadedPlaylist = playlist;
         newIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
         newIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
         broadcastManager.sendBroadcast(newIntent);
         }
	      return;
		   }
	   else // We didn't manage to load a playlist.
		   {
         // loadPlaylist returned null without being cancelled, so status holds the outcome it set,
         // such as STALE, NOT_FOUND or ERROR_LOADING, and receivers can tell an out-of-date file
         // from a missing or broken one.
         Intent newIntent = new Intent();
         newIntent.setAction("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         newIntent.addCategory(Intent.CATEGORY_DEFAULT);

         newIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS", status.name());
         newIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
         broadcastManager.sendBroadcast(newIntent);
		   }
	   }
	 else // Filename isn't valid:
	   {
	   setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(filename, null);
	   }
	}
 else if ("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.action.EXPAND".equals(action))
	{
   // Expands the playlist held in the static field rather than one named in the intent.
   setStatus(PlaylistStatus.EXPANDING);
   Playlist playlistToExpand = getLoadedPlaylist();
   Playlist newPlaylist = null;

   if (playlistToExpand != null)
	   {
      String oldPlaylistId = playlistToExpand.id;
		   int filesArrayResId = 0;
		   int titlesArrayResId = 0;
		   int descriptionsArrayResId = 0;
		   int trackTypesArrayResId = 0;
		   String filename = null;
		   boolean savePlaylist = false;

      filesArrayResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", 0);
      titlesArrayResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", 0);
      descriptionsArrayResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      trackTypesArrayResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      filename = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
      // Both the flag and a filename are needed to save; only the empty string is rejected here,
      // so a null filename passes and savePlaylist then ends in ERROR_SAVING.
      savePlaylist = (!"".equals(filename) && intent.getBooleanExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

	   if (cancelled)
		   {
		   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
           broadcastError(null, playlistToExpand.id);
		   }
      else if (null != playlistToExpand)
	      {
         Resources resources = getResources();

         if (null != resources)
         {
         // A new expander for each request, stored in the field so onStartCommand or onDestroy can
         // cancel it while it expands.
         expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
   
         if (expander != null)
		      {
            String[] filesArray = resources.getStringArray(filesArrayResId);
            String[] titlesArray = resources.getStringArray(titlesArrayResId);
            String[] descriptionsArray = resources.getStringArray(descriptionsArrayResId);
            String[] trackTypesArray = resources.getStringArray(trackTypesArrayResId);

         // The metadata comes from the old playlist, because the constructor is only given its id
         // and name.
         expander.title = playlistToExpand.title;
         expander.source = playlistToExpand.source;
         expander.description = playlistToExpand.description;
         expander.version = playlistToExpand.version;

            // Expand the playlist:
            newPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
         }
         }
	      }
	   
		   // If the expander was cancelled:
		   if ((expander != null) && expander.isCancelled())
		      {
   		   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylistId);
		      }
		   else if (newPlaylist != null)
		      {
   			// AudioService receives the new playlist first; after that the static field is
   			// replaced and PLAYLIST_EXPANDED is sent.
   			setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(newPlaylist);

            if (newPlaylist != null)
            {
            Intent newIntent = new Intent();
            newIntent.setAction("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

            loadedPlaylist = newPlaylist;
            newIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            broadcastManager.sendBroadcast(newIntent);
            }
                
   			// The save runs on this same worker after the broadcast, so the status goes EXPANDED,
   			// then SAVING, then SAVED or ERROR_SAVING.
   			if (savePlaylist)
   				{
   				savePlaylist(newPlaylist, filename);
   				}
		      }
		   else // Expanding failed.
		      {
			   setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldPlaylistId);
		      }
	   }
    else // Could not retrieve playlist
	   {
	   // No playlist had been loaded, so the error carries neither a filename nor an id.
	   setStatus(PlaylistStatus.ERROR_EXPANDING);
       broadcastError(null, null);
	   }
	}
 else if ("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.action.SAVE".equals(action))
	{
	// Setting SAVING before savePlaylist checks its inputs keeps onDestroy from cancelling the
	// loader during the save.
	setStatus(PlaylistStatus.SAVING);

	String filename = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");

	savePlaylist(Radio98304_PlaylistManager.getLoadedPlaylist(), filename);
	}
  else if ("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.action.CANCEL".equals(action))
	{
	// Cancel already handled within onStartCommand().
	}
}

/**
 * Called on the main thread as each intent arrives, before it is queued, so a CANCEL takes effect
 * while an earlier request is still running rather than waiting its turn.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
// If this is the cancel intent, then set the cancelled flag:
  if (intent != null)
	{
	String action = intent.getAction();

		if ("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.action.CANCEL".equals(action))
		  {
      cancelled = true;

      // Cancel the loader (it'll be aborted at some point in the future, if running):
         if (null != loader)
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      // Cancel the expander (it'll be aborted at some point in the future, if running):
         if (null != expander)
            expander.cancel();
      
           // Requests a stop; onDestroy then repeats the cancel for a loader or expander that is
           // still pending or running.
           stopSelf();
		  }
	}

  // Every intent, CANCEL included, is still passed on to be queued for onHandleIntent.
  return super.onStartCommand(intent, flags, startId);
}

/////////////////////////////////////////////////
// Loads a playlist from a file.
/////////////////////////////////////////////////
private Playlist loadPlaylist(String filename, long maxAgeMillis)
{
Playlist playlist = null;
PlaylistStatus errorStatus = null;

  // Kept in the field so a cancel from the main thread can reach it while load() runs.
  loader = new Playlist.PlaylistLoader();

  if (null != loader)
	{
	  try
	    {
      // The clock is read before loading, so the age counts from when the request started, not
      // from when the read finished.
      long time = System.currentTimeMillis();

      loader.load(this, filename);

	    if (!loader.isCancelled() && !loader.hasFailed()) // If the load was neither cancelled nor failed:
	      {
				// Check the age of the playlist:
		      long age = time - loader.timestamp;

		      if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
		        {
				  playlist = loader.getPlaylist(this);

				  // Only a fresh playlist reaches AudioService; stale, failed and cancelled loads
				  // return null and do not notify it.
				  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
		        }
		      else
	            setStatus(PlaylistStatus.STALE);
	      }
	    else if (!loader.isCancelled()) // The load failed without an exception:
	      errorStatus = PlaylistStatus.ERROR_LOADING;
       }
    catch (FileNotFoundException fnfe)
	    {
		  // This catch must come before the IOException catch, which would otherwise take it, so
		  // that a missing file is reported as NOT_FOUND.
		  errorStatus = PlaylistStatus.NOT_FOUND;
	    }
    catch (IOException e)
	    {
		  e.printStackTrace();
		  errorStatus = PlaylistStatus.ERROR_LOADING;
	    }
	}

  // The status is only overwritten on error; FRESH or STALE was already set inside the try, and a
  // cancelled load leaves LOADING for the caller to replace.
  if (errorStatus != null)
	{
	setStatus(errorStatus);
	}

return playlist;
}

/////////////////////////////////////////////////
// Saves a playlist to a file.
/////////////////////////////////////////////////
private void savePlaylist(Playlist playlist, String filename)
{
  // A null playlist, a null filename or an empty filename all skip the block and fall through to
  // the ERROR_SAVING broadcast at the end.
  if (playlist != null) // Playlist wasn't initialised
  if (filename != null)
  if (!"".equals(filename))
    {
	setStatus(PlaylistStatus.SAVING);
	// The loader field is reused for saving; onDestroy's SAVING check is what keeps this save from
	// being cancelled like a load.
	loader = new Playlist.PlaylistLoader(playlist);

	  if (loader == null)
	    {
	    return;
	    }

	      try
	        {
			loader.save(this, filename);

	        setStatus(PlaylistStatus.SAVED);
		    broadcastPlaylistSaved(filename);
		    // Returning here skips the error path, which is reached only through invalid input or
		    // a failed write.
		    return;
	        }
	      catch (IOException e)
	  	    {
		    e.printStackTrace();
	        }
    }

// Something went wrong:
setStatus(PlaylistStatus.ERROR_SAVING);
broadcastError(filename, null);
}

// Playlist status setter that also persists the value to shared preferences:
private void setStatus(PlaylistStatus status)
{
// The field is set first so a broadcast sent right afterwards reads the new value; commit() in
// saveStatus writes synchronously, so readStatus sees the value once this returns.
this.status = status;
saveStatus(KEY_STATUS, status);
}

//////////////////////////////////////////
// Stores the current playlist status to
// shared preferences, so that it can be 
// retrieved again in readStatus() after
// this service is destroyed.
//////////////////////////////////////////
private void saveStatus(String key, PlaylistStatus value)
{
SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

  if (null != settings)
	{
	SharedPreferences.Editor editor = settings.edit();

	  if (null != editor)
	    {
		editor.putString(key, value.name());
		editor.commit();
	    }
	}

}

private void broadcastPlaylistSaved(String filename)
{
Intent newIntent = new Intent();
newIntent.setAction("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.broadcast.PLAYLIST_SAVED");
newIntent.addCategory(Intent.CATEGORY_DEFAULT);

newIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
broadcastManager.sendBroadcast(newIntent);
}

private void broadcastError(String filename, String playlistId)
{
Intent newIntent = new Intent();
newIntent.setAction("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.broadcast.ERROR");
newIntent.addCategory(Intent.CATEGORY_DEFAULT);

// The status name tells receivers which step failed or was cancelled; filename and id are only
// added when known, so a receiver must check whether they are present.
newIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS", status.name());
if (filename != null) newIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
if (playlistId != null) newIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
broadcastManager.sendBroadcast(newIntent);
}

}
