/*
 * Drives a radio playlist screen: it lists tracks in a RecyclerView, sends play, pause, stop and
 * skip requests to AudioService, and reflects that service's state in the on-screen controls. The
 * playlist is either built at once from resource arrays or obtained through
 * Radio97148_PlaylistManager, which loads, expands and saves it as JSON and answers by local
 * broadcast. Each new playlist is synced with the service's copy before the adapter shows it.
 * onStart binds AudioService and AudioCacheService and registers three local receivers, and onStop
 * unbinds and unregisters them, so the audioService and playlist fields are the state every
 * handler shares. Track details come through managed dialogs: dialog 3 shows progress while a
 * fetch runs, and showTrackInfoDialog later swaps it for dialog 2.
 */
package com.galravik.usaclassicrockradio;

import android.media.AudioManager;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio97148 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the parent screen
   * can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Last swatch color passed to onToolbarSwatchReady, painted as the background of the music
   * controls bar.
   */
  private int toolbarColor;
  /**
   * Text most recently passed to setTrackTitleText, kept even when the title view is missing. It
   * is saved as StatusText, and a Stopped state compares it with the no_track string to decide
   * whether to blank the title.
   */
  private String statusText;
  /**
   * Player service instance taken from the binder's serviceRef on connect. Disconnection only
   * clears serviceBound, so this reference stays until onDestroy sets it to null.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * Holds bindService's return value from onStart, so a failed bind stays false and onStop does
   * not unbind a connection that was never made.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Background pass created on each cache service connection and cancelled in onStop.
   */
  private MetadataLoader metadataLoader;
  /**
   * Content view of dialog 2, kept so onPrepareDialog can fill its fields and onSaveInstanceState
   * can read its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track info dialog, saved across recreation and applied after the dialog
   * is laid out; reset to 0 each time new track info arrives.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by dialog 2. setTrackInfo fills them, onSaveInstanceState and onCreate carry them
   * across recreation, and onPrepareDialog hides each section whose text is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose details are being fetched, set by the context menu and cleared when the fetch ends
   * or is cancelled. When onCreate restores a non-null value, an expandable playlist is loaded
   * with a max age of 0.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Fetch started by onPrepareDialog for dialog 3; cancelled when that dialog is cancelled and in
   * onDestroy.
   */
  TrackInfoTask infoTask;
  /**
   * URI compared with track URIs by hasChangedFromLast; volatile, so a write from another thread
   * is seen here. Saved and restored under the key LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist comes from Radio97148_PlaylistManager rather than being built from
   * resources in onCreate. It decides whether onStop saves the playlist and whether onRestart
   * reloads it.
   */
  private boolean playlistExpandable;
  /**
   * Set only for a first creation not launched from a notification. Whichever of the service
   * connection and refreshPlaylistAdapter first runs with both playlist and service clears it, so
   * it triggers at most one auto-start.
   */
  private boolean autoPlayPending;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainedInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh item whose action view is expanded as a busy indicator; null before the menu is built
   * and when the menu drops the refresh item.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a showRefreshAction call made while refreshMenuItem was null, so onCreateOptionsMenu
   * can replay it once the item exists; saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the playlist is
   * expandable, and it is saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 should be up; cleared by its OK button or by cancelling. When restored as
   * true, an expandable playlist is loaded with a max age of 0.
   */
  boolean showingTrackInfo;
  /**
   * Playlist shown by the adapter. It is swapped for the service's instance when both describe the
   * same list, and replaced by each playlist the manager loads or expands.
   */
  private Playlist playlist;
  private CacheLoader trackInfoSource;
  /**
   * Control views are found lazily with findViewById and cached; onStop nulls seekBar and the
   * title view so they are found again after a restart.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 until onCreate asks StationNames for it; the matching station name is the share text used
   * when no track text is available.
   */
  int stationId = -1;
  /**
   * Request type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
   * answer; -1 means none. Every dialog outcome and permission result resets both.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;
  /**
   * Player type read from PodcastPreferences on every onStart.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a new mode message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;
  /**
   * Tint for the play, pause and stop icons and the two text views, set by applyToolbarColors;
   * highlightColor is the theme accent, falling back to this tint.
   */
  private int contentColor = -536870913;
  private int highlightColor = -536870913;
  /**
   * serviceBinding marks a bindService call still in flight, so onStart does not bind twice;
   * onStop clears both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags decide which entries onCreateItemContextMenu adds and whether
   * onContextItemSelected acts on them; showShareAction decides whether the share action stays in
   * the options menu.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  /**
   * Visibility phase flipped by each blinker tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that constructs the activity, which is the main thread, so runnables
   * posted to it run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Index from the AutoPlayTrack intent extra, -1 when absent; it takes priority over
   * autoPlayPending and is reset to -1 once used.
   */
  private int autoPlayTrack = -1;
  
  /**
   * On connect, reconciles the playlists of activity and service and then runs any pending
   * auto-start. Both onStart's bind and playTrackAt's bind end up here.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
      // The service returns a ServiceBinder whose serviceRef supplies the service instance.
      ServiceBinder binder = (ServiceBinder)iBinder;
      Radio97148.this.audioService = ((AudioService)binder.serviceRef.get());
      Radio97148.this.serviceBound = true;
      // Refreshes title, time and buttons first; updatePlaybackUi does nothing unless the service
      // already holds this playlist.
      Radio97148.this.updatePlaybackUi();
      // Restarts the blinking elapsed time when the service is paused on this playlist, so a
      // paused track still blinks after the activity rebinds.
      if ((Radio97148.this.audioService != null) && (Radio97148.this.isCurrentPlaylistPlaying()) && (Radio97148.this.audioService.getState() == AudioService.PlaybackState.Paused) && 
        (Radio97148.this.blinker != null)) {
        Radio97148.this.blinker.start();
      }
      if ((Radio97148.this.playlist != null) && (Radio97148.this.audioService != null))
      {
        Playlist servicePlaylist = Radio97148.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // Same list: the service's instance is taken so the shown current index and playback
          // state are the ones actually playing, and the adapter is pointed at it.
          if (Radio97148.this.playlist.isSamePlaylist(servicePlaylist))
          {
            Radio97148.this.playlist = servicePlaylist;
            Radio97148.this.audioService.playerType = 3;
            Radio97148.this.audioService.setAutoPlay(false);
            
            PlaylistAdapter adapter = (PlaylistAdapter)Radio97148.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service has no playlist or an empty one, so it receives this one, with auto-play
          // switched off.
          Radio97148.this.audioService.setPlaylist(Radio97148.this.playlist);
          Radio97148.this.audioService.playerType = 3;
          Radio97148.this.audioService.setAutoPlay(false);
        }
        // An explicit AutoPlayTrack index wins over the plain auto-play flag. The return keeps
        // track 0 from also being started after it. As in refreshPlaylistAdapter, playback starts
        // only when the service is stopped, or paused on a list that is not sameAs this one.
        boolean mayAutoPlay = (Radio97148.this.audioService.isStopped()) || ((Radio97148.this.audioService.isPaused()) && (!Radio97148.this.playlist.isSamePlaylist(servicePlaylist)));
        if (Radio97148.this.autoPlayTrack >= 0)
        {
          if (mayAutoPlay) {
            Radio97148.this.playTrackAt(Radio97148.this.autoPlayTrack);
          }
          // Both are cleared whether or not playback started, so a later connection in this
          // activity does not try again.
          Radio97148.this.autoPlayTrack = -1;
          Radio97148.this.autoPlayPending = false;
          return;
        }
        if (Radio97148.this.autoPlayPending)
        {
          if (mayAutoPlay) {
            Radio97148.this.playTrackAt(0);
          }
          Radio97148.this.autoPlayPending = false;
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      // Only the flag changes; audioService keeps its old reference until onDestroy.
      Radio97148.this.serviceBound = false;
    }
  };
  /**
   * On connect, selects the cache files and starts a MetadataLoader pass over the playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
      ServiceBinder binder = (ServiceBinder)iBinder;
      Radio97148.this.audioCacheService = ((AudioCacheService)binder.serviceRef.get());
      Radio97148.this.cacheBound = true;
      
      // Selects the shared audio_cache.dat file first, then calls mergeAndDelete with this
      // screen's Radio97148_cache.dat name.
      Radio97148.this.audioCacheService.setCurrentFile("audio_cache.dat");
      Radio97148.this.audioCacheService.mergeAndDelete("Radio97148_cache.dat");
      // A new loader each time; its activity field must be set before execute because
      // doInBackground reads the activity's fields.
      Radio97148.this.metadataLoader = new MetadataLoader();
      Radio97148.this.metadataLoader.activity = Radio97148.this;
      Radio97148.this.metadataLoader.execute();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      // trackInfoSource is cleared along with the flag; audioCacheService keeps its reference.
      Radio97148.this.cacheBound = false;
      Radio97148.this.trackInfoSource = null;
    }
  };
  /**
   * Each tick flips the elapsed time between VISIBLE (0) and INVISIBLE (4). The blinker starts on
   * Paused and stops on Playing, Stopped and Preparing, which also force the view back to VISIBLE.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio97148.this.timeCurrentView != null)
      {
        Radio97148.this.timeCurrentView.setVisibility(Radio97148.this.blinkVisible ? 0 : 4);
        Radio97148.this.blinkVisible = (!Radio97148.this.blinkVisible);
      }
    }
  });
  /**
   * Polls the service once a second while it plays. It reposts itself only while isPlaying is
   * true, so a pause or stop ends the loop until updatePlaybackUi starts it again.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio97148.this.audioService != null) {
        // With a seek bar both bar and text move; without one only the text changes and the next
        // tick is posted on the time view instead.
        if (Radio97148.this.seekBar != null)
        {
          int position = Radio97148.this.audioService.getPosition();
          // -1 is the service's no-position value; the text then shows 0:00.
          if (position != -1)
          {
            Radio97148.this.seekBar.setProgress(position);
            Radio97148.this.setElapsedTimeText(
              TimeFormatter.format(position));
          }
          else
          {
            Radio97148.this.seekBar.setProgress(position);
            Radio97148.this.setElapsedTimeText("0:00");
          }
          if (Radio97148.this.audioService.isPlaying()) {
            Radio97148.this.seekBar.postDelayed(Radio97148.this.progressRunnable, 1000L);
          }
        }
        else
        {
          int position = Radio97148.this.audioService.getPosition();
          if (position != -1)
          {
            Radio97148.this.setElapsedTimeText(
              TimeFormatter.format(position));
          }
          else
          {
            Radio97148.this.setElapsedTimeText("0:00");
          }
          if (Radio97148.this.audioService.isPlaying()) {
            Radio97148.this.timeCurrentView.postDelayed(Radio97148.this.progressRunnable, 1000L);
          }
        }
      }
    }
  };
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Handles Radio97148_PlaylistManager results: a loaded or expanded playlist replaces the current
   * one, a failed load starts an expansion, and errors end the refresh progress.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      Playlist newPlaylist;
      if ("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before this.playlist is replaced, so it compares the service's list with the
        // previous one: true when a service exists and holds either no list or that same list.
        boolean attachToService = !((Radio97148.this.audioService == null) || ((Radio97148.this.audioService.getPlaylist() != null) && (!Radio97148.this.audioService.getPlaylist().isSamePlaylist(Radio97148.this.playlist))));
        // The saved repeat mode goes onto the new playlist; getPlaylistMode may fall back to the
        // shuffle mode of the playlist still held in this.playlist.
        repeatMode = getRepeatType();
        shuffleMode = Radio97148.this.getPlaylistMode();
        // The manager hands its result over through a static slot, the same one savePlaylist and
        // expandPlaylist fill with setLoadedPlaylist.
        newPlaylist = Radio97148_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null)
        {
          Radio97148.this.playlist = newPlaylist;
          Radio97148.this.playlist.repeatMode = repeatMode;
          Radio97148.this.playlist.shuffleMode = shuffleMode;
          // Sync runs before the adapter refresh so the list opens on the service's current track,
          // and the merged list is then written back to JSON.
          Radio97148.this.syncWithServicePlaylist(Radio97148.this.playlist);
          Radio97148.this.refreshPlaylistAdapter();
          Radio97148.this.savePlaylist();
          if (attachToService)
          {
            Radio97148.this.audioService.setPlaylist(Radio97148.this.playlist);
            Radio97148.this.audioService.playerType = 3;
          }
          // After the swap the controls and blinker are refreshed the same way as on service
          // connection.
          Radio97148.this.updatePlaybackUi();
          if ((Radio97148.this.audioService != null) && (Radio97148.this.isCurrentPlaylistPlaying()) && (Radio97148.this.audioService.getState() == AudioService.PlaybackState.Paused) && 
            (Radio97148.this.blinker != null)) {
            Radio97148.this.blinker.start();
          }
        }
      }
      else if ("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist was loaded, so it is rebuilt by expansion.
        Radio97148.this.expandPlaylist();
      }
      else if ("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean attachToService = !((Radio97148.this.audioService == null) || ((Radio97148.this.audioService.getPlaylist() != null) && (!Radio97148.this.audioService.getPlaylist().isSamePlaylist(Radio97148.this.playlist))));
        repeatMode = getRepeatType();
        shuffleMode = Radio97148.this.getPlaylistMode();
        newPlaylist = Radio97148_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null)
        {
          Radio97148.this.playlist = newPlaylist;
          Radio97148.this.playlist.repeatMode = repeatMode;
          Radio97148.this.playlist.shuffleMode = shuffleMode;
          // savePlaylist is not called here because expandPlaylist already asks the manager to
          // save after expanding.
          Radio97148.this.syncWithServicePlaylist(Radio97148.this.playlist);
          Radio97148.this.refreshPlaylistAdapter();
          if (attachToService)
          {
            Radio97148.this.audioService.setPlaylist(Radio97148.this.playlist);
            Radio97148.this.audioService.playerType = 3;
          }
        }
        // Progress ends even when no playlist came back.
        Radio97148.this.hideRefreshAction();
      }
      else if ("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
      else if ("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status arrives as an enum name; valueOf throws if it is not a PlaylistStatus
        // constant. Only ERROR_EXPANDING ends the refresh progress.
        String statusName = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_EXPANDING: 
            Radio97148.this.hideRefreshAction();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {}
      else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action)) {}
    }
  }
  
  /**
   * Reflects AudioService broadcasts in the controls while the activity is started.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are dropped unless the service holds this activity's playlist, so playback of
      // another list leaves these controls alone.
      if (!Radio97148.this.isCurrentPlaylistPlaying()) {
        return;
      }
      int seekPosition;
      if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
        int playerType = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);
        
        // valueOf throws if the STATE extra is missing or not a PlaybackState name.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
        switch (playbackState)
        {
        // Playing shows the pause button and a steady elapsed time.
        case Playing: 
          Radio97148.this.updatePlaybackUi();
          Radio97148.this.updatePlayPauseButtons(true);
          if ((Radio97148.this.blinker != null) && (Radio97148.this.timeCurrentView != null))
          {
            Radio97148.this.blinker.stop();
            Radio97148.this.timeCurrentView.setVisibility(0);
          }
          break;
        // The seek bar may have been nulled in onStop, so it is looked up again. The title is
        // blanked unless it already shows no_track.
        case Stopped: 
          if (Radio97148.this.seekBar == null) {
            Radio97148.this.seekBar = ((SeekBar)Radio97148.this.findViewById(R.id.seekbar));
          }
          if (Radio97148.this.seekBar != null) {
            Radio97148.this.seekBar.setProgress(0);
          }
          Radio97148.this.setElapsedTimeText("0:00");
          
          Radio97148.this.updatePlayPauseButtons(false);
          if ((Radio97148.this.blinker != null) && (Radio97148.this.timeCurrentView != null))
          {
            Radio97148.this.blinker.stop();
            Radio97148.this.timeCurrentView.setVisibility(0);
          }
          if ((Radio97148.this.statusText != null) && (!Radio97148.this.statusText.equals(Radio97148.this.getString(R.string.no_track)))) {
            Radio97148.this.setTrackTitleText("");
          }
          break;
        // Paused shows the play button and starts blinking the elapsed time.
        case Paused: 
          Radio97148.this.updatePlayPauseButtons(false);
          if (Radio97148.this.blinker != null) {
            Radio97148.this.blinker.start();
          }
          break;
        // Preparing already shows the pause button, shows the service's now-playing text and
        // resets progress to 0:00.
        case Preparing: 
          if (Radio97148.this.audioService != null) {
            Radio97148.this.setTrackTitleText(Radio97148.this.audioService.getNowPlayingText());
          }
          Radio97148.this.updatePlayPauseButtons(true);
          if ((Radio97148.this.blinker != null) && (Radio97148.this.timeCurrentView != null))
          {
            Radio97148.this.blinker.stop();
            Radio97148.this.timeCurrentView.setVisibility(0);
          }
          if (Radio97148.this.seekBar != null) {
            Radio97148.this.seekBar.setProgress(0);
          }
          Radio97148.this.setElapsedTimeText("0:00");
          break;
        default: 
          break;
        }
        // Every state change redraws the rows so their play indicators follow.
        RecyclerView.Adapter adapter = Radio97148.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action))
      {
        String nowPlayingText;
        // The position extra defaults to 0 when absent.
        if (Radio97148.this.seekBar != null)
        {
          seekPosition = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
          Radio97148.this.seekBar.setProgress(seekPosition);
          nowPlayingText = TimeFormatter.format(seekPosition);
          Radio97148.this.setElapsedTimeText(nowPlayingText);
        }
        else
        {
          seekPosition = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
          nowPlayingText = TimeFormatter.format(seekPosition);
          Radio97148.this.setElapsedTimeText(nowPlayingText);
        }

      }
      else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. Non-empty text is blanked while the service is stopped and
        // the title is not no_track. Example: state Stopped, statusText Song and new text Song
        // give an empty title.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = Radio97148.this.getString(R.string.no_track);
        } else if ((Radio97148.this.audioService != null) && (Radio97148.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio97148.this.statusText != null) && (!Radio97148.this.statusText.equals(Radio97148.this.getString(R.string.no_track)))) {
          nowPlayingText = "";
        }
        Radio97148.this.setTrackTitleText(nowPlayingText);
      }
      else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {}
      else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action))
      {
        // Error text, when present, replaces the track title.
        String nowPlayingText = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
        if (nowPlayingText != null) {
          Radio97148.this.setTrackTitleText(nowPlayingText);
        }
      }
    }
  }
  
  /**
   * Builds share text: the title, then the present ones of artist, album and year in brackets,
   * then the URI when hasShareableUri allows, all wrapped by listening_to. Example: title Song,
   * artist Band, no album, year 1971 gives Song (Band, 1971) before wrapping. Without a title the
   * URI alone is used; a null item gives listening_to with an empty argument.
   */
  private String describeNowPlaying(AudioItem item)
  {
    String nowPlayingText = "";
    if ((item != null) && (item.title != null) && (item.title.length() > 0))
    {
      String artist = item.artist;
      String album = item.album;
      String year = item.year;
      boolean hasArtist = (artist != null) && (artist.length() > 0);
      boolean hasAlbum = (album != null) && (album.length() > 0);
      boolean hasYear = (year != null) && (year.length() > 0);
      nowPlayingText = item.title;
      if ((hasArtist) || (hasAlbum) || (hasYear))
      {
        nowPlayingText = nowPlayingText + " (";
        if (hasArtist)
        {
          nowPlayingText = nowPlayingText + artist;
          if (hasAlbum) {
            nowPlayingText = nowPlayingText + ", " + album;
          }
          if (hasYear) {
            nowPlayingText = nowPlayingText + ", " + year;
          }
        }
        else if (hasAlbum)
        {
          nowPlayingText = nowPlayingText + album;
          if (hasYear) {
            nowPlayingText = nowPlayingText + ", " + year;
          }
        }
        else if (hasYear)
        {
          nowPlayingText = nowPlayingText + year;
        }
        nowPlayingText = nowPlayingText + ")";
      }
      // The URI is added only when the item allows sharing it, after a space if text came before.
      if (item.hasShareableUri())
      {
        if (nowPlayingText.length() > 0) {
          nowPlayingText = nowPlayingText + " ";
        }
        nowPlayingText = nowPlayingText + item.uri;
      }
    }
    else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
    {
      nowPlayingText = item.uri;
    }
    nowPlayingText = 
      getString(R.string.listening_to, new Object[] { nowPlayingText });
    return nowPlayingText;
  }
  
  /**
   * Saves the current playlist to Radio97148_playlist.json. The playlist goes into the manager's
   * static slot before startService, since the intent carries only the file name.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.action.SAVE", 
      null, this, Radio97148_PlaylistManager.class);
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio97148_playlist.json");
    Radio97148_PlaylistManager.setLoadedPlaylist(this.playlist);
    startService(intent);
  }
  
  /**
   * Runs the sound-setting flow once storage permission is settled. Request types 1, 2 and 3 map
   * to sound types 1, 2 and 4, the ringtone, notification and alarm cases of getSoundTypeName. The
   * pending fields are stored first so the permission result handler knows which track to use.
   */
  private void setAsSoundWithPermission(int requestType, int trackIndex)
  {
    this.pendingPermissionRequest = requestType;
    this.pendingTrackIndex = trackIndex;
    int permissionCheck = ContextCompat.checkSelfPermission(this, 
      "android.permission.WRITE_EXTERNAL_STORAGE");
    // Non-zero means not granted, since PERMISSION_GRANTED is 0.
    if (permissionCheck != 0)
    {
      // When the platform asks for a rationale, the request waits for the user's answer to a
      // yes/no dialog.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
        "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = 
          new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialog, int which)
              {
                // -1 is the positive button: it requests the permission with the request type as
                // request code. -2 and any other value drop the pending request.
                switch (which)
                {
                case -1: 
                  ActivityCompat.requestPermissions(Radio97148.this, 
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio97148.this.pendingPermissionRequest);
                  break;
                case -2: 
                  Radio97148.this.pendingPermissionRequest = -1;
                  Radio97148.this.pendingTrackIndex = -1;
                  break;
                default: 
                  Radio97148.this.pendingPermissionRequest = -1;
                  Radio97148.this.pendingTrackIndex = -1;
                }
              }
            };
        DialogInterface.OnCancelListener cancelListener = 
          new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              Radio97148.this.pendingPermissionRequest = -1;
              Radio97148.this.pendingTrackIndex = -1;
            }
          };
        showConfirmDialog(message, listener, cancelListener);
        return;
      }
      // The request code is the request type, which onRequestPermissionsResult maps back to a
      // sound type; the pending fields stay set for that callback.
      ActivityCompat.requestPermissions(this, new String[] {
        "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
      return;
    }
    // Permission already held: the sound is set now and the pending request cleared.
    switch (requestType)
    {
    case 1: 
      setTrackAsSound(trackIndex, 1);
      break;
    case 2: 
      setTrackAsSound(trackIndex, 2);
      break;
    case 3: 
      setTrackAsSound(trackIndex, 4);
      break;
    default: 
      break;
    }
    this.pendingPermissionRequest = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * Explains, then opens the system screen that lets this package write settings. Its result
   * returns to onActivityResult with request code 50, which reruns setAsSoundWithPermission with
   * the stored request.
   */
  private void requestWriteSettingsPermission(int requestType, int trackIndex)
  {
    this.pendingPermissionRequest = requestType;
    this.pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = 
      new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // Positive button; the package URI selects this app on the settings screen.
            case -1: 
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
              Radio97148.this.startActivityForResult(intent, 50);
              break;
            case -2: 
              Radio97148.this.pendingPermissionRequest = -1;
              Radio97148.this.pendingTrackIndex = -1;
              break;
            default: 
              Radio97148.this.pendingPermissionRequest = -1;
              Radio97148.this.pendingTrackIndex = -1;
            }
          }
        };
    DialogInterface.OnCancelListener cancelListener = 
      new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Radio97148.this.pendingPermissionRequest = -1;
          Radio97148.this.pendingTrackIndex = -1;
        }
      };
    showConfirmDialog(message, listener, cancelListener);
  }
  
  /**
   * Both buttons share one listener, which tells them apart by its which argument; dismissing the
   * dialog goes to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Starts the track at index in the service. The index is set on the playlist before the playlist
   * is handed over, so the service starts from it. Nothing plays when the adapter has no item
   * there or no service reference is held, though the index has already moved.
   */
  private void playTrackAt(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = adapter == null ? null : (AudioItem)adapter.getItem(index);
    if (item == null) {
      return;
    }
    if (this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      
      Intent intent = new Intent(this.audioService.getPlayAction(), null, 
        this, this.audioService.getClass());
      intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", index);
      startService(intent);
      // Nulling titleView makes the next updatePlaybackUi look the view up again and write the
      // service's now-playing text, which it only does when titleView is null.
      this.titleView = null;
      // When not yet bound, the same intent binds with flag 1 (BIND_AUTO_CREATE) and the
      // connection callback refreshes the UI; otherwise the UI is refreshed at once.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(intent, this.playerConnection, 
          1);
      }
      else
      {
        updatePlaybackUi();
      }
    }
  }
  
  /**
   * Applies the mode to the service and the playlist and stores it under REPEAT_MODE for
   * getRepeatType; commit writes synchronously. A toast appears only with a message: the options
   * menu passes null, the repeat indicator passes text.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Applies the mode to this playlist and to the service's playlist, which may be the same object,
   * and stores it under PLAYLIST_MODE for getPlaylistMode.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
    }
    Playlist audioServicePlaylist = this.audioService == null ? null : this.audioService.getPlaylist();
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Creates the shared Toast on first use and swaps its text; null or empty messages show nothing.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  /**
   * Delivers fetched details. infoTask and pendingTrackInfoItem are cleared at once, so a state
   * save from here on no longer records a fetch in progress, and the dialog swap is posted to the
   * main handler.
   */
  void showTrackInfoDialog(AudioItem item, TrackInfo info)
  {
    this.infoTask = null;
    this.pendingTrackInfoItem = null;
    if (this.handler == null) {
      return;
    }
    final AudioItem finalItem = item;
    final TrackInfo finalInfo = info;
    Runnable runnable = new Runnable()
    {
      @Override
      public final void run()
      {
        // The progress dialog goes first, then the fields are filled and the scroll reset, and
        // only then is dialog 2 shown, so onPrepareDialog reads the new text.
        Radio97148.this.removeDialog(3);
        Radio97148.this.setTrackInfo(finalItem, finalInfo);
        Radio97148.this.trackInfoScrollY = 0;
        Radio97148.this.showingTrackInfo = true;
        Radio97148.this.showDialog(2);
        Radio97148.this.hasChangedFromLast(finalItem.uri);
      }
    };
    this.handler.post(runnable);
  }
  
  /**
   * Fills the dialog 2 fields. With real info the title gains the stream's song title after a
   * blank line, and a status block lists online state, listeners, peak, maximum and bitrate.
   * Example: item title Station and song Tune give Station, a blank line, then Tune. With null or
   * the empty value only the item title is used.
   */
  private void setTrackInfo(AudioItem item, TrackInfo info)
  {
    String shoutcast;
    // TrackInfo.empty() is compared by reference, not with equals.
    if ((info != null) && (info != TrackInfo.empty()))
    {
      String newLine = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        this.trackInfoTitle = item.title + newLine + newLine + 
          info.getSongTitle();
      } else {
        this.trackInfoTitle = item.title;
      }
      // Any non-zero status counts as online.
      int statusId = info.status != 0 ? R.string.metadata_status_online : 
        R.string.metadata_status_offline;
      
      String metadata = getString(statusId) + newLine;
      metadata = metadata + 
        getString(R.string.metadata_current_listeners, new Object[] { 
        Integer.valueOf(info.currentListeners), 
        Integer.valueOf(info.uniqueListeners) }) + newLine;
      
      metadata = metadata + 
        getString(R.string.metadata_peak_listeners, new Object[] { 
        Integer.valueOf(info.peakListeners) }) + newLine;
      
      metadata = metadata + 
        getString(R.string.metadata_max_listeners, new Object[] { 
        Integer.valueOf(info.maxListeners) }) + newLine;
      
      metadata = metadata + 
        getString(R.string.metadata_bitrate, new Object[] { 
        Integer.valueOf(info.bitrate) });
      shoutcast = metadata;
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    // Artist, album and year are set to empty here, so onPrepareDialog hides those sections.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }
  
  /**
   * The pause button shows only when playing is true and the service holds this playlist;
   * otherwise play shows. 8 is GONE and 0 is VISIBLE.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isCurrentPlaylistPlaying());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(8);
      } else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (showPause) {
        this.pauseButton.setVisibility(0);
      } else {
        this.pauseButton.setVisibility(8);
      }
    }
  }
  
  /**
   * True only when the cache service is bound and the named file exists in its cache directory;
   * null or empty names give false.
   */
  private boolean cacheFileExists(String fileName)
  {
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && 
      (new File(this.audioCacheService.getCacheDirectory(), fileName).exists());
  }
  
  /**
   * False for a null URI or one equal to lastBadHtml. Example: with lastBadHtml null, any non-null
   * URI gives true.
   */
  private boolean hasChangedFromLast(String url)
  {
    return (url != null) && (!url.equals(this.lastBadHtml));
  }
  
  /**
   * Carries the service's current track over to a newly loaded playlist and hands that playlist to
   * the service. If the service's list neither matches nor is the same playlist, it returns and
   * the service keeps its own list.
   */
  private void syncWithServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // A matching list keeps newPlaylist's own index; otherwise the index is carried over, but
        // only when both are the same playlist.
        if (!servicePlaylist.matches(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int currentIndex = servicePlaylist.getCurrentIndex();
          // The service list's index is used only if it points at the service's current item; else
          // that item is searched in the new list with indexOf, then by URI. Example: index -1 and
          // a current URI found at position 6 in the new list give 6.
          if ((currentIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              currentIndex = -1;
            }
          }
          // An index that is not valid for the new list, such as -1, is not applied.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // Playback state is copied whenever the service had a list, so the row indicators match
        // it.
        newPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }
  
  /**
   * Maps sound types 1, 2 and 4 to display names; any other value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType)
  {
    int stringId = -1;
    switch (soundType)
    {
    case 1: 
      stringId = R.string.ringtone;
      break;
    case 2: 
      stringId = R.string.notification_sound;
      break;
    case 4: 
      stringId = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(stringId);
  }
  
  /**
   * statusText is stored even if the view is not found, so onSaveInstanceState still keeps it.
   */
  private void setTrackTitleText(String text)
  {
    this.statusText = text;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(text);
    }
  }
  
  /**
   * Looks the time view up once and caches it; a missing view is skipped.
   */
  private void setElapsedTimeText(String text)
  {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(text);
    }
  }
  
  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream and, for ringtones, that the device has a phone. Each failure toasts
   * and returns; otherwise SetRingtoneService gets the item, folder and type.
   */
  private void setTrackAsSound(int trackIndex, int soundType)
  {
    if (!hasCurrentExternalStorage())
    {
      String message = 
        getString(R.string.unable_to_set_no_external_storage, 
        new Object[] { getSoundTypeName(soundType) });
      
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
    if (this.playlist == null)
    {
      String message = getString(R.string.error_no_playlist);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
    if (item == null)
    {
      String message = getString(R.string.error_could_not_get_selected_item);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream())
    {
      String message = 
        getString(R.string.unable_to_set_live_stream, 
        new Object[] { getSoundTypeName(soundType) });
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
    // A ringtone (type 1) needs a phone radio; notification and alarm sounds do not.
    if ((!hasCellularPhone()) && (soundType == 1))
    {
      String message = 
        getString(R.string.unable_to_set_ringtone_on_wifi);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", soundType);
    startService(intent);
  }
  
  // Name of the analytics event for this activity type.
  private static String getAnalyticsEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * Loaded and expanded playlists start with the saved repeat mode, else with repeat off.
   */
  private Playlist.RepeatMode getRepeatType()
  {
    SharedPreferences prefs = getPrefs();
    String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
    // An unknown stored name makes valueOf throw IllegalArgumentException.
    return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
  }
  
  /**
   * Returns the saved mode, else the playlist's, else the service's, else SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    SharedPreferences prefs = getPrefs();
    String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    // An unknown stored name makes valueOf throw instead of falling back.
    Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (shuffleMode == null)
    {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  private boolean canWriteSystemSettings()
  {
    // Before API 23 writing system settings needs no runtime grant, so this reports true.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }
  
  private boolean hasCellularPhone()
  {
    // A null manager counts as having a phone; only PHONE_TYPE_NONE (0) counts as none.
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  private static boolean hasCurrentExternalStorage()
  {
    // Only the mounted state counts; a read-only mount reports a different state and is treated as
    // absent.
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * Refreshes title, elapsed time and buttons only when the service holds this playlist. The title
   * is written only when titleView is null, and a one-second progress tick is scheduled while
   * playing.
   */
  private void updatePlaybackUi()
  {
    if ((this.audioService != null) && (isCurrentPlaylistPlaying()))
    {
      if (this.audioService.hasTrack())
      {
        if (this.titleView == null) {
          setTrackTitleText(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getPosition();
        setElapsedTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if ((this.audioService.isPlaying()) && (this.timeCurrentView != null)) {
          this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
        }
      }
      else
      {
        // No track in the service: time shows 0:00.
        setElapsedTimeText("0:00");
      }
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }
  
  /**
   * Row tap: negative indices, such as RecyclerView's -1 for no position, are ignored; any other
   * index plays that row.
   */
  @Override
  public final void onItemClick(int index)
  {
    if (index < 0) {
      return;
    }
    playTrackAt(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Builds a row's context menu. The group id picks the action in onContextItemSelected and the
   * item id carries the track index. Track info needs a non-null item; the sound and share entries
   * follow their flags, and ringtone also needs a phone.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneAllowed) && (hasCellularPhone())) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Inflates the controls, wires buttons and list, restores saved state, reads launch extras and
   * picks the playlist source. No service is bound yet; that happens in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Radio97148_activity_title);
    
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      // setInflatedId(-1), View.NO_ID, keeps the inflated layout's own root id; a null result
      // hides the stub.
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(8);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.stationId == -1) {
      this.stationId = StationNames.getStationId(this);
    }
    boolean hasTrackInfo = false;
    if (savedInstanceState != null)
    {
      // Restores dialog and title state; the keys match onSaveInstanceState.
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      hasTrackInfo = this.pendingTrackInfoItem != null;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // The title comes back before any service connects.
      if (this.statusText != null) {
        setTrackTitleText(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = 
        savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null)
    {
      this.autoPlayTrack = 
        intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Auto-play is armed only on a first creation not launched from a notification, so rotation
    // and reopening from a notification do not restart playback.
    this.autoPlayPending = ((savedInstanceState == null) && (!fromNotification));
    // If the manager is already loading or expanding, its broadcast will deliver the playlist;
    // otherwise this picks where the playlist comes from.
    if (!Radio97148_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = 
        Playlist.isExpandable(this, R.array.Radio97148_track_types, R.array.Radio97148_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // 86400000 ms is 24 hours; while track info is showing or pending, 0 is passed instead.
        long maxAge = (this.showingTrackInfo) || (hasTrackInfo) ? 
          0L : 86400000L;
        
        loadPlaylistFromFile(maxAge);
      }
      else
      {
        // A non-expandable playlist is built at once from the resource arrays with the saved
        // shuffle mode, repeat off and the class name as id, then shown.
        Playlist.PlaylistExpander builder = 
          new Playlist.PlaylistExpander(this);
        builder.path = "Radio97148/radio_playlist_468308_504518_97148";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio97148_track_files, R.array.Radio97148_track_titles, R.array.Radio97148_track_descriptions, R.array.Radio97148_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.id = getClass().getName();
        
        this.playlist = resourceBuilder.build();
        refreshPlaylistAdapter();
      }
    }
    else
    {
      // On a first creation the expandable and refresh flags are computed here; if the manager is
      // expanding, the refresh progress is shown.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = (this.needRefreshAction = 
          Playlist.isExpandable(this, R.array.Radio97148_track_types, R.array.Radio97148_track_files));
      }
      if (Radio97148_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // Volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    AdHelper.loadAd(this, 
      (LinearLayout)findViewById(R.id.contentAdLayout));
    
    WindowManager windowManager = (WindowManager)getSystemService("window");
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // -1 makes applyToolbarColors take its colors from the toolbar theme.
    applyToolbarColors(-1);
  }
  
  /**
   * Binds AudioService with flag 1 (BIND_AUTO_CREATE) unless bound or binding, and binds
   * AudioCacheService; the connection callbacks do the rest of the setup. Each receiver is
   * registered only while its field is null, and onStop nulls them, so each start registers them
   * once.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playbackMode = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null, 
        this, AudioService.class);
      
      intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
      bindService(intent, this.playerConnection, 
        1);
    }
    if (!this.cacheBound) {
      this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
    }
    IntentFilter filter;
    if (this.audioReceiver == null)
    {
      filter = new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
      filter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
      filter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
      filter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
      
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      filter = 
        new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
      
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      filter = new IntentFilter("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      
      filter.addAction("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.broadcast.ERROR");
      
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    // Refreshes controls from a service reference already held; before the first connection
    // nothing changes.
    updatePlaybackUi();
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  /**
   * Saves the list scroll position and track state each time the activity leaves the foreground.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    this.retainedInstance = false;
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Shared preferences file for repeat and shuffle modes; the list position uses the activity's
   * own getPreferences file.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", 
      0);
  }
  
  /**
   * On returning to a stopped activity an expandable playlist is refreshed: expanded again when
   * the manager's status is EXPANDED, reloaded with a 24-hour max age when SAVED, and left alone
   * otherwise.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus status = Radio97148_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylistFromFile(86400000L);
      }
    }
  }
  
  /**
   * Asks the manager to rebuild the playlist from the resource arrays and save the result. A
   * playlist holding only path, modes and id goes into the static slot first for the manager to
   * use. Progress shows until EXPANDED or ERROR_EXPANDING arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.action.EXPAND", 
      null, getApplicationContext(), Radio97148_PlaylistManager.class);
    
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio97148/radio_playlist_468308_504518_97148";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Playlist p = builder.build();
    Radio97148_PlaylistManager.setLoadedPlaylist(p);
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97148_track_files);
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97148_track_titles);
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97148_track_descriptions);
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97148_track_types);
    
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio97148_playlist.json");
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }
  
  /**
   * Asks the manager to load Radio97148_playlist.json with the given max age; the answer arrives
   * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistFromFile(long maxAgeInMillis)
  {
    Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97148.PlaylistManager.action.LOAD", 
      null, this, Radio97148_PlaylistManager.class);
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio97148_playlist.json");
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
    startService(intent);
  }
  
  /**
   * Shows this.playlist, creating the adapter on first use and reusing it after. It then restores
   * the scroll position and runs pending auto-play by the same rules as the service connection, so
   * whichever of the two sees both playlist and service starts it.
   */
  private void refreshPlaylistAdapter()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = 
        new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio97148);
      
      this.recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListPosition();
    if ((this.playlist != null) && (this.audioService != null)) {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // A paused service starts the requested track only when it holds another playlist, while
        // a stopped service always does.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
        this.autoPlayPending = false;
      }
      else if (this.autoPlayPending)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(0);
        }
        this.autoPlayPending = false;
      }
    }
  }
  
  /**
   * Scrolls to the saved first row, 0 when none was saved.
   */
  private void restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
  }
  
  /**
   * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's state
   * and current index.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstItem == -1) {
        firstItem = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstItem);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Saves an expandable playlist unless the manager is saving or expanding, stops the metadata
   * pass, unbinds both services and unregisters the three receivers.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Radio97148_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.metadataLoader != null)
    {
      this.metadataLoader.cancel(true);
      this.metadataLoader = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Views are found again after a restart.
    this.titleView = null;
    this.seekBar = null;
    
    hideRefreshAction();
  }
  
  /**
   * Cancels a running fetch and drops the service reference that disconnection left in place.
   */
  @Override
  public void onDestroy()
  {
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingTrackInfoItem = null;
    
    this.audioService = null;
    super.onDestroy();
  }
  
  /**
   * The scroll offset is saved only while dialog 2 is shown and its view exists; otherwise
   * onCreate reads the default 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState
      .putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks a configuration-change recreation; onPause clears it.
    this.retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Share is forced into the toolbar (2 is SHOW_AS_ACTION_ALWAYS). The refresh item stays only
   * when needRefreshAction is set, and a progress request made earlier is replayed now that the
   * item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem
            .setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        showRefreshAction();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    boolean result = super.onPrepareOptionsMenu(menu);
    return result;
  }
  
  /**
   * Returns true for handled items and passes the rest to the superclass. The shuffle items leave
   * handled false, so the superclass sees them too; repeat items count only when a playlist
   * exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
    case R.id.stop: 
      handled = true;
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, 
          this.audioService.getClass()));
      }
      break;
    case R.id.share: 
      handled = true;
      
      // Share text is the service's now-playing text plus its shareable URI; else the playlist's
      // current item through describeNowPlaying; else listening_to with the station name.
      String nowPlayingText = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String currentTitle = this.audioService.getNowPlayingText();
        if ((currentTitle != null) && (currentTitle.length() > 0) && 
          (!currentTitle.equals(getString(R.string.no_track)))) {
          nowPlayingText = getString(R.string.listening_to, 
            new Object[] { currentTitle });
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasShareableUri()))
        {
          if (nowPlayingText.length() > 0) {
            nowPlayingText = nowPlayingText + " ";
          }
          nowPlayingText = nowPlayingText + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        AudioItem item2 = this.playlist.getCurrentItem();
        nowPlayingText = describeNowPlaying(item2);
      }
      if (nowPlayingText.length() == 0) {
        nowPlayingText = 
          getString(R.string.listening_to, 
          new Object[] { StationNames.getName(this, this.stationId) });
      }
      Intent sendIntent = new Intent("android.intent.action.SEND");
      sendIntent.setType("text/plain");
      sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
      startActivity(sendIntent);
      break;
    case R.id.goto_current_track: 
      handled = true;
      // goto_current_track only shows the no_current_track message.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      }
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      }
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      }
      break;
    case R.id.refresh: 
      handled = true;
      // Saves the scroll position before rebuilding so the list returns to it.
      saveListPosition();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      break;
    default: 
      break;
    }
    return (handled) || (super.onOptionsItemSelected(item));
  }
  
  /**
   * Handles the control bar. Play sends the current index, 0 without a playlist; pause and stop go
   * straight to the service. Prev and next use the service when it holds this playlist, and
   * otherwise only move the playlist cursor and redraw.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", 
          this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // isCurrentPlaylistPlaying guarantees a non-null audioService here.
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the playlist's mode or, without a
      // playlist, getPlaylistMode.
      if ((this.playlist != null ? this.playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF; a missing mode counts as OFF.
      Playlist.RepeatMode repeatMode = (this.playlist != null) && (this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode)
      {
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
  
  /**
   * Handles a row context action; the item id is the track index and the group id picks the
   * action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Track info: the item is remembered and the progress dialog shown, and preparing that dialog
    // starts the fetch.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          this.pendingTrackInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Sound actions ask for WRITE_SETTINGS first when it is not yet granted, then go through
    // storage permission; request type 3 becomes the alarm sound.
    case 1: 
      if (this.ringtoneAllowed)
      {
        if (canWriteSystemSettings()) {
          setAsSoundWithPermission(1, itemId);
        } else {
          requestWriteSettingsPermission(1, itemId);
        }
      }
      break;
    case 2: 
      if (this.notificationAllowed)
      {
        if (canWriteSystemSettings()) {
          setAsSoundWithPermission(2, itemId);
        } else {
          requestWriteSettingsPermission(2, itemId);
        }
      }
      break;
    case 3: 
      if (this.alarmAllowed)
      {
        if (canWriteSystemSettings()) {
          setAsSoundWithPermission(3, itemId);
        } else {
          requestWriteSettingsPermission(3, itemId);
        }
      }
      break;
    // Shares the row's description, or listening_to with the station name if that text is empty.
    case 4: 
      if (this.shareAllowed)
      {
        Intent sendIntent = null;
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null)
          {
            String nowPlayingText = describeNowPlaying(audioItem);
            String shareText = nowPlayingText.length() == 0 ? 
              getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.stationId) }) : nowPlayingText;
            sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            sendIntent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (sendIntent != null) {
          startActivity(sendIntent);
        }
      }
      break;
    // Download then play: a pending play intent with track index, playlist id, manager prefix and
    // title goes with the download, and carries a pending load intent for the saved playlist.
    // Separate request codes from IdGenerator keep the two PendingIntents distinct.
    case 11: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
        {
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = this.playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY", 
            null, this, AudioService.class);
          playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX", 
            Radio97148_PlaylistManager.getPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
          }
          Intent loadIntent = Radio97148_PlaylistManager.createLoadIntent(this, "Radio97148_playlist.json");
          playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT", 
            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          // Without a PendingIntent the download is not started.
          if (playPendingIntent == null)
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            break;
          }
          // The bound cache service takes the request directly; otherwise a DOWNLOAD intent starts
          // the service.
          if (this.audioCacheService != null)
          {
            this.audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
          }
          else
          {
            Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", 
              null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", playPendingIntent);
            startService(downloadIntent);
          }
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      break;
    // Download only, with autoplay off; live streams and items that are not downloadable are
    // skipped.
    case 12: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
        {
          if (this.audioCacheService == null)
          {
            Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", 
              null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
          else
          {
            this.audioCacheService.downloadFile(audioItem.uri);
          }
        }
      }
      break;
    // Cancelling needs the bound cache service.
    case 13: 
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null) {
          this.audioCacheService.cancelDownload(audioItem.uri);
        }
      }
      break;
    // Both groups play the row.
    case 14: 
    case 15: 
      playTrackAt(itemId);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop act only when the row is the current track of the service's same playlist.
    case 16: 
      if ((this.audioService != null) && (this.playlist != null) && 
        (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && 
        (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // If the row is the one playing, playback stops first; either way its cache order is set to 0
    // when the cache service is bound, and the list redraws if anything changed.
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean changed = false;
        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          this.audioService.stopPlayback();
          if (this.audioCacheService != null) {
            this.audioCacheService.setItemOrder(this.playlist.getUri(itemId), 0);
          }
          changed = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setItemOrder(this.playlist.getUri(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Deletes the cached file through the bound service or a DELETE intent.
    case 19: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          if (this.audioCacheService == null)
          {
            Intent deleteIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE", 
              null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
          }
          else
          {
            this.audioCacheService.deleteCached(audioItem.uri);
          }
        }
      }
      break;
    default: 
      return super.onContextItemSelected(item);
    }
    return true;
  }
  
  /**
   * Request code 50 comes back from the write-settings screen. If writing is now allowed and a
   * request is pending, the sound flow resumes; otherwise the request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
    case 50: 
      if (canWriteSystemSettings())
      {
        if ((this.pendingPermissionRequest != -1) && (this.pendingTrackIndex != -1)) {
          setAsSoundWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Request codes are the request types. A granted first result sets the sound for the pending
   * track; an empty result array, as on a cancelled request, sets nothing. The pending request is
   * cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setTrackAsSound(this.pendingTrackIndex, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setTrackAsSound(this.pendingTrackIndex, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setTrackAsSound(this.pendingTrackIndex, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingPermissionRequest = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * A swatch of -1 is skipped, leaving the controls bar background as it was; the tints are
   * reapplied either way.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int defaultTitleColor)
  {
    if (swatchColor != -1)
    {
      this.toolbarColor = swatchColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(defaultTitleColor);
  }
  
  /**
   * Derives contentColor and highlightColor and tints the controls. -1 asks for the toolbar
   * theme's text color; if the theme attribute is missing, contentColor keeps its previous value.
   * SRC_IN recolors each icon's shape with contentColor.
   */
  private void applyToolbarColors(int defaultTitleColor)
  {
    if (defaultTitleColor == -1)
    {
      int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        defaultTitleColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, themeId));
        this.contentColor = defaultTitleColor;
      }
    }
    else
    {
      this.contentColor = defaultTitleColor;
    }
    this.highlightColor = this.contentColor;
    int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      this.highlightColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, themeId), 
        this.contentColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.contentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.contentColor, 
        PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.contentColor);
    }
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(this.contentColor);
    }
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(this.contentColor, 
        PorterDuff.Mode.SRC_IN);
    }
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio97148_activity_title);
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, 
      (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Expands the refresh item's action view as a busy indicator, or defers that until the menu
   * exists.
   */
  private void showRefreshAction()
  {
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressWhenReady = false;
    }
    else
    {
      this.startProgressWhenReady = true;
    }
  }
  
  /**
   * Collapses the busy indicator and drops any deferred request.
   */
  private void hideRefreshAction()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenReady = false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  /**
   * True when the service holds the same playlist, whether playing, paused or stopped.
   */
  private boolean isCurrentPlaylistPlaying()
  {
    return (this.audioService != null) && (this.playlist != null) && 
      (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }
  
  /**
   * Managed dialogs are created once per id and prepared before each show, so content is filled in
   * onPrepareDialog. Dialog 2 shows track info; dialog 3 is the progress dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
    case 2: 
      LayoutInflater inflater = LayoutInflater.from(this);
      this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            Radio97148.this.showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Radio97148.this.showingTrackInfo = false;
          }
        }).create();
      break;
    case 3: 
      ProgressDialog progressDialog = 
        new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(
        getString(R.string.getting_track_info));
      
      progressDialog.setIndeterminate(true);
      
      progressDialog
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            // Cancelling the progress dialog stops the fetch and removes the dialog so the next
            // request builds it anew.
            if (Radio97148.this.infoTask != null)
            {
              Radio97148.this.infoTask.cancel(true);
              Radio97148.this.infoTask = null;
              Radio97148.this.pendingTrackInfoItem = null;
              Radio97148.this.removeDialog(3);
            }
          }
        });
      break;
    default: 
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }
  
  /**
   * For dialog 2 each section is filled, or its heading, divider and text are hidden (8 is GONE)
   * when the value is null or empty.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty title shows track_has_no_title.
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : 
            getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(0);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistText != null) {
            artistText.setVisibility(8);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(0);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(8);
          }
          if (albumLine != null) {
            albumLine.setVisibility(8);
          }
          if (albumText != null) {
            albumText.setVisibility(8);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(0);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(8);
          }
          if (yearLine != null) {
            yearLine.setVisibility(8);
          }
          if (yearText != null) {
            yearText.setVisibility(8);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(8);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(8);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(8);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(0);
            // The scroll offset is applied in a post so it lands after layout; only this
            // description branch restores it.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Radio97148.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(8);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(8);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(8);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Dialog 3 starts the fetch for the pending item. Streams use StreamInfoTask2, assets use
      // AssetInfoTask, and other URLs use StreamInfoTask. When no item is pending, the progress
      // dialog is removed and an error toast shown.
      final AudioItem item = this.pendingTrackInfoItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // A live stream whose URI is null or equals lastBadHtml shows empty info without
          // fetching.
          if (hasChangedFromLast(item.uri))
          {
            this.pendingTrackInfoItem = item;
            StreamInfoTask2 streamTask = new StreamInfoTask2(new TrackInfoLoadListener(this, item));
            this.infoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfoDialog(item, TrackInfo.empty());
          return;
        }
        this.pendingTrackInfoItem = item;
        MetadataCallback tagListener = new TrackMetadataCallback(this, item);
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(tagListener);
          this.infoTask = assetTask;
          try
          {
            String fileName = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Asset path is folder/uri when the playlist has a non-empty folder. Example: folder
            // music and uri a.mp3 give music/a.mp3.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
            // openFd throws IOException for a missing or compressed asset; the catch then clears
            // the fetch state and posts ShowTrackInfoRunnable for the item.
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
          }
          catch (IOException e)
          {
            e.printStackTrace();
            this.infoTask = null;
            this.pendingTrackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new ShowTrackInfoRunnable(this, item));
            }
          }
          return;
        }
        // Any other URL is read by StreamInfoTask.
        StreamInfoTask urlTask = new StreamInfoTask(tagListener);
        this.infoTask = urlTask;
        urlTask.execute(new String[] { item.uri });
        return;
      }
      if (this.handler != null) {
        this.handler.post(new TrackInfoErrorRunnable(this));
      }
    }
  }
  
  /**
   * Background pass that reconciles each playlist entry's cache record with files on disk and with
   * the service's playback, returning whether anything changed so onPostExecute can redraw. It
   * reads the activity's fields from the worker thread and stops early when cancelled.
   */
  final class MetadataLoader
    extends AsyncTask<Void, Void, Boolean>
  {
    Radio97148 activity;
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final Boolean doInBackground(Void... args)
    {
      boolean changed = false;
      // Needs both a playlist and the cache service; otherwise nothing changes.
      if ((this.activity.playlist == null) || (this.activity.audioCacheService == null))
      {
        if (this.activity.playlist != null)
        {
          AudioCacheService cacheService = this.activity.audioCacheService;
        }
        return Boolean.valueOf(false);
      }
      // Cache and auto-download settings are read once per pass.
      boolean showCacheButton = NetworkState.isCacheEnabled();
      boolean autodownload = NetworkState.isDownloadAllowed();
      if (this.activity.audioService != null)
      {
        // When the service plays another list, audioPlaying is false, so the checks below mark no
        // row as current.
        boolean audioPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
        AudioItem audioItem = audioPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
        
        int count = this.activity.playlist.size();
        for (int i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem item = this.activity.playlist.getItem(i);
          if (item != null)
          {
            String url = item.uri;
            boolean playing = item.isSameAs(audioItem);
            if (this.activity.audioCacheService.containsItem(url))
            {
              CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
              // A kept entry loses its keep flag when caching is off or its file is gone.
              if (cacheItem.keep)
              {
                if (!((showCacheButton) && (this.activity.cacheFileExists(cacheItem.fileName))))
                {
                  this.activity.audioCacheService.setItemKeep(url, false);
                  
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                if ((showCacheButton) && (this.activity.cacheFileExists(cacheItem.fileName))) {
                  this.activity.audioCacheService.setItemKeep(url, true);
                } else {
                  this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              CacheItem.CacheState cacheState = cacheItem.state;
              // Queued entries start downloading when downloads are allowed and the item is
              // downloadable and not live.
              if ((autodownload) && (cacheState == CacheItem.CacheState.QUEUED))
              {
                if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                  this.activity.audioCacheService.downloadFile(item.uri);
                }
              }
              else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!audioPlaying) || (!playing)))
              {
                this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                
                changed = true;
              }
            }
            // The current track's entry gets STREAMING, PLAYING or PAUSED to match the service; a
            // stopped service leaves it unchanged.
            if ((audioPlaying) && (playing))
            {
              if (this.activity.audioService.isPlaying())
              {
                if (this.activity.audioService.isStreaming()) {
                  this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                } else {
                  this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                }
                changed = true;
              }
              else if (this.activity.audioService.isPaused())
              {
                this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        // Without a service only keep flags and downloaded states are reconciled.
        int count = this.activity.playlist.size();
        for (int i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem item = this.activity.playlist.getItem(i);
          if (item != null)
          {
            String url = item.uri;
            if (this.activity.audioCacheService.containsItem(url))
            {
              CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
              if (cacheItem.keep)
              {
                if (!((showCacheButton) && (this.activity.cacheFileExists(cacheItem.fileName))))
                {
                  this.activity.audioCacheService.setItemKeep(url, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                if ((showCacheButton) && (this.activity.cacheFileExists(cacheItem.fileName))) {
                  this.activity.audioCacheService.setItemKeep(url, true);
                } else {
                  this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(changed);
    }
    
    /**
     * The parameter is the changed flag; the list redraws only when something changed and the pass
     * was not cancelled.
     */
    @Override
    protected final void onPostExecute(Boolean isRebind)
    {
      if ((!isCancelled()) && (isRebind.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
