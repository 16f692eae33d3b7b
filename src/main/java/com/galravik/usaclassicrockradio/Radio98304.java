/*
 * Runs the radio screen: it shows a playlist in a list, drives playback through AudioService, and
 * drives downloads through AudioCacheService. onStart binds both services and registers local
 * broadcast receivers, and onStop undoes all of it, so service references and receivers only live
 * between those two calls. The playlist is either built straight from resource arrays or loaded
 * and expanded by Radio98304_PlaylistManager through service intents, with the result coming back
 * through PlaylistManagerReceiver. Buttons and list taps send intents to the audio service, and
 * the state broadcasts it sends back update the buttons, title, elapsed time and blinking. Shuffle
 * and repeat modes persist in shared preferences, and list context menus set tones, share, manage
 * the cache or show track info dialogs.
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

public class Radio98304 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * -1 marks the value as unset; onCreate fills it from StationNames.getStationId, and it is
	 * later passed to StationNames.getName to build the fallback share text.
	 */
	int themeColor = -1;
	private int toolbarColor;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	private TextView trackTitleView;
	private String statusText;
	private TextView currentTimeView;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	
	private boolean retainingInstance;
	/**
	 * bindPending stops onStart from issuing a second bind while one is still in flight;
	 * serviceBound becomes true only in onServiceConnected, and both are reset together in onStop
	 * after unbinding.
	 */
	private boolean bindPending = false;
	private boolean serviceBound = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Cleared in cacheConnection.onServiceDisconnected; nothing else in this class reads or
	 * assigns it.
	 */
	private CacheLoader cacheSession;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Each receiver is created and registered in onStart only when its field is null, and onStop
	 * unregisters it and nulls the field again, so a new instance is registered on every start.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * These flags decide which tone and share entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks them again before acting on a selection.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * ARGB defaults for the control icons and text; applyToolbarTint replaces both values once a
	 * theme or palette color is known.
	 */
	private int controlTint = 0xDFFFFFFF;
	private int activeTint = 0xDFFFFFFF;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; while it is null, a request to show
	 * refresh progress is recorded in progressPending and replayed when the menu is built.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;

	// Toggles the elapsed time view on and off while playback is paused.
	private boolean blinkVisible = false;
	/**
	 * The runnable swaps visibility on each tick, so a paused track makes the elapsed time flash.
	 * Every place that calls stop() also forces the view back to VISIBLE, because stopping can
	 * leave it on an invisible phase.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() { @Override public void run() {
		if(currentTimeView != null) {
			currentTimeView.setVisibility(blinkVisible?View.VISIBLE:View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	}});

	/**
	 * Overwritten in onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it, such
	 * as the track info dialog steps, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second and reschedules itself only while isPlaying() is true, so
	 * the loop stops on its own after pause or stop. A position of -1 (nothing to report) shows
	 * "0:00". When there is no seek bar it posts on the time view instead.
	 */
	private Runnable progressUpdater = new Runnable() { @Override public void run() {
		if(audioService != null) {
			if(seekBar != null) {
				int pos = audioService.getPosition();
				if(pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				int pos = audioService.getPosition();
				if(pos != -1) {
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else {
					setCurrentTimeText("0:00");
				}
				
				if(audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	}};
	
	/**
	 * Builds the "listening to" text for an item. Title "T" with album "B", artist "A" and
	 * year "Y" gives "T (B, A, Y)". With only artist and year it gives "T (A, Y)", and
	 * with none just "T". Web links add the uri after a space. Without a title the uri alone is
	 * used, and with neither the format gets an empty string.
	 */
	private String buildNowPlayingText(AudioItem ai) {
		String altText = "";
		
		if(ai != null) {
			String title = ai.title;
			if(title != null && title.length() > 0) {
				boolean haveAlbum = ai.album != null && ai.album.length() > 0;
				boolean haveArtist = ai.artist != null && ai.artist.length() > 0;
				// The flag tests the year field; the year is always placed last inside the
				// brackets.
				boolean haveComposer = ai.year != null && ai.year.length() > 0;
				boolean haveOther = haveAlbum || haveArtist || haveComposer;
				if(haveOther) {
					altText = title + " (";
					if(haveAlbum) {
						altText += ai.album;
						if(haveArtist) {
							altText += ", " + ai.artist;
						}
						if(haveComposer) {
							altText += ", " + ai.year;
						}
					}
					else if(haveArtist) {
						altText += ai.artist;
						if(haveComposer) {
							altText += ", " + ai.year;
						}
					}
					else if(haveComposer) {
						altText += ai.year;
					}
					altText += ")";
				}
				else {
					altText = title;
				}
				// The uri goes after the closing bracket, for example "T (A) " followed by the
				// uri, and only when the item says its uri can be shared.
				if(ai.hasShareableUri()) {
					if(altText.length() > 0) {
						altText += " ";
					}
					altText += ai.uri;
				}
			}
			else {
				String path = ai.uri;
				if(path != null && path.length() > 0) {
					altText = ai.uri;
				}
			}
		}
		
		// The assembled text is inserted into the listening_to string resource, so an item with no
		// title and no uri still yields that resource with an empty argument.
		return getString(R.string.listening_to, altText);
	}

	/**
	 * Turns a RingtoneManager type into the label used in the error toasts of setRingtoneFromItem.
	 * Values other than the three tone types throw IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
	}
	
	/**
	 * Joins the parts and lowercases them, giving "radio_event".
	 */
	private static String buildEventName() {
		StringBuilder sb = new StringBuilder();
		sb.append("Radio");
		sb.append('_');
		sb.append("event");
		return sb.toString().toLowerCase();
	}
	
	// Brings the cache states of the playlist items in line with the cached files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute(); doInBackground and onPostExecute reach the playlist, both
		 * services and the list through it without a null check.
		 */
		Radio98304 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] args) {
			// Set whenever a cache entry is changed, and returned so that onPostExecute refreshes
			// the rows only when something actually moved.
			boolean changed = false;
			if(activity.playlist != null && activity.audioCacheService != null) {
				boolean caching = NetworkState.isCacheEnabled();
				boolean autodown = NetworkState.isDownloadAllowed();
				if(activity.audioService != null) {
					// When the service is on another playlist, the item compared against is
					// AudioItem.empty(), and the block that copies the player state further down
					// is skipped because playing is false.
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem ai = playing?activity.audioService.getCurrentItem():AudioItem.empty();
					int count = activity.playlist.size();
					for(int i = 0; i < count; ++i) {
						// Checked on each item so that onStop's cancel(true) stops the scan
						// partway through a long playlist.
						if(isCancelled()) {
							break;
						}
						AudioItem currAi = activity.playlist.getItem(i);
						if(currAi != null) {
							String id = currAi.uri;
							boolean same = currAi.isSameAs(ai);

							if(activity.audioCacheService.containsItem(id)) {
								CacheItem ci = activity.audioCacheService.getCacheItem(id);
								// A kept entry whose file is gone loses its keep flag; caching
								// disabled or an empty file name count as missing. A DOWNLOADED
								// entry that is not kept is marked kept if its file exists and
								// reset to NONE if it does not, and both outcomes count as a
								// change.
								if(ci.keep) {
									boolean fileenabled = caching && (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0);
									boolean fileexist = fileenabled && new File(activity.audioCacheService.getCacheDirectory(), ci.fileName).exists();
									if(!fileexist) {
										activity.audioCacheService.setItemKeep(id, false);
										changed = true;
									}
								}
								else {
									if(ci.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileenabled = caching && (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0);
										boolean fileexist = fileenabled && new File(activity.audioCacheService.getCacheDirectory(), ci.fileName).exists();
										if(!fileexist) {
											activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
										}
										else {
											activity.audioCacheService.setItemKeep(id, true);
										}
										changed = true;
									}
								}

								// QUEUED entries start downloading only when automatic download is
								// allowed and the item is downloadable and not a live stream.
								// Otherwise, a row still marked PLAYING or STREAMING is set back
								// to STOPPED unless it is the service's current item on this
								// playlist.
								CacheItem.CacheState state = ci.state;				
								if(autodown && state == CacheItem.CacheState.QUEUED) {
									if(currAi.isDownloadable() && !currAi.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(currAi.uri);
									}
								}
								else {
									if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										if(!playing || !same) {
											activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}

							// The current item takes the player's state: STREAMING or PLAYING
							// while audio runs, PAUSED when paused. Any other player state leaves
							// the entry unchanged.
							if(playing && same) {
								CacheItem.CacheState state = CacheItem.CacheState.NONE;
								boolean setit = true;
								if(activity.audioService.isPlaying()) {
									state = activity.audioService.isStreaming()?CacheItem.CacheState.STREAMING:CacheItem.CacheState.PLAYING;
								}
								else if(activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								}
								else {
									setit = false;
								}
								if(setit) {
									activity.audioCacheService.setItemStatus(id, state);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound playback service, only the file checks on kept and
					// downloaded entries run, and no playback states are touched.
					int count = activity.playlist.size();
					for(int i = 0; i < count; ++i) {
						if(isCancelled()) {
							break;
						}
						AudioItem currAi = activity.playlist.getItem(i);
						if(currAi != null) {
							String id = currAi.uri;
							if(activity.audioCacheService.containsItem(id)) {
								CacheItem ci = activity.audioCacheService.getCacheItem(id);
								if(ci.keep) {
									boolean fileenabled = caching && (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0);
									boolean fileexist = fileenabled && new File(activity.audioCacheService.getCacheDirectory(), ci.fileName).exists();
									if(!fileexist) {
										activity.audioCacheService.setItemKeep(id, false);
										changed = true;
									}
								}
								else {
									if(ci.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileenabled = caching && (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0);
										boolean fileexist = fileenabled && new File(activity.audioCacheService.getCacheDirectory(), ci.fileName).exists();
										if(!fileexist) {
											activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
										}
										else {
											activity.audioCacheService.setItemKeep(id, true);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if(activity.playlist != null) {
				AudioCacheService svc = activity.audioCacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(Object r) {
			// Runs on the UI thread after the scan. The rows are redrawn only when the task was
			// not cancelled and the scan reported a change.
			Boolean done = (Boolean)r;
			if(!isCancelled()) {
				if(done && activity.recyclerView != null) {
					RecyclerView.Adapter a = activity.recyclerView.getAdapter();
					if(a != null) {
						a.notifyDataSetChanged();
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

	/**
	 * LOADED and EXPANDED both swap in the manager's loaded playlist and reapply the saved repeat
	 * mode and current shuffle mode. Only LOADED saves the playlist again and refreshes the
	 * controls. NOT_LOADED starts an expansion, and EXPANDED or an ERROR_EXPANDING status ends the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced: it is true when the service
				// has no playlist or holds this one, and in that case the new object is handed to
				// the service below.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Read before the field changes, so getPlaylistMode falls back to the old
				// playlist's shuffle mode when nothing has been saved.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist pl = Radio98304_PlaylistManager.getLoadedPlaylist();
				if(pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					savePlaylist();
					if(playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					
					// The reload can arrive while the track is paused; blinking is resumed here
					// because no Paused broadcast will follow.
					boolean paused = audioService != null && Radio98304.this.isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused;
					if(paused) {
						if(blinkController != null) {
							blinkController.start();
						}
					}
				}
			}
			else if("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist pl = Radio98304_PlaylistManager.getLoadedPlaylist();
				if(pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if(playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
				if(s != null) {
					// Enum.valueOf throws on a name it does not know. Only ERROR_EXPANDING is
					// acted on; other statuses are ignored.
					PlaylistStatus ps = PlaylistStatus.valueOf(s);
					switch(ps) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped unless the service is playing this screen's playlist, so
			// another playlist's playback never changes these controls.
			if(!isPlayingThisPlaylist()) {
				return;
			}
			if("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
				intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(s);
				switch(ps) {
				// Preparing shows the pause button, stops blinking and resets the seek bar and
				// time to zero before audio starts.
				case Preparing:
					{
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if(blinkController != null) {
							if(currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);

					if(blinkController != null) {
						blinkController.start();
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);

					if(blinkController != null) {
						if(currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case Stopped:
					// onStop nulls the seek bar reference, so it is looked up again here before
					// being reset.
					if(seekBar == null) {
						seekBar = (SeekBar)Radio98304.this.findViewById(R.id.seekbar);
					}
					if(seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);

					if(blinkController != null) {
						if(currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					// Stopping blanks the title, unless the title is already the no-track message.
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				// Refreshes the rows after any state change so the per-track playing or paused
				// marks follow the player.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if(a != null) {
					a.notifyDataSetChanged();
				}
			}
			else if("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int pos = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else {
					int pos = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
				if(s == null || s.length() == 0) {
					s = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					s = "";
				}
				setTrackTitle(s);
			}
			else if("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
				if(s != null) {
					setTrackTitle(s);
				}
			}
		}
	};

	/**
	 * Hold a tone request that is waiting on a permission: the tone kind 1, 2 or 3 and the
	 * playlist row, with -1 meaning nothing is pending. setAsTone and requestSettingsPermission
	 * fill them, and they are cleared once the request completes or is refused.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_SETTINGS_PERMISSION_CODE) {
			if(canWriteSettings()) {
				if(permissionRequestCode != -1 && permissionItemIndex != -1) {
					setAsTone(permissionRequestCode, permissionItemIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or 0 when there is no playlist. Pause and stop send the matching actions;
			// without a bound service the click does nothing.
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio98304.this, audioService.getClass());
					playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					buildEventName();
					getActivityTitleForAnalytics();
					return;
				}
			}
			else if(id == R.id.pause) {
				if(audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio98304.this, audioService.getClass());
					startService(pauseIntent);
					return;
				}
			}
			else if(id == R.id.stop) {
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio98304.this, audioService.getClass());
					startService(stopIntent);
					return;
				}
			}
			else if(id == R.id.prev) {
				// When the service plays this playlist, previous and next are sent to it.
				// Otherwise only the local playlist cursor moves, and the rows are redrawn to show
				// the new current track.
				if(isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio98304.this, audioService.getClass());
					startService(prevIntent);
					return;
				}
				else if(playlist != null) {
					playlist.previous();

					RecyclerView.Adapter a = recyclerView.getAdapter();
					if(a != null) {
						a.notifyDataSetChanged();
					}
					return;
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next) {
				if(isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio98304.this, audioService.getClass());
					startService(nextIntent);
					return;
				}
				else if(playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter a = recyclerView.getAdapter();
					if(a != null) {
						a.notifyDataSetChanged();
					}
					return;
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle) {
				if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
				// playlist or mode counts as OFF, so the first tap turns on single-track repeat.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}		
	}

	public boolean onContextItemSelected(MenuItem menuItem) {
		// The menu item id carries the playlist row (see onCreateItemContextMenu), and the group
		// id picks the action. An id of -1 means no row.
		int itemIndex = menuItem.getItemId();
		if(itemIndex != -1) {
			int groupId = menuItem.getGroupId();
			switch(groupId) {
			case 1:
				// Tone groups 1 to 3 need permission to write system settings first. When it is
				// missing, a dialog leads to the settings screen, and onActivityResult replays the
				// request through setAsTone.
				if(ringtoneAllowed) {
					boolean ok = canWriteSettings();
					if(ok) {
						setAsTone(1, itemIndex);
					}
					else {
						requestSettingsPermission(1, itemIndex);
					}
				}
				break;
			case 2:
				if(notificationAllowed) {
					boolean ok = canWriteSettings();
					if(ok) {
						setAsTone(2, itemIndex);
					}
					else {
						requestSettingsPermission(2, itemIndex);
					}
				}
				break;
			case 3:
				if(alarmAllowed) {
					boolean ok = canWriteSettings();
					if(ok) {
						setAsTone(3, itemIndex);
					}
					else {
						requestSettingsPermission(3, itemIndex);
					}
				}
				break;
			case 4:
				if(shareAllowed) {
					Intent shareIntent = null;
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if(audioItem != null) {
							String altText = buildNowPlayingText(audioItem);
							// If the built text is empty, the share falls back to "listening to"
							// with the station name.
							if(altText.length() == 0) {
								altText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, altText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Download then play: the play intent carries the row, the playlist id, the manager
			// prefix and a pending intent that reloads the saved playlist json. It is wrapped in a
			// PendingIntent that becomes the cache service's autoplay intent, whether the service
			// is called directly or reached through a DOWNLOAD intent when unbound.
			case 11:
				if(playlist != null) {
					AudioItem ai = playlist.getItem(itemIndex);
					if(ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
						// Extras do not take part in PendingIntent matching, so fresh request
						// codes keep this one and the load intent from reusing earlier pending
						// intents that share their actions.
						int requestCode = IdGenerator.next();
						Playlist pl = playlist;
						String title = ai.title;
						Intent playIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
						if(pl != null) {
							playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX", Radio98304_PlaylistManager.getPrefix());
						if(title != null && !title.isEmpty()) {
							playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
						}
						Intent loadIntent = Radio98304_PlaylistManager.newLoadIntent(this, "Radio98304_playlist.json");
						playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(playPendingIntent != null) {
							if(audioCacheService != null) {
								audioCacheService.startDownload(ai.uri, false, true, playPendingIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", ai.uri);
								downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download with no autoplay, skipped for live streams and items that cannot be
			// downloaded.
			case 12:				
				if(playlist != null) {
					AudioItem ai = playlist.getItem(itemIndex);
					if(ai != null) {
						if(ai.isDownloadable()) {
							if(!ai.type.isLiveStream()) {
								if(audioCacheService != null) {
									audioCacheService.downloadFile(ai.uri);
								}
								else {
									Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", ai.uri);
									downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; when it is unbound there is no intent
				// fallback.
				if(playlist != null && audioCacheService != null) {
					AudioItem ai = playlist.getItem(itemIndex);
					if(ai != null) {
						audioCacheService.cancelDownload(ai.uri);
					}
				}
				break;
			case 14:
			case 15:
				{
					playTrack(itemIndex);
					buildEventName();
					getActivityTitleForAnalytics();
				}
				break;
			// Pause (16) and stop (17) act only when the row is the service's current track on
			// this playlist; on any other row the selection does nothing.
			case 16:
				if(audioService != null && playlist != null) {
					boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean audioServiceSameIndex = playlistPlaying && playlist.isCurrentIndex(itemIndex);
					if(audioServiceSameIndex) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent playIntent = new Intent(audioService.getPauseAction(), null, Radio98304.this, audioService.getClass());
						startService(playIntent);
					}
				}
				break;
			case 17:
				if(audioService != null && playlist != null) {
					boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean audioServiceSameIndex = playlistPlaying && playlist.isCurrentIndex(itemIndex);
					if(audioServiceSameIndex) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio98304.this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// If the row is the current track, playback stops before the cache entry's order is
			// set to 0. The rows are redrawn only when one of these cache updates ran.
			case 18:
				boolean needNotify = false;
				if(audioService != null && playlist != null) {
					boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean audioServiceSameIndex = playlistPlaying && playlist.isCurrentIndex(itemIndex);
					if(audioServiceSameIndex) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if(audioCacheService != null) {
							audioCacheService.setItemOrder(playlist.getUri(itemIndex), 0);
						}
						needNotify = true;
					}
					else {
						if(audioCacheService != null) {
							audioCacheService.setItemOrder(playlist.getUri(itemIndex), 0);
							needNotify = true;
						}
					}
					if(needNotify) {
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if(a != null) {
							a.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if(playlist != null) {
					AudioItem ai = playlist.getItem(itemIndex);
					if(ai != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteCached(ai.uri);
						}
						else {	
							Intent cacheIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", ai.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
				
			// Stores the item and opens progress dialog 3; onPrepareDialog then starts the info
			// lookup and later swaps in dialog 2.
			case 6:
				if(playlist != null) {
					AudioItem pi = playlist.getItem(itemIndex);
					if(pi != null) {
						trackInfoItem = pi;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			// Every group handled above reports the selection as consumed; unknown groups and rows
			// of -1 go to the superclass.
			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio98304_activity_title);

		// The controls layout is inflated into the stub here, so the buttons looked up next exist
		// only after this step.
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		if(vs != null) {
			vs.setLayoutResource(R.layout.radio_controls);
			vs.setInflatedId(-1);
			View vi = vs.inflate();
			if(vi == null) {
				vs.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		{
			recyclerView = (RecyclerView)findViewById(R.id.recycler);
			recyclerView.setHasFixedSize(true);
        	layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);
		}

		if(themeColor == -1) {
			themeColor = StationNames.getStationId(this);
		}
		
		boolean showingTrackInfo = false;
		
		// Restores the track info dialog's fields, the status text and the refresh flags saved by
		// onSaveInstanceState. A saved lookup item marks the dialog as showing even if the flag
		// was false.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		boolean resumePlayback = false;
		Intent intent = getIntent();
		if(intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			resumePlayback = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay is armed only on a fresh launch that did not come from the notification;
		// refreshPlaylistAdapter or onServiceConnected uses it up.
		autoPlayPending = (savedInstanceState == null) && !resumePlayback;

		// While the manager is not busy, an expandable playlist is loaded from its saved json with
		// a maximum age of one day (86400000 ms, or 0 when restoring the track info dialog).
		// Otherwise the playlist is built at once from the resource arrays. While the manager is
		// busy, the result will arrive through PlaylistManagerReceiver.
		boolean noPlaylist = !Radio98304_PlaylistManager.isLoadingOrExpanding(this);
		if(noPlaylist) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio98304_track_types, R.array.Radio98304_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillisecs = this.showingTrackInfo || showingTrackInfo ? 0 : 86400000L;
				loadPlaylist(maxAgeMillisecs);
			}
			else {
				Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
				ex.path = "Radio98304/radio_playlist_468308_504518_98304";
				ex = ex.fromResources(this, R.array.Radio98304_track_files, R.array.Radio98304_track_titles, R.array.Radio98304_track_descriptions, R.array.Radio98304_track_types);
				ex.expandMode = Playlist.ExpandMode.AUTOMATIC;
				ex.shuffleMode = getPlaylistMode();
				ex.repeatMode = Playlist.RepeatMode.OFF;
				ex.id = getClass().getName();
				playlist = ex.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio98304_track_types, R.array.Radio98304_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Radio98304_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		{
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			if(display != null) {
				displayRotation = display.getRotation();
			}
		}

		// -1 makes applyToolbarTint take the text color from the toolbar theme.
		int toolbarTint = -1;
		
		applyToolbarTint(toolbarTint);
	}

	/**
	 * Dialog 2 shows track details and dialog 3 is the progress dialog shown during a lookup.
	 * Closing dialog 2 clears showingTrackInfo so onPrepareDialog stops filling it, and cancelling
	 * dialog 3 cancels the lookup task and removes the dialog.
	 */
	protected Dialog onCreateDialog(int dialogId) {
		Dialog d = null;
		switch(dialogId) {
		case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);													
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				d = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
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
			}
			break;
		case 3:
			{
				ProgressDialog pdlg = new ProgressDialog(this);
				d = pdlg;
				pdlg.setMessage(getString(R.string.getting_track_info));
				pdlg.setIndeterminate(true);
				pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
		default:
			d = super.onCreateDialog(dialogId);
			break;
		}
		return d;
	}

	/**
	 * Share is pinned to the bar or removed, depending on shareMenuVisible. Refresh is kept only
	 * when needRefreshAction is true, and a progress request made before the menu existed is
	 * replayed here.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if(shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
				
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(progressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	public void onDestroy() {
		// Cancels any pending track info lookup so its callback does not act on a destroyed
		// screen.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			{
				saveListState();
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();
			}
			handled = true;
			break;
		case R.id.share:
			{
				String altText = "";
				if(audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						altText = getString(R.string.listening_to, title);
					}
					AudioItem ai = audioService != null ? audioService.getCurrentItem() : null;
					if(ai != null && ai.hasShareableUri()) {
						if(altText.length() > 0) {
							altText += " ";
						}
						altText += ai.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem ai = playlist.getCurrentItem();
					altText = buildNowPlayingText(ai);
				}
				if(altText.length() == 0) {
					altText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, altText);
				startActivity(shareIntent);
			}
			handled = true;
			break;
		// The shuffle items leave handled false, so the superclass also sees them.
		case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
			}
			break;
		case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
			}
			break;
		case R.id.repeat_mode_all:
			{
				if(playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
			}
			break;
		case R.id.repeat_mode_off:
			{
				if(playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
			}
			break;
		case R.id.repeat_mode_single:
			{
				if(playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
			}
			break;
		case R.id.stop:
			{
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio98304.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
			}
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	public void onPause() {
		super.onPause();
		// Saves the scroll position and the playlist cursor into the activity's preferences every
		// time the screen leaves the foreground.
		saveListState();
		retainingInstance = false;
	}

	protected void onPrepareDialog(int dialogId, final Dialog d) {
		super.onPrepareDialog(dialogId, d);
		switch(dialogId) {
		case 2:
			// Each optional field shows or hides its heading, separator line and text together, so
			// an empty artist leaves no empty heading behind.
			if(!showingTrackInfo || trackInfoView == null) {
				break;
			}
			{
				{
					TextView v = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(v != null) {
						String s = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						v.setText(s);
					}
				}
				{
					View v1 = trackInfoView.findViewById(R.id.artist_heading);
					View v2 = trackInfoView.findViewById(R.id.artist_line);
					TextView v = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(v1 != null) { v1.setVisibility(View.VISIBLE); }
						if(v2 != null) { v2.setVisibility(View.VISIBLE); }
						if(v != null) {
							v.setText(trackInfoArtist);
							v.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(v1 != null) { v1.setVisibility(View.GONE); }
						if(v2 != null) { v2.setVisibility(View.GONE); }
						if(v != null) {
							v.setVisibility(View.GONE);
						}
					}
				}
				{
					View v1 = trackInfoView.findViewById(R.id.album_heading);
					View v2 = trackInfoView.findViewById(R.id.album_line);
					TextView v = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(v1 != null) { v1.setVisibility(View.VISIBLE); }
						if(v2 != null) { v2.setVisibility(View.VISIBLE); }
						if(v != null) {
							v.setText(trackInfoAlbum);
							v.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(v1 != null) { v1.setVisibility(View.GONE); }
						if(v2 != null) { v2.setVisibility(View.GONE); }
						if(v != null) {
							v.setVisibility(View.GONE);
						}
					}
				}
				{
					View v1 = trackInfoView.findViewById(R.id.year_heading);
					View v2 = trackInfoView.findViewById(R.id.year_line);
					TextView v = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(v1 != null) { v1.setVisibility(View.VISIBLE); }
						if(v2 != null) { v2.setVisibility(View.VISIBLE); }
						if(v != null) {
							v.setText(trackInfoYear);
							v.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(v1 != null) { v1.setVisibility(View.GONE); }
						if(v2 != null) { v2.setVisibility(View.GONE); }
						if(v != null) {
							v.setVisibility(View.GONE);
						}
					}
				}
				{
					View v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
					View v2 = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView v = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(v1 != null) { v1.setVisibility(View.VISIBLE); }
						if(v2 != null) { v2.setVisibility(View.VISIBLE); }
						if(v != null) {
							v.setText(trackInfoShoutcast);
							v.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(v1 != null) { v1.setVisibility(View.GONE); }
						if(v2 != null) { v2.setVisibility(View.GONE); }
						if(v != null) {
							v.setVisibility(View.GONE);
						}
					}
				}
				{
					View v1 = trackInfoView.findViewById(R.id.description_heading);
					View v2 = trackInfoView.findViewById(R.id.description_line);
					TextView v = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(v1 != null) { v1.setVisibility(View.VISIBLE); }
						if(v2 != null) { v2.setVisibility(View.VISIBLE); }
						if(v != null) {
							v.setText(trackInfoDescription);
							v.setVisibility(View.VISIBLE);

							final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollview != null) {
								// The scroll is restored in a posted runnable because the text has
								// not been laid out yet inside onPrepareDialog.
								scrollview.post(new Runnable() {
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if(v1 != null) { v1.setVisibility(View.GONE); }
						if(v2 != null) { v2.setVisibility(View.GONE); }
						if(v != null) {
							v.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case 3:
			if(trackInfoItem != null) {
				final AudioItem item = trackInfoItem;
				// A live stream is looked up with StreamInfoTask2 only when its uri differs from
				// lastBadHtml; a repeat of that uri goes straight to an empty info result.
				if(item.type.isLiveStream()) {
					if(isNewHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask2 task = new StreamInfoTask2(new Radio98304$15(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else {
						showTrackInfo(item, TrackInfo.empty());
					}
				}
				else {
					trackInfoItem = item;
					if(item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(new Radio98304$16(this, item));
						trackInfoTask = task;
						try {
							String uri = item.uri;
							String pl = playlist != null ? playlist.folder : null;
							// Asset paths are prefixed with the playlist folder: folder "music"
							// and uri "a.mp3" open "music/a.mp3".
							if(pl != null && !"".equals(pl)) {
								uri = pl+"/"+uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(afd);
						}
						catch(IOException ex) {
							// On a failed open, the dialog is posted rather than shown directly, so
							// it opens with the item's title and description after showDialog has
							// returned.
							ex.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;
							if(handler != null) {
								handler.post(new Radio98304$17(this, item));
							}
						}
					}
					else {
						// Items that are neither assets nor live streams are read through
						// StreamInfoTask.
						StreamInfoTask task = new StreamInfoTask(new Radio98304$16(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else {
				// With no item to look up, the progress dialog is removed on a later pass of the
				// main loop, not from inside its own prepare call, and an error toast is shown.
				if(handler != null) {
					handler.post(new Radio98304$18(this));
				}
			}
			break;
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the tone kinds that setAsTone passed as requestCode. On a grant,
	 * the stored row is set as that tone, and the pending request is cleared whatever the result.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		switch(requestCode) {
		case 1:
			{
				if(results.length > 0) {
					  if(results[0] == PackageManager.PERMISSION_GRANTED) {
						  setRingtoneFromItem(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
					  }
				}
			}
			break;
		case 2:
			{
				if(results.length > 0) {
					  if(results[0] == PackageManager.PERMISSION_GRANTED) {
						  setRingtoneFromItem(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					  }
				}
			}
			break;
		case 3:
			{
				if(results.length > 0) {
					  if(results[0] == PackageManager.PERMISSION_GRANTED) {
						  setRingtoneFromItem(permissionItemIndex, RingtoneManager.TYPE_ALARM);
					  }
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, results);
			break;
		}

		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are checked. A status of EXPANDED expands again, and SAVED
		// reloads the json with a maximum age of one day.
		if(playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio98304_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity is being recreated for a configuration change; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if(trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		// The keys here must match the ones onCreate reads, including "LastBad7Html", or the state
		// is lost on recreation.
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the stored field is saved unchanged.
		if(showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if(v != null) {
				int scrollY = trackInfoScrollY = v.getScrollY();
				bundle.putInt("TrackInfoScrollY", scrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// Binding is skipped while a bind is pending or already done. The cache bind's return
		// value becomes cacheBound, so a failed bind is retried on the next start.
		if(!serviceBound) {
			if(!bindPending) {
				bindPending = true;
				Intent playLocalIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null, this, AudioService.class);
				playLocalIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
				bindService(playLocalIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if(!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}


		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
			filter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Does nothing until the service is bound; onServiceConnected calls it again.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// The playlist is saved only when the manager is not saving or expanding, so a save does
		// not overlap one already running.
		if(playlistExpandable && !Radio98304_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These view references are dropped so they are looked up again after restart;
		// updatePlaybackUi uses a null title view as its cue to set the title.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int paletteColor, int bodyTextColor) {
		// A palette color of -1 means none was found, and the controls keep their background; the
		// text tint is applied either way.
		if(paletteColor != -1) {
			toolbarColor = paletteColor;
			LinearLayout llc = (LinearLayout)findViewById(R.id.music_controls);
			if(llc != null) {
				llc.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTint(bodyTextColor);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Moves the playlist cursor, then reads the item through the adapter; if the adapter or item
	 * is missing, or the service is unbound, nothing plays. If the service is not bound yet, the
	 * same play intent is used to bind it.
	 */
	private void playTrack(int itemIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		RecyclerView.Adapter a = recyclerView.getAdapter();
		AudioItem ai = a != null ? (AudioItem)((PlaylistAdapter)a).getItem(itemIndex) : null;

		if(ai != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio98304.this, audioService.getClass());
			playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", itemIndex);
			startService(playIntent);

			// Clearing the reference makes updatePlaybackUi write the new track's title.
			trackTitleView = null;
			
			if(!serviceBound) {
				bindPending = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while audio plays from this playlist; in every other case
		// the play button shows.
		boolean paused = playing && isPlayingThisPlaylist();
		if(paused) {
			if(playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if(playButton != null) {
				playButton.setVisibility(View.GONE);
			}

			if(pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if(pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			if(playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if(playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}

			if(pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if(pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTimeText(String s) {
		// The time view is looked up lazily and cached; if it is absent from the layout, the text
		// is dropped without an error.
		TextView et = currentTimeView;
		if(et == null) {
			et = currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(et != null) {
			et.setText(s);
		}
	}

	private void setTrackTitle(String s) {
		// The text is kept in statusText even when no view exists yet, so it can be saved in the
		// bundle and restored by onCreate.
		statusText = s;

		TextView et = trackTitleView;
		if(et == null) {
			et = trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(et != null) {
			et.setText(s);
		}
	}

	/**
	 * Writes the mode to this playlist and to the service's playlist, which may be a different
	 * object, then stores its name under "PLAYLIST_MODE". commit() writes synchronously.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist pl = audioService != null ? audioService.getPlaylist() : null;
		if(pl != null) {
			pl.shuffleMode = shuffleMode;
		}
		
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Pushes the mode through the service, then sets it on this playlist and stores its name under
	 * "REPEAT_MODE" for getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void refreshPlaylistAdapter() {
		if(recyclerView == null) {
			return;
		}
		
		RecyclerView.Adapter a = recyclerView.getAdapter();
		if(a == null) {
			// The adapter is created once; later calls only swap its playlist, which keeps the
			// list's scroll and views.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio98304));
		}
		else {
			a = recyclerView.getAdapter();
			if(a != null) {
				((PlaylistAdapter)a).setPlaylist(playlist);
			}
		}
		
		restoreListScroll();
		
		// A track named in the launch intent wins over autoplay of track 0. Playback starts only
		// if the player is stopped or paused on another playlist. For example, with autoPlayTrack
		// 2 and a stopped player, track 2 plays and the field goes back to -1. Without a bound
		// service, both flags wait for onServiceConnected.
		if(playlist != null && audioService != null) {
			boolean play = false;
			if(autoPlayTrack >= 0) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped()) {
					play = true;
				}
				else if(audioService.isPaused() && !playing) {
					play = true;
				}
				if(play) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if(!autoPlayPending) {
					return;
				}
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped()) {
					play = true;
				}
				else if(audioService.isPaused() && !playing) {
					play = true;
				}
				if(play) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * One preferences file holds both the shuffle and the repeat mode.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences pref = this.getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", Context.MODE_PRIVATE);
		return pref;
	}

	/**
	 * The saved preference wins, then this playlist's mode, then the service's, then SEQUENTIAL.
	 * Enum.valueOf throws if the stored name is not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getPrefs();
		String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			}
			else {
				mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void restoreListScroll() {
		// Reads the row saved by saveListState from the activity's own preferences, defaulting to
		// the top.
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if(pref != null) {
			int lvPos = pref.getInt("listIndex", 0);

			if(layoutManager != null) {
				layoutManager.scrollToPosition(lvPos);
			}
		}
	}

	private void saveListState() {
		if(layoutManager != null) {
			// -1 (no row fully visible) is stored as 0. The playback state and current track are
			// written along with it when a playlist exists.
			int lvPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			lvPos = lvPos == -1 ? 0 : lvPos;
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if(pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				if(edit != null) {
					edit.putInt("listIndex", lvPos);
					if(playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * The shared test used by the receivers, the buttons and the UI updates: true only when both
	 * exist and the service holds this same playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void applyToolbarTint(int bodyTextColor) {
		// With -1, the tint comes from the toolbar theme's text color, and the previous tint is
		// kept if no theme is set. The active tint is the theme's accent color, falling back to
		// the control tint.
		if(bodyTextColor == -1) {
			int toolbarThemeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if(toolbarThemeId != 0) {
				bodyTextColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, toolbarThemeId));
				controlTint = bodyTextColor;
			}
		}
		else {
			controlTint = bodyTextColor;
		}

		activeTint = controlTint;
		int toolbarThemeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0) {
			activeTint = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, toolbarThemeId), controlTint);
		}

		{
			ImageView v = (ImageView)findViewById(R.id.play);
			if(v != null) {
				v.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView v = (ImageView)findViewById(R.id.pause);
			if(v != null) {
				v.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView v = (TextView)findViewById(R.id.track_title);
			if(v != null) {
				v.setTextColor(controlTint);
			}
		}
		{
			TextView v = (TextView)findViewById(R.id.time_current);
			if(v != null) {
				v.setTextColor(controlTint);
			}
		}
		{
			ImageView v = (ImageView)findViewById(R.id.stop);
			if(v != null) {
				v.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			// One Toast is reused, so a quick second message replaces the first instead of
			// queueing behind it.
			Toast toast = this.toast;
			if(toast == null) {
				toast = this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The checks run in order: external storage mounted, playlist present, valid row, not a live
	 * stream, and for the ringtone type a phone device. Only then are the item, folder and type
	 * sent to SetRingtoneService; each failed check shows its own toast.
	 */
	private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
		if(Radio98304.isExternalStorageMounted()) {
			if(playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if(audioItem != null) {
					if(!audioItem.type.isLiveStream()) {
						boolean phoneDevice = isPhoneDevice();
						if(phoneDevice || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", audioItem);
							ringtoneIntent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings() {
	    // Before API 23 there is no separate write-settings permission, so it counts as granted.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
	    return true;
	}
	
	
	private static boolean isExternalStorageMounted() {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return mounted;
	}
	
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager is treated as a phone; only PHONE_TYPE_NONE rules the device
		// out.
		boolean isPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return isPhone;
	}
	
	private static final int REQUEST_SETTINGS_PERMISSION_CODE = 50;
	/**
	 * Records the pending request first, because the permission callbacks need it later. With
	 * storage permission the tone is set right away and the request cleared. Without it, a
	 * rationale dialog or a direct request follows, using the tone kind as requestCode for
	 * onRequestPermissionsResult.
	 */
	private void setAsTone(int contentType, final int itemIndex) {
		boolean ok;

		permissionRequestCode = contentType;
		permissionItemIndex = itemIndex;
		ok = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if(ok) {
			switch(contentType) {
			case 1:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
		else {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio98304.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;
						default:
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							break;
						}
					}				
				};
				DialogInterface.OnCancelListener ocl2 = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), ocl, ocl2);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						contentType);
			}
		}
	}

	/**
	 * Yes opens the system write-settings screen for this package with result code 50, which
	 * onActivityResult uses to retry. No or cancel clears the pending request.
	 */
	private void requestSettingsPermission(int contentType, final int itemIndex) {
		permissionRequestCode = contentType;
		permissionItemIndex = itemIndex;

		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					settingsIntent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
					startActivityForResult(settingsIntent, REQUEST_SETTINGS_PERMISSION_CODE);
					break;
				default:
					permissionRequestCode = -1;
					permissionItemIndex = -1;
					break;
				}
			}				
		};
		DialogInterface.OnCancelListener ocl2 = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), ocl, ocl2);
	}

	private void showPermissionDialog(String s, DialogInterface.OnClickListener ocl, DialogInterface.OnCancelListener ocl2) {
		// Yes and no share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.yes, ocl).setNegativeButton(android.R.string.no, ocl).setOnCancelListener(ocl2).create().show();
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if(position < 0) {
			return;
		}
		playTrack(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem ai = playlist.getItem(position);
			if(ai != null) {
				menu.setHeaderTitle(ai.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneAllowed && isPhoneDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio98304_activity_title);
	}
	
	private boolean isNewHtml(String html) {
		// False for null and for the uri last recorded in lastBadHtml, which makes onPrepareDialog
		// skip the live lookup for that uri.
		return html != null && !html.equals(lastBadHtml);
	}
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	AudioItem trackInfoItem;
	int trackInfoScrollY;
	TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Saved across recreation as "LastBad7Html".
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private Toast toast = null;
	private int autoPlayTrack = -1;

	private int displayRotation = -1;

	/**
	 * Task callbacks reach the UI through this method. The dialog swap is posted to the handler so
	 * it runs on the main thread: remove progress dialog 3, fill the fields, then show dialog 2.
	 */
	void showTrackInfo(final AudioItem ai, final TrackInfo ti) {
		trackInfoTask = null;
		trackInfoItem = null;
		
		if(handler != null) {
			handler.post(new Runnable() { public void run() {
				removeDialog(3);
				String statusHeading, activeHeading, peakHeading, maxHeading;

				// Without stream data only the item title is used. Otherwise the song title
				// follows after two line separators, e.g. "Station", a blank line, "Song", and the
				// stream block lists status, listeners, peak, maximum and bitrate, one per line.
				if(ti == null || ti == TrackInfo.empty()) {
					trackInfoTitle = ai.title;
					trackInfoShoutcast = "";
				}
				else {
					String terpNewline = System.getProperty("line.separator");
					trackInfoTitle = ti.getSongTitle().length() > 0 ? ai.title + terpNewline + terpNewline + ti.getSongTitle() : ai.title;
					statusHeading = Radio98304.this.getString(ti.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
					activeHeading = Radio98304.this.getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners);
					peakHeading = Radio98304.this.getString(R.string.metadata_peak_listeners, ti.peakListeners);
					maxHeading = Radio98304.this.getString(R.string.metadata_max_listeners, ti.maxListeners);
					trackInfoShoutcast = statusHeading + terpNewline +
							activeHeading + terpNewline + peakHeading + terpNewline + maxHeading + terpNewline +
							Radio98304.this.getString(R.string.metadata_bitrate, ti.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = ai.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewHtml(ai.uri);
			}});
		}
	}

	// Brings the loaded playlist in line with the one the audio service is playing.
	private void syncServicePlaylist(Playlist pl) {
		if(audioService != null && pl != null) {
			Playlist audioPl = audioService.getPlaylist();
			if(audioPl != null) {
				Playlist.prepare();
				// The comparison is against the playlist field, which callers have already set to
				// pl. A different playlist returns without handing anything to the service. For
				// the same playlist with other contents, the service's current item is looked up
				// in pl by item, then by uri, and becomes pl's current index if found.
				if(!audioPl.matches(playlist)) {
					if(!audioPl.isSamePlaylist(pl)) {
						return;
					}
					int audioPos = audioPl.getCurrentIndex();
					boolean match = audioPos != -1 && AudioItem.areSame(audioPl.getItem(audioPos), audioService.getCurrentItem());
					if(!match) {
						AudioItem ai = audioService.getCurrentItem();
						if(ai != null) {
							audioPos = pl.indexOf(ai);
							if(audioPos == -1) {
								audioPos = pl.indexOfUri(ai.uri);
							}
						}
						else {
							audioPos = -1;
						}
					}
					if(pl.isValidIndex(audioPos)) {
						pl.setCurrentIndex(audioPos);
					}
				}
				// The player's state is copied so the rows show whether the current track is
				// playing or paused.
				pl.playbackState = audioService.getState();
			}
			audioService.setPlaylist(pl);
			audioService.playerType = 3;
		}
	}


	private ServiceConnection playbackConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; serviceBound is set only once it
			// arrives.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			serviceBound = true;

			updatePlaybackUi();
			if(audioService != null) {
				if(Radio98304.this.isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if(blinkController != null) {
						blinkController.start();
					}
				}
			}

			// A service with no playlist, or an empty one, is given this one. If it already holds
			// the same playlist, its object is adopted here and in the adapter, so both sides
			// share one cursor.
			if(playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if(currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}				
				else if(playlist.isSamePlaylist(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// A track requested in the launch intent wins over the plain autoplay of track 0.
				// Both flags are consumed, so playback starts only once.
				// Only start playback if the player is stopped or paused on another playlist.
				boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				if(autoPlayTrack >= 0) {
					if(mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending) {
					if(mayAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Selects "audio_cache.dat" as the cache file and merges the older per-activity file
			// into it, then starts a CacheSyncTask so the rows match the files on disk.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio98304_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio98304.this;
			cacheSyncTask.execute();
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
	};


	/**
	 * The playlist goes to the manager through its static setLoadedPlaylist before the SAVE
	 * intent, because the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.action.SAVE", null, this, Radio98304_PlaylistManager.class);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98304_playlist.json");
		Radio98304_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String saved = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		// OFF when nothing is saved; Enum.valueOf throws on an unknown stored name.
		return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Whether the options menu keeps its refresh item; set in onCreate for expandable playlists
	 * and saved across recreation.
	 */
	private boolean needRefreshAction;
	
	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands
	 * the playlist in the second case.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.action.LOAD", null, this, Radio98304_PlaylistManager.class);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98304_playlist.json");
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist() {
		String cacheDir = "Radio98304";
		String cacheFile = "radio_playlist_468308_504518_98304";
		Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98304.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio98304_PlaylistManager.class);
		// The manager is seeded with a playlist built from the same path, id and modes that
		// onCreate uses, and then told which resource arrays to expand and to save the json
		// afterwards. The refresh progress stays on until EXPANDED or ERROR_EXPANDING arrives.
		Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
		ex.path = cacheDir+"/"+cacheFile;
		ex.expandMode = Playlist.ExpandMode.AUTOMATIC;
		ex.shuffleMode = getPlaylistMode();
		ex.repeatMode = Playlist.RepeatMode.OFF;
		ex.id = getClass().getName();
		Radio98304_PlaylistManager.setLoadedPlaylist(ex.build());
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio98304_track_files);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio98304_track_titles);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio98304_track_descriptions);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio98304_track_types);
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98304_playlist.json");
		intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	// === Action bar "progress refresh button" ops.

	private void hideRefreshAction() {
		// Also clears any pending request, so a menu built later does not show progress.
		MenuItem mi = refreshMenuItem;
		if(mi != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(mi);
		}
		progressPending = false;
	}

	private void showRefreshAction() {
		// If the menu does not exist yet, the request is recorded and onCreateOptionsMenu replays
		// it.
		MenuItem mi = refreshMenuItem;
		if(mi != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(mi);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}
	
	private void updatePlaybackUi() {
		// Acts only while the service plays this playlist. The title is written only when the
		// title view reference is null, and the once-a-second updater is started while audio
		// plays.
		if(audioService != null && isPlayingThisPlaylist()) {
			if(audioService.hasTrack()) {
				if(trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				if(pos != -1) {
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else {
					setCurrentTimeText("0:00");
				}

				if(audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
}
