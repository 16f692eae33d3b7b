/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action string, and reports each outcome as a local broadcast. Every step
 * records a PlaylistStatus both in the volatile field and in a private SharedPreferences file, so
 * static helpers such as getStatus and isLoadingOrExpanding can read the last status without a
 * service instance. A loaded or expanded playlist is kept in the static sharedPlaylist, which
 * later expand and save requests use as input, so they need a prior load or setSharedPlaylist
 * call. A cancel intent is handled in onStartCommand on arrival, where it flags cancellation and
 * stops the loader or expander in progress.
 */
package com.galravik.usaclassicrockradio;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97152_PlaylistManager extends IntentService {

	// constants used with playlist intents
	private static final String ACTION_PREFIX =
		"com.galravik.usaclassicrockradio.Radio97152.PlaylistManager.";
	/**
	 * onHandleIntent matches actions by exact string equality with these constants, so an intent
	 * with any other action does nothing.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * The four resource-id extras are read by the expand branch with a default of 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID =
		"com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME =
		"com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
		"com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PREFIX =
		"com.galravik.usaclassicrockradio.Radio97152.PlaylistManager.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
		"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
		"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
		"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
		"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX +
		"broadcast.ERROR";
	/**
	 * setStatus stores the status name under this key, in a preferences file named by
	 * ACTION_PREFIX without its trailing dot.
	 */
	private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

	// most recently loaded or expanded playlist
	private static Playlist sharedPlaylist = null;

	// progress for currently running playlist load or save operation
	private volatile Playlist.PlaylistLoader loader;

	// progress for currently running playlist expand operation
	private volatile Playlist.PlaylistExpander expander;

	// status of currently running, or most recently completed, operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// the local broadcast manager used to send broadcast status updates
	private LocalBroadcastManager localBroadcastManager;

	// flag to set when user wants to cancel loading or expanding the currently running playlist
	private volatile boolean cancelled;

	// creates an intent to start the loader
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist accept the file at any age, because it treats
		// maxAgeMillis <= 0 as always fresh; without this extra, onHandleIntent would default to
		// one day.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio97152_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is
	 * fresh; in every other case it returns null, with the status set to the reason, except after
	 * a cancel, which the caller reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				// load playlist from filename
				long currentMillis = System.currentTimeMillis();
				// currentMillis is read before loading, so the file's age is measured from when
				// the request started.
				loader.load(this, filename);

				// make sure loader was not cancelled or had an error
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// get the file's age
					long ageInMillis = currentMillis - loader.timestamp;

					// create playlist if it's fresh
					if (maxAgeMillis <= 0 || (0 <= ageInMillis && ageInMillis <= maxAgeMillis)) {
						// Reached when maxAgeMillis <= 0 or the age is in [0, maxAgeMillis]; e.g.
						// with the one-day default of 86,400,000 ms, a file stamped two hours ago
						// (7,200,000 ms) is fresh, while a timestamp in the future gives a
						// negative age and counts as stale.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// The playlist stays null, so the caller sends a not-loaded broadcast
						// carrying STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					// A cancelled but not failed load leaves the status unchanged here;
					// onHandleIntent then records CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any context even when the service is not
	 * running; it returns UNKNOWN when no status was ever saved. The stored string is a constant
	 * name written by saveStatus through name(), which valueOf turns back into the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
			context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 
																	 Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_MANAGER_STATUS_KEY, 
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE intent will use.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
	 * broadcast; otherwise the playlist is written through a loader, and the outcome is SAVED with
	 * a saved broadcast, or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {

		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
		else {
			// SAVING is set before the loader is stored, so onDestroy sees it and does not cancel
			// a save in progress.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			// save the playlist to the file
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFilename, null);
			}
		}
	}

	/**
	 * The field feeds this instance's broadcasts, and the persisted copy feeds the static status
	 * helpers.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PLAYLIST_MANAGER_STATUS_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {

		// broadcast saved status for the playlist that was saved
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously, so a static getStatus call made after setStatus returns sees
	 * the new value.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		
		// save status in a shared preferences file
		SharedPreferences preferences =
			getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancel happened; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {

		// broadcast error
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status, so they reflect the last setStatus call made by any
	 * instance of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || 
					 playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Required constructor
	 */
	public Radio97152_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio97152_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper relies on this manager, so broadcasts require onCreate to have
		// run.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; a pending or running load is stopped by setting its
		// state directly, and an active expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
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

		// make sure intent is not null
		if (intent != null) {

			// get action for intent
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// mark status as loading
				setStatus(PlaylistStatus.LOADING);

				// load playlist using filename and max age in milliseconds
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent; createLoadIntent
				// always sets 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				// A missing or empty filename fails before any loader is created.
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
					// Cancellation is checked after the load returns: the flag set by
					// onStartCommand, a cancelled loader, or a cancelled expander left on this
					// instance from an earlier expand all count.
					if (cancelled || (loader != null && loader.isCancelled()) ||
																 (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else {

						// broadcast loaded or error status
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// sharedPlaylist is replaced only on a successful load, so a later
								// expand works on this playlist.
								sharedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							// The status sent is the one loadPlaylist recorded, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {

				// mark status as expanding
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion always starts from the last loaded, expanded or set playlist.
				Playlist playlistToExpand = sharedPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = playlistToExpand.id;

					// get extras contained on intent
					int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is skipped when the filename is empty or the flag is absent; a null
					// filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFilename) && 
																			 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// stays null unless expanding succeeds
					Playlist expandedPlaylist = null;

					// check for cancel
					if (cancelled) {
						// A cancel seen before expansion starts returns early, so no expander is
						// created.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null){
						Resources resources = getResources();
						if (resources != null) {

							// create expander
							expander = 
								new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {

								// get files for expanding
								String[] playlistFiles = resources.getStringArray(playlistFilesResId);
								String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
								String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
								String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);

								// expand the playlist
								expander.author = playlistToExpand.author;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.description = playlistToExpand.description;
								expander.link = playlistToExpand.link;
								// The four resource arrays are passed in the order files, titles,
								// descriptions, track types, and the playlist's author, image URL,
								// description and link are copied onto the expander first.
								expandedPlaylist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}

					// check for cancel
					if (expander != null && expander.isCancelled()) {
						// A cancel during expansion wins even if a playlist was built; that
						// playlist is dropped and sharedPlaylist is unchanged.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {

							// mark expanding as finished
							setStatus(PlaylistStatus.EXPANDED);

							// notify the service that the playlist was expanded
							AudioService.onPlaylistExpanded(expandedPlaylist);

							// broadcast expanded playlist
							if (expandedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing sharedPlaylist here means a later SAVE intent writes
								// the expanded version.
								sharedPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(broadcast);
							}

							// save expanded playlist if requested
							if (saveAfterExpanding) {
								// The save runs after the expanded broadcast, so the status moves
								// on from EXPANDED to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, playlistFilename);
							}
						}
						else {
							// Reached when expansion produced no playlist, including when
							// resources were null.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// With no shared playlist, savePlaylist records ERROR_SAVING and broadcasts an
				// error.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled by onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, while onHandleIntent may be busy on the
	 * worker thread; this is why a cancel can reach a running operation, and why the fields it
	 * writes are volatile.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// check if intent should cancel an operation
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// force loader or expander to stop what they are doing
				if (loader != null) {
					// The loader is stopped by writing its state directly, which loadPlaylist's
					// isCancelled check then sees.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// shut down service
				stopSelf();
			}
		}

		// The base class still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
