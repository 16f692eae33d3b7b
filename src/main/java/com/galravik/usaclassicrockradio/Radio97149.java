/*
 * Runs one radio station's playlist screen: a RecyclerView of tracks plus play, pause, stop,
 * previous and next controls that drive a bound AudioService, with AudioCacheService binding for
 * download and cache state. The playlist is either built directly from the track resource arrays
 * or, when those need expanding, loaded or expanded by the Radio97149_PlaylistManager service,
 * which reports back through local broadcasts handled by PlaylistManagerReceiver. The `playlist`
 * field and the `audioService` reference are the shared state that nearly every handler consults.
 * onStart binds both services and registers the three receivers, and onStop saves the playlist,
 * unbinds and unregisters, so UI updates from the services arrive only between those two calls.
 * Track details are fetched in a background task behind a progress dialog and shown in a dialog
 * whose contents survive recreation through the saved instance state.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.galravik.usaclassicrockradio.AudioService.PlaybackState;
import com.galravik.usaclassicrockradio.Playlist.RepeatMode;
import com.galravik.usaclassicrockradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as both row-click and context-menu
 * listener for PlaylistAdapter, so all three roles resolve to methods on this activity and share
 * its playlist and service references.
 */
public class Radio97149 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
		{
	/**
	 * Set from the cache binder in cacheConnection and left null until that connection arrives, so
	 * every use checks it or falls back to sending an intent to AudioCacheService instead.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Despite sharing its name with Context.bindService, this is a flag: true once the cache bind
	 * call in onStart returns true or the connection arrives, and cleared on disconnect or after
	 * unbinding in onStop, so the cache service is never bound twice.
	 */
	private boolean bindService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * This flag and the trackInfo* fields below hold the contents of the track info dialog;
	 * onSaveInstanceState writes them and onCreate reads them back, so the dialog can be rebuilt
	 * with the same text after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; set before the progress dialog is shown and cleared by
	 * showTrackInfo or by cancelling. A non-null value in the saved state makes onCreate treat the
	 * start as restoring.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	private static boolean enabled = true;

	/**
	 * Compared against a URI in hasNewBadHtml and carried through the saved instance state;
	 * volatile makes a write on one thread visible to reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * Static, so a single checker is shared by all instances of this activity; isParentReachable
	 * passes it the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * True when the track resources must be expanded by the playlist manager service instead of
	 * being built in place; it also decides whether onStop saves and onRestart reloads the
	 * playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only for a first start that did not come from the notification; consumed
	 * once, either in refreshPlaylistView or in onServiceConnected, whichever runs with a
	 * connected service.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true when the activity hands over a non-configuration instance and reset to false in
	 * onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView   recyclerView;
	protected LinearLayoutManager layoutManager;

	private String statusText;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the Refresh menu item existed;
	 * onCreateOptionsMenu replays it, and the flag is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the Refresh action stays in the options menu; onCreateOptionsMenu removes the item
	 * when this is false.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private CacheLoader cacheLoader;
	private SeekBar seekBar;
	private TextView timeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means not resolved yet; onCreate fills it from StationNames.getStationId.
	 */
	int appColor = -1;
	private int toolbarColor;
	/**
	 * Both stay -1 when no ringtone, notification or alarm request is in progress; they carry the
	 * request type and row across the permission dialog and its callback.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is created lazily and reused: each showToast call only changes its text and shows
	 * it again, rather than building a new toast per message.
	 */
	private Toast toast = null;

	/**
	 * Start as the same 0xDF-alpha white and are replaced by applyToolbarColors once the theme or
	 * toolbar swatch supplies real colors.
	 */
	private int textColor = 0xDFFFFFFF;
	private int highlightColor = 0xDFFFFFFF;

	/**
	 * serviceBound is set by the connection callback, while binding is set as soon as a bind is
	 * requested; onStart checks both so a second onStart before the callback arrives does not bind
	 * again.
	 */
	private boolean serviceBound = false;
	private boolean binding = false;

	/**
	 * These flags only gate which context menu entries are offered and acted on; as initialised,
	 * the ringtone, notification and alarm entries stay hidden and Share is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionShown = true;

	/**
	 * Toggled by each blink tick; it starts false, so the first tick hides the time text and the
	 * second shows it again.
	 */
	private boolean blinkOn = false;

	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread; showTrackInfo and the info dialog use it to move work there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Recorded once in onCreate from the default display.
	 */
	private int displayRotation = -1;

	/**
	 * Row to autoplay from the "AutoPlayTrack" launch extra, -1 when none; cleared after its
	 * single use.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Bridges the AudioService binding into this activity; the service instance is read through
	 * the binder's serviceRef and may come back null, which is why each step below checks
	 * audioService again.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Runs first so title, time and buttons reflect whatever the service is already doing
			// before any playlist handover changes it.
			updateNowPlayingUi();

			// A service already paused on this playlist restarts the time-text blinking that a
			// paused state shows.
			if ((audioService != null)
					&& isOurPlaylistActive()
					&& (audioService.getState() == PlaybackState.Paused)) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}

			// Reconciles the two playlists: an empty service receives ours, while a service
			// already holding the same playlist keeps its instance and the activity and adapter
			// adopt it, so the current index and play state are shared rather than duplicated.
			if (playlist != null) {
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();

					if ((p == null) || (p.size() == 0)) {
						audioService.setPlaylist(playlist);
						// Each handover in this class sets player type 3 and turns service
						// autoplay off, so playback starts only from explicit play requests sent
						// here.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else {
						if (playlist.isSamePlaylist(p)) {
							playlist = p;

							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(p);
							}
						}
					}

					// autoPlayIndex (from the "AutoPlayTrack" extra) wins over autoPlayPending.
					// Both are cleared afterwards so autoplay happens at most once, even if the
					// service reconnects. Autoplay starts only when the service is stopped, or paused
					// on a different playlist.
					boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(p));
					if (autoPlayIndex >= 0) {
						if (mayAutoPlay) {
							playTrack(autoPlayIndex);
						}
						autoPlayIndex = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						if (mayAutoPlay) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference is kept, and the null checks
			// elsewhere still guard against a service that never connected.
			serviceBound = false;
		}
	};

	private AudioService audioService;

	/**
	 * On connection, the cache service is pointed at the shared cache file, the station's own
	 * cache file is merged into it and removed, and only then is CacheSyncTask started, so the
	 * sync sees the merged entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			bindService = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio97149_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			bindService = false;
			// Dropping the loader here means nothing keeps using cache data from a service that is
			// gone.
			cacheLoader = null;
		}
	};

	// Blinks the time text while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Only flips visibility; the BlinkTimer decides the interval, and a null timeText (not
			// yet looked up) simply skips the tick.
			if (timeText != null) {
				if (blinkOn) {
					timeText.setVisibility(View.VISIBLE);
				} else {
					timeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Builds the share text for one item. A non-empty title gets a parenthesised suffix from
	 * whichever of album, artist and year are non-empty, plus the URI when the item reports a
	 * shareable one. With no title, the URI or an empty string is used and no suffix is added. The
	 * result is always passed through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			nowPlaying = item.title;

			if ((nowPlaying == null) || (nowPlaying.length() <= 0)) {
				nowPlaying = item.uri;
				if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
					nowPlaying = item.uri;
				} else {
					nowPlaying = "";
				}
			} else {
				// Example: title "Song", album "Live", no artist, year "1999" gives "Song (Live,
				// 1999)"; with only an artist "Band" it gives "Song (Band)".
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean album1 = (album != null) && (album.length() > 0);
				boolean artist1 = (artist != null) && (artist.length() > 0);
				boolean year1 = (year != null) && (year.length() > 0);

				if (album1 || artist1 || year1) {
					nowPlaying += " (";

					if (album1) {
						nowPlaying += album;
						if (artist1) {
							nowPlaying += ", " + artist;
						}
						if (year1) {
							nowPlaying += ", " + year;
						}
					} else if (artist1) {
						nowPlaying += artist;
						if (year1) {
							nowPlaying += ", " + year;
						}
					} else if (year1) {
						nowPlaying += year;
					}

					nowPlaying += ")";
				}

				// Separated from the title text by one space, and added even when no album, artist
				// or year was found.
				if (item.hasShareableUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}

					nowPlaying += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Starts setting a row as ringtone, notification or alarm sound. Without storage write
	 * permission it either shows a rationale dialog or requests the permission directly, using
	 * setType as the request code, and returns; onRequestPermissionsResult then finishes the job.
	 * Callers pass CONTEXTMENU_GROUP_RINGTONE, _NOTIFICATION or _ALARM, whose values 1, 2 and 3
	 * equal the REQUEST_CODE_* constants matched by the switch.
	 */
	private void startSetSound(int setType, int position) {
		pendingPermissionType = setType;
		pendingTrackIndex = position;

		String message = null;

		// The pending fields are written before this check, because both the rationale dialog and
		// the permission callback read them later.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Requests with pendingPermissionType as the code, so the
										// callback's switch sees the same type the user picked.
										ActivityCompat.requestPermissions(Radio97149.this, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, setType);
				// The callback method gets the result of the request.
			}

			return;
		}

		// Maps request code to sound type, which differ for alarms: REQUEST_CODE_ALARM is 3 while
		// SOUND_TYPE_ALARM is 4.
		switch (setType) {
			case REQUEST_CODE_RINGTONE:
				setItemAsSound(position, SOUND_TYPE_RINGTONE);
				break;

			case REQUEST_CODE_NOTIFICATION:
				setItemAsSound(position, SOUND_TYPE_NOTIFICATION);
				break;

			case REQUEST_CODE_ALARM:
				setItemAsSound(position, SOUND_TYPE_ALARM);
				break;
		}

		// Cleared after a direct set so a later permission or settings callback cannot replay this
		// request.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
	 * its maximum-age extra. onCreate passes 86400000 ms (24 hours) on a normal start and 0 when
	 * restoring the info dialog; onRestart passes 24 hours. The receiver registered in onStart
	 * listens for the manager's loaded and not-loaded broadcasts.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.galravik.usaclassicrockradio.Radio97149.PlaylistManager.action.LOAD", null, this, Radio97149_PlaylistManager.class);
		serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio97149_playlist.json");
		serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Publishes fetched details for one item. The task and pending item are cleared at once so a
	 * later cancel does nothing, then the dialog work is posted to the handler so it runs on the
	 * UI thread whichever thread called in. Fields are filled before showDialog because
	 * onPrepareDialog reads them to build the view.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo stationInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String text = "";

					// TrackInfo.empty() is compared by reference, so only that exact instance or
					// null selects the plain-title branch.
					if ((stationInfo == null) || (stationInfo == TrackInfo.empty())) {
						trackInfoTitle = item.title;
					} else {
						String lineSep = System.getProperty("line.separator");

						String extraInfo = stationInfo.getSongTitle();
						if (extraInfo.length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + extraInfo;
						} else {
							trackInfoTitle = item.title;
						}

						// Builds five lines: online or offline depending on whether status is
						// non-zero, then current and unique listeners, peak, maximum and bitrate,
						// joined with the platform line separator.
						text =
								getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
										getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners) + lineSep +
										getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) + lineSep +
										getString(R.string.metadata_max_listeners, stationInfo.maxListeners) + lineSep +
										getString(R.string.metadata_bitrate, stationInfo.bitrate);
					}

					// Artist, album and year are set to empty strings so onPrepareDialog hides
					// those sections, and the scroll offset is reset so a new dialog opens at the
					// top.
					trackInfoShoutcast = text;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_AUDIO_TRACK_INFO);

					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the shuffle mode on the activity's playlist and on the service's playlist, which may be
	 * different objects, then persists the mode name under PLAYLIST_MODE so currentPlaylistMode
	 * returns it later. The options menu passes a null message to change modes without a toast.
	 */
	private void setPlaylistMode(ShuffleMode mode, String message) {
		// Set the mode for both our local playlist and our service playlist,
		// which might be different lists

		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist p = (audioService != null ? audioService.getPlaylist() : null);
		if (p != null) {
			p.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Goes through the service's setRepeatMode rather than writing its playlist directly, then
	 * mirrors the mode on the local playlist and saves its name under REPEAT_MODE; the playlist
	 * receiver reads that key back when a new playlist arrives.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing with
	 * back or outside touch goes to cancelListener instead, so callers must clear pending state in
	 * both.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, okClickListener)
				.setNegativeButton(android.R.string.no, okClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The Pause button shows only when playing and the service holds this playlist; playback
		// of another playlist still shows Play here.
		boolean isShowing = (playing ? isOurPlaylistActive() : false);

		// Show or hide the Play button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isShowing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Show or hide the Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isShowing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise it checks
	 * for the file inside the cache service's directory.
	 */
	private boolean cachedFileExists(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml; null input gives false.
	 * Example: with lastBadHtml null, any non-null URI counts as new.
	 */
	private boolean hasNewBadHtml(String html) {
		boolean newHtml = false;
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				newHtml = true;
			}
		}
		return newHtml;
	}

	/**
	 * Asks first, and on Yes opens the system screen for this package's write-settings access;
	 * onActivityResult with REQUEST_CODE_WRITE_SETTINGS re-checks the access and retries
	 * startSetSound with the pending values.
	 */
	private void requestWriteSettingsPermission(int setType, int index) {
		pendingPermissionType = setType;
		pendingTrackIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	// Hands the given playlist to the audio service, keeping the service's current track if it plays this playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist p = audioService.getPlaylist();

			if (p != null) {
				Playlist.prepare();

				// When the service's list does not match the playlist field, the current track is
				// carried across only if it is the same playlist as newPlaylist; otherwise the
				// method returns without touching the service.
				if (!p.matches(playlist)) {
					if (!p.isSamePlaylist(newPlaylist)) {
						return;
					}

					// First try to convert p's current index to a track index on the new playlist.
					int track = p.getCurrentIndex();
					if ((track == -1) || !AudioItem.areSame(p.getItem(track), audioService.getCurrentItem())) {
						// If that doesn't work then try the currently playing item.
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							track = newPlaylist.indexOf(item);
							if (track == -1) {
								track = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							track = -1;
						}
					}
					// An index of -1 or out of range leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(track)) {
						newPlaylist.setCurrentIndex(track);
					}
				}

				// Copies the service's state so rows drawn from newPlaylist show the right playing
				// or paused track.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// Empty or null messages are ignored, so callers can pass an optional message straight
			// through.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * textColor -1 means take the contrast text color from the toolbar theme; any other value is
	 * used as given. The highlight then becomes the theme's accent, falling back to the text
	 * color. Play, pause and stop icons are tinted with SRC_IN, which recolors their opaque
	 * pixels, and the title and time texts get the text color.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			// Use the toolbar theme contrast color
			int toolbarThemeResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				this.textColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, toolbarThemeResId));
			}
		} else {
			this.textColor = textColor;
		}

		// Use the textColor or another contrasting color as the highlight color
		highlightColor = this.textColor;
		// Resolved again here because the branch above only resolves it when textColor is -1.
		int toolbarThemeResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			highlightColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, toolbarThemeResId), this.textColor);
		}

		// Apply the toolbar and contrast text colors
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.textColor);
		}

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.textColor);
		}

		iv = (ImageView)findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio97149_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is delegated to the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid row with an item, not a
	 * live stream, and telephony available when a ringtone is requested; each failure shows its
	 * own toast. Otherwise SetRingtoneService does the work, and its RINGTONE_SET and ERROR
	 * broadcasts reach SetRingtoneReceiver. A cleared pendingTrackIndex of -1 fails the index
	 * check and ends in the "could not get selected item" toast.
	 */
	private void setItemAsSound(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == SOUND_TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Set the selected item as sound in a background service.
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The item, the playlist's asset folder and the sound type travel as
						// extras, so the service does not need this activity's playlist.
						intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text) {
		if (timeText == null) {
			timeText = (TextView) findViewById(R.id.time_current);
		}
		if (timeText != null) {
			timeText.setText(text);
		}
	}

	/**
	 * Marks the row current on the local playlist, then reads the item through the adapter, so the
	 * adapter must already be set. Nothing plays without a connected service. The play request
	 * goes through startService so playback can outlive the binding.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// recyclerView is dereferenced without a check, so this method relies on onCreate having
		// run.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());

				// The service receives the row position as the track index within the playlist it
				// was just given.
				intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", position);

				startService(intent);

				// Nulling the cached view makes the next updateNowPlayingUi re-read the
				// now-playing title, since it only sets the title when this reference is null.
				trackTitleText = null;

				// If not yet bound, the same play intent is used to bind, and onServiceConnected
				// then refreshes the UI; when already bound the UI is refreshed right away.
				if (!serviceBound) {
					binding = true;
					bindService(intent, connection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}

	/**
	 * Also stores the text in statusText, which is saved across recreation and consulted by
	 * AudioServiceReceiver to decide whether a title is showing.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}

	/**
	 * Accepts only the SOUND_TYPE_* values 1, 2 and 4; any other value, including 3, throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int id = 0;
		switch (ringtoneType) {
			case SOUND_TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case SOUND_TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case SOUND_TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(id);
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String eventPrefix() { return "Radio".toLowerCase() + "_event"; }

	/**
	 * Builds a playlist stub with this station's path, automatic expansion, the current shuffle
	 * mode, repeat off and the class name as id, and places it in the manager's static slot before
	 * sending EXPAND. The intent carries the four track resource arrays and asks the manager to
	 * save after expanding. The refresh spinner starts here and stops on the expanded broadcast or
	 * an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent serviceIntent =
				new Intent(
						"com.galravik.usaclassicrockradio.Radio97149.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Radio97149_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio97149/radio_playlist_468308_504518_97149";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = currentPlaylistMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio97149_PlaylistManager.setLoadedPlaylist(builder.build());

		serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97149_track_files);
		serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97149_track_titles);
		serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97149_track_descriptions);
		serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97149_track_types);
		serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio97149_playlist.json");
		serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		// If the options menu is not built yet this only sets progressPending, which
		// onCreateOptionsMenu replays.
		startRefreshProgress();
	}

	/**
	 * Creates the adapter once, passing this activity as all three listeners, and afterwards only
	 * swaps the playlist in. The scroll position is restored before any autoplay so starting a
	 * track does not fight the restored position.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		// Refresh the playlist view
		if (recyclerView.getAdapter() == null) {
			// Create and set the adapter (one-time-only setup)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97149));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the last saved scrolling position before auto-playing.
		restoreScrollPosition();

		// Autoplay waits for a connected service; without one, the flags stay set and
		// onServiceConnected performs the same check.
		if (playlist != null) {
			// Auto-play only once the audio service is connected.
			if (audioService != null) {
				// As in onServiceConnected, playback starts only when the service is stopped, or
				// paused on a different playlist, and the explicit row takes priority over row 0.
				if (autoPlayIndex >= 0) {
					boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isStopped = audioService.isStopped();
					boolean isPaused = (audioService.isPaused());
					if (isStopped || (isPaused && !same)) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
				} else if (autoPlayPending) {
					boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isStopped = audioService.isStopped();
					boolean isPaused = (audioService.isPaused());
					if (isStopped || (isPaused && !same)) {
						playTrack(0);
					}
				} else {
					// Neither autoplay source is pending, so nothing else needs resetting.
					return;
				}

				// Cleared after either autoplay path, so autoplay happens at most once.
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A named preferences file in mode 0 (private) shared by this class for REPEAT_MODE and
	 * PLAYLIST_MODE, unlike the per-activity getPreferences(0) used for the scroll position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(LASTACTIVITY, 0);
	}

	/**
	 * Order of preference: the saved mode name, then the local playlist's mode, then the
	 * service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private ShuffleMode currentPlaylistMode() {
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = (prefs != null ? prefs.getString(PLAYLIST_MODE, null) : null);
		ShuffleMode shuffleMode = (savedMode != null ? ShuffleMode.valueOf(savedMode) : null);

		// Fall back to the current playlist's mode, then the audio service's mode, then a default mode.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Uses the activity's own preferences; a missing LASTINDEX scrolls to row 0.
	 */
	private void restoreScrollPosition() {
		int scrollIndex;
		SharedPreferences preferences = getPreferences(0);

		if (preferences != null) {
			scrollIndex = preferences.getInt(LASTINDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollIndex);
			}
		}
	}

	private void saveScrollPosition() {
		// Save the first completely visible track position and the player state
		if (layoutManager == null) {
			return;
		}

		// -1 means no row is completely visible, for example in an empty list, and is stored as 0.
		int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstIndex == -1) {
			firstIndex = 0;
		}

		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt(LASTINDEX, firstIndex);

				// If a playlist is loaded, save its play state so it can be restored later
				if (playlist != null) {
					// State and current track are written alongside the scroll index only when a
					// playlist exists.
					editor.putString(PLAYERSTATE, playlist.playbackState.name());
					editor.putInt(CURRENTTRACK, playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is connected, a playlist exists and the service holds the same
	 * playlist; most UI updates and broadcast handling hinge on this.
	 */
	private boolean isOurPlaylistActive() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * The playlist object is handed over through the manager's static setLoadedPlaylist slot, and
	 * the intent only names the file to save to.
	 */
	private void savePlaylist() {
		Intent serviceIntent =
			new Intent(
			"com.galravik.usaclassicrockradio.Radio97149.PlaylistManager.action.SAVE",
			null,
			this,
			Radio97149_PlaylistManager.class);

		serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio97149_playlist.json");

		Radio97149_PlaylistManager.setLoadedPlaylist(playlist);

		startService(serviceIntent);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		eventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the row position as its item id and the action as its group id, which is how
	 * onContextItemSelected recovers both.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);

					menu.add(CONTEXTMENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Ringtone also needs telephony, matching the check in setItemAsSound.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(CONTEXTMENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(CONTEXTMENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(CONTEXTMENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(CONTEXTMENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * A background of -1 leaves the controls panel color unchanged, but the text colors are still
	 * applied, with -1 text meaning theme-derived.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// Save and apply the background color for the music controls panels
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			// The result code is not consulted; access is re-checked because the user may have
			// changed it on the settings screen.
			if (canWriteSettings()) {
				// Permission was granted, so try again to set the selected item as sound
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
					startSetSound(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				// Only reset the pending settings if the permission was not granted
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and plays its current index, or 0 with no playlist;
	 * Pause and Stop send the service action. Previous and Next go to the service only when it
	 * holds this playlist, and otherwise just move the local cursor and redraw rows without
	 * playing. Shuffle toggles, and Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);

				startService(intent);

				eventPrefix();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());

				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());

				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isOurPlaylistActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());

				startService(intent);
			} else if (playlist != null) {
				// Only the local cursor moves; the adapter refresh shows the new current row.
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isOurPlaylistActive()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null,
						this,
						audioService.getClass());

				startService(intent);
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
			// The toggle reads currentPlaylistMode, so it follows the saved preference even before
			// a playlist exists.
			if (currentPlaylistMode() == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// A missing playlist or repeat mode counts as OFF, so the first tap turns on
			// single-track repeat.
			switch ((playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Dispatches a context menu choice using the group id as the action and the item id as the
	 * row. Items with id -1 and unknown groups go to the superclass. Sound entries run only if
	 * their flag allows them, going straight to startSetSound when settings can be written and
	 * through the write-settings request otherwise. Returns true for every handled group, even
	 * when nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		boolean trackSelected = false;
		switch (groupId) {
			case CONTEXTMENU_GROUP_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						startSetSound(CONTEXTMENU_GROUP_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(CONTEXTMENU_GROUP_RINGTONE, index);
					}
				}
				break;

			case CONTEXTMENU_GROUP_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						startSetSound(CONTEXTMENU_GROUP_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(CONTEXTMENU_GROUP_NOTIFICATION, index);
					}
				}
				break;

			case CONTEXTMENU_GROUP_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						startSetSound(CONTEXTMENU_GROUP_ALARM, index);
					} else {
						requestWriteSettingsPermission(CONTEXTMENU_GROUP_ALARM, index);
					}
				}
				break;

			case CONTEXTMENU_GROUP_SHARE:
				if (shareAllowed) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							// Falls back to the station name from StationNames only when the built
							// message is empty.
							String shareMessage = buildNowPlayingText(item2);
							if (shareMessage.length() == 0) {
								String station = StationNames.getName(this, appColor);
								shareMessage = getString(R.string.listening_to, station);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case CONTEXTMENU_GROUP_INFO:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						// The item is stored before showDialog, because onPrepareDialog for the
						// progress dialog reads it to start the fetch.
						pendingTrackInfoItem = item2;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Both groups simply play the row.
			case CONTEXTMENU_GROUP_SHOW:
			case CONTEXTMENU_GROUP_PLAY:
				playTrack(index);

				trackSelected = true;
				break;

			case CONTEXTMENU_GROUP_PAUSE:
				if (audioService != null) {
					if (playlist != null) {
						// Pause and stop act only when the service holds this playlist and this
						// row is its current track; other rows are ignored.
						boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (same) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());

							startService(intent);
						}
					}
				}
				break;

			case CONTEXTMENU_GROUP_STOP:
				if (audioService != null) {
					if (playlist != null) {
						boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (same) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass());

							startService(intent);
						}
					}
				}
				break;

			case CONTEXTMENU_GROUP_REMOVE:
				if (audioService != null) {
					if (playlist != null) {
						Playlist p = audioService.getPlaylist();

						// If the row is the playing track, playback stops first; in both branches
						// the cache entry's order is set to 0 through the cache service, and rows
						// are redrawn only when that happened.
						boolean same = (playlist.isSamePlaylist(p) && playlist.isCurrentIndex(index));
						boolean changed = false;

						if (same) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (audioCacheService != null) {
								String playlistItemId = playlist.getUri(index);
								audioCacheService.setItemOrder(playlistItemId, 0);
							}

							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemOrder(playlist.getUri(index), 0);

							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

			case CONTEXTMENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						// Only downloadable, non-live items; without a bound cache service a
						// DOWNLOAD intent starts it with autoplay off.
						if (item2.isDownloadable()) {
							if (!item2.type.isLiveStream()) {
								if (audioCacheService == null) {
									Intent intent = new Intent(
											"com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item2.uri);
									intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
									startService(intent);
								} else {
									audioCacheService.downloadFile(item2.uri);
								}
							}
						}
					}
				}
				break;

			case CONTEXTMENU_GROUP_CANCEL_DOWNLOAD:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				break;

			case CONTEXTMENU_GROUP_PLAY_CACHED:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						if (item2.isDownloadable()) {
							if (!item2.type.isLiveStream()) {
								// A fresh request code from IdGenerator keeps this PendingIntent
								// separate from earlier ones, since the platform treats
								// PendingIntents that differ only in extras as the same.
								int requestCode = IdGenerator.next();
								Intent intent = new Intent(
										"com.galravik.usaclassicrockradio.audio.action.PLAY",
										null,
										this,
										AudioService.class);
								intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", index);
								intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
								if (playlist != null) {
									intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", playlist.id);
								}
								// The play request carries enough to rebuild the playlist
								// elsewhere: its id, the manager's action prefix, the title, and a
								// PendingIntent that loads the saved playlist file.
								intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97149_PlaylistManager.getActionPrefix());
								if ((item2.title != null) && !item2.title.isEmpty()) {
									intent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", item2.title);
								}

								Intent listener = Radio97149_PlaylistManager.createLoadIntent(this, "Radio97149_playlist.json");
								PendingIntent pendingListener = PendingIntent.getService(this, IdGenerator.next(), listener, 0);
								intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT", pendingListener);

								PendingIntent pendingAction = PendingIntent.getService(this, requestCode, intent, 0);
								if (pendingAction != null) {
									// The wrapped play request goes to the cache download as its
									// autoplay action, either via a DOWNLOAD intent when unbound
									// or directly through startDownload.
									if (audioCacheService == null) {
										intent = new Intent(
												"com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item2.uri);
										intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
										intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", pendingAction);
										startService(intent);
									} else {
										audioCacheService.startDownload(item2.uri, false, true, pendingAction);
									}

									trackSelected = true;
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;

			case CONTEXTMENU_GROUP_DELETE:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						// Without a bound cache service the delete is sent as an intent that
						// starts the service.
						if (audioCacheService == null) {
							Intent intent = new Intent(
									"com.galravik.usaclassicrockradio.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item2.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCached(item2.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		if (trackSelected) {
			eventPrefix();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, the list is
	 * set up before any playlist is shown, and saved state is read before deciding how to obtain
	 * the playlist. Then it either asks the manager to load, builds the playlist from resources,
	 * or just reflects a load or expansion already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio97149_activity_title);

		// Inflate the music controls in the custom container
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
			viewStub.setInflatedId(-1);
			View contentView = viewStub.inflate();
			if (contentView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Get reference to player buttons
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

		// Resolved once; appColor is later passed to StationNames.getName for share messages.
		if (appColor == -1) {
			appColor = StationNames.getStationId(this);
		}

		// Restoring is true if the info dialog was open or a fetch was pending, and it makes the
		// playlist load use a maximum age of 0.
		boolean restoring = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_DETAILS);
			restoring = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

			if (pendingTrackInfoItem != null) {
				restoring = true;
			}

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SCROLLY, 0);

			// Re-applies the last status text so the title survives recreation before the service
			// reconnects.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// -1 when the extra is absent.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay on a normal first start, but not when opened from the notification
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// Skipped when the manager is already loading or expanding, for example after a rotation
		// mid-load; in that case only the expandable flag and the spinner are restored, and the
		// pending broadcast delivers the playlist.
		if (!Radio97149_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio97149_track_types,
					R.array.Radio97149_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// The service should be either loading the saved playlist (if it has not expired), or expanding.
				loadPlaylistIfStale((!showingTrackInfo && !restoring) ? 86400000L : 0L);
			} else {
				// Create a playlist directly from the track resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio97149/radio_playlist_468308_504518_97149";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Radio97149_track_files,
						R.array.Radio97149_track_titles,
						R.array.Radio97149_track_descriptions,
						R.array.Radio97149_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = currentPlaylistMode();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();

				// A resource-built playlist is available at once, so the view is filled
				// immediately rather than waiting for a broadcast.
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// On a recreated activity these flags already came from the saved state.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio97149_track_types,
						R.array.Radio97149_track_files);
			}

			if (Radio97149_PlaylistManager.isExpanding(this)) {
				// Show the refresh action as running if the playlist is expanding.
				startRefreshProgress();
			}
		}

		// Set the volume key control stream for volume keys to control music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, linearLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 applies the theme colors until onToolbarSwatchReady supplies the toolbar's own.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_AUDIO_TRACK_INFO:
				// Inflate the dialog layout
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// Clearing the flag when the dialog is dismissed stops it from being
							// restored after recreation.
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch only when a task exists;
						// with no task the dialog is just dismissed.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		// Inflate the menu
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Show the Share action in the toolbar, or remove it
		if (shareActionShown) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The Refresh item reference is kept so startRefreshProgress and stopRefreshProgress can
		// expand and collapse its action view.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			// The Refresh action is not applicable for this playlist.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, linearLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels any running info fetch, interrupting it if running, and drops the service
		// reference; unbinding itself is done in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;

		switch (item.getItemId()) {
			// Always answers with the "no current track" toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;

			case R.id.shuffle_mode_on:
				// Turn on shuffle mode
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;

				// The shuffle items leave processed false, so the superclass also receives them.
				setPlaylistMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_off:
				// Turn off shuffle mode
				shuffleMode = ShuffleMode.SEQUENTIAL;

				setPlaylistMode(shuffleMode, null);
				break;

			case R.id.repeat_mode_off:
				// Turn off repeat mode
				if (playlist != null) {
					// Repeat items are handled only when a playlist exists; otherwise they fall
					// through to the superclass.
					processed = true;

					RepeatMode repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				break;

			case R.id.repeat_mode_single:
				// Turn on single track repeat mode
				if (playlist != null) {
					processed = true;

					RepeatMode repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				break;

			case R.id.repeat_mode_all:
				// Turn on repeat all mode
				if (playlist != null) {
					processed = true;

					RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				break;

			case R.id.refresh:
				// Refresh the playlist while saving the scroll position
				saveScrollPosition();
				// The scroll position is saved first so the refreshed list can return to it.
				expandPlaylist();

				eventPrefix();
				getActivityTitleForAnalytics();

				processed = true;
				break;

			case R.id.share:
				// Share the current song
				String shareMessage = "";

				// Prefers the service's now-playing text unless it equals the no_track string,
				// then appends the current item's URI when shareable; without a service track it
				// uses the local current item, and with nothing at all the station name.
				if ((audioService != null) && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasShareableUri()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}

						shareMessage += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareMessage = buildNowPlayingText(currentItem);
				}

				if (shareMessage.length() == 0) {
					String appName = StationNames.getName(this, appColor);
					shareMessage = getString(R.string.listening_to, appName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(intent);

				processed = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intentStop = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intentStop);
				}

				processed = true;
				break;
		}

		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save the current scrolling position
		saveScrollPosition();

		// The retained-instance flag lasts only from onRetainCustomNonConfigurationInstance to the
		// next onPause.
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog it fills the view from the trackInfo* fields,
	 * hiding the heading, divider and text of each empty section. For the progress dialog it
	 * starts the fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_AUDIO_TRACK_INFO:
				// Show or hide sections depending on whether they contain data
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// A null or empty title shows the "track has no title" string instead.
						String info = trackInfoTitle;
						if ((info == null) || (info.length() <= 0)) {
							info = getString(R.string.track_has_no_title);
						}

						textView.setText(info);
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && (trackInfoArtist.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && (trackInfoAlbum.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && (trackInfoYear.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && (trackInfoDescription.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the dialog's layout, when
								// the restored offset can take effect.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// Start fetching the info for the selected item
				AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					// Live streams are fetched only when hasNewBadHtml reports the URI as new;
					// otherwise the dialog opens at once with TrackInfo.empty() and no statistics.
					if (item.type.isLiveStream()) {
						if (hasNewBadHtml(item.uri)) {
							pendingTrackInfoItem = item;
							StreamInfoTask2.AudioFocusListener callback = new Radio97149$15(this, item);
							StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
							// Storing the task lets cancelling the progress dialog or destroying
							// the activity stop it.
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(item.uri);
						} else {
							TrackInfo stationInfo = TrackInfo.empty();
							showTrackInfo(item, stationInfo);
						}
					} else {
						pendingTrackInfoItem = item;

						MetadataCallback callback = new Radio97149$16(this, item);

						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;

							try {
								String path = item.uri;

								// Asset items are opened relative to the playlist's folder when it
								// has one. Example: folder "music" and uri "a.mp3" open
								// "music/a.mp3".
								String folder = (playlist != null ? playlist.folder : null);
								if ((folder != null) && !"".equals(folder)) {
									path = folder + "/" + path;
								}

								AssetFileDescriptor afd = getAssets().openFd(path);
								assetInfoTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();

								// A file that cannot be opened clears the fetch state at once and
								// posts the follow-up to the handler.
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null) {
									handler.post(new Radio97149$17(this, item));
								}
							}
						} else {
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(item.uri);
						}
					}
				} else {
					// Nothing to fetch. Removal and the error toast are posted so they run after the
					// current showDialog call has finished.
					if (handler != null) {
						// Reached when the dialog is shown with no pending item, such as after a
						// cancelled fetch.
						handler.post(new Radio97149$18(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes equal the setType values passed by startSetSound. On a grant the item at
		// pendingTrackIndex is set; on a denial nothing happens.
		switch (requestCode) {
			case REQUEST_CODE_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
				}
				break;

			case REQUEST_CODE_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_CODE_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Pending values are cleared after every result, including codes handled by the
		// superclass.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed: an expanded one is expanded again, a saved one
		// reloaded with a 24-hour maximum age, and any other status left alone.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Radio97149_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// The playlist was expanded so do that again to add new items (if any).
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate reads back. The dialog scroll offset is read from the live view
	 * only while the dialog shows; otherwise no offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}

		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(KEY_SHOWING_TRACK_DETAILS, showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(PROGRESS_PENDING, progressPending);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);

		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 3; BIND_AUTO_CREATE creates the service if
		// it is not running.
		if (!serviceBound && !binding) {
			binding = true;
			Intent intent = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
			bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}

		// The return value records whether the bind request was accepted, so a failed bind is
		// retried on the next onStart.
		if (!bindService) {
			bindService = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the broadcast receivers only if they have not already been created.

		if (audioServiceReceiver == null) {
			// Each receiver is registered only if its field is null, and onStop nulls the field
			// after unregistering, so registration happens once per start. Registration uses the
			// local broadcast manager, so only broadcasts sent within this app arrive.
			IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
			filter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.Radio97149.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.usaclassicrockradio.Radio97149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.usaclassicrockradio.Radio97149.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.usaclassicrockradio.Radio97149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.usaclassicrockradio.Radio97149.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the UI in line with an already-connected service; on a first start this returns
		// early because no service is connected yet.
		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves only expandable playlists, and not while the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			// Save the playlist unless the playlist manager is already saving or expanding it.
			if (!Radio97149_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The sync task is cancelled before unbinding, because it reads both service references.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(connection);
			serviceBound = false;
			binding = false;
		}

		if (bindService) {
			unbindService(cacheConnection);
			bindService = false;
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

		// Dropping these view references forces a fresh lookup, and the null title reference makes
		// updateNowPlayingUi reload the title on the next start.
		trackTitleText = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;

		// Before Android M there is no runtime check, so writing is treated as allowed.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE
		// counts as absent.
		return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * When the menu item does not exist yet, the request is remembered in progressPending for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is set only when the title
	 * view reference is null, the time shows the service position or "0:00" for -1, and the
	 * one-second position updater is scheduled while playing.
	 */
	private void updateNowPlayingUi() {
		if ((audioService == null) || !isOurPlaylistActive()) {
			return;
		}

		if (audioService.hasTrack()) {
			if (trackTitleText == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			// Get the current playback position and update the UI.
			int position = audioService.getPosition();
			String positionText = "0:00";
			if (position != -1) {
				positionText = TimeFormatter.format(position);
			}
			setTimeText(positionText);
			// The updater keeps re-posting itself every 1000 ms for as long as the service reports
			// playing.
			if (audioService.isPlaying() && (timeText != null)) {
				timeText.postDelayed(positionUpdater, 1000);
			}
		} else {
			setTimeText("0:00");
		}

		boolean playing = audioService.isPlaying();
		updatePlayPauseButtons(playing);
	}

	/**
	 * Each run updates the time text, and the seek bar when one has been looked up, from the
	 * service position, showing "0:00" for -1; it re-posts itself on the same view after 1000 ms
	 * only while playing, so pausing or stopping ends the loop.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				String positionText;
				int position;

				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
						setTimeText(positionText);
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					position = audioService.getPosition();
					if (position != -1) {
						positionText = TimeFormatter.format(position);
						setTimeText(positionText);
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeText.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the manager's results: a loaded or expanded playlist replaces the current
			// one, a failed load falls back to expansion, and an expansion error stops the
			// spinner.
			String action = intent.getAction();

			// same is worked out before the playlist field is replaced: true when the service has
			// no playlist or holds the same one as the old field, meaning the service should be
			// given the new list.
			if ("com.galravik.usaclassicrockradio.Radio97149.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Loading complete, so show the loaded playlist.

				boolean same = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

				SharedPreferences prefs = getAudioPreferences();
				String savedRepeat = (prefs != null ? prefs.getString(REPEAT_MODE, null) : null);
				// The saved repeat mode wins, defaulting to OFF, and the shuffle mode comes from
				// currentPlaylistMode, so user choices survive a reload.
				RepeatMode repeatMode = (savedRepeat != null ? RepeatMode.valueOf(savedRepeat) : RepeatMode.OFF);
				ShuffleMode shuffleMode = currentPlaylistMode();

				Playlist webPlaylist = Radio97149_PlaylistManager.getLoadedPlaylist();
				if (webPlaylist != null) {
					playlist = webPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track into the new list before the view is
					// refreshed and autoplay is checked.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// Saved right after loading; the expanded branch below skips this, since the
					// expand request already asks for a save after expanding.
					savePlaylist();

					if (same) {
						// Update the current service playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if ((audioService != null) && isOurPlaylistActive()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (timeBlinker != null) {
								timeBlinker.start();
							}
						}
					}
				}

				return;
			} else if ("com.galravik.usaclassicrockradio.Radio97149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Loading failed, so expand the playlist instead.

				expandPlaylist();
				// A failed load falls back to expandPlaylist, which rebuilds the list from
				// resources and starts the spinner.
				return;
			} else if ("com.galravik.usaclassicrockradio.Radio97149.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expanding complete, so show the expanded playlist.

				boolean same = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

				SharedPreferences prefs = getAudioPreferences();
				String savedRepeat = (prefs != null ? prefs.getString(REPEAT_MODE, null) : null);
				RepeatMode repeatMode = (savedRepeat != null ? RepeatMode.valueOf(savedRepeat) : RepeatMode.OFF);
				ShuffleMode shuffleMode = currentPlaylistMode();

				Playlist webPlaylist = Radio97149_PlaylistManager.getLoadedPlaylist();
				if (webPlaylist != null) {
					playlist = webPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (same) {
						// Update the current service playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Stopped even when no playlist was returned, so the spinner never stays on after
				// an expansion finishes.
				stopRefreshProgress();
			} else if ("com.galravik.usaclassicrockradio.Radio97149.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Saving complete. Nothing needs to be done here.
			} else if ("com.galravik.usaclassicrockradio.Radio97149.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra tells which operation failed.
				String statusStr = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Only respond to the audio service broadcasts while it plays our playlist.

			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so another station's playback cannot
			// change this screen.
			if (!isOurPlaylistActive()) {
				return;
			}

			 if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
				String playState = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
				intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);

				// Preparing shows the title, switches to Pause early and resets the time; Stopped
				// resets the time, shows Play and may clear the title; Playing refreshes
				// everything; Paused shows Play and starts blinking. Every state except Paused
				// stops the blinking and leaves the time visible.
				switch (PlaybackState.valueOf(playState)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						// Stop blinking the time text
						if (timeBlinker != null) {
							if (timeText != null) {
								timeBlinker.stop();
								timeText.setVisibility(View.VISIBLE);
							}
						}

						// Reset the seek bar and time text
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);

						// Stop blinking the time text
						if (timeBlinker != null) {
							if (timeText != null) {
								timeBlinker.stop();
								timeText.setVisibility(View.VISIBLE);
							}
						}

						// The title is cleared only when statusText is non-null and differs from
						// the no_track string.
						boolean isStreamWithName = (statusText == null)
								|| statusText.equals(getString(R.string.no_track));

						if (!isStreamWithName) {
							setTrackTitle("");
						}

						break;

					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);

						// Stop blinking the time text
						if (timeBlinker != null) {
							if (timeText != null) {
								timeBlinker.stop();
								timeText.setVisibility(View.VISIBLE);
							}
						}

						break;

					case Paused:
						updatePlayPauseButtons(false);

						// Blink the time text while paused
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
				}

				// Rows are redrawn after every state change so the current row's indicator follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					String text = TimeFormatter.format(position);
					setTimeText(text);
				} else {
					int position = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
					String text = TimeFormatter.format(position);
					setTimeText(text);
				}
			} else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track; a real text is blanked while the service is
				// stopped and a non-placeholder title is already showing.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					boolean stopped = (audioService != null) && (audioService.getState() == PlaybackState.Stopped);
					boolean isStreamWithName = statusText != null && !statusText.equals(getString(R.string.no_track));
					if (stopped && isStreamWithName) {
						text = "";
					}
				}

				setTrackTitle(text);
			} else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a broadcast without a message changes nothing.
				String msg = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Brings the cache state of the playlist items in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		@Override
		protected final Boolean doInBackground(Object... params) {
			// Runs on a background thread and reads the playlist and both service references as
			// they are at each step. With a connected service it reconciles cache flags and sets
			// the play state of the current item; without one it only reconciles the kept and
			// downloaded flags. The loop stops early once the task is cancelled, and the result
			// tells onPostExecute whether to redraw.
			Playlist currentPlaylist = playlist;
			boolean changed = false;

			if ((currentPlaylist != null) && (audioCacheService != null)) {
				boolean storageAvailable = NetworkState.isCacheEnabled();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another playlist, the current item is compared
					// against a placeholder, and since isCurrent is combined with samePlaylist
					// below, no row is treated as current.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);

							if (audioCacheService.containsItem(url)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								// A kept item loses the keep flag if caching is disabled or its
								// file is gone; a downloaded but unkept item is kept when its file
								// exists and reset to NONE otherwise.
								if (cacheItem.keep) {
									if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
										audioCacheService.setItemKeep(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
										audioCacheService.setItemKeep(url, true);
									} else {
										audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// Queued items start downloading only when downloads are allowed
								// and the item is downloadable and not a live stream.
								if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										audioCacheService.downloadFile(audioItem.uri);
									}
								} else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
										&& (!samePlaylist || !isCurrent)) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current track is marked STOPPED.
									audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track is marked STREAMING or PLAYING while playing and
							// PAUSED while paused; a stopped current track is skipped without
							// marking a change.
							if (samePlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (audioCacheService.containsItem(url)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								// Kept items with a file present are skipped; items neither kept
								// nor DOWNLOADED are skipped; every other contained item is
								// changed.
								if (cacheItem.keep) {
									if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setItemKeep(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
										audioCacheService.setItemKeep(url, true);
									} else {
										audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Runs on the UI thread, and only a finished, uncancelled run that changed something
			// redraws the rows.
			if (!isCancelled() && changed && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Values 1 to 3 equal the matching CONTEXTMENU_GROUP_* values, which startSetSound and
	 * onRequestPermissionsResult depend on, since the group id is used as the request code.
	 */
	private final static int REQUEST_CODE_RINGTONE = 1;
	private final static int REQUEST_CODE_NOTIFICATION = 2;
	private final static int REQUEST_CODE_ALARM = 3;
	private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Sound types passed to SetRingtoneService; the alarm value 4 differs from its request code 3,
	 * which is why the code maps one to the other.
	 */
	private final static int SOUND_TYPE_RINGTONE = 1;
	private final static int SOUND_TYPE_NOTIFICATION = 2;
	private final static int SOUND_TYPE_ALARM = 4;

	/**
	 * Group ids on context menu entries; onContextItemSelected switches on them and sends unknown
	 * ids to the superclass.
	 */
	static final int CONTEXTMENU_GROUP_RINGTONE = 1;
	static final int CONTEXTMENU_GROUP_NOTIFICATION = 2;
	static final int CONTEXTMENU_GROUP_ALARM = 3;
	static final int CONTEXTMENU_GROUP_SHARE = 4;
	static final int CONTEXTMENU_GROUP_INFO = 6;
	static final int CONTEXTMENU_GROUP_PLAY_CACHED = 11;
	static final int CONTEXTMENU_GROUP_DOWNLOAD = 12;
	static final int CONTEXTMENU_GROUP_CANCEL_DOWNLOAD = 13;
	static final int CONTEXTMENU_GROUP_SHOW = 14;
	static final int CONTEXTMENU_GROUP_PLAY = 15;
	static final int CONTEXTMENU_GROUP_PAUSE = 16;
	static final int CONTEXTMENU_GROUP_STOP = 17;
	static final int CONTEXTMENU_GROUP_REMOVE = 18;
	static final int CONTEXTMENU_GROUP_DELETE = 19;

	/**
	 * Name of the shared preferences file used by getAudioPreferences.
	 */
	private static final String LASTACTIVITY = "com.galravik.usaclassicrockradio.AudioActivity";
	/**
	 * Keys in the activity's own preferences, written by saveScrollPosition.
	 */
	private static final String CURRENTTRACK = "currentTrack";
	private static final String LASTINDEX = "listIndex";
	private static final String PLAYERSTATE = "playerState";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Keys into the saved instance state; onSaveInstanceState and onCreate must use the same ones
	 * for values to come back.
	 */
	private static final String SCROLLY = "TrackInfoScrollY";
	private static final String PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_SHOWING_TRACK_DETAILS = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Ids for showDialog, onCreateDialog and onPrepareDialog: the track info dialog and the
	 * progress dialog shown while it loads.
	 */
	private static final int DIALOG_AUDIO_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

}
