/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is caught on the main thread in onStartCommand before it is queued. Each
 * request moves a PlaylistStatus through setStatus, which keeps it in a field and commits it to a
 * private preferences file so the static query helpers can read it from any component. The current
 * Playlist lives in a static field shared by all instances: load fills it, expand reads and
 * replaces it, and save writes it out. Results go out as local broadcasts carrying the filename,
 * playlist id or status name, and loaded or expanded playlists are also handed to AudioService.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio98307_PlaylistManager
extends IntentService
{
   /**
    * Shared prefix for the action and broadcast strings; the static finals below call it while the
    * class initializes.
    */
   public static String getActionPrefix()
   {
      return "com.galravik.usaclassicrockradio.Radio98307.PlaylistManager.";
   }
   
   public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
   public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
   public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

   /**
    * Extra keys are literal strings, not built from getActionPrefix(), so senders and receivers
    * should use these constants rather than rebuilding the text.
    */
   public static final String EXTRA_FILENAME = "com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_PLAYLIST_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_STATUS = "com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS";
   /**
    * Zero or a negative value accepts a saved playlist of any age; when the extra is missing, the
    * load action uses one day.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
   /**
    * The four resource-id extras name string-array resources read by the expand action, and each
    * defaults to 0 when absent.
    */
   public static final String EXTRA_FILES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   /**
    * Forced to false when the expand intent's filename is empty.
    */
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   
   /**
    * Acted on in onStartCommand on the main thread, so it can interrupt the request the worker
    * thread is busy with.
    */
   public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

   /**
    * Sent through LocalBroadcastManager, so only receivers in this process get them; LOADED
    * carries filename and playlist id, NOT_LOADED adds the status name.
    */
   public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
   /**
    * Carries EXTRA_STATUS and, when known, the filename or playlist id.
    */
   public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

   /**
    * Volatile because onStartCommand and onDestroy touch these on the main thread while
    * onHandleIntent uses them on the worker thread; each request builds a new loader or expander,
    * so a cancel targets the current one.
    */
   private volatile PlaylistLoader loader;
   private volatile PlaylistExpander expander;
   /**
    * Set only by a cancel request and never cleared, so any load or expand handled later by the
    * same service instance reports a cancel.
    */
   private volatile boolean cancelled;

   /**
    * Static, so the playlist outlives any one service instance; getPlaylist and setPlaylist expose
    * it to other classes.
    */
   private static Playlist playlist;

   /**
    * In-memory copy of the last status; broadcastError reports this value, so setStatus must run
    * before each error broadcast.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * Reads the status last committed by setStatus, or UNKNOWN when nothing is stored yet; a stored
    * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      
      SharedPreferences sharedPreferencesPlaylistManager = contextWrapper.getSharedPreferences("com.galravik.usaclassicrockradio.Radio98307.PlaylistManager", 0);
      if (sharedPreferencesPlaylistManager != null && sharedPreferencesPlaylistManager.contains("STATUS"))
         result = PlaylistStatus.valueOf(sharedPreferencesPlaylistManager.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         
      return result;
   }

   static Playlist getPlaylist()
   {
      return playlist;
   }

   static void setPlaylist(Playlist playlist)
   {
      Radio98307_PlaylistManager.playlist = playlist;
   }

   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts here as well because an expand can end with a save when
    * EXTRA_SAVE_AFTER_EXPANDING is set.
    */
   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Builds an explicit intent for this service; the max age of 0 makes loadPlaylist accept the
    * saved file however old its timestamp, unlike the one-day default.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent result = new Intent(Radio98307_PlaylistManager.ACTION_LOAD, null, context, Radio98307_PlaylistManager.class);
      result.putExtra(Radio98307_PlaylistManager.EXTRA_FILENAME, filename);
      result.putExtra(Radio98307_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
      return result; 
   }

   private LocalBroadcastManager broadcastManager;

   public Radio98307_PlaylistManager()
   {
      super("Radio98307_PlaylistManager");
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();

      // Fetched once per instance in onCreate, which runs before any intent is handled, so every
      // broadcast helper can use it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {
      // A pending or running loader is marked cancelled unless a save is in progress, so the write
      // started by savePlaylist is not flagged; the expander is cancelled in every case.
      if (status != PlaylistStatus.SAVING)
      {
         if (loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
      
      if (expander != null)
      {
         if (expander.isPending() || expander.isRunning())
         {
            expander.cancel();
         }
      }
      
      super.onDestroy();
   }

   /**
    * Runs on the worker thread, one intent at a time in arrival order, so requests never overlap
    * and each sees the static playlist left by the one before.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         
         if (ACTION_LOAD.equals(action))
         {
            // LOADING is committed first so isLoadingOrExpanding reports true while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            
            // A null or empty filename fails before any loader is created; broadcastError leaves
            // out the filename extra when it is null.
            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               // Returns a playlist only on the FRESH path and null otherwise, having already set
               // FRESH, STALE, NOT_FOUND or ERROR_LOADING, or left LOADING if the loader was
               // cancelled.
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
               
               // Cancellation is checked before the result, so a cancel overrides even a
               // successful load; the expander test also catches a cancel left on an expander from
               // an earlier request.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     final Intent playlistLoadedIntent = new Intent();  
                     playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static playlist is replaced before the broadcast so receivers calling
                     // getPlaylist() get the new one.
                     Radio98307_PlaylistManager.playlist = playlist;
                     playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                     playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(playlistLoadedIntent);
                  }
               }
               else // playlist == null
               {
                  final Intent playlistNotLoadedIntent = new Intent();  
                  playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries why nothing was loaded: NOT_FOUND, STALE or ERROR_LOADING.
                  playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                  playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(playlistNotLoadedIntent);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            // Copied to a local so the null check and later reads all use one object even if
            // setPlaylist replaces the static field meanwhile.
            final Playlist playlistToExpand = playlist;

            if (playlistToExpand == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
            else
            {
               // Kept aside so the closing error broadcasts can name the playlist being expanded.
               final String playlistId = playlistToExpand.id;  

               // Each id defaults to 0 when absent; getStringArray needs all four to name real
               // string-array resources, as an invalid id makes it throw
               // Resources.NotFoundException.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               
               // An empty filename turns saving off; a null filename still honours the flag and
               // then fails inside savePlaylist with ERROR_SAVING.
               final boolean saveAfterExpanding =
                     "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                     
               Playlist playlist = null;

               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistToExpand.id);
               }
               else if (playlistToExpand != null)
               {
                  Resources resources = getResources();
                  
                  if (resources != null)
                  {
                     // A fresh expander per request, stored in the field so onStartCommand and
                     // onDestroy can cancel the one now running.
                     expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                     
                     if (expander != null)
                     {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The local reference keeps pointing at this expander for the rest of the
                        // build even if the field is reassigned.
                        PlaylistExpander currentExpander = expander;
                        currentExpander.title = playlistToExpand.title;
                        currentExpander.station = playlistToExpand.station;
                        currentExpander.description = playlistToExpand.description;
                        currentExpander.imageUrl = playlistToExpand.imageUrl;
                        playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               
               // A cancel wins over the result, so CANCELLED_EXPANDING is reported even if
               // build() returned a playlist.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (playlist != null)
               {
                  // EXPANDED is set before AudioService is told and before the optional save moves
                  // the status on to SAVING and then SAVED or ERROR_SAVING.
                  setStatus(PlaylistStatus.EXPANDED);
                  
                  // AudioService gets the expanded result.
                  AudioService.onPlaylistExpanded(playlist);

                  if (playlist != null)
                  {
                     final Intent playlistExpandedIntent = new Intent();  
                     playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces the static one, so a later ACTION_SAVE
                     // writes the expanded version.
                     Radio98307_PlaylistManager.playlist = playlist;
                     playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(playlistExpandedIntent);
                  }

                  if (saveAfterExpanding)
                     savePlaylist(playlist, filename);
               }
               else // playlist == null
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            
            // Saves whatever the static playlist holds; if nothing was loaded or expanded,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // handled in onStartCommand
         }
      }
   }

   /**
    * Runs on the main thread before the intent is queued, so a cancel reaches the worker's current
    * loader or expander at once instead of waiting behind it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         
         if (Radio98307_PlaylistManager.ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            
            if (loader != null)
               loader.state = PlaylistLoader.LoaderState.CANCELLED;
            
            if (expander != null)
               expander.cancel();
            
            // stopSelf() without a start id stops the service whatever is still queued, and
            // onDestroy then runs its own cancel checks.
            stopSelf();
         }
      }
      
      // The cancel intent is still handed on and queued; onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }

   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;

      loader = new PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // Taken before load() so the age is measured from when the request began.
            long now = System.currentTimeMillis();
            
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed())
            {
               long msecsSinceLoaded = now - loader.timestamp;
               // With the one-day default, a timestamp 3,600,000 ms before now gives 3,600,000 <=
               // 86,400,000 and so FRESH; a timestamp later than now gives a negative age and
               // STALE unless the max age is 0 or less.
               if (maxAgeMillisecs <= 0 || (msecsSinceLoaded >= 0 && msecsSinceLoaded <= maxAgeMillisecs))
               {
                  playlist = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  
                  // AudioService receives the playlist only on the fresh path, before
                  // onHandleIntent broadcasts it.
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
            else if (loader.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return playlist;
   }

   /**
    * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast;
    * otherwise the writing loader also becomes the loader field, so a cancel during the write
    * reaches it.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         // SAVING is set again because the expand path reaches here without ACTION_SAVE; onDestroy
         // checks it to leave the writing loader alone.
         setStatus(PlaylistStatus.SAVING);
         
         loader = new PlaylistLoader(playlist);
         if (loader != null)
         {
            try
            {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }

   private void broadcastPlaylistSaved(String filename)
   {
      final Intent playlistSavedIntent = new Intent();  
      playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);  
      playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(playlistSavedIntent);
   }

   /**
    * Both copies change together: the field feeds this instance's broadcasts, the preferences feed
    * getStatus() in other components.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      putStatus("STATUS", status);
   }

   private void putStatus(String name, PlaylistStatus status)
   {
      SharedPreferences sharedPreferencesPlaylistManager = getSharedPreferences("com.galravik.usaclassicrockradio.Radio98307.PlaylistManager", 0);
      if (sharedPreferencesPlaylistManager != null)
      {
         SharedPreferences.Editor manager = sharedPreferencesPlaylistManager.edit();
         if (manager != null)
         {
            manager.putString(name, status.name());
            // commit() writes synchronously, so getStatus() sees the new value as soon as
            // setStatus returns.
            manager.commit();
         }
      }
   }

   /**
    * The status name comes from the field, so callers set the failing status first; filename and
    * playlist id are added only when non-null, so receivers can test for them.
    */
   private void broadcastError(String filename, String playlistId)
   {
      final Intent errorIntent = new Intent();  
      errorIntent.setAction(BROADCAST_ERROR);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         errorIntent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(errorIntent);
   }
}
