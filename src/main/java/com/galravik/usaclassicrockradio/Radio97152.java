/*
 * Runs a radio playlist screen: builds or loads a track list, shows it in a RecyclerView and
 * drives playback through a bound AudioService, with AudioCacheService handling downloaded copies.
 * onCreate either builds the playlist at once from resource arrays or asks the
 * Radio97152_PlaylistManager service to load or expand it. The result comes back as a local
 * broadcast to PlaylistManagerReceiver, which adopts the manager's shared playlist, hands it to
 * the audio service and redraws the list. onStart binds both services and registers three local
 * receivers, and onStop undoes all of this. Taps and context-menu choices become intents to the
 * services, and AudioServiceReceiver turns the service's broadcasts back into title, time and
 * button changes.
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
import com.galravik.usaclassicrockradio.Playlist.AdvanceMode;
import com.galravik.usaclassicrockradio.Playlist.ExpandMode;
import com.galravik.usaclassicrockradio.Playlist.PlaylistExpander;
import com.galravik.usaclassicrockradio.Playlist.RepeatMode;
import com.galravik.usaclassicrockradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and its own row-click and
 * context-menu listener for the PlaylistAdapter. All UI work here, receivers included, runs on the
 * main thread.
 */
public class Radio97152 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
  private static boolean analyticsEnabled = true;
  /**
   * Context-menu group ids. onContextItemSelected switches on the group id to pick the action,
   * while the menu item id carries the playlist position of the row.
   */
  static final int RINGTONE_MENU_GROUP_ID = 1;
  static final int NOTIFICATION_MENU_GROUP_ID = 2;
  static final int ALARM_MENU_GROUP_ID = 3;
  static final int SHARE_MENU_GROUP_ID = 4;
  static final int INFO_MENU_GROUP_ID = 6;
  /**
   * Further group ids that onContextItemSelected handles; onCreateItemContextMenu builds its
   * entries only from the info, ringtone, notification, alarm and share groups.
   */
  private static final int DOWNLOAD_AND_PLAY_MENU_GROUP_ID = 11;
  private static final int DOWNLOAD_MENU_GROUP_ID = 12;
  private static final int CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
  private static final int PLAY_TRACK_MENU_GROUP_ID = 14;
  private static final int PLAY_NOW_MENU_GROUP_ID = 15;
  private static final int PAUSE_MENU_GROUP_ID = 16;
  private static final int STOP_MENU_GROUP_ID = 17;
  private static final int RESET_MENU_GROUP_ID = 18;
  private static final int DELETE_CACHED_MENU_GROUP_ID = 19;

  /**
   * On connecting, the cache service merges this file into its current file, then deletes it.
   */
  static final String CACHE_FILENAME = "Radio97152_cache.dat";
  /**
   * The playlist manager uses this file name for every load, save and expand request sent from
   * here.
   */
  static final String PLAYLIST_FILENAME = "Radio97152_playlist.json";
  /**
   * PLAYLIST_FOLDER and EXPANDED_PLAYLIST_ID are joined into the expander path, giving
   * "Radio97152/radio_playlist_468308_504518_97152".
   */
  static final String PLAYLIST_FOLDER = "Radio97152";
  static final String EXPANDED_PLAYLIST_ID = "radio_playlist_468308_504518_97152";

  /**
   * Keys for the saved-instance Bundle. onSaveInstanceState writes string literals with the same
   * text as these constants, so a changed constant must be changed there as well.
   */
  final static String STATUS_TEXT_KEY = "StatusText";
  private final static String LAST_BAD_HTML_KEY = "LastBad7Html";
  private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
  private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

  /**
   * Whether the refresh animation was requested before the menu existed, whether the refresh item
   * is shown at all, and whether the playlist comes from the manager; all three survive a restart.
   */
  private final static String START_PROGRESS_KEY = "StartProgressWhenActionReady";
  private final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
  private final static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

  /**
   * Dialog ids for showDialog. The info dialog shows the result, and the task dialog is a progress
   * spinner shown while the info is fetched.
   */
  private final static int STREAM_INFO_DIALOG = 2;
  private final static int STREAM_INFO_TASK_DIALOG = 3;

  /**
   * Request code for the system write-settings screen, matched again in onActivityResult.
   */
  private final static int REQUEST_WRITE_SETTINGS = 50;

  // player type value used by the service for a local playlist
  private final static int LOCAL_PLAYLIST_PLAYER_TYPE = 3;

  /**
   * Keys in the activity's private preferences, written by saveScroll. restoreScroll reads back
   * only the scroll index.
   */
  private final static String PLAYLIST_VIEW_INDEX_KEY = "listIndex";
  private final static String PLAYER_STATE_KEY = "playerState";
  private final static String CURRENT_TRACK_KEY = "currentTrack";

  /**
   * Extras read from the launching intent in onCreate: the track to start, and whether the launch
   * came from a notification, which suppresses autoplay.
   */
  private final static String AutoPlayTrackKey = "AutoPlayTrack";
  private final static String FromNotification = "fromNotification";

  /**
   * Name of the shared preferences file that holds "PLAYLIST_MODE" and "REPEAT_MODE".
   */
  static final String ANDROMO_PREFERENCES_KEY = "com.galravik.usaclassicrockradio.AudioActivity";

  /**
   * 1 × 1000 × 60 × 60 × 24 = 86,400,000 ms. This is passed as the maximum age when the saved
   * playlist is loaded.
   */
  private final static long feed_updateInterval = 1 * 1000 * 60 * 60 * 24; // expire after 24 hours

  /**
   * Shared by every instance; isParentReachable asks it with the "material" argument.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * -1 means the station is not yet known. onCreate then fills it from StationNames, and the share
   * actions use it for the fallback text.
   */
  int stationId = -1;
  /**
   * The ringtone, notification or alarm request waiting on a permission: type 1, 2 or 3 and the
   * track index. Both are -1 when nothing is waiting, and they are held while a permission dialog
   * or the settings screen is open.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;

  /**
   * Replaced in onStart from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * View references are looked up lazily with findViewById. onStop nulls trackTitleView and
   * seekBar, and playTrack nulls trackTitleView, so the next use looks the view up again.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private SeekBar seekBar;

  /**
   * serviceBound turns true only once the connection callback runs. serviceBinding marks a bind
   * that is still on its way, so onStart does not bind twice.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioService audioService;

  /**
   * Holds the value that bindService returned in onStart, and is set again when the cache
   * connection completes.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;

  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;

  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Created along with the activity, so posted runnables run on the main thread. showTrackInfo
   * relies on this to touch views from task callbacks.
   */
  private final Handler handler = new Handler();

  /**
   * Only cleared here, when the cache service disconnects.
   */
  private CacheLoader cacheLoader;

  /**
   * The blink tick toggles this flag, which decides whether the next tick shows or hides the time.
   */
  private boolean blinkOn = false;

  /**
   * The stream URI that is treated as already seen. isNewHtml compares against it, it is written
   * to the Bundle, and it is volatile because task callbacks may run off the main thread.
   */
  volatile String lastBadHtml;

  /**
   * Each tick flips the time display between visible and invisible. Paused starts it, while
   * Preparing, Stopped and Playing stop it.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {

      // The first tick after a start, with blinkOn false, hides the time; each later tick flips
      // it.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Refreshes the seek bar and time once a second. It posts itself again only while the service
   * reports playing, so the chain ends by itself on pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {

      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();

          // A position of -1 means the service has none; the bar is still set to that value and
          // the time shows "0:00".
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          // The chain is restarted from updateNowPlaying when playback resumes.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1 * 1000);
          }
        } else {
          // Same update with no seek bar; the next tick is then posted on the time view instead.
          int position = audioService.getPosition();

          if (position != -1) {
            setCurrentTime(TimeFormatter.format(position));
          } else {
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1 * 1000);
          }
        }
      }
    }
  };

  /**
   * The list shown in the view. When the service plays the same list, this may be the service's
   * own instance (see playbackConnection).
   */
  private Playlist playlist;
  /**
   * A single Toast is reused, so quick repeated messages replace each other instead of queueing.
   */
  private Toast toast = null;

  /**
   * needRefreshAction decides whether the refresh item stays in the options menu; refreshItem is
   * that item once the menu is built, or null.
   */
  private boolean needRefreshAction;
  private MenuItem refreshItem;

  /**
   * Set when startRefreshAnimation runs before the menu exists; onCreateOptionsMenu then starts
   * the animation.
   */
  private boolean refreshPending;
  /**
   * The inflated info dialog layout. trackInfoScrollY is its description scroll offset, kept
   * across restarts.
   */
  private View trackInfoView;
  int trackInfoScrollY;

  /**
   * Text shown in the info dialog's rows. An empty or null value hides the row in onPrepareDialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The item whose info is being fetched; non-null while the progress dialog is up. It is saved
   * into the Bundle so the fetch can resume after a restart. trackInfoTask is the running fetch,
   * cancelled from the progress dialog or in onDestroy.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;

  /**
   * True while the info dialog is meant to be visible. Its OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;

  private Radio97152.CacheUpdateTask cacheUpdateTask;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  /**
   * Set in onCreate, and true only for a fresh launch that does not come from a notification. The
   * first track is then played once the service and the playlist are both ready, and the flag is
   * cleared.
   */
  private boolean autoPlay;

  /**
   * Track index from the launch intent, or -1. It takes precedence over autoPlay and is cleared
   * once acted on, whether or not it played.
   */
  private int autoPlayTrack = -1;

  /**
   * shareEnabled gates the share entry of the context menu; showShareAction keeps the share item
   * in the options menu and pins it to the toolbar.
   */
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * True when the resource arrays need expanding by the playlist manager, rather than building the
   * list directly; restored from the Bundle.
   */
  private boolean playlistExpandable;
  /**
   * The last text given to setTrackTitle, saved and restored so the title survives a restart.
   */
  private String statusText;
  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;

  /**
   * Toolbar swatch and derived colors, set by onToolbarSwatchReady and applyColors.
   */
  private int toolbarColor;
  private int iconColor = -536870913;
  private int accentColor = -536870913;

  /**
   * Gate the ringtone, notification and alarm context-menu entries and their handlers. All three
   * start false and are not set anywhere else in this class.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;

  /**
   * Adopts the bound AudioService and reconciles its playlist with this one. It then runs any
   * pending autoplay, since the service may connect after the playlist has arrived.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries a reference to the service; get() on it may yield null, which the
      // checks below allow for.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updateNowPlaying();

      // A paused service shows no progress ticks, so the blinking time marks the pause instead.
      if (audioService != null && isPlaylistActive()
              && audioService.getState() == PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist svcPlaylist = audioService.getPlaylist();

        // A service holding no tracks simply takes this playlist, without starting playback.
        if (svcPlaylist == null || svcPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = LOCAL_PLAYLIST_PLAYER_TYPE;
          audioService.setAutoPlay(false);
        } else {
          // When the service already plays this list, the activity switches to the service's
          // instance, so the current index and state shown match playback.
          if (playlist.isSamePlaylist(svcPlaylist)) {
            playlist = svcPlaylist;
            audioService.playerType = LOCAL_PLAYLIST_PLAYER_TYPE;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(svcPlaylist);
            }
          }
        }

        // The condition reads: stopped, or paused on a different list. This keeps a paused session
        // of this same list from being restarted.
        boolean mayAutoPlay = audioService.isStopped()
                || audioService.isPaused() && !playlist.isSamePlaylist(svcPlaylist);
        // Both requests are cleared here, so a later reconnect does not play them again.
        if (autoPlayTrack >= 0) {
          if (mayAutoPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlay = false;
        } else if (autoPlay) {
          if (mayAutoPlay) {
            playTrack(0);
          }
          autoPlay = false;
        }
      }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag changes; audioService stays set until onDestroy clears it.
      serviceBound = false;
    }

  };

  /**
   * When the cache service binds, it starts a CacheUpdateTask to reconcile cache entries with the
   * playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      Radio97152.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      // The current file is set first, so the legacy file can be merged into it and deleted.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDelete(CACHE_FILENAME);
      cacheUpdateTask = new CacheUpdateTask();
      // The task reads everything through radio, so this must be assigned before execute.
      cacheUpdateTask.radio = Radio97152.this;
      cacheUpdateTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheLoader = null;
    }

  };

  /**
   * Builds the share sentence for one item. It uses the title plus album, artist and year in
   * brackets when any exist. Example: title "Song", album "A", year "1970" gives "Song (A, 1970)",
   * and an artist alone gives "Song (B)". A shareable URI is appended after a space. With no
   * title, the URI is used instead. The result is always wrapped in the listening_to string.
   */
  private String describeItem(AudioItem item) {
    String result = "";

    if (item != null) {
      String title = item.title;

      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // The bracket is added only if at least one detail is present. With none, the bare title
        // is kept.
        if (hasAlbum || hasArtist || hasYear) {
          String detail = title + " (";

          if (hasAlbum) {
            detail += album;

            if (hasArtist) {
              detail += ", " + artist;
            }

            if (hasYear) {
              detail += ", " + year;
            }
          } else {
            if (hasArtist) {
              detail += artist;

              if (hasYear) {
                detail += ", " + year;
              }
            } else {
              if (hasYear) {
                detail += year;
              }
            }
          }

          detail += ")";

          title = detail;
        }

        // item.uri is appended only when hasShareableUri allows it; otherwise only the title is
        // used.
        result = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String url = item.uri;

        if (url != null && url.length() > 0) {
          result = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, result);
  }

  /**
   * Stores the request, then checks storage permission. The request code given to
   * requestPermissions equals the type, so onRequestPermissionsResult can tell the three actions
   * apart. Types 1, 2 and 3 become setSound types 1, 2 and 4.
   */
  private void setAudioWithPermission(int type, int index) {
    pendingType = type;
    pendingIndex = index;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

      // If the system wants a rationale, the confirm dialog asks first. Declining or cancelling
      // clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request)
                , new android.content.DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(android.content.DialogInterface dialog, int which) {

                    switch (which) {
                      case android.content.DialogInterface.BUTTON_POSITIVE: {
                        ActivityCompat.requestPermissions(Radio97152.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                        break;
                      }
                      case android.content.DialogInterface.BUTTON_NEGATIVE: {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                      }
                      default: {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                      }
                    }

                  }
                }, new android.content.DialogInterface.OnCancelListener() {

                  @Override
                  public void onCancel(android.content.DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                  }
                });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }

      // The action continues later in onRequestPermissionsResult, so the pending fields must stay
      // set here.
      return;
    }

    // Type 3 (alarm) maps to setSound type 4, the value getTypeLabel expects for the alarm label.
    switch (type) {

      case 1: {
        setSound(index, 1);
        break;
      }
      case 2: {
        setSound(index, 2);
        break;
      }
      case 3: {
        setSound(index, 4);
        break;
      }
    }

    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * Lower-cases "Radio" and adds a suffix, giving "radio_event".
   */
  private static final String getEventName() {

    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing the given maximum
   * age in milliseconds. onCreate passes 0 while track info is showing and 86,400,000 otherwise.
   * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97152.PlaylistManager.action.LOAD",
            null, Radio97152.this, Radio97152_PlaylistManager.class);

    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * Tints the control icons and texts. An argument of -1 means take the text color of the toolbar
   * theme; if that theme attribute resolves to 0, the previous iconColor is kept. The accent color
   * comes from the same theme, with the icon color as its fallback.
   */
  private void applyColors(int iconColor) {

    if (iconColor == -1) {
      int resource = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

      if (resource != 0) {
        iconColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, resource));
        this.iconColor = iconColor;
      }
    } else {
      this.iconColor = iconColor;
    }

    int accentColor = this.iconColor;
    int resource = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

    if (resource != 0) {
      accentColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, resource), this.iconColor);
    }

    this.accentColor = accentColor;
    ImageView playImage = (ImageView) findViewById(R.id.play);

    if (playImage != null) {
      playImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseImage = (ImageView) findViewById(R.id.pause);

    if (pauseImage != null) {
      pauseImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);

    if (textView != null) {
      textView.setTextColor(this.iconColor);
    }

    textView = (TextView) findViewById(R.id.time_current);

    if (textView != null) {
      textView.setTextColor(this.iconColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.stop);

    if (imageView != null) {
      imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Type 1 is ringtone, 2 notification and 4 alarm. Live streams are refused, and a ringtone is
   * refused when hasWifi() is false. The work itself goes to SetRingtoneService together with the
   * item and the playlist folder. Its result is broadcast back to SetRingtoneReceiver.
   */
  private void setSound(int index, int type) {

    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();

            return;
          } else if (!hasWifi() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);

          intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", type);

          startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks the view up on first use, and silently does nothing if the layout has no time view.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTrackTitle(String title) {
    // statusText is stored even when the view is missing, so the saved state still carries the
    // latest title.
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Accepts only 1, 2 or 4, the setSound types. Any other value throws IllegalArgumentException.
   */
  private String getTypeLabel(int type) {
    int resId;

    switch (type) {
      case 1: {
        resId = R.string.ringtone;
        break;
      }
      case 2: {
        resId = R.string.notification_sound;
        break;
      }
      case 4: {
        resId = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }
    }

    return getString(resId);
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
   * fresh expander playlist, built with the current shuffle mode and repeat off, is first put in
   * the manager's static shared slot. The refresh animation runs until a PLAYLIST_EXPANDED or
   * ERROR_EXPANDING broadcast stops it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97152.PlaylistManager.action.EXPAND"
            , null, getApplicationContext(), Radio97152_PlaylistManager.class);
    PlaylistExpander expander = new PlaylistExpander(this);

    expander.path = PLAYLIST_FOLDER + "/" + EXPANDED_PLAYLIST_ID;
    expander.expandMode = ExpandMode.AUTOMATIC;
    expander.shuffleMode = currentShuffleMode();
    expander.repeatMode = RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio97152_PlaylistManager.setSharedPlaylist(expander.build());
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97152_track_files);
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97152_track_titles);
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97152_track_descriptions);
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97152_track_types);
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    startRefreshAnimation();
  }

  /**
   * The adapter is created once and afterwards only given the new playlist. Autoplay fires here
   * only when the service is stopped, or is paused on a different playlist, so playback of this same
   * playlist is not restarted. A pending autoPlayTrack is cleared whether or not it played.
   */
  private void refreshPlaylistView() {

    // Called before onCreate has set up the view, this has nothing to fill.
    if (playlistView == null) {
      return;
    }

    if (playlistView.getAdapter() == null) {
      playlistView.setAdapter(new PlaylistAdapter(this,
              this, this, playlist, R.layout.audio_list_row_radio97152));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // The list is scrolled back to the saved first row.
    restoreScroll();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());

        // && binds tighter than ||, so this reads: stopped, or (paused and not on this playlist).
        if (audioService.isStopped() || audioService.isPaused() && !playlistActive) {
          playTrack(autoPlayTrack);
        }

        // Cleared even when playback was not started, so the request is one-shot.
        autoPlayTrack = -1;
      } else if (autoPlay) {
        boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || audioService.isPaused() && !playlistActive) {
          playTrack(0);
        }
      } else {
        // With nothing pending, the return also skips clearing autoPlay, which is already false.
        return;
      }

      autoPlay = false;
    }
  }

  /**
   * Private preferences shared by every activity that uses ANDROMO_PREFERENCES_KEY. They hold the
   * shuffle and repeat choices.
   */
  private SharedPreferences getAudioPreferences() {

    return getSharedPreferences(ANDROMO_PREFERENCES_KEY, MODE_PRIVATE);
  }

  /**
   * Order of precedence: the saved "PLAYLIST_MODE" name, then the playlist's mode, then the
   * service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
   * throw.
   */
  private ShuffleMode currentShuffleMode() {
    String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
    ShuffleMode result = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;

    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          result = audioService.getShuffleMode();
        } else {
          result = ShuffleMode.SEQUENTIAL;
        }
      }
    }

    return result;
  }

  /**
   * Defaults to row 0 when nothing was saved.
   */
  private void restoreScroll() {

    SharedPreferences preferences = getPreferences(MODE_PRIVATE);

    if (preferences != null) {
      int scrollIndex = preferences.getInt(PLAYLIST_VIEW_INDEX_KEY, 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollIndex);
      }
    }
  }

  /**
   * Records the first fully visible row; -1, meaning no such row, is stored as 0. The playback
   * state name and the current index are stored beside it. commit writes synchronously, which
   * matters because this runs from onPause.
   */
  private void saveScroll() {

    if (layoutManager != null) {
      int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (scrollIndex == -1) {
        scrollIndex = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);

      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
          editor.putInt(PLAYLIST_VIEW_INDEX_KEY, scrollIndex);

          if (playlist != null) {
            editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Before API 23 no runtime grant exists, so the answer is always true there.
   */
  private boolean canWriteSettings() {

    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
  }

  /**
   * Empty or null messages are ignored.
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
   * Sets the mode on both this playlist and the service's, which may be separate objects, and
   * persists it as "PLAYLIST_MODE" so currentShuffleMode picks it up next time.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String toast) {

    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }

    Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;

    if (svcPlaylist != null) {
      svcPlaylist.shuffleMode = shuffleMode;
    }

    SharedPreferences preferences = getAudioPreferences();

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * Goes through the service setter, then sets this playlist and saves "REPEAT_MODE". The
   * PlaylistManagerReceiver reapplies that preference to each loaded list.
   */
  private void setRepeatMode(RepeatMode repeatMode, String text) {

    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences preferences = getAudioPreferences();

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * Yes and No share one listener, which tells them apart by the which argument; back or outside
   * taps reach the cancel listener.
   */
  private void showConfirmDialog(String message,
                                 android.content.DialogInterface.OnClickListener clickListener,
                                 android.content.DialogInterface.OnCancelListener cancelListener) {

    AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, clickListener)
            .setNegativeButton(android.R.string.no, clickListener)
            .setOnCancelListener(cancelListener)
            .create();

    dialog.show();
  }

  /**
   * show only counts when the service plays this list. true shows pause and hides play; anything
   * else shows play.
   */
  private void updatePlayPause(boolean show) {

    boolean active = show && isPlaylistActive();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (active) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (active) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only when the cache service is bound, the name is non-empty and the file exists in its
   * cache directory.
   */
  private boolean isCachedFileAvailable(String fileName) {

    return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCacheDirectory(), fileName).exists();
  }

  /**
   * False whenever the service is unbound or no playlist is loaded.
   */
  private boolean isPlaylistActive() {

    return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * False for null; otherwise true unless the string equals lastBadHtml.
   */
  private boolean isNewHtml(String html) {

    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Keeps the request and offers the system write-settings screen. The result returns to
   * onActivityResult under REQUEST_WRITE_SETTINGS, which resumes the request.
   */
  private void requestWriteSettings(int type, int index) {
    pendingType = type;
    pendingIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request)
            , new android.content.DialogInterface.OnClickListener() {

              @Override
              public void onClick(android.content.DialogInterface dialog, int which) {

                switch (which) {
                  case android.content.DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    // The package: URI opens the settings page of this app only.
                    intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                  }
                  case android.content.DialogInterface.BUTTON_NEGATIVE: {
                    pendingType = -1;
                    pendingIndex = -1;
                    break;
                  }
                  default: {
                    pendingType = -1;
                    pendingIndex = -1;
                    break;
                  }
                }

              }
            }, new android.content.DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(android.content.DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
              }
            });
  }

  // Brings the service's playlist in line with a freshly loaded one.
  private void syncServicePlaylist(Playlist newPlaylist) {

    if (audioService != null && newPlaylist != null) {
      Playlist svcPlaylist = audioService.getPlaylist();

      // With no playlist in the service, it simply receives the new one below.
      if (svcPlaylist != null) {
        Playlist.prepare();

        // When the service list no longer matches this activity's list and is also a different
        // playlist from the new one, the service is left untouched.
        if (!svcPlaylist.matches(playlist)) {
          if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // The service's own index is trusted only while it points at the item actually playing.
          // Otherwise the playing item is searched for in the new list, first as an item and then
          // by URI; -1 means not found.
          int index = svcPlaylist.getCurrentIndex();

          if (index == -1 || !AudioItem.areSame(
                  svcPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();

            if (audioItem != null) {
              index = newPlaylist.indexOf(audioItem);

              if (index == -1) {
                index = newPlaylist.indexOfUri(audioItem.uri);
              }
            } else {
              index = -1;
            }
          }

          // An invalid index, such as -1, leaves the new list's current index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The new list inherits the service's playback state, so rows and buttons reflect real
        // playback.
        newPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = LOCAL_PLAYLIST_PLAYER_TYPE;
    }
  }

  /**
   * True when there is no TelephonyManager, or when the device reports any phone type other than
   * none.
   */
  private boolean hasWifi() {
    TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

    return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {

    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * The action view can only be expanded once the menu exists; until then the request is
   * remembered for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {

    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      refreshPending = false;
    } else {
      refreshPending = true;
    }
  }

  private void stopRefreshAnimation() {

    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }

    refreshPending = false;
  }

  /**
   * Returning from the settings screen with the grant retries the stored request, which still has
   * to pass the storage permission check. A refusal clears it.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingIndex != -1) {
          setAudioWithPermission(pendingType, pendingIndex);
        }
      } else {
        pendingType = -1;
        pendingIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Applies only while the service plays this list. Sets the time from the service position,
   * starts the one-second progress chain if playing, and syncs the play and pause buttons.
   */
  private void updateNowPlaying() {

    if (audioService != null && isPlaylistActive()) {
      if (audioService.hasTrack()) {
        // The title is set only when the view reference was cleared, as by playTrack or onStop.
        // Later title changes come from NOW_PLAYING_TEXT_CHANGED broadcasts.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        String text = "0:00";

        if (position != -1) {
          text = TimeFormatter.format(position);
        }

        setCurrentTime(text);

        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.postDelayed(progressUpdater, 1 * 1000);
        }
      } else {
        setCurrentTime("0:00");
      }

      updatePlayPause(audioService.isPlaying());
    }
  }

  /**
   * The playlist goes to the manager through its static shared slot; the intent carries only the
   * file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97152.PlaylistManager.action.SAVE"
            , null, this, Radio97152_PlaylistManager.class);

    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Radio97152_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Marks the track current, then gives the service this playlist and a play intent with the
   * index. The item is taken from the adapter, so playlistView must already have been set up.
   * Without a bound service nothing plays, because audioService is null.
   */
  private void playTrack(int track) {

    if (playlist != null) {
      playlist.setCurrentIndex(track);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    AudioItem item = adapter != null ?
            (AudioItem) adapter.getItem(track) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = LOCAL_PLAYLIST_PLAYER_TYPE;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null
              , Radio97152.this, audioService.getClass());

      intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", track);
      startService(intent);
      // Nulling the view makes updateNowPlaying write the new title.
      trackTitleView = null;

      // The same intent is used to bind when no connection exists yet; the connection callback
      // then updates the screen.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playbackConnection, BIND_AUTO_CREATE);
      } else {
        updateNowPlaying();
      }
    }
  }

  /**
   * Called when a metadata task finishes, possibly off the main thread, so the dialog work is
   * posted to the handler. The task references are cleared first, so the progress dialog's cancel
   * handler no longer acts.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(STREAM_INFO_TASK_DIALOG);

          String shoutcast;

          // Compares by reference with TrackInfo.empty(), which stands for no data. Such a result
          // shows only the title and description.
          if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");
            String description = trackInfo.getSongTitle();

            if (description.length() > 0) {
              trackInfoTitle = item.title + separator + separator + description;
            } else {
              trackInfoTitle = item.title;
            }

            // A nonzero status reads as online. The listener counts, peak, maximum and bitrate
            // follow on separate lines.
            shoutcast = getString(trackInfo.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += separator;
            shoutcast += getString(R.string.metadata_current_listeners
                    , trackInfo.currentListeners, trackInfo.uniqueListeners);
            shoutcast += separator;
            shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            shoutcast += separator;
            shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            shoutcast += separator;
            shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
          } else {
            trackInfoTitle = item.title;
            shoutcast = "";
          }

          trackInfoShoutcast = shoutcast;
          // These rows stay hidden, because onPrepareDialog hides empty rows.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(STREAM_INFO_DIALOG);
          isNewHtml(item.uri);
        }
      });
    }
  }

  // PlaylistAdapter.ItemClickListener

  @Override
  public final void onItemClick(int position) {

    // Negative positions, such as the -1 an adapter reports for a detached row, are ignored.
    if (position >= 0) {
      playTrack(position);

      String eventName = getEventName();
      String label = Radio97152.this.getActivityTitleForAnalytics();
    }
  }

  // PlaylistAdapter.ContextMenuListener

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {

    // Each entry's item id is the row position, which onContextItemSelected reads back as the
    // track. Without a valid index no menu entries are added.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also requires hasWifi(), matching the check in setSound.
      if (ringtoneEnabled && hasWifi()) {
        menu.add(RINGTONE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(NOTIFICATION_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(ALARM_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {

    return Radio97152.this.getString(R.string.Radio97152_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {

    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {

    return false;
  }

  /**
   * Parent activity class names come from a resource array.
   */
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
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes control taps. Play, pause and stop become service intents. Previous and next go to the
   * service when it plays this list, and otherwise only move the local cursor. The indicators
   * toggle shuffle and repeat.
   */
  @Override
  public void onClick(View view) {

    if (view != null) {
      int viewId = view.getId();

      if (viewId == R.id.play) {
        // Play does nothing until the service is bound. It resumes from the playlist's current
        // index, or from 0 without a playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = LOCAL_PLAYLIST_PLAYER_TYPE;

          Intent intent = new Intent(audioService.getPlayAction(), null, Radio97152.this, audioService.getClass());

          if (playlist != null) {
            intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", playlist.getCurrentIndex());
          } else {
            intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", 0);
          }

          intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", LOCAL_PLAYLIST_PLAYER_TYPE);
          startService(intent);

          String eventName = getEventName();
          String label = Radio97152.this.getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, Radio97152.this, audioService.getClass());

          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Radio97152.this, audioService.getClass());

          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, Radio97152.this, audioService.getClass());

          startService(intent);
        } else {
          // With the service busy elsewhere, only the highlighted row moves; nothing starts
          // playing.
          if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter = playlistView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getNextAction(), null, Radio97152.this, audioService.getClass());

          startService(intent);
        } else {
          if (playlist != null) {
            playlist.advance(AdvanceMode.MANUAL);

            RecyclerView.Adapter adapter = playlistView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {

        // The shuffle toggle flips between SEQUENTIAL and SHUFFLE, based on the effective mode.
        if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A null mode counts as OFF.
        switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
          case OFF: {
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
        }
      }

    }
  }

  /**
   * The item id is the track position set in onCreateItemContextMenu. An id of -1 or an unknown
   * group goes to the superclass. Every handled group returns true, even when its guard skipped
   * the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int groupId = item.getGroupId();
    int track = item.getItemId();

    if (track != -1) {
      Intent intent;

      switch (groupId) {

        case RINGTONE_MENU_GROUP_ID: {
          if (ringtoneEnabled) {
            // Sound changes need the write-settings grant first; setAudioWithPermission then
            // checks storage permission.
            if (canWriteSettings()) {
              setAudioWithPermission(1, track);
            } else {
              requestWriteSettings(1, track);
            }
          }
          break;
        }
        case NOTIFICATION_MENU_GROUP_ID: {
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setAudioWithPermission(2, track);
            } else {
              requestWriteSettings(2, track);
            }
          }

          break;
        }
        case ALARM_MENU_GROUP_ID: {
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setAudioWithPermission(3, track);
            } else {
              requestWriteSettings(3, track);
            }
          }

          break;
        }
        case SHARE_MENU_GROUP_ID: {
          if (shareEnabled) {
            intent = null;

            if (playlist != null) {
              AudioItem audio = playlist.getItem(track);

              if (audio != null) {
                String text = describeItem(audio);

                // Falls back to the station name for empty text.
                if (text.length() == 0) {
                  text = getString(R.string.listening_to,
                          StationNames.getName(this, stationId));
                }

                intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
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
        }
        // Builds a PLAY intent for AudioService and wraps it in a PendingIntent that the cache
        // service fires once the download completes. A second PendingIntent for loading the
        // playlist rides along, so the service can reload the list. Each gets a fresh IdGenerator
        // request code, which keeps the PendingIntents distinct.
        case DOWNLOAD_AND_PLAY_MENU_GROUP_ID: {
          if (playlist != null) {
            AudioItem audio = playlist.getItem(track);

            if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
              int requestCode = IdGenerator.next();
              Playlist playlist = this.playlist;
              String title = audio.title;

              intent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY", null, this, AudioService.class);

              intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", track);
              intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", LOCAL_PLAYLIST_PLAYER_TYPE);

              if (playlist != null) {
                intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", playlist.id);
              }

              intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX",
                      Radio97152_PlaylistManager.getActionPrefix());

              if (title != null && !title.isEmpty()) {
                intent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
              }

              Intent loadIntent = Radio97152_PlaylistManager
                      .createLoadIntent(this, PLAYLIST_FILENAME);

              intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT"
                      , PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

              PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

              // Uses the bound cache service directly when possible. Otherwise it sends a DOWNLOAD
              // intent carrying the same autoplay PendingIntent.
              if (pendingIntent != null) {
                if (audioCacheService != null) {
                  audioCacheService.startDownload(audio.uri, false, true, pendingIntent);
                } else {
                  intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null
                          , getApplicationContext(), AudioCacheService.class);

                  intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audio.uri);
                  intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
                  intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", pendingIntent);

                  startService(intent);
                }

                String eventName = getEventName();
                String label = Radio97152.this.getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }

          break;
        }
        // Same path without autoplay: the bound service is used when available, else a DOWNLOAD
        // intent.
        case DOWNLOAD_MENU_GROUP_ID: {
          if (playlist != null) {
            AudioItem audio = playlist.getItem(track);

            if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
              if (audioCacheService == null) {
                Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null
                        , getApplicationContext(), AudioCacheService.class);

                downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audio.uri);
                downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
                startService(downloadIntent);
              } else {
                audioCacheService.downloadFile(audio.uri);
              }
            }
          }

          break;
        }
        // Cancelling needs the bound cache service; otherwise nothing happens.
        case CANCEL_DOWNLOAD_MENU_GROUP_ID: {
          if (playlist != null && audioCacheService != null) {
            AudioItem audio = playlist.getItem(track);

            if (audio != null) {
              audioCacheService.cancelDownload(audio.uri);
            }
          }

          break;
        }
        case PLAY_TRACK_MENU_GROUP_ID:
        case PLAY_NOW_MENU_GROUP_ID: {

          playTrack(track);

          String eventName = getEventName();
          String label = Radio97152.this.getActivityTitleForAnalytics();
          break;
        }
        // Pause and stop act only when the service holds this playlist and
        // playlist.isCurrentIndex(track) is true.
        case PAUSE_MENU_GROUP_ID: {
          if (audioService != null && playlist != null &&
                  (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                          playlist.isCurrentIndex(track))) {
            audioService.playerType = LOCAL_PLAYLIST_PLAYER_TYPE;
            audioService.setAutoPlay(false);

            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                    Radio97152.this, audioService.getClass());

            startService(pauseIntent);
          }

          break;
        }
        case STOP_MENU_GROUP_ID: {
          if (audioService != null && playlist != null &&
                  (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                          playlist.isCurrentIndex(track))) {
            audioService.playerType = LOCAL_PLAYLIST_PLAYER_TYPE;
            audioService.setAutoPlay(false);

            Intent stopIntent = new Intent(audioService.getStopAction()
                    , null, Radio97152.this, audioService.getClass());

            startService(stopIntent);
          }

          break;
        }
        // If the track is the one the service is playing from this list, playback stops first. In
        // either case the track's cache order is reset to 0, and the rows are redrawn only when
        // something was done.
        case RESET_MENU_GROUP_ID: {
          if (audioService != null && playlist != null) {
            boolean changed = false;

            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
              audioService.playerType = LOCAL_PLAYLIST_PLAYER_TYPE;
              audioService.setAutoPlay(false);
              audioService.stopPlayback();

              if (audioCacheService != null) {
                audioCacheService.setItemOrder(playlist.getUri(track), 0);
              }

              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemOrder(playlist.getUri(track), 0);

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
        // Deletes the cached copy, through the bound service or through a DELETE intent when
        // unbound.
        case DELETE_CACHED_MENU_GROUP_ID: {
          if (playlist != null) {
            AudioItem audio = playlist.getItem(track);

            if (audio != null) {
              if (audioCacheService == null) {
                Intent deleteIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE", null
                        , getApplicationContext(), AudioCacheService.class);

                deleteIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audio.uri);
                startService(deleteIntent);
              } else {
                audioCacheService.deleteCached(audio.uri);
              }
            }
          }

          break;
        }
        // Only records the item and opens the progress dialog; onPrepareDialog starts the actual
        // fetch.
        case INFO_MENU_GROUP_ID: {
          if (playlist != null) {
            AudioItem audio = playlist.getItem(track);

            if (audio != null) {
              trackInfoItem = audio;

              showDialog(STREAM_INFO_TASK_DIALOG);
            }
          }

          break;
        }
        default: {
          return super.onContextItemSelected(item);
        }
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Order matters: views and listeners first, then state restored from the Bundle, then the
   * autoplay flags, then the playlist. The playlist is either requested from the manager or built
   * directly, in which case refreshPlaylistView runs at once. Services are bound later, in
   * onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio97152_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 (View.NO_ID) keeps the ids that the inflated controls layout defines itself.
      stub.setInflatedId(-1);

      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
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
      stopButton = (ImageButton) findViewById(R.id.stop);
    }

    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    boolean showingInfo = false;

    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (stationId == -1) {
      stationId = StationNames.getStationId(this);
    }

    if (savedInstanceState != null) {
      showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      showingTrackInfo = showingInfo;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

      // A fetch that was pending when state was saved counts as showing info, which forces a fresh
      // playlist load below.
      if (trackInfoItem != null) {
        showingInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
    }

    Intent intent = getIntent();
    boolean fromNotification = false;

    if (intent != null) {
      autoPlayTrack = intent.getIntExtra(AutoPlayTrackKey, -1);
      fromNotification = intent.getBooleanExtra(FromNotification, false);
    }

    // Any restore or notification launch disables autoplay; only a fresh launch enables it.
    autoPlay = savedInstanceState != null || fromNotification ? false : true;

    // When the manager is idle, an expandable list is loaded from file, with max age 0 when info
    // is showing and 24 hours otherwise. Otherwise the list is built synchronously from the four
    // resource arrays.
    if (!Radio97152_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this
              , R.array.Radio97152_track_types, R.array.Radio97152_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(showingInfo || showingTrackInfo ? 0 : feed_updateInterval);
      } else {
        PlaylistExpander expander = new PlaylistExpander(this);

        expander.path = PLAYLIST_FOLDER + "/" + EXPANDED_PLAYLIST_ID;

        expander = expander.fromResources(this, R.array.Radio97152_track_files
                , R.array.Radio97152_track_titles
                , R.array.Radio97152_track_descriptions
                , R.array.Radio97152_track_types);

        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      // The manager is already busy, so its broadcast will deliver the playlist. Only a fresh
      // start has to work out whether the list is expandable.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this
                , R.array.Radio97152_track_types, R.array.Radio97152_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Radio97152_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

    AdHelper.loadAd(this, layout);

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks applyColors to take the colors from the toolbar theme.
    applyColors(-1);

  }

  /**
   * Builds the two dialogs once; onPrepareDialog fills them each time they are shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {

      case STREAM_INFO_DIALOG: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(android.content.DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(android.content.DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                })
                .create();

        break;
      }
      case STREAM_INFO_TASK_DIALOG: {
        ProgressDialog progressDialog = new ProgressDialog(this);

        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(android.content.DialogInterface dialog) {
            // Cancelling the spinner stops the fetch and forgets its item, so a restart will not
            // start the fetch again.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(STREAM_INFO_TASK_DIALOG);
            }
          }
        });

        break;
      }
      default: {
        dialog = super.onCreateDialog(id);

        break;
      }
    }

    return dialog;
  }

  /**
   * The share item is pinned to the toolbar or removed. The refresh item is kept only when
   * needRefreshAction is set, and a pending animation request is replayed now that the item
   * exists.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);

      if (refreshPending) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

    AdHelper.loadAd(this, layout);
  }

  /**
   * Stops any metadata fetch so its callback does not show a dialog for a finished activity.
   */
  @Override
  public void onDestroy() {

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    trackInfoItem = null;

    audioService = null;
    super.onDestroy();
  }

  /**
   * Every handled item returns true. The shuffle items leave handled false, so after setting the
   * mode they also go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;

        break;
      }
      case R.id.refresh: {
        // The scroll position is saved first, because the expanded list replaces the adapter
        // contents and restoreScroll reads it back.
        saveScroll();
        expandPlaylist();

        String eventName = getEventName();
        String label = Radio97152.this.getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }

        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }

        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }

        break;
      }
      // The text is built from the service's now-playing title, skipping the no_track placeholder,
      // plus the item's shareable URI. Without a track it uses the current playlist item, and with
      // nothing else the station name.
      case R.id.share: {
        String text = "";

        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();

          if (title != null && title.length() > 0 &&
                  !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }

          AudioItem item2 = audioService.getCurrentItem();

          if (item2 != null && item2.hasShareableUri()) {
            if (text.length() > 0) {
              text += " ";
            }

            text += item2.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = describeItem(playlist.getCurrentItem());
        }

        text = text.length() == 0 ? getString(R.string.listening_to,
                StationNames.getName(this, stationId)) : text;

        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;

        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);

        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(ShuffleMode.SHUFFLE, null);

        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction()
                  , null, this, audioService.getClass());

          startService(intent);
        }

        handled = true;
        break;
      }
      default: {
        break;
      }
    }

    return handled ? true : super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    saveScroll();
    retainingInstance = false;

  }

  /**
   * Runs on every show. For the info dialog it fills the title and shows each of artist, album,
   * year, stream and description only when its text is non-empty. For the progress dialog it
   * starts the metadata fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case STREAM_INFO_DIALOG: {
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

          if (textView != null) {
            // A null or empty title falls back to the track_has_no_title text.
            String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                    : getString(R.string.track_has_no_title);

            textView.setText(text);
          }

          View headingView = trackInfoView.findViewById(R.id.artist_heading);
          View lineView = trackInfoView.findViewById(R.id.artist_line);
          TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          String content = trackInfoArtist;

          if (content != null && content.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }

            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }

            if (tv != null) {
              tv.setText(content);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }

            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }

            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          content = trackInfoAlbum;

          if (content != null && content.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }

            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }

            if (tv != null) {
              tv.setText(content);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }

            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }

            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          content = trackInfoYear;

          if (content != null && content.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }

            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }

            if (tv != null) {
              tv.setText(content);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }

            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }

            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          content = trackInfoShoutcast;

          if (content != null && content.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }

            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }

            if (tv != null) {
              tv.setText(content);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }

            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }

            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          content = trackInfoDescription;

          if (content != null && content.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }

            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }

            if (tv != null) {
              tv.setText(content);
              tv.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

              if (scrollView != null) {
                // The scroll is posted so it runs after layout, when the description has its
                // height.
                scrollView.post(
                        new Runnable() {

                          @Override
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

            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
        }

        break;
      }
      // Live streams are fetched with StreamInfoTask2, unless the URI equals lastBadHtml, which
      // shows empty info at once. Assets are read through an AssetFileDescriptor with
      // AssetInfoTask, and other items use StreamInfoTask. Each result comes back through a
      // callback to showTrackInfo.
      case STREAM_INFO_TASK_DIALOG: {
        final AudioItem item = trackInfoItem;

        if (item != null) {
          if (item.type.isLiveStream()) {
            String html = item.uri;

            if (isNewHtml(html)) {
              trackInfoItem = item;

              StreamInfoTask2.AudioFocusListener callback
                      = new Radio97152$15(this, item);

              StreamInfoTask2 task = new StreamInfoTask2(callback);

              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, TrackInfo.empty());
            }
          } else {
            trackInfoItem = item;
            MetadataCallback callback = new Radio97152$16(this, item);

            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);

              trackInfoTask = task;

              try {
                String fileName = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // With folder "music" and file "a.mp3" the path is "music/a.mp3"; a null or empty
                // folder leaves just the file name.
                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;

                if (handler != null) {
                  handler.post(new Radio97152$17(this, item));
                }
              }
            } else {
              StreamInfoTask task = new StreamInfoTask(callback);

              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no item to fetch, for instance after a restore without one, the progress dialog
          // is removed in a later message and a toast says so.
          if (handler != null) {
            handler.post(new Radio97152$18(this));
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

  /**
   * The request code is the type given to requestPermissions: 1, 2 or 3, applied as setSound types
   * 1, 2 and 4. The pending request is cleared afterwards, whether granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

    switch (requestCode) {

      case 1: {
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingIndex, 1);
        }

        break;
      }
      case 2: {
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingIndex, 2);
        }

        break;
      }
      case 3: {
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingIndex, 4);
        }

        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        break;
      }
    }

    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * For expandable lists the manager status decides what happens: EXPANDED triggers a fresh
   * expansion, and SAVED a reload with the 24-hour max age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.refresh();

      PlaylistStatus status = Radio97152_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }

      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(feed_updateInterval);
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
   * Uses literal keys that must equal the *_KEY constants read in onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live dialog only while it is showing; otherwise the last
    // stored value is written.
    if (showingTrackInfo && trackInfoView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service with a START intent unless a bind is done or in progress, binds the
   * cache service, and registers the three local receivers. Each receiver field is null-checked so
   * a repeated onStart does not register twice.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      Intent intent = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null
              , this, AudioService.class);

      intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", LOCAL_PLAYLIST_PLAYER_TYPE);
      bindService(intent, playbackConnection, BIND_AUTO_CREATE);
    }

    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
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

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");

      intentFilter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new Radio97152.SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.Radio97152.PlaylistManager.broadcast.PLAYLIST_LOADED");

      intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97152.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97152.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new Radio97152.PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    updateNowPlaying();
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable list is saved unless the manager is already saving or expanding.
    if (playlistExpandable && !Radio97152_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancelled before the cache service is unbound, so the task stops using it.
    if (cacheUpdateTask != null) {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }

    // Both binding flags are cleared, so onStart binds again next time.
    if (serviceBound) {
      unbindService(playbackConnection);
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

    // Nulling the views makes the next updateNowPlaying rewrite the title and look the views up
    // again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * A swatch of -1 leaves the controls background unchanged; the icon color always goes to
   * applyColors, where -1 means use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int iconColor) {

    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyColors(iconColor);
  }

  @Override
  protected void onUserLeaveHint() {

  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Reconciles cache entries with the playlist and with playback. The radio field must be set
   * before execute. A kept file stays kept only while the cache can be read and its file is there.
   * A downloaded file becomes kept then, or is reset to NONE otherwise. Queued items start
   * downloading when allowed. The playing state is cleared from every item but the current one.
   * Returns true when anything changed.
   */
  final class CacheUpdateTask extends AsyncTask {

    /**
     * Must be set before execute; doInBackground reads the playlist and both services through it.
     */
    Radio97152 radio;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean result = false;

      if (radio.playlist != null && radio.audioCacheService != null) {
        // The results of isCacheEnabled and isDownloadAllowed are read once for the whole pass.
        boolean wifi = NetworkState.isCacheEnabled();
        boolean connected = NetworkState.isDownloadAllowed();

        if (radio.audioService != null) {
          boolean hasPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() is the comparison target, so
          // isCurrent fails for every item.
          AudioItem currentItem = hasPlaylist ?
                  radio.audioService.getCurrentItem() : AudioItem.empty();
          int size = radio.playlist.size();

          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem item = radio.playlist.getItem(i);

            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);

              if (radio.audioCacheService.containsItem(uri)) {
                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

                if (cacheItem.keep) {
                  // A kept entry loses keep when the check fails, or when its file is missing from
                  // the cache directory.
                  if (!(wifi && radio.isCachedFileAvailable(cacheItem.fileName))) {
                    radio.audioCacheService.setItemKeep(uri, false);
                    result = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (wifi && radio.isCachedFileAvailable(cacheItem.fileName)) {
                    radio.audioCacheService.setItemKeep(uri, true);
                  } else {
                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }

                  result = true;
                }

                CacheItem.CacheState state = cacheItem.state;

                // Queued items are downloaded only when downloads are allowed, and only for
                // downloadable items that are not live streams.
                if (connected && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    radio.audioCacheService.downloadFile(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // A playing or streaming mark on any item other than the service's current one
                  // is reset to STOPPED.
                  if (!hasPlaylist || !isCurrent) {
                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    result = true;
                  }
                }
              }

              // The current item's state mirrors the service. When the service is neither playing
              // nor paused, continue leaves result unchanged.
              if (hasPlaylist && isCurrent) {
                if (radio.audioService.isPlaying()) {
                  if (radio.audioService.isStreaming()) {
                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                } else if (radio.audioService.isPaused()) {
                  radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                } else {
                  continue;
                }

                result = true;
              }
            }
          }
        } else {
          // With no audio service, only the keep and downloaded entries are reconciled, with the
          // same rules as above.
          int size = radio.playlist.size();

          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem item = radio.playlist.getItem(i);

            if (item != null) {
              String uri = item.uri;

              if (radio.audioCacheService.containsItem(uri)) {
                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

                if (cacheItem.keep) {
                  if (wifi && radio.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }

                  radio.audioCacheService.setItemKeep(uri, false);
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (wifi && radio.isCachedFileAvailable(cacheItem.fileName)) {
                    radio.audioCacheService.setItemKeep(uri, true);
                  } else {
                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                } else {
                  continue;
                }

                result = true;
              }
            }
          }
        }
      } else if (radio.playlist != null) {
        AudioCacheService service = radio.audioCacheService;
      }

      return result;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Runs on the main thread; the rows are redrawn only when the background pass reported a
      // change.
      if (!isCancelled() && ((Boolean) result).booleanValue() && radio.playlistView != null) {
        RecyclerView.Adapter adapter = radio.playlistView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

  /**
   * Handles the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both replace the
   * activity's playlist with the manager's shared instance. Repeat comes from the saved
   * "REPEAT_MODE" preference, shuffle from currentShuffleMode(), and the service is then brought
   * in line. NOT_LOADED falls back to a full expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.galravik.usaclassicrockradio.Radio97152.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced. It is true when the service had no list,
        // or had the one shown until now, and then the service takes the new list.
        boolean playlistActive = audioService != null &&
                (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
        RepeatMode repeatMode = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
        ShuffleMode shuffleMode = currentShuffleMode();
        Playlist loadedPlaylist = Radio97152_PlaylistManager.getSharedPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // The loaded list is saved back with the repeat and shuffle modes applied.
          savePlaylist();

          if (playlistActive) {
            audioService.setPlaylist(playlist);
            audioService.playerType = LOCAL_PLAYLIST_PLAYER_TYPE;
          }

          updateNowPlaying();

          if (audioService != null && isPlaylistActive()
                  && audioService.getState() == PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.galravik.usaclassicrockradio.Radio97152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A missing or too old saved file leads to a full expansion from the resource arrays.
        expandPlaylist();
      } else if ("com.galravik.usaclassicrockradio.Radio97152.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistActive = audioService != null &&
                (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
        RepeatMode repeatMode = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
        ShuffleMode shuffleMode = currentShuffleMode();
        Playlist expandedPlaylist = Radio97152_PlaylistManager.getSharedPlaylist();

        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();

          if (playlistActive) {
            audioService.setPlaylist(playlist);
            audioService.playerType = LOCAL_PLAYLIST_PLAYER_TYPE;
          }
        }

        // The refresh animation stops even when the manager's shared playlist is null.
        stopRefreshAnimation();
      } else if ("com.galravik.usaclassicrockradio.Radio97152.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to do
      } else if ("com.galravik.usaclassicrockradio.Radio97152.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status text names a PlaylistStatus constant; only ERROR_EXPANDING acts, by stopping
        // the refresh animation.
        String statusText = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");

        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);

          switch (status) {
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              break;
            }
            default: {
            }
          }
        }
      }

    }

  }

  /**
   * Ignores every intent it receives.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // noop
    }

  }

  /**
   * Turns AudioService broadcasts into screen updates. Each broadcast is dropped while the service
   * plays a list other than this one.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!Radio97152.this.isPlaylistActive()) {
        return;
      }

      if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
        String extra = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
        int playerType = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);

        // Preparing and Playing show pause, Stopped and Paused show play. Paused starts the
        // blinking time, and the others stop it and make the time visible again.
        switch (AudioService.PlaybackState.valueOf(extra)) {
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPause(true);

            if (blinkTimer != null && Radio97152.this.currentTimeView != null) {
              blinkTimer.stop();
              Radio97152.this.currentTimeView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");

            break;
          }
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            updatePlayPause(false);

            if (blinkTimer != null && Radio97152.this.currentTimeView != null) {
              blinkTimer.stop();
              Radio97152.this.currentTimeView.setVisibility(View.VISIBLE);
            }

            // On stop the title is cleared unless it is the no_track text.
            if (statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }

            break;
          }
          case Playing: {
            updateNowPlaying();
            updatePlayPause(true);

            if (blinkTimer != null && Radio97152.this.currentTimeView != null) {
              blinkTimer.stop();
              Radio97152.this.currentTimeView.setVisibility(View.VISIBLE);
            }

            break;
          }
          case Paused: {
            updatePlayPause(false);

            if (blinkTimer != null) {
              blinkTimer.start();
            }

            break;
          }
          default: {
            break;
          }
        }

        // The rows are redrawn after each state change, so row state indicators follow playback.
        RecyclerView.Adapter adapter = playlistView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra defaults to 0 and sets both the bar and the time text.
        int extra = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);

        if (seekBar != null) {
          seekBar.setProgress(extra);
          setCurrentTime(TimeFormatter.format(extra));
        } else {
          setCurrentTime(TimeFormatter.format(extra));
        }
      } else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");

        // An empty text becomes the no_track string. While the service is stopped, any other text
        // is blanked unless the no_track text is currently shown.
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null &&
                  !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        }

        setTrackTitle(title);
      } else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a null message leaves it unchanged.
        String errorMessage = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");

        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }

    }

  }

  /**
   * Receives the RINGTONE_SET and ERROR broadcasts; both branches are empty, so neither has a
   * visible effect.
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

}
