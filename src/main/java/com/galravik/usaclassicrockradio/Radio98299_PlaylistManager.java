/*
 * Loads, expands and saves playlists as an IntentService: LOAD, EXPAND and SAVE intents are
 * handled one at a time on the worker thread, while a CANCEL intent is handled at once in
 * onStartCommand and stops the loader or expander in flight. Each step records a PlaylistStatus
 * both in the volatile field and in SharedPreferences, so the static getStatus and is...() queries
 * can read progress without a service instance. Results go out as local broadcasts. A successful
 * load or expansion replaces the static currentPlaylist, which EXPAND and SAVE then work on, so
 * one of them needs a prior LOAD or setCurrentPlaylist call.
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

public class Radio98299_PlaylistManager extends IntentService {

	/**
	 * Assigned in onCreate; every broadcast goes through it, so nothing may broadcast before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance for as long as the process lives, and callers
	 * reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change the loader
	 * and expander state while onHandleIntent works on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL. It then stays true for the rest of this instance, so later LOAD or
	 * EXPAND intents in the same instance also report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
	 * max age is positive; without this extra, onHandleIntent would use 86400000 ms (24 hours).
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.action.LOAD", null, context,
				Radio98299_PlaylistManager.class);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Returns null when the read is cancelled, fails, is stale or throws. Status is set for all
	 * but the cancelled case. On success the playlist is also handed to
	 * AudioService.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist p = null;
		// A new loader is made for each read and kept in the field so CANCEL and onDestroy can
		// mark it cancelled during load().
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus;

			try {
				// The time is taken before reading, so age counts from the start of the read.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					// Example: now=100000 and timestamp=40000 give age 60000; with
					// maxAgeMillis=50000 the result is STALE, and with 0 the file is accepted.
					final long age = now - loader.timestamp;
					// A positive maximum age rejects files older than it or dated in the future
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return p;
					}
					p = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent stores it and sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(p);
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled read returns null with status still LOADING, a failed one with
				// ERROR_LOADING; onHandleIntent then reports cancellation or not-loaded.
				return p;
			}
			catch (FileNotFoundException e) {
				// A missing file gives NOT_FOUND without a stack trace; other read errors give
				// ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(newStatus);
		}
		return p;
	}

	/**
	 * Reads the persisted status rather than the instance field. It is UNKNOWN when nothing has
	 * been stored yet, and valueOf maps back the enum name written by putStatus.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager", 0);
		if ((sp != null) && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Prefix of this service's action and broadcast names; the extras use a different prefix
	 * without the Radio98299 part.
	 */
	public static String getPrefix() {
		return "com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}

	public Radio98299_PlaylistManager() {
		super("Radio98299_PlaylistManager");
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast; only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		boolean saved = false;
		if ((p != null) && (filename != null) && (! "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			// The saving loader replaces the field while status is SAVING, which keeps onDestroy
			// from cancelling it.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null)
				return;
			else
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					saved = true;
				}
				catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
		}
		if (! saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds the STATUS extra of later broadcasts; the stored copy feeds the static
	 * queries.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager", 0);
		if (sp != null) {
			SharedPreferences.Editor prefsEd = sp.edit();
			if (prefsEd != null) {
				prefsEd.putString(key, status.name());
				// commit() writes synchronously, so a static status query made after setStatus
				// returns already sees the new value.
				prefsEd.commit();
			}
		}
	}

	/**
	 * Receivers tell the cause apart by the STATUS extra; filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks use the stored status, so they reflect the last step recorded by any instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running read is cancelled on destroy, but a save is left alone; an expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding is true for the whole read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra(
						"com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist p = loadPlaylist(filename, maxAgeMillis);

					// Cancellation wins over any result. The expander test also sees an expander
					// left over from an earlier EXPAND in this instance.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p != null) {
						if (p != null) {
							final Intent _intent = new Intent();
							_intent.setAction("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.broadcast.PLAYLIST_LOADED");
							_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the new playlist.
							currentPlaylist = p;
							_intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
							_intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", p.id);
							broadcastManager.sendBroadcast(_intent);
						}
					}
					else {
						final Intent _intent = new Intent();
						_intent.setAction("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is NOT_FOUND, STALE or ERROR_LOADING.
						_intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS", status.name());
						_intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(_intent);
					}
				}
			}
			else if ("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy keeps the playlist fixed for this expansion even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist currentPlaylist = Radio98299_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistInfoId = currentPlaylist.id;

					Playlist newPlaylist = null;

					final int filesResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test. For example, filename null
					// with the flag set gives true, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							(! "".equals(filename)) && intent.getBooleanExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if (currentPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in the field so CANCEL can stop it during expand().
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// Carries over the metadata so the expanded list keeps the same
								// author, description, genre and website.
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.genre = currentPlaylist.genre;
								expander.website = currentPlaylist.website;

								// The four resource arrays are passed to expand() side by side.
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expand(), so a cancel that arrives during expansion discards
					// the result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistInfoId);
					}
					else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist, before the
							// static field is replaced.
							AudioService.onPlaylistExpanded(newPlaylist);

							if (newPlaylist != null) {
								final Intent _intent = new Intent();
								_intent.setAction("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								_intent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio98299_PlaylistManager.currentPlaylist = newPlaylist;
								_intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								broadcastManager.sendBroadcast(_intent);
							}

							// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(newPlaylist, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistInfoId);
						}
					}
				}
			}
			else if ("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
				// When no playlist has been loaded, expanded or set, this is null and savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				savePlaylist(playlistToSave, filename);
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// the worker is busy. The CANCEL intent is still passed to super and queued, but
		// onHandleIntent has no branch for it.
		if ((intent != null) && "com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Stopping the service also runs onDestroy, which repeats the cancellation.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
