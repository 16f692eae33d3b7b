/*
 * Shows a radio playlist in a RecyclerView and sends play, pause, stop, next and previous commands
 * to the bound AudioService as startService intents. The bound AudioService drives the title,
 * elapsed time and play/pause buttons, both through its binder callbacks and its local broadcasts.
 * Binding the AudioCacheService starts a CacheSyncTask that brings each track's cache flags into
 * line in the background. Expandable playlists are loaded or expanded by
 * Radio98303_PlaylistManager, which replies with local broadcasts; the activity then adopts the
 * new playlist and passes it to the audio service. Services are bound and receivers registered in
 * onStart and released in onStop. Shuffle and repeat modes persist in shared preferences, while
 * track info, permission requests and ringtone setting run as multi-step flows held together by
 * pending fields.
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

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists the radio streams of a playlist and controls
 * playback through the AudioService.
 */
public class Radio98303 extends AndromoActivity
   implements
         View.OnClickListener,
         PlaylistAdapter.ItemClickListener,
         PlaylistAdapter.ContextMenuListener {
   private static boolean enabled = true;
   /**
    * Static, so every instance of this activity shares one helper; isParentReachable asks it about
    * the parent screen using the "material" argument.
    */
   private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

   /**
    * One day in milliseconds (1000 * 60 * 60 * 24 = 86,400,000). It is sent as the playlist's
    * maximum age on a normal start, and from onRestart when the saved status is SAVED.
    */
   private static final long S_DAILY_CHECK_INTERVAL_MILLISECS = 1000 * 60 * 60 * 24;
   /**
    * Zero maximum age. onCreate sends this instead of the daily value when the track-info dialog
    * was showing or a metadata fetch was running before the activity was recreated.
    */
   private static final long S_INSTANT_CHECK_INTERVAL_MILLISECS = 0;

   /**
    * Request code for the system write-settings screen. onActivityResult matches it before
    * resuming a pending ringtone request. It stays clear of the codes 1 to 3, which are reused as
    * runtime-permission request codes.
    */
   private static final int REQUEST_CODE_SETTINGS = 50;

   /**
    * Key into the activity's own SharedPreferences; saveListState writes it and
    * restoreScrollPosition reads it back. The next two keys are written with it but are not read
    * in this activity.
    */
   private static final String STATE_LIST_INDEX = "listIndex";
   private static final String STATE_PLAYER_STATE = "playerState";
   private static final String STATE_CURRENT_TRACK = "currentTrack";
   /**
    * Keys for the instance-state Bundle, written in onSaveInstanceState and read back in onCreate.
    * The stored string values differ from the constant names, so a Bundle saved under the old
    * strings would no longer restore if these were renamed.
    */
   private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String STATE_CURRENT_TRACK_TITLE = "StatusText";
   private static final String STATE_REFRESH_SPINNING = "StartProgressWhenActionReady";
   private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
   private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
   private static final String STATE_GETTING_TRACK_INFO= "GettingTrackInfo";
   private static final String STATE_LAST_BAD7_HTML= "LastBad7Html";

   /**
    * Keys in the shared "AudioActivity" preferences file. They hold enum names that are parsed
    * back with valueOf, so renaming a ShuffleMode or RepeatMode constant would make an old stored
    * value throw on read.
    */
   private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

   /**
    * Managed dialog ids passed to showDialog. They select the branch taken in onCreateDialog and
    * in onPrepareDialog.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_LOADING_TRACK_INFO = 3;

   /**
    * -1 means not yet resolved. onCreate fills it once from StationNames, and the share paths use
    * it to name the station when there is no better text.
    */
   int stationId = -1;
   private int toolbarColor;
   /**
    * Together with pendingTrackIndex, this carries a ringtone request (type 1 ringtone, 2
    * notification, 3 alarm) through the permission dialogs and screens. -1 in either field means
    * no request is pending, and every exit path resets both to -1.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Refreshed in onStart from PodcastPreferences on every start.
    */
   private PlayerType downloadPreference = PlayerType.STREAM;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Created once by showToast and reused, so a new message replaces the text of the Toast on
    * screen instead of stacking another one.
    */
   private Toast toast = null;
   private LocalBroadcastManager localBroadcastManager;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   private Playlist playlist;
   private CacheLoader cacheObserver;

   private AudioService audioService;
   /**
    * Set from bindService's return value in onStart and again in onServiceConnected. It gates both
    * binding and unbinding of cacheConnection.
    */
   private boolean cacheBound;
   private AudioCacheService audioCacheService;

   /**
    * The sync task started by the latest cache connection; onStop cancels it and clears this
    * field.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Runs off the main thread to make the cache service's per-track records agree with the files
    * on disk and with what the audio service is doing. doInBackground returns a Boolean that tells
    * whether any record was written, and onPostExecute then redraws the list. The activity field
    * must be set before execute(), as cacheConnection does, or the first read of it fails.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio98303 activity;

      @Override
      protected Object doInBackground(Object[] params) {
         Radio98303 a = activity;
         Playlist playlist = a.playlist;
         boolean tracksChanged = false;
         if (playlist != null && a.audioCacheService != null) {
            // Both settings are read once per run, so a change made during the loop takes effect
            // only on the next sync.
            boolean pref = NetworkState.isCacheEnabled();
            boolean autoDownload = NetworkState.isDownloadAllowed();

            // With the audio service bound, playing states are corrected as well. Without it, only
            // the keep flags and DOWNLOADED states are handled in the else branch.
            if (a.audioService != null) {
               // When the service plays a different playlist, the comparison item is
               // AudioItem.empty(). isCurrentTrack is only ever used together with
               // isCurrentPlaylist below.
               boolean isCurrentPlaylist = a.playlist.isSamePlaylist(a.audioService.getPlaylist());
               AudioItem serviceItem = isCurrentPlaylist
                     ? a.audioService.getCurrentItem()
                     : AudioItem.empty();

               int tracksCount = a.playlist.size();
               // The loop checks isCancelled on each pass, so onStop's cancel ends it early. The
               // partial result is then dropped by onPostExecute.
               for (int i = 0; i < tracksCount && !isCancelled(); ++i) {
                  AudioItem item = a.playlist.getItem(i);
                  if (item != null) {
                     String cacheUri = item.uri;

                     boolean isCurrentTrack = item.isSameAs(serviceItem);
                     // Keep-flag rules: a kept item stays kept only while caching is enabled and
                     // its file exists under the cache directory. Example: caching off and keep
                     // true, so keep becomes false. A DOWNLOADED item that is not kept becomes
                     // kept when caching is on and its file exists. Otherwise its status falls
                     // back to NONE, for example when the file was deleted.
                     if (a.audioCacheService.containsItem(cacheUri)) {
                        CacheItem cacheItem = a.audioCacheService.getCacheItem(cacheUri);
                        if (cacheItem.keep) {
                           if (!pref || !a.isCachedFile(cacheItem.fileName)) {
                              a.audioCacheService.setItemKeep(cacheUri, false);
                              tracksChanged = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (pref && a.isCachedFile(cacheItem.fileName)) {
                              a.audioCacheService.setItemKeep(cacheUri, true);
                           } else {
                              a.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
                           }
                           tracksChanged = true;
                        }

                        // The state captured here decides the repairs below: QUEUED items can be
                        // re-queued, and stale PLAYING or STREAMING marks are stopped.
                        CacheItem.CacheState oldState = cacheItem.state;

                        // fix track state if necessary.
                        if (autoDownload && oldState == CacheItem.CacheState.QUEUED) {

                           // the item is queued for download, so start
                           // the download again.
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              // Live streams and non-downloadable items are never re-queued. With
                              // auto-download off, a QUEUED item simply stays queued.
                              a.audioCacheService.downloadFile(item.uri);
                           }
                        } else if (oldState == CacheItem.CacheState.PLAYING
                              || oldState == CacheItem.CacheState.STREAMING) {

                           // A PLAYING or STREAMING mark on any track the service is not playing
                           // right now is stale. Example: the service switched to track 5 while
                           // track 2 still says PLAYING, so track 2 becomes STOPPED.
                           if (!isCurrentPlaylist || !isCurrentTrack) {
                              a.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.STOPPED);
                              tracksChanged = true;
                           }
                        }
                     }

                     // fix service state, if necessary.
                     if (isCurrentPlaylist && isCurrentTrack) {
                        // The status is taken from the service: playing and streaming gives
                        // STREAMING, playing a file gives PLAYING, and paused gives PAUSED. Any
                        // other service state skips the write through continue.
                        CacheItem.CacheState state;
                        if (a.audioService.isPlaying()) {
                           if (a.audioService.isStreaming()) {
                              state = CacheItem.CacheState.STREAMING;
                           } else {
                              state = CacheItem.CacheState.PLAYING;
                           }
                        } else if (a.audioService.isPaused()) {
                           state = CacheItem.CacheState.PAUSED;
                        } else {
                           continue;
                        }
                        // This write and the tracksChanged flag happen on every sync while the
                        // current track plays or is paused, even if the stored status was already
                        // the same, so the list always redraws in that case.
                        a.audioCacheService.setItemStatus(cacheUri, state);
                        tracksChanged = true;
                     }
                  }
               }
            } else { // audio service is not available

               // only the keep flags and the downloaded states are fixed.
               int tracksCount = a.playlist.size();
               for (int i = 0; i < tracksCount && !isCancelled(); ++i) {
                  AudioItem item = a.playlist.getItem(i);
                  if (item != null) {
                     String cacheUri = item.uri;
                     if (a.audioCacheService.containsItem(cacheUri)) {
                        CacheItem cacheItem = a.audioCacheService.getCacheItem(cacheUri);
                        // A kept item whose file is present and caching is on needs no change. Any
                        // other kept item loses its keep flag.
                        if (cacheItem.keep) {
                           if (pref && a.isCachedFile(cacheItem.fileName)) {
                              continue;
                           }
                           a.audioCacheService.setItemKeep(cacheUri, false);
                        } else {
                           // Only DOWNLOADED items that are not kept are looked at here. Every
                           // other state is left as it is when no audio service is bound.
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (pref && a.isCachedFile(cacheItem.fileName)) {
                              a.audioCacheService.setItemKeep(cacheUri, true);
                           } else {
                              a.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
                           }
                        }
                        // Reached only after a keep flag or a status was written for this item.
                        tracksChanged = true;
                     }
                  }
               }
            }
         } else if (a.playlist != null) {
            AudioCacheService service = a.audioCacheService;
         }
         return tracksChanged;
      }

      @Override
      protected void onCancelled() {
      }

      /**
       * Runs on the main thread. The whole list is redrawn only when the task was not cancelled,
       * something changed, and the RecyclerView still exists.
       */
      @Override
      protected void onPostExecute(Object result) {
         Boolean tracksChanged = (Boolean)result;
         if (!isCancelled() && tracksChanged && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Accepts a broadcast and does nothing with it.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {

      }
   }

   /**
    * Registered in onStart for the five audio-service actions in the filter there. It updates the
    * control strip and the list rows only while the service plays this activity's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Without this check, playback started from another screen's playlist would drive this
         // screen's title, time and buttons.
         if (!isPlayingCurrentPlaylist()) {
            return;
         }
         if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
            String stateName
                  = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
            intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);

            // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf throws
            // for null or for an unknown name.
            AudioService.PlaybackState state
                  = AudioService.PlaybackState.valueOf(stateName);
            switch (state) {
            // Preparing a track resets the seek bar and the time to 0:00, shows the pause button,
            // and stops any pause blinking, leaving the time visible.
            case Preparing:
               if (audioService != null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               updatePlayPauseButtons(true);
               if (blinkHelper != null && timeCurrentView != null) {
                  blinkHelper.stop();
                  timeCurrentView.setVisibility(View.VISIBLE);
               }

               if (seekBar != null) {
                  seekBar.setProgress(0);
               }
               setTimeText("0:00");

               break;
            case Playing: {
               updatePlaybackUi();
               updatePlayPauseButtons(true);
               if (blinkHelper != null && timeCurrentView != null) {
                  blinkHelper.stop();
                  timeCurrentView.setVisibility(View.VISIBLE);
               }
               break;
            }
            // When paused, the time text blinks: blinkHelper's runnable toggles its visibility on
            // each tick.
            case Paused:
               updatePlayPauseButtons(false);
               if (blinkHelper != null) {
                  blinkHelper.start();
               }
               break;
            // onStop sets seekBar to null, so it is looked up again before being reset.
            case Stopped:
               if (seekBar == null) {
                  seekBar = (SeekBar) findViewById(R.id.seekbar);
               }
               if (seekBar != null) {
                  seekBar.setProgress(0);
               }
               setTimeText("0:00");
               updatePlayPauseButtons(false);
               if (blinkHelper != null && timeCurrentView != null) {
                  blinkHelper.stop();
                  timeCurrentView.setVisibility(View.VISIBLE);
               }
               // A real title is cleared when playback stops, while the no_track placeholder is
               // left as it is.
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
               }
               break;
            default:
               break;
            }

            // Every state change redraws the rows so their per-track indicators follow the
            // service. recyclerView is set in onCreate before the receiver exists.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

         } else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
            // The position extra defaults to 0. The time text updates whether or not a seek bar is
            // present.
            if (seekBar != null) {
               int pos = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               setTimeText(TimeFormatter.format(pos));
            } else {
               int pos = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(pos));
            }

         } else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String title = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
            // A missing or empty text shows the no_track placeholder. A real title that arrives
            // while the service is stopped is blanked, unless the placeholder is already on
            // screen.
            if (title == null || title.length() == 0) {
               title = getString(R.string.no_track);
            } else if (audioService != null) {
               AudioService.PlaybackState state = audioService.getState();
               if (state == AudioService.PlaybackState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track))) {

                  // the player has stopped, so the title is cleared.
                  title = "";
               }
            }
            setTrackTitle(title);
         } else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
            String errorMessage
                  = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
            // The error message replaces the title; an error without a message leaves the title as
            // it was.
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Matches both ringtone-service actions, and neither branch changes anything.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Reacts to the playlist manager's replies. A loaded or expanded playlist replaces
    * this.playlist and is pushed to the list and the service, NOT_LOADED starts an expansion, and
    * ERROR_EXPANDING stops the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.galravik.usaclassicrockradio.Radio98303.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Evaluated before the playlist field is replaced, so it compares the service with the
            // old playlist. A service that has no playlist counts as current and will receive the
            // new one.
            boolean serviceIsCurrentPlaylist = audioService != null
                  && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSamePlaylist(playlist));

            // The stored repeat and shuffle modes are read first and applied to the loaded
            // playlist, so the user's last choices override whatever modes were saved inside it.
            Playlist.RepeatMode repeatMode = repeatFor();
            Playlist.ShuffleMode mode = getPlaylistMode();
            // The loaded playlist is taken from the manager's static holder, not from the intent.
            // A null there leaves everything unchanged.
            Playlist loaded = Radio98303_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = mode;
               // Order matters here. The service is first given the loaded playlist with its
               // current track matched up, then the list is rebuilt (which may autoplay), the
               // playlist is saved, and finally the service gets it again when it was already
               // playing this playlist.
               syncServicePlaylist(playlist);
               populateList();
               savePlaylist();
               if (serviceIsCurrentPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               updatePlaybackUi();
               // updatePlaybackUi does not start the pause blinking, so it is restarted here when
               // the service is paused on this playlist.
               if (audioService != null && isPlayingCurrentPlaylist()
                     && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinkHelper != null) {
                     blinkHelper.start();
                  }
               }
            }
         } else if ("com.galravik.usaclassicrockradio.Radio98303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, so one is expanded from the resource arrays, and
            // the refresh spinner starts.
            expandPlaylist();
         } else if ("com.galravik.usaclassicrockradio.Radio98303.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same adoption as PLAYLIST_LOADED but without saving afterwards. The spinner stops
            // even if the manager holds no playlist.
            boolean serviceIsCurrentPlaylist = audioService != null
                  && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = repeatFor();
            Playlist.ShuffleMode mode = getPlaylistMode();
            Playlist loaded = Radio98303_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = mode;
               syncServicePlaylist(playlist);
               populateList();
               if (serviceIsCurrentPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            stopRefreshSpinner();
         } else if ("com.galravik.usaclassicrockradio.Radio98303.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.galravik.usaclassicrockradio.Radio98303.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only ERROR_EXPANDING has an effect, which is stopping the spinner. A STATUS value
            // that is not a PlaylistStatus name makes valueOf throw.
            String stateName = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
            if (stateName != null) {
               PlaylistStatus state = PlaylistStatus.valueOf(stateName);

               switch (state) {
               case ERROR_EXPANDING:
                  stopRefreshSpinner();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   /**
    * Hands the loaded playlist to the audio service, keeping the service's
    * current track and state when it plays the same playlist.
    */
   private void syncServicePlaylist(Playlist loaded) {
      // Example: the service plays track 3 of this playlist, and the freshly loaded copy lists the
      // same tracks in a new order. The service playlist's own index is reused only if it still
      // points at the item the service is playing. Otherwise that item is searched in the loaded
      // list, first by indexOf and then by URI, and the loaded list is moved to it.
      if (audioService != null && loaded != null) {
         Playlist backupPlaylist = audioService.getPlaylist();
         if (backupPlaylist != null) {
            Playlist.prepare();
            // Both callers set this.playlist to loaded just before calling, so this compares the
            // service's playlist with the loaded one.
            if (!backupPlaylist.matches(playlist)) {
               // When the service plays some other playlist, nothing is changed and the service
               // keeps its own playlist.
               if (!backupPlaylist.isSamePlaylist(loaded)) {
                  return;
               }
               int index = backupPlaylist.getCurrentIndex();
               if (index == -1
                     || !AudioItem.areSame(backupPlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentInService = audioService.getCurrentItem();
                  if (currentInService != null) {
                     // try to find the current track in the loaded playlist.
                     index = loaded.indexOf(currentInService);
                     if (index == -1) {
                        index = loaded.indexOfUri(currentInService.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               // An index of -1 or one outside the list leaves the loaded playlist's current index
               // as it was.
               if (loaded.isValidIndex(index)) {
                  loaded.setCurrentIndex(index);
               }
            }
            // Copies the service's playback state into the loaded playlist, so that the list rows
            // show the same state as the service.
            loaded.playbackState = audioService.getState();
         }
         audioService.setPlaylist(loaded);
         audioService.playerType = 3;
      }
   }

   /**
    * The no-argument Handler binds to the creating thread's Looper (the main thread), so runnables
    * posted by showTrackInfo and the metadata paths can update views.
    */
   private final Handler mainHandler = new Handler();

   /**
    * Track index from the AutoPlayTrack launch extra. -1 means none, and it is reset to -1 after
    * the first attempt to use it.
    */
   private int autoPlayIndex = -1;
   /**
    * True while the track-info dialog is open; it is saved across recreation so onPrepareDialog
    * knows whether to refill the dialog.
    */
   boolean showingTrackInfo;
   private View trackInfoView;

   /**
    * Content of the track-info dialog. showTrackInfo fills these fields, they are saved and
    * restored with instance state, and onPrepareDialog copies them into the views.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Saved and restored with instance state. isNewHtml skips fetching stream info for a
    * live-stream URI equal to this value.
    */
   volatile String lastBadHtml;
   /**
    * The running metadata task and the track it was started for. Cancelling the loading dialog or
    * destroying the activity cancels the task. pendingTrack is saved in the Bundle, and when it
    * comes back, onCreate picks the zero-age playlist load.
    */
   TrackInfoTask pendingTask;
   AudioItem pendingTrack;

   /**
    * True when the playlist comes from the playlist manager rather than straight from resources.
    * It controls the save in onStop and the reload in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * True only on a fresh launch that did not come from the notification. It is consumed by
    * populateList or the audio connection, whichever sees both a playlist and a service first.
    */
   private boolean autoPlayPending;
   /**
    * Set while the activity is retained for a configuration change and cleared again in onPause.
    */
   private boolean configChanging;
   /**
    * Remembers a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
    * can start the spinner later.
    */
   private boolean refreshSpinning;
   /**
    * Whether the options menu keeps the refresh action. It is true only for expandable playlists.
    */
   private boolean needRefresh;
   private MenuItem refreshMenuItem;

   /**
    * Display rotation captured in onCreate; -1 until then.
    */
   private int lastRotation = -1;

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio98303_activity_title);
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
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Delegates to the shared static helper, passing the "material" argument.
    */
   @Override
   protected boolean isParentReachable() {
      return activityHelper.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Builds the screen in a fixed order: the controls are inflated and their buttons wired, the
    * RecyclerView is set up, instance state is restored, the launch extras are read, and then the
    * playlist is either requested from the manager or built directly from resources.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio98303_activity_title);

      // The stub is swapped for radio_controls. With NO_ID, the inflated root keeps the id from
      // its own layout instead of taking one from the stub.
      ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
      if (audioControls != null) {
         audioControls.setLayoutResource(R.layout.radio_controls);
         audioControls.setInflatedId(View.NO_ID);
         if (audioControls.inflate() == null) {
            audioControls.setVisibility(View.GONE);
         }
      }

      // The buttons come from the inflated stub, so each is looked up only if not cached and is
      // wired only if found.
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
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

      recyclerView = (RecyclerView) findViewById(R.id.recycler);

      // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
      // which saves relayouts when rows are redrawn.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (stationId == -1) {
          stationId = StationNames.getStationId(this);
      }

      // True when a metadata fetch was in progress when the previous instance saved its state; it
      // selects the zero-age playlist load below.
      boolean gettingTrackInfo = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
         lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
         pendingTrack = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
         if (pendingTrack != null) {
            gettingTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
         // The title shown before recreation goes back on screen at once, before the service
         // reconnects.
         statusText = savedInstanceState.getString(STATE_CURRENT_TRACK_TITLE);
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         refreshSpinning = savedInstanceState.getBoolean(STATE_REFRESH_SPINNING);
         needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
         playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
      }

      Intent intent = getIntent();
      boolean fromNotification = false;

      if (intent != null) {
          // AutoPlayTrack defaults to -1, meaning no explicit track. fromNotification suppresses
          // the default autoplay of track 0.
          autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
          fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      // Example: on a rotation savedInstanceState is non-null, so this is false; a tap on the
      // notification also gives false. Only a fresh, normal launch autoplays.
      autoPlayPending = savedInstanceState == null && !fromNotification;

      // If the manager is already loading, no second load is started. The flags then come from the
      // Bundle, or are computed below on a fresh start.
      if (!Radio98303_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(
               this,
               R.array.Radio98303_track_types,
               R.array.Radio98303_track_files);

         if (playlistExpandable) {

            // need to load the playlist from the PlaylistManager service.
            long age = (showingTrackInfo || gettingTrackInfo)
                  ? S_INSTANT_CHECK_INTERVAL_MILLISECS
                  : S_DAILY_CHECK_INTERVAL_MILLISECS;
            needRefresh = true;
            loadPlaylist(age);
         } else {

            // this is a static playlist built from the app's resources.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.path = "Radio98303/radio_playlist_468308_504518_98303";
            Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                  this,
                  R.array.Radio98303_track_files,
                  R.array.Radio98303_track_titles,
                  R.array.Radio98303_track_descriptions,
                  R.array.Radio98303_track_types);
            resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getPlaylistMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            // The id is the activity's class name, the same id expandPlaylist gives its builder.
            resourceBuilder.id = getClass().getName();
            playlist = resourceBuilder.build();

            populateList();
         }
      } else {
         // The chained assignment gives both flags the same value, so the refresh menu item
         // appears exactly when the playlist is expandable.
         if (savedInstanceState == null) {
            playlistExpandable
                  = needRefresh
                  = Playlist.isExpandable(this,
                  R.array.Radio98303_track_types,
                  R.array.Radio98303_track_files);
         }
         // A manager expansion still running from earlier keeps the refresh spinner turning on
         // this new instance.
         if (Radio98303_PlaylistManager.isExpanding(this)) {
            startRefreshSpinner();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      WindowManager w = (WindowManager)getSystemService(WINDOW_SERVICE);
      Display d = w.getDefaultDisplay();
      if (d != null) {
         lastRotation = d.getRotation();
      }

      // -1 means no palette colour yet, so applyToolbarTheme takes the icon colour from the
      // toolbar theme.
      applyToolbarTheme(-1);
   }

   /**
    * A swatch of -1 means there is no palette colour, and the control strip keeps its background.
    * The accent is passed on, and -1 there also falls back to the theme colours.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
      if (swatchColor != -1) {
         toolbarColor = swatchColor;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarTheme(accentColor);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   private TextView trackTitleView;
   private TextView timeCurrentView;


   /**
    * Each tick shows or hides the time view, flipping blinkVisible after each change. The flag
    * does not flip while the view is missing.
    */
   private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (timeCurrentView != null) {
            timeCurrentView.setVisibility(
                  blinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE
            );
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * On connection the cache service is told which cache file to use and to merge the per-activity
    * cache file, and then a sync task runs.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;

         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.mergeAndDelete("Radio98303_cache.dat");
         // A new task object is created on every connection because an AsyncTask can execute only
         // once.
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Radio98303.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         cacheObserver = null;
      }
   };

   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private SeekBar seekBar;

   /**
    * Both default to white with alpha 0xDF in ARGB until applyToolbarTheme resolves the theme.
    */
   private int toolbarIconColor = 0xDFFFFFFF;
   private int toolbarAccentColor = 0xDFFFFFFF;

   /**
    * -1 takes the icon colour from the toolbar theme's text colour; any other value is used as
    * given. The accent defaults to the icon colour and is then read from the theme with the icon
    * colour as fallback. The play, pause and stop icons and both text views are tinted with the
    * icon colour.
    */
   private void applyToolbarTheme(int accentColor) {
      if (accentColor == -1) {
         int toolbarTheme
               = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            StyleSpecs toolbarStyle
                  = ThemeAttrs.getStyleSpecs(this, toolbarTheme);
            toolbarIconColor
                  = ThemeAttrs.getTextColor(toolbarStyle);
         }
      } else {
         toolbarIconColor = accentColor;
      }
      toolbarAccentColor = toolbarIconColor;
      int toolbarTheme
            = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         StyleSpecs toolbarStyle
               = ThemeAttrs.getStyleSpecs(this, toolbarTheme);
         toolbarAccentColor
               = ThemeAttrs.getAccentColor(toolbarStyle, toolbarIconColor);
      }
      ImageView view = (ImageView) findViewById(R.id.play);
      if (view != null) {
         // SRC_IN keeps the drawable's alpha shape and replaces its colours with the tint.
         view.setColorFilter(
               toolbarIconColor,
               PorterDuff.Mode.SRC_IN
         );
      }
      view = (ImageView) findViewById(R.id.pause);
      if (view != null) {
         view.setColorFilter(
               toolbarIconColor,
               PorterDuff.Mode.SRC_IN
         );
      }
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(toolbarIconColor);
      }
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(toolbarIconColor);
      }

      view = (ImageView) findViewById(R.id.stop);
      if (view != null) {
         view.setColorFilter(
               toolbarIconColor,
               PorterDuff.Mode.SRC_IN
         );
      }
   }

   /**
    * Once connected, the callback refreshes the controls, resumes the pause blinking, settles
    * which playlist object the activity and the service share, and then performs any pending
    * autoplay.
    */
   private final ServiceConnection audioConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {

         audioService
               = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;

         updatePlaybackUi();

         if (audioService != null && isPlayingCurrentPlaylist()
               && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkHelper != null) {
               blinkHelper.start();
            }
         }

         // If the playlist is still loading, reconciliation and autoplay are left for populateList
         // to perform once the playlist arrives.
         if (playlist == null || audioService == null) {
            return;
         }
         Playlist audioPlaylist = audioService.getPlaylist();
         if (audioPlaylist == null || audioPlaylist.size() == 0) {

            // the service has no playlist yet, so it gets this one
            // without starting playback.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

         } else if (playlist.isSamePlaylist(audioPlaylist)) {

            // prefer the playlist held by the service.
            playlist = audioPlaylist;

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The adapter switches to the service's playlist object, so the row highlighting
            // follows the service's current index.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(audioPlaylist);
            }
         }

         // An explicit autoplay index wins over the default start at track 0. Both requests are
         // cleared so a later rebind does not play again.
         // Only start playback if the player is stopped or paused on another playlist.
         boolean mayAutoPlay = audioService.isStopped()
               || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
         // Example: a launch with AutoPlayTrack 4 while the service is stopped plays index 4. If
         // the service is already playing this playlist, nothing starts and the 4 is still
         // dropped.
         if (autoPlayIndex >= 0) {
            if (mayAutoPlay) {
               playTrackAt(autoPlayIndex);
            }
            autoPlayIndex = -1;
            autoPlayPending = false;
         } else if (autoPlayPending) {
            if (mayAutoPlay) {
               playTrackAt(0);
            }
            autoPlayPending = false;
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         serviceBound = false;
      }
   };

   /**
    * False when either side is missing, or when the service plays a playlist that isSamePlaylist
    * does not match with this one.
    */
   private boolean isPlayingCurrentPlaylist() {

      return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * bindPending is set when a bind starts and cleared in onStop, so onStart does not bind again
    * while a connection is on its way.
    */
   private boolean serviceBound = false;
   private boolean bindPending = false;
   /**
    * These flags decide which context-menu entries are added and acted on. Ringtone, notification
    * and alarm start off, and share starts on.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean showShareAction = true;
   private boolean blinkVisible = false;

   /**
    * The last title given to setTrackTitle; it is saved and restored so the title survives
    * recreation.
    */
   private String statusText;

   /**
    * Before Android M the permission is granted at install time, so the result is true. From M on
    * it depends on Settings.System.canWrite.
    */
   private boolean canWriteSettings() {
      boolean result = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }
      return result;
   }
   /**
    * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on a Wi-Fi-only
    * tablet, returns false.
    */
   private boolean hasPhone() {
      boolean result = true;
      TelephonyManager m
            = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      result = m == null || m.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      return result;
   }

   /**
    * The share action is forced into the toolbar with its icon. The refresh item stays only when
    * needRefresh is set, and a spinner request held from before the menu existed is started now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if (showShareAction) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }
      if (needRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshSpinning) {
            startRefreshSpinner();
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
    * False when the cache service is unbound or the path is null or empty. Otherwise the path is
    * resolved against the cache directory and checked for existence.
    */
   private boolean isCachedFile(String localPath) {
      return audioCacheService != null
            && localPath != null
            && localPath.length() > 0
            && new File(audioCacheService.getCacheDirectory(), localPath).exists();
   }

   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
      if (playlist != null && playlist.isValidIndex(trackIndex)) {
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);

         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // A ringtone entry is offered only on devices with a phone, matching the check in
         // setRingtone.
         if (ringtoneAllowed && hasPhone()) {
            menu.add(
                  1,
                  trackIndex,
                  Menu.NONE,
                  R.string.audio_context_menu_ringtone);
         }

         if (notificationAllowed) {
            menu.add(
                  2,
                  trackIndex,
                  Menu.NONE,
                  R.string.audio_context_menu_notification_sound);
         }

         if (alarmAllowed) {
            menu.add(
                  3,
                  trackIndex,
                  Menu.NONE,
                  R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed) {
            menu.add(
                  4,
                  trackIndex,
                  Menu.NONE,
                  R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Negative positions are ignored. The analytics getters are called but their results are not
    * used here.
    */
   @Override
   public void onItemClick(int trackIndex) {
      if (trackIndex < 0) {
         return;
      }
      playTrackAt(trackIndex);
      getEventName();
      getActivityTitleForAnalytics();
   }


   /**
    * Always returns "radio_event".
    */
   private static String getEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * The item id carries the track index and the group id picks the action. Example: Share on row
    * 2 arrives as group 4, id 2. An id of -1 and unknown groups go to super, and every handled
    * group returns true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int position = item.getItemId();
      if (position == -1) {
         return super.onContextItemSelected(item);
      }
      int groupId = item.getGroupId();

      switch (groupId) {
      case 1: {

         if (ringtoneAllowed) {
            // The ringtone flow runs in steps: write-settings access first if it is missing, then
            // the storage permission, then setRingtone for the chosen type.
            if (!canWriteSettings()) {
               requestWriteSettingsThenSet(1, position);
            } else {
               requestPermissionThenSet(1, position);
            }
         }
         break;
      }

      case 2:

         if (notificationAllowed) {
            if (!canWriteSettings()) {
               requestWriteSettingsThenSet(2, position);
            } else {
               requestPermissionThenSet(2, position);
            }
         }
         break;

      case 3:

         if (alarmAllowed) {
            if (!canWriteSettings()) {
               requestWriteSettingsThenSet(3, position);
            } else {
               requestPermissionThenSet(3, position);
            }
         }
         break;

      case 4:
         if (shareAllowed) {
            Intent intent = null;
            if (this.playlist != null) {
               AudioItem selected = this.playlist.getItem(position);
               if (selected != null) {
                  // The text comes from buildNowPlayingText; if it comes back empty, the station's
                  // name is used instead.
                  String text = buildNowPlayingText(selected);
                  if (text.length() == 0) {
                     text = getString(
                           R.string.listening_to,
                           StationNames.getName(this, stationId));
                  }
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, text);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
               startActivity(intent);
            }
         }
         break;

      case 6:

         // Setting pendingTrack before showDialog matters, because onPrepareDialog reads it to
         // pick and start the metadata task.
         if (this.playlist != null) {
            AudioItem trackItem = this.playlist.getItem(position);
            if (trackItem != null) {
               pendingTrack = trackItem;
               showDialog(DIALOG_LOADING_TRACK_INFO);
            }
         }
         break;

      case 11: {

         // download the track and play it when the download is done.
         if (this.playlist != null) {
            AudioItem trackItem = this.playlist.getItem(position);
            if (trackItem != null
                  && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
               // Each PendingIntent gets a code from IdGenerator.next. Extras are not compared
               // when PendingIntents are matched, so a repeated code with flag 0 could return an
               // earlier intent carrying an older TRACK_INDEX.
               int requestCode = IdGenerator.next();
               Playlist currentPlaylist = this.playlist;
               String title = trackItem.title;
               // The play intent names the track index, playlist id, manager prefix and title, and
               // carries a PendingIntent that reloads the saved playlist file. It goes with the
               // download request either as a direct argument or as the AUTOPLAY_INTENT extra.
               Intent play = new Intent(
                     "com.galravik.usaclassicrockradio.audio.action.PLAY",
                     null,
                     this,
                     AudioService.class);
               play.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", position);
               play.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
               if (currentPlaylist != null) {
                  play.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID",
                        currentPlaylist.id);
               }
               play.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX",
                     Radio98303_PlaylistManager.getPrefix());
               if (title != null && !title.isEmpty()) {
                  play.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
               }
               Intent loadIntent = Radio98303_PlaylistManager.createLoadIntent(this,
                     "Radio98303_playlist.json");
               play.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
               PendingIntent playIntent = PendingIntent.getService(this, requestCode, play, 0);
               if (playIntent != null) {
                  // A bound cache service is called directly; otherwise the download is sent as a
                  // DOWNLOAD command through startService.
                  if (audioCacheService != null) {
                     audioCacheService.startDownload(trackItem.uri, false, true, playIntent);
                  } else {
                     Intent download = new Intent(
                           "com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                           null,
                           getApplicationContext(),
                           AudioCacheService.class);
                     download.putExtra(
                           "com.galravik.usaclassicrockradio.extra.FROM_URI",
                           trackItem.uri);
                     download.putExtra(
                           "com.galravik.usaclassicrockradio.extra.AUTOPLAY",
                           true);
                     download.putExtra(
                           "com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT",
                           playIntent);
                     startService(download);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
               } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
               }
            }
         }
         break;
      }

      case 12: {

         // Download without playing, limited to downloadable tracks that are not live streams.
         if (this.playlist != null) {
            AudioItem trackItem = this.playlist.getItem(position);
            if (trackItem != null
                  && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
               if (audioCacheService == null) {
                  Intent download = new Intent(
                        "com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                  download.putExtra(
                        "com.galravik.usaclassicrockradio.extra.FROM_URI",
                        trackItem.uri);
                  download.putExtra(
                        "com.galravik.usaclassicrockradio.extra.AUTOPLAY",
                        false);
                  startService(download);
               } else {
                  audioCacheService.downloadFile(trackItem.uri);
               }
            }
         }
         break;
      }

      case 13:

         // Cancelling works only through a bound cache service; without one, the selection does
         // nothing.
         if (this.playlist != null) {
            if (audioCacheService != null) {
               AudioItem trackItem = this.playlist.getItem(position);
               if (trackItem != null) {
                  audioCacheService.cancelDownload(trackItem.uri);
               }
            }
         }
         break;


      // Both groups simply play the chosen row.
      case 14:
      case 15: {

         playTrackAt(position);
         getEventName();
         getActivityTitleForAnalytics();
         break;
      }


      case 16: {

         // Pause is sent only when the chosen row is the current track of the playlist the service
         // is playing.
         if (audioService != null && this.playlist != null) {
            boolean isCurrent = this.playlist.isSamePlaylist(audioService.getPlaylist())
                  && this.playlist.isCurrentIndex(position);
            if (isCurrent) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               Intent pauseIntent = new Intent(audioService.getPauseAction(),
                     null, this, audioService.getClass());
               startService(pauseIntent);
            }
         }
         break;
      }

      case 17: {
         if (audioService != null && this.playlist != null) {
            boolean isCurrent = this.playlist.isSamePlaylist(audioService.getPlaylist())
                  && this.playlist.isCurrentIndex(position);
            if (isCurrent) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               Intent stopIntent = new Intent(audioService.getStopAction(),
                     null, this, audioService.getClass());
               startService(stopIntent);
            }
         }
         break;
      }

      case 18: {
         // If the row is the current track, playback stops before its cache order is set to 0.
         // Either way, the list is redrawn whenever something was changed.
         if (audioService != null && this.playlist != null) {
            boolean isCurrent = this.playlist.isSamePlaylist(audioService.getPlaylist())
                  && this.playlist.isCurrentIndex(position);
            if (isCurrent) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               audioService.stopPlayback();
               if (audioCacheService != null) {
                  audioCacheService.setItemOrder(this.playlist.getUri(position), 0);
               }
               isCurrent = true;
            } else {
               isCurrent = false;
               if (audioCacheService != null) {
                  audioCacheService.setItemOrder(this.playlist.getUri(position), 0);
                  isCurrent = true;
               }
            }

            if (isCurrent) {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         break;
      }

      case 19: {
         if (this.playlist != null) {
            AudioItem trackItem = this.playlist.getItem(position);
            if (trackItem != null) {
               // Without a bound cache service, the delete is sent as a DELETE command through
               // startService.
               if (audioCacheService == null) {
                  Intent delete = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                  delete.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI",
                        trackItem.uri);
                  startService(delete);
               } else {
                  audioCacheService.deleteCached(trackItem.uri);
               }
            }
         }
         break;
      }


      default:
         return super.onContextItemSelected(item);
      }
      return true;
   }

   /**
    * Managed dialogs are created once per id. Preparation happens in onPrepareDialog on every
    * show, which is why the loading dialog is removed rather than dismissed so that it is rebuilt
    * next time.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch(id) {
      case DIALOG_TRACK_INFO: {
         // The inflated view is kept so onPrepareDialog can fill its fields and
         // onSaveInstanceState can read its scroll position.
         trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

         AlertDialog.Builder builder = new AlertDialog.Builder(this)
               .setCancelable(true)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok,
                     new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           // OK and cancel both clear the flag, so a recreated activity does not
                           // refill a closed dialog.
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
      case DIALOG_LOADING_TRACK_INFO: {
         ProgressDialog d = new ProgressDialog(this);
         dialog = d;
         d.setMessage(getString(R.string.getting_track_info));
         d.setIndeterminate(true);
         d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
               // Cancelling stops the running task, forgets the track, and removes the dialog so
               // the next request rebuilds it.
               if (pendingTask != null) {
                  pendingTask.cancel(true);
                  pendingTask = null;
                  pendingTrack = null;
                  removeDialog(DIALOG_LOADING_TRACK_INFO);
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
    * Runs before every show. The info dialog is filled from the trackInfo fields, and each
    * optional row is hidden when its text is null or empty. The loading dialog starts the metadata
    * task for pendingTrack.
    */
   @Override
   protected void onPrepareDialog(int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch(id) {
      case DIALOG_TRACK_INFO: {
         // If the flag is off or the view was never built, the dialog is left with whatever it was
         // last filled with.
         if (!showingTrackInfo || trackInfoView == null) {
            break;
         }
         TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
         if (textView != null) {
            // A null or empty title shows the track_has_no_title string instead.
            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                  ? trackInfoTitle
                  :  getString(R.string.track_has_no_title));
         }


         // Explicitly show or hide the Artist field
         View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
         View artistLine = trackInfoView.findViewById(R.id.artist_line);
         textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
         if (trackInfoArtist != null  && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
               artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
               artistLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
               textView.setText(trackInfoArtist);
               textView.setVisibility(View.VISIBLE);
            }
         } else {
            if (artistHeading != null) {
               artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
               artistLine.setVisibility(View.GONE);
            }
            if (textView != null) {
               textView.setVisibility(View.GONE);
            }
         }

         // Explicitly show or hide the Album field
         View albumHeading = trackInfoView.findViewById(R.id.album_heading);
         View albumLine = trackInfoView.findViewById(R.id.album_line);
         textView = (TextView) trackInfoView.findViewById(R.id.album_text);
         if (trackInfoAlbum != null  && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
               albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
               albumLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
               textView.setText(trackInfoAlbum);
               textView.setVisibility(View.VISIBLE);
            }
         } else {
            if (albumHeading != null) {
               albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
               albumLine.setVisibility(View.GONE);
            }
            if (textView != null) {
               textView.setVisibility(View.GONE);
            }
         }

         // Explicitly show or hide the Year field
         View yearHeading = trackInfoView.findViewById(R.id.year_heading);
         View yearLine = trackInfoView.findViewById(R.id.year_line);
         textView = (TextView) trackInfoView.findViewById(R.id.year_text);
         if (trackInfoYear != null  && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
               yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
               yearLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
               textView.setText(trackInfoYear);
               textView.setVisibility(View.VISIBLE);
            }
         } else {
            if (yearHeading != null) {
               yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
               yearLine.setVisibility(View.GONE);
            }
            if (textView != null) {
               textView.setVisibility(View.GONE);
            }
         }

         // Explicitly show or hide the Shoutcast field
         View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
         textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
         if (trackInfoShoutcast != null  && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
               shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
               textView.setText(trackInfoShoutcast);
               textView.setVisibility(View.VISIBLE);
            }
         } else {
            if (shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
               shoutcastLine.setVisibility(View.GONE);
            }
            if (textView != null) {
               textView.setVisibility(View.GONE);
            }
         }

         // Explicitly show or hide the Description field
         View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine = trackInfoView.findViewById(R.id.description_line);
         textView = (TextView) trackInfoView.findViewById(R.id.description_text);
         if (trackInfoDescription != null  && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
               descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
               descriptionLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
               textView.setText(trackInfoDescription);
               textView.setVisibility(View.VISIBLE);
               final ScrollView scrollView
                     = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null) {
                  // The scroll is posted so that it runs after the new text is laid out; only then
                  // does the restored trackInfoScrollY land on the right spot.
                  scrollView.post(new Runnable() {
                     @Override
                     public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                     }
                  });
               }
            }
         } else {
            if (descriptionHeading != null) {
               descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
               descriptionLine.setVisibility(View.GONE);
            }
            if (textView != null) {
               textView.setVisibility(View.GONE);
            }
         }
         break;
      }

      case DIALOG_LOADING_TRACK_INFO: {
         // Live streams use StreamInfoTask2 unless their URI equals lastBadHtml, in which case
         // title-only info is shown at once. Other tracks go to AssetInfoTask when they are assets
         // and to StreamInfoTask otherwise.
         final AudioItem item = pendingTrack;
         if (item != null) {
            if (item.type.isLiveStream()) {
               if (isNewHtml(item.uri)) {
                  pendingTrack = item;
                  final StreamInfoTask2.AudioFocusListener callback = new Radio98303$15(this, item);
                  final StreamInfoTask2 task = new StreamInfoTask2(callback);
                  pendingTask = task;
                  task.execute(item.uri);
               } else {

                  showTrackInfo(item, TrackInfo.empty());
               }

            } else {
               pendingTrack = item;

               final MetadataCallback callback = new Radio98303$16(this, item);
               if (item.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(callback);
                  pendingTask = task;
                  try {
                     String path = item.uri;
                     // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3". A
                     // null or empty folder uses the uri alone.
                     String folder = playlist != null ? playlist.folder : null;
                     if (folder != null && !"".equals(folder)) {

                        path = folder + "/" + path;
                     }

                     AssetFileDescriptor descriptor = getAssets().openFd(path);
                     task.execute(descriptor);
                  } catch (IOException e) {
                     e.printStackTrace();
                     pendingTask = null;
                     pendingTrack = null;
                     if (mainHandler != null) {
                        mainHandler.post(new Radio98303$17(this, item));
                     }
                  }
               } else {
                  StreamInfoTask task = new StreamInfoTask(callback);
                  pendingTask = task;
                  task.execute(item.uri);
               }
            }
         } else {
            // With no pending track there is nothing to fetch, so the empty loading dialog is
            // removed and the error toast shown.
            if (mainHandler != null) {
               mainHandler.post(new Radio98303$18(this));
            }
         }

      }
      }
   }


   /**
    * Returns true if the given address differs from the last one whose
    * metadata could not be read.
    */
   private boolean isNewHtml(String html) {
      // A null address counts as not new, so no fetch starts and empty info is shown instead.
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * May be called from a task callback, so the pending fields are cleared immediately while all
    * dialog and view work is posted to the main thread. Example: item title "Rock FM" with song
    * "Song A" gives the title "Rock FM", two line separators, then "Song A".
    */
   void showTrackInfo(final AudioItem item, final TrackInfo metadata) {
      pendingTask = null;
      pendingTrack = null;
      if (mainHandler != null) {
         mainHandler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_LOADING_TRACK_INFO);
               // Only null, or the same object returned by TrackInfo.empty(), counts as no
               // metadata. The comparison is by reference.
               if (metadata == null || metadata == TrackInfo.empty()) {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               } else {
                  String eol = System.getProperty("line.separator");
                  trackInfoTitle
                        = metadata.getSongTitle().length() > 0
                        ? item.title + eol + eol + metadata.getSongTitle()
                        : item.title;

                  // This local statusText is separate from the field that holds the track title.
                  // It picks the online or offline string from metadata.status, where any non-zero
                  // value means online.
                  String statusText
                        = getString(
                        (metadata.status != 0)
                              ? R.string.metadata_status_online
                              : R.string.metadata_status_offline);
                  // Builds a block of one line each for status, current and unique listeners,
                  // peak, maximum, and bitrate, joined with the platform line separator.
                  trackInfoShoutcast
                        = statusText
                        + eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                        + eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                        + eol + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                        + eol + getString(R.string.metadata_bitrate, metadata.bitrate);


               }

               // Artist, album and year are always blank from this path, so onPrepareDialog hides
               // those rows.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewHtml(item.uri);
            }
         });
      }

   }



   /**
    * Records the request, then checks the storage permission. Missing permission leads either to a
    * rationale dialog or straight to the system request, using the ringtone type as the request
    * code so onRequestPermissionsResult can map it back. When the permission is already held, the
    * ringtone is set at once and the pending fields are cleared.
    */
   private void requestPermissionThenSet(int type, int position) {
      pendingRequestCode = type;
      pendingTrackIndex = position;
      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

         if (ActivityCompat.shouldShowRequestPermissionRationale(
               this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       switch (which) {
                       case DialogInterface.BUTTON_POSITIVE:

                          // Uses the pending code as it stands when the button is pressed, which
                          // is the type saved at the start of this method.
                          ActivityCompat.requestPermissions(
                                Radio98303.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);

                          break;
                       case DialogInterface.BUTTON_NEGATIVE:
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                          break;
                       default:
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                          break;
                       }
                    }
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                     }
                  });

         } else {

            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(
                  this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  type);
         }
      } else {

         // permission granted
         switch (type) {
         case 1:
            setRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setRingtone(position, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
         }
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Records the request and asks the user first. Only the positive button opens the system screen
    * for this package; every other outcome clears the pending request.
    */
   private void requestWriteSettingsThenSet(int type, int position) {
      pendingRequestCode = type;
      pendingTrackIndex = position;
      showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                     break;
                  case DialogInterface.BUTTON_POSITIVE: {
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                     // The result comes back in onActivityResult under REQUEST_CODE_SETTINGS,
                     // which resumes the flow at the storage-permission step.
                     startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                     break;
                  }
                  default:
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                     break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            });
   }

   /**
    * The same listener serves both buttons and tells them apart by the which argument. Back or an
    * outside tap goes to cancelListener.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      AlertDialog.Builder builder
            = new AlertDialog.Builder(this);
      builder.setMessage(message)
            .setPositiveButton(android.R.string.yes, listener)
            .setNegativeButton(android.R.string.no, listener)
            .setOnCancelListener(cancelListener);
      AlertDialog dialog = builder.create();
            dialog.show();
   }

   /**
    * Continues a ringtone request only if the access was granted and both pending fields are still
    * set. Otherwise the request is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_CODE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
               requestPermissionThenSet(pendingRequestCode, pendingTrackIndex);
            }
         } else {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Request codes 1 to 3 are the ringtone types. The pending fields are cleared after any result,
    * including codes passed to super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * When the menu item does not exist yet, only the request is recorded, and onCreateOptionsMenu
    * calls this again once it does. When it exists, its action view is expanded and the request
    * flag is cleared.
    */
   private void startRefreshSpinner() {
      refreshSpinning = refreshMenuItem == null;
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
      }
   }

   /**
    * Collapses the action view if the item exists, and always clears the deferred request.
    */
   private void stopRefreshSpinner() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshSpinning = false;
   }

   /**
    * Repeat items need a playlist to count as handled. The shuffle items leave result false, so
    * they are also passed to super.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = false;
      switch (item.getItemId()) {
      case R.id.repeat_mode_all: {
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            result = true;
         }
         break;
      }
      case R.id.repeat_mode_off: {
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            result = true;
         }
         break;
      }

      case R.id.repeat_mode_single: {
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            result = true;
         }
         break;
      }

      case R.id.shuffle_mode_on: {
         setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;
      }
      case R.id.shuffle_mode_off: {
         setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;
      }
      case R.id.stop: {
         if (audioService != null) {
            final Intent stopIntent
                  = new Intent(
                  audioService.getStopAction(), null, this,
                  audioService.getClass());
            startService(stopIntent);
         }
         result = true;
         break;
      }
      case R.id.goto_current_track: {
         // Always shows the no_current_track toast, whatever is playing.
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         result = true;
         break;
      }

      case R.id.refresh: {

         // save current list index and track index.
         saveListState();

         expandPlaylist();

         getEventName();
         getActivityTitleForAnalytics();
         result = true;
         break;
      }

      case R.id.share: {

         String text = "";
         // Example: the service reports "Song A" and a shareable item URI, giving the listening_to
         // text followed by a space and the URI. Without a service track the playlist's current
         // item is used, and with nothing at all the station name is shared.
         if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
               text = getString(R.string.listening_to, title);
            }

            AudioItem trackItem = audioService.getCurrentItem();
            if (trackItem != null && trackItem.hasShareableUri()) {
               if (text.length() > 0) {
                  text += " ";
               }
               text += trackItem.uri;
            }
         } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = buildNowPlayingText(playlist.getCurrentItem());
         }
         if (text.length() == 0) {
            text = getString(R.string.listening_to, StationNames.getName(this, stationId));
         }

         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, text);
         startActivity(intent);

         result = true;
         break;
      }

      default:
         break;
      }
      return result || super.onOptionsItemSelected(item);
   }

   /**
    * Puts a freshly built playlist for this activity's path into the manager's static holder, then
    * asks the manager to expand it from the four resource arrays and save the result to the
    * playlist file. The manager answers with PLAYLIST_EXPANDED or ERROR.
    */
   private void expandPlaylist() {
      Intent intent = new Intent(
            "com.galravik.usaclassicrockradio.Radio98303.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio98303_PlaylistManager.class);

      Playlist.PlaylistExpander builder
            = new Playlist.PlaylistExpander(this);
      builder.path = "Radio98303/radio_playlist_468308_504518_98303";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.id = this.getClass().getName();
      Radio98303_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra(
            "com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio98303_track_files);
      intent.putExtra(
            "com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio98303_track_titles);
      intent.putExtra(
            "com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio98303_track_descriptions);
      intent.putExtra(
            "com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio98303_track_types);
      intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
            "Radio98303_playlist.json");
      intent.putExtra(
            "com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
      startService(intent);
      startRefreshSpinner();

   }

   /**
    * Every start binds the audio and cache services and registers the three local receivers.
    * onStop undoes each of these steps, so the receivers hear broadcasts only while the activity
    * is started.
    */
   @Override
   public void onStart() {
      super.onStart();

      downloadPreference = PodcastPreferences.getPlayerType(this);

      // Bind the service that plays the tracks
      if (!serviceBound && !bindPending) {

         bindPending = true;
         Intent playerIntent = new Intent(
               "com.galravik.usaclassicrockradio.audio.action.START",
               null,
               this,
               AudioService.class);
         playerIntent.putExtra(
               "com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
         // Binding with the START action and player type lets the service know which player this
         // activity uses before any play command.
         bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
               Context.BIND_AUTO_CREATE);
      }

      // create the receivers for the broadcasts of the services.

      if (audioServiceReceiver == null) {
         // The filter lists exactly the actions that AudioServiceReceiver checks for.
         IntentFilter filter = new IntentFilter(
               "com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
         filter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
         filter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
         filter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver  != null) {
            localBroadcastManager.registerReceiver(
                  audioServiceReceiver ,
                  filter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter(
               "com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver  != null) {
            localBroadcastManager.registerReceiver(
                  setRingtoneReceiver ,
                  filter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter(
               "com.galravik.usaclassicrockradio.Radio98303.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.galravik.usaclassicrockradio.Radio98303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.galravik.usaclassicrockradio.Radio98303.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.galravik.usaclassicrockradio.Radio98303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.galravik.usaclassicrockradio.Radio98303.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(
                  playlistManagerReceiver,
                  filter);
         }
      }

      // If the service is not connected yet this does nothing, and the connection callback repeats
      // it.
      updatePlaybackUi();
   }

   /**
    * Acts only while the service plays this playlist. The title is taken from the service only
    * when the title view is not cached, which happens after onStop or playTrackAt clear it. A
    * playing service starts the once-a-second progress polling.
    */
   private void updatePlaybackUi() {
      if (audioService != null && isPlayingCurrentPlaylist()) {
         if (audioService.hasTrack()) {
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            if (pos != -1) {
               setTimeText(TimeFormatter.format(pos));
            } else {
               setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               if (timeCurrentView != null) {
                  timeCurrentView.postDelayed(progressUpdater, 1000L);
               }
            }
         } else {
            setTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * The view is looked up lazily because the control strip comes from the inflated stub.
    */
   private void setTimeText(String text) {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView) findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(text);
      }
   }

   /**
    * Example: the service plays another screen's playlist, so playing becomes false and the play
    * button shows even though audio is running.
    */
   private void updatePlayPauseButtons(boolean playing) {

      playing = playing && isPlayingCurrentPlaylist();

      // only one of the play and pause buttons is visible.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Polls the service's position once a second and reposts itself only while playing, so pausing
    * or stopping ends the loop. A position of -1 shows 0:00.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {

         if (audioService != null) {
            if (seekBar != null) {
               int pos = audioService.getPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  setTimeText(TimeFormatter.format(pos));
               } else {
                  seekBar.setProgress(pos);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               int pos = audioService.getPosition();
               if (pos != -1) {
                  setTimeText(TimeFormatter.format(pos));
               } else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  timeCurrentView.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * The playlist is saved only when it is expandable and the manager is not already saving. Both
    * services are then unbound, the receivers are unregistered, and the cached title view and seek
    * bar are dropped so they are looked up again after restart.
    */
   @Override
   public void onStop() {
      super.onStop();

      // save current playlist
      if (playlistExpandable && !Radio98303_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound) {
         unbindService(audioConnection);
         serviceBound = false;
         bindPending = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null ) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      // Clearing the cached view makes updatePlaybackUi set the title from the service on the next
      // start.
      trackTitleView = null;

      seekBar = null;

      // Stop the spinner in case it is still spinning
      stopRefreshSpinner();
   }

   /**
    * Cancels any running metadata task and drops the service reference before the activity goes
    * away.
    */
   @Override
   public void onDestroy() {
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingTrack = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * For expandable playlists the manager's stored status decides the next step: EXPANDED expands
    * again, SAVED reloads with a one-day maximum age, and any other status does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus status = Radio98303_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(S_DAILY_CHECK_INTERVAL_MILLISECS);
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

   /**
    * Marks that the activity is being retained across a configuration change; onPause clears the
    * mark.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The field is updated even when the view is missing, so a title set early is still saved and
    * restored.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * Asks the manager to load the saved playlist file, passing the age limit as MAX_AGE_MILLISECS.
    * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeInMillis) {
      Intent intent = new Intent(
            "com.galravik.usaclassicrockradio.Radio98303.PlaylistManager.action.LOAD",
            null,
            this,
            Radio98303_PlaylistManager.class);
      intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
            "Radio98303_playlist.json");
      intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeInMillis);

      startService(intent);
   }


   /**
    * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
    * playback state name and current index. commit writes synchronously before returning.
    */
   private void saveListState() {
      if (layoutManager != null) {
         int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstIndex == RecyclerView.NO_POSITION) {
            firstIndex = 0;
         }
         SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
         if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
               e.putInt(STATE_LIST_INDEX, firstIndex);
               if (playlist != null) {
                  e.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
                  e.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
               }
               e.commit();
            }
         }
      }
   }

   /**
    * Scrolls back to the saved first row, or to row 0 when nothing was saved.
    */
   private void restoreScrollPosition() {
      SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
      if (p != null) {
         int pos = p.getInt(STATE_LIST_INDEX, 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(pos);
         }
      }
   }

   /**
    * A named file shared by the whole app, separate from getPreferences, which is private to this
    * activity. The shuffle and repeat modes live here.
    */
   private SharedPreferences getAppPreferences() {
      return getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * The checks run in order: external storage mounted, playlist present, valid index, not a live
    * stream, and a phone when the type is a ringtone. Each failure shows a toast and stops. Only a
    * track that passes every check is sent to SetRingtoneService with its folder and type.
    */
   private void setRingtone(int position, int type) {
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem trackItem
                  = playlist.isValidIndex(position)
                  ? playlist.getItem(position) : null;
            if (trackItem != null) {

               if (trackItem.type.isLiveStream())  {
                  Toast.makeText(
                        this,
                        getString(
                              R.string.unable_to_set_live_stream,
                              ringtoneTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
                  return;
               }

               if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", trackItem);
               intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER",
                     playlist.folder);
               intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(
               this,
               getString(R.string.unable_to_set_no_external_storage,
                     ringtoneTypeLabel(type)),
               Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
    * any other type. The default case comes first in the source, but a switch still tries the
    * matching cases.
    */
   private String ringtoneTypeLabel(int type) {
      int result;
      switch (type) {
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      case RingtoneManager.TYPE_RINGTONE:
         result = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         result = R.string.notification_sound;
         break;
      case RingtoneManager.TYPE_ALARM:
         result = R.string.alarm_sound;
         break;
      }
      return getString(result);
   }

   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * A stored preference wins, then the activity's playlist, then the service's mode, and finally
    * SEQUENTIAL. A stored name that is no longer a ShuffleMode constant makes valueOf throw.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences p = getAppPreferences();
      String stored = p != null ? p.getString(PREF_PLAYLIST_MODE, null) : null;
      if (stored != null) {
         mode = Playlist.ShuffleMode.valueOf(stored);
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else {
            if (audioService != null) {
               mode = audioService.getShuffleMode();
            } else {
               mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
      }
      return mode;
   }

   /**
    * Applies the mode to the activity's playlist and to the service's playlist, which may be
    * different objects, and then persists it. A toast appears only for non-empty text.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }
      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
      }

      SharedPreferences p = getAppPreferences();
      if (p != null) {
         SharedPreferences.Editor e = p.edit();
         if (e != null) {
            e.putString(PREF_PLAYLIST_MODE, mode.name());
            e.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * Returns the stored repeat mode, or OFF when none is stored; an unknown stored name makes
    * valueOf throw.
    */
   private Playlist.RepeatMode repeatFor() {
      SharedPreferences p = getAppPreferences();
      String stored = p != null ? p.getString(PREF_REPEAT_MODE, null) : null;
      if (stored != null) {
         return Playlist.RepeatMode.valueOf(stored);
      }
      return Playlist.RepeatMode.OFF;
   }

   /**
    * Updates the service first, then the local playlist, then the preference. The cycle in onClick
    * reads the preference back, so the preference is the value that counts there.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      SharedPreferences p = getAppPreferences();
      if (p != null) {
         SharedPreferences.Editor e = p.edit();
         if (e != null) {
            e.putString(PREF_REPEAT_MODE, mode.name());
            e.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * The playlist's index moves even when nothing can play. The item is looked up through the
    * adapter, and without an item or a service no play command is sent. If the service is not
    * bound, the same play intent is used to bind it.
    */
   private void playTrackAt(int trackIndex) {

      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);

         Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         play.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", trackIndex);
         startService(play);
         // Dropping the cached view makes updatePlaybackUi take the new title from the service.
         trackTitleView = null;

         // bind to the service unless it is already bound.
         if (!serviceBound) {
            bindPending = true;
            bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
         } else {
            updatePlaybackUi();
         }
      }
   }

   /**
    * Builds the adapter the first time, later only swaps its playlist, and then restores the
    * scroll position. Autoplay follows the same rule as the service connection: it runs only when
    * the service is stopped, or paused on another playlist.
    */
   private void populateList() {
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(
               new PlaylistAdapter(
                     this,
                     this,
                     this,
                     playlist,
                     R.layout.audio_list_row_radio98303));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      restoreScrollPosition();

      if (this.playlist != null && audioService != null) {
         if (autoPlayIndex >= 0) {

            boolean match = this.playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped()
                  || audioService.isPaused() && !match) {
               playTrackAt(autoPlayIndex);
            }
            autoPlayIndex = -1;
         } else if (autoPlayPending) {

            boolean match = this.playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                  || audioService.isPaused() && !match) {
               playTrackAt(0);
            }
         }
         // Autoplay is cleared only when both the playlist and the service exist. If the service
         // connects later, the connection callback makes the attempt.
         autoPlayPending = false;
      }
   }

   /**
    * Null or empty messages are ignored.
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
    * The playlist is handed over through the manager's static holder, because the SAVE intent
    * carries only the file name.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98303.PlaylistManager.action.SAVE",
            null, this, Radio98303_PlaylistManager.class);
      intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
            "Radio98303_playlist.json");
      Radio98303_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Saves the scroll and playback position each time the activity leaves the foreground.
    */
   @Override
   public void onPause() {
      super.onPause();
      saveListState();
      configChanging = false;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onUserLeaveHint() {

   }

   /**
    * The scroll offset is read from the live dialog view only while the dialog shows; otherwise
    * the last stored offset is not written to the Bundle.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      if (pendingTrack != null) {
         savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
      }
      savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
      savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
      if (showingTrackInfo) {
         if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
               trackInfoScrollY = scrollView.getScrollY();
               savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
         }
      }
      savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
      savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
      savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
      savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
      savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
      savedInstanceState.putBoolean(STATE_REFRESH_SPINNING, refreshSpinning);
      savedInstanceState.putBoolean(STATE_NEED_REFRESH, needRefresh);
      savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

      // save the current status text when the activity restarts.
      savedInstanceState.putString(STATE_CURRENT_TRACK_TITLE,statusText);
   }

   /**
    * Dispatches on the clicked view's id. Transport commands go to the service as startService
    * intents built from the service's own action strings.
    */
   @Override
   public void onClick(View v) {
      if (v == null) {
         return;
      }
      int id = v.getId();

      if (id == R.id.play) {
         if (audioService != null) {
            // The service is given this playlist before the play command, so pressing play always
            // switches playback to this screen's list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent play = new Intent(
                  audioService.getPlayAction(),
                  null, this, audioService.getClass());
            play.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
            play.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
            startService(play);

            getEventName();
            getActivityTitleForAnalytics();
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            final Intent pauseIntent
                  = new Intent(
                  audioService.getPauseAction(), null, this,
                  audioService.getClass());
            startService(pauseIntent);
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            final Intent stopIntent
                  = new Intent(
                  audioService.getStopAction(), null, this,
                  audioService.getClass());
            startService(stopIntent);
         }
      } else if (id == R.id.prev) {
         // When the service plays another playlist, previous and next only move this playlist's
         // index and redraw the rows; nothing starts playing.
         if (isPlayingCurrentPlaylist()) {
            final Intent prevIntent
                  = new Intent(
                  audioService.getPreviousAction(), null, this,
                  audioService.getClass());
            startService(prevIntent);
         } else {
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      } else if (id == R.id.next) {
         if (isPlayingCurrentPlaylist()) {
            final Intent nextIntent
                  = new Intent(
                  audioService.getNextAction(), null, this,
                  audioService.getClass());
            startService(nextIntent);
         } else {
            if (playlist != null) {
               playlist.advance(Playlist.AdvanceMode.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      } else if (id == R.id.indicator_shuffle) {
         // Toggles between SEQUENTIAL and any other mode, reading the current mode through
         // getPlaylistMode.
         if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setPlaylistMode(
                  Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
         } else {
            setPlaylistMode(
                  Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
         }

      } else if (id == R.id.indicator_repeat) {
         // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from the stored
         // preference and not from the playlist's field.
         Playlist.RepeatMode mode = repeatFor();
         switch (mode) {
         case OFF:
            mode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(mode, getString(R.string.repeating_current_song));
            break;
         case ONE_TRACK:
            mode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(mode, getString(R.string.repeating_all_songs));
            break;
         case ALL_TRACKS:
            mode = Playlist.RepeatMode.OFF;
            setRepeatMode(mode, getString(R.string.repeat_is_off));
            break;
         default:
            break;
         }
      }
   }

   /**
    * Example: title "Song", album "Hits", year "1979" gives "Song (Hits, 1979)", followed by a
    * space and the URI if it is shareable. With no title the URI alone is used, and a null item
    * gives an empty string. The result is always wrapped in the listening_to format.
    */
   private String buildNowPlayingText(AudioItem item) {
      String text = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
               String details = title + " (";
               if (hasAlbum) {
                  details += album;
                  if (hasArtist) {
                     details += ", " + artist;
                  }
                  if (hasYear) {
                     details += ", " + year;
                  }
               } else {
                  if (hasArtist) {
                     details += artist;
                     if (hasYear) {
                        details += ", " + year;
                     }
                  } else if (hasYear) {
                     details += year;
                  }
               }
               title = details + ")";
            }
            text = item.hasShareableUri()
                  ? (title.length() > 0 ? title + " " : title) + item.uri
                  : title;
         } else {
            String url = item.uri;
            if (url != null && url.length() > 0) {
               text = item.uri;
            }
         }
      }
      text = getString(R.string.listening_to, text);
      return text;
   }
}
