/*
 * Runs a radio track-list screen. It shows the tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for cached files, and mirrors service state through three
 * local broadcast receivers that are registered in onStart and removed in onStop. The playlist is
 * either built straight from resource arrays or handled by Radio97150_PlaylistManager, which
 * loads, expands and saves it in a service; the manager passes the finished Playlist through its
 * static current-playlist holder and then broadcasts the outcome. Transport buttons and menus send
 * action intents to AudioService, and a per-row context menu opens a track info dialog, shares,
 * caches, or sets a track as a system sound after permission steps. Playback may start by itself
 * once, when both the playlist and the bound service exist, either on service connection or on
 * playlist refresh.
 */
package com.galravik.usaclassicrockradio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's row-click and row context-menu callbacks itself, so refreshPlaylistView
 * hands this activity to PlaylistAdapter in all three of its callback roles.
 */
public class Radio97150 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean debugEnabled = true;
	/**
	 * Static, so it is shared by every instance; isParentReachable asks it about reachability with
	 * the "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Keys under which saveListPosition stores the playlist's playback state name and current
	 * index in the activity's own preferences, next to "listIndex".
	 */
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheSyncTask cacheSyncTask;
	private CacheLoader pendingCacheStatus;
	TrackInfoTask trackInfoTask;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification. The first of
	 * onServiceConnected or refreshPlaylistView that sees both a playlist and the service consumes
	 * it, starting track 0 if the service may start.
	 */
	private boolean initialPlaybackPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * Set while the track info dialog is up. It is saved in the bundle, so onCreate reloads the
	 * playlist at once after rotation and onPrepareDialog refills the dialog.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	private Playlist playlist;
	/**
	 * Stream URI whose last info request ended in one of the error types that
	 * TrackInfoLoadListener keeps. Being volatile, a write from another thread is visible to the
	 * main thread's later read; it survives rotation under the bundle key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * -1 means not looked up yet. onCreate fills it from StationNames.getStationId, and both share
	 * paths pass it to StationNames.getName for the fallback text.
	 */
	int appNameId = -1;
	
	/**
	 * Track info dialog contents. showTrackInfo, TrackMetadataCallback and ShowTrackInfoRunnable
	 * fill them before showDialog, onPrepareDialog reads them, and onSaveInstanceState writes them
	 * to the bundle so a recreated dialog shows the same text; a null or empty field hides its
	 * section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. The TRACK_INFO context action sets it before opening the
	 * wait dialog, onPrepareDialog starts the fetch for it, and it is saved as a Parcelable so a
	 * fetch starts again after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Holds 1, 2 or 3 for ringtone, notification sound or alarm sound, and the same number serves
	 * as the runtime permission request code; the flow resets both pending fields to -1 when it
	 * finishes or is declined.
	 */
	private int pendingRequestType = -1; // used to track permission request type
	private int pendingRequestTrack = -1; // track index of the pending permission request
	
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null; // used to prevent Toast queue from building up
	
	private int iconColor = 0xDFFFFFFF;
	private int iconTintColor = 0xDFFFFFFF;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false; // used to avoid multiple bind requests
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	/**
	 * Visibility the blinker applies on its next tick; it flips after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that created
	 * the activity, the main thread; showTrackInfo and the info fallbacks post through it to touch
	 * dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent. It takes
	 * priority over initialPlaybackPending and is cleared after one attempt.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Yields "radio_event": "Radio" lowercased, followed by the suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/** Defines callbacks for service binding, passed to bindService() */

	// this is for the AudioService
	private ServiceConnection playbackConnection = new ServiceConnection() {

		// Runs on each bind. It first reconciles the playlist between the activity and the
		// service, then makes at most one automatic start, so a list that loaded before the
		// service connected still gets its initial playback here.
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// We've bound to AudioService, cast the IBinder and get
			// Service instance
			ServiceBinder binder = (ServiceBinder) service;
			// Every later step checks audioService for null before use, and serviceBound is set
			// either way.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			
			updatePlaybackUi();

			if (audioService != null) {
				// Reconnecting to a paused session of this list restarts the blinking time
				// display, which the Paused broadcast would otherwise have started.
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					// An empty or absent service list takes this one, with autoplay off, so the
					// service holds the list even before the user plays anything.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else {
						// the service already holds this playlist: use the service's copy

						if (playlist.isSamePlaylist(servicePlaylist)) {
							// Adopting the service's object means index and state changes the
							// service makes show up directly in this list.
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							// The adapter is pointed at the same object so rows are drawn from the
							// list the service updates.
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Example: a stopped service may start; one paused on another list may start
					// and take over; one paused on this list may not, so the user's paused track
					// is kept.
					boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist);

					// The launch intent's track takes priority over the track-0 start. Both flags
					// are cleared even when mayStart is false, so the automatic start is tried at
					// most once.
					if (autoPlayTrackIndex >= 0) {
						if (mayStart) {
							playTrackAt(autoPlayTrackIndex);
						}
						autoPlayTrackIndex = -1;
						initialPlaybackPending = false;
					} else if (initialPlaybackPending) {
						if (mayStart) {
							playTrackAt(0);
						}
						initialPlaybackPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache file names are set. The playlist cache name is specific to this
	 * activity. The rows' cache entries are then brought in line with the files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// We've bound to AudioCacheService, cast the IBinder and get
			// Service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			
			// Both calls run before the sync task is created, so the task reads the cache entries
			// as these calls leave them.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio97150_cache.dat");
			// A fresh sync task runs per connection; onStop cancels the running one.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			pendingCacheStatus = null;
		}
	};

	// blinks the elapsed time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips currentTimeView between visible and invisible. Code that stops the
			// blinker sets VISIBLE itself, since the last tick may have left the time hidden.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Registered on the local broadcast manager in onStart and removed in onStop, so the screen
	 * reacts to service events only while started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			 String action = intent.getAction();

			// All five actions are ignored unless the service's playlist is this one, so events
			// from a session on another list do not move this seek bar or title.
			if (!isPlayingThisPlaylist()) {
				return; // event is not for us
			}

			if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");

				// The extra must name a PlaybackState constant; Enum.valueOf throws on null or on
				// an unknown name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

				switch (playbackState) {
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
						
					// Starts the blinker without stopping the progress loop, which stops reposting
					// by itself once isPlaying turns false.
					case Paused:
						updatePlayPauseButtons(false);
						
						if (blinker != null) {
							blinker.start();
						}
						
						break;
						
					// A new track is loading: show its title from the service, reset the seek bar
					// and time to zero, and end any blinking left from a pause.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						
						break;
						
					case Stopped:
						// seekBar is assigned only here and cleared in onStop, so it is looked up
						// when first needed.
						if (seekBar == null) {
							seekBar = ((SeekBar)findViewById(R.id.seekbar));
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						
						updatePlayPauseButtons(false);
						
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						// The title is blanked unless it already shows the no-track text, so that
						// message stays visible after a stop.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitleText("");
							}
						}
						
						break;
					default:
						break;
				}

				// update the visual state of the playlist
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			// playback position is changing
			} else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
				// Position ticks update the time text whether or not the seek bar exists.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent
							.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);

					setCurrentTimeText(TimeFormatter.format(position));
				}
			// publisher has changed the text to be displayed
			} else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent
						.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");

				// Example: empty text shows the no-track string. "Song" arriving while the service
				// is stopped becomes empty, unless the title currently reads the no-track string
				// or is unset, in which case "Song" is shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitleText(text);
			// track is loading, playing, or unloading
			} else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
				// A missing error message leaves the title unchanged.
				String error = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
				
				if (error != null) {
					setTrackTitleText(error);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			
			if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the outcome of load, expand, save and error requests sent to
	 * Radio97150_PlaylistManager; the list itself is read from the manager's static holder, not
	 * from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// check to see if we're playing a playlist
				boolean isPlaylistPlayer = false;
				if (audioService != null) {
					// Computed against the list still in playlist, before it is replaced. It is
					// true when the service has no list or holds this one, meaning the service
					// should follow the new list.
					isPlaylistPlayer = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
				}
				
				// Repeat mode comes from the "REPEAT_MODE" preference written by setRepeatMode, or
				// OFF when never set, and shuffle comes from getShuffleMode. A stored name that is
				// not a RepeatMode constant makes valueOf throw.
				String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Radio97150_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Order matters: syncServicePlaylist carries the service's current track into
					// the new list before the view redraws it and before the manager is asked to
					// save it.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylistFile();
					
					if (isPlaylistPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// After the swap, the title, time and buttons are refreshed, and a paused
					// session resumes blinking, as on service connection.
					updatePlaybackUi();

					if (audioService != null ) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored list could be loaded, so the list is built again from the resource
				// arrays.
				loadAndExpandPlaylist();
			} else if ("com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED, except that the list is not saved again, the
				// playback UI and blinker are not touched, and the refresh action is hidden even
				// when the manager returned no list.
				boolean isPlaylistPlayer = false;
				if (audioService != null) {
					isPlaylistPlayer = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
				}

				String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Radio97150_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (isPlaylistPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if ("com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");

				if (status != null) {
					// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// needs action here: it stops the refresh action started by
					// loadAndExpandPlaylist.
					PlaylistStatus result = PlaylistStatus.valueOf(status);

					switch (result) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Runs off the main thread to bring each row's cache entry in line with the cache directory
	 * and the service's playback state. It returns true when any entry changed, so onPostExecute
	 * can redraw. It reads activity fields without locking and checks isCancelled between rows, so
	 * a cancel from onStop ends the loop early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio97150 activity = Radio97150.this;
		
		@Override
		protected Object doInBackground(Object[] parameters) {
			boolean changed = false;
			
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// syncLocal gates the file-existence checks and syncRemote gates downloads of
				// queued items. With local caching off, fileExists stays false, so each kept entry
				// loses its keep flag.
				boolean syncLocal = NetworkState.isCacheEnabled();
				boolean syncRemote = NetworkState.isDownloadAllowed();
				boolean isPlayingSameAsPlaylist = false;
				
				// if nothing is playing, we need to check the entire playlist
				if (activity.audioService != null) {
					// With the service bound, the pass also compares each row against the
					// service's current item; the branch further down for an unbound service does
					// only the disk checks.
					isPlayingSameAsPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					
					// With another playlist playing, the empty item makes isSameAs false for
					// every row, so no row is treated as current.
					AudioItem currentItem = (isPlayingSameAsPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();

					for (int i = 0; (i < size) && (!isCancelled()); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							// perform all cache checks if the item is in the cache
							if (activity.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// the cache item should represent a downloaded cache file
								if (cacheItem.keep) {
									// and the file should actually exist
									boolean fileExists = false;

									// A kept entry whose file name is empty, or whose file is
									// missing from the cache directory, loses its keep flag.
									if (syncLocal) {
										fileExists = (activity.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists());

									}

									if (!fileExists) {
										// if it doesn't -- remove it
										activity.audioCacheService.setItemKeep(url, false);
										changed = true;
									}
								// the cache item is not downloaded
								} else {
									// but if we have a copy locally and want to bring it
									// into the cache
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// Example: an entry in DOWNLOADED state that is not kept
										// is kept again when its file is found and reset to NONE
										// otherwise; both cases count as a change.
										if (syncLocal && activity.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists()) {
											// pick up a link to the file
											activity.audioCacheService.setItemKeep(url, true);
										} else {
											// if it doesn't exist -- just set NONE
											activity.audioCacheService.setItemStatus(url,  CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// if the item is queued, download it, but only if we're syncing
								// remote items
								if (syncRemote && state == CacheItem.CacheState.QUEUED) {
									// A queued entry starts a download only for a downloadable
									// item that is not a live stream.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								// if we are streaming this item
								} else if ((state == CacheItem.CacheState.PLAYING) ||
										   (state == CacheItem.CacheState.STREAMING)) {
									 // but we're not playing this playlist, or this item is not the current item
									if ((!isPlayingSameAsPlaylist) || (!isCurrentItem)) {
										// we must have been streaming before or we missed a state transition
										// update the cache state
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										
										changed = true;
									}
								}
							}

							// if we're playing the list and this is the current item
							if (isPlayingSameAsPlaylist && isCurrentItem) {
								// if the MediaPlayer is playing right now
								if (activity.audioService.isPlaying()) {
									// update the state for playing or streaming
									if (activity.audioService.isStreaming()) {
										// While the service plays, the current row is set to
										// STREAMING or PLAYING on every pass and reported as
										// changed, so a redraw follows; a paused service gives
										// PAUSED instead.
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}

									changed = true;
									// if the MediaPlayer is paused
								} else if (activity.audioService.isPaused()) {
									// update the state
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);

									changed = true;
								}
							}
						}
					}
				// if we're not playing anything in the playlist
				} else {
					// No bound service: only the disk checks run, and playback states on rows stay
					// as they are.
					int size = activity.playlist.size();
					
					for (int i = 0; (i < size) && (!isCancelled()); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String url = item.uri;

							// perform all cache checks if the item is in the cache
							if (activity.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// the cache item should represent a downloaded cache file
								if (cacheItem.keep) {
									// and the file should actually exist
									boolean fileExists = false;

									if (syncLocal) {
										fileExists = (activity.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists());
									}

									if (!fileExists) {
										// if it doesn't -- remove it
										activity.audioCacheService.setItemKeep(url, false);
										changed = true;
									}
								// the cache item is not downloaded
								} else {
									// but if we have a copy locally and want to bring it
									// into the cache
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (syncLocal && activity.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0  &&
												new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists()) {
											// pick up a link to the file
											activity.audioCacheService.setItemKeep(url, true);
										} else {
											// if it doesn't exist -- just set NONE
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			
			// The boolean is boxed into the Object result that onPostExecute casts back.
			return changed;
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			
			// A cancelled task, or one where nothing changed, skips the redraw.
			if ((!isCancelled()) && (changed)) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Updates the seek bar and time text from the service position and reposts itself 1000 ms
	 * later for as long as the service reports playing, so a pause or stop ends the loop after one
	 * more run. updatePlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					
					// A position of -1 shows "0:00".
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int progress = audioService.getPosition();
					
					if (progress != -1) {
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Only MEDIA_MOUNTED counts; a read-only or missing volume gives false.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * A missing TelephonyManager counts as telephony present; otherwise any phone type other than
	 * NONE does. Without telephony the ringtone entry is hidden and ringtone requests are refused.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	/**
	 * Below API 23 the write-settings check is skipped and the result is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}
	
	/**
	 * First step for devices where system settings need a grant. It remembers the request and asks
	 * the user to open the system write-settings screen for this package. The result comes back to
	 * onActivityResult under request code 50, which continues with requestSoundPermission;
	 * declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingRequestTrack = trackIndex;
		
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
								startActivityForResult(intent, 50);

								break;

							default:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
						}
					}
				};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				};

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Second step of setting a sound. If storage permission is already granted, it sets the sound
	 * at once. Otherwise it asks for WRITE_EXTERNAL_STORAGE, first explaining why when the
	 * platform says a rationale should be shown. The request code is the request type, so
	 * onRequestPermissionsResult can finish the job.
	 */
	private void requestSoundPermission(final int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingRequestTrack = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			boolean shouldShowRationale =
					ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (shouldShowRationale) {
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
										ActivityCompat.requestPermissions(Radio97150.this,
												new String[]{permission}, pendingRequestType);
										break;

									default:
										pendingRequestType = -1;
										pendingRequestTrack = -1;
										break;
								}
							}
						};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestType = -1;
								pendingRequestTrack = -1;
							}
						};

				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		} else {
			// request types 1, 2, 3 map to sound types 1, 2, 4
			switch (requestType) {
				case 1:
					setTrackAsSound(trackIndex, 1);
					break;
				case 2:
					setTrackAsSound(trackIndex, 2);
					break;
				case 3:
					setTrackAsSound(trackIndex, 4);
					break;
			}
			
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}

	/**
	 * Checks, in order: mounted storage, a playlist, a valid index, a non-live item and, for
	 * ringtones only, telephony, with a toast explaining each refusal. A passing item goes to
	 * SetRingtoneService with the playlist folder and the sound type; an invalid index ends in the
	 * could-not-get-item toast.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {
		AudioItem item;
		
		boolean noExternalStorage = !isStorageMounted();
		
		if (noExternalStorage) {
			String soundString = getSoundTypeName(soundType);
			String message = getString(R.string.unable_to_set_no_external_storage,
					soundString);
			
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else {
			// if there are any audio items in the list, we can set a sound
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				
				if (item != null) {
					// check for live stream
					if (item.type.isLiveStream()) {
						String soundString = getSoundTypeName(soundType);
						String message = getString(R.string.unable_to_set_live_stream, soundString);
						
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						// Without telephony, only ringtones are refused; notification and alarm
						// sounds go ahead.
						if (!hasTelephony()) {
							if (soundType == 1) {
								String message = getString(R.string.unable_to_set_ringtone_on_wifi);
								
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
								
								return;
							}
						} 
						
						// setting a sound
						Intent intent = new Intent(this, SetRingtoneService.class);
						
						intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", soundType);
						
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
	}
	
	/**
	 * Maps sound type 1 to the ringtone string, 2 to the notification sound string and 4 to the
	 * alarm sound string; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int typeResourceId;
		
		switch (soundType) {
			case 4:
				typeResourceId = R.string.alarm_sound;
				
				break;
			case 2:
				typeResourceId = R.string.notification_sound;
				
				break;
			case 1:
				typeResourceId = R.string.ringtone;
				
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		String soundTypeName = getString(typeResourceId);
		
		return soundTypeName;
	}

	/**
	 * A row tap with a negative index is ignored; any other plays through playTrackAt.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		// user has requested track playback; get the current position
		if (trackIndex < 0) {
			return;
		}

		playTrackAt(trackIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Named file holding "PLAYLIST_MODE" and "REPEAT_MODE"; the list scroll position lives in the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.galravik.usaclassicrockradio.AudioActivity",
				Context.MODE_PRIVATE);
	}
	
	/**
	 * The intent carries only the file name. The list itself goes through
	 * Radio97150_PlaylistManager.setCurrentPlaylist, so it is set before the service starts.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.action.SAVE", null, this,
				Radio97150_PlaylistManager.class);

		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio97150_playlist.json");
		Radio97150_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Asks the manager to read the saved list file, passing maxAgeMs as the MAX_AGE_MILLISECS
	 * extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one
	 * triggers a fresh expansion.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.action.LOAD", null, this,
				Radio97150_PlaylistManager.class);

		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio97150_playlist.json");
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

		startService(intent);
	}
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. Without a recycler view it returns before any playback start.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(Radio97150.this, Radio97150.this,
					Radio97150.this, playlist, R.layout.audio_list_row_radio97150);

			recyclerView.setAdapter(adapter);
		// update an existing mapping
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// when we return from rotation, we need to re-apply saved position in list
		restoreListPosition();

		// Same start rule as onServiceConnected: the launch intent's track first, otherwise track
		// 0 when initialPlaybackPending is set, and in either case only if the service is stopped
		// or paused on another list.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// With neither an auto-play track nor a pending initial start, there is nothing
				// left to do.
				if (!initialPlaybackPending) {
					return;
				}

				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
					playTrackAt(0);
				}
			}
			initialPlaybackPending = false;
		}
	}
	
	/**
	 * Sets the mode on this list and on the service's list, which may be the same object, stores
	 * it as "PLAYLIST_MODE", and shows the message when one is given. commit writes to disk before
	 * returning.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playbackOrder, String message) {
		AudioService service = audioService;
		Playlist listPlaylist = playlist;
		Playlist servicePlaylist = null;
		
		if (listPlaylist != null) {
			listPlaylist.shuffleMode = playbackOrder;
		}
		
		if (service != null) {
			servicePlaylist = service.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playbackOrder;
		}
		
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Precedence is the stored preference, then this list's mode, then the service's, then
	 * SEQUENTIAL. Example: no stored value and a list in SHUFFLE gives SHUFFLE. A stored name that
	 * is not a constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode playbackOrder = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;

		if (playbackOrder == null) {
			if (playlist != null) {
				playbackOrder = playlist.shuffleMode;
			} else if (audioService != null) {
				playbackOrder = audioService.getShuffleMode();
			} else {
				playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return playbackOrder;	
	}
	
	/**
	 * Repeat reaches the service through its setRepeatMode rather than by editing its list; the
	 * mode is then stored on this list and as "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}	
	}
	
	/**
	 * Reuses one Toast, so rapid taps replace the text instead of queuing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}	
		}
	}
	
	/**
	 * Yes and No share one listener, which tells them apart by the button argument; dismissing the
	 * dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A playing state from another list counts as not playing here. When both buttons exist,
	 * exactly one of play and pause is visible; both are looked up lazily in case onCreate found
	 * none.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True whenever the service's playlist is this one, whatever the playback state; false while
	 * the service or the list is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isThisPlaylist = (audioService != null) && (playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist()));

		return isThisPlaylist;
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitleText(String title) {
		// statusText keeps the last title for the bundle and for the no-track comparisons, and
		// trackTitleView is looked up again after onStop or playTrackAt clears it.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * -1 means no swatch text color: the color then comes from the toolbar theme, and iconColor
	 * keeps its old value if the theme attribute is missing. The color tints the play, pause and
	 * stop icons with SRC_IN and colors the title and time text; iconTintColor becomes the theme
	 * accent, falling back to iconColor.
	 */
	private void applyToolbarColors(int toolbarSwatchPrimaryTextColor) {
		if (toolbarSwatchPrimaryTextColor == -1) {
			int toolbarThemeAttr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

			if (toolbarThemeAttr != 0) {
				toolbarSwatchPrimaryTextColor = ThemeAttrs.getTextColor(
						ThemeAttrs.getStyleSpecs(this, toolbarThemeAttr));
				this.iconColor = toolbarSwatchPrimaryTextColor;
			}
		} else {
			this.iconColor = toolbarSwatchPrimaryTextColor;
		}

		iconTintColor = this.iconColor;

		int toolbarThemeAttr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

		if (toolbarThemeAttr != 0) {
			iconTintColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, toolbarThemeAttr), iconColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);

		if (playImage != null) {
			playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);

		if (pauseImage != null) {
			pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);

		if (trackTitle != null) {
			trackTitle.setTextColor(iconColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);

		if (currentTime != null) {
			currentTime.setTextColor(iconColor);
		}

		ImageView stopImage = (ImageView)findViewById(R.id.stop);

		if (stopImage != null) {
			stopImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Moves the list's cursor first, then reads the item through the adapter, and does nothing
	 * more without both an item and a service reference. The service gets this list, autoplay off,
	 * and a play intent carrying the index.
	 */
	private void playTrackAt(int index) {
		AudioItem item = null;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (playlistAdapter != null) {
			item = (AudioItem) playlistAdapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				audioIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", index);
				startService(audioIntent);

				// forces updatePlaybackUi() to refresh the track title
				trackTitleView = null;

				// If the connection is marked lost, the service is bound again and
				// onServiceConnected refreshes the UI; otherwise the UI refreshes now.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}

			}
		}
	}

	/**
	 * Expands the refresh item's action view, or defers that through startProgressWhenReady when
	 * the menu does not exist yet; onCreateOptionsMenu and the bundle carry the deferred flag.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view and drops any deferred start, so a menu created later stays
	 * collapsed.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Acts only for this list. The title is written only when trackTitleView is null, which is why
	 * onStop and playTrackAt clear it. A playing service also starts the progress loop 1000 ms
	 * later, provided the time view exists.
	 */
	private void updatePlaybackUi() {
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitleText(audioService.getNowPlayingText());
				}
			
				int position = audioService.getPosition();

				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Builds a list through an expander without resource arrays and places it in the manager's
	 * holder before startService. It then sends the four resource array ids for the manager to
	 * expand and save as "Radio97150_playlist.json". The result returns as PLAYLIST_EXPANDED or
	 * ERROR, and the refresh action shows meanwhile.
	 */
	private void loadAndExpandPlaylist() {
		Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio97150_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio97150/radio_playlist_468308_504518_97150";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The class name as id gives this path and the resource-built path in onCreate the same
		// list id.
		expander.id = getClass().getName();

		Radio97150_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97150_track_files);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97150_track_titles);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97150_track_descriptions);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97150_track_types);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio97150_playlist.json");
		// The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylistFile.
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	// keeps the service's current track when it holds the same playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				if (!servicePlaylist.matches((Object) playlist)) {
					// A service list that neither matches the current list nor is the same
					// playlist as the new one belongs to another session, so the service is left
					// alone.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Example: the service index is 4 but no longer points at the playing item.
					// The item is looked up in the new list, first by item and then by URI, and is
					// found at 2, so the new list's cursor moves to 2; if it is not found, the
					// index is -1 and the cursor stays.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's playback state, which saveListPosition later
				// writes by name.
				newPlaylist.playbackState = audioService.getState();
			}

			// Whenever the method gets this far, the service ends up holding newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Clears the fetch bookkeeping at once, then posts the dialog work to the handler so it runs
	 * on the main thread whichever thread called. A null info, or one that is TrackInfo.empty() by
	 * reference, shows only the item's title and no stream details.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_WAIT_STREAM_INFO);

					String description = "";
					String newline = System.getProperty("line.separator");

					if (info != null && info != TrackInfo.empty()) {
						// Example: item "Station" with song "Tune" gives "Station", two line
						// separators, then "Tune"; an empty song title gives just "Station".
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;
						// A nonzero status reads as online. The details then form five lines:
						// status, current and unique listeners, peak listeners, maximum listeners,
						// and bitrate.
						String status = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

						description = status + newline +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_STREAM_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URI other than the last one that failed; null gives false.
	 * onPrepareDialog uses it to skip a new stream query for a URI that just failed.
	 */
	private boolean isNewBadHtml(String html) {
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdHelper.loadAd(this, layout);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio97150_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons send action intents to AudioService. Previous and next go to the service
	 * only when it holds this list; otherwise they move this list's cursor and redraw without
	 * playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
	 * with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					audioIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					audioIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
					startService(audioIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// A missing list or mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The share item is either pinned to the toolbar or removed. The refresh item is kept only
	 * while needRefreshAction holds, and a start deferred by showRefreshAction happens now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem actionShare = menu.findItem(R.id.share);
			
			if (actionShare != null) {
				actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (actionShare != null) {
					actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					actionShare.setIcon(R.drawable.ic_share_black_24dp);

				}
			}
	    } else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Unhandled items fall through to the superclass, and so do the shuffle items, which report
	 * false after applying their mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			loadAndExpandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share: {
			String description = "";

			// Share text precedence, for example: a playing "Song" with a shareable URI gives the
			// listening-to text for "Song", a space and the URI; without a service track, the
			// list's current item is described; with neither, the station name fills the
			// listening-to text.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();

				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}

					description += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = describeTrack(playlist.getCurrentItem());
			}

			if (description.length() == 0) {
				String name = StationNames.getName(this, appNameId);

				description = getString(R.string.listening_to, name);
			}

			Intent actionSendIntent = new Intent(Intent.ACTION_SEND);
			actionSendIntent.setType("text/plain");
			actionSendIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(actionSendIntent);

			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Order: inflate the controls stub and wire the buttons, set up the list, restore dialog and
	 * menu state from the bundle, decide whether an automatic start is pending, then choose the
	 * playlist source. If the manager is already loading or expanding, its broadcast supplies the
	 * list; otherwise an expandable list is loaded from file and a plain one is built from the
	 * resource arrays at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio97150_activity_title);

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			View musicControlsInflatedStub = musicControlsStub.inflate();

			if (musicControlsInflatedStub == null) {
				musicControlsStub.setVisibility(View.GONE);
			}

		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = StationNames.getStationId(this);
		}

		boolean gettingTrackInfo = false;
		
		// if we have a bundle, restore the track info dialog state and
		// the pending track info request
		if (savedInstanceState != null) {
			// Every key read here must match the one written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null) {
				// Restoring the title at once keeps the last status visible before the service
				// reconnects.
				setTrackTitleText(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean startedFromNotification = false;

		Intent startIntent = getIntent();

		if (startIntent != null) {
			autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		// Example: a fresh launch gives true; a rotation (bundle present) or a launch from the
		// notification gives false, so neither restarts playback.
		initialPlaybackPending = savedInstanceState == null && !startedFromNotification;

		// While the manager is busy, its broadcast will bring the list, so none is loaded here.
		if (!Radio97150_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97150_track_types,
							R.array.Radio97150_track_files);

			if (playlistExpandable) {
				needRefreshAction = true; // the ui is in a loading state

				long maxAge;

				// if this is a rotate, always load what we have to display
				if ((showingTrackInfo) || (gettingTrackInfo)) {
					maxAge = 0L; // load it now
				} else {
					// 24 × 60 × 60 × 1000 = 86,400,000 ms, the same value onRestart passes.
					maxAge = 24L * 60L * 60L * 1000L; // load it after a day
				}

				loadPlaylist(maxAge);
			// create non-expanded playlist
			} else {
				// A list whose track types need no expansion is built synchronously from the four
				// resource arrays and shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

				playlistExpander.path = "Radio97150/radio_playlist_468308_504518_97150";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
						R.array.Radio97150_track_files,
						R.array.Radio97150_track_titles,
						R.array.Radio97150_track_descriptions,
						R.array.Radio97150_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		} else {
			// only update expanded state if we're not restarting from config change
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio97150_track_types,
						R.array.Radio97150_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion shows the refresh action; PLAYLIST_EXPANDED or ERROR hides it.
			if (Radio97150_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdHelper.loadAd(this, adLayout);

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Theme colors apply until onToolbarSwatchReady supplies swatch colors.
		applyToolbarColors(-1);
	}
	
	/**
	 * On return from the stopped state, an expandable list checks the manager's stored status:
	 * EXPANDED runs a new expansion and SAVED reloads the file with a one-day max age; any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Radio97150_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				loadAndExpandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * retainingInstance is raised here and lowered in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's scroll offset is captured only while the dialog is showing and its view
	 * exists; otherwise the key is absent and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo) {
			if (this.trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		streamMode = PodcastPreferences.getPlayerType(this);
		
		// serviceBindRequested stops a second bindService while the first connection is pending;
		// onStop resets it together with serviceBound.
		if (!serviceBound && !serviceBindRequested) {		
			serviceBindRequested = true; // avoid multiple bind requests from Activity life-cycle events

			Intent audioIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null, this,
					AudioService.class);
			
			audioIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
			
			bindService(audioIntent, playbackConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			// cacheServiceBound takes bindService's return value at once, so a failed bind is
			// tried again on the next start.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop nulls the field
		// after unregistering, so each start registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97150.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position and playback cursor are saved on each pause so refreshPlaylistView
		// can restore them.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Saves the first fully visible row (0 when no row is fully visible), plus the list's playback
	 * state and current index, into the activity's own preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// save the topmost VISIBLE position
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						// playlist.playbackState must be non-null here, since name() is called on
						// it.
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved row, or to 0 when nothing was saved.
	 */
	private  void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers, and drops the cached title and
	 * seek bar views so the next start looks them up and rewrites the title.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio97150_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		if (cacheSyncTask != null) {
			// cancel(true) interrupts the background pass; isCancelled also ends its row loop and
			// skips the redraw.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A running info fetch is cancelled before the superclass tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * A swatch color of -1 keeps the current controls background; the text color is passed on,
	 * where -1 selects the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(swatchTextColor);
	}

	/**
	 * menuInfo is the row position. Each entry uses its action constant as group id and the
	 * position as item id, which onContextItemSelected reads back; the info entry needs a non-null
	 * item and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int menuInfo) {
		if (playlist != null && playlist.isValidIndex(menuInfo)) {
			AudioItem item = playlist.getItem(menuInfo);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				
				menu.add(TrackContextMenu.TRACK_INFO, menuInfo, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (allowRingtone) {
				if (hasTelephony()) {
					menu.add(TrackContextMenu.TRACK_RINGTONE, menuInfo, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			
			if (allowNotificationSound) {
				menu.add(TrackContextMenu.TRACK_NOTIFICATION_SOUND, menuInfo, 0,
						R.string.audio_context_menu_notification_sound);
			}
			
			if (allowAlarmSound) {
				menu.add(TrackContextMenu.TRACK_ALARM_SOUND, menuInfo, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			
			if (allowShare) {
				menu.add(TrackContextMenu.TRACK_SHARE, menuInfo, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Group ids of the row context menu. Ringtone, notification and alarm hold 1, 2 and 3, the
	 * request types that the permission steps use.
	 */
	private abstract class TrackContextMenu {
		public final static int TRACK_INFO = 6;
		public final static int TRACK_SHARE = 4;
		public final static int TRACK_RINGTONE = 1;
		public final static int TRACK_NOTIFICATION_SOUND = 2;
		public final static int TRACK_ALARM_SOUND = 3;
		public final static int TRACK_CACHE_AND_PLAY = 11;
		public final static int TRACK_RECACHE = 12;
		public final static int TRACK_SHOW_PROGRESS = 13;
		public final static int TRACK_ADD_PLAYLIST = 14;
		public final static int TRACK_REPLACE_PLAYLIST = 15;
		public final static int TRACK_PAUSE = 16;
		public final static int TRACK_STOP = 17;
		public final static int TRACK_PAUSE_ALL = 18;
		public final static int TRACK_DELETE = 19;
	}

	/**
	 * Called on each showDialog. For the info dialog, it fills the inflated view from the
	 * trackInfo fields and hides each heading, line and text whose field is null or empty. For the
	 * wait dialog, it starts the info fetch for pendingTrackInfoItem, choosing a stream query, an
	 * asset read or a URI query by item kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_STREAM_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleView != null) {
						String title = "";

						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}

						titleView.setText(title);
					}

					// setup artist line
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}

						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}

						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}

						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}

						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					// setup album line
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}

						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}

						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}

						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}

						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					// setup year line
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}

						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}

						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}

						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}

						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					// setup shoutcast line
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}

						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}

						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}

						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}

						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					// setup description line
					View descriptionHeadingView = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView
							.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}

						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}

						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);

							if (scrollView != null) {
								final ScrollView view = scrollView;

								// Posted so the scroll runs after the new text is laid out;
								// restoring trackInfoScrollY keeps the reading position across
								// rotation.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										view.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}

						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}

						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_WAIT_STREAM_INFO) {
			final AudioItem pendingItem = pendingTrackInfoItem;

			if (pendingItem != null) {
				// A live stream URI that failed last time is not queried again; the dialog opens
				// with empty stream info instead.
				if (pendingItem.type.isLiveStream()) {
					if (isNewBadHtml(pendingItem.uri)) {
						pendingTrackInfoItem = pendingItem;
						// The listener records a failing URI, so isNewBadHtml can skip it next
						// time.
						StreamInfoTask2.AudioFocusListener callback = new TrackInfoLoadListener(this, pendingItem);
						StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
						trackInfoTask = streamTask;

						streamTask.execute(new String[] { pendingItem.uri });
					} else {
						showTrackInfo(pendingItem, TrackInfo.empty());
					}
				} else {
					pendingTrackInfoItem = pendingItem;

					MetadataCallback callback = new TrackMetadataCallback(this, pendingItem);

					// Asset items open a descriptor from the app's assets. If opening fails,
					// ShowTrackInfoRunnable shows the item's own title and description.
					if (pendingItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;

						try {
							String assetName = pendingItem.uri;
							String localPath = playlist != null ? playlist.folder : null;

							if ((localPath != null) && (!"".equals(localPath))) {
								// Example: folder "audio" and URI "a.mp3" give "audio/a.mp3".
								// An empty or null folder leaves the URI alone.
								assetName = localPath + "/" + assetName;
							}

							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, pendingItem));
							}
						}
					} else {
						// Other items are queried by URI and report to TrackMetadataCallback.
						StreamInfoTask htmlTask = new StreamInfoTask(callback);
						trackInfoTask = htmlTask;

						htmlTask.execute(new String[] { pendingItem.uri });
					}
				}
			} else {
				// With no pending item, for example after a restart without one, the wait dialog
				// is removed and a toast says the track info is unavailable.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Request code 50 belongs to the write-settings screen opened by
	 * requestWriteSettingsPermission. With the permission now granted and a request pending, the
	 * storage-permission step follows.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingRequestTrack != -1)) {
					requestSoundPermission(pendingRequestType, pendingRequestTrack);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1, 2 and 3 become sound types 1, 2 and 4 for the stored track. The pending
	 * fields are cleared afterwards whether or not the permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingRequestTrack, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingRequestTrack, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingRequestTrack, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * The group id selects the action and the item id is the row position; -1 defers to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int menuPosition = menuItem.getItemId();
		
		// the item id is the track position from the row's context menu
		if (menuPosition == -1) {
			return super.onContextItemSelected(menuItem);
		}
		
		switch (menuItem.getGroupId()) {
		case TrackContextMenu.TRACK_INFO:
			if (playlist != null) {
				AudioItem item = playlist.getItem(menuPosition);
				
				if (item != null) {
					pendingTrackInfoItem = item;

					showDialog(DIALOG_WAIT_STREAM_INFO);
				}
			}
			
			break;
		case TrackContextMenu.TRACK_RINGTONE:
			if (allowRingtone) {
				if (canWriteSettings()) {
					requestSoundPermission(1, menuPosition);
				} else {
					requestWriteSettingsPermission(1, menuPosition);
				}
			}
			
			break; 
		case TrackContextMenu.TRACK_NOTIFICATION_SOUND:
			if (allowNotificationSound) {
				if (canWriteSettings()) {
					requestSoundPermission(2, menuPosition);
				} else {
					requestWriteSettingsPermission(2, menuPosition);
				}
			}
			
			break;
		case TrackContextMenu.TRACK_ALARM_SOUND:
			if (allowAlarmSound) {
				if (canWriteSettings()) {
					requestSoundPermission(3, menuPosition);
				} else {
					requestWriteSettingsPermission(3, menuPosition);
				}
			}
			
			break;
		case TrackContextMenu.TRACK_SHARE:
			if (allowShare) {
				Intent actionSendIntent = null;

				if (playlist != null) {
					AudioItem item = playlist.getItem(menuPosition);

					if (item != null) {
						String description = describeTrack(item);

						if (description.length() == 0) {
							String name = StationNames.getName(this, appNameId);

							description = getString(R.string.listening_to, name);
						}

						actionSendIntent = new Intent(Intent.ACTION_SEND);
						actionSendIntent.setType("text/plain");
						actionSendIntent.putExtra(Intent.EXTRA_TEXT, description);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}

				if (actionSendIntent != null) {
					startActivity(actionSendIntent);
				}
			}
			break;
		case TrackContextMenu.TRACK_CACHE_AND_PLAY:
			if (playlist != null) {
				AudioItem item = playlist.getItem(menuPosition);

				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from IdGenerator, so an earlier
					// one with an equal intent is not reused. The play intent, holding the track
					// index, list id, manager prefix, title and a load intent for the saved list
					// file, travels with the download request: passed to the bound cache service
					// directly, or as the AUTOPLAY_INTENT extra otherwise.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = item.title;

					Intent playIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", menuPosition);
					playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);

					if (currentPlaylist != null) {
						playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio97150_PlaylistManager.getPrefix());

					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
					}

					Intent loadIntent = Radio97150_PlaylistManager.newLoadIntent(this, "Radio97150_playlist.json");
					playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

					if (playPendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case TrackContextMenu.TRACK_RECACHE:
			if (playlist != null) {
				AudioItem item = playlist.getItem(menuPosition);

				// Downloads through the bound service, or through a DOWNLOAD intent with autoplay
				// off when unbound.
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.downloadFile(item.uri);
					}
				}
			}
			break;
		case TrackContextMenu.TRACK_SHOW_PROGRESS:
			// This entry cancels the item's download in the cache service.
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(menuPosition);

				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
			break;
		case TrackContextMenu.TRACK_ADD_PLAYLIST:
		case TrackContextMenu.TRACK_REPLACE_PLAYLIST:
			// Both playlist actions simply play the row.
			playTrackAt(menuPosition);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case TrackContextMenu.TRACK_PAUSE:
			if (audioService != null) {
				// Pause and stop act only when the row is the current track of the list the
				// service holds.
				boolean playingThisPlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
					(playlist.isCurrentIndex(menuPosition));

				if (playingThisPlaylist) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(audioIntent);
				}
			}
			
			break;
		case TrackContextMenu.TRACK_STOP:
			if (audioService != null) {
				boolean playingThisPlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
					(playlist.isCurrentIndex(menuPosition));

				if (playingThisPlaylist) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(audioIntent);
				}
			}

			break;
		case TrackContextMenu.TRACK_PAUSE_ALL:
			if (audioService != null && playlist != null) {
				boolean playingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(menuPosition));

				boolean needUpdate = false;

				if (playingThisPlaylist) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					audioService.stopPlayback();

					if (audioCacheService != null) {
						// The cache entry for the same track is reset as well; the list
						// redraws whenever either reset happened.
						audioCacheService.setItemOrder(playlist.getUri(menuPosition), 0);
					}

					needUpdate = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemOrder(playlist.getUri(menuPosition), 0);

					needUpdate = true;
				}
				
				if (needUpdate) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;
		case TrackContextMenu.TRACK_DELETE:
			if (playlist != null) {
				AudioItem item = playlist.getItem(menuPosition);

				// Deletes the cached copy directly, or through a DELETE intent when the cache
				// service is unbound.
				if (item != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteCached(item.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		
		return true;
	}

	/**
	 * The nested helpers call removeDialog(3) and showDialog(2) with literals, so these ids must
	 * stay 2 and 3.
	 */
	private static final int DIALOG_STREAM_INFO = 2;
	private static final int DIALOG_WAIT_STREAM_INFO = 3;

	/**
	 * The info dialog's inflated view is kept in trackInfoView for onPrepareDialog and for the
	 * scroll capture in onSaveInstanceState, and OK or cancel clears showingTrackInfo. Cancelling
	 * the wait dialog cancels a running fetch and removes the dialog, so the next request builds a
	 * new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_STREAM_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			};
			DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			};
			
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, dialogClickListener)
				.setOnCancelListener(onCancelListener)
				.create();
			
			break;
		case DIALOG_WAIT_STREAM_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_WAIT_STREAM_INFO);
					}
				}
			};
			
			progressDialog.setOnCancelListener(cancelListener);
			
			dialog = progressDialog;
			
			break;
		default:
			dialog = super.onCreateDialog(id);
			
			break;
		}
		
		return dialog;
	}

	/**
	 * Example: title "Song", album "A", no artist and year "1999" give "Song (A, 1999)", followed
	 * by a space and the URI when shareable. A missing title falls back to the URI, and the result
	 * is always wrapped in the listening-to string.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;

						if (hasArtist) {
							title += ", " + artist;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}

				description = title;
			} else {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}

		String intro = getString(R.string.listening_to, description);

		return intro;
	}

/** Implementation of {@link StreamInfoTask2.AudioFocusListener} */
static final class TrackInfoLoadListener implements StreamInfoTask2.AudioFocusListener {
	final Radio97150 radio;
	final AudioItem item;
	TrackInfoLoadListener(Radio97150 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
    }
    @Override
    public final void onError(String html, int errorType) {
    	// Only these two error types keep the stream URL. Other errors are ignored.
    	if (errorType == -3 || errorType == -1) {
    		radio.lastBadHtml = html;
    	}
    }
}

/** Implementation of {@link MetadataCallback} */
static final class TrackMetadataCallback implements MetadataCallback {
	final Radio97150 radio;
	final AudioItem item;
	TrackMetadataCallback(Radio97150 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
    @Override
    public final void onMetadata(TrackMetadata metadata) {

    	radio.removeDialog(3);

    	radio.trackInfoTask = null;

    	radio.trackInfoTitle = item.title;

		if (metadata != null) {

			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;

		} else {

			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// The fields must all be set before showDialog reads them.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackInfoItem = null;
		radio.showDialog(2);
    }
}

/**
 * Fallback for an asset that cannot be opened: shows the info dialog with only the item's title
 * and description.
 */
static final class ShowTrackInfoRunnable implements Runnable {
	final Radio97150 radio;
	final AudioItem item;
	ShowTrackInfoRunnable(Radio97150 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
    @Override
    public final void run() {

    	radio.removeDialog(3);

    	radio.trackInfoTask = null;

		radio.pendingTrackInfoItem = null;

		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}

/**
 * Removes the wait dialog and shows a toast that the track info could not be fetched.
 */
static final class TrackInfoErrorRunnable implements Runnable {
	final Radio97150 radio;
	TrackInfoErrorRunnable(Radio97150 radio) {
		this.radio = radio;
	}
    @Override
    public final void run() {
    	radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
}
