package com.galravik.usaclassicrockradio;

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

public class Radio97145 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	//===============================================================================================
	//== Create the class constants
	//===============================================================================================

	/**
	 * The file name where playlist will be saved
	 */
	private static final String PLAYLIST_FILE_NAME = "Radio97145_playlist.json";

	/**
	 * The file name where the cached files are maintained
	 */
	private static final String CACHED_FILES_FILE_NAME = "audio_cache.dat";

	/**
	 * The amount of time in milliseconds before a cached playlist is considered to have aged enough
	 * that it should be refreshed.  Currently set to 1 day.
	 */
	protected static final long PLAYLIST_STALE_TIME = 1 * 24 * 60 * 60 * 1000;

	/**
	 * The playlist's folder
	 */
	private static final String PLAYLIST_FOLDER_NAME = "Radio97145/radio_playlist_468308_504518_97145";

	/**
	 * Analytics event name
	 */
	private static String getAnalyticsEventName() {
		// Lower-cases the activity type word and appends a suffix, so the result is "radio_event";
		// the click and menu handlers call it alongside getActivityTitleForAnalytics.
		return "Radio".toLowerCase() + "_event";
	}

	//===============================================================================================
	//== Create the interface classes
	//===============================================================================================

	/**
	 * AsyncTask to do housekeeping on the cached audio files;
	 * e.g., search for queued files to download
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, as the cache connection does right after construction;
		 * doInBackground and onPostExecute dereference it without a null check.
		 */
		Radio97145 owner;

		/**
		 * Runs off the main thread and walks every playlist row, reconciling its cache entry. Keep
		 * flags are cleared when caching is off or the file is gone, and finished downloads are
		 * promoted to keepers or reset to NONE. Queued entries are downloaded when allowed, stale
		 * PLAYING or STREAMING marks become STOPPED, and the service's current item gets its live
		 * state. The Boolean result says whether anything visible changed, so the list needs a
		 * redraw.
		 */
		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean redraw = false;

			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean isCaching = NetworkState.isCacheEnabled();
				boolean isQueueing = NetworkState.isDownloadAllowed();

				if (owner.audioService != null) {
					boolean isMyPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// The service's current item is used only when the service holds this
					// playlist; otherwise AudioItem.empty() is compared, and the isMyPlaylist
					// checks below also keep live states off this list.
					AudioItem currentItem = isMyPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = owner.playlist.size();

					// isCancelled is checked on every pass, so the cancel(true) issued in onStop
					// ends the walk early; any redraw flag already set is still returned.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							CacheItem.CacheState cacheState;
							CacheItem item;
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (owner.audioCacheService.containsItem(url)) {
								// Is the item a keeper?
								item = owner.audioCacheService.getCacheItem(url);
								// A keeper stays a keeper only while caching is enabled and its
								// file still exists in the cache directory. For example, with
								// caching on but the file deleted from disk, keep is cleared and
								// the row is redrawn.
								if (item.keep) {
									if (!(isCaching && owner.isCachedFilePresent(item.fileName))) {
										owner.audioCacheService.setItemKeep(url, false);
										redraw = true;
									}
								}
								// Otherwise, if it was downloaded, keep it or reset its status
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download becomes a keeper when caching is on and
									// its file is present; otherwise its entry drops back to NONE.
									// Both outcomes change the row, so redraw is set either way.
									if (isCaching && owner.isCachedFilePresent(item.fileName)) {
										owner.audioCacheService.setItemKeep(url, true);
									}
									else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									redraw = true;
								}
								// If the item is marked as QUEUED, enqueue a download if queueing is enabled
								cacheState = item.state;
								// Queued entries are handed to the cache service only while
								// NetworkState allows downloads, and only for downloadable items
								// that are not live streams; other queued entries wait for a later
								// sync.
								if (isQueueing &&
										cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										owner.audioCacheService.downloadFile(audioItem.uri);
									}
								}
								// Otherwise, if the item isn't the current item and was thought to be playing, then set its
								// status to stopped
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!isMyPlaylist || !isCurrentItem)) {
									// Clears a playing or streaming mark left on a row that the
									// service is not currently playing from this list, for example
									// after the service moved to another track or another
									// playlist.
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									redraw = true;
								}
							}
							// If the item is the currently streaming / playing / paused item, give it the status
							if (isMyPlaylist && isCurrentItem) {
								// For the service's current item the live state overrides whatever
								// the cache held, whether or not the item had a cache entry. A
								// stopped current item is left unchanged and does not trigger a
								// redraw.
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									redraw = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									redraw = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service there is no current item, so only keep flags and
					// downloaded entries are reconciled, and nothing is queued for download.
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							CacheItem item;

							if (owner.audioCacheService.containsItem(url)) {
								// Is the item a keeper?
								item = owner.audioCacheService.getCacheItem(url);
								if (item.keep) {
									if (isCaching && owner.isCachedFilePresent(item.fileName)) {
										// A keeper whose file is still present needs no change, so
										// continue skips the redraw flag below.
										continue;
									}
									owner.audioCacheService.setItemKeep(url, false);
								}
								// Otherwise, if it was downloaded, keep it or reset its status
								else {
									// Without the service, entries in any state other than
									// DOWNLOADED are left untouched and cause no redraw.
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isCaching && owner.isCachedFilePresent(item.fileName)) {
										owner.audioCacheService.setItemKeep(url, true);
									} else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								// Reached only after a keep flag was cleared, or a downloaded
								// entry was promoted to a keeper or reset to NONE.
								redraw = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
			}

			// Autoboxed to a Boolean; onPostExecute unboxes it on the main thread.
			return redraw;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object object) {
			// Runs on the main thread after the walk. The whole adapter is refreshed because the
			// task does not record which rows changed, and a cancelled task refreshes nothing.
			Boolean doRedraw = (Boolean)object;

			if (!isCancelled() && doRedraw && (owner.recyclerView != null)) {
				RecyclerView.Adapter activityAdapter = owner.recyclerView.getAdapter();
				if (activityAdapter != null) {
					activityAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Represents a Cache Service broadcast receiver
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Represents an Audio Service broadcast receiver
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is dropped unless the service holds this activity's playlist, so
			// playback from another list never changes these controls.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
				String audioStateString = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
				intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for a name outside PlaybackState,
				// and NullPointerException when the state extra is missing.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(audioStateString);

				switch (playbackState) {
					// Preparing shows the service's now-playing text, shows Pause, stops the
					// paused blink with the time visible, and resets the seek bar and time text to
					// zero.
					case Preparing:
						// If there was an audio service, update the track title
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Then update the rest of the player UI
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						// On Stopped the title is blanked unless it already shows the no-track
						// string, which is left in place.
						resetTimeDisplay();
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// syncPlayerUi refreshes the time text and posts the progress updater,
						// which then keeps rescheduling itself while the service plays.
						syncPlayerUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// While paused, the blinker alternately hides and shows the time text; the
						// Preparing, Stopped and Playing branches stop it and make the view
						// visible again.
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}

				// recyclerView is not null-checked here; onCreate assigns it before onStart
				// registers this receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
				// The broadcast position drives both the seek bar and the formatted time text;
				// without a seek bar only the text changes.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
				}
				else {
					int progress = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(progress));
				}
			}
			else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText;

				nowPlayingText = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked when the service is stopped and the title shows
				// something other than the no-track string. A missing or empty text shows the
				// no-track string instead.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							(statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
				String errorMessage;

				errorMessage = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
				// A missing error message leaves the current title unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Represents a set ringtone service broadcast receiver
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's local broadcasts. LOADED installs the loaded list and writes
	 * it back, NOT_LOADED starts an expansion from the resource arrays, EXPANDED installs the
	 * expanded list and hides the spinner, and ERROR hides the spinner after a failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galravik.usaclassicrockradio.Radio97145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// one this activity held until now; a service that holds no playlist also counts.
				boolean useCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode autoRepeatMode;
				Playlist.ShuffleMode currentPlaybackOrder;
				Playlist unpackedPlaylist;

				SharedPreferences prefs = getAppPreferences();
				String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
				// With no preferences or no saved REPEAT_MODE the mode is OFF; a saved name that
				// is not a RepeatMode constant makes valueOf throw.
				autoRepeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				currentPlaybackOrder = getPlaybackOrder();

				// The manager hands the result over through its static getter rather than the
				// intent. A null means nothing usable was loaded, and the broadcast is ignored.
				unpackedPlaylist = Radio97145_PlaylistManager.getCurrentPlaylist();
				if (unpackedPlaylist != null) {
					playlist = unpackedPlaylist;
					// Every loaded playlist takes the saved repeat mode and the order from
					// getPlaybackOrder, whatever was stored in the file.
					playlist.repeatMode = autoRepeatMode;
					playlist.shuffleMode = currentPlaybackOrder;
				}
				else {
					return;
				}
				// Set the new list's playback state to the service's current playlist
				syncServicePlaylist(playlist);

				// Rebuilds the rows, saves the list back through the manager, and hands it to the
				// service when useCurrent holds; syncServicePlaylist has already done so whenever
				// the service was bound.
				refreshPlaylistView();
				savePlaylistFile();
				if (useCurrent) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}

				syncPlayerUi();

				// Restarts the paused blink, since the new list replaces the one whose state was
				// on screen.
				if (audioService != null && isCurrentPlaylistPlaying() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			else if ("com.galravik.usaclassicrockradio.Radio97145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the manager is asked to rebuild it from the
				// resource arrays; the reply comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.galravik.usaclassicrockradio.Radio97145.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Like the loaded case, this is evaluated against the list held before the swap
				// below.
				boolean playOnLoad = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode autoRepeatMode;
				Playlist.ShuffleMode currentPlaybackOrder;
				Playlist unpackedPlaylist;

				SharedPreferences prefs = getAppPreferences();
				String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
				autoRepeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				currentPlaybackOrder = getPlaybackOrder();

				unpackedPlaylist = Radio97145_PlaylistManager.getCurrentPlaylist();
				if (unpackedPlaylist != null) {
					playlist = unpackedPlaylist;
					playlist.repeatMode = autoRepeatMode;
					playlist.shuffleMode = currentPlaybackOrder;

					// Set the new list's playback state to the service's current playlist
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					if (playOnLoad) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when no expanded playlist was returned.
				hideRefreshAction();
			}
			else if ("com.galravik.usaclassicrockradio.Radio97145.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorText;

				errorText = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
				if (errorText != null) {
					// valueOf throws for a status name outside PlaylistStatus; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(errorText);

					//noinspection SwitchStatementWithTooFewBranches
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}

		/**
		 * Sync the audio service's playback state to the passed-in playlist and hand it to the service.
		 *
		 * @param refreshed Refreshed, if any, playlist returned via the playlist manager intent service.
		 */
		private void syncServicePlaylist(Playlist refreshed) {
			// Both callers assign playlist before calling, so the matches check below compares the
			// service's list with the refreshed one. When they do not match and are not even the
			// same playlist, the service keeps playing undisturbed. Otherwise the refreshed list
			// takes the service's current index and playback state and replaces the service's
			// list.
			if (audioService != null && refreshed != null) {
				Playlist originalPlaylist = audioService.getPlaylist();

				if (originalPlaylist != null) {
					Playlist.prepare();

					if (!originalPlaylist.matches((Object) playlist)) {
						// A completely different playlist is playing; leave the service alone
						if (!originalPlaylist.isSamePlaylist(refreshed)) {
							return;
						}
						// Sync the newly-refreshed playlist's track index to the one the service is playing
						int currentIndex = originalPlaylist.getCurrentIndex();
						// The service's own index is trusted only if it points at the item the
						// service reports as current. Otherwise that item is searched in the
						// refreshed list, first by item, then by uri. For example, with the old
						// index -1 and the current track at row 2 of the refreshed list,
						// currentIndex becomes 2; if neither search finds it, the result is -1.
						if (currentIndex == -1 || !AudioItem.areSame(originalPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
							AudioItem newItem = audioService.getCurrentItem();
							if (newItem != null) {
								currentIndex = refreshed.indexOf(newItem);
								if (currentIndex == -1) {
									currentIndex = refreshed.indexOfUri(newItem.uri);
								}
							}
							else {
								currentIndex = -1;
							}
						}
						// An index not valid for the refreshed list leaves its current index as it
						// was.
						if (refreshed.isValidIndex(currentIndex)) {
							refreshed.setCurrentIndex(currentIndex);
						}
					}
					// Copied whenever the service had a list, including when it already matched
					// the refreshed one.
					refreshed.playbackState = audioService.getState();
				}
				// Let the audio service know to play from the right place
				audioService.setPlaylist(refreshed);
				audioService.playerType = 3;
			}
		}
	}

	//===============================================================================================
	//== Create and initialize the class attributes
	//===============================================================================================

	/**
	 * Attributes for displaying track information in a dialog box
	 */
	private View trackInfoView;
	/**
	 * These strings are filled by fillTrackInfo or a metadata callback, read by onPrepareDialog
	 * for the track info dialog, and saved and restored across recreation under the TrackInfo
	 * keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Captured in onSaveInstanceState only while the info dialog is showing, reset to 0 by
	 * showTrackInfo, and applied after layout by onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Set when the info dialog is shown and cleared by its OK button or cancel; after recreation
	 * it also makes onCreate load the playlist with an age limit of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * For a live stream, dialog preparation fetches info only when the uri differs from this
	 * value; when it is equal, empty info is shown at once. The value is kept across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * The audio item whose information is being retrieved.
	 * @see #onCreateDialog(int)
	 * @see #onPrepareDialog(int, Dialog)
	 */
	AudioItem pendingAudioItem;

	/**
	 * The currently-running dialog task
	 */
	TrackInfoTask pendingTask;

	/**
	 * Attributes related to managing a playlist
	 */
	private Playlist playlist;
	/**
	 * True only on a fresh launch that did not come from a notification. Whichever of
	 * refreshPlaylistView or the audio connection first finds both a playlist and a service
	 * consumes it, starting row 0 if the service may be interrupted.
	 */
	private boolean autoPlayPending;
	/**
	 * Whether the resource arrays describe a playlist that the manager must expand. It decides
	 * whether onCreate loads through the manager, whether onStop saves, and whether onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	private boolean retainingConfig;

	/**
	 * Resource used to name the app in an otherwise empty share message
	 */
	int shareFooterId = -1;

	/**
	 * The list view contents
	 */
	protected RecyclerView recyclerView;
	/**
	 * Its first fully visible row is stored by saveListPosition and scrolled back to by
	 * restoreListPosition.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Attributes related to runtime permissions
	 */
	private int pendingPermissionType = -1;
	/**
	 * Holds the sound type 1, 2 or 3 (ringtone, notification, alarm, matching the context menu
	 * groups) and the row awaiting a permission. Both return to -1 once a request completes, is
	 * refused or is cancelled.
	 */
	private int pendingPermissionItemIndex = -1;

	/**
	 * Attributes related to the refresh action
	 */
	private boolean refreshSpinnerOn;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
	 * is expandable and is kept across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Null whenever the refresh item was removed or the menu is not built yet; showRefreshAction
	 * then records the request in refreshSpinnerOn instead.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Attributes related to playing net radio
	 */
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private SeekBar seekBar;
	/**
	 * Row to start automatically, read from the AutoPlayTrack intent extra; -1 means none, and it
	 * is reset to -1 once consumed.
	 */
	private int autoPlayTrack = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * The playback streaming mode
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * A single Toast is created lazily and reused by showToast, so successive messages update one
	 * toast instead of creating new ones.
	 */
	private Toast toast = null;

	/**
	 * Toolbar color attributes
	 */
	private int toolbarColor;
	/**
	 * Both colors are replaced by applyToolbarColor, which onCreate calls with -1 so that the
	 * theme supplies the value.
	 */
	private int toolbarCurrentColor = -536870913;
	private int toolbarColorAlt = -536870913;

	/**
	 * The pre-caching service
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Created and started each time the cache service connects, and cancelled and dropped in
	 * onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Various modes & states
	 */
	private boolean alarmEnabled = false;

	/**
	 * Set from bindService's return value in onStart and by the connection callbacks; onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheBound;

	/**
	 * Together with alarmEnabled these gate both the context menu entries and their handlers in
	 * onContextItemSelected; with these initial values only Track info and Share are offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on every blinker tick to alternate the time text's visibility.
	 */
	private boolean timeVisibleToggle = false;

	/**
	 * The audio service for playback
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is set while a bind is in flight, so onStart and playTrackAt do not bind
	 * twice; serviceBound is set once the connection arrives and cleared in onStop or on
	 * disconnect.
	 */
	private boolean serviceBinding = false, serviceBound = false;
	private static boolean initialized = true;

	CacheLoader cacheConnectionState;

	/**
	 * Broadcast receivers
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Obtained in onCreate, which always runs before onStart registers the receivers through it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Created on the main thread with the activity, so runnables posted to it from task callbacks
	 * run their dialog work there.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * The blinking text attributes
	 */
	private String statusText;
	/**
	 * Each tick flips the time text between visible and invisible, making it blink while playback
	 * is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeVisibleToggle ? View.VISIBLE : View.INVISIBLE);
				timeVisibleToggle = !timeVisibleToggle;
			}
		}
	});

	/**
	 * Updates the seek bar and the time display once a second while playing
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms only while the service is playing, so the chain
			// ends on its own after a pause or stop. The delay is posted through the seek bar when
			// one is known, otherwise through the time view. A position of -1 shows 0:00.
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	// Let the Parent Activity attribute be initialized once per session
	private static ParentChecker parentResolver = new ParentChecker();
	// end class attributes ---------------------------------------------------------------------------


	//===============================================================================================
	//=== Create the private class methods
	//===============================================================================================

	/**
	 * Resolve the share message for track information from the audio item.
	 * @param item
	 * @return
	 */
	private String buildTrackLabel(AudioItem item) {
		// Builds "title (album, artist, year)" from whichever parts are non-empty, then appends
		// the uri when it is shareable. For example, title "Song", no album, artist "Band" and
		// year "1975" give "Song (Band, 1975)". Without a title only the uri is used.
		String messageFormat, result, title, album, artist, year;

		result = "";
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				album = item.album;
				artist = item.artist;
				year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					messageFormat = title + " (";
					if (hasAlbum) {
						messageFormat += album;
						if (hasArtist) {
							messageFormat += ", " + artist;
						}
						if (hasYear) {
							messageFormat += ", " + year;
						}
					}
					else if (hasArtist) {
						messageFormat += artist;
						if (hasYear) {
							messageFormat += ", " + year;
						}
					}
					else if (hasYear) {
						messageFormat += year;
					}
					messageFormat += ")";
				}
				else {
					messageFormat = title;
				}
				if (item.hasShareableUri()) {
					if (messageFormat.length() > 0) {
						messageFormat += " ";
					}
					messageFormat += item.uri;
				}
				result = messageFormat;
			}
			else {
				if (item.uri != null && item.uri.length() > 0) {
					result = item.uri;
				}
			}
		}
		// Every path, including a null item or an empty label, goes through the listening_to
		// format, so the result always carries that string's text.
		return getString(R.string.listening_to, result);
	}

	/**
	 * Set a ringtone, notification or alarm sound once the storage permission is available.
	 */
	private void requestSoundSetting(int permissionType, int itemIndex) {
		// Stored first so that onRequestPermissionsResult and the dialog callbacks can finish the
		// job after the asynchronous request returns.
		pendingPermissionType = permissionType;
		pendingPermissionItemIndex = itemIndex;

		// Without storage permission the method stops here. If a rationale is due, a yes/no dialog
		// asks first; otherwise permission is requested at once, with the sound type as the
		// request code that onRequestPermissionsResult maps back.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									// pendingPermissionType is read when the button is clicked, so
									// it still holds the type stored above unless another request
									// replaced it.
									ActivityCompat.requestPermissions(Radio97145.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
								}
								else {
									pendingPermissionType = -1;
									pendingPermissionItemIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionType = -1;
								pendingPermissionItemIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
			return;
		}
		// With storage permission already granted, the sound is set at once: 1 ringtone, 2
		// notification, 3 alarm. Any other type does nothing, and the pending pair is cleared
		// either way.
		switch (permissionType) {
			case 1:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionItemIndex = -1;
	}

	/**
	 * Ask the user for permission to change system settings before setting a sound.
	 */
	private void requestWriteSettings(int permissionType, int itemIndex) {
		// Opens the system write-settings screen for this package with request code 50;
		// onActivityResult retries requestSoundSetting with the stored type and row once
		// canWriteSettings holds.
		pendingPermissionType = permissionType;
		pendingPermissionItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
							startActivityForResult(intent, 50);
						}
						else {
							pendingPermissionType = -1;
							pendingPermissionItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionItemIndex = -1;
					}
				});
	}

	/**
	 * Ask the playlist manager to load the saved playlist file.
	 */
	private void loadPlaylistFile(long maxAge) {
		// maxAge is the manager's age limit in milliseconds for the saved file. The request is
		// asynchronous, and the activity reacts to the manager's broadcasts in
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97145.PlaylistManager.action.LOAD",
				null, this, Radio97145_PlaylistManager.class);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Set the playback order and remember it in the preferences.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode playbackOrder, String message) {
		// Applies the order to both this activity's list and the service's list, which need not be
		// the same object, then persists it as PLAYLIST_MODE, the key getPlaybackOrder reads
		// first; commit writes synchronously.
		Playlist serviceList;

		if (playlist != null) {
			playlist.shuffleMode = playbackOrder;
		}
		serviceList = audioService == null ? null : audioService.getPlaylist();
		if (serviceList != null) {
			serviceList.shuffleMode = playbackOrder;
		}
		SharedPreferences.Editor editor;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			editor = prefs.edit();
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
	 * Set the repeat mode and remember it in the preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode through its setter, and the local list through its field.
		// REPEAT_MODE is what PlaylistManagerReceiver applies to every loaded or expanded list.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences.Editor editor;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			editor = prefs.edit();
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
	 * Fill the track information attributes from the audio item and its stream metadata.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo metaData) {
		String shoutcastInfo;

		// TrackInfo.empty() is compared by identity. Only the empty() instance, or null,
		// takes the no-metadata branch.
		if (metaData != null && metaData != TrackInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			// The song title follows the title after two line separators.
			trackInfoTitle = metaData.getSongTitle().length() > 0 ?
					item.title + lineSeparator + lineSeparator + metaData.getSongTitle() : item.title;

			// A non-zero status reads as online. The listener counts, peak, maximum and bitrate
			// are each formatted by their own string resource and joined with line separators.
			shoutcastInfo = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners)
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, metaData.peakListeners)
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, metaData.maxListeners)
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, metaData.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are cleared on this path, so onPrepareDialog hides those rows for
		// info filled here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Display a simple yes/no dialog for user input on a permission request.
	 * @param message
	 * @param listener
	 * @param cancelListener
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart through its which argument; the
		// cancel listener covers dismissing with the back button.
		android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

		alertDialogBuilder.setMessage(message)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * If the parameter is true and this playlist is the service's, hide the Play button and show the
	 * Pause button; otherwise, do vice versa.
	 * @param playing
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Forced to false unless the service holds this playlist, so playback from another list
		// shows Play here. The buttons are looked up lazily in case they were not found earlier.
		playing = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Whether the named file is present in the audio cache.
	 */
	private boolean isCachedFilePresent(String fileName) {
		// False without the cache service or with a null or empty name; otherwise checks for the
		// file in the service's cache directory. Called from the background sync task.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Whether the url is not the last one whose HTML info page could not be read.
	 */
	private boolean differsFromLastBadHtml(String url) {
		// True for any non-null url that is not equal to lastBadHtml; while lastBadHtml is null,
		// every non-null url differs.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Display track information
	 * @param item
	 * @param metaData
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo metaData) {
		// Pending state is cleared at once, then the dialog swap is posted to the handler's
		// thread. The progress dialog (id 3) is removed before the info dialog (id 2) is filled
		// and shown, with its scroll reset to the top.
		pendingTask = null;
		pendingAudioItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metaData);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Display a message to the user
	 * @param message
	 */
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
	 * Color the playback controls with either the given color or the activity's toolbar_theme
	 * primary color.
	 */
	private void applyToolbarColor(int color) {
		// A color of -1 means take the text color of the theme's toolbar style; if the theme has
		// no toolbar_theme, the current color stays as it was. The alternate color starts as the
		// current one and is replaced by the theme's accent when the theme resolves. The chosen
		// color then tints the play, pause and stop icons and the title and time texts.
		if (color == -1) {
			int themeId, primaryColor;

			themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this,
						themeId));
				toolbarCurrentColor = primaryColor;
			}
		}
		else {
			toolbarCurrentColor = color;
		}

		// Acquire an alternate color derived from the toolbar's theme
		toolbarColorAlt = toolbarCurrentColor;
		int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarColorAlt = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, themeId),
					toolbarCurrentColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(toolbarCurrentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(toolbarCurrentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tview = (TextView) findViewById(R.id.track_title);
		if (tview != null) {
			tview.setTextColor(toolbarCurrentColor);
		}
		tview = (TextView) findViewById(R.id.time_current);
		if (tview != null) {
			tview.setTextColor(toolbarCurrentColor);
		}
		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(toolbarCurrentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Do the work of the Set ... sound context menu
	 */
	private void setItemAsSound(int index, int soundType) {
		Playlist currentPlaylist;
		AudioItem currentItem;

		// Checked in order: external storage mounted, a playlist, a valid row with an item, not a
		// live stream, and telephony unless the type is not a ringtone. Each failure shows its own
		// toast. For example, an alarm sound on a device without a phone passes, but a ringtone
		// there gets the Wi-Fi message.
		if (isExternalStorageMounted()) {
			currentPlaylist = playlist;
			if (currentPlaylist != null) {
				currentItem = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;
				if (currentItem != null) {
					if (!currentItem.type.isLiveStream()) {
						if (hasTelephony() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
							// The item, the playlist's folder and the RingtoneManager type travel
							// to SetRingtoneService, whose results come back as broadcasts to
							// SetRingtoneReceiver.
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

							ringtoneIntent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", currentItem);
							ringtoneIntent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							ringtoneIntent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(ringtoneIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String message) {
		// The view is looked up lazily because it may not have been found yet.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(message);
		}
	}

	/**
	 * Start playing the track at the index through the audio service.
	 */
	private void playTrackAt(int index) {
		// Moves this playlist's current index first, then takes the item from the adapter. Nothing
		// is sent without that item or without the service. recyclerView is dereferenced without a
		// null check, so this relies on onCreate having set it.
		Intent startIntent;
		AudioItem indexItem = null;
		PlaylistAdapter adapter;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		indexItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (indexItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Autoplay is switched off and the row travels as the TRACK_INDEX extra of the
			// service's play action.
			audioService.setAutoPlay(false);
			startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", index);
			startService(startIntent);
			// Clearing the cached view makes syncPlayerUi, which sets the title only while this is
			// null, show the service's now-playing text again.
			trackTitleView = null;
			// If the service is not bound yet, the same intent is used to bind and the UI is
			// synced on connection; otherwise it is synced now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				syncPlayerUi();
			}
		}
	}

	private void setTrackTitle(String message) {
		// statusText is kept even without a view, because the Stopped and now-playing checks
		// compare against it and onSaveInstanceState stores it.
		statusText = message;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * Returns a localized name of the sound type.  Can be used as, e.g., To set as ...
	 *
	 * @param audioManagerRingtoneKind
	 *
	 * @return
	 */
	private String getSoundTypeName(int audioManagerRingtoneKind) {
		int stringId;

		// Only the three RingtoneManager types used in this class are accepted; any other value
		// throws IllegalArgumentException.
		switch (audioManagerRingtoneKind) {
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + audioManagerRingtoneKind);
		}
		return getString(stringId);
	}
	// end get localized type name --------------------------------------------------------------------


	/**
	 * Call the activity's playlist expander service.
	 */
	private void expandPlaylist() {
		// A list built by an expander with the folder, the current order, repeat OFF and this
		// class's name as id goes into the manager through its static setter. The intent names the
		// four resource arrays, the file name and a save-after-expanding flag. The result returns
		// as PLAYLIST_EXPANDED, where the saved repeat mode is applied.
		Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97145.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio97145_PlaylistManager.class);
		Playlist.PlaylistExpander expander;

		expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_FOLDER_NAME;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio97145_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97145_track_files);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97145_track_titles);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97145_track_descriptions);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97145_track_types);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Display the spinner to provide a visual indication to the user
		showRefreshAction();
	}
	// end expand playlist ----------------------------------------------------------------------------

	/**
	 * Show the playlist in the list view and auto play a track if one is pending.
	 */
	private void refreshPlaylistView() {
		PlaylistAdapter adapter;

		// Without a RecyclerView nothing is shown or played. The adapter is created once and later
		// only given the new list, after which the saved scroll position is restored.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, Radio97145.this, this, playlist, R.layout.audio_list_row_radio97145);
			recyclerView.setAdapter(adapter);
		}
		else {
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// An explicit autoPlayTrack wins over autoPlayPending. For example, with the service
			// paused on another list and autoPlayTrack 2, row 2 starts; paused on this list,
			// nothing starts, but autoPlayTrack is still reset to -1.
			if (autoPlayTrack >= 0) {
				boolean playOnLoad = playlist.isSamePlaylist(audioService.getPlaylist());

				// Plays only if the service is stopped, or paused on a different playlist. A paused
				// session on this playlist is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !playOnLoad)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a pending autoplay the method returns here, leaving autoPlayPending
				// false.
				if (!autoPlayPending) {
					return;
				}
				boolean playOnLoad = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playOnLoad)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Return an Android app preferences object.
	 *
	 * @return
	 */
	private SharedPreferences getAppPreferences() {
		// A named preferences file holds REPEAT_MODE and PLAYLIST_MODE. The list position uses
		// getPreferences instead, which is a file private to this activity.
		return getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved preference wins; otherwise the current playlist's mode is used, then the service's
	 * mode, then SEQUENTIAL. A saved name outside ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode order;
		SharedPreferences prefs = getAppPreferences();
		String savedOrder = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;

		order = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			}
			else if (audioService != null) {
				order = audioService.getShuffleMode();
			}
			else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	private void restoreListPosition() {
		// Defaults to row 0 when nothing was saved; the scroll is skipped without a layout
		// manager.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int listIndex = 0;
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		SharedPreferences.Editor editor;
		SharedPreferences prefs;
		int listIndex = 0;

		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
			// that is stored as 0. The playback state name and current index are stored with it;
			// nothing is saved without a layout manager.
			int flpCVIP = layoutManager.findFirstCompletelyVisibleItemPosition();

			listIndex = (flpCVIP == -1) ? 0 : flpCVIP;

			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds the same playlist, in any playback state, including
		// paused or stopped.
		return ((audioService != null) && (playlist != null)) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings permission, so this is always true
		// there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void resetTimeDisplay() {
		// The seek bar is looked up lazily, and then both it and the time text are reset to zero.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony; only a phone type of NONE counts as no
		// phone.
		TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tMgr == null) || (tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		// Returns whether the external storage is mounted or not.
		//
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	// end checks on availability of external storage -------------------------------------------------


	private void showRefreshAction() {
		// Without the menu item yet, the request is remembered in refreshSpinnerOn, and
		// onCreateOptionsMenu shows the spinner once the item exists; the flag is also saved
		// across recreation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinnerOn = false;
		}
		else {
			// Show it as soon as the menu item exists
			refreshSpinnerOn = true;
		}
	}

	private void hideRefreshAction() {
		// Collapsing the action view hides the spinner, and the deferred request is dropped.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinnerOn = false;
	}

	/**
	 * Display track and status information.
	 */
	private void syncPlayerUi() {
		String positionText;
		int position;

		// Nothing changes unless the service holds this playlist. With a track, the title is
		// filled only when no title view is cached, the position is shown, and the progress
		// updater is posted while playing; without a track the time reads 0:00.
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				position = audioService.getPosition();
				positionText = position != -1 ? TimeFormatter.format(position) : "0:00";
				setTimeText(positionText);
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	// end sync playlist UI ---------------------------------------------------------------------------


	/**
	 * Save the playlist to file so we can load it quickly in the future.
	 */
	private void savePlaylistFile() {
		// The list travels through the manager's static setter, so it is set before startService;
		// the intent only names the file to write.
		Intent serviceIntent;

		serviceIntent = new Intent("com.galravik.usaclassicrockradio.Radio97145.PlaylistManager.action.SAVE",
				null, this, Radio97145_PlaylistManager.class);
		serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Radio97145_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	// end save playlist ------------------------------------------------------------------------------


	//===============================================================================================
	//== View.OnClickListener methods
	//===============================================================================================

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Play hands this playlist to the service and starts it at the list's current index,
			// or at 0 without a list.
			if (id == R.id.play) {
				Intent startIntent;

				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
					startService(startIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				Intent pauseIntent;
				if (audioService != null) {
					pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				Intent stopIntent;
				if (audioService != null) {
					stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// When the service holds this list, Previous and Next go to the service; otherwise
				// they move this list's own index and redraw the rows, without playing anything.
				if (isCurrentPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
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
				if (isCurrentPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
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
				// Toggles between SEQUENTIAL and SHUFFLE based on getPlaybackOrder, and a toast
				// states the new order.
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; without a
				// playlist the cycle starts from OFF.
				Playlist.RepeatMode current = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (current) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	// end OnClickListener ----------------------------------------------------------------------------


	//===============================================================================================
	//== PlaylistAdapter listener methods
	//===============================================================================================

	/**
	 * Called when an item in the list is clicked: play it.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	// end item click ---------------------------------------------------------------------------------

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		AudioItem audioItem;

		// The menu group id carries the action and the item id carries the row, which
		// onContextItemSelected reads back: group 6 track info, 1 ringtone, 2 notification, 3
		// alarm, 4 share.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				contextMenu.add(1, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(2, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}
	// end context menu handling ----------------------------------------------------------------------


	//===============================================================================================
	//== Basic activity lifecycle overridden methods and declarations
	//===============================================================================================

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio97145_activity_title);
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
		// The activity classes listed in the string array resource are returned to the base
		// activity for its parent checks.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	// end parent checks ------------------------------------------------------------------------------


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	// end toolbar support ----------------------------------------------------------------------------

	/**
	 * Handles the return from the write settings screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettings. When the permission was granted,
		// the pending request is retried, this time reaching the storage permission step;
		// otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) &&
						(pendingPermissionItemIndex != -1)) {
					requestSoundSetting(pendingPermissionType, pendingPermissionItemIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	// end permissions request handler ----------------------------------------------------------------

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// An item id of -1 carries no row, so such items go straight to the base class.
		int itemId = menuItem.getItemId();

		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();

		// Track info stores the row's item and shows the progress dialog; onPrepareDialog then
		// starts the fetch for that item.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingAudioItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1:
				// Each sound group first makes sure system settings may be written, then goes
				// through the storage permission step in requestSoundSetting.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSoundSetting(1, itemId);
					}
					else {
						requestWriteSettings(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSoundSetting(2, itemId);
					}
					else {
						requestWriteSettings(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSoundSetting(3, itemId);
					}
					else {
						requestWriteSettings(3, itemId);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String label = buildTrackLabel(audioItem);
							// A label is always non-empty, because buildTrackLabel formats
							// listening_to; the station-name fallback covers an empty result.
							String shareText = label.length() == 0
									? getString(R.string.listening_to, StationNames.getName(this, shareFooterId)) : label;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				// Download the item and play it once it's downloaded
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Separate codes from IdGenerator keep the two PendingIntents distinct,
						// because PendingIntent.getService returns an existing one when both the
						// intent and the request code are equal, whatever the extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY",
								null, this, AudioService.class);

						playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio97145_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
						}
						Intent loadIntent = Radio97145_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
						// The manager's load request rides inside the play intent as a
						// PendingIntent, alongside the playlist id and the manager's action
						// prefix.
						playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoPlayIntent != null) {
							// A bound cache service is called directly; otherwise the cache
							// service is started with a DOWNLOAD intent carrying the uri, the
							// autoplay flag and the play PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download the item
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Downloads go to the bound cache service when there is one, or to a
						// started one with autoplay off.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop apply only when the row is the service's current item in this
				// same playlist; other rows are ignored.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;

					// On the current row playback is stopped first. Either way the row's cache
					// order is set to 0 when the cache service is bound, and the rows are redrawn
					// only if something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemOrder(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemOrder(playlist.getUri(itemId), 0);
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
			case 19:
				// Delete the downloaded file
				if (playlist != null) {
					// Deletes the cached file through the bound service, or by starting the cache
					// service with a DELETE intent.
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else {
							audioCacheService.deleteCached(audioItem.uri);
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
	 * Called when the activity is first created.
	 *
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ViewStub viewStub;

		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio97145_activity_title);

		//===== playback controls ======================================================================
		viewStub = (ViewStub)findViewById(R.id.music_controls);
		// The controls stub is inflated into the radio controls layout and hidden if inflation
		// yields no view.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Let's create a listener for our controls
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
		// end playback controls setup --------------------------------------------------------------------

		//===== playlist ===============================================================================
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView is not null-checked, so the layout must contain the recycler view; later
		// handlers rely on it too.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// end playlist ----------------------------------------------------------------------------------

		if (shareFooterId == -1) {
			shareFooterId = StationNames.getStationId(this);
		}

		// Whether track info is being shown or retrieved
		boolean refreshPlaylist;

		if (savedInstanceState != null) {
			// refreshPlaylist becomes true when the info dialog was showing or a track info fetch
			// was pending, which forces the playlist load below to ignore the saved file's age.
			refreshPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = refreshPlaylist;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				refreshPlaylist = true;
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
				setTrackTitle(statusText);
			}

			refreshSpinnerOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			refreshPlaylist = false;
		}

		Intent intent = getIntent();
		boolean arrivedFromNotification;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			arrivedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			arrivedFromNotification = false;
		}
		// Only a fresh launch not opened from a notification may autoplay row 0; a saved state or
		// the fromNotification extra turns it off.
		autoPlayPending = savedInstanceState == null && !arrivedFromNotification;

		// While the manager is busy, no new request is sent; a fresh launch only recomputes
		// expandability, and the spinner is shown if an expansion is running.
		if (!Radio97145_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio97145_track_types, R.array.Radio97145_track_files);
			if (playlistExpandable) {
				// For example, a normal launch passes 86,400,000 ms as the limit, while recreation
				// with the info dialog showing passes 0.
				long staleAfter = !showingTrackInfo && !refreshPlaylist ? PLAYLIST_STALE_TIME : 0L;

				needRefreshAction = true;
				loadPlaylistFile(staleAfter);
			}
			else {
				// A list that needs no expansion is built straight from the resource arrays and
				// shown without the manager.
				Playlist.PlaylistExpander expander;

				expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_FOLDER_NAME;
				expander = expander.fromResources(this, R.array.Radio97145_track_files,
						R.array.Radio97145_track_titles, R.array.Radio97145_track_descriptions,
						R.array.Radio97145_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaybackOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio97145_track_types, R.array.Radio97145_track_files);
			}
			if (Radio97145_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Turn on volume slider controls for media
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The default display's rotation is stored when the system returns a display.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarColor(-1);
	}
	// end initialization ---------------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info box, whose rows onPrepareDialog fills; dialog 3 is the
		// indeterminate progress box shown while info is fetched.
		Dialog result;
		ProgressDialog progressDialog;

		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			break;
			case 3: {
				progressDialog = new ProgressDialog(this);

				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling only acts while a task is running. removeDialog discards the
						// instance, so the next showDialog(3) builds and prepares a fresh one.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
			default:
				result = super.onCreateDialog(id);
		}
		return result;
	}
	// end create dialog ------------------------------------------------------------------------------

	/**
	 * Display the top options menu.
	 *
	 * @param menu The options menu in which you place your items.
	 *
	 * @return
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With sharing enabled, the share item is always shown as an action with the share icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for an expandable playlist, and a spinner requested before
		// the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerOn) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean retVal = super.onCreateOptionsMenu(inflater, menu, false);
		return retVal;
	}
	// end options menu -------------------------------------------------------------------------------

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running info task is cancelled and the pending item and service reference are dropped
		// before the base class tears down.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * This method is called whenever an item in the options menu is selected.
	 *
	 * @param item The menu item that was selected.
	 *
	 * @return boolean Return false to allow normal menu processing to
	 * proceed, true to consume it here.
	 *
	 * @see #onCreateOptionsMenu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId;
		boolean handled = false;
		Playlist.ShuffleMode order;
		Playlist.RepeatMode mode;

		itemId = item.getItemId();
		// The shuffle items leave handled false, so they also reach the base class; the repeat
		// items count as handled only with a playlist.
		if (itemId == R.id.shuffle_mode_on) {
			order = Playlist.ShuffleMode.SHUFFLE;
			setPlaybackOrder(order, null);
		}
		else if (itemId == R.id.shuffle_mode_off) {
			order = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaybackOrder(order, null);
		}
		else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
				handled = true;
			}
		}
		else if (itemId == R.id.refresh) {
			// The scroll position is saved first, so that the rebuilt list can restore it after
			// expansion.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (itemId == R.id.share) {
			String trackMessage = "";
			AudioItem audioItem;

			// The message uses the service's now-playing text when it is set and is not the
			// no-track string, plus a shareable uri. Without a service track, the current row's
			// label is used; with neither, the station name is used.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track))) {
					trackMessage = getString(R.string.listening_to, nowPlayingText);
				}
				audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.hasShareableUri()) {
					if (trackMessage.length() > 0) {
						trackMessage += " ";
					}
					trackMessage += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				audioItem = playlist.getCurrentItem();
				trackMessage = buildTrackLabel(audioItem);
			}

			String shareText = (trackMessage.length() == 0) ?
					getString(R.string.listening_to, StationNames.getName(this, shareFooterId))
					: trackMessage;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
		}
		else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this,
						audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
		}
		return (handled || super.onOptionsItemSelected(item));
	}
	// end options menu ------------------------------------------------------------------------------

	@Override
	public void onPause() {
		// Runs on every pause, so the scroll position and playback state are stored even when the
		// activity is about to be destroyed.
		super.onPause();

		// Save the scroll position in shared preferences
		saveListPosition();

		retainingConfig = false;
	}
	// end pause --------------------------------------------------------------------------------------

	/**
	 * Callback prior to showing the dialog object.
	 *
	 * @param id
	 * @param dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView;
				View line, labelView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(
							(trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				labelView = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section shows its heading, divider line and text together when the text is
				// non-empty, and hides all three otherwise. The artist, album and year sections
				// follow the same pattern.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the previous scroll position once the layout is done
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so that the scroll happens after the text has been laid out;
							// scrolling earlier would be limited to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts a fetch for pendingAudioItem. The stream listener calls
			// showTrackInfo and the tag listener fills the fields itself; either replaces this
			// dialog with dialog 2.
			final AudioItem item = pendingAudioItem;

			if (item != null) {
				// Live streams are fetched only when their uri differs from lastBadHtml; otherwise
				// empty info is shown at once.
				if (item.type.isLiveStream()) {
					if (differsFromLastBadHtml(item.uri)) {
						pendingAudioItem = item;
						StreamInfoTask2.AudioFocusListener callback = new Radio97145$15(this, item);
						StreamInfoTask2 task = new StreamInfoTask2(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo.empty());
					return;
				}

				pendingAudioItem = item;
				MetadataCallback callback = new Radio97145$16(this, item);

				// Assets are opened from the playlist folder when one is set; for example, folder
				// "music" and uri "a.mp3" give "music/a.mp3".
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					pendingTask = task;
					try {
						String fileName = item.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					}
					catch (IOException ioe) {
						// When the asset cannot be opened, the pending state is cleared and the
						// posted callback handles the outcome for this item.
						ioe.printStackTrace();
						pendingTask = null;
						pendingAudioItem = null;
						if (handler != null) {
							handler.post(new Radio97145$17(this, item));
						}
					}
					return;
				}

				// Any other item has its info fetched from its uri.
				StreamInfoTask task = new StreamInfoTask(callback);
				pendingTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, for example after recreation without one, the progress dialog
			// is dismissed and a toast says the info could not be had.
			if (handler != null) {
				handler.post(new Radio97145$18(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request codes equal the sound types 1 to 3 passed by requestSoundSetting, and only
		// the first result is checked. The pending pair is cleared afterwards for every code,
		// including those passed to the base class.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingPermissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingPermissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingPermissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable list is revisited. EXPANDED status repeats the expansion, SAVED
		// reloads the file with the one-day limit, and any other status leaves the current list in
		// place.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus readStatus = Radio97145_PlaylistManager.readStatus(this);

			if (readStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (readStatus == PlaylistStatus.SAVED) {
				loadPlaylistFile(PLAYLIST_STALE_TIME);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	// end restore instance state ---------------------------------------------------------------------

	@Override
	public void onResume() {
		super.onResume();
	}
	// end resume -------------------------------------------------------------------------------------

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set before a configuration change hands over the retained instance, and cleared again in
		// onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	// end custom non-configuration instance ----------------------------------------------------------

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Every key written here must match what onCreate reads back. The scroll offset is
		// captured only while the info dialog is showing.
		super.onSaveInstanceState(outState);

		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerOn);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	// end save instance state ------------------------------------------------------------------------

	/**
	 * Bind to the audio service and register the broadcast receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Intent startIntent;

		// The player type is re-read on each start, so a changed preference applies after
		// returning to the activity.
		streamType = PodcastPreferences.getPlayerType(this);

		// Start the audio service for web or local playback
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			startIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null,
					Radio97145.this, AudioService.class);
			startIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, and onStop nulls it
		// after unregistering, so a receiver is never registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter;

			// Register the local runtime broadcast receiver
			filter = new IntentFilter(
					"com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
			filter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter;

			// Register the local runtime broadcast receiver
			filter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter;

			// Register the local runtime broadcast receiver
			filter = new IntentFilter("com.galravik.usaclassicrockradio.Radio97145.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.usaclassicrockradio.Radio97145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.usaclassicrockradio.Radio97145.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.usaclassicrockradio.Radio97145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.usaclassicrockradio.Radio97145.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Make sure the playback controls are current
		syncPlayerUi();
	}
	// end start --------------------------------------------------------------------------------------

	/**
	 * Save the playlist, unbind from the audio service and unregister the broadcast receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The list is saved only when it is expandable and the manager is not already saving or
		// expanding.
		if (playlistExpandable && !Radio97145_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		// The sync task is cancelled before unbinding, because it reads the cache service
		// reference from its background thread.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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

		// The cached title view and seek bar are dropped, so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * The connection to the pre-caching service. Once connected, the rows' cache entries are
	 * brought in line with the files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder's serviceRef supplies the service instance. The cache file is set and
			// merged before the sync task is created, so the task runs after both calls.
			audioCacheService = (AudioCacheService)(((ServiceBinder)service).serviceRef.get());
			cacheBound = true;

			audioCacheService.setCurrentFile(CACHED_FILES_FILE_NAME);
			audioCacheService.mergeAndDelete("Radio97145_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Radio97145.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flags are cleared; audioCacheService keeps its last reference.
			cacheBound = false;
			cacheConnectionState = null;
		}
	};

	/**
	 * Perform actions required after connecting to the audio service.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Playlist loadedPlaylist;

			// On connection, the UI is synced and the paused blink restarted. When the service
			// already holds a non-empty copy of this playlist, the activity adopts it; when the
			// service holds none or an empty list, it gets this one. A different non-empty list is
			// left alone.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			syncPlayerUi();

			// Blink the time display while paused
			if ((audioService != null) && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				loadedPlaylist = audioService.getPlaylist();
				if ((loadedPlaylist != null) && (loadedPlaylist.size() != 0)) {
					// If the audio service already has this playlist, use its copy
					if (playlist.isSamePlaylist(loadedPlaylist)) {
						playlist = loadedPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(loadedPlaylist);
						}
					}
				}
				else {
					// Let the audio service know to play from the right place
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Plays only if the service is stopped, or paused on a different playlist.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(loadedPlaylist));

				// If told to automatically play a track, do so
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (mayAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};
	// end service connections --------------------------------------------------------------------------

	/**
	 * Color the playback controls once the toolbar swatch is known.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int backgroundColor) {
		LinearLayout layout;

		// A primary color of -1 leaves the controls' background unchanged, and a background color
		// of -1 makes applyToolbarColor fall back to the theme.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(backgroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Gives the base activity the layout containing the controls stub, the recycler view and
		// the ad container that onCreate looks up.
		setContentView(R.layout.audio_main);
	}
}
