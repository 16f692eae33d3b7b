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
 * The activity is its own click listener for the control buttons and serves as both item-click and
 * context-menu listener for the playlist adapter, so taps come back to onItemClick and long
 * presses to onCreateItemContextMenu.
 */
public class Radio98291 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    private static boolean firstStart = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the station has not been looked up yet; onCreate fills it from StationNames, and
     * the share actions use it for the station-name fallback text.
     */
    int stationId = -1;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the pending sound request (1 ringtone, 2 notification, 3 alarm) while a permission
     * screen or dialog is open; -1 means no request is waiting, and every path that finishes or
     * refuses the request resets it.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position that goes with permissionRequestCode; both are set together and reset
     * together to -1.
     */
    private int pendingItemIndex = -1;
    protected RecyclerView recyclerView;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode =
        PlayerType.STREAM;
    /**
     * Background color of the controls bar, taken from the toolbar swatch when its body color is
     * not -1.
     */
    private int controlsColor;
    /**
     * One Toast reused by showToast, so a quick run of shuffle or repeat taps replaces the shown
     * text instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting color only; applyToolbarColors overwrites it from the theme or from the swatch
     * title color.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * audioBound becomes true only once onServiceConnected runs; audioBinding is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending. onStop clears both.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Null until the audio connection delivers the service, and set back to null in onDestroy,
     * which is why nearly every use is null-checked.
     */
    private AudioService audioService;
    /**
     * These views are looked up lazily on first use; onStop nulls trackTitleView and seekBar so
     * the next use looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Set when the cache connection completes; cacheBound takes the return value of bindService in
     * onStart and is cleared on unbind or disconnect.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The refresh menu item, kept only when refreshNeeded is true; null before the menu is created
     * or when the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when refresh progress was requested before the menu existed, so onCreateOptionsMenu can
     * show it later; kept in instance state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh menu item is kept; set true for expandable playlists.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * None of these four flags is assigned anywhere else in this class, so with these starting
     * values the context menu offers only the share entry, plus track info when the item exists.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item is forced into the toolbar with its icon; when false it is removed
     * from the menu.
     */
    private boolean shareActionShown = true;
    /**
     * autoPlayFirst asks for track 0 to start on first creation; autoPlayTrack holds a requested
     * index from the launching intent, with -1 meaning none. Whichever of the service connection
     * or refreshPlaylistView sees both playlist and service first uses them and clears them.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * Flipped on each blink tick; it decides whether the next tick shows or hides the current-time
     * view.
     */
    private boolean blinkVisible = false;
    /**
     * Set true when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean configChanging;
    private CacheLoader cacheLoader;
    /**
     * Started anew on each cache service connection and cancelled in onStop.
     */
    private Radio98291.CacheSyncTask cacheTask;
    /**
     * Built when the activity is constructed, so runnables posted to it run on that thread; task
     * callbacks use it to swap dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation at creation time.
     */
    private int lastRotation = -1;

    //---------------------------------------------------------
    // Audio Service Connection
    //---------------------------------------------------------
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // On connection the service's list is adopted or seeded, then any pending auto-play
        // request is carried out.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service; get() can yield null, so the code
            // below checks audioService before each use.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            audioBound = true;
            updateNowPlaying();

            // If the service is already paused on this playlist, the time display resumes blinking
            // to show the paused state.
            if((audioService != null) &&
                isPlaylistActive() &&
                (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startBlink();
            }

            if((playlist != null) && (audioService != null))
            {
                Playlist serviceList = audioService.getPlaylist();

                // The service has no list yet: it receives this playlist with auto-play turned
                // off, so it does not start on its own.
                if((serviceList == null) || (serviceList.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When both describe the same playlist, the service's instance replaces the
                    // local one so the current index and playback state shown in the list match
                    // what is actually playing; the adapter is pointed at that instance too.
                    if(playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Auto-play may start only when the service is stopped, or when it is paused on a
                // different playlist. Example: reopening the screen while this same list is paused
                // gives false, so playback is not restarted over the user's pause.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));

                // An explicit track index from the launch intent wins over autoPlayFirst. Both
                // flags are cleared even when canAutoPlay is false, so a later reconnect cannot
                // start playback unexpectedly.
                if(autoPlayTrack >= 0)
                {
                    if(canAutoPlay)
                    {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if(autoPlayFirst)
                {
                    if(canAutoPlay)
                    {
                        playTrackAt(0);
                    }

                    autoPlayFirst = false;
                }
            }
        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
        }
    };

    //---------------------------------------------------------
    // Audio Cache Service Connection
    //---------------------------------------------------------
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Same binder pattern as the audio connection: the service is pulled from the binder's
            // reference.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is set before the activity-specific file name is passed to
            // mergeAndDelete. The cache sync then starts.
            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.mergeAndDelete("Radio98291_cache.dat");
            // A fresh sync task is created per connection; its activity field must be set before
            // execute because doInBackground reads the playlist and both services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio98291.this;
            cacheTask.execute();
        }

        // Losing the cache service also drops the cache loader.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    //---------------------------------------------------------
    // Audio Service Receiver
    //---------------------------------------------------------
    private AudioServiceReceiver audioReceiver;
    /**
     * Listens for local broadcasts from the audio service. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so another list's playback never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!isPlaylistActive())
            {
                return;
            }

            // A state change updates the controls for the new state and then redraws the list,
            // because each row shows its own track state.
            if("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant. A missing extra
                // throws NullPointerException and an unknown name throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch(state)
                {
                    // Stopped: progress goes back to 0:00, the play button returns and blinking
                    // stops. The title is cleared unless it is still null or still shows the "no
                    // track" text.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayButtons(false);
                        showCurrentTime();

                        if((statusText == null)
                            || statusText.equals(getString(R.string.no_track)))
                        {
                            // Keep "not started" status
                        }
                        else
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Playing: the title and time are refreshed from the service, the pause button
                    // is shown and the time is forced visible.
                    case Playing:
                    {
                        updateNowPlaying();
                        updatePlayButtons(true);
                        showCurrentTime();
                        break;
                    }

                    // Paused: the play button returns and the time starts blinking.
                    case Paused:
                    {
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    }

                    // Preparing: the service's now-playing text becomes the title, pause is shown
                    // and position is reset to 0 so the old track's time does not linger.
                    case Preparing:
                    {
                        if(audioService != null)
                        {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }

                        updatePlayButtons(true);
                        showCurrentTime();

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                RecyclerView.Adapter theAdapter = recyclerView.getAdapter();

                if(theAdapter != null)
                {   // Track state may have changed; re-draw the whole list.
                    theAdapter.notifyDataSetChanged();
                }
            }
            else if("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int position;
                    position = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    int position;
                    position = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");

                // An empty or missing title shows the "no track" text. A real title is blanked
                // instead when the player is stopped and the status shows something other than "no
                // track".
                if((trackTitle == null) || (trackTitle.length() == 0))
                {
                    trackTitle = getString(R.string.no_track);
                }
                else if((audioService != null) &&
                   (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                   (statusText != null) &&
                   !statusText.equals(getString(R.string.no_track)))
                {   // Player is stopped and a status other than "not started" is shown: clear it.
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
            }
            else if("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action))
            {
                // A missing error message leaves the current title unchanged.
                String trackTitle = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");

                if(trackTitle != null)
                {
                    setTrackTitle(trackTitle);
                }
            }
        }
    }

    //---------------------------------------------------------
    // Ringtone Receiver
    //---------------------------------------------------------
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; both
     * branches leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    //---------------------------------------------------------
    // Playlist Manager Receiver
    //---------------------------------------------------------
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Handles the playlist manager's replies to the load, expand and save requests sent by this
     * activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean force;
            Playlist selectedPlaylist;

            if("com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // force is worked out before the playlist field is replaced. It is true when the
                // service has no list or holds the list that was shown until now, so the service
                // switches to the new list only if it was idle or on this screen's list.
                force = (audioService != null)&&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                // Enum valueOf throws IllegalArgumentException if the stored REPEAT_MODE name does
                // not match a Playlist.RepeatMode constant.
                String repeatName = getAudioPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeat = (repeatName != null) ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Radio98291.this.getPlaybackOrder();
                // The loaded list comes through the manager's static current playlist, not through
                // the intent. Repeat comes from the saved REPEAT_MODE (OFF if none), and shuffle
                // comes from getPlaybackOrder.
                selectedPlaylist = Radio98291_PlaylistManager.getCurrentPlaylist();

                if(selectedPlaylist != null)
                {
                    // The order matters: the service's current index is carried into the new list
                    // by applyPlaylist before the adapter shows it, and then the merged list is
                    // written back to storage.
                    playlist = selectedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    // Hands the list straight to the service as well, so the service and the
                    // screen share one instance.
                    if(force)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // As on connection, a paused service on this list makes the time blink.
                    if((audioService != null) &&
                       isPlaylistActive() &&
                       (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlink();
                    }
                }
            }
            else if("com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {   // Playlist doesn't exist or failed to load: expand it.
                expandPlaylist();
            }
            else if("com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED except that no save is sent, since the expand
                // request already asks the manager to save afterwards.
                force = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                String repeatName = getAudioPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeat = (repeatName != null) ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Radio98291.this.getPlaybackOrder();
                selectedPlaylist = Radio98291_PlaylistManager.getCurrentPlaylist();

                if(selectedPlaylist != null)
                {
                    playlist = selectedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylist(playlist);
                    refreshPlaylistView();

                    if(force)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh progress is hidden whether or not a playlist was produced.
                hideRefreshAction();
            }
            else if("com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS names a PlaylistStatus constant; only an ERROR_EXPANDING status does
                // anything, which is to hide the refresh progress so it does not spin forever.
                String statusString = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");

                if(statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch(status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    //---------------------------------------------------------
    // Audio Cache Service Receiver
    //---------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    //---------------------------------------------------------
    // Playlist status text on top of the Now Playing controls
    //---------------------------------------------------------
    private String statusText;

    //---------------------------------------------------------
    // Info dialog support
    //---------------------------------------------------------
    private View trackInfoView;
    /**
     * Linear layout for the list; saveListPosition and restoreListPosition read and scroll it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical scroll offset of the track info dialog's scroll view; saved in instance state and
     * applied again when the description is shown.
     */
    int scrollY;
    /**
     * Track info fields filled by fillTrackInfo, saved in instance state and read by
     * onPrepareDialog. Several methods declare a local named trackTitle that hides this field
     * inside them.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True while the track info dialog is open; both dialog buttons and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched for the progress dialog; cleared when the result is
     * shown, on cancel, on asset failure and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running details task, kept so cancel and onDestroy can stop it.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * A URI remembered under the LastBad7Html state key; isNewBadHtml treats a URI equal to it as
     * already known.
     */
    volatile String lastBadHtml;
    /**
     * Polls the service once a second while it plays and writes the position to the seek bar and
     * the time text; it stops reposting itself once playback stops.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService == null)
            {
                return;
            }

            if(seekBar != null)
            {
                int position = audioService.getPosition();

                // A position of -1 from the service is shown as 0:00 instead of formatted.
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if(audioService.isPlaying())
                {   // Update seekbar progress and time again in a second while playing.
                    // Reposted on a view so it runs on the UI thread; the loop stops by simply not
                    // reposting once isPlaying is false.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                int position = audioService.getPosition();

                if(position != -1)
                {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTime("0:00");
                }

                if(audioService.isPlaying())
                {   // Update the time again in a second while playing.
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    //---------------------------------------------------------
    // Blinking current time while paused
    //---------------------------------------------------------
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable()
    {
        // Each tick flips the current-time view between visible and invisible; showCurrentTime
        // stops the timer and forces the view visible again.
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                if(blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    //---------------------------------------------------------
    // onCreate()
    //---------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class has to run first; the layout lookups below rely on the content view it
        // installs.
        super.onCreate(savedInstanceState);

        // One local broadcast manager registers and unregisters all three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio98291_activity_title);
        // The controls stub is replaced by the radio controls layout. NO_ID keeps the ids from the
        // inflated layout, which the lookups for play, pause and stop depend on.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if(stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if(inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been looked up; each is null-checked because the inflated
        // controls might not include all of them.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The list view is not null-checked, so the layout must contain R.id.recycler or the
        // following calls throw.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(stationId == -1)
        {
            stationId = StationNames.getStationId(this);
        }

        boolean trackInfoPending = false;

        // On re-creation the track info state is restored. trackInfoPending is true when the info
        // dialog was open or a details fetch was under way; it sets the playlist load age below.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if(pendingItem != null)
            {
                trackInfoPending = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved status line straight back into the title view.
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack defaults to -1, meaning none; fromNotification marks a launch from the
        // playback notification.
        Intent intent = getIntent();
        boolean fromNotification = false;

        if(intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch that did not come from the notification auto-plays the first track;
        // re-creation after rotation has saved state and so gives false.
        autoPlayFirst = ((savedInstanceState == null) && !fromNotification);

        // While the manager is already loading or expanding, no second request is sent; the
        // expandable flags are worked out only on a fresh start, since re-creation restored them
        // from state.
        if(Radio98291_PlaylistManager.isLoadingOrExpanding(this))
        {
            if(savedInstanceState == null)
            {
                playlistExpandable = refreshNeeded = Playlist.isExpandable(this,
                        R.array.Radio98291_track_types,
                        R.array.Radio98291_track_files);
            }

            if(Radio98291_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio98291_track_types,
                    R.array.Radio98291_track_files);

            // Expandable lists are loaded from storage with a maximum age of 86400000 ms (24 × 60
            // × 60 × 1000, one day), or 0 when the info dialog is open or pending.
            if(playlistExpandable)
            {
                refreshNeeded = true;
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            }
            else
            {   // Build the playlist from the static resource arrays.
                // Non-expandable lists are built at once from the resource arrays with the saved
                // or default shuffle order and repeat off; the class name becomes the list id.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio98291/radio_playlist_468308_504518_98291";
                playlistExpander = playlistExpander
                    .fromResources(this,
                        R.array.Radio98291_track_files,
                        R.array.Radio98291_track_titles,
                        R.array.Radio98291_track_descriptions,
                        R.array.Radio98291_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaybackOrder();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = (getClass().getName());
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        }

        // Make the volume keys change the music stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner ad is loaded into the content ad layout.
        AdHelper.loadAd
            (this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display;
        WindowManager wm;

        wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The current display rotation is recorded.
        display = wm.getDefaultDisplay();

        if(display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme's color.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu topMenu)
    {
        // Two items depend on state: share is forced into the toolbar or removed, and refresh
        // stays only for expandable playlists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, topMenu);

        MenuItem theShareItem;

        if(shareActionShown)
        {
            theShareItem = topMenu.findItem(R.id.share);

            if(theShareItem != null)
            {
                theShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(theShareItem != null)
                {
                    theShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    theShareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            topMenu.removeItem(R.id.share);
        }

        // If expansion began before the menu existed, progressWhenReady was set and the progress
        // is shown now that the item exists.
        if(refreshNeeded)
        {   // Save a reference so the refresh progress can be shown when needed.
            refreshItem = topMenu.findItem(R.id.refresh);

            if(progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            topMenu.removeItem(R.id.refresh);
        }

        // The base class takes the inflater and the menu for its own items.
        return super.onCreateOptionsMenu(inflater, topMenu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Share text comes from the service when it has a track: the now-playing text
            // formatted with listening_to, followed by the item's URI when shareable. Example:
            // "Song" with URI u gives the listening_to text for "Song", a space, then u. With no
            // service track it comes from the playlist's current item through describeTrack; an
            // empty result falls back to the station name.
            case R.id.share:
            {
                String trackTitle = "";

                if((audioService != null) &&
                    audioService.hasTrack())
                {
                    trackTitle = audioService.getNowPlayingText();

                    if((trackTitle != null) &&
                        (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    }
                    else
                    {
                        trackTitle = "";
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if(audioItem != null)
                    {
                        if(audioItem.hasShareableUri())
                        {
                            if(trackTitle.length() > 0)
                            {
                                trackTitle += " ";
                            }

                            trackTitle += audioItem.uri;
                        }
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem audioItem = playlist.getCurrentItem();

                    trackTitle = describeTrack(audioItem);
                }

                if(trackTitle.length() == 0)
                {   // No current track, use "Listening to ..." for the current station.
                    String stationName = StationNames.getName(this, stationId);
                    trackTitle = getString(R.string.listening_to, stationName);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                handled = true;
                break;
            }

            // This action shows only the "no current track" toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The scroll position is saved before expansion so the rebuilt list can scroll back to
            // it.
            case R.id.refresh:
            {   // Save the current scroll position.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Stop is sent as a service command intent rather than a direct call.
            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            // The two shuffle cases leave handled false, so the item is also passed on to the
            // superclass.
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }

            // The repeat cases count as handled only when a playlist exists; without one the item
            // goes to the superclass.
            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            }

            default:
            {
                break;
            }
        }

        if(!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

//---------------------------------------------------------
// onClick()
//---------------------------------------------------------
    @Override
    public void onClick(View view)
    {
        // Play, pause and stop are sent to the service as command intents; previous and next go to
        // the service only when it is playing this list, and otherwise just move the local
        // selection.
        if(view == null)
        {
            return;
        }

        int id = view.getId();

        if(id == R.id.play)
        {
            // The service is given this playlist first so TRACK_INDEX refers to this list; without
            // a playlist index 0 is sent.
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.prev)
        {
            // With no active service list, previous and next only move the highlighted track and
            // redraw; nothing plays.
            if(isPlaylistActive())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next)
        {
            if(isPlaylistActive())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a toast.
            if(getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; OFF is assumed when there is no
            // playlist.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch(repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

//---------------------------------------------------------
// onResume()
//---------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called as the activity is kept across a configuration change; the flag is cleared again
        // in onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used by requestWriteSettingsPermission. If write access was
        // granted and a sound request is still pending, setSystemSound continues to the storage
        // permission step; otherwise the pending request is dropped.
        if(requestCode == 50)
        {   // Returning from the write settings screen.
            if(canWriteSettings())
            {
                if((permissionRequestCode != -1) && (pendingItemIndex != -1))
                {
                    setSystemSound(permissionRequestCode, pendingItemIndex);
                }
            }
            else
            {   // Not granted
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list scroll position is saved whenever the screen leaves the foreground.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDestroy()
    {
        // A details fetch still running is cancelled, and the service reference is dropped so no
        // later callback uses it.
        if(pendingInfoTask != null)
        {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When an expandable list comes back to the foreground it is refreshed: EXPANDED status
        // leads to another expansion, and SAVED status to a reload with the one-day maximum age.
        if(playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus lastStatus = Radio98291_PlaylistManager.getStatus(this);

            if(lastStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(lastStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Every key written here is read back in onCreate; pendingItem is written only when a
        // fetch is in progress.
        super.onSaveInstanceState(outState);

        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the info dialog is shown; otherwise
        // TrackInfoScrollY is not written and onCreate falls back to 0.
        if(showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

//---------------------------------------------------------
// onStart()
//---------------------------------------------------------
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is re-read on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // The service is bound with its START action and player type 3. audioBinding blocks a
        // second bind until onStop resets it.
        if(!audioBound && !audioBinding)
        {   // Bind to the audio service.
            audioBinding = true;
            Intent serviceIntent = new Intent(
                "com.galravik.usaclassicrockradio.audio.action.START", null,
                this, AudioService.class);
            serviceIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE",
                3);

            bindService(serviceIntent,
                audioConnection,
                Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the audio service and unbound in onStop.
        if(!cacheBound)
        {
            // bindService returns whether binding started, which then counts as bound; onStop
            // unbinds only in that case.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so one registration exists per start/stop cycle.
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if(audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects audioService is null and this does nothing; the connection
        // callback runs it again.
        updateNowPlaying();
    }

//---------------------------------------------------------
// onStop()
//---------------------------------------------------------
    @Override
    public void onStop()
    {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving or expanding
        // them.
        if(playlistExpandable)
        {
            if(!Radio98291_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // The cache sync is cancelled before the cache service it reads is unbound.
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if(audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next lookups find the current layout.
        trackTitleView = null;
        seekBar = null;

        // The refresh progress is hidden so it is not left spinning.
        hideRefreshAction();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog theDialog;
        ProgressDialog progressDialog;

        // The dialogs use the legacy managed-dialog API: id 2 is the track info dialog and id 3 is
        // the "getting track info" progress dialog. Each is built once and reused until
        // removeDialog.
        switch (id)
        {
            case 2:
            {   // Track info dialog.
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                theDialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case 3:
            {   // "Getting track info" progress dialog.
                progressDialog = new ProgressDialog(this);
                theDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
                // request builds and prepares it afresh.
                progressDialog.setOnCancelListener
            (new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                }
            );
                break;
            }

            default:
            {
                theDialog = super.onCreateDialog(id);
                break;
            }
        }

        return theDialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // onPrepareDialog runs on every showDialog, so dialog contents are refreshed here rather
        // than in onCreateDialog.
        super.onPrepareDialog(id, dialog);

        if(id == 2)
        {   // Track info dialog.
            // Each optional section (artist, album, year, server details, description) is hidden
            // with its heading and divider when its text is null or empty. Because fillTrackInfo
            // sets artist, album and year to empty strings, only the server details and
            // description can show after it runs.
            if((showingTrackInfo) && (trackInfoView != null))
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if(titleText != null)
                {
                    // An empty title falls back to the "track has no title" text.
                    if((trackTitle != null) && (trackTitle.length() > 0))
                    {
                        titleText.setText(trackTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if((trackArtist == null) || (trackArtist.length() == 0))
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if((trackAlbum == null) || (trackAlbum.length() == 0))
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if((trackYear == null) || (trackYear.length() == 0))
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if((trackShoutcast == null) || (trackShoutcast.length() == 0))
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if((trackDescription == null) || (trackDescription.length() == 0))
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the description has
                        // its height; it is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if(scrollView != null)
                        {   // Restore the saved scroll position.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {   // "Getting..." progress dialog.
            // Showing dialog 3 starts the details fetch for pendingItem; the result reaches
            // showTrackInfo, which swaps in dialog 2.
            final AudioItem audioItem = pendingItem;

            if(audioItem != null)
            {
                if(audioItem.type.isLiveStream())
                {   // Internet radio stream.
                    // Live streams are queried with StreamInfoTask2 on their URI unless the URI
                    // equals lastBadHtml.
                    if(isNewBadHtml(audioItem.uri))
                    {   // Read the stream's server info in the background.
                        final AudioItem audioItemCopy = audioItem;
                        pendingItem = audioItem;

                        // The task is kept in pendingInfoTask so cancel and onDestroy can stop it.
                        StreamInfoTask2 infoAsync = new StreamInfoTask2(new Radio98291$15(this, audioItemCopy));
                        pendingInfoTask = infoAsync;
                        infoAsync.execute(new String[]{audioItem.uri});
                    }
                    else
                    {   // Known bad source: show the track info dialog without server info.
                        showTrackInfo(audioItem, TrackInfo.empty());
                    }
                }
                else
                {
                    // Non-stream items are read with a metadata task: assets through an asset file
                    // descriptor, everything else through its URI.
                    final AudioItem audioItemCopy = audioItem;
                    this.pendingItem = audioItemCopy;

                    // For files and assets the tags fill artist, album and year; without tags the
                    // dialog shows the item's title and description only.
                    MetadataCallback trackInfoCallback = new Radio98291$16(this, audioItemCopy);

                    if(audioItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        pendingInfoTask = assetInfoTask;

                        try
                        {
                            // The asset path is the playlist folder joined to the item URI when
                            // the folder is set. Example: folder "music" and file "a.mp3" give
                            // "music/a.mp3"; a null or empty folder uses "a.mp3" as is.
                            String assetFilename = audioItem.uri;
                            String assetPathPrefix = (playlist != null) ? playlist.folder : null;
                            String assetPath = assetFilename;

                            if((assetPathPrefix != null) &&
                                !"".equals(assetPathPrefix))
                            {
                                assetPath =
                                    assetPathPrefix +
                                    "/" + assetFilename;
                            }

                            // openFd throws IOException when the asset cannot be opened, which
                            // leads to the fallback below.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch(IOException exc)
                        {
                            exc.printStackTrace();
                            // If the asset cannot be opened, the pending task and item are
                            // cleared. The dialog then opens with the item's title and
                            // description only.
                            pendingInfoTask = null;
                            pendingItem = null;

                            if(uiHandler != null)
                            {
                                uiHandler.post(new Radio98291$17(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        // Other items are read from their URI by StreamInfoTask.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                        pendingInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else
            {
                if(uiHandler != null)
                {
                    // With no pending item, the progress dialog is removed in a posted call, after
                    // the current show call has finished, and an error toast is shown.
                    uiHandler.post(new Radio98291$18(this));
                }
            }
        }
    }

//---------------------------------------------------------
// loadPlaylist()
//---------------------------------------------------------
    private void loadPlaylist(long maxAge)
    {
        // Sends a LOAD command to the playlist manager service with the storage file name and
        // maximum age; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
        // replies.
        Intent serviceIntent = new Intent("com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.action.LOAD", null,
            this, Radio98291_PlaylistManager.class);
        serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
            "Radio98291_playlist.json");
        serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

//---------------------------------------------------------
// savePlaylist()
//---------------------------------------------------------
    private void savePlaylist()
    {
        // The intent carries only the file name, so the list to save is handed over first through
        // the manager's static current playlist.
        Intent serviceIntent = new Intent("com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.action.SAVE", null,
            this, Radio98291_PlaylistManager.class);
        serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
            "Radio98291_playlist.json");
        Radio98291_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

//---------------------------------------------------------
// expandPlaylist()
//---------------------------------------------------------
    private void expandPlaylist()
    {
        // Start the playlist building in a background service.
        Intent serviceIntent = new Intent(
            "com.galravik.usaclassicrockradio.Radio98291.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio98291_PlaylistManager.class);
        // A list is built from the same path and modes as onCreate but without the resource arrays
        // and set as the manager's current playlist; the resource ids travel in the intent
        // instead.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.path = "Radio98291/radio_playlist_468308_504518_98291";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaybackOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();

        Playlist temporaryPlaylist = playlistExpander.build();
        Radio98291_PlaylistManager.setCurrentPlaylist(temporaryPlaylist);
        serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio98291_track_files);
        serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio98291_track_titles);
        serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio98291_track_descriptions);
        serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio98291_track_types);
        serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
            "Radio98291_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save again.
        serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // Shows refresh progress, or defers it until the menu exists.
        showRefreshAction();
    }

    private void refreshPlaylistView()
    {
        // The adapter is created once, with this activity as click and context-menu listener, and
        // afterwards only pointed at the new list; the scroll position is then restored.
        if(recyclerView == null)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio98291));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play needs both a playlist and a connected service; without either the flags stay
        // set for the service connection to use.
        if((playlist == null)||
            (audioService == null))
        {
            return;
        }

        boolean force;

        // Same rule as on connection: play only if the service is stopped, or paused on another
        // list. Example: autoPlayTrack 2 with the service stopped plays track 2; in both branches
        // the flags are cleared afterwards.
        if(autoPlayTrack >= 0)
        {
            force = playlist.isSamePlaylist(audioService.getPlaylist());

            if(audioService.isStopped() || ((audioService.isPaused()) && !force))
            {
                playTrackAt(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else if (autoPlayFirst)
        {
            force = playlist.isSamePlaylist(audioService.getPlaylist());

            if(audioService.isStopped() || ((audioService.isPaused()) && !force))
            {
                playTrackAt(0);
            }
        }
        else
        {   // We are not autoplaying.
            // Nothing was requested, so the flags are left as they are.
            return;
        }

        autoPlayFirst = false;
    }

//---------------------------------------------------------
// getActivityTitleForAnalytics()
//---------------------------------------------------------
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title reported to analytics for this screen.
        return getString(R.string.Radio98291_activity_title);
    }

//---------------------------------------------------------
// getActivityTypeForAnalytics()
//---------------------------------------------------------
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

//---------------------------------------------------------
// isParentReachable()
//---------------------------------------------------------
    @Override
    protected boolean isParentReachable()
    {
        // The shared checker is asked whether the parent screen is reachable, passing "material".
        return parentChecker.isReachable(
            this, "material");
    }

//---------------------------------------------------------
// setContentView()
//---------------------------------------------------------
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

//---------------------------------------------------------
// getParentClassNamesArray()
//---------------------------------------------------------
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

//---------------------------------------------------------
// getAudioPrefs()
//---------------------------------------------------------
    private SharedPreferences getAudioPrefs()
    {
        // A private preferences file separate from the activity's own, holding PLAYLIST_MODE and
        // REPEAT_MODE.
        return getSharedPreferences(
            "com.galravik.usaclassicrockradio.AudioActivity",
            Context.MODE_PRIVATE);
    }

//---------------------------------------------------------
// getPlaybackOrder()
//---------------------------------------------------------
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        // A saved PLAYLIST_MODE wins; without it the order comes from the local playlist, then
        // from the service, and finally defaults to SEQUENTIAL. valueOf throws on a stored name
        // that matches no ShuffleMode constant.
        String modeName = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (modeName != null) ? Playlist.ShuffleMode.valueOf(modeName) : null;

        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

//---------------------------------------------------------
// restoreListPosition()
//---------------------------------------------------------
    private void restoreListPosition()
    {
        // Reads the activity's own preferences, where saveListPosition stores listIndex; 0 is used
        // when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

//---------------------------------------------------------
// saveListPosition()
//---------------------------------------------------------
    private void saveListPosition()
    {
        if(layoutManager == null)
        {
            return;
        }

        // Uses the first fully visible row; when none is fully visible (-1) the top position 0 is
        // saved instead.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if(listIndex == -1)
        {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if(prefsEditor != null)
            {
                prefsEditor.putInt("listIndex", listIndex);

                if(playlist != null)
                {
                    prefsEditor.putString("playerState", playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the position is stored before the activity goes
                // on pausing.
                prefsEditor.commit();
            }
        }
    }

//---------------------------------------------------------
// startBlink()
//---------------------------------------------------------
    private void startBlink()
    {
        if(blinker != null)
        {
            blinker.start();
        }
    }

//---------------------------------------------------------
// showCurrentTime()
//---------------------------------------------------------
    private void showCurrentTime()
    {
        // Stops the blinking and leaves the time visible; this does nothing until the time view
        // has been looked up.
        if((blinker == null) || (currentTimeView == null))
        {
            return;
        }

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

//---------------------------------------------------------
// isPlaylistActive()
//---------------------------------------------------------
    private boolean isPlaylistActive()
    {
        // The playlist counts as active only when the service is connected and holds a list that
        // isSamePlaylist matches with the local one.
        boolean isActive = (audioService != null)&&
            (playlist != null)&&
            playlist.isSamePlaylist(audioService.getPlaylist());
        return isActive;
    }

//---------------------------------------------------------
// applyPlaylist()
//---------------------------------------------------------
    private void applyPlaylist(Playlist inPlaylist)
    {
        // Merges an incoming list with the service's list and then gives it to the service;
        // nothing happens without both a service and an incoming list.
        if((audioService == null)||
            (inPlaylist == null))
        {
            return;
        }

        Playlist appPlaylist = audioService.getPlaylist();

        // A service with no list simply takes the incoming one.
        if(appPlaylist == null)
        {
            audioService.setPlaylist(inPlaylist);
            audioService.playerType = 3;
            return;
        }

        Playlist.prepare();
        // When the service list does not match the current local list, the incoming list is used
        // only if it is the same playlist as the service's; otherwise the service keeps its own
        // list.
        boolean mustCreateNewPlaylistFromArray = !appPlaylist.matches((Object)playlist);

        if(mustCreateNewPlaylistFromArray)
        {
            if(!appPlaylist.isSamePlaylist(inPlaylist))
            {
                return;
            }

            // Keep the service's selected track selected in the incoming list.
            int selectedIndex = appPlaylist.getCurrentIndex();

            if((selectedIndex == -1) ||
                !AudioItem.areSame(appPlaylist.getItem(selectedIndex), audioService.getCurrentItem()))
            {
                AudioItem selectedItem = audioService.getCurrentItem();

                if(selectedItem == null)
                {
                    selectedIndex = -1;
                }
                else
                {
                    selectedIndex = inPlaylist.indexOf(selectedItem);

                    if(selectedIndex == -1)
                    {
                        selectedIndex = inPlaylist.indexOfUri(selectedItem.uri);
                    }
                }
            }

            if(inPlaylist.isValidIndex(selectedIndex))
            {
                inPlaylist.setCurrentIndex(selectedIndex);
            }
        }

        // The service's playback state is copied onto the list before it is handed over, so rows
        // draw with the live state.
        inPlaylist.playbackState = audioService.getState();
        audioService.setPlaylist(inPlaylist);
        audioService.playerType = 3;
    }

//---------------------------------------------------------
// applyToolbarColors()
//---------------------------------------------------------
    private void applyToolbarColors(int toolbarColor)
    {   // Color the player controls; -1 takes the color from the toolbar theme.
        // When the argument is -1 the color comes from the toolbar theme's text color; if the
        // theme attribute does not resolve (id 0) the previous textColor stays.
        if(toolbarColor == -1)
        {
            int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

            if(themeId != 0)
            {
                toolbarColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, themeId));
                textColor = toolbarColor;
            }
        }
        else
        {
            textColor = toolbarColor;
        }

        // The accent starts equal to the text color and is replaced by the theme's accent when the
        // theme resolves.
        accentColor = textColor;
        int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

        if(themeId != 0)
        {
            accentColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, themeId), textColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN so only their shapes take the
        // color; the title and time text get the same color.
        ImageView imageButton = (ImageView)findViewById(R.id.play);

        if(imageButton != null)
        {
            imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView)findViewById(R.id.pause);

        if(imageButton != null)
        {
            imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);

        if(textView != null)
        {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if(textView != null)
        {
            textView.setTextColor(textColor);
        }

        imageButton = (ImageView)findViewById(R.id.stop);

        if(imageButton != null)
        {
            imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor)
    {
        // A body color of -1 leaves the controls background unchanged; the title color is passed
        // on, where -1 again means the theme color.
        if(bodyColor != -1)
        {
            controlsColor = bodyColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if(controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }

        applyToolbarColors(titleColor);
    }

//---------------------------------------------------------
// getEventPrefix()
//---------------------------------------------------------
    private static String getEventPrefix()
    {
        // Yields "radio_event".
        String eventPrefix =
            "Radio".toLowerCase() + "_event";
        return eventPrefix;
    }

//---------------------------------------------------------
// onBackPressed()
//---------------------------------------------------------
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

//---------------------------------------------------------
// onUserLeaveHint()
//---------------------------------------------------------
    @Override
    protected void onUserLeaveHint()
    {
    }

//---------------------------------------------------------
// onDelayedAdLoad()
//---------------------------------------------------------
    @Override
    public void onDelayedAdLoad()
    {
        // Retries the banner ad in the same layout used in onCreate.
        super.onDelayedAdLoad();
        AdHelper.loadAd(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

//---------------------------------------------------------
// isDetailActivity()
//---------------------------------------------------------
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

//---------------------------------------------------------
// isToolbarEnabled()
//---------------------------------------------------------
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

//---------------------------------------------------------
// getHandleCustomWindowColor()
//---------------------------------------------------------
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if(position < 0)
        {
            return;
        }

        playTrackAt(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        // Menu entries use the group id for the action and the item id for the row position;
        // onContextItemSelected decodes both.
        if((playlist == null)||!playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null)
        {
            String trackTitle = audioItem.title;
            contextMenu.setHeaderTitle(trackTitle);
            // Group 6 opens track info and is offered only when the row has an item.
            contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony.
        if(ringtoneAllowed && hasTelephony())
        {   // Only on devices with a phone.
            contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if(notificationAllowed)
        {
            contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if(alarmAllowed)
        {
            contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if(shareAllowed)
        {
            contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position; -1 means the item did not come from this menu and goes
        // to the superclass.
        int position = item.getItemId();

        if(position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        if(groupId == 6)
        {   // Track info.
            // Only pendingItem is set before showing dialog 3; onPrepareDialog reads it and starts
            // the fetch.
            if(playlist != null)
            {
                AudioItem trackItem = playlist.getItem(position);

                if(trackItem != null)
                {
                    pendingItem = trackItem;
                    showDialog(3);
                }
            }

            return true;
        }

        switch(groupId)
        {
            // Groups 1–3 set a ringtone, notification or alarm sound. Without permission to write
            // system settings the user is asked first, and the position is kept until the answer
            // comes back.
            case 1:
            {
                if(ringtoneAllowed)
                {
                    if(canWriteSettings())
                    {
                        setSystemSound(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }

                break;
            }

            case 2:
            {
                if(notificationAllowed)
                {
                    if(canWriteSettings())
                    {
                        setSystemSound(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }

                break;
            }

            case 3:
            {
                if(alarmAllowed)
                {
                    if(canWriteSettings())
                    {
                        setSystemSound(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }

                break;
            }

            case 4:
            {
                // Shares the row's describeTrack text, with the station-name fallback when that
                // text is empty.
                if(shareAllowed)
                {
                    Intent intent = null;

                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if(audioItem != null)
                        {
                            String trackTitle = describeTrack(audioItem);

                            if(trackTitle.length() == 0)
                            {   // Use "Listening to ..." for the current station.
                                String stationName = StationNames.getName(this, stationId);
                                trackTitle = getString(R.string.listening_to, stationName);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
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

                    if(intent != null)
                    {
                        startActivity(intent);
                    }
                }

                break;
            }

            case 11:
            {   // Cache and play.
                // Group 11 downloads a non-live, downloadable item and plays it when done. The
                // play command is wrapped in a PendingIntent with a fresh IdGenerator request
                // code, so it does not match and reuse an earlier PendingIntent.
                if(playlist == null)
                {
                    break;
                }

                AudioItem trackItem = playlist.getItem(position);

                if((trackItem == null)||
                    !trackItem.isDownloadable()||
                    trackItem.type.isLiveStream())
                {   // Live streams can't be downloaded.
                    break;
                }

                int requestCode = IdGenerator.next();
                Playlist pl = playlist;
                String trackTitle = trackItem.title;
                Intent intent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY", null,
                    this, AudioService.class);
                intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", position);
                intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);

                if(pl != null)
                {
                    intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", pl.id);
                }

                intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio98291_PlaylistManager.getActionPrefix());

                if((trackTitle!=null)&&!trackTitle.isEmpty())
                {
                    intent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", trackTitle);
                }

                // A second PendingIntent is attached that can reload this playlist from its file.
                Intent loadIntent = Radio98291_PlaylistManager.createLoadIntent(this,
                        "Radio98291_playlist.json");
                intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                if(autoplayIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                // A bound cache service is called directly; otherwise a DOWNLOAD command with
                // AUTOPLAY and the play intent is sent to start it.
                if(cacheService != null)
                {
                    cacheService.startDownload(trackItem.uri, false, true, autoplayIntent);
                }
                else
                {
                    intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", trackItem.uri);
                    intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
                    intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(intent);
                }

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }

            // Group 12 only downloads, with AUTOPLAY false, using the same checks as group 11.
            case 12:
            {   // Cache.
                if(playlist == null)
                {
                    break;
                }

                AudioItem trackItem = playlist.getItem(position);

                if((trackItem == null)||!trackItem.isDownloadable()||trackItem.type.isLiveStream())
                {   // Live streams can't be downloaded.
                    break;
                }

                if(cacheService != null)
                {
                    cacheService.downloadFile(trackItem.uri);
                }
                else
                {
                    Intent intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", trackItem.uri);
                    intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
                    startService(intent);
                }

                break;
            }

            // Cancelling a download works only through a bound cache service.
            case 13:
            {   // Cancel caching.
                if((playlist == null) || (cacheService == null))
                {
                    break;
                }

                AudioItem trackItem = playlist.getItem(position);

                if(trackItem == null)
                {
                    break;
                }

                cacheService.cancelDownload(trackItem.uri);
                break;
            }

            case 14:
            case 15:
            {   // Play.
                playTrackAt(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when this list is the service's and the row is its current
            // track; taps on other rows do nothing.
            case 16:
            {   // Pause.
                if((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case 17:
            {   // Stop.
                if((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case 18:
            {   // Reset position.
                // Group 18 stops playback when the row is the current track of the active list,
                // and through the cache service sets the row URI's order value to 0; the list is
                // redrawn whenever something changed.
                if((audioService == null)||(playlist == null))
                {
                    break;
                }

                boolean repaint = false;

                if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();

                    if(cacheService != null)
                    {
                        cacheService.setItemOrder(playlist.getUri(position), 0);
                    }

                    repaint = true;
                }
                else if(cacheService != null)
                {
                    cacheService.setItemOrder(playlist.getUri(position), 0);
                    repaint = true;
                }

                if(repaint)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            case 19:
            {   // Delete cached file.
                // Deletes the cached copy directly when the cache service is bound, or through a
                // DELETE command otherwise.
                if(playlist == null)
                {
                    break;
                }

                AudioItem trackItem = playlist.getItem(position);

                if(trackItem == null)
                {
                    break;
                }

                if(cacheService == null)
                {
                    Intent intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", trackItem.uri);
                    startService(intent);
                }
                else
                {
                    cacheService.deleteCached(trackItem.uri);
                }

                break;
            }

            // Unknown groups go to the superclass; every handled group returns true.
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

//---------------------------------------------------------
// setSystemSound()
//---------------------------------------------------------
    private void setSystemSound(int requestCode, int position)
    {
        // The request is stored first so a permission callback can resume it.
        permissionRequestCode = requestCode;
        pendingItemIndex = position;

        // Without storage permission the request stops here. The rationale dialog, or the system
        // prompt directly, takes over, and the request code (1–3) is reused as the permission
        // request code so onRequestPermissionsResult can map it back.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
           != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {   // Explain why the permission is needed before asking.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Show the system permissions dialog.
                                ActivityCompat.requestPermissions(Radio98291.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            return;
        }

        // Request codes map to sound types: 1→1 ringtone, 2→2 notification, 3→4 alarm, matching
        // getSoundTypeName.
        switch(requestCode)
        {
            case 1:
            {
                setItemAsSound(position, 1);
                break;
            }

            case 2:
            {
                setItemAsSound(position, 2);
                break;
            }

            case 3:
            {
                setItemAsSound(position, 4);
                break;
            }

            default:
            {
                break;
            }
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                     String permissions[], int[] grantResults)
    {
        // Uses the same request-to-type mapping as setSystemSound; an empty grantResults array, as
        // from an interrupted prompt, counts as denied. The pending request is always cleared
        // afterwards.
        switch (requestCode)
        {
            case 1:
            {
                if((grantResults.length > 0)&&(grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemIndex, 1);
                }

                break;
            }

            case 2:
            {
                if((grantResults.length > 0)&&(grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemIndex, 2);
                }

                break;
            }

            case 3:
            {
                if((grantResults.length > 0)&&(grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemIndex, 4);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    private boolean canWriteSettings()
    {
        // Writing settings needs explicit permission from Android M 6.0 on.
        return (android.os.Build.VERSION.SDK_INT >=
        android.os.Build.VERSION_CODES.M) ? Settings
            .System.canWrite(this) : true;
    }

    private void resetProgress()
    {
        // The seek bar is looked up if needed, then progress and time are reset to zero.
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Turns a sound type into its display name for messages: 4 alarm, 1 ringtone, 2 notification;
     * any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int soundNameResId;

        switch(type)
        {
            case 4:
            {
                soundNameResId = R.string.alarm_sound;
                break;
            }

            case 1:
            {
                soundNameResId = R.string.ringtone;
                break;
            }

            case 2:
            {
                soundNameResId = R.string.notification_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
            }
        }

        return getString(soundNameResId);
    }

    /**
     * Builds share text from an item's title, with album, artist and year in parentheses when
     * present, and its URI when shareable. Example: title "Song", album "A", year "1970", no
     * artist gives "Song (A, 1970)". An item without a title uses its URI; the result is always
     * wrapped in the listening_to format.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String titleText;
        String menuText = "";

        if((audioItem != null)&&
            ((titleText = audioItem.title) != null)&&
            (titleText.length() > 0))
        {
            String albumText = audioItem.album;
            String artistText = audioItem.artist;
            String infoText = audioItem.year;

            boolean hasAlbum = ((albumText != null)&&(albumText.length() > 0));
            boolean hasArtist = ((artistText != null)&&(artistText.length() > 0));
            boolean hasInfo = ((infoText != null)&&(infoText.length() > 0));

            if(hasAlbum || hasArtist || hasInfo)
            {   // Append the details in parentheses.
                String headingsClose = titleText + " (";

                if(hasAlbum)
                {
                    headingsClose += albumText;

                    if(hasArtist)
                    {
                        headingsClose += ", " + artistText;
                    }

                    if(hasInfo)
                    {
                        headingsClose = headingsClose + ", " + infoText;
                    }
                }
                else if(hasArtist)
                {
                    headingsClose += artistText;

                    if(hasInfo)
                    {
                        headingsClose = headingsClose + ", " + infoText;
                    }
                }
                else if(hasInfo)
                {
                    headingsClose += infoText;
                }

                titleText = headingsClose + ")";
            }

            menuText = titleText;

            if(audioItem.hasShareableUri())
            {
                if(menuText.length() > 0)
                {
                    menuText += " ";
                }

                menuText += audioItem.uri;
            }
        }
        else if((audioItem != null) &&
            ((titleText = audioItem.uri) != null) &&
            (titleText.length() > 0))
        {
            menuText = audioItem.uri;
        }

        menuText = getString(R.string.listening_to, menuText);
        return menuText;
    }

    private static boolean isStorageMounted()
    {
        // True only in the fully mounted state; read-only or removed storage counts as not
        // mounted.
        String sdState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(sdState);
    }

    private void setItemAsSound(int position, int type)
    {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and a ringtone only on a phone; each failure shows a toast and stops.
        if(!isStorageMounted())
        {
            String toastMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null)
        {
            AudioItem theItem = playlist.isValidIndex(position) ?
                playlist.getItem(position) : null;

            if(theItem != null)
            {
                if(theItem.type.isLiveStream())
                {
                    String toastMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    return;
                }

                if(!hasTelephony() && (type == 1))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, the playlist folder and the sound type go to SetRingtoneService, which
                // does the work.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", theItem);
                intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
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
    }

    private boolean hasTelephony()
    {
        // A missing telephony manager counts as a phone; only an explicit PHONE_TYPE_NONE reports
        // no telephony.
        TelephonyManager tm =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
        {
            return true;
        }

        return false;
    }

    /**
     * The mode is set on the local list and on the service's list, then saved as PLAYLIST_MODE,
     * which getPlaybackOrder prefers from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist list;

        if(playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        if (audioService != null)
        {
            list = audioService.getPlaylist();
        }
        else
        {
            list = null;
        }

        if(list != null)
        {
            list.shuffleMode = mode;
        }

        SharedPreferences audioPrefs = getAudioPrefs();

        if(audioPrefs != null)
        {
            SharedPreferences.Editor editor = audioPrefs.edit();

            if(editor != null)
            {   // Store the user's selected shuffle mode in preferences.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * The service is updated through its setter and the local list directly; REPEAT_MODE is later
     * read when a playlist arrives from the manager.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if((audioService != null))
        {
            audioService.setRepeatMode(repeatMode);
        }

        if((playlist != null))
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences audioPrefs = getAudioPrefs();

        if(audioPrefs != null)
        {
            SharedPreferences.Editor editor = audioPrefs.edit();

            if(editor != null)
            {   // Store the user's selected repeat mode in preferences.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are skipped; the single shared toast has its text replaced and is
     * shown again.
     */
    private void showToast(String message)
    {
        if((message != null)
            && (message.length() > 0))
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isNewBadHtml(String uriString)
    {
        // A null URI is never new. Example: with lastBadHtml "u", "u" gives false and "v" gives
        // true.
        boolean isNew = (uriString != null) &&
            !uriString.equals(lastBadHtml);
        return isNew;
    }

    private void fillTrackInfo(AudioItem item, TrackInfo trackInfo)
    {
        String theDetails;

        // Null and the shared empty TrackInfo are both treated as no info. Example title: item
        // title, two line breaks, then the song title. A status of 0 shows offline, anything else
        // online.
        if((trackInfo != null)  && (trackInfo != TrackInfo.empty()))
        {
            String lineEnd = System.getProperty("line.separator");

            if(trackInfo.getSongTitle().length() > 0)
            {
                trackTitle = item.title + lineEnd + lineEnd + trackInfo.getSongTitle();
            }
            else
            {
                trackTitle = item.title;
            }

            String statusMessage = getString(trackInfo.status != 0 ?
            R.string.metadata_status_online:
            R.string.metadata_status_offline);
            theDetails = statusMessage + lineEnd;
            theDetails += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)+ lineEnd;
            theDetails += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)+ lineEnd;
            theDetails += getString(R.string.metadata_max_listeners, trackInfo.maxListeners)+ lineEnd;
            theDetails += getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else
        {
            trackTitle = item.title;
            theDetails = "";
        }

        // Artist, album and year are always cleared here; the description comes from the item
        // whether or not details were found.
        trackShoutcast = theDetails;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    void showTrackInfo(AudioItem audioItem, TrackInfo trackInfo)
    {
        // Pending fields are cleared before the post, so cancelling the progress dialog in between
        // finds no task to cancel.
        pendingInfoTask = null;
        pendingItem = null;

        if(uiHandler != null)
        {
            final AudioItem item = audioItem;
            final TrackInfo info = trackInfo;

            // Posted to uiHandler so the dialog swap runs on its thread: dialog 3 is removed, the
            // fields are filled, the scroll is reset to the top and dialog 2 is shown.
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {   // Replace the progress dialog with the track info dialog.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void playTrackAt(int position)
    {
        // The local selection moves first; the item is then read through the adapter, so playback
        // needs the adapter set and a connected service.
        if(playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter theAdapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (theAdapter != null) ?
            (AudioItem)theAdapter.getItem(position) : null;

        if((audioItem == null)||(audioService == null))
        {
            return;
        }

        // The service gets this list with auto-play off and a PLAY command for the index.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", position);
        startService(intent);
        // Dropping the cached title view makes updateNowPlaying set the title again.
        trackTitleView = null;

        // If the service is not bound yet, the same play intent is used to bind it, and the
        // connection callback refreshes the screen.
        if(!audioBound)
        {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateNowPlaying();
        }
    }

    private void setCurrentTime(String pTimeSpan)
    {
        // The time view is looked up on first use; calls before the layout exists do nothing.
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(pTimeSpan);
        }
    }

    private void setTrackTitle(String theTitle)
    {
        // The text is also kept in statusText, which is saved in state and compared with the "no
        // track" text by the receiver.
        statusText = theTitle;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(theTitle);
        }
    }

    private void updateNowPlaying()
    {
        // Updates only when the service plays this list. The title is set only when the title view
        // is not cached, that is the first time after onStop or playTrackAt; broadcasts handle
        // later changes.
        if((audioService != null) && isPlaylistActive())
        {
            if(audioService.hasTrack())
            {
                if(trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String currentTimeString;
                int position = audioService.getPosition();

                if(position != -1)
                {
                    currentTimeString = TimeFormatter.format(position);
                }
                else
                {
                    currentTimeString = "0:00";
                }

                setCurrentTime(currentTimeString);

                // Starts the once-a-second progress loop while playing.
                if((audioService.isPlaying())&&
                    (currentTimeView != null))
                {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean playing)
    {
        // The pause button is shown only when playing this list; otherwise play is shown, so
        // exactly one of the two is visible.
        if(playing && isPlaylistActive())
        {
            playing = true;
        }
        else
        {
            playing = false;
        }

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFile(String audioUri)
    {
        // Checks for a file of that name inside the cache directory; no service or an empty name
        // gives false.
        if(cacheService == null)
        {
            return false;
        }

        if((audioUri != null) && (audioUri.length() > 0))
        {
            File file = new File(cacheService.getCacheDirectory(), audioUri);

            if(file.exists())
            {
                return true;
            }
        }

        return false;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves Yes and No; it tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, callback)
            .setNegativeButton(android.R.string.no, callback)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void requestWriteSettingsPermission(int requestCode, int position)
    {   // Remember which sound and item the user wants to change.
        // Request and position are stored so onActivityResult can resume after the settings screen
        // closes.
        permissionRequestCode = requestCode;
        pendingItemIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {   // Open the system's write settings screen; the result comes back with code 50.
                        // The system screen is opened for this app's package; the result returns
                        // with code 50 to onActivityResult.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void showRefreshAction()
    {
        // Expands the refresh item's action view to show progress; with no item yet, the request
        // is kept for onCreateOptionsMenu.
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
        {   // Menu not ready yet; show it once the menu is created.
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        // Collapses the progress view and drops any deferred request.
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * Reconciles cache entries for every playlist item off the UI thread, then redraws the list if
     * anything changed. It reads the activity's playlist and services through the activity field.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio98291 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean needRedraw = false;

            if((currentPlaylist != null) && (activity.cacheService != null))
            {
                // Cache enabled and download allowed are read once for the whole pass.
                boolean connected = NetworkState.isCacheEnabled();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if(activity.audioService != null)
                {
                    // When the service's list is not this one, AudioItem.empty() is used as the
                    // playing item, so no row counts as playing.
                    boolean listActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem =
                        listActive ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop checks isCancelled on each item so onStop can end it early.
                    for(int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if(audioItem != null)
                        {
                            String itemUri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);

                            if(activity.cacheService.containsItem(itemUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);

                                // A kept entry stays kept only while the cache is enabled and its
                                // file exists; otherwise the keep flag is dropped.
                                if(cacheItem.keep)
                                {
                                    if(!(connected && activity.isCachedFile(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemKeep(itemUri, false);
                                        needRedraw = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(connected && activity.isCachedFile(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemKeep(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    needRedraw = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads are restarted when downloading is allowed and
                                // the item can be downloaded.
                                if(downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
                                {   // Restart queued downloads.
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if(((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!listActive || !isPlayingItem))
                                {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    needRedraw = true;
                                }
                            }

                            // The current track's entry gets STREAMING or PLAYING while playing,
                            // PAUSED when paused, and is left as it is otherwise.
                            if(listActive && isPlayingItem)
                            {
                                CacheItem.CacheState newState;

                                if(activity.audioService.isPlaying())
                                {
                                    newState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if(!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(itemUri, newState);
                                needRedraw = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the keep and downloaded checks run; rows that
                    // need no change are skipped.
                    int count = activity.playlist.size();

                    for(int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if(audioItem != null)
                        {
                            String itemUri = audioItem.uri;

                            if(activity.cacheService.containsItem(itemUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);

                                if(cacheItem.keep)
                                {
                                    if(connected && activity.isCachedFile(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.cacheService.setItemKeep(itemUri, false);
                                }
                                else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if(connected && activity.isCachedFile(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemKeep(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                needRedraw = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The flag is boxed as a Boolean and passed to onPostExecute.
            return needRedraw;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object maybeNeedsRedraw)
        {
            // Runs on the UI thread; a single full redraw covers every entry changed, unless the
            // task was cancelled.
            Boolean needRedraw = (Boolean)maybeNeedsRedraw;

            if(!isCancelled() && needRedraw && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
