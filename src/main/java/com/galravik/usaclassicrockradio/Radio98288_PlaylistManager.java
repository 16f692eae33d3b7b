/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, chosen
 * by the intent action, and reports each outcome as a local broadcast. Every status change goes
 * through setStatus, which records it both in a volatile field and in private shared preferences,
 * so the static query methods can read the status from any context. A loaded or expanded playlist
 * is kept in the static field play, which later expand and save requests read, so those requests
 * need a prior load or setPlaylist call. A cancel intent is acted on in onStartCommand on the main
 * thread, which marks the current loader and expander cancelled while queued work is still
 * running.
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

public class Radio98288_PlaylistManager extends IntentService

 {
    private static final String EXTRA_PREFIX = "com.galravik.usaclassicrockradio.PlaylistManager.extra.";

	/**
	 * Name of the preferences file that holds the persisted status; getPrefix exposes it with a
	 * trailing dot.
	 */
	private static final String SHARED_PREFS = "com.galravik.usaclassicrockradio.Radio98288.PlaylistManager";

    /**
     * The status is stored under this key as the enum constant's name.
     */
    private static final String STATUS_KEY = "STATUS";
	
    private static final String ACTION_LOAD = "com.galravik.usaclassicrockradio.Radio98288.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.galravik.usaclassicrockradio.Radio98288.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.galravik.usaclassicrockradio.Radio98288.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.galravik.usaclassicrockradio.Radio98288.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

    private static final String EVENT_PREFIX = "com.galravik.usaclassicrockradio.Radio98288.PlaylistManager.broadcast.";

    private static final String EVENT_PLAYLIST_LOADED = EVENT_PREFIX
			+ "PLAYLIST_LOADED";

    private static final String EVENT_PLAYLIST_SAVED = EVENT_PREFIX
			+ "PLAYLIST_SAVED";

    private static final String EVENT_PLAYLIST_EXPANDED = EVENT_PREFIX
			+ "PLAYLIST_EXPANDED";

    private static final String EVENT_PLAYLIST_NOT_LOADED = EVENT_PREFIX
			+ "PLAYLIST_NOT_LOADED";

    private static final String EVENT_ERROR = EVENT_PREFIX + "ERROR";

	/**
	 * Last status set by this instance; broadcastError and the not-loaded broadcast read it, while
	 * other components read the persisted copy through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Shared by all instances and the static accessors; only a successful load, a successful
	 * expansion or setPlaylist replaces it.
	 */
	private static Playlist play = null;

	/**
	 * Set only by a cancel intent and never reset, so later requests handled by the same instance
	 * also see it.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * thread replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;

	private volatile Playlist.PlaylistExpander expander = null;

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, overriding the
     * one-day default applied in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio98288_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

    /**
     * Returns the playlist only when the file loads and is fresh; otherwise it returns null after
     * setting a status that says why, such as ERROR_LOADING, STALE or NOT_FOUND. The loader is
     * kept in the field so a cancel intent can reach it while it runs.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		boolean fresh = false;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Example: with the default max age of 86400000 ms, a file stamped 90000000 ms
				// before now is stale and one stamped 3600000 ms before is fresh; a negative age,
				// from a timestamp after now, counts as stale unless maxAgeMillis is zero or less.
				final long age = now - loader.timestamp;

				// a maxAgeMillis of zero or less accepts any age
				if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
					fresh = true;
				}

				if (fresh) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The playback service is told before onHandleIntent stores and broadcasts the
					// result.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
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
     * Returns UNKNOWN when no status has been stored; a stored name that is not a PlaylistStatus
     * constant makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(
				SHARED_PREFS, MODE_PRIVATE);

		if (sp != null && sp.contains(STATUS_KEY)) {
			status = Enum.valueOf(PlaylistStatus.class,
					sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

    public static String getPrefix() {
		return SHARED_PREFS + ".";
	}

    static void setPlaylist(final Playlist playlist) {
		play = playlist;
	}

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps the success path from falling through to the error status
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    /**
     * Both copies are written so this instance and the static readers agree.
     */
    private void setStatus(final PlaylistStatus aStatus) {
		status = aStatus;

		saveStatus(STATUS_KEY, status);
	}

    private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(EVENT_PLAYLIST_SAVED);
		intent.addCategory(intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

    /**
     * commit writes synchronously on the worker thread, so the status is stored before the
     * broadcast that follows it.
     */
    private void saveStatus(final String status_key, final PlaylistStatus status_value) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS,
				MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor sped = sp.edit();

			if (sped != null) {
				sped.putString(status_key, status_value.name());
				sped.commit();
			}
		}
	}

    /**
     * Error broadcasts carry the current status name so receivers can tell which step failed;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(EVENT_ERROR);
		intent.addCategory(intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

    static Playlist getPlaylist() {
		return play;
	}

    static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

    /**
     * These checks read the persisted status, so they reflect the last request any instance
     * handled, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.LOADING
				|| ps == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

    public Radio98288_PlaylistManager() {
		super("Radio98288_PlaylistManager");
	}

    @Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method relies on this being set before any intent is handled.
		broadcaster =
				LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {
		// A running load is cancelled unless a save is in progress. A pending or running expander
		// is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE,
								86400000L);
				Playlist playlist = null;

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loading because a cancel may arrive on the main thread while
					// load runs; a cancelled loader or expander counts as well as the flag.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}

				if (playlist != null) {
					Intent loadIntent = new Intent(
							EVENT_PLAYLIST_LOADED);
					loadIntent.addCategory(intent.CATEGORY_DEFAULT);
					// Only a successful load replaces the shared playlist.
					play = playlist;
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					loadIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcaster.sendBroadcast(loadIntent);
				} else {
					Intent load_failed_intent = new Intent(
							EVENT_PLAYLIST_NOT_LOADED);
					load_failed_intent.addCategory(intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing was loaded.
					load_failed_intent.putExtra(EXTRA_STATUS, status.name());
					load_failed_intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(load_failed_intent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the playlist fixed for this request even if setPlaylist
				// replaces the shared field meanwhile.
				final Playlist playlist = play;
				String playlistId = (playlist != null) ? playlist.id : null;
				Playlist expanded_playlist = null;

				if (playlist != null) {
					// Each of the four resource ids must name a string array; an absent extra
					// leaves 0.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off even when requested; a null filename
					// still allows it, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false
							: intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel already received stops the expansion before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (expander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// The expander inherits the metadata, so the expanded playlist
								// keeps the same author, description, genre and website.
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								expander.website = playlist.website;
								// expand receives the four arrays read above and build returns the
								// resulting playlist.
								expanded_playlist = expander.expand(files,
										titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel during expansion wins over any result, so a partly expanded
					// playlist is never stored or broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expanded_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The playback service receives the expanded playlist before it replaces
						// the shared one and is broadcast.
						AudioService.onPlaylistExpanded(expanded_playlist);

						if (expanded_playlist != null) {
							Intent expanded_intent = new Intent(
									EVENT_PLAYLIST_EXPANDED);
							expanded_intent.addCategory(intent.CATEGORY_DEFAULT);
							play = expanded_playlist;
							expanded_intent.putExtra(EXTRA_PLAYLIST_ID,
									expanded_playlist.id);
							broadcaster.sendBroadcast(expanded_intent);
						}

						// Saving runs within the same request, after the expanded broadcast, and
						// sends its own saved or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expanded_playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently shared; savePlaylist reports ERROR_SAVING
				// when none is set or no filename is given.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(play,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

    @Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// The cancel intent is still passed to the superclass below, where onHandleIntent
				// does nothing with it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
