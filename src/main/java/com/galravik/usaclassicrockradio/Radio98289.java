/*
 * Shows a list of radio stations and plays them through a bound AudioService. The list is either
 * built at once from resource arrays or, when the arrays must be expanded, loaded and expanded by
 * Radio98289_PlaylistManager, which returns the result through its static current-playlist slot
 * and a local broadcast. onStart binds the playback and cache services and registers three local
 * receivers, and onStop undoes each step, so code that touches the services checks them for null
 * first. The fields playlist, autoPlayTrack and autoPlayPending are shared by the service
 * connection and refreshPlaylistView, and whichever of the two runs with both a playlist and a
 * service starts any pending auto-play. Track info dialogs, ringtone permission flows, sharing and
 * cache actions hang off the row context menu.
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
 * Handles clicks on the player buttons and receives the PlaylistAdapter row callbacks.
 * refreshPlaylistView passes this activity to the adapter as both its click listener and its
 * context menu listener, so row taps reach onItemClick and row menus reach
 * onCreateItemContextMenu.
 */
public class Radio98289 extends AndromoActivity implements
		View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    
	@Override
	protected boolean getHandleCustomWindowColor()
	{
        // Use default window color
		return false;
	}
	
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio98289_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Static, so a single checker is shared by every instance of this activity. isParentReachable
     * passes it this activity together with the "material" tag.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this,"material");
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    // Audio service

    int iconIndex = -1;
    /**
     * File name the playlist manager uses for this screen's saved playlist. It is sent with the
     * FILENAME extra on load, save and expand requests, and it is also given to createLoadIntent
     * when a download is queued to play on completion.
     */
    private static final String PLAYLIST_FILENAME = "Radio98289_playlist.json";
    /**
     * Per-screen cache file. Each time the cache service connects, its contents are merged into
     * the shared cache file and the file is then deleted, so it only holds entries written since
     * the last connection.
     */
    private static final String CACHE_FILENAME = "Radio98289_cache.dat";

    /**
     * Set in onCreate. The three receivers are registered on it in onStart and removed in onStop,
     * so broadcasts only reach this screen between those two calls.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    // Shared preferences
    private static final String APP_PREFERENCES_NAME = "com.galravik.usaclassicrockradio.AudioActivity";
    /**
     * PREF_CURRENT_TRACK and PREF_PLAYER_STATE are written by saveListState through
     * getPreferences, the activity's own file. They do not go to the APP_PREFERENCES_NAME file
     * that holds the two mode keys.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Repeat and shuffle modes are stored as enum names in the APP_PREFERENCES_NAME file and read
     * back with valueOf. valueOf throws for a string that does not name a constant, so a stored
     * name has to stay a valid constant.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";

    // Menu
    private MenuItem refreshMenuItem;

    // Icons
    private int iconColor = 0xdfffffff;
    private int tintedColor = 0xdfffffff;
    /**
     * Background color taken from the toolbar swatch and applied to the music_controls layout in
     * onToolbarSwatchReady.
     */
    private int toolbarColor; // just the background color

    // Permission requests
    private int permissionRequestCode = -1;
    /**
     * permissionRequestCode and permissionType hold a sound request that is waiting on the storage
     * permission or the write-settings screen, and -1 in either one means nothing is pending.
     * permissionType holds the track position: requestSetSound stores its type argument here, and
     * that argument is later passed to setRingtone as the track.
     */
    private int permissionType = -1;
    /**
     * These three codes serve as request codes for requestPermissions and as the switch keys in
     * onRequestPermissionsResult. REQUEST_WRITE_SYSTEM_SETTINGS is the activity result code for
     * the write-settings screen and is kept apart from the three sound codes.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog. One is the track info dialog, the
     * other is the indeterminate progress dialog shown while that info is fetched.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Activity state
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    /**
     * Bundle keys used by onSaveInstanceState and onCreate. The track info text, the fetch item
     * and the scroll offset are saved so that, after a recreation, onPrepareDialog can refill the
     * dialog or restart the fetch.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String PROGRESS_START_PENDING_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Only looked up in the Stopped branch of AudioServiceReceiver, and set back to null in
     * onStop. While it is null, progressUpdater and the POSITION_CHANGED branch update only the
     * time text.
     */
    private SeekBar progressBar;
    private TextView timeCurrentView;
    /**
     * Flipped on each blink tick after being applied. Starting from false, the first tick hides
     * the time view and the next one shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so it posts to the looper of the thread that constructs the
     * activity. The info fetch paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate from the default display. It stays -1 when
     * no display is returned.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the AutoPlayTrack launch extra, where -1 means none. It is used once,
     * by onServiceConnected or by refreshPlaylistView, whichever handles it first, and is then
     * reset to -1.
     */
    private int autoPlayTrack = -1;

    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Switches for context menu groups 1 to 4. onCreateItemContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Applies one color to the play, pause and stop icons and to the title and time text. A color
     * of -1 means the text color of the toolbar theme style is used. If that theme attribute does
     * not resolve, iconColor keeps its current value, which starts as 0xdfffffff.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            int attr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                iconColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, attr));
            }
        }
        else
            iconColor = color;

        tintedColor = iconColor;
        // tintedColor starts as iconColor and is replaced by the style's accent color only when
        // the toolbar theme attribute resolves. iconColor is passed in as the fallback for that
        // lookup.
        int attr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0)
        {
        	tintedColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, attr), iconColor);
        }

        ImageView iconView;

        // Play
        iconView = (ImageView )findViewById(R.id.play);
        // Each of these views may be missing, for example when the controls stub could not
        // inflate, so every lookup is checked for null before it is tinted.
        if (iconView != null)
        	iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        // Pause
        iconView = (ImageView )findViewById(R.id.pause);
        if (iconView != null)
        	iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        // Title
        TextView titleView = (TextView )findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(iconColor);

        // Time
        titleView = (TextView )findViewById(R.id.time_current);
        if (titleView != null)
            titleView.setTextColor(iconColor);

        // Stop
        iconView = (ImageView )findViewById(R.id.stop);
        if (iconView != null)
        	iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    // Activity lifecycle
    
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		// The steps below depend on their order. The controls stub has to be inflated before the
		// buttons are looked up, and recyclerView and layoutManager have to exist before any
		// playlist path reaches refreshPlaylistView or restoreListPosition.
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio98289_activity_title);

		// Music Controls
        ViewStub viewStub = (ViewStub )findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // The radio controls layout replaces the stub. With NO_ID as the inflated id, the
            // inflated root keeps its own id instead of taking a new one.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null)
            {
            	// Hide the stub if it could not be inflated
                viewStub.setVisibility(View.GONE);
            }
        }
        
        // Create buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // A button missing from the inflated layout stays null. Each button is wired to onClick
        // only when it is found.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Create recycler view

        recyclerView = (RecyclerView )findViewById(R.id.recycler);
        // Marks the RecyclerView's own size as independent of adapter changes, so
        // notifyDataSetChanged does not cause it to resize itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // iconIndex selects the station name that is shared when no track text is available, both
        // in the share menu item and in context menu group 4.
        if (iconIndex == -1)
            iconIndex = StationNames.getStationId(this);

        // True when the info dialog was showing or a fetch was running at save time. Either case
        // makes the playlist load below pass a max age of 0 instead of one day.
        boolean restoringTrackInfo = false;
		Intent intent;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
        	lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A saved fetch item also counts as restoring, because preparing the progress dialog
            // again restarts the fetch from trackInfoItem.
            restoringTrackInfo |= (trackInfoItem != null);
            trackTitle = savedInstanceState.getString(TRACK_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(TRACK_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(TRACK_ARTIST_KEY);
            trackYear = savedInstanceState.getString(TRACK_YEAR_KEY);
            trackShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST_KEY);
            trackDescription = savedInstanceState.getString(TRACK_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Puts the saved status line back on screen straight away, before any service
            // broadcast arrives to update it.
            if (statusText != null)
                setTrackTitle(statusText);
            progressStartPending = savedInstanceState.getBoolean(PROGRESS_START_PENDING_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        boolean fromNotification = false;
		intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack names a track index to start, with -1 when absent. fromNotification
			// marks a launch from the notification, and such a launch gets no generic auto-play of
			// track 0.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of track 0 is requested only on a fresh launch that did not come from the
		// notification. For example, after a rotation savedInstanceState is non-null, so
		// autoPlayPending is false and playback is left as it is.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent here, and the
        // playlist arrives later through its broadcast. playlistExpandable is worked out again
        // only on a fresh launch; otherwise the restored value is kept.
        if (Radio98289_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio98289_track_types,
                        R.array.Radio98289_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Requests the refresh spinner. If the options menu does not exist yet, this only sets
            // progressStartPending, which onCreateOptionsMenu then acts on.
            if (Radio98289_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio98289_track_types,
                    R.array.Radio98289_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, the same value onRestart passes.
                // A max age of 0 is sent instead while track info is being shown or restored.
                long maxAgeMillisecs = ((showingTrackInfo || restoringTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
                loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                // A playlist that does not need expanding is built right away from the resource
                // arrays and shown. No manager request or broadcast is involved on this path.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio98289/radio_playlist_468308_504518_98289";
                expander = expander.fromResources(this,
                        R.array.Radio98289_track_files, R.array.Radio98289_track_titles,
                        R.array.Radio98289_track_descriptions, R.array.Radio98289_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // expandPlaylist sets the same path, modes and class-name id on its expander, so
                // both build paths configure the playlist the same way. Only the shuffle mode can
                // differ, since it comes from resolveShuffleMode.
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        // The same ad load is repeated in onDelayedAdLoad.
        AdHelper.loadAd(this,
                (LinearLayout )findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        WindowManager windowManager = (WindowManager )getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Passing -1 uses the toolbar theme's text color. onToolbarSwatchReady may call this again
        // later with a swatch color.
        applyThemeColor(-1);
    }

    /**
     * Opens the named preferences file that stores the repeat and shuffle modes. The list position
     * and track state are saved separately through getPreferences.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences(
        		APP_PREFERENCES_NAME,
                MODE_PRIVATE);
    }

    /**
     * Lowercases the type label and appends "_event", which gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private SetRingtoneReceiver ringtoneReceiver;
    
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * serviceBinding is set before bindService is called. onStop clears it together with
     * serviceBound, and onStart skips binding while either flag is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Taken from the binder on connect and set to null in onDestroy. Each use in this file checks
     * it for null first.
     */
    private AudioService audioService;

    /**
     * On connect, this stores the service, refreshes the controls, restarts the blink when the
     * service is paused on this playlist, reconciles the two playlists and then runs any pending
     * auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
        	// The service object comes from the binder's serviceRef. The blocks below test it for
        	// null before using it.
        	ServiceBinder binder = (ServiceBinder )service;
        	audioService = (AudioService )binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // do/while(false) works as a block that can be left early: each break skips the rest
            // of that step. The same pattern is used throughout the file.
            do
            {
                if ((audioService == null) || !isPlaylistActive())
                    break;
                
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            while (false);
            
            // Set the player's playlist in the adapter
            do
            {
                if ((playlist == null) || (audioService == null))
                    break;
                
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no playlist, give it the library playlist;
                // otherwise show the service playlist when it matches.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // playerType is set to 3 each time this file hands a playlist to the service.
                    // Turning auto-play off here means the handover alone does not start playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Switches to the service's own playlist object, so the list shown and the
                    // player work on one instance and share its current index.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter )recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A track index from the launch intent wins over the generic auto-play of track 0.
                // Both markers are cleared after use so that a reconnect does not restart
                // playback.
                // Play only when stopped, or when paused on another playlist
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, if the service is paused on another screen's playlist, canAutoPlay
                // is true and the requested track starts. If it is paused on this playlist,
                // canAutoPlay is false and the paused track is kept.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlistActive);
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
                }
            }
            while (false);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
        	// Only clears the flag. audioService keeps its last reference until onDestroy sets it
        	// to null.
        	serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private CacheLoader cacheLoader;
    /**
     * A new task is started on each cache connection, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set from bindService's return value in onStart, and set to true again when the connection
     * arrives.
     */
    private boolean cacheBound;

    /**
     * The shared "audio_cache.dat" is made current before this screen's CACHE_FILENAME is merged
     * into it and deleted; the cache sync then starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder )service;
            cacheService = (AudioCacheService )binder.serviceRef.get();
            cacheBound = true;
            
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist, audioService and cacheService through this field while it
            // runs, rather than through copies taken at start.
            cacheSyncTask.radio = Radio98289.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            
            cacheLoader = null;
        }
    };
    
    /**
     * True only when the service is known, a playlist exists, and the service holds this screen's
     * playlist according to isSamePlaylist. The receivers and the UI updates use it to ignore a
     * service that is playing another screen's list.
     */
    private boolean isPlaylistActive()
    {
    	return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Blinks the time text while playback is paused by switching it between VISIBLE and INVISIBLE.
     * Every caller that stops the timer also sets the view back to VISIBLE, since the last tick
     * may have left it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(() ->
    {
        if (timeCurrentView != null)
        {
            int visibility = View.VISIBLE;
            if (blinkVisible)
            {
                visibility = View.VISIBLE;
            }
            else
            {
                visibility = View.INVISIBLE;
            }
            
            timeCurrentView.setVisibility(visibility);

            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Reads the service position, shows it, and reposts itself one second later while isPlaying()
     * is true. Once playback pauses or stops, the chain ends after the next run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00. The bar is still given the raw value.
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    // Without a seek bar, only the time text is updated.
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    // Reposts through the time view, which setTimeText has just looked up.
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Brings the title, time text and play/pause buttons in line with the service, but only while
     * the service holds this playlist. If it does not, the controls are left as they are.
     */
    private void updatePlaybackUi()
    {
        do
        {
            if ((audioService == null) || !isPlaylistActive())
                break;

            if (audioService.hasTrack())
            {
                // Set the title
                if (trackTitleView == null)
                {
                    // The now-playing text is applied only while trackTitleView has not been
                    // looked up yet. playTrack and onStop set it back to null, so the next call
                    // here applies the title again.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Show and update time and progress bar
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");

                // Starts the once-a-second progress updater while playing.
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
            else
            {
                setTimeText("0:00");
            }

            // Update the play and pause buttons
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
        while (false);
    }

    /**
     * Shows exactly one of the two buttons: pause while this playlist is playing, play otherwise.
     * The argument is combined with isPlaylistActive, so passing true still shows play when the
     * service holds another playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
    	View pausePlayButton;

        // Make sure the playlist is active
        playing = playing && isPlaylistActive();
    	
        // Update the play button
        if (playButton == null)
        	playButton = (ImageButton )findViewById(R.id.play);
        if (playButton != null)
        {
        	pausePlayButton = playButton;
        	
        	if (playing)
        	{
                pausePlayButton.setVisibility(View.GONE);
            }
        	else
        	{
                pausePlayButton.setVisibility(View.VISIBLE);
            }
        }

        // Update the pause button
        if (pauseButton == null)
        	pauseButton = (ImageButton )findViewById(R.id.pause);
        if (pauseButton != null)
        {
        	pausePlayButton = pauseButton;
        	
        	if (playing)
        	{
                pausePlayButton.setVisibility(View.VISIBLE);
            }
        	else
        	{
                pausePlayButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Looks up the time view on first use and keeps the reference. Does nothing if the layout has
     * no such view.
     */
    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView )findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * statusText is updated even when there is no title view. The text is still saved by
     * onSaveInstanceState and still compared in the Stopped and now-playing branches.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView )findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

	/**
	 * Receives the toolbar swatch colors. A bColor of -1 leaves the controls background unchanged,
	 * and a tColor of -1 makes applyThemeColor use the theme's text color instead.
	 */
	@Override
    protected void onToolbarSwatchReady(int bColor, int tColor) 
	{
		if (bColor != -1) 
		{
			toolbarColor = bColor;
            LinearLayout layout = (LinearLayout )findViewById(R.id.music_controls);
            if (layout != null)
            	layout.setBackgroundColor(toolbarColor);
        }
		applyThemeColor(tColor);
	}

    @Override
    public void onPause() 
    {
        super.onPause();
    	// The list position and track state are saved on every pause, so restoreListPosition can
    	// scroll back once the list is rebuilt.
    	saveListState();

        // retainingInstance is set by onRetainCustomNonConfigurationInstance and cleared again on
        // the next pause.
        retainingInstance = false;
    }

    @Override
    public void onResume() 
    {
        super.onResume();
    }
    
    /**
     * When the activity returns from the stopped state, an expandable playlist is refreshed based
     * on the manager's saved status. EXPANDED starts a new expansion, SAVED reloads with a one-day
     * max age of 86,400,000 ms, and any other status does nothing.
     */
    @Override
	protected void onRestart()
	{
		super.onRestart();

        // Reload or re-expand an expandable playlist
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Radio98289_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
	}
    
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the dialog view only while the info dialog is showing.
     * Otherwise no offset is saved, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending fetch item is saved so a recreated activity can restart the fetch when the
        // progress dialog is prepared again.
        if (trackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_TITLE_KEY, trackTitle);
        outState.putString(TRACK_ALBUM_KEY, trackAlbum);
        outState.putString(TRACK_ARTIST_KEY, trackArtist);
        outState.putString(TRACK_YEAR_KEY, trackYear);
        outState.putString(TRACK_SHOUTCAST_KEY, trackShoutcast);
        outState.putString(TRACK_DESCRIPTION_KEY, trackDescription);
        outState.putBoolean(PROGRESS_START_PENDING_KEY, progressStartPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running info fetch with interruption allowed, then drops the fetch item and
        // the service reference.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Acts on service broadcasts only while the service holds this screen's playlist. Broadcasts
     * about any other playlist are dropped by the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context,Intent intent)
		{
            String action = intent.getAction();
            
            do
            {
                if (!isPlaylistActive())
                    break;
                
                if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateText = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                    intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE",0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name,
                    // and the exception leaves onReceive.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state)
                    {
                    case Playing:
                        // updatePlaybackUi refreshes the title and time and starts the progress
                        // updater. The buttons are then set for playing explicitly, and the blink
                        // is stopped.
                        updatePlaybackUi();

                    	// Handle UI for playing
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                        
                    case Stopped:
                    	
                    	// Show 0:00
                        if (progressBar == null)
                        	progressBar = (SeekBar )findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setTimeText("0:00");
                        
                        // Handle UI for stopped
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the status text unless it is the no-track text
                        String appName = getString(R.string.no_track);
                        // Only the no-track string survives a stop; any other text, including an
                        // error message, is cleared. For example, after an ERROR broadcast has
                        // shown a message, the next Stopped broadcast leaves an empty title.
                        if ((statusText != null) &&
                                !statusText.equals(appName))
                        {
                            setTrackTitle("");
                        }
                    	
                        break;
                        
                    case Paused:
                    	
                    	// Handle UI for paused
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                    	
                        break;

                    case Preparing:
                        
                    	// Show the track title while preparing
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Handle UI for play
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    	
                        // Reset scrubber and time
                        if (progressBar != null)
                        	progressBar.setProgress(0);
                        setTimeText("0:00");
                    	
                        break;
                        
                    default:
                        break;
                    }

                    // Update the recycler view to reflect the current state
                    RecyclerView recyclerView = Radio98289.this.recyclerView;
                    // The adapter is notified on every state change, so each row is bound again
                    // against the new service state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (progressBar != null)
                    {
                        // The SEEK_POSITION extra gives the position, with 0 used when it is
                        // absent. The same value drives the bar and the time text.
                        int seekPosition = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(seekPosition);
                        String timeText = TimeFormatter.format(seekPosition);
                        setTimeText(timeText);
                    }
                    else
                    {
                        int seekPosition = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text is replaced by the no-track string. Non-empty text is
                    // replaced by an empty string while the service is stopped and the current
                    // status is anything other than the no-track string. For example, stopped with
                    // "Song A" shown, a broadcast of "Song B" leaves the title empty.
                    if ((text == null) || (text.length() == 0))
                        text = getString(R.string.no_track);
                    else
                    {
                        // While stopped, clear the text unless the no-track text is shown
                        if (audioService != null)
                        {
                            AudioService.PlaybackState state = audioService.getState();
                            if ((state == AudioService.PlaybackState.Stopped) &&
                            		(Radio98289.this.statusText != null) &&
                                    !Radio98289.this.statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }
                    
                    setTrackTitle(text);
                }
                else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action))
                {

                }
                else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action))
                {
                    // A broadcast without a message leaves the title unchanged.
                    String message = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
            while (false);
		}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
        }
    }
    
    /**
     * Applies the mode to the service and to the local playlist, stores it as its enum name, and
     * shows the message when it is non-empty. PLAYLIST_LOADED and PLAYLIST_EXPANDED apply the
     * stored mode to each playlist they install.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,String optionalMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((optionalMessage != null) &&
                (optionalMessage.length() > 0))
        {
            showToast(optionalMessage);
        }
    }
    
    /**
     * Sets the mode on the local playlist and on the service's playlist object, which can be a
     * different playlist, then stores it and shows the message. Since resolveShuffleMode reads the
     * stored value first, this preference decides the next toggle.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,String optionalMessage)
    {
        do
        {
            if (playlist != null)
                playlist.shuffleMode = mode;

            Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
            if (servicePlaylist != null)
                servicePlaylist.shuffleMode = mode;
            
            SharedPreferences prefs = getAppPreferences();
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putString(PREF_PLAYLIST_MODE, mode.name());
                    editor.commit();
                }
            }

            if ((optionalMessage != null) &&
                    (optionalMessage.length() > 0))
            {
                showToast(optionalMessage);
            }
        }
        while (false);
    }
    
    /**
     * A single Toast is reused, so a new message replaces the text of the current toast rather
     * than queueing another one.
     */
    private Toast toast = null;
    
    /**
     * Null or empty messages are ignored. The first call creates the toast with empty text, and
     * each call then sets the text and shows it.
     */
    private void showToast(String message)
    {
        do
        {
            if ((message == null) || (message.length() <= 0))
                break;
            
            if (toast == null)
                toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
        while (false);
    }

    /**
     * The fields below hold the text of the track info dialog. showTrackInfo fills them,
     * onPrepareDialog reads them, and a null or empty field hides its section.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. The context menu sets it, and it is cleared when a
     * result arrives, when the fetch is cancelled, or when the asset cannot be opened.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a value written on one thread is visible to reads on another. isNewBadHtml
     * compares item URIs against it, and a URI equal to it skips the server query.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need the manager to expand them. It decides whether the
     * refresh action appears, whether onStop saves the playlist, and whether onRestart reloads or
     * expands it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * True while the info dialog is showing. Its OK button and cancel both clear it, and it is
     * saved so a recreated activity can restore the dialog's content.
     */
    boolean showingTrackInfo;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string in the service receiver.
     */
    private String statusText;
    private int permissionPlaceholder;
    
    private View trackInfoView;
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Below API 23 no runtime grant is needed to write system settings, so this returns true. From
     * API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
    	boolean can = true;
    	
    	if (Build.VERSION.SDK_INT >= 23)
    		can = Settings.System.canWrite(this);
    	
    	return can;
    }
    
    /**
     * A missing TelephonyManager counts as having phone service. Only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager )getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Only MEDIA_MOUNTED counts as mounted. A read-only mount reports a different state and
     * returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
	/**
	 * Maps a RingtoneManager type to the display name used in toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
    {
        String typeName = null;

        switch (type)
        {
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;

        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;

        default:
            throw(new IllegalArgumentException("Invalid type: " + type));
        }

        return typeName;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        AdHelper.loadAd(this,
                (LinearLayout )findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Asks the manager service to load the saved playlist file, passing a max age in milliseconds.
     * The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver start an expansion.
     */
    private void loadPlaylist(long loadOlderThanMillisecs)
    {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98289.PlaylistManager.action.LOAD",
                null,
                this,
                Radio98289_PlaylistManager.class);

        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
        		PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS",loadOlderThanMillisecs);
        startService(intent);
    }

    /**
     * Receives a fetch result. It clears the task and item at once, then on the handler's thread
     * replaces the progress dialog with the info dialog. When trackInfo is null, or is the same
     * object that TrackInfo.empty() returns (compared by reference), only the item's title and
     * description are shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
    	trackInfoTask = null;
        trackInfoItem = null;

        do
        {
            if (handler == null)
                break;
            
            handler.post(() ->
            {
            	removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                String title;
                String shoutcast;
                // With real info, a non-empty song title goes two line separators below the item
                // title, for example "Station", a blank line, then "Song".
                if ((trackInfo != null) && (trackInfo != TrackInfo.empty()))
                {
                    String newLine = System.getProperty("line.separator");

                    String displayName;
                    if (trackInfo.getSongTitle().length() > 0)
                        displayName = item.title + newLine + newLine + trackInfo.getSongTitle();
                    else
                        displayName = item.title;

                    title = displayName;

                    // A status of 0 selects the offline text, and any other value selects the
                    // online text.
                    int onlineStringId = (trackInfo.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline;
                    String online = getString(onlineStringId);
                    String listeners = getString(R.string.metadata_current_listeners,trackInfo.currentListeners,trackInfo.uniqueListeners);
                    String peak = getString(R.string.metadata_peak_listeners,trackInfo.peakListeners);
                    String max = getString(R.string.metadata_max_listeners,trackInfo.maxListeners);
                    String kbps = getString(R.string.metadata_bitrate,trackInfo.bitrate);

                    // Builds five lines, in this order: status, listeners, peak, maximum and
                    // bitrate, joined with the platform line separator.
                    shoutcast = online + newLine +
                            listeners + newLine +
                            peak + newLine +
                            max + newLine +
                            kbps;
                }
                else
                {
                    title = item.title;

                    shoutcast = "";
                }

                trackTitle = title;
                trackShoutcast = shoutcast;
                // Artist, album and year are always blank on this path, so onPrepareDialog hides
                // those three sections.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;

                // Show the track info dialog
                showingTrackInfo = true;
                // showDialog creates the dialog only once, but onPrepareDialog runs before every
                // showing and fills it from the fields set above.
                showDialog(DIALOG_TRACK_INFO);
                isNewBadHtml(item.uri);
            });
        }
        while (false);
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * The playlist is placed in the manager's static slot before the request is sent, because the
     * intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.galravik.usaclassicrockradio.Radio98289.PlaylistManager.action.SAVE",
                null,
                Radio98289.this,
                Radio98289_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
        		PLAYLIST_FILENAME);
        Radio98289_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
	
    /**
     * Binds the playback and cache services and registers three local receivers, and onStop undoes
     * each step. The final updatePlaybackUi uses any service reference kept from an earlier
     * connection and does nothing while there is none.
     */
    @Override
	public void onStart()
	{
	    super.onStart();

        // Configure shared preferences for player type
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.galravik.usaclassicrockradio.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // Player type 3 matches the value this screen assigns to the service's playerType
            // field.
            intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register the audio service broadcast receiver
        if (audioServiceReceiver == null)
        {
            // Lists every action that AudioServiceReceiver tests, so all five service broadcasts
            // arrive at the one receiver.
            IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // SetRingtoneService receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // Playlist manager receiver
        if (playlistReceiver == null)
        {
            // Lists every action that PlaylistManagerReceiver handles, including PLAYLIST_SAVED
            // and ERROR.
            IntentFilter playlistFilter = new IntentFilter("com.galravik.usaclassicrockradio.Radio98289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.galravik.usaclassicrockradio.Radio98289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.galravik.usaclassicrockradio.Radio98289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.galravik.usaclassicrockradio.Radio98289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.galravik.usaclassicrockradio.Radio98289.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Refreshes the controls when the screen becomes visible again, without waiting for the
        // reconnect.
        updatePlaybackUi();
    }

    /**
     * Tears down what onStart set up. Before that, it asks the manager to save an expandable
     * playlist, unless the manager is already saving or expanding.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save an expandable playlist unless the manager is already saving or expanding it
        if (playlistExpandable && !Radio98289_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Dispose of the synchronization task
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the playback service
        if (serviceBound)
        {
            // serviceBinding is cleared here as well, so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Disconnect from the cache service
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the audio service broadcast receiver
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
         }

        // Unregister the ringtone broadcast receiver
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist manager broadcast receiver
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Invalidate references to views
        trackTitleView = null;
        // Views are looked up again on next use. A null trackTitleView also makes the next
        // updatePlaybackUi apply the now-playing text again.
        progressBar = null;

        // Collapses the refresh action view and clears progressStartPending.
        hideRefreshProgress();
    }

    /**
     * Runs through the playlist off the main thread and corrects the cache service's record for
     * each track against the files on disk and the player's state. It returns whether any record
     * changed, so onPostExecute refreshes the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Set by the cache connection before execute. All playlist and service access goes through
		 * it.
		 */
		Radio98289 radio;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			int index;
			Playlist playlist;
			boolean modified = false;

            // Synchronize the cache state of all tracks with the playlist
            playlist = radio.playlist;
			if ((playlist != null) && (radio.cacheService != null)) {
				// The first flag is part of every file-exists test below. The second must be true
				// before a queued download is started.
				boolean networkAvailable = NetworkState.isCacheEnabled();
                boolean wifiAvailable = NetworkState.isDownloadAllowed();
                
                boolean inAudioService = (radio.audioService != null);
                if (inAudioService) {
                    // playing means the service holds this playlist; otherwise AudioItem.empty()
                    // stands in as the current item, so no entry matches as the playing track.
                    boolean playing = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem playingItem = playing ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int count = radio.playlist.size();
					// isCancelled is checked before each item, so cancel(true) from onStop stops
					// the loop between items.
					for (index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem playlistItem = radio.playlist.getItem(index);
                        if (playlistItem == null)
                            continue;

						String uri = playlistItem.uri;
						boolean playingThisTrack = playlistItem.isSameAs(playingItem);

                        if (radio.cacheService.containsItem(uri)) {
                            CacheItem item = radio.cacheService.getCacheItem(uri);
                            // A kept item whose file cannot be confirmed loses its keep flag.
                            // Confirming it needs the first flag, a non-empty file name and an
                            // existing file in the cache directory. For example, keep set with an
                            // empty fileName clears keep and sets modified.
                            if (item.keep) {
                                // Delete the keep state if the file is missing
                                if (!(networkAvailable &&
                                        (radio.cacheService != null) &&
                                        (item.fileName != null) &&
                                        (item.fileName.length() > 0) &&
                                        new File(radio.cacheService.getCacheDirectory(), item.fileName).exists())) {
                                    radio.cacheService.setItemKeep(uri, false);
                                    modified = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // Change the state to none if the file is missing
                                if (networkAvailable &&
                                        (radio.cacheService != null) &&
                                        (item.fileName != null) &&
                                        (item.fileName.length() > 0) &&
                                        new File(radio.cacheService.getCacheDirectory(), item.fileName).exists()) {
                                    // A downloaded, unkept item whose file is confirmed becomes
                                    // kept. If the file cannot be confirmed, the item is reset to
                                    // NONE instead, and modified is set either way.
                                    radio.cacheService.setItemKeep(uri, true);
                                }
                                else {
                                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            // state comes from the item fetched at the start of this iteration.
                            CacheItem.CacheState state = item.state;

                            // A download starts only for a QUEUED item that is downloadable and
                            // not a live stream, and only while the second flag allows it.
                            if (wifiAvailable && (state == CacheItem.CacheState.QUEUED)) {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    radio.cacheService.downloadFile(playlistItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING record for a track the player is not
                                // currently on is set to STOPPED.
                                if (!playing || !playingThisTrack) {
                                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

						// The track the player is on is marked STREAMING or PLAYING while playing,
						// or PAUSED while paused. Any other player state leaves its record
						// unchanged.
						if (playing && playingThisTrack) {
							// Update the playing track
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								}
                                else {
									radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}

                                modified = true;
                            }
                            else if (radio.audioService.isPaused()) {
                                radio.cacheService.setItemStatus(uri,CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the keep and downloaded checks run, and play states
                    // are left untouched.
                    int count = radio.playlist.size();
					for (index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem item = radio.playlist.getItem(index);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (radio.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                            if (cacheItem.keep) {
                                // Delete the keep state if the file is missing
                                if (!(networkAvailable &&
                                        (radio.cacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        new File(radio.cacheService.getCacheDirectory(), cacheItem.fileName).exists())) {
                                    radio.cacheService.setItemKeep(uri,false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Change the state to none if the file is missing
                                if (networkAvailable &&
                                        (radio.cacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        new File(radio.cacheService.getCacheDirectory(), cacheItem.fileName).exists()) {
                                    radio.cacheService.setItemKeep(uri,true);
                                }
                                else {
                                    radio.cacheService.setItemStatus(uri,CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
			else if (radio.playlist != null) {
				AudioCacheService audioCacheService = radio.cacheService;
            }
            
            return modified;
        }

        /**
         * Runs on the main thread. The adapter is refreshed only when the task was not cancelled
         * and at least one record changed.
         */
        @Override
        protected void onPostExecute(Boolean modified)
        {
            // If the playlist was modified, update the UI
            if (!isCancelled() && modified && (radio.recyclerView != null))
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Scrolls to the index saved by saveListState in the activity's own preferences, or to 0 when
     * none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Restore selected position
            int listViewPosition = prefs.getInt("listIndex",0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listViewPosition);
        }
    }

    private void saveListState()
    {
        do
        {
            if (layoutManager == null)
                break;

            // Saves the first fully visible row. When no row is fully visible, NO_POSITION becomes
            // 0.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION)
                firstPosition = 0;
            
            // Save the position of the list
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex",firstPosition);
                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
        while (false);
    }

    /**
     * Marks the position as current, then starts it through the service's play action with
     * TRACK_INDEX. The adapter item is used only to check that the position exists. When the
     * adapter, the item or the service is missing, nothing is sent, but the playlist's current
     * index has already moved.
     */
    private void playTrack(int position)
    {
        AudioItem item = null;

        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter )recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem )adapter.getItem(position);
        
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
                    );
            intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX",position);
            startService(intent);

            // Clearing the cached title view makes the next updatePlaybackUi apply the new
            // now-playing text.
            trackTitleView = null;

            // If the service is not bound, binds again using the play intent. Otherwise the
            // controls are refreshed at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }
    
    private boolean needRefreshAction;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private boolean progressStartPending;
	/**
	 * The list this screen shows. It can be replaced by the service's own object on connect and by
	 * the manager's result on load or expand, so any reference taken earlier may no longer be the
	 * current one.
	 */
	private Playlist playlist;
	private int toolbarTextColor;

    /**
     * Play sends this playlist and its current index, or 0 without a playlist, to the service.
     * Pause and stop only send their action. Previous and next go to the service while it holds
     * this playlist; otherwise they move the local current index and refresh the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            if (isPlaylistActive())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlaylistActive())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle is based on resolveShuffleMode, so a stored preference counts even before
            // any playlist exists.
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
            // playlist or a null mode counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	 * Share becomes an always-visible action when enabled and is removed otherwise. The refresh
	 * item is kept only when needRefreshAction is set, and a spinner requested before the menu
	 * existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu,menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if (item != null)
				{
			      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			      item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items not handled here fall through to the base class, and so do the repeat items while
	 * there is no playlist. The two shuffle items apply their mode but leave handled false, so the
	 * base class also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    boolean handled = false;
	    
	    // Handle Menu item selections
	    switch (item.getItemId())
	    {
	    case R.id.refresh:
	    {
			// Saves the scroll position first, so the rebuilt list returns to it, then starts an
			// expansion.
			saveListState();
	    	expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
	    	
	    	handled = true;
	    }
	    break;
		
		case R.id.shuffle_mode_on:
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
		}
		break;
		
		case R.id.shuffle_mode_off:
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
		}
		break;
		
		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
				handled = true;
			}
		}
		break;
		
		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
				handled = true;
			}
		}
		break;
		
		case R.id.repeat_mode_off:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF,null);
				handled = true;
			}
		}
		break;
		
		case R.id.goto_current_track:
		{
			Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
	    	handled = true;
		}
		break;

		// The share text prefers the service's now-playing text and its shareable link. Without a
		// service track it uses the playlist's current item, and as a last resort the station
		// name.
		case R.id.share:
        {
            // Build the message
            String body = "";
            if ((audioService != null) && audioService.hasTrack())
            {
                // Add the now playing text
                String title = audioService.getNowPlayingText();
                if ((title != null) &&
                        (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track)))
                {
                    body = getString(R.string.listening_to, title);
                }

                // Add the link of the current item
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) &&
                		currentItem.hasShareableUri())
                {
                    if (body.length() > 0)
                        body += " ";
                    body += currentItem.uri;
                }
            }
            else if (playlist != null)
            {
                int currentIndex = playlist.getCurrentIndex();
                // A current index of -1 means there is no current item, and the body stays empty.
                if (currentIndex != -1)
                	body = buildNowPlayingText(playlist.getCurrentItem());
            }
            
            // There may not be a current track
            if (body.length() == 0)
            {
                body = getString(R.string.listening_to,
                		StationNames.getName(this,iconIndex));
            }
            
            // Share the text
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT,body);
            startActivity(shareIntent);
            
            handled = true;
        }
        break;
        
		case R.id.stop:
		{
	        if (audioService != null)
	            startService(new Intent(
	                    audioService.getStopAction(),
	                    null,
	                    this,
	                    audioService.getClass()
	                    ));
	        handled = true;
		}
        break;
		
	    }
	    
	    if (!handled)
	        handled = super.onOptionsItemSelected(item);
	    
	    return handled;
	}

    /**
     * Builds the share text for an entry. The title is followed by whichever of artist, album and
     * year are set, e.g. "Rock (Band, Album, 1975)", or "Rock (Album)" when only the album is set;
     * the link is appended when hasShareableUri() is true. A missing title falls back to the URI,
     * and the result always passes through R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String body = "";
        if (item != null)
        {
        	// Station name
            if ((item.title != null) && (item.title.length() > 0))
            {
                String name = item.title;

                // Append the available details in parentheses
                String f = item.artist;
                String g = item.album;
                String h = item.year;
                boolean callLetters = ((f != null) && (f.length() > 0));
                boolean city = ((g != null) && (g.length() > 0));
                boolean state = ((h != null) && (h.length() > 0));
                if (callLetters || city || state)
                {
                    name += " (";
                    if (callLetters)
                    {
                        name += f;
                        if (city)
                        {
                            name += ", " + g;
                        }
                        if (state)
                        {
                            name += ", " + h;
                        }
                    }
                    else if (city)
                    {
                        name += g;
                        if (state)
                        {
                            name += ", " + h;
                        }
                    }
                    else if (state)
                    {
                        name += h;
                    }
                    name += ")";
                }

                // Append the link when the item has one to share
                if (item.hasShareableUri())
                {
                	// name already holds the non-empty title at this point, so a space always
                	// comes before the link.
                	if (name.length() > 0)
                		name += " ";
                	name += item.uri;
                }

                body = name;
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                body = item.uri;
            }
        }
        body = getString(R.string.listening_to,body);
        
        return body;
    }

    /**
     * The item id carries the track position and the group id carries the action. Groups 1 to 3
     * set a sound, 4 shares, 6 shows info, and 11 to 19 download, play, pause, stop or clear
     * cache. An id of -1 and unknown groups go to the base class.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackPosition = item.getItemId();
		if (trackPosition == -1)
			return super.onContextItemSelected(item);
		
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					// When settings can be written, the request goes on to the storage permission
					// check. Otherwise the write-settings screen is opened first, and
					// onActivityResult resumes the request from the saved fields.
					if (canWriteSettings()) {
						requestSetSound(REQUEST_SET_RINGTONE,trackPosition);
					} else {
						requestWriteSettings(REQUEST_SET_RINGTONE,trackPosition);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSetSound(REQUEST_SET_NOTIFICATION_SOUND,trackPosition);
					} else {
						requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND,trackPosition);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSetSound(REQUEST_SET_ALARM_SOUND,trackPosition);
					} else {
						requestWriteSettings(REQUEST_SET_ALARM_SOUND,trackPosition);
					}
				}
				break;

			case 4: {
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackPosition);
						if (trackItem != null) {
							String message = buildNowPlayingText(trackItem);

							// Fall back to the station name when there is no text to share
							if (message.length() == 0)
								message = getString(R.string.listening_to,
										StationNames.getName(this, iconIndex));

							// Create the share intent
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					// Send the share intent
					if (intent != null)
						startActivity(intent);
				}
			}
			break;

			case 6: {
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackPosition);
					if (item1 != null) {
						// The fetch itself starts in onPrepareDialog for the progress dialog,
						// using the trackInfoItem set here.
						trackInfoItem = item1;

						// Show the progress dialog while the track info is fetched
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			}
			break;

			// Builds a play intent for the service to run once the download finishes. It carries
			// the track index, player type 3, the playlist id, the manager prefix, the title when
			// non-empty, and a pending load request for PLAYLIST_FILENAME.
			case 11: {
				// Download the track and play it when done
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackPosition);
					if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.next().
						// Intents that differ only in their extras do not produce distinct
						// PendingIntents, so a shared code could hand back an earlier one.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = trackItem.title;
						Intent playIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", trackPosition);
						playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID",
									currentPlaylist.id);
						playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio98289_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty())
							playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
						Intent loadIntent = Radio98289_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlayIntent != null) {
							// With the cache service bound, the download starts directly.
							// Otherwise a DOWNLOAD intent carries the same pending play intent
							// under AUTOPLAY_INTENT.
							if (cacheService != null) {
								cacheService.startDownload(trackItem.uri, false, true, pendingPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT",
										pendingPlayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

			// Downloads the file without playing it. Live streams and items that are not
			// downloadable are skipped silently.
			case 12: {
				// Download the track
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackPosition);
					if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else
							cacheService.downloadFile(trackItem.uri);
					}
				}
			}
			break;

			// Cancels a download only while the cache service is bound. Otherwise nothing happens.
			case 13: {
				// Cancel the download
				if ((playlist != null) && (cacheService != null)) {
					AudioItem trackItem = playlist.getItem(trackPosition);
					if (trackItem != null)
						cacheService.cancelDownload(trackItem.uri);
				}
			}
			break;

			// Groups 14 and 15 both start the track at this position.
			case 14:
			case 15:
				playTrack(trackPosition);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Acts only on the track the service is currently on in this playlist. Any other row
			// is ignored.
			case 16: {
				// Pause the current track
				if ((audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;

			case 17: {
				// Stop the current track
				if ((audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;

			// If the row is the service's current track, playback is stopped first, and then the
			// cache order for its URI is set to 0. Without a cache service, a row that is not
			// current is left alone and the list is not refreshed.
			case 18: {
				// Remove the cached track, releasing the player first when it is current
				if ((audioService != null) && (playlist != null)) {
					boolean removed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null)
							cacheService.setItemOrder(playlist.getUri(trackPosition), 0);
						removed = true;
					} else if (cacheService != null) {
						cacheService.setItemOrder(playlist.getUri(trackPosition), 0);
						removed = true;
					}
					if (removed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			break;

			// Deletes through the bound service, or through a DELETE intent when the service is
			// not bound.
			case 19: {
				// Delete the cached file
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackPosition);
					if (trackItem != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", trackItem.uri);
							startService(deleteIntent);
						} else
							cacheService.deleteCached(trackItem.uri);
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(item);
		}
		
    	// Every handled group returns true, even when its action was skipped.
    	return true;
	}

    /**
     * Each dialog is built once. The activity keeps it for later showDialog calls until
     * removeDialog discards it.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
			
		switch (id)
		{
            case DIALOG_TRACK_INFO:
            {
                // Create the track info dialog; its text is filled in by onPrepareDialog()
                Context context = Radio98289.this;
                LayoutInflater inflater =
                        LayoutInflater.from(context);
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,null);

                dialog = (new android.support.v7.app.AlertDialog.Builder(context))
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int whichButton)
                            {
                                // Closing with OK, or cancelling, clears showingTrackInfo, which
                                // onPrepareDialog and onSaveInstanceState both check.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
				
		// Cancelling this dialog while a fetch is running cancels the fetch, clears its item and
		// removes the dialog, so the next showDialog builds a new one.
		case DIALOG_TRACK_INFO_PROGRESS:
		{
            // Create an indeterminate progress dialog
            ProgressDialog indeterminateDialog = new ProgressDialog(this);
            dialog = indeterminateDialog;
            indeterminateDialog.setMessage(getString(R.string.getting_track_info));
            indeterminateDialog.setIndeterminate(true);
            indeterminateDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            do
                            {
                                if (trackInfoTask == null)
                                    break;

                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                            while (false);
                        }
                    }
                    );
		}
		break;
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

    /**
     * Runs before each showing. For the info dialog it fills the title and each optional section,
     * hiding the heading, divider and text whenever the value is null or empty. For the progress
     * dialog it starts the fetch.
     */
    @Override
	protected void onPrepareDialog(int dialogId,Dialog dialog)
	{
		super.onPrepareDialog(dialogId,dialog);
		
		switch (dialogId)
		{
            case DIALOG_TRACK_INFO:
            {
                do
                {
                    if (!showingTrackInfo || (trackInfoView == null))
                        break;

                    // Set the title
                    TextView titleTextView = (TextView )trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title shows the no-title string instead.
                    if (titleTextView != null)
                        titleTextView.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : getString(R.string.track_has_no_title));

                    // Show or hide and fill in the artist
                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView )trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0))
                    {
                        if (artistTitle != null)
                            artistTitle.setVisibility(View.VISIBLE);
                        if (artistDivider != null)
                            artistDivider.setVisibility(View.VISIBLE);
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistTitle != null)
                            artistTitle.setVisibility(View.GONE);
                        if (artistDivider != null)
                            artistDivider.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    // Show or hide and fill in the album
                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView )trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0))
                    {
                        if (albumTitle != null)
                            albumTitle.setVisibility(View.VISIBLE);
                        if (albumDivider != null)
                            albumDivider.setVisibility(View.VISIBLE);
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumTitle != null)
                            albumTitle.setVisibility(View.GONE);
                        if (albumDivider != null)
                            albumDivider.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    // Show or hide and fill in the year
                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView )trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0))
                    {
                        if (yearTitle != null)
                            yearTitle.setVisibility(View.VISIBLE);
                        if (yearDivider != null)
                            yearDivider.setVisibility(View.VISIBLE);
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearTitle != null)
                            yearTitle.setVisibility(View.GONE);
                        if (yearDivider != null)
                            yearDivider.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    // Show or hide and fill in Shoutcast info
                    View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView )trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                    {
                        if (shoutcastTitle != null)
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        if (shoutcastDivider != null)
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastTitle != null)
                            shoutcastTitle.setVisibility(View.GONE);
                        if (shoutcastDivider != null)
                            shoutcastDivider.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    // Show or hide and fill in the description
                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);

                    final TextView descriptionTextView = (TextView )trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0))
                    {
                        if (descriptionTitle != null)
                            descriptionTitle.setVisibility(View.VISIBLE);
                        if (descriptionDivider != null)
                            descriptionDivider.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; before layout there is no content height to scroll within.
                            final ScrollView scrollView = (ScrollView )trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Restore the scroll position after layout
                                scrollView.post(new Runnable() { public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY); } });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionTitle != null)
                            descriptionTitle.setVisibility(View.GONE);
                        if (descriptionDivider != null)
                            descriptionDivider.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                while (false);
            }
            break;
    		
		// The track info fetch starts each time the progress dialog is prepared, using
		// trackInfoItem set by the context menu. When there is no item the dialog is removed and
		// an error toast is shown.
		case DIALOG_TRACK_INFO_PROGRESS:
		{
    		AudioItem item = trackInfoItem;
    		if (item != null)
    		{
    			// Live streams are queried through StreamInfoTask2, unless the URI equals
    			// lastBadHtml. In that case the dialog is filled from the item alone.
    			if (item.type.isLiveStream())
    			{
                    // Only query the server when the URL is not the last bad one
                    if (isNewBadHtml(item.uri))
                	{
                        trackInfoItem = item;
                        StreamInfoTask2 infoTask = new StreamInfoTask2(new Radio98289$15(this, item));
                        trackInfoTask = infoTask;
                        infoTask.execute(item.uri);
                	}
                    else
                    {
                        // Show the track info without querying the server
                        showTrackInfo(item,TrackInfo.empty());
                    }
    			}
    			else
    			{
    				// For non-stream items the tags fill artist, album and year; without tags the
    				// info dialog is built from the playlist entry alone.
    				trackInfoItem = item;
                    MetadataCallback taskHandler = new Radio98289$16(this, item);

                    // Extract the track info from the asset file
                    if (item.isAsset())
                    {
                        // Asset items are opened from the app's assets, with the playlist folder
                        // added in front when it is set. For example, folder "a" and uri "b.mp3"
                        // open "a/b.mp3".
                        AssetInfoTask infoTask = new AssetInfoTask(taskHandler);
                        trackInfoTask = infoTask;
						try {
                            String assetName = item.uri;
							String assetFolder = (playlist != null) ? playlist.folder : null;
							if ((assetFolder != null) && !"".equals(assetFolder))
								assetName = assetFolder + "/" + assetName;
							infoTask.execute(getAssets().openFd(assetName));
						}
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // callback is posted to the handler instead.
                            e.printStackTrace();
                            
                            trackInfoTask = null;
                            trackInfoItem = null;
                            
                            do
                            {
                                if (handler == null)
                                    break;
                                
                                handler.post(new Radio98289$17(this, item));
                            }
                            while (false);
                        }
                    }
                    else
                    {
                        // Non-live items that are not assets are read from their URI.
                        StreamInfoTask infoTask = new StreamInfoTask(taskHandler);
                        trackInfoTask = infoTask;
                        infoTask.execute(item.uri);
                    }
    			}
    		}
    		else
    		{
        		do
        		{
        			if (handler == null)
        				break;
        			
        			handler.post(new Radio98289$18(this));
        		}
        		while (false);
    		}
		}
		break;
		}
	}

    /**
     * Builds the row menu, using the row position as every item's id and the action as its group
     * id, which is what onContextItemSelected expects. The info entry appears only when the row
     * has an item, and the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
        	// Set the context menu title
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
            	menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // Add group 1 items
            
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1,position,0,R.string.audio_context_menu_ringtone);

            // Add group 2 items
            
            if (notificationEnabled)
                menu.add(2,position,0,R.string.audio_context_menu_notification_sound);

            // Add group 3 items
            
            if (alarmEnabled)
                menu.add(3,position,0,R.string.audio_context_menu_alarm_sound);

            // Add group 4 items

            if (shareEnabled)
                menu.add(4,position,0,R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions are ignored. Any other position starts that track through playTrack.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Ignore invalid positions
        if (position < 0)
            return;

        playTrack(position);
        
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * On return from the write-settings screen, the saved sound request is resumed only if the
     * grant was given; otherwise the pending fields are reset. The base class is called for every
     * request code.
     */
    @Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
    	switch (requestCode)
		{
		case REQUEST_WRITE_SYSTEM_SETTINGS:
		{
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) &&
						(permissionType != -1)) {
					// permissionType is the track position, passed back as requestSetSound's type
					// argument.
					requestSetSound(permissionRequestCode,permissionType);
				}
			} else {
				permissionRequestCode = -1;
				permissionType = -1;
			}
		}
		break;
		}
		
		super.onActivityResult(requestCode,resultCode,data);
	}
	
    /**
     * type is the track position. The storage write permission is checked first. If it is missing,
     * a rationale dialog or the system prompt appears, and onRequestPermissionsResult finishes the
     * request. If it is already granted, the sound is set at once and the pending fields are
     * reset.
     */
    private void requestSetSound(int requestCode, int type)
    {
        permissionRequestCode = requestCode;
        permissionType = type;

    	int permissionState = ContextCompat.checkSelfPermission(
        		this,
        		Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
        	{
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                		new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog,int whichButton) {
                			    switch (whichButton)
                			    {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // The saved request code is reused as the permission
                                            // request code, so onRequestPermissionsResult can tell
                                            // which sound type was asked for.
                                            ActivityCompat.requestPermissions(
                                                    Radio98289.this,
                    							new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            permissionRequestCode = -1;
                                            permissionType = -1;
                                            break;

                                        default:
                                            permissionRequestCode = -1;
                                            permissionType = -1;
                                            break;
                                    }
                			}
                		},
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionType = -1;
                            }
                        });
        	}
            else
        	{
                // Without a rationale to show, the system prompt is requested directly with this
                // sound's request code.
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},requestCode);
        	}
        }
        else
        {
            // Permission already granted, set the sound now
            switch (requestCode)
            {
                case REQUEST_SET_RINGTONE:
                    setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
        	permissionRequestCode = -1;
        	permissionType = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package. The result
     * comes back to onActivityResult as REQUEST_WRITE_SYSTEM_SETTINGS.
     */
    private void requestWriteSettings(int requestCode, int type)
    {
        permissionRequestCode = requestCode;
        permissionType = type;

        showPermissionDialog(
        		getString(R.string.write_settings_permission_request),
        		new DialogInterface.OnClickListener()
        		{
        			public void onClick(DialogInterface dialog,int whichButton)
        			{
        			    switch (whichButton)
        			    {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: URI opens the settings screen for this app only.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                                startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
            				    break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionType = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionType = -1;
                                break;
                        }
					}
				},
                new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
                        permissionRequestCode = -1;
                        permissionType = -1;
					}
				}
                );
    }
    
    /**
     * One listener serves both buttons and tells them apart by whichButton. Cancelling the dialog
     * goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
    	(new android.support.v7.app.AlertDialog.Builder(this))
    		.setMessage(message)
    		.setPositiveButton(android.R.string.yes, clickListener)
    		.setNegativeButton(android.R.string.no, clickListener)
    		.setOnCancelListener(cancelListener)
    		.create()
    		.show();
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	/**
	 * An empty grantResults array, as when the request is interrupted, counts as denied. The
	 * pending fields are reset whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	    switch (requestCode)
		{
		case REQUEST_SET_RINGTONE:
			if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(permissionType,RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case REQUEST_SET_NOTIFICATION_SOUND:
			if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(permissionType,RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case REQUEST_SET_ALARM_SOUND:
			if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(permissionType,RingtoneManager.TYPE_ALARM);
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode,permissions,grantResults);
			break;
		}
	    
	    permissionRequestCode = -1;
	    permissionType = -1;
	}
	
	/**
	 * Checks in order that storage is mounted, a playlist exists, the row is valid, the item is
	 * not a live stream, and phone service is present for the ringtone type. The first failure
	 * shows a toast and stops. Otherwise SetRingtoneService receives the item, the playlist folder
	 * and the RingtoneManager type.
	 */
	private void setRingtone(int trackPosition,int type)
    {
        do
        {
            // Make sure the SD card is mounted
            if (!isExternalStorageMounted())
            {
                Toast.makeText(
                		this,
                		getString(R.string.unable_to_set_no_external_storage,getRingtoneTypeName(type)),
                		Toast.LENGTH_LONG).show();
                break;
            }
            
            // Handle no playlist
            if (playlist == null)
            {
                Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                break;
            }

            // Handle no current track
            AudioItem item = null;
            AudioItem trackItem = null;
            // An invalid position leaves trackItem null, which gives the could-not-get-item toast.
            if (playlist.isValidIndex(trackPosition))
            	trackItem = playlist.getItem(trackPosition);
            if (trackItem == null)
            {
                Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                break;
            }
            item = trackItem;

            // Handle live streams
            if (item.type.isLiveStream())
            {
                Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getRingtoneTypeName(type)),Toast.LENGTH_LONG).show();
                break;
            }

            // Handle no phone service
            if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
            {
                Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                break;
            }
            
            // SetRingtoneService reports back through the RINGTONE_SET and ERROR actions
            // registered in onStart.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM",item);
            intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE",type);
            startService(intent);
        }
        while (false);
    }
	
	/**
	 * Registered in onStart for the ringtone service's success and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();
			if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing its place. If the
     * service is playing a different playlist (isSamePlaylist false), the service is left
     * untouched and the method returns early. Otherwise the service's current track is carried into the loaded
     * copy, and its state is copied before the handover.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Does nothing without a service or a loaded playlist. When the service has no playlist,
        // the loaded one is handed over directly.
        if ((audioService == null) || (loadedPlaylist == null))
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();
            // matches compares with this screen's current playlist. When they match, the index
            // search is skipped and only the playback state is copied.
            if (!servicePlaylist.matches(playlist))
            {
                // Leave the service alone when it plays another playlist
                if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    return;

                // The service playlist's index is used only when its item at that index is the one
                // the service reports as current. Otherwise the service item is looked up in the
                // loaded list, first by item and then by URI. For example, if the stations were
                // reordered, the old index is wrong and the lookup finds the new one.
                int currentTrack = servicePlaylist.getCurrentIndex();
                if ((currentTrack == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null)
                    {
                        currentTrack = loadedPlaylist.indexOf(serviceItem);
                        if (currentTrack == -1)
                            currentTrack = loadedPlaylist.indexOfUri(serviceItem.uri);
                    }
                    else
                        currentTrack = -1;
                }

                // An index of -1, or one out of range, leaves the loaded list's current index
                // unchanged.
                if (loadedPlaylist.isValidIndex(currentTrack))
                    loadedPlaylist.setCurrentIndex(currentTrack);
            }
            // The service state is copied in both cases, whether or not an index was carried over.
            loadedPlaylist.playbackState = audioService.getState();
        }

        // Set the player's playlist
        audioService.setPlaylist(loadedPlaylist);
        audioService.playerType = 3;
    }
    
	/**
	 * LOADED and EXPANDED both install the manager's playlist with the stored repeat mode and the
	 * resolved shuffle mode, then rebuild the list. LOADED also saves the playlist and restarts
	 * the pause blink. NOT_LOADED falls back to an expansion, and ERROR hides the spinner only for
	 * an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
		    String action = intent.getAction();
		    if ("com.galravik.usaclassicrockradio.Radio98289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		    {
	            // Worked out before playlist is replaced, so it compares with the previous list.
	            // It is true when the service has no playlist or was holding this screen's.
	            boolean playlistActive = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

		        String savedRepeat = getAppPreferences().getString(PREF_REPEAT_MODE, null);
		        // A missing stored repeat mode means OFF.
		        Playlist.RepeatMode repeatMode = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
		        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

		        // The manager passes the result through a static slot rather than the intent. The
		        // loaded playlist starts with the saved repeat mode and the resolved shuffle mode,
		        // overriding whatever was saved with it.
		        Playlist loadedPlaylist = Radio98289_PlaylistManager.getCurrentPlaylist();
		        // The manager hands over its result through its static slot. A null slot leaves
		        // the current list as it is.
		        if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

		            // Populate the recycler view
		            refreshPlaylistView();

                    savePlaylist();

                    // Give the player the current playlist when it was active
                    if (playlistActive)
                    {
                        // Hands the new object to the service again whenever the previous list was
                        // active, even though syncServicePlaylist has already done so.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    do
					{
		                if ((audioService == null) || !isPlaylistActive())
		                    break;
		                
		                if (audioService.getState() == AudioService.PlaybackState.Paused)
		                {
		                    if (blinkTimer != null)
		                        blinkTimer.start();
		                }
					}
					while (false);
		        }
		    }
		    else if ("com.galravik.usaclassicrockradio.Radio98289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		    {
		        // Expand the playlist when no saved one could be loaded
		        expandPlaylist();
		    }
		    else if ("com.galravik.usaclassicrockradio.Radio98289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		    {
		        // Load the expanded playlist
		        {
                    // Same before-replacement check as in the LOADED branch.
                    boolean playlistActive = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                    String savedRepeat = getAppPreferences().getString(PREF_REPEAT_MODE, null);
                    Playlist.RepeatMode repeatMode = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                    // Load the requested playlist
                    Playlist playlistToLoad = Radio98289_PlaylistManager.getCurrentPlaylist();
                    if (playlistToLoad != null)
                    {
                    	playlist = playlistToLoad;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);

                        // Populate the recycler view
                        refreshPlaylistView();

                        // Give the player the current playlist when it was active
                        if (playlistActive)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }
		        }

		        // The spinner is hidden whether or not the manager supplied a playlist.
		        hideRefreshProgress();
		    }
		    else if ("com.galravik.usaclassicrockradio.Radio98289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		    {
		    }
		    else if ("com.galravik.usaclassicrockradio.Radio98289.PlaylistManager.broadcast.ERROR".equals(action))
		    {
		        String statusText = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
		        if (statusText != null)
		        {
		            // valueOf throws if the STATUS extra is not a PlaylistStatus name.
		            PlaylistStatus status = PlaylistStatus.valueOf(statusText);
		            switch (status)
		            {
		            case ERROR_EXPANDING:
		                hideRefreshProgress();
		                break;

                    default:
                        break;
		            }
		        }
		    }
		}
	}

    /**
     * Places a playlist built with onCreate's settings in the manager's slot, then asks the
     * manager to expand the four resource arrays into it and save the result to PLAYLIST_FILENAME.
     * Completion comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98289.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio98289_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio98289/radio_playlist_468308_504518_98289";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // The slot has to be filled before startService is called, since the manager reads the
        // playlist from it rather than from the intent.
        Radio98289_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID",R.array.Radio98289_track_files);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID",R.array.Radio98289_track_titles);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Radio98289_track_descriptions);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Radio98289_track_types);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time, or gives the existing adapter the current playlist, and
     * then restores the scroll position. It then handles any pending auto-play with the same
     * stopped-or-paused-elsewhere rule as onServiceConnected. Without a service, the request stays
     * pending for the connection to handle.
     */
    private void refreshPlaylistView()
    {
        do
        {
            if (recyclerView == null)
                break;

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,R.layout.audio_list_row_radio98289);
                recyclerView.setAdapter(playlistAdapter);
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter )adapter;
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(playlist);
            }

            // Runs after the adapter has its playlist, so the saved row index refers to the new
            // list.
            restoreListPosition();

            // Play the specified track
            if ((playlist == null) || (audioService == null))
                break;

            // Externally specified track overrides auto play
            if (autoPlayTrack >= 0)
            {
                // Play only when stopped, or when paused on another playlist
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        ((audioService.isPaused() && !playlistActive)))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                    break;

                // Play only when stopped, or when paused on another playlist
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused() && !playlistActive)))
                    playTrack(0);
            }
            // Reached only after a request has been handled, so a later refresh or reconnect does
            // not start playback again.
            autoPlayPending = false;
        }
        while (false);
    }
	
	/**
	 * Checks the stored preference first, then the local playlist's mode, then the service's, and
	 * finally SEQUENTIAL. A playlist whose shuffleMode is null makes this return null.
	 */
	private Playlist.ShuffleMode resolveShuffleMode()
    {
	    String savedMode = getAppPreferences().getString(PREF_PLAYLIST_MODE, null);
	    Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
	    
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
	    
	    return shuffleMode;
    }

	/**
	 * Expands the refresh item's action view when the menu exists. Before that, it records
	 * progressStartPending for onCreateOptionsMenu to act on.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		}
		else {
			progressStartPending = true;
		}
	}

	/**
	 * Always clears the pending flag, even when there is no menu item to collapse.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}
}
