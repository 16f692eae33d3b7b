/*
 * An IntentService that loads, expands and saves one playlist on its worker thread. It keeps the
 * current playlist in a static field and mirrors each step as a PlaylistStatus name in private
 * shared preferences, which the static status queries read back. LOAD reads a file, checks its
 * age, hands a fresh playlist to AudioService and broadcasts the outcome. EXPAND builds a new
 * playlist from string-array resources plus the loaded playlist's metadata, and can go on to save
 * it. SAVE writes the loaded playlist to a file. CANCEL is acted on in onStartCommand instead of
 * waiting in the request queue, and every outcome is reported as a LocalBroadcastManager intent.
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

public class Radio97148_PlaylistManager extends IntentService {

	public Radio97148_PlaylistManager() {
		super("Radio97148_PlaylistManager");
	}

	/**
	 * Shared by all instances and by callers through getLoadedPlaylist and setLoadedPlaylist. It
	 * is replaced after a fresh load or a successful expand, and SAVE and EXPAND read it.
	 */
	private static Playlist loadedPlaylist = null;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * In-memory copy of the status last written by setStatus. It is read on the main thread by
	 * onDestroy and attached to error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, so they are volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set only by CANCEL and never cleared here. Once set, later LOAD requests on this instance
	 * end as CANCELLED_LOADING, and EXPAND requests end as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled = false;

	/**
	 * A max age of 0 makes loadPlaylist accept data of any age. Without this extra, onHandleIntent
	 * would default to 86400000 ms, which is one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.action.LOAD",
				                   null, context,
				                   Radio97148_PlaylistManager.class);
		result.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored string that is not a PlaylistStatus
	 * constant name would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				context.getSharedPreferences(
						"com.galravik.usaclassicrockradio.Radio97148.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				result = PlaylistStatus.valueOf(preferences.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	public static String getPrefix() {
		return "com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.";
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Radio97148_PlaylistManager.loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is left alone while the status is SAVING, so a save in progress can finish. A
	 * pending or running expander is cancelled regardless of status.
	 */
	@Override
	public void onDestroy() {
		//  If saving, make sure saving finishes.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		} 
		
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * commit() writes synchronously, so once this returns, getStatus from any thread sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences =
				getSharedPreferences(
						"com.galravik.usaclassicrockradio.Radio97148.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS",
		                                                                           status.name());
		if (filename != null) {
			broadcast.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
			                                                                                   filename);
		}

		if (playlistId != null) {
			broadcast.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID",
			                                                                              playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                           filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * with an error broadcast. An IOException during the save reaches the same ending after its
	 * stack trace is printed.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) &&
			(filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader =
					new Playlist.PlaylistLoader(playlist);
	
			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);		
		broadcastError(filename, null);
	}
	
	/**
	 * Returns null on cancel, failure, stale data, missing file or I/O error. Only a fresh load
	 * notifies AudioService. After a cancel the status is left as it was; a failure sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		playlistLoader =
			new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				long loadStartTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				// The loader can be marked cancelled from onStartCommand while load runs. A cancel
				// returns null without touching the status, so the caller can report it.
				if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed())) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				
				// This is the age of the stored data when the load began. For example, with
				// timestamp 10,000 and a start of 70,000 the age is 60,000 ms, which passes the
				// one-day limit. A negative age counts as stale unless maxAgeMillis is 0 or less.
				long loadTotalTime = loadStartTime -
						             playlistLoader.timestamp;
				if ((maxAgeMillis <= 0L) ||
				    ((loadTotalTime >= 0L) &&
				     (loadTotalTime <= maxAgeMillis))) {
					result =
							playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Runs on the IntentService worker thread, handling one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);		
				String filename =
						intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
				long maxAgeMillis =
						intent.getLongExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                            86400000L);
				
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// A cancel can be seen through the service flag, the loader or a leftover
					// expander. When any of these is set, the result is CANCELLED_LOADING whatever
					// loadPlaylist returned.
					if (! ((cancelled) ||
						   ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
						   ((playlistExpander != null) && (playlistExpander.isCancelled())))) {
						//  We finished loading, or failed...
						if (playlist != null) {
                            if (playlist != null) {
			                    Intent broadcast = new Intent();
			                    broadcast.setAction("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.broadcast.PLAYLIST_LOADED");
			                    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			                    // The playlist is stored before the broadcast goes out, so
			                    // receivers that call getLoadedPlaylist get the new one.
			                    setLoadedPlaylist(playlist);
			                    broadcast.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                                                   filename);
			                    broadcast.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID",
                                                   playlist.id);
			
			                    broadcastManager.sendBroadcast(broadcast);
		                    }
	                    } else {
		                    Intent broadcast = new Intent();
		                    broadcast.setAction("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		                    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		                    // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and
		                    // the status extra tells receivers which one.
		                    broadcast.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS",
                                               status.name());
		                    broadcast.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                                               filename);

		                    broadcastManager.sendBroadcast(broadcast);
	                    }
                    } else {
	                    //  The playlistLoader has been cancelled
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
                    }
				} else {
					// Reached when the FILENAME extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expanded = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				Playlist loaded = getLoadedPlaylist();
				
				if (loaded != null) {
					playlist = loaded;
					String playlistId = loaded.id;
					filesResId =
							intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId =
							intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId =
							intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a null filename can still set this flag.
					// savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding =
							((!"".equals(filename)) &&
							 intent.getBooleanExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A cancel that arrived before expansion starts skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						expanded = null;
						playlist = null;
						broadcastError(null, loaded.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							playlistExpander =
									new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								// A missing resource-id extra defaults to 0, which is never a
								// valid id, so getStringArray would throw
								// Resources.NotFoundException.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions =
										resources.getStringArray(descriptionsResId);
												
								String[] trackTypes =
										resources.getStringArray(trackTypesResId);
								// The loaded playlist's metadata is copied onto the expander so
								// the built playlist keeps it.
								playlistExpander.description = playlist.description;
								playlistExpander.creator = playlist.creator;
								playlistExpander.category = playlist.category;
								playlistExpander.imageUrl = playlist.imageUrl;
								expanded =
										playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during expansion returns here, so neither EXPANDED nor
					// ERROR_EXPANDING is set.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					// AudioService is told first, then the expanded playlist replaces the loaded
					// one and is broadcast, and only then is it saved if requested.
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
								
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(expanded);
							broadcast.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.PLAYLIST_ID",
                                               expanded.id);
					
							broadcastManager.sendBroadcast(broadcast);
						}

						// The save runs synchronously on this worker thread, so the status moves
						// on to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Expansion needs an already loaded playlist. Without one, no playlist id can
					// be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.action.SAVE".equals(action)) {
	            // savePlaylist sets SAVING again and fails with ERROR_SAVING when nothing is
	            // loaded.
	            setStatus(PlaylistStatus.SAVING);
	            String filename =
	            		intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME");
	            
	            savePlaylist(getLoadedPlaylist(), filename);
			} else if ("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.action.CANCEL".equals(action)) {
				//  handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread, so a CANCEL takes effect at once even while onHandleIntent is busy
	 * with an earlier request. The intent is still passed to super, which queues it, and it does
	 * nothing when it reaches onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					// The loader is cancelled by setting its state directly, while the expander is
					// cancelled through its cancel method.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
