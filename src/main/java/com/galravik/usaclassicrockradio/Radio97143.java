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
import android.content.res.Resources;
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

/**
 * Radio screen: shows a playlist built from resource arrays or loaded by
 * Radio97143_PlaylistManager and plays it through AudioService. It also handles the control
 * buttons and the playlist rows' clicks and context menus.
 */
public class Radio97143 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;

	// Parent activity.
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not looked up yet; onCreate fills it from StationNames only while it is still -1.
	 */
	int accentColor = -1;

	// Color of the controls' toolbar.
	private int toolbarColor;

	// Arguments for context menu requests that require permissions when executing the requested operation.
	private int pendingRequestCode = -1;

	// Argument for context menu requests that require permissions when executing the requested operation.
	private int pendingRequestExtra = -1;

	// Shoutcast stream type.
	private PlayerType streamType = PlayerType.STREAM;

	// List of tracks to play.
	protected RecyclerView playlistView;

	// Layout manager for the playlist.
	protected LinearLayoutManager layoutManager;

	// Audio service.
	private AudioService audioService;

	// Audio cache service.
	private AudioCacheService audioCacheService;

	// Is the audio cache service bound?
	private boolean cacheBound;

	// Audio service receiver.
	private AudioServiceReceiver audioServiceReceiver;

	// Ringtone service receiver.
	private SetRingtoneReceiver setRingtoneReceiver;

	// Playlist manager receiver.
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Local broadcast manager.
	private LocalBroadcastManager localBroadcastManager;

	// Playlist cache task.
	private PlaylistCacheTask cacheTask;

	// Refresh action for The Action Bar.
	private MenuItem refreshItem;

	// Play button.
	private ImageButton playButton;

	// Pause button.
	private ImageButton pauseButton;

	// Stop button.
	private ImageButton stopButton;

	// Current track's time view.
	private TextView timeCurrentView;

	// Current track's title view.
	private TextView trackTitleView;

	// View showing track infromation.
	private View trackInfoView;

	// Playlist.
	private Playlist playlist;

	// Track information shown in the track info dialog.
	int trackInfoScrollY;
	/**
	 * Package-visible fields read by onPrepareDialog; saved and restored under the TrackInfo keys
	 * so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Restored from "LastBad7Html"; volatile so reads on any thread see the latest written value.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text given to setTrackTitle. It is saved as "StatusText" and compared with no_track
	 * when playback stops.
	 */
	private String statusText;

	// General purpose toast to avoid stacking toasts in response to user action.
	private Toast toast = null;

	// Current theme color.
	private int themeColor = -536870913;

	// Current theme text color.
	private int themeTextColor = -536870913;

	// Audio cache handle.
	private CacheLoader cacheHandle;

	// Audio service bound?
	private boolean serviceBound = false;

	// Flag to indicate whether we requested to bind to the audio service.
	private boolean serviceBindRequested = false;

	// Seek progress bar.
	private SeekBar seekBar;

	// Are ringtone/notification sounds allowed?
	private boolean ringtoneAllowed = false;
	/**
	 * These flags gate both adding the context menu items and acting on them in
	 * onContextItemSelected.
	 */
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;

	// Are sharing playlist items allowed?
	private boolean shareAllowed = true;

	// Is the share menu visible?
	private boolean shareMenuVisible = true;

	// Do we expand the playlist asynchronously?
	private boolean playlistExpandable;

	// Are we showing the track info dialog?
	boolean showingTrackInfo;

	// Should the playlist start playing automatically?
	private boolean autoPlayPending;

	// Should the refresh progress start once the refresh item is ready?
	private boolean startProgressPending;

	/**
	 * Should we refresh the playlist?
	 */
	private boolean needRefresh;

	/**
	 * Indicates whether progress value should be shown or blink (blinks when paused).
	 */
	private boolean progressBlinkState = false;

	// Handler for posting to the main thread.
	private final Handler mainHandler = new Handler();

	// Display rotation.
	private int rotation = -1;

	// Track to play automatically, or -1.
	private int autoPlayTrack = -1;

	// Was the configuration retained?
	private boolean configRetained;

	/**
	 * Service connection for the audio service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		// Runs once bindService from onStart or playTrack connects. Auto-play is consumed here
		// only when a playlist already exists; while it is still loading, refreshPlaylistAdapter
		// consumes it later.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// This is called when the connection with the service has been established.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// Set before updateNowPlaying and the auto-play calls; onStop unbinds only while this
			// flag is true.
			serviceBound = true;

			// Update the UI to show what's playing.
			updateNowPlaying();

			// Are we paused?
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					// Blink the play/pause indicator icon.
					blinkTimer.start();
				}
			}

			// Is there a playlist?
			if (playlist != null && audioService != null) {

				// Is the service's playlist empty?
				Playlist playingPlaylist = audioService.getPlaylist();
				// An empty service takes this activity's playlist and computes its playback order
				// right away.
				if (playingPlaylist == null || playingPlaylist.size() == 0) {
					// Yes, set the playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(playingPlaylist)) {

					// Update our playlist from the service.
					playlist = playingPlaylist;
					// playlist now refers to the service's instance, so index and state changes
					// are shared with it rather than kept in two copies.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// Update the playlist adapter.
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					// The rows must show the service's instance, or they would reflect the
					// replaced copy.
					if (adapter != null) {
						adapter.setPlaylist(playingPlaylist);
					}
				}

				// Playback starts only when the service is stopped, or paused on a different
				// playlist, as in refreshPlaylistAdapter.
				boolean mayAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && playlist.isSamePlaylist(playingPlaylist) == false);

				// Automatically start playing a desired track if requested.
				if (autoPlayTrack >= 0) {
					// A specific track from the AutoPlayTrack extra wins over plain auto-play.
					// Both flags are cleared so a later reconnect doesn't start playback again.
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				// Automatically play the playlist if requested.
				else if (autoPlayPending) {

					// Plain auto-play starts at the first track.
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last value and
			// serviceBindRequested stays as it was.
			serviceBound = false;
		}
	};

	/**
	 * Service connection for the audio cache service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// This is called when the connection with the service has been established.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			// The global cache file is shared by name, and the playlist cache file is named after
			// this activity.
			cacheBound = true;

			// Load the cache lists.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio97143_cache.dat");

			// Bring the rows' cache entries in line with the files on disk.
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Radio97143.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The handle is dropped together with the connection.
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Blinking of the current time view.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips visibility, so the time text alternates between shown and hidden while
		// paused. Callers that stop the blinking set VISIBLE themselves because the last tick may
		// have hidden it.
		@Override
		public void run() {
			// Blink the time view.
			if (timeCurrentView != null) {
				// Show the view or not depending on the current state.
				if (progressBlinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				// Advance the state.
				progressBlinkState = !progressBlinkState;
			}
		}

	});

	/**
	 * Update the SeekBar's progress indicator every second.
	 */
	private Runnable progressRunnable = new Runnable() {
		// Reschedules itself every 1000 ms only while the service reports playing. After pause or
		// stop the chain ends until updateNowPlaying starts it again.
		@Override
		public void run() {
			if (audioService != null) {

				if (seekBar != null) {
					// Update the SeekBar.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						// For no position (-1), the value is passed to the bar unchanged and the
						// text resets to 0:00.
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					// Continue to update the position if necessary.
					if (audioService.isPlaying()) {
						// Posting through the view runs the next update on the UI thread.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					// Update the track's position.
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					// Continue to update the position if necessary.
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Get a description of a track.
	 * @param audioItem An AudioItem object.
	 * @return The "listening to" text for the track, described as "Title (Artist, Album, Year)".
	 */
	private String describeTrack(AudioItem audioItem) {

		// Stays empty for a null item or one with neither title nor URI. Even then the result is
		// the listening_to text formatted with an empty description.
		String description = "";

		if (audioItem != null) {
			String title = audioItem.title;
			boolean trackTitleAvailable = (title != null && title.length() > 0);
			if (trackTitleAvailable) {

				// Do we have any of the artist, album, or year?
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean artistAvailable = (artist != null && artist.length() > 0);
				boolean albumAvailable = (album != null && album.length() > 0);
				boolean yearAvailable = (year != null && year.length() > 0);
				// Example: title "Song", artist "Band", year "1975" and no album give "Song (Band,
				// 1975)". Only an album "LP" gives "Song (LP)", and the title alone gives "Song".
				boolean extraInfoAvailable = (artistAvailable || albumAvailable || yearAvailable);

				if (extraInfoAvailable) {

					// Check which items are available and build the title.
					description = title + " (";

					if (artistAvailable) {
						description += artist;
						if (albumAvailable) {
							description += ", " + album;
						}
						if (yearAvailable){
							description += ", " + year;
						}
					}
					else if (albumAvailable) {
						description += album;
						if (yearAvailable){
							description += ", " + year;
						}
					}
					else if (yearAvailable){
						description += year;
					}
					description += ")";
				}
				else {
					description = title;
				}

				// Should the URI be appended?
				if (audioItem.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}

					// Add the URI.
					description += audioItem.uri;
				}
			}
			else {
				String uri = audioItem.uri;
				boolean uriAvailable = (uri != null && uri.length() > 0);
				if (uriAvailable) {
					description = audioItem.uri;
				}
			}
		}

		String s = getString(R.string.listening_to, description);
		return s;
	}

	/**
	 * requestCode 1, 2 or 3 selects ringtone, notification or alarm sound, and payload is the
	 * track index. Both are stored first because the rationale dialog and
	 * onRequestPermissionsResult finish the request later from these fields.
	 */
	private void requestPermissionForSet(int requestCode, int payload) {
		// Store the request so it can be processed if permission is granted.
		pendingRequestCode = requestCode;
		pendingRequestExtra = payload;

		// Check if we have permission to write to external storage.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			// No, permission is not available.
			// Show an explanation if the user has already denied permission, if necessary.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user.
				String explanation = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The same listener serves both buttons: only the positive one asks again,
						// and anything else forgets the request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Ask for permission again.
								ActivityCompat.requestPermissions(Radio97143.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingRequestExtra = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
					}
				};

				// Show the dialog.
				showPermissionDialog(explanation, onClickListener, onCancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// We have permission, set the sound.
			switch (requestCode) {
				// Codes other than 1 to 3 set nothing but still clear the stored request.
				case 1:
					setTrackAs(payload, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAs(payload, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAs(payload, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Forget the request data.
			pendingRequestCode = -1;
			pendingRequestExtra = -1;
		}
	}

	/**
	 * Load the playlist.
	 */
	private void loadPlaylist(long maxPlaylistAgeMillis) {

		// Create an intent to load the playlist from local storage.
		Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97143.PlaylistManager.action.LOAD",
				null, this, Radio97143_PlaylistManager.class);
		// maxPlaylistAgeMillis limits how old the saved file may be: 86400000 is 24 hours, and 0
		// forces the saved copy to count as expired. PlaylistManagerReceiver adopts the result on
		// PLAYLIST_LOADED and expands from resources on PLAYLIST_NOT_LOADED.
		intent.putExtra(
				"com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
				"Radio97143_playlist.json");
		intent.putExtra(
				"com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxPlaylistAgeMillis);

		// Start the service that manages the playlist data.
		startService(intent);
	}

	/**
	 * Show track information.
	 * @param item The audio item.
	 * @param metadata The metadata.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo metadata) {

		// We're done.
		trackInfoTask = null;
		pendingTrackItem = null;

		// Show the info.
		if (mainHandler != null) {
			// Posting runs the dialog work on the main thread, whatever thread delivered the
			// result. The task and pending item were cleared first, so onSaveInstanceState stops
			// saving a pending request.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {

					// Remove the waiting dialog if it's visible.
					removeDialog(3);

					// These values are tested in onPrepareDialog so they must be in member variables.
					String shoutcast = "";
					// Both null and the shared empty instance, compared by identity, mean no
					// stream metadata, and the dialog shows the item title only.
					if (metadata != null && metadata != TrackInfo.empty()) {
						String lineSep = System.getProperty("line.separator");
						// With a stream title, the dialog title is the item title, a blank line,
						// and then the stream title.
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						StringBuilder sb = new StringBuilder();
						// Any non-zero status counts as online.
						shoutcast = sb.
								append(getString(metadata.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline)).
								append(lineSep).
								append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).
								append(lineSep).
								append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).
								append(lineSep).
								append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).
								append(lineSep).
								append(getString(R.string.metadata_bitrate, metadata.bitrate)).
								toString();
					}
					else {
						trackInfoTitle = item.title;
					}

					// Artist, album and year are always cleared, so onPrepareDialog hides those
					// sections. These fields must be set before showDialog(2) because
					// onPrepareDialog reads them.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// Not scrolled yet.
					trackInfoScrollY = 0;

					// Record that we're showing the info.
					showingTrackInfo = true;

					// Show it.
					Radio97143.this.showDialog(2);

					Radio97143.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Show a dialog explaining why an important permission is needed.
	 * @param message The explanatory message.
	 * @param onClickListener The click listener.
	 * @param onCancelListener The cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
	                                  DialogInterface.OnCancelListener onCancelListener) {

		// Build the alert dialog and display it to request permission.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, onClickListener)
				.setNegativeButton(android.R.string.no, onClickListener)
				.setOnCancelListener(onCancelListener);

		// Create and show the dialog.
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this activity's playlist, so another playlist playing still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		// Are we playing the playlist?
		boolean isPlaylist = (playing && isPlayingPlaylist());

		// Show or hide the play button.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Show or hide the pause button.
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does the cached file exist?
	 * @param fileName The cached file's name.
	 * @return true if the file is in the cache folder.
	 */
	private boolean isCachedFilePresent(String fileName) {
		// False without a bound cache service, or with a null or empty name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Is this HTML different from the previous bad HTML?
	 * @param html The HTML to compare.
	 * @return true if the HTML is new, i.e., not equal to the previous bad HTML, false if it's the same.
	 */
	private boolean isNewHtml(String html) {
		// A null html is never new; while lastBadHtml is null, every non-null html is new.
		boolean b = (html != null && html.equals(lastBadHtml) == false);
		return b;
	}

	/**
	 * Used when canWriteSettings is false. The request is stored, and the user is sent to the
	 * system write-settings screen with request code 50. onActivityResult resumes with
	 * requestPermissionForSet once the permission is held.
	 */
	private void requestWriteSettingsPermission(int requestCode, int payload) {
		// Store the request so it can be processed if permission is granted.
		pendingRequestCode = requestCode;
		pendingRequestExtra = payload;

		// Show an explanation to the user.
		String explanation = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Prepare the intent.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI opens the setting page for this app only.
						intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));

						// Start the activity to request permission.
						startActivityForResult(intent, 50);
						break;

					default:
						// Forget the request.
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				// Forget the request.
				pendingRequestCode = -1;
				pendingRequestExtra = -1;
			}
		};

		// Show the dialog.
		showPermissionDialog(explanation, onClickListener, onCancelListener);
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the current track.
	 * @param newPlaylist The new playlist.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new playlist. A service with no playlist
		// simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds a playlist equal to the current one, the index
				// search is skipped and only the state is copied.
				if (!servicePlaylist.matches(playlist)) {
					// A different playlist in the service is left alone, so loading this list
					// never replaces a different playlist the service is playing.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Find the service's current track in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the item the service
					// is playing. Otherwise the item is searched for in the new list, first as an
					// item and then by URI.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index that isValidIndex rejects, including -1 when the item is gone,
					// leaves newPlaylist's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the service's state lets the new list show the same playing or paused
				// state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// playerType 3 is the playlist player value this class sets after every setPlaylist,
			// matching the PLAYER_TYPE extra sent to the service.
			audioService.playerType = 3;
		}
	}

	/**
	 * Show a toast message, using the general-purpose toast instance.
	 * @param message The message to display.
	 */
	private void showToast(String message) {
		// One Toast is reused so repeated messages replace its text instead of queuing; null or
		// empty messages are ignored.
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
	 * Apply the theme's toolbar color, or the specified color if it's not -1.
	 * @param color The color to apply, or -1 to use the theme's color.
	 */
	private void applyToolbarTheme(int color) {
		// Apply theme's toolbar foreground color for the media buttons.
		if (color == -1) {
			// Use theme's toolbar color.
			int toolbarThemeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			// Resource id 0 means the theme has no toolbar_theme attribute, so themeColor keeps
			// its previous value.
			if (toolbarThemeId != 0) {
				StyleSpecs ss = ThemeAttrs.getStyleSpecs(this, toolbarThemeId);
				themeColor = ThemeAttrs.getTextColor(ss);
			}
		}
		else {
			// Use the specified color.
			themeColor = color;
		}

		// Get the text color.
		themeTextColor = themeColor;
		int toolbarThemeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {

			// Get the current toolbar theme's style specs.
			StyleSpecs styleSpecs = ThemeAttrs.getStyleSpecs(this, toolbarThemeId);

			themeTextColor = ThemeAttrs.getAccentColor(styleSpecs, themeColor);
		}

		// Set media button colors.
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN paints the color only where the icon is opaque, keeping its shape.
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the now playing text color.
		TextView nowPlayingText = findViewById(R.id.track_title);
		if (nowPlayingText != null) {
			nowPlayingText.setTextColor(themeColor);
		}

		// Set the time view color.
		TextView timeText = findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(themeColor);
		}

		// Set the stop button color.
		ImageView stopButton = findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the track as the ringtone, notification sound, or alarm sound.
	 * @param index The track index in the playlist.
	 * @param settingRingtoneType One of RingtoneManager.TYPE_RINGTONE,
	 * RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
	 */
	private void setTrackAs(int index, int settingRingtoneType) {

		// Can we write to external storage?
		boolean canWriteToExternalStorage = isExternalStorageMounted();
		// Checks run in this order, and each failure shows a long toast and returns: storage
		// mounted, playlist present, item found, not a live stream, then telephony for ringtones.
		if (!canWriteToExternalStorage) {
			// No external storage.
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(settingRingtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Sanity check.
		if (playlist == null) {
			Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Get the track's data.
		boolean validIndex = playlist.isValidIndex(index);
		AudioItem audioItem = null;
		if (validIndex) {
			audioItem = playlist.getItem(index);
		}

		// Sanity checks.
		if (audioItem == null) {
			Toast.makeText(
					this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		else if (audioItem.type.isLiveStream()) {
			// Unable to use a live stream for a ringtone.
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream, ringtoneTypeName(settingRingtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		else if ((!hasTelephony()) && settingRingtoneType == RingtoneManager.TYPE_RINGTONE) {
			// No phone hardware is present so the ringtone is useless.
			Toast.makeText(
					this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		// OK to set.
		// Create a service intent.
		Intent intent = new Intent(this, SetRingtoneService.class);
		// SetRingtoneReceiver listens for this service's RINGTONE_SET and ERROR broadcasts between
		// onStart and onStop.
		intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", settingRingtoneType);

		// Start setting the ringtone.
		startService(intent);
	}

	/**
	 * Set the time text.
	 * @param text The string.
	 */
	private void setTimeText(String text) {

		// Initialize the time view field if necessary.
		if (timeCurrentView == null) {
			// Looked up lazily; the text is dropped when the layout has no time view.
			timeCurrentView = findViewById(R.id.time_current);
		}

		// Set the time text.
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Start playing the specified track.
	 * @param trackIndex The track index in the playlist.
	 */
	private void playTrack(int trackIndex) {

		// Set the current track index in the playlist.
		if (playlist != null) {
			// The index is set first, so it changes even when the adapter has no item there or the
			// service isn't bound.
			playlist.setCurrentIndex(trackIndex);
		}

		// Get the track.
		AudioItem track = null;
		// playlistView must already be set; onCreate assigns it.
		PlaylistAdapter audioAdapter = (PlaylistAdapter) playlistView.getAdapter();
		if (audioAdapter != null) {
			track = (AudioItem) audioAdapter.getItem(trackIndex);
		}

		if (track != null) {
			// Start the audio service, playing the selected song.
			if (audioService != null) {

				// Set the playlist in the service in case it got cleared.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				// Immediately set the playlist's order in the audio service.
				audioService.setAutoPlay(false);

				// Start playing.
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", trackIndex);
				// startService delivers the play action and keeps the service running beyond the
				// binding. Nulling trackTitleView next makes updateNowPlaying rewrite the title,
				// since it only sets the title while that field is null.
				startService(intent);

				// Show that there's no track yet.
				trackTitleView = null;

				// Have we bound to the audio service?
				if (serviceBound == false) {
					// No, request binding.
					serviceBindRequested = true;
					// The play intent doubles as the bind intent; onServiceConnected then
					// refreshes the UI.
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					// Audio service is already bound, update the UI to show what's playing.
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * statusText keeps the last text so onSaveInstanceState can store it and the Stopped handling
	 * can compare it with no_track.
	 */
	private void setTrackTitle(String s) {
		// Save the string so it can be restored.
		statusText = s;

		// Initialize the track title view field if necessary.
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	private String ringtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}

		// Any other type throws IllegalArgumentException, even when only a toast needed the name.
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
	}

	/**
	 * Get the analytics event name.
	 * @return The event name.
	 */
	private static String getEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Refresh the playlist.
	 */
	private void expandPlaylist() {

		// Create an intent to expand the playlist and save it.
		Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97143.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio97143_PlaylistManager.class);

		// Describe the playlist.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		// Must match the path onCreate gives a playlist built directly from resources.
		playlistExpander.path = "Radio97143/radio_playlist_468308_504518_97143";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		// The class name serves as the id, the same id the locally built playlist in onCreate
		// gets.
		playlistExpander.id = this.getClass().getName();
		// The description goes through a static setter because the intent carries only resource
		// ids and the file name.
		Radio97143_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra(
				"com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio97143_track_files);
		intent.putExtra(
				"com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio97143_track_titles);
		intent.putExtra(
				"com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio97143_track_descriptions);
		intent.putExtra(
				"com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio97143_track_types);

		// The file in which the playlist is saved.
		intent.putExtra(
				"com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
				"Radio97143_playlist.json");
		// Saving after expansion writes Radio97143_playlist.json, the file loadPlaylist and
		// savePlaylist use. PLAYLIST_EXPANDED or an ERROR_EXPANDING status later stops the
		// progress started below.
		intent.putExtra(
				"com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		// Start the service to expand the playlist.
		startService(intent);

		// Show the refresh progress.
		startProgress();
	}

	/**
	 * Refresh the activity's playlist adapter.
	 */
	private void refreshPlaylistAdapter() {

		// Sanity check.
		if (playlistView == null) {
			// Without the list view nothing is updated and a pending auto-play stays pending.
			return;
		}

		// Check if the playlist has been initialized.
		if (playlistView.getAdapter() == null) {
			// Initialize the playlist list view with items.
			playlistView.setAdapter(new PlaylistAdapter(
					Radio97143.this,
					Radio97143.this,
					Radio97143.this,
					playlist,
					R.layout.audio_list_row_radio97143));
		}
		else {
			PlaylistAdapter audioAdapter = (PlaylistAdapter) playlistView.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(playlist);
			}
		}

		// Restore the scroll position.
		restoreScrollPosition();

		// Is the audio service running?
		if (playlist != null && audioService != null) {
			// Start playing the requested track.
			if (autoPlayTrack >= 0) {

				// Are we not already playing the requested playlist?
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on a different
				// playlist, so this playlist is never interrupted. Example: a service paused on
				// this same list stays paused.
				if (audioService.isStopped() ||
						(audioService.isPaused() && isPlaying == false)) {
					playTrack(autoPlayTrack);
				}

				// Don't auto-play again.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				// Start playing if the desired playlist isn't already playing.
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && isPlaying == false)) {
					playTrack(0);
				}
			}
			// Cleared once a playlist and a service both exist, whether or not playback started,
			// so plain auto-play is tried only once.
			autoPlayPending = false;
		}
	}

	/**
	 * @return The preferences for this activity.
	 */
	private SharedPreferences getPrefs() {
		// This named file holds PLAYLIST_MODE and REPEAT_MODE. The scroll position and playback
		// state go to getPreferences, a file private to this activity.
		final SharedPreferences prefs = getSharedPreferences(
				"com.galravik.usaclassicrockradio.AudioActivity",
				Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Get the playlist playback mode.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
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

	/**
	 * Set the playlist playback mode.
	 * @param playbackOrder The playback order.
	 * @param message A message to show, or null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playbackOrder, String message) {
		// The activity's and the service's playlists may be different instances, so both are
		// updated. The enum name() is stored, and commit writes synchronously.
		if (playlist != null) {
			playlist.shuffleMode = playbackOrder;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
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
	 * Set the repeat mode.
	 * @param repeatMode The repeat mode.
	 * @param message A message to show, or null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode through its setter and the local playlist through its field;
		// the name is stored like the playback order.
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
	 * Restore the saved list of tracks scroll position.
	 */
	private void restoreScrollPosition() {

		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			// 0 on first run, which scrolls to the top.
			int firstItem = pref.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstItem);
			}
		}
	}

	/**
	 * Save playback state.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {

			// Get the index of the first visible item.
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no item is completely visible, for example in an empty list, so the top is
			// saved instead.
			if (firstItem == -1) {
				firstItem = 0;
			}

			// Get preferences for writing.
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {

				// Prepare preferences for writing.
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {

					// Set the index of the first visible item,
					// the current player state,
					// and the index of the currently-playing item.
					editor.putInt("listIndex", firstItem);
					// playerState and currentTrack are written only when a playlist exists;
					// listIndex is always written.
					if (playlist != null) {
						editor.putString(
								"playerState",
								playlist.playbackState.name());
						editor.putInt(
								"currentTrack",
								playlist.getCurrentIndex());
					}

					// Do it.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Is this activity playing the playlist?
	 * @return true if this activity is playing the playlist, false if it is not playing.
	 */
	private boolean isPlayingPlaylist() {
		// False when the service isn't connected or no playlist is loaded; true implies
		// audioService is non-null.
		boolean playingPlaylist = (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
		return playingPlaylist;
	}

	/**
	 * Before API 23 there is no runtime check for WRITE_SETTINGS, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean b;

		// Android Marshmallow or greater?
		if (Build.VERSION.SDK_INT >= 23) {
			// Yes, check WRITE_SETTINGS permission.
			b = Settings.System.canWrite(this);
		}
		else {
			// No.
			b = true;
		}

		return b;
	}

	/**
	 * Does the device have telephony hardware?
	 * @return true if the device has telephony hardware, false if not.
	 */
	private boolean hasTelephony() {
		boolean b;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// PHONE_TYPE_NONE means no phone radio, which hides and refuses the ringtone option.
			int phoneType = telephonyManager.getPhoneType();
			b = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		else {
			// Assume it does.
			b = true;
		}

		return b;
	}

	/**
	 * Can we write to external storage? (Without checking for permission).
	 * @return true if we can write to external storage, false if not.
	 */
	private static boolean isExternalStorageMounted() {
		String externalStorageState = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; read-only media returns false.
		boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState);
		return externalStorageMounted;
	}

	/**
	 * Some action is occurring; make the Refresh Item show progress.
	 */
	private void startProgress() {

		// Is the Refresh Item ready?
		boolean pending = true;
		// Before onCreateOptionsMenu has run, refreshItem is null and the request is remembered.
		// onCreateOptionsMenu starts it, and the flag survives recreation in the saved state.
		if (refreshItem != null) {
			// Yes, start the progress in the Refresh Item.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else {
			// No, start it when the Refresh Item is ready.
			pending = true;
		}

		// Update the pending property.
		startProgressPending = pending;
	}

	/**
	 * The action has stopped, stop showing progress.
	 */
	private void stopProgress() {
		// Is the Refresh Item ready?
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		// Cleared even without a refresh item so a deferred start doesn't fire later.
		startProgressPending = false;
	}

	/**
	 * Update the now-playing UI from the audio service.
	 */
	private void updateNowPlaying() {

		// Is this activity playing the playlist?
		if (audioService != null &&
				isPlayingPlaylist()) {

			// Reached only while the service plays this playlist; without a track the time resets
			// to 0:00.
			if (audioService.hasTrack()) {
				// Get the playing track's information.
				if (trackTitleView == null) {
					// The title is fetched only when trackTitleView is null, which playTrack and
					// onStop force.
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}

				// Update the progress every second if necessary.
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Starts the once-a-second progress chain while playing.
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else {
				// No track is playing.
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Save the playlist.
	 */
	private void savePlaylist() {

		// Create an intent to save the playlist.
		Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97143.PlaylistManager.action.SAVE",
				null, this, Radio97143_PlaylistManager.class);
		intent.putExtra(
				"com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
				"Radio97143_playlist.json");
		// The manager takes the playlist through the static setter; the intent carries only the
		// file name.
		Radio97143_PlaylistManager.setCurrentPlaylist(playlist);

		// Start the service that manages the playlist data.
		startService(intent);
	}

	/**
	 * The user has requested to start playing a new audio item.
	 * @param trackIndex The track's zero-based integer position in the playlist.
	 */
	@Override
	public final void onItemClick(int trackIndex) {

		// Negative indices are ignored.
		if (trackIndex < 0) {
			// Invalid track index.
			return;
		}

		// Start audio service playback with a new track.
		playTrack(trackIndex);

		// Look up the analytics event name and title.
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int menuIndex) {

		// The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id the track index, and onContextItemSelected reads both back. An invalid
		// index leaves the menu empty.
		if (playlist != null && playlist.isValidIndex(menuIndex)) {

			// Set the title and the track info menu item.
			AudioItem audioItem = playlist.getItem(menuIndex);
			// Track info is offered only when the item exists.
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, menuIndex, Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Set the ringtone and notification sound menu items.
			if (ringtoneAllowed && hasTelephony()) {
				// The ringtone item also needs telephony hardware.
				contextMenu.add(1, menuIndex, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				contextMenu.add(2, menuIndex, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				contextMenu.add(3, menuIndex, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}

			// Set the share menu.
			if (shareAllowed) {
				contextMenu.add(4, menuIndex, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio97143_activity_title);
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

		Resources resources = getResources();
		String[] parentClassNamesArray = resources.getStringArray(R.array.activity_000_classes);

		return parentClassNamesArray;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		boolean b = parentChecker.isReachable(this, "material");
		return b;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		switch (requestCode) {
			case 50: {
				// User has returned from granting permission to write settings.
				// Does this app now have permission?
				if (canWriteSettings()) {
					// Both stored values must still be set, since the dialog's cancel path resets
					// them to -1.
					if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
						requestPermissionForSet(
								pendingRequestCode,
								pendingRequestExtra);
					}
				}
				else {
					// Forget the request.
					pendingRequestCode = -1;
					pendingRequestExtra = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The user has clicked a view.
	 * @param view The view that received the click.
	 */
	@Override
	public void onClick(View view) {

		// Sanity check.
		if (view == null) {
			return;
		}

		int viewId = view.getId();

		if (viewId == (R.id.play)) {

			// Play button.
			if (audioService != null) {

				// Update the playlist in the service.
				audioService.setPlaylist(playlist);

				// This control always plays the playlist.
				audioService.playerType = 3;

				// Play the list.
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// The service plays from the playlist's current index, or 0 when there is no
				// playlist.
				int index = 0;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", index);

				// Use the playlist player.
				intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);

				startService(intent);

				// Look up the analytics event name and title.
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == (R.id.pause)) {

			// Pause button.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == (R.id.stop)) {

			// Stop button.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev) {

			// Previous.
			if (isPlayingPlaylist()) {

				// Start the intent to move to the previous item.
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				// When the service plays this playlist, it moves on its own. Otherwise only the
				// local index moves below and nothing starts playing.
				startService(intent);
			}
			else if (playlist != null) {

				// The audio service isn't playing so move the playlist's index
				// to the previous item.
				playlist.previous();

				// Refresh the list view to show the new current item.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {

				// Show that there is no current playlist.
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {

			// Next.
			if (isPlayingPlaylist()) {

				// Start the intent to move to the next item.
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				// Same split as for previous; the local step uses MANUAL advance.
				startService(intent);
			}
			else if (playlist != null) {

				// Move the playlist's index to the next item.
				playlist.advance(Playlist.AdvanceMode.MANUAL);

				// Refresh the list view to show the new current item.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {

				// Show that there is no current playlist.
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Shuffle mode is indicated and toggled here.
			if (getPlaylistMode() ==
					Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// The repeat mode indicator and toggle.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {

				case OFF:
					// Single repeat mode.
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					// Playlist repeat mode.
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					// Repeat off.
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Sanity check.
		int trackIndex = item.getItemId();
		// The item id is the track index and the group id the action. An unset id or an unknown
		// group goes to the base class.
		if (trackIndex != -1) {
			int groupId = item.getGroupId();

			switch (groupId) {
				case 6: {
					// Track info.
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						// The item is stored first because onPrepareDialog for dialog 3 reads it
						// and starts the info task.
						if (item2 != null) {

							// Save the audio item for the wait dialog.
							pendingTrackItem = item2;

							// Show the wait dialog.
							showDialog(3);
						}
					}
					break;
				}

				case 1:
					// Set as ringtone.
					if (ringtoneAllowed) {
						// WRITE_SETTINGS is needed first, and requestPermissionForSet then handles
						// storage. Group, request code and sound type stay paired: 1 ringtone, 2
						// notification, 3 alarm.
						if (canWriteSettings()) {
							requestPermissionForSet(1, trackIndex);
						}
						else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;

				case 2:
					// Set as notification sound.
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							requestPermissionForSet(2, trackIndex);
						}
						else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;

				case 3:
					// Set as alarm sound.
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							requestPermissionForSet(3, trackIndex);
						}
						else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;

				case 4: {
					// Share, only if it is allowed.
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {

								String sharedText = describeTrack(audioItem);

								// Prepare the text to be shared.
								if (sharedText.length() == 0) {
									// Used when describeTrack returns empty text.
									sharedText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
							}
							else {
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						// Share if the intent is available.
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}

				case 11: {
					// Cache the track and play it when it's ready.
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null && item2.isDownloadable() && item2.type.isLiveStream() == false) {

							// Each PendingIntent gets its own request code from
							// IdGenerator.next(), so the play and load intents don't replace one
							// another.
							int requestCode = IdGenerator.next();
							String title = item2.title;
							Intent audioPlayerIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY",
									null, this, AudioService.class);
							audioPlayerIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", trackIndex);
							audioPlayerIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								audioPlayerIntent.putExtra(
										"com.galravik.usaclassicrockradio.extra.PLAYLIST_ID",
										playlist.id);
							}

							// Identify the playlist so it can be reloaded later.
							audioPlayerIntent.putExtra(
									"com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX",
									Radio97143_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								audioPlayerIntent.putExtra(
										"com.galravik.usaclassicrockradio.extra.TITLE",
										title);
							}

							// Pending intent for reloading the playlist later.
							Intent loadPlaylistIntent = Radio97143_PlaylistManager.createLoadIntent(
									this,
									"Radio97143_playlist.json");
							// The pending load intent carries a way to reload this playlist from
							// Radio97143_playlist.json.
							audioPlayerIntent.putExtra(
									"com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(),
											loadPlaylistIntent, 0));
							PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode,
									audioPlayerIntent, 0);

							// Was the intent created ok?
							if (pendingPlayIntent != null) {

								// Are we bound to the cache service?
								if (audioCacheService != null) {

									// Let the cache service handle it.
									audioCacheService.startDownload(item2.uri, false, true, pendingPlayIntent);
								}
								else {

									// Start the cache service to handle it, it isn't running.
									Intent intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item2.uri);
									intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
									intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									// Without a bound cache service, the DOWNLOAD action starts it
									// with AUTOPLAY true and the pending play intent.
									startService(intent);
								}

								// Look up the analytics event name and title.
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case 12: {
					// Download the track.
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null && item2.isDownloadable() && item2.type.isLiveStream() == false) {
							// Download only: AUTOPLAY is false and no play intent is passed.
							if (audioCacheService == null) {

								// Start the cache service to handle it, it isn't running.
								Intent intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item2.uri);
								intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
								startService(intent);
							}
							else {
								audioCacheService.downloadFile(item2.uri);
							}
						}
					}
					break;
				}

				case 13: {
					// Cancel the download.
					if (playlist != null && audioCacheService != null) {
						// Cancelling needs a bound cache service; otherwise nothing happens.
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
					break;
				}

				case 14:
				case 15: {
					// Play the track.
					playTrack(trackIndex);

					// Look up the analytics event name and title.
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 16: {
					// Pause.
					if (audioService != null && playlist != null) {

						// Is the audio service playing the list and is this the current item?
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex)) {
							// Reached only when this row is the service's current item; other rows
							// do nothing.
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case 17: {
					// Stop.
					if (audioService != null && playlist != null) {

						// Is the audio service playing the list and is this the current item?
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case 18: {
					// Restart.
					if (audioService != null && playlist != null) {
						boolean changed = false;

						// Is the audio service playing the list and is this the current item?
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							// Restart also rewinds the cached progress to 0. For other rows only
							// the cached progress is reset, and only with a bound cache service.
							audioService.stopPlayback();

							if (audioCacheService != null) {
								audioCacheService.setItemOrder(playlist.getUri(trackIndex), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemOrder(playlist.getUri(trackIndex), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case 19: {
					// Delete the cached file.
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null) {
							if (audioCacheService == null) {

								// Start the cache service to handle it, it isn't running.
								Intent intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item2.uri);
								startService(intent);
							}
							else {
								// Let the cache service handle it.
								audioCacheService.deleteCached(item2.uri);
							}
						}
					}
					break;
				}

				default:
					// Some other menu item, let someone else handle it.
					return super.onContextItemSelected(item);
			}
		}
		else {
			// Id not set, let someone else handle it.
			return super.onContextItemSelected(item);
		}

		// Handled groups return true even when their checks skipped the action.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create the local broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up the button bar.
		setToolbarTitle(R.string.Radio97143_activity_title);
		// The controls are inflated into the stub before the buttons are looked up, since the
		// buttons come from radio_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps its own id instead of taking the stub's.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Create the playlist view widget.
		playlistView = findViewById(R.id.recycler);
		// Rows don't change the list's own size, so RecyclerView can skip relayout of the whole
		// view.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Restore the state if possible.
		if (accentColor == -1) {
			accentColor = StationNames.getStationId(this);
		}
		boolean trackInfoRequested;
		// Keys mirror onSaveInstanceState.
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means track info was being fetched, so it counts as a request
			// below.
			if (pendingTrackItem != null) {
				trackInfoRequested = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore status text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoRequested = false;
		}

		// Set the item to play automatically if requested by an outside Intent.
		boolean fromNotification;
		Intent receivedIntent = getIntent();
		if (receivedIntent != null) {
			// -1 when the intent has no AutoPlayTrack extra.
			autoPlayTrack = receivedIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = receivedIntent.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}

		// Automatically play the playlist on a fresh start that didn't come from a notification.
		autoPlayPending = (savedInstanceState == null && fromNotification == false);

		// Update the playlist.
		if (Radio97143_PlaylistManager.isLoadingOrExpanding(this) == false) {
			// Expandable playlists load asynchronously and show the refresh item; others are built
			// now from the resource arrays.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio97143_track_types,
					R.array.Radio97143_track_files);

			// 86400000 ms is 24 hours; 0 makes any saved copy count as expired.
			if (playlistExpandable) {
				// Get the playlist asynchronously.
				needRefresh = true;

				// Load the playlist from local storage if not expired.
				// Force expiration when the track info is being shown.
				loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
			}
			else {
				// Get the playlist from the local resource items.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// Must match the path in expandPlaylist.
				playlistExpander.path = "Radio97143/radio_playlist_468308_504518_97143";
				playlistExpander = playlistExpander.fromResources(
						this,
						R.array.Radio97143_track_files,
						R.array.Radio97143_track_titles,
						R.array.Radio97143_track_descriptions,
						R.array.Radio97143_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.id = this.getClass().getName();
				playlist = playlistExpander.build();

				// Shown immediately; auto-play waits in refreshPlaylistAdapter or
				// onServiceConnected until the service is bound.
				refreshPlaylistAdapter();
			}
		}
		else {

			// On a fresh start the flags are recomputed; after recreation they came from the saved
			// state.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio97143_track_types,
						R.array.Radio97143_track_files);
			}

			// Is the playlist expanding in the background?
			if (Radio97143_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Set the music volume control.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ads.
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		// Remember the display's rotation.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Apply the toolbar's theme color.
		applyToolbarTheme(-1);

	}

	/**
	 * Create custom dialogs.
	 * @param id The dialog identifier.
	 * @return A Dialog instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialog 2 shows track info and dialog 3 waits for it. The framework creates each once and
		// calls onPrepareDialog on every show. removeDialog(3) discards the wait dialog, so the
		// next showDialog(3) prepares it again and starts a new task.
		switch (id){

			case 2: {
				// Track info dialog.
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog and onSaveInstanceState look up its
				// children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// Get the dialog.
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView);

				// OK and cancel both clear showingTrackInfo, so saved state and onPrepareDialog no
				// longer treat the info as shown.
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The user has clicked OK.
						showingTrackInfo = false;
					}
				})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
				break;
			}

			case 3: {
				// Waiting for track info.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling only matters while a task runs. It also drops the pending item so
				// onSaveInstanceState no longer saves it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Are we still getting info?
						if (trackInfoTask != null) {
							// Yes, cancel the task and hide the dialog.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Create this activity's Action Bar menu.
	 * @param menu The menu.
	 * @return true for the menu to be displayed, false to not display it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Show or remove the share menu item.
		if (shareMenuVisible) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Set up the refresh item.
		if (needRefresh) {
			// The refresh item exists only for expandable playlists, and a progress start deferred
			// by startProgress is applied now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startProgress();
			}
		}
		else {
			// With refreshItem null, later startProgress calls stay pending.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy() {

		// If the track info task is still running, kill it.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		// Clear the audio service.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * The action bar menu has been selected.
	 * @param item The menu item that was selected.
	 * @return true if the selection was processed, false if not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean processed = false;

		Playlist.ShuffleMode playlistPlaybackMode = null;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;

			case R.id.refresh:
				// Save the playback state and refresh the playlist.
				savePlaybackState();
				expandPlaylist();

				// Look up the analytics event name and title.
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;

			case R.id.shuffle_mode_off:
				// Do not shuffle the playlist.
				playlistPlaybackMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(
						playlistPlaybackMode,
						null);
				// processed stays false, so the base class also receives the shuffle items.
				processed = false;
				break;

			case R.id.shuffle_mode_on:
				// Shuffle the playlist.
				playlistPlaybackMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(
						playlistPlaybackMode,
						null);
				processed = false;
				break;

			case R.id.repeat_mode_off:
				// Do not repeat.
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_all:
				// Repeat the playlist.
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_single:
				// Repeat the song.
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							null);
					processed = true;
				}
				break;

			case R.id.share: {

				// Share what's currently playing.
				String currentPlayedItemDescription = "";

				// Does the audio service have a track?
				if (audioService != null && audioService.hasTrack()) {

					String nowPlayingText = audioService.getNowPlayingText();
					// Priority: the service's now-playing text unless it is the no_track text,
					// with a public URI appended. After that comes the playlist's current item,
					// then the station name.
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						currentPlayedItemDescription = getString(R.string.listening_to, nowPlayingText);
					}

					// Append the URI if possible.
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (currentPlayedItemDescription.length() > 0) {
							currentPlayedItemDescription += " ";
						}
						currentPlayedItemDescription += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {

					// Describe the selected item.
					currentPlayedItemDescription = describeTrack(playlist.getCurrentItem());
				}

				// Prepare the text to be shared.
				if (currentPlayedItemDescription.length() == 0) {
					// Get the default text.
					String radioName = StationNames.getName(this, accentColor);
					currentPlayedItemDescription = getString(R.string.listening_to, radioName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT,
						currentPlayedItemDescription);

				startActivity(intent);

				processed = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}

				processed = true;
				break;
		}

		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {

		// Let the base class do its thing.
		super.onPause();

		// Save the playback state.
		savePlaybackState();

		// Set true by onRetainCustomNonConfigurationInstance, which runs after onPause during a
		// configuration change.
		configRetained = false;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Let the base class process.
		super.onPrepareDialog(id, dialog);

		// Set custom dialog field values.
		switch (id){

			case 2: {

				// Are we supposed to show track info now?
				if (showingTrackInfo) {
					// Each section below is hidden together with its heading and divider when its
					// value is null or empty.
					if (trackInfoView != null) {

						// Show the title.
						TextView titleText = trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							String title = trackInfoTitle;
							if (title == null || title.length() == 0) {
								title = getString(R.string.track_has_no_title);
							}
							titleText.setText(title);
						}

						// Show the artist if available.
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

							// Show the divider and artist text.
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
							// No artist info.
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

						// Show the album if available.
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

							// Show the album.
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
							// Hide the album;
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

						// Show the year if available.
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {

							// Show the year.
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
							// Hide the year;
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

						// Show the Shoutcast metadata if available.
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

							// Show the divider.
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
							// Hide the divider.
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

						// Show the description.
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

							// Show the divider and description text.
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);

								// Scroll to the previous position.
								final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
								if (scroll != null) {
									// Posted so the scroll happens after layout; before layout the
									// view has no content height to scroll.
									scroll.post(new Runnable() {
										@Override
										public void run() {
											scroll.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else {
							// Hide the divider.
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

				break;
			}

			case 3: {

				// Are we still waiting for metadata?
				final AudioItem audioItem = pendingTrackItem;
				if (audioItem != null) {

					if (audioItem.type.isLiveStream()) {

						// Start the track info task.
						if (isNewHtml(audioItem.uri)) {
							// Kept set while the task runs so onSaveInstanceState saves it and a
							// recreated activity asks again.
							pendingTrackItem = audioItem;
							StreamInfoTask2.AudioFocusListener streamInfoListener = new Radio97143$15(this, audioItem);

							StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamInfoListener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{audioItem.uri});
						}
						else {
							// The current live stream URI hasn't provided usable information.
							// Show the audio item information alone.
							showTrackInfo(audioItem, TrackInfo.empty());
						}
					}
					else {
						pendingTrackItem = audioItem;
						MetadataCallback fileInfoListener = new Radio97143$16(this, audioItem);

						if (audioItem.isAsset()) {
							// Selected track is an asset file.
							AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
							trackInfoTask = assetInfoTask;
							try {
								// Get the file args.
								String filename = audioItem.uri;
								// playlist is still null if the screen was recreated before it
								// loaded; the file name is then used alone.
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "music" and file "a.mp3" give "music/a.mp3"; a
								// null or empty folder uses the file name alone.
								String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

								// Execute the task.
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

							} catch (IOException e) {
								e.printStackTrace();

								// We're done.
								trackInfoTask = null;
								pendingTrackItem = null;

								// Posting lets the current showDialog(3) finish before the wait
								// dialog is removed and the item's own fields are shown.
								if (mainHandler != null) {
									mainHandler.post(new Radio97143$17(this, audioItem));
								}
							}
						}
						else {
							// It's an internet media file.
							StreamInfoTask htmlInfoTask = new StreamInfoTask(fileInfoListener);
							trackInfoTask = htmlInfoTask;
							htmlInfoTask.execute(new String[]{audioItem.uri});
						}
					}
				}
				else {
					// There is nothing to get info for.
					if (mainHandler != null) {
						// Posted for the same reason: the wait dialog is still being prepared at
						// this point.
						mainHandler.post(new Radio97143$18(this));
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// A cancelled request arrives with empty grantResults and sets nothing; the stored
				// request is cleared either way.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Forget the request.
		pendingRequestCode = -1;
		pendingRequestExtra = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			// Only expandable playlists are refreshed here. An EXPANDED status re-expands, SAVED
			// reloads if the copy is under 24 hours old, and anything else leaves the list as it
			// is.
			PlaylistStatus status = Radio97143_PlaylistManager.readStatus(this);

			// Expand or get the playlist if possible.
			if (status == PlaylistStatus.EXPANDED) {
				// Expand it.
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Get the saved playlist.
				loadPlaylist(86400000L);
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

		// Save the fact that we just changed configuration.
		this.configRetained = true;

		// Use the base class implementation.
		Object retained = super.onRetainCustomNonConfigurationInstance();
		return retained;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Written only while info is being fetched; onCreate treats its presence as a request.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// Save the description scroll position.
			ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				// Read from the live view only while the info shows. Otherwise no value is written
				// and onCreate uses 0.
				trackInfoScrollY = scroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save the metadata in case we're showing track info.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the progress indicator state.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

		// Save the playlist refresh state.
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Store status text
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Get the stream type.
		streamType = PodcastPreferences.getPlayerType(this);

		// Request binding to the audio service if necessary.
		if (!serviceBound && !serviceBindRequested) {

			// Mark that we've requested binding.
			serviceBindRequested = true;

			// Establish a binding with the audio service.
			Intent intent = new Intent(
					"com.galravik.usaclassicrockradio.audio.action.START",
					null, this, AudioService.class);

			// Set the player type to the playlist player.
			intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);

			// serviceBindRequested keeps onStart and playTrack from binding twice before
			// onServiceConnected. onStop resets both flags after unbinding.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		}

		// Bind the audio cache service too, so its cache lists load and the rows' cache states
		// are brought in line.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for state change and other messages from the audio service.
		if (audioServiceReceiver == null) {
			// Receivers are registered with the local broadcast manager only while the activity is
			// started. onStop unregisters and nulls each one, and the null checks prevent a second
			// registration.
			IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register for ringtone set messages.
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Register for playlist manager messages.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.galravik.usaclassicrockradio.Radio97143.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97143.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97143.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Update the now playing text.
		updateNowPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist for later loading.
		if (playlistExpandable && Radio97143_PlaylistManager.isSavingOrExpanding(this) == false) {
			// Skipped for non-expandable playlists and while the manager is saving or expanding.
			savePlaylist();
		}

		// Cancel the cache task.
		if (cacheTask != null) {
			// cancel(true) makes the cache task's loop stop at its next isCancelled check.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind the audio service if it's bound.
		if (serviceBound) {
			unbindService(serviceConnection);
			// Both flags are reset so the next onStart binds again.
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Unbind the audio cache service if it's bound.
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// Unregister for state change and other messages from the audio service.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister for set ringtone messages.
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister for playlist manager messages.
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear the now-playing text view widget.
		trackTitleView = null;
		// Nulling the title view makes the next updateNowPlaying fetch and show the title again.
		// The seek bar is looked up again when a Stopped state arrives.
		seekBar = null;

		// No pending indicator.
		stopProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {

		// Use the requested background color if the color has been set.
		if (color != -1) {
			// -1 means no swatch color; a textColor of -1 makes applyToolbarTheme use the theme's
			// color.
			toolbarColor = color;

			LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		// Apply the foreground color.
		applyToolbarTheme(textColor);
	}

	/**
	 * Don't do anything on user leave hint.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handle messages from the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Process the intent.
			String action = intent.getAction();
			if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handle messages from the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Process the intent.
			String action = intent.getAction();
			boolean isPlaying = false;
			// A loaded playlist gets the saved repeat mode and the activity's playback order. It is
			// reconciled with the service, shown, and written back to Radio97143_playlist.json.
			if ("com.galravik.usaclassicrockradio.Radio97143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Should the audio service get the new playlist?
				isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Use the saved repeat mode; keep the current playback order.
				SharedPreferences prefs = getPrefs();
				String savedRepeat = (prefs != null ? prefs.getString("REPEAT_MODE", null) : null);
				Playlist.RepeatMode repeatMode = (savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF);
				Playlist.ShuffleMode playbackOrder = getPlaylistMode();

				// Get the playlist.
				Playlist loadedPlaylist = Radio97143_PlaylistManager.getCurrentPlaylist();

				// Connect the playlist.
				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					// Runs before refreshPlaylistAdapter, whose auto-play check compares against
					// the service's playlist that this call may replace.
					syncPlaylistWithService(playlist);

					// Refresh the playlist view's adapter with the new playlist.
					refreshPlaylistAdapter();
					// Writes the loaded list back so the saved copy carries the repeat mode and
					// order just applied.
					savePlaylist();

					// Share the playlist with the audio service.
					if (isPlaying) {
						// Done after syncPlaylistWithService as well, so a service whose list was
						// null or the same playlist always ends up holding this instance.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					// Update the blinking widget.
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}

				return;
			}

			if ("com.galravik.usaclassicrockradio.Radio97143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Expand the playlist.
				expandPlaylist();
				return;
			}

			if ("com.galravik.usaclassicrockradio.Radio97143.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Should the audio service get the new playlist?
				isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Use the saved repeat mode; keep the current playback order.
				SharedPreferences prefs = getPrefs();
				String savedRepeat = (prefs != null ? prefs.getString("REPEAT_MODE", null) : null);
				Playlist.RepeatMode repeatMode = (savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF);
				Playlist.ShuffleMode playbackOrder = getPlaylistMode();

				// Get the playlist.
				Playlist loadedPlaylist = Radio97143_PlaylistManager.getCurrentPlaylist();

				// Connect the playlist.
				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					// As on load, the service is reconciled before the adapter's auto-play check
					// reads its playlist.
					syncPlaylistWithService(playlist);

					refreshPlaylistAdapter();

					// Share the playlist with the audio service.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Progress stops on expansion even when the manager had no playlist to hand over.
				stopProgress();
				return;
			}
			if ("com.galravik.usaclassicrockradio.Radio97143.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			if ("com.galravik.usaclassicrockradio.Radio97143.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Get the status code.
				String statusCode = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// valueOf throws IllegalArgumentException for a status name that isn't a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
					switch (playlistStatus) {
						default:
							break;

						case ERROR_EXPANDING:
							stopProgress();
							break;
					}
				}
				return;
			}
		}
	}

	/**
	 * Handle messages from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Process the intent.
			String action = intent.getAction();
			// Broadcasts for other playlists are ignored, so the controls only reflect this
			// activity's list.
			if (isPlayingPlaylist() == false) {
				// Do not show changes from other players.
				return;
			}
			if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
				intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);
				// valueOf throws NullPointerException for a missing state extra and
				// IllegalArgumentException for an unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						// Show the track title.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						// Stop blinking the time view.
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								// Stopping the blink can leave the time hidden, so it is made
								// visible again.
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						// Show the play button and hide the pause button.
						updatePlayPauseButtons(false);

						// Stop blinking the time view.
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}

						// The title is blanked on stop unless it currently shows the no_track
						// text.
						if (statusText != null &&
								statusText.equals(getString(R.string.no_track)) == false)
							setTrackTitle("");

						break;

					case Playing:

						updateNowPlaying();

						// Show the pause button and hide the play button.
						updatePlayPauseButtons(true);

						// Stop blinking the time view.
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;

					case Paused:
						// Hide the pause button and show the play button.
						updatePlayPauseButtons(false);

						// Show that we're paused.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				// Display the playing track.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				// Every state change redraws the rows so the current item's display follows it.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}
			if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {

				// Is the seekbar available?
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int seekPosition = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					// Update the current time.
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					// Update the current position.
					int seekPosition = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}

			if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlaying = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text while stopped is blanked unless the
				// title shows no_track, matching the Stopped case.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null &&
								statusText.equals(getString(R.string.no_track)) == false)
							nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
				return;
			}
			if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Show an error in the track title view.
					setTrackTitle(errorMessage);
				}
				return;
			}
		}
	}

	/**
	 * Update the cache states of the playlist's items.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		/**
		 * activity must be set before execute, because doInBackground reads its fields from the
		 * worker thread.
		 */
		Radio97143 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;

			// Without a playlist or a bound cache service nothing changes and false is returned.
			if (currentPlaylist != null && activity.audioCacheService != null) {

				// Get the cache settings.
				boolean cacheEnabled = NetworkState.isCacheEnabled();
				boolean autoDownload = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean currentlyPlaying =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist plays, currentlyPlaying is false, so the playing-state
					// update below is skipped whatever isSameItem returns.
					AudioItem currentAudioItem = currentlyPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int listSize = activity.playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String s = item.uri;
							boolean currentlyPlayingItem = item.isSameAs(currentAudioItem);

							// Is this item cached?
							if (activity.audioCacheService.containsItem(s)) {
								CacheItem cachedItem = activity.audioCacheService.getCacheItem(s);
								// Kept entries stay available only while caching is
								// enabled and the file exists.
								if (cachedItem.keep) {
									// Drop the file unless caching is enabled and the file is present.
									if (!(cacheEnabled && activity.isCachedFilePresent(cachedItem.fileName))) {
										activity.audioCacheService.setItemKeep(s, false);
										updated = true;
									}
								}
								else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded file that is missing, or whose caching is
									// disabled, falls back to NONE.
									if (cacheEnabled && activity.isCachedFilePresent(cachedItem.fileName)) {
										activity.audioCacheService.setItemKeep(s, true);
									}
									else {
										activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								// With autoDownload, QUEUED cacheable files are queued. A PLAYING
								// or STREAMING mark on any item other than the one playing is
								// reset to STOPPED.
								CacheItem.CacheState cacheState = cachedItem.state;
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// Start downloading if it's a downloadable file.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!currentlyPlaying || !currentlyPlayingItem)) {
									// Show a streaming item as stopped unless it is currently playing.
									activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							if (currentlyPlaying && currentlyPlayingItem) {
								CacheItem.CacheState cacheState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// When the service is neither playing nor paused, the current
									// item's state is left as it is.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									cacheState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(s, cacheState);
								updated = true;
							}
						}
					}
				}
				else {

					// Without the audio service, only file availability is reconciled.
					int listSize = activity.playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String s = item.uri;

							// Is this item cached?
							if (activity.audioCacheService.containsItem(s)) {
								CacheItem cachedItem = activity.audioCacheService.getCacheItem(s);
								if (cachedItem.keep) {
									if (cacheEnabled && activity.isCachedFilePresent(cachedItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemKeep(s, false);
								}
								else {
									if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFilePresent(cachedItem.fileName)) {
										activity.audioCacheService.setItemKeep(s, true);
									}
									else {
										activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// true makes onPostExecute redraw the list.
			return updated;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// After cancel, AsyncTask calls onCancelled instead of this method; the check guards
			// the same case.
			if (isCancelled() == false && updated && activity.playlistView != null) {

				// Update the list to reflect the cache states.
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

}
