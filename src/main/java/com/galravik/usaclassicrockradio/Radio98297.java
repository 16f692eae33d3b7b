/*
 * Shows one radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloads and cached copies of its tracks. The playlist
 * is either built at once from resource arrays or, when those arrays call for expansion, loaded or
 * expanded by the Radio98297_PlaylistManager service, whose local broadcasts hand back a Playlist
 * that replaces the local one and is synced into the audio service. Both services are bound and
 * the three broadcast receivers registered in onStart, and onStop releases them. Audio service
 * broadcasts drive the title, time text, blinking pause indicator and play/pause buttons, and
 * playback starts on its own only once both the playlist and the service connection exist. Context
 * menu selections set ringtones behind a two-step permission chain, share, open a track
 * information dialog, or control downloads and playback of a row.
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

public class Radio98297 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * parent named "material" can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    int accentColor = -1;
    /**
     * Ringtone type waiting on a permission grant, or -1 when nothing waits. The values 1, 2 and 3
     * are the same numbers as the context menu groups and the permission request codes.
     * pendingPermissionTrack holds the matching playlist index; the two are set together and reset
     * together on denial, cancel or completion.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is kept and its text replaced, so a quick run of shuffle or repeat toggles
     * updates the visible message instead of stacking new toasts.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyToolbarTheme replaces toolbarColor with the theme text color or
     * the swatch accent, and toolbarAltColor with the theme accent, falling back to toolbarColor.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarAltColor = 0xDFFFFFFF;
    /**
     * Background color handed to onToolbarSwatchReady and applied to the music controls; it stays
     * unset while the swatch color is -1.
     */
    private int swatchColor;
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback, while serviceBinding is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private CacheLoader cacheLoader;
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Text and scroll position of the track information dialog. They are written into the saved
     * state and read back in onCreate, so the dialog can be rebuilt with the same content after
     * the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information lookup is running or waiting. A non-null value makes onPrepareDialog
     * for dialog 3 start a lookup task, and it is saved so a recreated activity can start the
     * lookup again.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewTrack; a live stream whose URL equals it gets empty information at once
     * rather than a new lookup. It is saved under the key "LastBad7Html", which onCreate reads
     * back with the same spelling.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True on a fresh start not opened from the notification. It is cleared by the first autoplay
     * check that finds both playlist and service, whether or not playback actually starts.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is asked for before the menu item exists, so onCreateOptionsMenu
     * can show it then. needRefreshAction decides whether the refresh item stays in the menu at
     * all. Both are kept across recreation.
     */
    private boolean startProgressPending;
    private boolean needRefreshAction;
    /**
     * Feature switches for the row context menu; onCreateItemContextMenu adds an entry only when
     * its switch is on, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it, such as the
     * dialog changes after a track lookup, run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the time text between visible and invisible. The timer is started when this
     * playlist is paused in the service, and stopped, with the text forced visible, on Playing,
     * Preparing and Stopped.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * True while dialog 2 is open; its OK button and cancel clear it, and it is saved so the
     * dialog's content is refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list shows. It can be replaced by the service's own instance on connection
     * or by the manager's result, and stays null until something is built or loaded.
     */
    private Playlist playlist;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes precedence
     * over autoPlayPending and is reset to -1 by the first check that has both playlist and
     * service.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the null checks that follow cover a
            // reference whose get returns null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The UI is brought up to date before any playlist swap, so title, time and buttons
            // reflect what the service is already doing.
            updateProgressUi();

            // A service already paused on this playlist starts the time text blinking, matching
            // what a Paused broadcast would have done.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // service has no playlist yet, give it the local one
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the value this activity uses wherever it talks to the
                    // service, including the PLAYER_TYPE extras.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // service has a playlist, use it if it is the same playlist
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // Adopting the service's own instance means the list and the service share
                        // one current index and playback state; the adapter is pointed at the same
                        // object so its rows follow the service.
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                // Autoplay waits for this point, when both the playlist and the service exist. A
                // track index from the launching intent wins over the fresh-start play of track 0.
                // Both flags are cleared so a later reconnect does not start playback again.
                // Only start playback if the player is stopped or paused on another playlist.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(svcPlaylist));
                // For example, an intent with AutoPlayTrack 4 while the service is stopped plays
                // track 4; if the service is playing this same playlist, nothing starts, yet both
                // flags are still cleared.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    private TextView timeText;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            // The shared cache file is set before this activity's own file is merged into it. The
            // cache entries are then brought in line with the playlist.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio98297_cache.dat");
            // The sync task reads the playlist and both services through its activity field, so
            // that field is set before execute; onStop cancels the task.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio98297.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Cached title view; onStop and playTrack null it, which makes updateProgressUi fetch the
     * title from the service again.
     */
    private TextView titleText;
    /**
     * Last title text shown or requested, recorded even when the title view is missing. It is
     * saved across recreation, and the Stopped and now-playing handlers compare it with the
     * no_track string.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private ImageButton stopButton;
    /**
     * Polls the service's position once a second. It reschedules itself only while the service
     * reports playing, so the chain ends by itself after pause or stop and updateProgressUi starts
     * it again. It posts through the seek bar when that view is cached and through the time text
     * otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 means the service has none; the time then reads 0:00 and
                    // the seek bar is set to -1 as well.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * LocalBroadcastManager delivers only broadcasts sent inside this process; all three receivers
     * are registered with it in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent intent) {
        // Request code 50 is the one requestWriteSettingsPermission uses to open the system write
        // settings screen. On return, a granted permission continues with the storage permission
        // step for the saved type and track; a refusal drops the pending request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio98297_activity_title);

        // The radio controls layout is inflated into the music_controls stub; with the inflated id
        // set to NO_ID the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not already held, and this activity handles their clicks
        // in onClick, which dispatches on the view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // accentColor is -1 until it is set here. It holds the value from
        // StationNames.getStationId and is later passed to StationNames.getName for share text.
        if (accentColor == -1) {
            accentColor = StationNames.getStationId(this);
        }
        // Set when the track information dialog was showing or a lookup was in flight; it makes
        // the expandable playlist load below use a max age of 0 instead of one day.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown right away so the controls are not blank until the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification; // auto-play only on a fresh start that did not come from the notification

        // While the playlist manager is idle, an expandable playlist is requested from the manager
        // service and arrives later through PlaylistManagerReceiver, whereas a plain one is built
        // here from the resource arrays and shown at once. The load's max age is 1000 × 60 × 60 ×
        // 24 = 86,400,000 ms, or 0 when the info dialog must be restored.
        if (!Radio98297_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio98297_track_types, R.array.Radio98297_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(showingTrackInfo || trackInfoPending ? 0 : (1000L * 60 * 60 * 24)); // one day
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio98297/radio_playlist_468308_504518_98297";
                // The expander is filled from the four parallel resource arrays for files, titles,
                // descriptions and types; its id is this class's name, the same id expandPlaylist
                // uses and the value sent as PLAYLIST_ID in download-and-play intents.
                pe = pe.fromResources(this, R.array.Radio98297_track_files, R.array.Radio98297_track_titles, R.array.Radio98297_track_descriptions, R.array.Radio98297_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getPlaybackOrder();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.id = getClass().getName();
                playlist = pe.build();
                refreshPlaylistAdapter();
            }
        } else { // is loading or expanding
            // While the manager is already loading or expanding, a restored activity keeps its
            // saved flags and a fresh one recomputes whether the playlist is expandable; the
            // running job's result arrives through the receiver registered in onStart.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio98297_track_types, R.array.Radio98297_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio98297_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme for the theme's toolbar text color; onToolbarSwatchReady later
        // repeats the call with a swatch accent.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        // Dialog 2 shows track information and dialog 3 is the indeterminate progress shown while
        // a lookup runs; other ids go to the superclass.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            // OK and cancel both clear showingTrackInfo so the dialog is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog aborts the lookup and removes dialog 3,
                        // so the next showDialog(3) builds a fresh instance.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is visible the share item is forced onto the action bar with the share
        // icon; otherwise it is removed from the menu.
        if (shareVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept and remembered only while needRefreshAction is set;
        // refreshMenuItem is what showRefreshAction and hideRefreshAction act on, and it stays
        // null otherwise.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                // show the refresh progress if it was requested before the menu existed
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the superclass's three-argument overload with the same inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the content ad layout once the superclass has handled the
        // delayed ad load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled and the pending item dropped, so no lookup outlives the
        // activity; the service reference is released too.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The go-to-current-track item always answers with a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position and playback index are saved before expansion replaces the
                // playlist.
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Repeat items need a playlist; without one the item is left unhandled and passed to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Shuffle items change the order and persist it, yet report unhandled, so the
            // superclass also receives them.
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.share:
                // Share text, first match wins: the service's now-playing text plus a shareable
                // URI of its current item; else the local playlist's current item through
                // buildNowPlayingText; else the station name looked up with accentColor. For
                // example, now-playing text "T" and shareable URI "u" give listening_to("T")
                // followed by " u".
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string is not treated as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                startActivity(intent);
                break;
            // Stop sends the service's stop action as a started-service intent.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list scroll position and the playlist's index and state whenever the activity
        // leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream status, description) shows its heading, its
        // line view and its text only when the text is non-empty; otherwise all three are hidden,
        // so an empty field leaves no stray heading. The title falls back to the
        // track_has_no_title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out the
                            // description, and the saved trackInfoScrollY is restored then.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the info lookup for pendingTrackInfoItem. With nothing pending, the
            // dialog is removed through a post because it is still being shown, and an error toast
            // follows.
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                // For live streams, a URL different from lastBadHtml starts a StreamInfoTask2; the
                // same URL gets empty information at once through showTrackInfo.
                if (item.type.isLiveStream()) {
                    if (isNewTrack(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new Radio98297$15(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    MetadataCallback callback = new Radio98297$16(this, item);
                    // Assets are opened through the AssetManager with the playlist folder prefixed
                    // when set: folder "music" and uri "a.mp3" open "music/a.mp3". If opening
                    // fails, the lookup state is cleared and a runnable built from this activity
                    // and the item is posted instead.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio98297$17(this, item));
                            }
                        }
                    } else {
                        // Other non-live items are read by a StreamInfoTask from their URI with
                        // the same callback.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Radio98297$18(this));
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists only, ads are refreshed and the manager's saved status decides
        // what follows: EXPANDED expands again, SAVED reloads with a one-day max age, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio98297_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(1000L * 60 * 60 * 24);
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
        // retainingInstance is set when the system keeps a non-configuration instance and cleared
        // again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending lookup item is written only when present, so a recreated activity with no
        // such key starts no lookup.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog scroll position is captured only while the dialog is open; otherwise no
        // TrackInfoScrollY key is written and onCreate reads its default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is raised before bindService so a later onStart does not bind again while
        // the connection is still pending. The START intent carries PLAYER_TYPE 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the audio service and unbound in onStop.
        if (!audioCacheBound) {
            // audioCacheBound takes bindService's return value, so a failed bind leaves it false
            // and the next onStart tries again.
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // them and nulls the fields so this runs again on the next start.
        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.galravik.usaclassicrockradio.Radio98297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.galravik.usaclassicrockradio.Radio98297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.galravik.usaclassicrockradio.Radio98297.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.galravik.usaclassicrockradio.Radio98297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.galravik.usaclassicrockradio.Radio98297.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Catches the UI up when the service connection is already in place from an earlier start.
        updateProgressUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager for saving unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Radio98297_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync task makes its loop stop at the next item and keeps it from
        // refreshing the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title and seek bar views are dropped so the next use looks them up again, and
        // any refresh progress is collapsed.
        titleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Formats "title (album, artist, year)" from only the present parts, appends a shareable URI
     * after a space, and wraps the result in the listening_to string. For example, title "T",
     * artist "R" and year "Y" with no album give "T (R, Y)"; a title with no other fields stays
     * "T". With no title the item URI alone is used, and a null item gives listening_to with empty
     * text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String msg = "";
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
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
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
                msg = title;
            } else {
                String streamUrl = item.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    private boolean canWriteSettings() {
        // From Build.VERSION_CODES.M on, writing system settings needs a separately granted
        // permission, checked with Settings.System.canWrite; earlier versions have no such check
        // and count as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Maps RingtoneManager's type constants to display names for the error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                // Play hands the local playlist to the service, then starts it with the playlist's
                // current index (0 when there is no playlist) and player type 3.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent stopIntent = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    stopIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", index);
                    stopIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                    startService(stopIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If the service is on this playlist, previous and next become service actions;
                // otherwise only the local playlist's current index moves and the list is redrawn,
                // with nothing played.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between sequential and shuffle and shows the new
                // state in a toast.
                String msg;
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    msg = getString(R.string.audio_shuffle_is_on);
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, msg);
                } else {
                    msg = getString(R.string.audio_shuffle_is_off);
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
            } else if (id == R.id.indicator_repeat) {
                String msg;
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a
                // missing playlist or mode counts as OFF, so the first tap then selects ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                        break;

                    case ONE_TRACK:
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                        break;

                    case ALL_TRACKS:
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, msg);
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Context menu items carry the track index as their item id and the action as their group
        // id; an id of -1 is passed to the superclass.
        final int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            String msg;
            final int trackIndex = itemIndex;
            final int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1, 2 and 3 set the track as ringtone, notification sound or alarm sound
                // when their switch is on. When system settings cannot be written yet, that
                // permission is asked for first, and onActivityResult continues to the storage
                // permission step.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }

                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }

                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }

                    break;

                case 4:
                    if (shareEnabled) {
                        String title = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null) {
                                title = buildNowPlayingText(item2);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // A non-null empty title falls back to the station name; a null title,
                        // which follows a toast for a missing item or playlist, leaves msg null so
                        // no share intent is started.
                        if (title != null && title.length() == 0) {
                            msg = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                        } else {
                            msg = title; // if null, intent won't be created or started below
                        }
                        Intent shareIntent2 = null;
                        if (msg != null) {
                            shareIntent2 = new Intent("android.intent.action.SEND");
                            shareIntent2.setType("text/plain");
                            shareIntent2.putExtra("android.intent.extra.TEXT", msg);
                        }

                        if (shareIntent2 != null) {
                            startActivity(shareIntent2);
                        }
                    }
                    break;

                // Group 6 stores the item and opens the progress dialog, whose onPrepareDialog
                // starts the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            pendingTrackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    switch (groupId) {
                        // Group 11 downloads a downloadable, non-live track and has it played
                        // afterwards: a PendingIntent to the audio service's PLAY action carries
                        // the track index, player type, playlist id, manager prefix, non-empty
                        // title and a second PendingIntent that loads Radio98297_playlist.json
                        // through the manager.
                        case 11:
                            if (playlist != null) {
                                AudioItem item2 = playlist.getItem(trackIndex);
                                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                                    Intent intent = null;
                                    // Request codes come from IdGenerator.next(); PendingIntents
                                    // that differ only in extras are treated as one by the system,
                                    // so the request code is what keeps these apart.
                                    int requestCode = IdGenerator.next();
                                    Playlist p = playlist;
                                    String title = item2.title;
                                    Intent playPlaylist = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY", null, this, AudioService.class);
                                    playPlaylist.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", trackIndex);
                                    playPlaylist.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                                    if (p != null) {
                                        playPlaylist.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", p.id);
                                    }
                                    playPlaylist.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX", Radio98297_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playPlaylist.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
                                    }
                                    Intent loadPlaylist = Radio98297_PlaylistManager.newLoadIntent(this, "Radio98297_playlist.json");
                                    playPlaylist.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));
                                    PendingIntent pi = PendingIntent.getService(this, requestCode, playPlaylist, 0);
                                    if (pi != null) {
                                        // local copy so the field is read only once
                                        AudioCacheService acs = audioCacheService;
                                        if (acs != null) {
                                            acs.startDownload(item2.uri, false, true, pi);
                                        } else {
                                            // Without a bound cache service the same download is
                                            // sent as a DOWNLOAD intent with AUTOPLAY true and the
                                            // play PendingIntent.
                                            Intent downloadSingle = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent = downloadSingle;
                                            downloadSingle.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item2.uri);
                                            intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
                                            intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", pi);
                                            startService(intent);
                                        }
                                        analyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;

                        // Group 12 downloads only, through the bound cache service or, when
                        // unbound, a DOWNLOAD intent with AUTOPLAY false.
                        case 12:
                            if (playlist != null) {
                                AudioItem item2 = playlist.getItem(trackIndex);
                                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(item2.uri);
                                    } else {
                                        Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item2.uri);
                                        downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                            break;

                        // Group 13 cancels a download, and only through a bound cache service.
                        case 13:
                            if (playlist != null && audioCacheService != null) {
                                AudioItem item2 = playlist.getItem(trackIndex);
                                if (item2 != null) {
                                    audioCacheService.cancelDownload(item2.uri);
                                }
                            }
                            break;

                        // Groups 14 and 15 both play the chosen track.
                        case 14:
                        case 15:
                            playTrack(itemIndex);
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            break;

                        // Groups 16 and 17 pause or stop the service only when it holds this
                        // playlist and the chosen row is its current index; other rows are
                        // ignored.
                        case 16:
                            if (audioService != null && playlist != null) {
                                boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex));
                                if (isPlayingThisTrack) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);

                                    Intent pauseCurrent = new Intent(
                                        audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(pauseCurrent);
                                }
                            }
                            break;

                        case 17:
                            if (audioService != null && playlist != null) {
                                boolean isPlayingThisTrack2 = playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex));
                                if (isPlayingThisTrack2) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);

                                    Intent stopCurrent = new Intent(
                                        audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stopCurrent);
                                }
                            }
                            break;

                        // Group 18 stops playback when the row is the current track and, with a
                        // bound cache service, sets the item's order to 0; the list is redrawn
                        // when either happened.
                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean isPlayingThisTrack3 = playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex));
                                boolean updateAdapter = false;
                                if (isPlayingThisTrack3) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.stopPlayback();

                                    if (audioCacheService != null) {
                                        audioCacheService.setItemOrder(playlist.getUri(trackIndex), 0);
                                    }
                                    updateAdapter = true;
                                } else {
                                    if (audioCacheService != null) {
                                        audioCacheService.setItemOrder(playlist.getUri(trackIndex), 0);
                                        updateAdapter = true;
                                    }
                                }
                                if (updateAdapter) {
                                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;

                        // Group 19 deletes the cached copy, directly or through a DELETE intent
                        // when the cache service is unbound.
                        case 19:
                            if (playlist != null) {
                                AudioItem item2 = playlist.getItem(trackIndex);
                                if (item2 != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteCached(item2.uri);
                                    } else {
                                        Intent deleteIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item2.uri);
                                        startService(deleteIntent);
                                    }
                                }
                            }
                            break;

                        default:
                            // Unknown inner groups go to the superclass instead of returning true.
                            return super.onContextItemSelected(item);
                    }
                    break;
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        // Entries are added only for a valid index, each using the row index as item id so
        // onContextItemSelected can find the track again. The track information entry needs an
        // actual item, and the ringtone entry also needs hasTelephony to report true.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types that requestRingtonePermission used, so a
        // grant sets the pending track as ringtone, notification or alarm sound. The pending
        // request is cleared after every result, granted or not, including codes passed to the
        // superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        final Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio98297_activity_title);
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

    private static String analyticsEventName() {
        // Lowercases the type name and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Applies the mode to the service and the local playlist, and stores its enum name under
     * REPEAT_MODE, which PlaylistManagerReceiver reads back for loaded and expanded playlists.
     * commit writes before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Refuses, each with its own toast, when external storage is not mounted, there is no
     * playlist, the index is invalid, the item is a live stream, or a ringtone is asked for
     * without telephony; notification and alarm sounds need no telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(final int index, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service exists and holds the same playlist as the local one, judged by
        // isSamePlaylist rather than by identity.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the local current index, then takes the item from the adapter, not from the playlist;
     * nothing plays unless both that item and the service exist. titleText is nulled so
     * updateProgressUi reads the title from the service again, and an unbound service is bound
     * with the same play intent.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", index);
            startService(intent);
            titleText = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    private void updateProgressUi() {
        // Does nothing unless the service is on this playlist. The title is taken from the service
        // only when no title view is cached, the time shows the position or 0:00, and the
        // once-a-second updater starts while playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeText != null) {
                    timeText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            final boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause is shown only while playing this playlist; in every case exactly one of the two
        // buttons is visible when both are found.
        final boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is recorded before the view lookup, so the text reaches the saved state even
        // while the controls are not inflated.
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    private void setTimeText(final String time) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(time);
        }
    }

    /**
     * Records the request, then: with storage permission already granted, sets the sound at once
     * and clears the record; without it, either shows an explanation dialog whose Yes button asks
     * for the permission, or asks directly. The request code is the ringtone type, 1 to 3, which
     * onRequestPermissionsResult maps to RingtoneManager types.
     */
    private void requestRingtonePermission(final int ringtoneType, final int index) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio98297.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else { // no explanation needed yet
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Explains the need and, on Yes, opens the system screen that lets this package write
     * settings, with request code 50 so onActivityResult can continue. No or cancel clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = index;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Yes and No share one listener, which tells them apart by the button argument; cancel has its
     * own listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, clickListener)
            .setNegativeButton(android.R.string.no, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * An accent of -1 takes the text color of the theme's toolbar style; any other value is used
     * directly. The alternate color is the style's accent with toolbarColor as the fallback. The
     * play, pause and stop icons are tinted, and the title and time texts colored, with
     * toolbarColor.
     */
    private void applyToolbarTheme(final int swatchAccent) {
        final ImageView playImage;
        final ImageView pauseImage;
        if (swatchAccent == -1) {
            int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, toolbarTheme));
            }
        } else {
            toolbarColor = swatchAccent;
        }
        toolbarAltColor = toolbarColor;
        int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAltColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, toolbarTheme), toolbarColor);
        }
        playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(toolbarColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(toolbarColor);
        }
        final ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchAccent) {
        // A swatch color of -1 leaves the controls background unchanged; the accent is passed on
        // either way.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarTheme(swatchAccent);
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from
        // getPreferences, which holds the scroll and index state for this activity.
        return getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaybackOrder() {
        // A stored PLAYLIST_MODE wins; otherwise the local playlist's mode, then the service's,
        // then SEQUENTIAL. The stored text is parsed with valueOf, so it must be an enum name as
        // written by setPlaybackOrder.
        String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode order = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    private void setPlaybackOrder(Playlist.ShuffleMode order, String msg) {
        // Sets the order on both the local playlist and the playlist object the service holds,
        // which may be the same object, and persists it for getPlaybackOrder.
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = order;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        // The adapter is created once, with this activity passed for all three listener arguments;
        // later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio98297));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restoring the saved scroll after each swap keeps the list at the row stored by
        // savePlaylistState.
        restoreScrollPosition();
        // Autoplay is also checked here, because the playlist may arrive after the service
        // connection; the rules match onServiceConnected, so whichever of the two comes last
        // triggers it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(svcPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(svcPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The saved first visible row, default 0, from this activity's own preferences.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first completely visible row is stored; -1, when no row is fully visible, is
            // stored as 0. The playlist's playback state name and current index are written
            // alongside.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load Radio98297_playlist.json with the given max age in milliseconds;
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED are the broadcasts the receiver handles for loads.
     */
    private void startPlaylistLoad(final long maxAge) {
        final Intent intent = new Intent(
            "com.galravik.usaclassicrockradio.Radio98297.PlaylistManager.action.LOAD", null, this, Radio98297_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98297_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent(
            "com.galravik.usaclassicrockradio.Radio98297.PlaylistManager.action.SAVE", null, this, Radio98297_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98297_playlist.json");

        // The playlist is handed over through a static setter before the service starts, since the
        // SAVE intent itself carries only the file name.
        Radio98297_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist from the asset path with the current shuffle order and this class's name
     * as id, parks it in the manager, and asks the manager to expand it from the four resource
     * arrays and save it afterwards. The refresh progress stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
            "com.galravik.usaclassicrockradio.Radio98297.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio98297_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio98297/radio_playlist_468308_504518_98297";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist replaceWith = expander.build();
        Radio98297_PlaylistManager.setLoadedPlaylist(replaceWith);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio98297_track_files);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio98297_track_titles);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio98297_track_descriptions);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio98297_track_types);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98297_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Hands a new playlist to the service while keeping its place. If the service holds a
     * different playlist that is not the new one either, nothing changes. Otherwise the service's
     * current index is kept while it still points at the service's current item; else that item is
     * looked up in the new playlist by object, then by URI. For example, a playing URI at index 3
     * of the new playlist makes index 3 current. A service without a playlist gets the new one
     * directly.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.matches((Object) playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = svcPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentTrack = newPlaylist.indexOf(current);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied so the new playlist reports the state the
                // service is in.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean cachedFileExists(final String fileName) {
        // True only with a bound cache service, a non-empty name, and an existing file of that
        // name under the cache directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Clears the lookup state at once, then on the handler's thread removes the progress dialog,
     * fills the dialog fields and opens dialog 2. A null info or the TrackInfo.empty() instance
     * keeps only the item title; otherwise a non-empty song title follows after two line
     * separators, so "Station" and "Song" become "Station", blank line, "Song". The stream section
     * lists online status, current and unique listeners, peak, maximum and bitrate on five lines.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (info == null || info == TrackInfo.empty()) { // no stream metadata
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are cleared so those sections are hidden; the
                    // description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrack(item.uri);
                }
            });
        }
    }

    private boolean isNewTrack(final String url) {
        // True for any non-null URL that differs from lastBadHtml; a null lastBadHtml makes every
        // non-null URL new.
        return url != null && !url.equals(lastBadHtml);
    }

    private void showRefreshAction() {
        // may run before the menu is inflated; onCreateOptionsMenu calls it again
        // while startProgressPending is set
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshAction() {
        // Collapses the progress when the item exists, and clears the pending request in every
        // case so a later menu creation does not show it again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE counts
        // as none.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reconciles the cache service's entries for this playlist's tracks with files on disk,
     * network settings and what the audio service is playing. It reads everything through
     * activity, which must be set before execute, and returns whether any entry changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio98297 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {

                // Kept entries lose keep when caching is off or their file is gone; downloaded but
                // unkept entries become kept when their file exists with caching on, else they
                // fall back to NONE.
                boolean cacheEnabled = NetworkState.isCacheEnabled();
                boolean queueEnabled = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the placeholder from
                    // AudioItem.empty() is compared instead of the service's current item.
                    AudioItem current = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Checking isCancelled before each item lets onStop end a long pass early.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String streamUrl = item.uri;
                            boolean isPlayingThisTrack = item.isSameAs(current);
                            if (activity.audioCacheService.containsItem(streamUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUrl);
                                if (cacheItem.keep) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemKeep(streamUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // downloaded but not kept
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemKeep(streamUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are downloaded only when downloading is allowed
                                // and the track is downloadable and not live.
                                if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING entries for anything other than the
                                    // current track of this playlist become STOPPED.
                                    if (!isPlayingThisPlaylist || !isPlayingThisTrack) {
                                        activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (isPlayingThisPlaylist && isPlayingThisTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the keep and downloaded checks run; queue and
                    // playback states are left alone.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String streamUrl = item.uri;
                            if (activity.audioCacheService.containsItem(streamUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUrl);
                                if (cacheItem.keep) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemKeep(streamUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // downloaded but not kept
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemKeep(streamUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService svc = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Redraws only when not cancelled and something changed.
            if (!isCancelled() && (Boolean) o && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED replace the local playlist with
     * the manager's, apply the saved repeat mode and current shuffle order, sync it into the
     * service and refresh the list; NOT_LOADED starts an expansion, and an ERROR broadcast with
     * status ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.galravik.usaclassicrockradio.Radio98297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is decided before the playlist is replaced: true when the service has
                // no playlist or holds the same one as the old local playlist.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio98297_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // A loaded playlist gets the saved repeat mode (OFF if none), and its shuffle
                    // mode comes from getPlaybackOrder, whatever was stored with it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // The adopted playlist, with its new modes, is sent back to the manager to be
                    // saved.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgressUi();

                    // If the service is paused on this playlist the time text starts blinking.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.galravik.usaclassicrockradio.Radio98297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no playlist was loaded, it is built by expansion instead.
                expandPlaylist();
            } else if ("com.galravik.usaclassicrockradio.Radio98297.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                final Playlist loadedPlaylist = Radio98297_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden whether or not a playlist came back.
                hideRefreshAction();
            } else if (!"com.galravik.usaclassicrockradio.Radio98297.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galravik.usaclassicrockradio.Radio98297.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING has an
                // effect.
                final String status = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies the audio service's broadcasts to the controls, but only while the service is on
     * this playlist; broadcasts for other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackState = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);

                // The STATE extra is parsed as a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Playing: {
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Preparing shows the pause button, the service's now-playing title and a
                    // reset time before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets the seek bar, looked up if not cached, and the time to 0,
                    // shows play, stops blinking, and blanks the title unless it is already the
                    // no_track string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }
                // The list is redrawn after each state change so row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra, 0 when missing, drives both the seek bar and the time
                // text.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. A non-empty text is blanked while the
                // service is stopped and the current title is anything other than no_track, so a
                // stopped player keeps a blank title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast's message replaces the title when present.
                String error = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
}
