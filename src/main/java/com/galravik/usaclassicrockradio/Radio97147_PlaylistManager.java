/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread, driven
 * by LOAD, EXPAND, SAVE and CANCEL actions. Each step records its progress through setStatus,
 * which keeps the value in a field and also writes it to shared preferences, so other components
 * can read it through the static getStatus helpers without binding. Results go out as local
 * broadcasts: loaded, not loaded, expanded, saved or error. The working playlist is held in a
 * static field that LOAD and EXPAND replace and that EXPAND and SAVE read. CANCEL is acted on in
 * onStartCommand, on the main thread, which flags the loader and expander that onHandleIntent may
 * be using and stops the service.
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

public class Radio97147_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast both send its name, so callers must set
	 * it before they broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared within an instance. LOAD checks it
	 * after loading, and EXPAND checks it before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Both loadPlaylist and savePlaylist replace this loader, so onDestroy and CANCEL act only on
	 * the loader created most recently.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance and is also set from outside through
	 * setCurrentPlaylist. It is not volatile, even though the worker thread writes it.
	 */
	private static Playlist currentPlaylist;

	public Radio97147_PlaylistManager()
    {
		super("Radio97147_PlaylistManager");
    }

	/**
	 * Actions and broadcasts are this prefix plus "action.X" or "broadcast.X". Extra keys use
	 * their own prefix, which lacks the Radio97147 part.
	 */
	public static String getActionPrefix() {
		return "com.galravik.usaclassicrockradio.Radio97147.PlaylistManager.";
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist a_Playlist) {
		currentPlaylist = a_Playlist;
	}

	/**
	 * Reads the persisted copy, so the answer does not depend on a live service instance. It
	 * returns UNKNOWN when no status has been stored, and a stored string that names no constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.galravik.usaclassicrockradio.Radio97147.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
    	// While a save is running the loader is left alone, so the save finishes before the
    	// service goes away. A pending or running expander is cancelled in every case.
    	if (status != PlaylistStatus.SAVING) { // let playlist be saved first
	        if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
	        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        	playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null)
    		return;

    	final String action = intent.getAction();

    	if ((getActionPrefix() + "action.LOAD").equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
			final String a_Filename = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
			// If the extra is missing, the default age limit is 86400000 ms, which is 24 hours.
			// createLoadIntent passes 0, which turns off the age check in loadPlaylist.
			final long a_MaxAgeMillisec = intent.getLongExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (a_Filename == null || "".equals(a_Filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(a_Filename, null);
				return;
			}
			final Playlist loadedPlaylist = loadPlaylist(a_Filename, a_MaxAgeMillisec);
			// Any cancellation wins over a successful load. The result is CANCELLED_LOADING, an
			// error broadcast is sent, and currentPlaylist keeps its old value.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(a_Filename, null);
			}
			else if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					// notify interested parties of completion
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // The playlist is stored before the broadcast goes out, so receivers that call
			        // getCurrentPlaylist see the new one.
			        currentPlaylist = loadedPlaylist;
			        broadcastIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", a_Filename);
			        broadcastIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
			        broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
		        // The STATUS extra carries whatever loadPlaylist left, for example STALE,
		        // NOT_FOUND or ERROR_LOADING.
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS", status.name());
		        broadcastIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", a_Filename);
		        broadcastManager.sendBroadcast(broadcastIntent);
			}
    	}
    	else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
			// The expansion source is whatever the last LOAD or EXPAND stored, or whatever
			// setCurrentPlaylist set.
			final Playlist a_Playlist = currentPlaylist;
			if (a_Playlist != null) {
				Playlist expandedPlaylist = null;
				final String a_PlaylistID = a_Playlist.id;
				int a_FilesResourceID = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", 0);
				int a_TitlesResourceID = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", 0);
				int a_DescriptionsResourceID = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int a_TrackTypesResourceID = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String a_Filename = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
				// Only an empty filename blocks saving here. A null filename passes this test, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean a_SaveAfterExpanding = !"".equals(a_Filename) &&
						intent.getBooleanExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, a_Playlist.id);
				}
				else if (a_Playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander is stored in the volatile field before expand() runs, so
						// onStartCommand or onDestroy can cancel it while it works. Artist, album,
						// genre and year are then copied from the source playlist.
						playlistExpander = new Playlist.PlaylistExpander(a_Playlist.id, a_Playlist.name);
						if (playlistExpander != null) {
							String[] a_Files = res.getStringArray(a_FilesResourceID);
							String[] a_Titles = res.getStringArray(a_TitlesResourceID);
							String[] a_Descriptions = res.getStringArray(a_DescriptionsResourceID);
							String[] a_TrackTypes = res.getStringArray(a_TrackTypesResourceID);
							// The field is read once into a local, so this code keeps using the
							// same expander even if the field is written again.
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.artist = a_Playlist.artist;
							expander.album = a_Playlist.album;
							expander.genre = a_Playlist.genre;
							expander.year = a_Playlist.year;
							expandedPlaylist = expander.expand(a_Files, a_Titles, a_Descriptions, a_TrackTypes).build();
						}
					}
				}

				// The expander may have been cancelled from onStartCommand() or onDestroy() while
				// expand() was running.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, a_PlaylistID);
				}
				else if (expandedPlaylist != null) {
					// EXPANDED is recorded before AudioService is notified and before the
					// broadcast.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
				        broadcastIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				        broadcastManager.sendBroadcast(broadcastIntent);
				    }

	    			// save after expanding?
					if (a_SaveAfterExpanding) {
						// savePlaylist moves the status to SAVING and then to SAVED or
						// ERROR_SAVING, so after a save the last status is no longer EXPANDED.
						savePlaylist(expandedPlaylist, a_Filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, a_PlaylistID);
				}
			}
			else {
				// There is no current playlist to expand, so the error broadcast has neither a
				// filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
    	}
    	else if ((getActionPrefix() + "action.SAVE").equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
			final Playlist a_Playlist = currentPlaylist;
			final String a_Filename = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
			// A null playlist or a null or empty filename ends as ERROR_SAVING with an error
			// broadcast.
			savePlaylist(a_Playlist, a_Filename);
    	}
    	else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
    		// cancelling is handled in onStartCommand()
    	}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // This method runs on the main thread as each intent arrives, so a CANCEL takes effect at
	    // once, without waiting behind queued work. The CANCEL intent is still passed to super, so
	    // it is queued and later ignored by onHandleIntent.
	    if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
	    	cancelled = true;
	        if (playlistLoader != null)
	        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        if (playlistExpander != null)
	        	playlistExpander.cancel();
	    	stopSelf();
	    }
	    return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(final String a_Filename) {
		// notify interested parties of completion
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", a_Filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String a_Filename, final String a_PlaylistID) {
		// notify interested parties of error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS", status.name());
        if (a_Filename != null)
        	broadcastIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", a_Filename);
        if (a_PlaylistID != null)
        	broadcastIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", a_PlaylistID);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit() writes synchronously, so getStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void persistStatus(final String key, final PlaylistStatus a_Status) {
		// persist value synchronously
		SharedPreferences prefs = getSharedPreferences("com.galravik.usaclassicrockradio.Radio97147.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, a_Status.name());
				editor.commit();
			}
		}
	}

	private void setStatus(final PlaylistStatus a_Status) {
		status = a_Status;
		persistStatus("STATUS", a_Status);
	}

	private Playlist loadPlaylist(final String a_Filename, final long a_MaxAgeMillisec) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// The time is taken before load() runs, so a slow load does not add to the
				// measured age.
				final long a_CurrentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, a_Filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// optionally return null if playlist return is too old
					final long a_AgeMilliSec = a_CurrentTimeMillis - playlistLoader.timestamp;
					if (a_MaxAgeMillisec > 0 && (a_AgeMilliSec < 0 || a_AgeMilliSec > a_MaxAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent broadcasts
					// PLAYLIST_LOADED. A cancelled loader that has not failed sets no status and
					// returns null.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist a_Playlist, final String a_Filename) {
		if (a_Playlist == null || a_Filename == null || "".equals(a_Filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(a_Filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the field drops any loader left over from a load, so a later CANCEL flags only
		// this save loader.
		playlistLoader = new Playlist.PlaylistLoader(a_Playlist);
		if (playlistLoader == null)
			return;
		try {
			playlistLoader.save(this, a_Filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(a_Filename);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(a_Filename, null);
	}

	// factory takes argument(s) and creates intent for startService()
	static Intent createLoadIntent(Context context, String a_Filename) {
		Intent is = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio97147_PlaylistManager.class);
		is.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", a_Filename) ;
		// A max age of 0 means loads started by this intent never report STALE.
		is.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L) ;
        return is ;
	}
}
