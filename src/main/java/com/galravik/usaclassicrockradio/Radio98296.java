/*
 * Radio screen that lists a playlist, drives playback through a bound audio service, and keeps a
 * bound cache service's per-row download state in step with the files on disk. The playlist is
 * either built at once from resource arrays or, when expandable, loaded or expanded by the
 * playlist manager service, whose local broadcasts arrive in PlaylistManagerReceiver. Each new
 * playlist is then pushed into the audio service and the list adapter. Taps and context menu
 * choices become intents to the services, while AudioServiceReceiver and a one-second progress
 * runnable mirror the service's state into the play, pause, title, seek and time views. onStart
 * binds both services and registers the receivers, onStop saves, unbinds and unregisters them, and
 * a pending autoplay runs once both the audio service and a playlist are present.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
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

public class Radio98296 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean featureEnabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached, passing the key "material".
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	/**
	 * Set by onToolbarSwatchReady from a non -1 accent and painted onto the music controls bar
	 * background.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitleText, even when the title view could not be found. It is
	 * saved across recreation and compared with the no_track string to decide whether a stop
	 * should blank the title.
	 */
	private String statusText;

	/**
	 * Filled in onServiceConnected and cleared in onDestroy. Nearly every playback action checks
	 * it for null first, so taps made before binding completes do nothing.
	 */
	private AudioService audioService;
	/**
	 * Filled when the cache binding connects. When it is null, the delete, queue and download menu
	 * actions fall back to startService intents aimed at AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private CacheLoader playlistLoader;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Local broadcast hub; the three receivers are registered on it in onStart and unregistered in
	 * onStop, so service broadcasts are only seen while the screen is started.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created each time the cache service connects and cancelled in onStop, so at most one sync
	 * run belongs to this screen at a time.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Inflated in onCreateDialog for the track info dialog, filled in onPrepareDialog, and read in
	 * onSaveInstanceState for the dialog's scroll offset.
	 */
	private View trackInfoView;
	/**
	 * -1 means not set yet; onCreate fills it from StationNames.getStationId.
	 */
	int trackInfoScrollY, accentColor = -1;
	/**
	 * Texts of the track info dialog. showTrackInfo sets them, onSaveInstanceState and onCreate
	 * carry them across recreation, and onPrepareDialog hides each section whose text is null or
	 * empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose track info is being fetched. It is set by the track info menu action and cleared
	 * when the result is shown or the wait dialog is cancelled. When restored non-null, onCreate
	 * forces an immediate playlist reload.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata lookup; cancelled by cancelling the wait dialog and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * True while the info dialog should be shown; cleared by its OK button or by cancelling it,
	 * and restored in onCreate.
	 */
	boolean showingTrackInfo;
	private boolean retainingInstance;
	/**
	 * Sound type (one of the REQUEST_ constants) and row position waiting on a permission or
	 * settings grant; -1 in both means nothing is waiting. They are cleared after each permission
	 * result and whenever a confirm dialog is declined or cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestTrack = -1;
	/**
	 * True when the playlist comes through the playlist manager service rather than straight from
	 * resources; only then does onStop save it and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;

	/**
	 * cacheBound takes bindService's return value, so it is already true while the connection is
	 * still pending. autoPlayPending is true only on a fresh launch that did not come from a
	 * notification, and asks for row 0 to play once service and playlist meet.
	 */
	private boolean cacheBound, autoPlayPending;
	private PlayerType streamMode = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs, and null whenever needRefresh is false;
	 * startRefreshAnimation then records the request in refreshAnimating instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A spinner request that could not be shown yet because the menu item did not exist;
	 * onCreateOptionsMenu honours it. It is saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	/**
	 * The activity's own playlist. After onServiceConnected or a sync it may be the very object
	 * the service holds, so changes to its index or modes can reach the service directly.
	 */
	private Playlist playlist;
	/**
	 * Stream URI compared by hasChangedHtml. A live item whose URI equals it skips the network
	 * lookup and shows empty info. It is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private SeekBar seekBar;
	private TextView trackTitleView, timeCurrentView;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Created once by showToast and reused, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both are overwritten by applyToolbarColor, which tints the control icons and texts with
	 * textColor.
	 */
	private int textColor = 0xdfffffff, toolbarTextColor = textColor;
	/**
	 * serviceStarting keeps onStart from calling bindService again while an earlier bind has not
	 * connected; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false, serviceStarting = false;
	/**
	 * With a flag false, onCreateItemContextMenu leaves that entry out and onContextItemSelected
	 * ignores that group, so ringtone, notification and alarm sounds are off and sharing is on.
	 */
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
	/**
	 * When true, the share menu item is forced into the toolbar with its own icon; when false it
	 * is removed.
	 */
	private boolean shareAsAction = true;
	/**
	 * Flipped on each BlinkTimer tick and decides whether the elapsed-time view is shown or hidden
	 * next.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it;
	 * showTrackInfo uses it to move dialog work out of task callbacks.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row index from the launch intent's "AutoPlayTrack" extra, -1 if absent. When set, it takes
	 * precedence over autoPlayPending, and the first attempt clears it whether or not anything
	 * plays.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * On connect, the playlists are reconciled first and any pending autoplay runs afterwards. If
	 * the activity has no playlist yet, both steps wait and refreshAdapter performs the autoplay
	 * later.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// serviceRef.get() may return null; every use below sits inside the null check on
			// audioService.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Runs before the playlists are reconciled and only acts when the service already
			// holds a playlist that matches this one.
			updatePlaybackUi();

			if (audioService != null) {
				// Resumes blinking of the elapsed time when the service is paused on this playlist
				// at the moment of binding.
				if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}

				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					// A service with no playlist, or an empty one, simply takes this activity's
					// playlist, with service-side autoplay switched off.
					if ((servicePlaylist == null || servicePlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					else if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}

					// Autoplay must not interrupt other audio: it is allowed only when the service
					// is stopped, or paused on a different playlist. Example: paused on this very
					// playlist gives false, so nothing restarts.
					boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));

					// Both requests are consumed on this first connection even when canAutoPlay is
					// false, so a later rebind never replays them.
					if (autoPlayTrackIndex >= 0) {
						if (canAutoPlay) {
							playTrack(autoPlayTrackIndex);
						}
						autoPlayTrackIndex = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending) {
						if (canAutoPlay) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Mirrors audio service broadcasts into the controls and list, but drops them all unless the
	 * service is bound and holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
				intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to be the exact name of a PlaybackState constant; a null
				// or unknown name throws here.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// A new track is starting: the title comes from the service, the pause button
					// shows, blinking stops with the time left visible, and seek and time reset to
					// zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused playback is shown by blinking the elapsed time until another state
					// stops the timer.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						// onStop drops the seek bar reference, so it is looked up again before
						// being reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it is empty or already the no_track
						// message, which stays on screen.
						if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
							setTrackTitleText("");
						}
						break;
				}

				// Every state change redraws the rows so their play and pause markers follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track message. Non-empty text that arrives while the
				// service is stopped is blanked unless the title already shows no_track. Example:
				// a stop followed by a late title broadcast leaves the title empty.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}
				setTrackTitleText(nowPlayingText);
			}
			else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title unchanged.
				String statusMessage = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");

				if (statusMessage != null) {
					setTrackTitleText(statusMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Applies playlists published by the playlist manager service. Load and expand results replace
	 * the activity's playlist and push it into the service and adapter, a failed load starts an
	 * expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the old playlist
				// with the service's; it is also true when the service has no playlist at all, and
				// false without a bound service.
				boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				String savedRepeat = getPrefs().getString(SETTINGS_REPEAT_MODE, null);
				// A saved name must be a RepeatMode constant name; without one, repeat defaults to
				// OFF.
				Playlist.RepeatMode repeatMode = (savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The loaded playlist is passed through the manager's static current playlist
				// rather than in the intent; a null result leaves everything unchanged.
				Playlist newPlaylist = Radio98296_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Every loaded playlist gets the saved repeat mode and the shuffle mode from
					// getPlaylistMode, whatever was stored with it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Order matters: the service is synced first so that refreshAdapter's autoplay
					// check sees the service's current playlist; the result is then saved back
					// through the manager.
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Refreshes the title, time and buttons for the new playlist and restarts
					// blinking if the service is paused on it.
					updatePlaybackUi();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, it is rebuilt from the resource arrays
				// through an expansion.
				refreshPlaylist();
			}
			else if ("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except that nothing is saved here, since
				// refreshPlaylist asks the manager to save after expanding, and the refresh
				// spinner is stopped even when no playlist came back.
				boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				String savedRepeat = getPrefs().getString(SETTINGS_REPEAT_MODE, null);
				Playlist.RepeatMode repeatMode = (savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio98296_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
				// an effect, stopping the spinner.
				String statusName = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs in the background once the cache service connects, walking the playlist to make each
	 * row's cache entry agree with the files on disk and with what the audio service is doing.
	 * doInBackground returns a Boolean telling onPostExecute whether the list must be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute; doInBackground reads the playlist and both services
		 * through it.
		 */
		Radio98296 activity;

		protected final void onCancelled() {
		}

		protected final Object doInBackground(Object[] args) {
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.audioCacheService != null) {
				// wifi controls whether downloaded files are marked to keep; online controls
				// whether queued entries start downloading.
				boolean wifi = NetworkState.isCacheEnabled();
				boolean online = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					// isPlaying only means the service holds this playlist, not that audio is
					// sounding; when it is false, each row is compared against AudioItem.empty().
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current = (isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();

					// The loop checks for cancellation before each row, so onStop's cancel ends it
					// between items; changes already made stay in place.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String path = item.uri;
							boolean playing = item.isSameAs(current);

							if (activity.audioCacheService.containsItem(path)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

								// Keep rules, for example: a kept entry with no wifi loses keep; a
								// downloaded, unkept entry whose file exists with wifi gains keep;
								// the same entry without wifi or file falls back to NONE.
								if (cacheItem.keep) {
									//clear keep if no WiFi or not cached
									if (!(wifi && isCachedFile(activity, cacheItem.fileName))) {
										activity.audioCacheService.setItemKeep(path, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									//if wifi and cached, set keep
									if (wifi && isCachedFile(activity, cacheItem.fileName)) {
										activity.audioCacheService.setItemKeep(path, true);
									}
									else {
										//if no wifi or not cached, clear status
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// A queued entry starts downloading only when downloads are
								// allowed and the item is downloadable and not a live stream.
								if (online && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// A row marked PLAYING or STREAMING that the service is not on
									// is reset to STOPPED.
									if (!isPlaying || !playing) {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current row is marked STREAMING or PLAYING while sound
							// plays, and PAUSED while paused; a stopped service leaves it as it
							// is.
							if (isPlaying && playing) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					//no audio service: only fix keep flags and stale download status
					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String path = item.uri;

							if (activity.audioCacheService.containsItem(path)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

								if (cacheItem.keep) {
									//clear keep if no WiFi or not cached
									if (!(wifi && isCachedFile(activity, cacheItem.fileName))) {
										activity.audioCacheService.setItemKeep(path, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									//if wifi and cached, set keep
									if (wifi && isCachedFile(activity, cacheItem.fileName)) {
										activity.audioCacheService.setItemKeep(path, true);
									}
									else {
										//if no wifi or not cached, clear status
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return changed;
		}

		/**
		 * Returns false with no cache service or an empty path. Otherwise the stored file name is
		 * looked up in the cache service's directory.
		 */
		private boolean isCachedFile(Radio98296 activity, String filePath) {
			if (activity.audioCacheService == null || filePath == null || filePath.length() <= 0) {
				return false;
			}
			File file = new File(activity.audioCacheService.getCacheDirectory(), filePath);
			return file.exists();
		}

		/**
		 * Runs on the main thread; the list is redrawn only when a change was made and the task
		 * was not cancelled, so a screen that has already stopped is not touched.
		 */
		protected final void onPostExecute(Object arg) {
			Boolean changed = (Boolean)arg;

			if (!isCancelled() && changed) {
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
	 * Binding to the cache service. The shared cache file is selected first, then the per-activity
	 * file is merged into it and removed. Swapping the two steps would merge into whichever file
	 * was current before. The rows' cache entries are then synced with the files on disk.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Runs on each cache connection, so every bind starts a fresh sync task that replaces the
		// reference to any earlier one.
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio98296_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio98296.this;
			cacheTask.execute();
		}

		public final void onServiceDisconnected(ComponentName arg0) {
			// Losing the cache service clears the bound flag; audioCacheService keeps its last
			// reference.
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Each tick toggles the elapsed-time view between visible and invisible. Paused playback
	 * starts the timer, and the other states stop it and force the view visible, so it never stays
	 * hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public final void run() {
			if (timeCurrentView != null) {
				if (titleBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	@Override
	protected String getActivityTitleForAnalytics() {
		// The screen title reported with analytics events.
		return getString(R.string.Radio98296_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {return false;}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent screens, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared ParentChecker whether a parent screen can be reached, using the
		// "material" key.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called when a metadata lookup finishes. It clears the task and pending item at once, then
	 * posts the dialog work to the handler so showing and removing dialogs happens there.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		infoTask = null;
		pendingItem = null;

		Handler handler = this.handler;

		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_WAIT);
					String details;

					// TrackInfo.empty() is compared by reference; that instance, or null, gives
					// the bare item title with no details.
					if (info != null && info != TrackInfo.empty()) {
						String linebreak = System.getProperty("line.separator");

						// A song title is placed under the item title after a blank line. Example:
						// "Rock FM" with song "Song" becomes "Rock FM", an empty line, then
						// "Song".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + linebreak + linebreak + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// A non-zero status reads as online; the details are five lines: status,
						// current and unique listeners, peak, maximum and bitrate.
						details = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + linebreak
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + linebreak
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + linebreak
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + linebreak
							+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						details = "";
					}

					// Stream details land in the shoutcast section; artist, album and year are
					// cleared, so onPrepareDialog hides those sections, and the scroll position
					// starts at the top.
					trackInfoShoutcast = details;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds "title (artist, album, year)" plus the URI when it can be shared, skipping empty
	 * parts. Example: title "Song", artist "A", year "1970" gives "Song (A, 1970)". With no title,
	 * only the URI is used. The result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String shareText = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showAlbum = (album != null && album.length() > 0);
				boolean showYear = (year != null && year.length() > 0);

				if (showArtist || showAlbum || showYear) {
					title += " (";

					if (showArtist) {
						title += artist;

						if (showAlbum) {
							title += ", " + album;
						}
						if (showYear) {
							title += ", " + year;
						}
					}
					else if (showAlbum) {
						title += album;

						if (showYear) {
							title += ", " + year;
						}
					}
					else if (showYear) {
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
				shareText = title;
			}
			else {
				String path = item.uri;

				if (path != null && path.length() > 0) {
					shareText = item.uri;
				}
			}
		}

		shareText = getString(R.string.listening_to, shareText);
		return shareText;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the write-settings screen result is handled. The result code is not trusted; the
		// permission is checked again, and a still-missing grant drops the pending request.
		if (requestCode == REQUEST_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
					setSoundWithPermission(pendingRequestCode, pendingRequestTrack);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// The service is given this playlist first, so the play intent's index refers
					// to these rows.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// Playback starts at the playlist's current index, or at 0 without a playlist.
					intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
					startService(intent);

					buildAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service holds this playlist it moves the track itself; otherwise only
				// the local selection changes and the rows are redrawn, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent stop = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(stop);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent stop = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(stop);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
				// repeat mode counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Context items carry the row position as their item id and the action as their group id,
		// matching how onCreateItemContextMenu adds them; id -1 is not a row and goes to the
		// superclass.
		int position = menuItem.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int action = menuItem.getGroupId();

		switch (action)
		{
			// Only records the item and shows the wait dialog; onPrepareDialog for that dialog
			// starts the actual lookup.
			case ITEM_TRACK_INFO:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);

					if (item != null) {
						pendingItem = item;
						showDialog(DIALOG_TRACK_INFO_WAIT);
					}
				}
				break;
			// PLAY and CLICK both start playback of the row.
			case ITEM_PLAY:
			case ITEM_CLICK:
				playTrack(position);

				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case ITEM_PAUSE:
				if (audioService != null && playlist != null) {
					// Pause and stop apply only when the service holds this playlist and the row
					// is its current one; otherwise they do nothing.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stop = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(stop);
					}
				}
				break;
			case ITEM_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stop);
					}
				}
				break;
			// Deletes directly through the bound cache service, or sends a DELETE intent that
			// starts AudioCacheService when it is not bound.
			case ITEM_CACHE_DELETE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);

					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(item.uri);
						}
						else {
							Intent intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			case ITEM_CACHE_CANCEL:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);

					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			case ITEM_CACHE_QUEUE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);

					// Live streams and non-downloadable items cannot be queued.
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item.uri);
						}
						else {
							Intent intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item.uri);
							intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Downloads the row and hands the cache service a PendingIntent that plays this row
			// once done. The play intent carries the playlist id, the manager's action prefix, the
			// title and a second PendingIntent that reloads the saved playlist.
			case ITEM_CACHE_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);

					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, so the
						// play and load PendingIntents are not matched to earlier ones with the
						// same intent.
						int requestCode = IdGenerator.next();

						Playlist playlist = this.playlist;
						String title = item.title;

						Intent intent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", position);
						intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);

						if (playlist != null) {
							intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX", Radio98296_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
						}
						Intent playListIntent = Radio98296_PlaylistManager.createLoadIntent(this, "Radio98296_playlist.json");
						intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playListIntent, 0));

						PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);

						if (pending != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.uri, false, true, pending);
							}
							else {
								Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", pending);
								startService(downloadIntent);
							}

							buildAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case ITEM_CACHE_PRIORITIZE:
				// Prioritising the service's current row first stops playback, then moves the
				// entry to order 0; any other row only changes its order. Without a cache service,
				// the current row is still stopped.
				if (audioService != null && playlist != null) {
					boolean changed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (audioCacheService != null) {
							audioCacheService.setItemOrder(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemOrder(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Sound actions need their flag, then the system write-settings grant; without that
			// grant, a confirm dialog leads to the settings screen and onActivityResult continues.
			case ITEM_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_RINGTONE, position);
					}
					else {
						requestWriteSettings(REQUEST_RINGTONE, position);
					}
				}
				break;
			case ITEM_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, position);
					}
					else {
						requestWriteSettings(REQUEST_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case ITEM_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_ALARM_SOUND, position);
					}
					else {
						requestWriteSettings(REQUEST_ALARM_SOUND, position);
					}
				}
				break;
			case ITEM_SHARE:
				// The share text comes from describeTrack, with the station name as fallback when
				// it is empty; no intent is sent when the row or playlist is missing.
				if (shareAllowed) {
					String trackDescription = "";
					AudioItem item = null;
					Intent intent = null;

					if (playlist != null) {
						item = playlist.getItem(position);

						if (item != null) {
							trackDescription = describeTrack(item);

							if (trackDescription.length() == 0) {
								String defaultName = StationNames.getName(this, accentColor);
								trackDescription = getString(R.string.listening_to, defaultName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle instance) {
		// Views are looked up only after super.onCreate.
		super.onCreate(instance);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio98296_activity_title);

		// Inflates the radio controls into the stub; the stub is hidden if inflation gives no
		// view.
		ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);

		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(View.NO_ID);

			View controls = controlStub.inflate();

			if (controls == null) {
				controlStub.setVisibility(View.GONE);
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

		// The recycler view is assumed to exist in the layout; it is used later without null
		// checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = StationNames.getStationId(this);
		}

		boolean isRestore = (instance != null);
		boolean isForceReload = false;

		// Restores dialog texts, title, spinner and refresh state. A pending item means a lookup
		// was cut off by recreation, so the playlist is reloaded without accepting a saved copy.
		if (isRestore) {
			showingTrackInfo = instance.getBoolean("ShowingTrackInfo");
			lastBadHtml = instance.getString("LastBad7Html");
			pendingItem = instance.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				isForceReload = true;
			}
			trackInfoTitle = instance.getString("TrackInfoTitle");
			trackInfoAlbum = instance.getString("TrackInfoAlbum");
			trackInfoArtist = instance.getString("TrackInfoArtist");
			trackInfoYear = instance.getString("TrackInfoYear");
			trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
			trackInfoDescription = instance.getString("TrackInfoDescription");
			trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);
			statusText = instance.getString("StatusText");

			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			refreshAnimating = instance.getBoolean("StartProgressWhenActionReady");
			needRefresh = instance.getBoolean("NeedRefreshAction");
			playlistExpandable = instance.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();

		if (intent != null) {
			// A notification launch, or any restore, turns off the generic autoplay; an explicit
			// "AutoPlayTrack" index still applies.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = (instance == null && !fromNotification);

		// When the manager is already loading or expanding, no new request is sent; the result
		// arrives through PlaylistManagerReceiver, and a running expansion shows the spinner.
		boolean loading = Radio98296_PlaylistManager.isLoadingOrExpanding(this);

		if (loading) {
			// A restore keeps the saved flags; only a fresh start works out expandability from the
			// resource arrays.
			if (!isRestore) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio98296_track_types, R.array.Radio98296_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio98296_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio98296_track_types, R.array.Radio98296_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// reload at once when restoring track info, otherwise accept a saved playlist up to a day old
				boolean allowQuickReload = (showingTrackInfo || isForceReload);
				// A maximum age of 0 is passed when restoring the info dialog or a cut-off lookup,
				// and a day in milliseconds otherwise.
				loadPlaylistService(allowQuickReload ? 0 : 86400000L);
			}
			else {
				// A non-expandable playlist is built here from the resource arrays, with the
				// current shuffle mode and repeat OFF, and handed to the adapter at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio98296/radio_playlist_468308_504518_98296";
				builder = builder.fromResources(this, R.array.Radio98296_track_files, R.array.Radio98296_track_titles, R.array.Radio98296_track_descriptions, R.array.Radio98296_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();

				refreshAdapter();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;

		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = View.inflate(this, R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int id)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_TRACK_INFO_WAIT:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling does nothing more when no lookup is running; otherwise the
						// task, pending item and dialog are all cleared.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_WAIT);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is forced into the toolbar with its own icon when shareAsAction is set, and
		// removed otherwise.
		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when a refresh is possible, and a spinner requested before
		// the menu existed starts now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Adds one entry per allowed action with the row position as item id; an invalid position
		// gives an empty menu. The ringtone entry also needs a phone device.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isPhoneDevice()) {
				menu.add(ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(ITEM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(ITEM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the banner into the content ad layout after the superclass's delayed-load
		// handling.
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The services are unbound in onStop; here the lookup is cancelled and the pending item
		// and service reference are dropped.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Always only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.share: {
				String shareText = "";

				// Prefers the service's now-playing text, unless it is the no_track message,
				// followed by the current item's shareable URI. Without a service track, the
				// playlist's current row is described, and the station name is the last fallback.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					String defaultName = StationNames.getName(this, accentColor);
					shareText = getString(R.string.listening_to, defaultName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				return true;
			}
			case R.id.refresh:
				// The list position is saved before refreshing, so restoreListPosition can scroll
				// back once the expanded playlist arrives.
				saveListPosition();
				refreshPlaylist();

				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// The shuffle choices break out of the switch, so they also pass to the superclass and
			// its return value is used.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Repeat choices are handled only with a playlist; without one they fall through to
			// the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) return;

		playTrack(position);
		buildAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and playback state are written on every pause.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (titleText != null) {
						// An empty title shows the track_has_no_title string.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							// Posted so the scroll happens after the new description has been laid
							// out.
							if (scrollView != null) scrollView.post(new Runnable() {
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (dialogId == DIALOG_TRACK_INFO_WAIT) {
			final AudioItem item = pendingItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					if (hasChangedHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask2.AudioFocusListener listener = new Radio98296$15(this, item);

						StreamInfoTask2 task = new StreamInfoTask2(listener);
						infoTask = task;
						task.execute(item.uri);
					}
					else {
						showTrackInfo(item, TrackInfo.empty());
					}
				}
				else {
					pendingItem = item;
					MetadataCallback listener = new Radio98296$16(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;

						try {
							String fileName = item.uri;
							String folder = (playlist != null ? playlist.folder : null);
							// Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null
							// or empty folder gives "a.mp3".
							String path = (folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName);
							AssetFileDescriptor assetFd = getAssets().openFd(path);
							task.execute(assetFd);
						}
						catch (IOException ioex) {
							ioex.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Radio98296$17(this, item));
							}
						}
					}
					else {
						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else {
				// With nothing pending, e.g. after a restore that finished the fetch, the wait
				// dialog is removed and the error toast shown on the next loop pass.
				if (handler != null) {
					handler.post(new Radio98296$18(this));
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type passed to requestPermissions; a grant sets that sound
		// for the pending row.
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setRingtoneOrSound(pendingRequestTrack, ringtoneType);
				}
				break;
			case REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setRingtoneOrSound(pendingRequestTrack, ringtoneType);
				}
				break;
			case REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int ringtoneType = RingtoneManager.TYPE_ALARM;
					setRingtoneOrSound(pendingRequestTrack, ringtoneType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is dropped after any result, including denials and codes handled by
		// the superclass.
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists are refreshed on restart: EXPANDED triggers a new expansion
		// and SAVED a load of a copy up to a day old.
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Radio98296_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle instance) {
		super.onRestoreInstanceState(instance);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration-change instance is being kept; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in onCreate.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read live from the dialog only while it is shown; otherwise no
		// offset is stored and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollParent = trackInfoView.findViewById(R.id.scrollview);

			if (scrollParent != null) {
				trackInfoScrollY = scrollParent.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reads the player type from the podcast preferences each time the screen starts.
		streamMode = PodcastPreferences.getPlayerType(this);

		// Binds the audio service with a START intent; BIND_AUTO_CREATE creates it if needed, and
		// serviceStarting prevents a second bind before the connection arrives.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			Intent intent = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);

			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The flag takes bindService's result, so a failed bind is retried on the next start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered only when absent; onStop nulls them, so each start
		// registers them exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Updates the controls from the service if it is already bound; otherwise
		// onServiceConnected does so.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding, so no
		// save overlaps a running one.
		if (playlistExpandable && !Radio98296_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The cache sync is cancelled before the cache service is unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The title and seek views are dropped so they are looked up again after restart; a null
		// title view also makes updatePlaybackUi refresh the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int accentColor, int textColor) {
		// -1 means no accent, leaving the controls bar background unchanged; the text color is
		// still applied.
		if (accentColor != -1) {
			toolbarColor = accentColor;
			LinearLayout controlsParent = (LinearLayout)findViewById(R.id.music_controls);

			if (controlsParent != null) {
				controlsParent.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String buildAnalyticsEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Tints the play, pause and stop icons and the title and time texts. -1 takes the text color
	 * from the toolbar theme, keeping the old color if there is no theme. toolbarTextColor becomes
	 * the theme's accent, with textColor as fallback.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int theme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

			if (theme != 0) {
				color = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, theme));
				textColor = color;
			}
		}
		else {
			textColor = color;
		}

		toolbarTextColor = textColor;

		int theme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

		if (theme != 0) {
			toolbarTextColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, theme), textColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);

		if (playImage != null) {
			playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);

		if (pauseImage != null) {
			pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView mediaTitle = (TextView)findViewById(R.id.track_title);

		if (mediaTitle != null) {
			mediaTitle.setTextColor(textColor);
		}
		TextView elapsedTime = (TextView)findViewById(R.id.time_current);

		if (elapsedTime != null) {
			elapsedTime.setTextColor(textColor);
		}
		ImageView stopImage = (ImageView)findViewById(R.id.stop);

		if (stopImage != null) {
			stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Records the request, then sets the sound at once if external storage writing is already
	 * granted. Otherwise it shows a rationale dialog or asks directly, with the sound type as
	 * request code, and onRequestPermissionsResult finishes the job.
	 */
	private void setSoundWithPermission(int type, int position) {
		pendingRequestCode = type;
		pendingRequestTrack = position;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		boolean granted = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;

		if (granted) {
			int ringtoneType = 0;

			switch (type) {
				case REQUEST_RINGTONE:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setRingtoneOrSound(position, ringtoneType);
					break;
				case REQUEST_NOTIFICATION_SOUND:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setRingtoneOrSound(position, ringtoneType);
					break;
				case REQUEST_ALARM_SOUND:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setRingtoneOrSound(position, ringtoneType);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestTrack = -1;

			return;
		}

		if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
			String message = getString(R.string.file_save_permission_request);

			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int id)
				{
					switch (id) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRequestTrack = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// The pending code is the sound type, so the permission result maps
							// back to the same sound.
							ActivityCompat.requestPermissions(Radio98296.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingRequestTrack = -1;
					}
				}
			};

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRequestTrack = -1;
				}
			};
			showConfirmDialog(message, onClickListener, cancelListener);
		}
		else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
	}

	/**
	 * Sets a row as ringtone, notification or alarm sound through SetRingtoneService, after checks
	 * in order: storage mounted, playlist present, valid row, not a live stream, and a phone
	 * device for ringtones. Each failed check shows its own toast.
	 */
	private void setRingtoneOrSound(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = getSoundTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
						return;
					}
					else {
						if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The playlist is handed to the manager's static slot before the SAVE intent starts, so the
	 * service finds it when it runs.
	 */
	private void savePlaylist() {
		Intent save = new Intent("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.action.SAVE", null, this, Radio98296_PlaylistManager.class);
		save.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98296_playlist.json");
		Radio98296_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	private void restoreListPosition() {
		// Scrolls to the saved first row, or row 0 when nothing is saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row, or 0 when none is; with a playlist, its playback
			// state name and current index are saved too. commit writes synchronously.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * A saved preference wins; otherwise the activity's playlist, then the service, then
	 * SEQUENTIAL supplies the mode. A saved value must be a ShuffleMode constant name.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPrefs().getString(SETTINGS_PLAYLIST_MODE, null);
		Playlist.ShuffleMode playlistMode = (savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null);

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	private SharedPreferences getPrefs() {
		// One preference file holds both the shuffle and repeat settings read by this screen.
		return getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Sets the mode on the activity's and the service's playlist, which may be the same object,
	 * then persists it so new and reloaded playlists pick it up. A null or empty message shows no
	 * toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String statusMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();

			if (prefsEdit != null) {
				prefsEdit.putString(SETTINGS_PLAYLIST_MODE, mode.name());
				prefsEdit.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * Repeat goes to the service through its setter and to the activity's playlist directly, and
	 * is persisted for loaded playlists.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();

			if (prefsEdit != null) {
				prefsEdit.putString(SETTINGS_REPEAT_MODE, mode.name());
				prefsEdit.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 the system settings permission is granted at install, so no check is
		// needed.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	private void startRefreshAnimation() {
		// Without a menu item the request is kept in refreshAnimating for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clears any deferred request even when there is no menu item to collapse.
		refreshAnimating = false;
	}

	/**
	 * Builds an empty playlist carrying the path, id and modes, places it in the manager's static
	 * slot, then asks the manager to expand it from the resource arrays and save the result. The
	 * outcome arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
	 */
	private void refreshPlaylist() {
		Intent expand = new Intent("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio98296_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio98296/radio_playlist_468308_504518_98296";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Playlist playlist = builder.build();
		Radio98296_PlaylistManager.setCurrentPlaylist(playlist);
		expand.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio98296_track_files);
		expand.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio98296_track_titles);
		expand.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio98296_track_descriptions);
		expand.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio98296_track_types);
		expand.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98296_playlist.json");
		expand.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		startRefreshAnimation();
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track selected in it.
	 * The service keeps its own playlist when that playlist matches neither the activity's
	 * playlist field nor newPlaylist. Nothing happens without a service or a new playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// keep the track the service is on selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only if it points at the item the service is
					// playing; otherwise the item is searched for in the new playlist, first as an
					// item and then by URI. Example: index 3 holding another item, with the
					// playing item found at 5, selects 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();

						if (current != null) {
							index = newPlaylist.indexOf(current);

							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state so the list shows the
				// same play and pause markers.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone; only PHONE_TYPE_NONE counts as not a
		// phone.
		boolean isPhone = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return isPhone;
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is bound and holds a playlist that isSamePlaylist matches
		// with this one.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Selects the row, then has the service play it from this playlist. The row index changes even
	 * without a service, but nothing plays then. Dropping trackTitleView makes updatePlaybackUi
	 * refresh the title, and an unbound service is bound again with the play intent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter mediaAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter, so a position the adapter does not hold plays
		// nothing.
		AudioItem item = (mediaAdapter != null ? (AudioItem)mediaAdapter.getItem(position) : null);

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", position);
				startService(intent);
				trackTitleView = null;

				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * The adapter is created once and later only given the new playlist. Pending autoplay runs
	 * only with a bound service, and only if the service is stopped or paused on another playlist.
	 * autoPlayTrackIndex is cleared even when nothing plays.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio98296));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The saved scroll position is applied after the adapter has its playlist.
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else {
				// Without a pending autoplay the method returns early, leaving the flag as it is.
				if (!autoPlayPending) {
					return;
				}
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the maximum accepted age in
	 * milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistService(long maxAgeMillis) {
		Intent load = new Intent("com.galravik.usaclassicrockradio.Radio98296.PlaylistManager.action.LOAD", null, this, Radio98296_PlaylistManager.class);
		load.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98296_playlist.json");
		load.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(load);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while playing this activity's playlist; in every other case play shows.
		boolean activePlaylist = (isPlaying && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (activePlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (activePlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTimeText(String timeText) {
		// The time view is looked up lazily, since onStop drops related view references.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Updates the controls only when the service holds this playlist. The title is refreshed only
	 * when no title view is held, and time -1 shows "0:00". While playing, progress polling starts
	 * one second later.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlayingCurrentPlaylist()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

					if (audioService.isPlaying() && timeCurrentView != null) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Polls the service every second while it plays, updating the seek bar if present and the time
	 * text, and reposts itself until playback stops. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					int position = audioService.getPosition();

					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Only the three RingtoneManager types are accepted; any other type throws.
	 */
	private String getSoundTypeName(int type) {
		int nameResId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameResId);
	}

	private void setTrackTitleText(String title) {
		// statusText is kept even when no title view is found, so it can still be saved and
		// restored.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Stores the pending request and asks for confirmation; yes opens the system write-settings
	 * screen for this package, and the answer returns through onActivityResult with
	 * REQUEST_SETTINGS.
	 */
	private void requestWriteSettings(int type, int position) {
		pendingRequestCode = type;
		pendingRequestTrack = position;
		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int id)
			{
				switch (id) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
						startActivityForResult(intent, REQUEST_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
		};
		showConfirmDialog(message, onClickListener, cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Yes and No share one listener, which tells them apart by the button id it receives.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String message) {
		// Null or empty messages are ignored.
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
	 * True for a non-null URI that differs from lastBadHtml; null or the stored URI gives false.
	 * Example: with lastBadHtml null, any non-null URI is true.
	 */
	private boolean hasChangedHtml(String html) {
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * The sound constants serve both as sound selectors and as permission request codes;
	 * REQUEST_SETTINGS is the activity result code for the write-settings screen.
	 */
	protected static final int REQUEST_RINGTONE = 1;
	protected static final int REQUEST_NOTIFICATION_SOUND = 2;
	protected static final int REQUEST_ALARM_SOUND = 3;
	protected static final int REQUEST_SETTINGS = 50;
	/**
	 * Ids for showDialog and removeDialog, handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_WAIT = 3;

	// Context menu group ids
	private static final int ITEM_RINGTONE = 1;
	private static final int ITEM_NOTIFICATION_SOUND = 2;
	private static final int ITEM_ALARM_SOUND = 3;
	private static final int ITEM_SHARE = 4;
	private static final int ITEM_TRACK_INFO = 6;
	private static final int ITEM_CACHE_DOWNLOAD = 11;
	private static final int ITEM_CACHE_QUEUE = 12;
	private static final int ITEM_CACHE_CANCEL = 13;
	private static final int ITEM_PLAY = 14;
	private static final int ITEM_CLICK = 15;
	private static final int ITEM_PAUSE = 16;
	private static final int ITEM_STOP = 17;
	private static final int ITEM_CACHE_PRIORITIZE = 18;
	private static final int ITEM_CACHE_DELETE = 19;

	/**
	 * Preference keys in the getPrefs file; their values are enum constant names.
	 */
	private static final String SETTINGS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String SETTINGS_REPEAT_MODE = "REPEAT_MODE";
}
