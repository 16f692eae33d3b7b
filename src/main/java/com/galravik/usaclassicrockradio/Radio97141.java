/*
 * Runs a radio playlist screen: it shows the list's tracks, binds to a playback service and a
 * cache service, and mirrors playback in the play and pause buttons, a title line and a time
 * counter. The playlist is either built at once from resource arrays or requested from a playlist
 * manager service, which answers with local broadcasts handled by PlaylistManagerReceiver.
 * Playback commands reach the audio service as started intents, and the service's state, position,
 * text and error broadcasts come back through AudioServiceReceiver. Bindings and receivers are
 * made in onStart and released in onStop, so the screen only follows playback while started.
 * Context menu actions go through a write-settings and storage-permission flow before a ringtone
 * is set, or to the cache service for downloads. After the cache service connects, CacheSyncTask
 * checks its records against the files on disk in the background.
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

public class Radio97141 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to handle
        }
    }

    /**
     * Turns the audio service's local broadcasts into screen updates. onStart registers it and
     * onStop unregisters it, so it only acts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The playlist guard below runs before any action is read, so state, position, text
            // and error broadcasts are all dropped while audioService is null or holds another
            // playlist.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the STATE extra is missing,
                // so every STATE_CHANGED sender must include a valid name.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is loading: show its text, show the pause button, and reset the
                    // seek bar and clock to zero before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // The blinker toggles the counter's visibility, so stopping it mid-cycle
                        // could leave the counter hidden; visibility is forced back on after each
                        // stop.
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so this state looks it up again; it is the only
                        // place in the class where seekBar is assigned a view.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clear the track title unless it is the "no track" text
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // syncPlayerUi reads the position and reposts progressUpdater, so the clock
                    // starts ticking again after a resume.
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // On pause the seek bar and clock keep the last position and the blinker makes
                    // the counter flash.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Row appearance follows the playback state, so every state change redraws all
                // rows; recyclerView is assigned in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches update the clock; the seek bar moves only when a SeekBar reference
                // is held.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
                // Null or empty text is replaced by the no_track string. Non-empty text arriving
                // after playback stopped is blanked unless the title already shows no_track.
                // Example: title "Song A", state Stopped, incoming "Song B" gives "".
                if (title != null && title.length() != 0) {
                    // Don't show the text once playback has stopped
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title as it is; otherwise the error text
                // replaces the title.
                String message =
                        intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list becomes the activity's
     * playlist, a failed load starts an expansion, and an expansion error stops the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean startPlaying;
            // startPlaying is computed before the playlist field is replaced, so it compares
            // against the old list: true only when the service has no playlist or holds the same
            // playlist as this activity.
            if ("com.galravik.usaclassicrockradio.Radio97141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                startPlaying = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                // Loaded lists get the saved repeat mode and the activity's shuffle mode, whatever
                // was saved with them.
                String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
                // Absent REPEAT_MODE gives OFF; a stored name that is not a RepeatMode constant
                // makes valueOf throw.
                Playlist.RepeatMode repeatMode = savedRepeat != null ?
                        Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The new list is read from a static slot on the manager class, not from the
                // intent; when it is null the whole update is skipped.
                Playlist newPlaylist = Radio97141_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the playlist used by the audio service if we have one
                    updateServicePlaylist(playlist);

                    // refreshPlaylistView binds the list and may start autoplay; savePlaylist then
                    // writes the list back through the manager with the repeat and shuffle modes
                    // just applied.
                    refreshPlaylistView();
                    savePlaylist();
                    // The service only takes the list when it held none or the same playlist, so
                    // playback of some other list is not replaced.
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // syncPlayerUi never starts the blinker, so the paused case is handled just
                    // below.
                    syncPlayerUi();

                    // Pause the blinker again if the player is paused
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.galravik.usaclassicrockradio.Radio97141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Instruct the playlist manager to expand the playlist from resources
                expandPlaylist();
            } else if ("com.galravik.usaclassicrockradio.Radio97141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, but there is no savePlaylist call here because
                // expandPlaylist already asks the manager to save after expanding.
                startPlaying = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ?
                        Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio97141_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Update the playlist used by the audio service if we have one
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when getCurrentPlaylist returned null, so the refresh indicator stops
                // after every expansion reply.
                hideRefreshAction();
            } else if ("com.galravik.usaclassicrockradio.Radio97141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do on success
            } else if ("com.galravik.usaclassicrockradio.Radio97141.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name outside PlaylistStatus; a missing STATUS
                    // extra skips the switch.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
    }

    /**
     * Registered for the ringtone service's success and error actions; both branches are empty, so
     * those results cause no change on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do on success
            } else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not handled here
            }
        }
    }

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Content view of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Looked up lazily by setCurrentTimeText; the blinker toggles its visibility while playback is
     * paused.
     */
    private TextView timeCurrentView;
    /**
     * Only the Stopped branch of AudioServiceReceiver looks this up, and onStop sets it back to
     * null.
     */
    private SeekBar seekBar;
    /**
     * One Toast is reused by showToast, so each new message overwrites the text of the previous
     * one.
     */
    private Toast toast = null;

    /**
     * Obtained in onCreate; all three receivers register through it, so their broadcasts must be
     * sent with LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it, onStop unregisters and clears it, and the null checks prevent double
     * registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Tint for the playback controls, title and clock; applyToolbarColors replaces it from the
     * theme or the swatch text colour.
     */
    private int toolbarThemeColor = DEFAULT_COLORS;

    private int toolbarAccentColor = DEFAULT_COLORS;
    /**
     * Set by onToolbarSwatchReady and used as the playback bar's background.
     */
    private int toolbarSwatchColor;
    /**
     * true from the bindService call until onStop unbinds, so a second onStart while the first
     * connection is pending does not bind again.
     */
    private boolean serviceBinding = false;
    /**
     * true only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; later code still checks audioService
            // for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService =
                    (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // Runs first so the controls reflect playback that was already going on before this
            // activity bound.
            syncPlayerUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() ==
                    AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Make sure that the audio service is using this playlist
            if (playlist != null && audioService != null) {
                // Three cases: the service has no tracks, so it gets this list; the service holds
                // the same playlist, so the activity switches to the service's instance; or it
                // holds another non-empty list, which is left playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopt the service's copy of this playlist
                    playlist = servicePlaylist;
                    // The playlist field and the adapter now refer to the object returned by
                    // getPlaylist, so index changes made through either are seen by both.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        // Update the adapter with the new playlist
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index from the launching intent wins over the first-track default. Each
                // is consumed once, so a reconnect does not replay it. refreshPlaylistView uses
                // the same fields when the playlist arrives after the service.
                // Only start playback if the player is stopped or paused on another playlist
                boolean mayAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist);
                // mayAutoPlay uses && before ||: true when stopped, or when paused on another
                // list. Example: paused on this same list gives false, so the user's pause is
                // kept. Both autoplay requests are consumed whether or not they play.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference and serviceBinding
        // is left unchanged.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Holds bindService's return value from onStart and is set true again on connection, so a
     * failed bind is retried at the next onStart.
     */
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheServiceBound = true;

            // Both cache calls run before the sync task starts, so the task reads the cache after
            // mergeAndDelete has run on the per-activity file.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Radio97141_cache.dat");
            // A new task is made on every connection because an AsyncTask can execute only once;
            // radio is set before execute since doInBackground reads the activity through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio97141.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * The running cache check, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    /**
     * The refresh item of the options menu, kept only when needRefreshAction is true.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made before refreshMenuItem existed; onCreateOptionsMenu
     * replays it and the flag survives recreation.
     */
    private boolean startProgressPending;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    private AudioService audioService;
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the list comes from the playlist manager (expandable) or is built directly from
     * resources; onRestart and onStop act only when true.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of the first track once both the service and the playlist exist; true only
     * for a fresh launch that is not from a notification, and cleared after the first attempt.
     */
    private boolean autoPlayPending;

    private CacheLoader cacheLoader;
    /**
     * Item whose track info is being fetched; saved as a parcelable so a recreated activity knows
     * a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Declared volatile, so a write on one thread is seen by others; hasSourceChanged compares
     * uris with it and it is kept in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * The running track info task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask pendingTrackTask;

    /**
     * Each tick applies blinkVisible and then flips it, so two ticks make one on-and-off cycle of
     * the counter.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service is playing, so the loop ends by
     * itself on pause or stop and syncPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // Update the time display and the seek bar if we have one;
                // otherwise just the time display
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00"; the bar still gets -1, which the ProgressBar
                    // clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // With no seek bar the next tick is posted on timeCurrentView instead; either
                    // view's post runs on the UI thread.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * -1 until onCreate asks StationNames for the station id; the share fallbacks pass it to
     * StationNames.getName.
     */
    int appNameRes = -1;
    /**
     * true while the track info result dialog is meant to show; OK or back clears it, and
     * onPrepareDialog only fills the view while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The track info text fields feed the result dialog rows; null or empty hides a row, and all
     * are saved and restored so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Managed dialog id of the progress dialog shown while info is fetched.
     */
    private static final int TRACK_INFO_DIALOG = 3;
    /**
     * Vertical scroll of the dialog, captured in onSaveInstanceState and reapplied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Managed dialog id of the dialog that shows the fetched info.
     */
    private static final int LISTEN_TRACK_INFO_DIALOG = 2;
    /**
     * The SET_* request and the playlist position waiting for a permission; both are -1 when
     * nothing is pending and are reset after every outcome.
     */
    private int pendingPermissionRequest = INVALID_PERMISSION_REQUEST;
    private int pendingPermissionOption = INVALID_OPTION_ITEM_ID;
    /**
     * The three allowed flags gate both adding the matching context menu entry and acting on it
     * when selected.
     */
    private boolean alarmAllowed = false;

    private boolean notificationAllowed = false;

    private boolean ringtoneAllowed = false;

    protected RecyclerView recyclerView;
    /**
     * The list on screen; replaced by manager replies and, in onServiceConnected, by the service's
     * own instance of the same playlist.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    /**
     * The visibility the next blinker tick applies to the time counter.
     */
    private boolean blinkVisible = false;

    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable delegates to it.
     */
    private static ParentChecker activityHelper = new ParentChecker();
    /**
     * true pins the share item as an action in the toolbar; false removes it from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Last text given to setTrackTitle; saved across recreation and compared with the no_track
     * string before blanking the title.
     */
    private String statusText;
    private boolean shareAllowed = true;
    /**
     * Cached title view, cleared in onStop and in playTrackAt; syncPlayerUi only pushes the
     * service's text while this is null.
     */
    private TextView trackTitleView;

    /**
     * Request code for the system write-settings screen, handled in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The SET_* codes are both the pending request kind and the code passed to requestPermissions,
     * so onRequestPermissionsResult maps them straight to a ringtone type.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;
    private static final int INVALID_PERMISSION_REQUEST = -1;
    private static final int INVALID_OPTION_ITEM_ID = -1;
    /**
     * Context menu group ids choose the action; each item's id carries the playlist position it
     * was built for.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_ITEM = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ITEM = 12;
    private static final int CONTEXT_MENU_CLEAR_CACHE_ITEM = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_ITEM = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_ITEM = 19;
    /**
     * Initial value of both toolbar colour fields until applyToolbarColors runs.
     */
    private static final int DEFAULT_COLORS = 0xdfffffff;

    @Override
    public void onItemClick(int position) {
        // Negative positions such as -1 are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry is added with the action as group id and the position as item id, which
     * onContextItemSelected decodes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid index or no playlist yields an empty menu with no header.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, as decided by hasPhone.
        if (ringtoneAllowed && hasPhone()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_MENU_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97141_activity_title);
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

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the fixed key "material" to the shared helper.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The grant is re-checked with canWriteSettings rather than read from resultCode; when
            // granted, the saved request continues into the storage-permission step, otherwise it
            // is dropped.
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != INVALID_PERMISSION_REQUEST &&
                            pendingPermissionOption != INVALID_OPTION_ITEM_ID) {
                        requestSavePermission(pendingPermissionRequest,
                                pendingPermissionOption);
                    }
                } else {
                    pendingPermissionRequest = INVALID_PERMISSION_REQUEST;
                    pendingPermissionOption = INVALID_OPTION_ITEM_ID;
                }
            } break;
        }
        // Every request code, including this one, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play re-sends this activity's playlist to the service before the PLAY intent, so it
            // always plays this list at its current index, or index 0 when there is no playlist.
            if (id ==
                    R.id.play) {
                if (audioService != null) {
                    // Ensure service is using the correct playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra(
                            "com.galravik.usaclassicrockradio.extra.TRACK_INDEX",
                            playlist != null ?
                                    playlist.getCurrentIndex()
                                    : 0);
                    intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id ==
                    R.id.pause) {
                // Pause and stop are sent whichever playlist the service holds.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id ==
                    R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id ==
                    R.id.prev) {
                // When the service plays this list it moves to the previous track; otherwise only
                // the local index moves and rows redraw, with no playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id ==
                    R.id.next) {
                // Same split as prev: the service skips ahead, or the local index advances in
                // MANUAL mode.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id ==
                    R.id.indicator_shuffle) {
                    // Toggles against getPlaylistMode, which prefers the saved preference over the
                    // list's own mode. Example: saved SEQUENTIAL becomes SHUFFLE with the "shuffle
                    // on" toast.
                    if (getPlaylistMode() ==
                           Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist or no mode
                // the first tap gives ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu; -1 goes to the
        // superclass.
        int position = item.getItemId();
        if (position == INVALID_OPTION_ITEM_ID) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Each sound type checks write-settings first: granted goes straight to the
            // storage-permission step, otherwise the user is sent to the settings screen and
            // onActivityResult resumes the same request.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSavePermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST,
                                position);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSavePermission(SET_NOTIFICATION_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST,
                                position);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSavePermission(SET_ALARM_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, position);
                    }
                }
                break;
            // Shares the item's text as plain text; a missing playlist or item shows an error
            // toast and no share sheet opens.
            case CONTEXT_MENU_SHARE:
                if (shareAllowed) {
                    int errorResId = R.string.error_no_playlist;
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String listening =
                                    buildListeningText(item2);
                            // Empty text falls back to the listening_to string with the station
                            // name.
                            if (listening.length() == 0) {
                                listening = getString(R.string.listening_to,
                                        StationNames.getName(this, appNameRes));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listening);
                        } else {
                            errorResId =
                                    R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorResId,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Only the item is stored here; showDialog leads to onPrepareDialog, which starts the
            // matching fetch task.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_RESUME:
                playTrackAt(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the position is its
            // current track; any other row is ignored without a message.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null) {
                    if (playlist != null &&
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null) {
                    if (playlist != null &&
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track of this playlist, playback stops and the cache order of its
            // uri is set to 0; for other rows only the cache order changes, and only when the
            // cache service is bound.
            case CONTEXT_MENU_RESET_ITEM:
                if (audioService != null && playlist != null) {
                    boolean changedCurrentTrack = false;
                    if (playlist.isSamePlaylist(
                            audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(
                            position)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemOrder(
                                    playlist.getUri(
                                        position),
                                    0);
                        }
                        changedCurrentTrack = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemOrder(
                                playlist.getUri(position), 0);
                        changedCurrentTrack = true;
                    }

                    if (changedCurrentTrack) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Only downloadable, non-live items can be cached; the download carries a pending PLAY
            // intent that can start playback of this position after the download.
            case CONTEXT_MENU_CACHE_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {

                        // Fresh request codes from IdGenerator keep these PendingIntents distinct
                        // from existing ones whose intents differ only in extras.
                        int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String statusMessage = audioItem.title;

                        // Intent for the AudioService
                        // to start playback once the file has downloaded
                        Intent playIntent =
                            new Intent(
                                "com.galravik.usaclassicrockradio.audio.action.PLAY",
                                null, this,
                                AudioService.class);
                        playIntent.putExtra(
                                "com.galravik.usaclassicrockradio.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE",
                                3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97141_PlaylistManager.getPrefix());
                        if (statusMessage != null && !statusMessage.isEmpty()) {
                            playIntent.putExtra(
                                    "com.galravik.usaclassicrockradio.extra.TITLE",
                                    statusMessage);
                        }
                        // A nested pending intent that asks the manager to load the saved playlist
                        // file travels with the play intent.
                        Intent start =
                            Radio97141_PlaylistManager.createLoadIntent(
                                this, "Radio97141_playlist.json");
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                    IdGenerator.next(),
                                    start,
                                    0));
                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null) {
                            // A bound cache service gets a direct call; otherwise a DOWNLOAD
                            // intent starts the service with the same uri and pending intent.
                            if (audioCacheService != null) {
                                // Download the item's URI and play it once it's done
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                // Instruct the cache service to download it
                                Intent cacheDownloadIntent = new Intent(
                                    "com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                cacheDownloadIntent.putExtra(
                                        "com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
                                cacheDownloadIntent.putExtra(
                                        "com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
                                cacheDownloadIntent.putExtra(
                                        "com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(cacheDownloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same download path as caching but with autoplay off and no pending play intent.
            case CONTEXT_MENU_DOWNLOAD_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {

                        if (audioCacheService != null) {
                            // Instruct the audio cache service to download the item's URI
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            // Instruct the cache service to download it
                            Intent cacheDownloadIntent = new Intent(
                                    "com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheDownloadIntent.putExtra(
                                    "com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
                            cacheDownloadIntent.putExtra(
                                    "com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
                            startService(cacheDownloadIntent);
                        }
                    }
                }
                break;
            // Clearing only happens through a bound cache service; unlike download and delete
            // there is no intent fallback.
            case CONTEXT_MENU_CLEAR_CACHE_ITEM:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_CACHED_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Instruct the audio cache service to delete the item's cached file
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            // Instruct the cache service to delete it
                            Intent cacheDeleteIntent = new Intent(
                                    "com.galravik.usaclassicrockradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheDeleteIntent.putExtra(
                                    "com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
                            startService(cacheDeleteIntent);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass; every handled group returns true even when its
            // action was skipped.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle state) {

        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The layout is available after super.onCreate, since the views below are looked up right
        // after it.
        setToolbarTitle(R.string.Radio97141_activity_title);

        // The controls stub is replaced by the radio_controls layout; with NO_ID the inflated view
        // keeps its own id, so the play, pause and stop buttons are found by their ids.
        ViewStub controlsStub =
                (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);

            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and share this activity as click listener.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = StationNames.getStationId(this);
        }

        // true when a track info fetch was under way at save time; it then blocks the normal 24
        // hour playlist load below.
        boolean showedTrackInfo = false;
        if (state != null) {
            showingTrackInfo =
                state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrackItem =
                (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showedTrackInfo = true;
            }
            trackInfoTitle =
                state.getString("TrackInfoTitle");
            trackInfoAlbum =
                state.getString("TrackInfoAlbum");
            trackInfoArtist =
                state.getString("TrackInfoArtist");
            trackInfoYear =
                state.getString("TrackInfoYear");
            trackInfoShoutcast =
                state.getString("TrackInfoShoutcast");
            trackInfoDescription =
                state.getString("TrackInfoDescription");
            trackInfoScrollY =
                    state.getInt("TrackInfoScrollY", 0);
            statusText =
                    state.getString("StatusText");
            // The saved title is put back on screen at once; setTrackTitle also keeps statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending =
                state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                state.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // AutoPlayTrack names a track to play once ready; fromNotification suppresses the default
        // first-track autoplay.
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra(
                    "fromNotification", false);
        }

        // Example: a fresh launch with no saved state and not from a notification sets this true;
        // a rotation restores state, so it is false.
        autoPlayPending = state == null && !fromNotification;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the list.
        boolean loadedFromPlaylistManager = Radio97141_PlaylistManager.isLoadingOrExpanding(this);

        if (!loadedFromPlaylistManager) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97141_track_types, R.array.Radio97141_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Asks for the saved list with a maximum age of 86400000 ms (24 hours), or 0 while
                // the track info dialog is shown or a fetch is pending.
                requestPlaylistLoad(
                        !showingTrackInfo && !showedTrackInfo ?
                                86400000L :
                                0L);
            } else {
                // Non-expandable lists are built here from resource arrays with no manager round
                // trip, using the same path, modes and id that expandPlaylist gives its expander.
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio97141/radio_playlist_468308_504518_97141";
                Playlist.PlaylistExpander resourceExpander = playlistExpander
                        .fromResources(this,
                            R.array.Radio97141_track_files,
                            R.array.Radio97141_track_titles,
                            R.array.Radio97141_track_descriptions,
                            R.array.Radio97141_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            // On recreation the flags restored from state are kept; only a fresh start recomputes
            // them.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97141_track_types, R.array.Radio97141_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If it's still expanding, wait for the response
            if (Radio97141_PlaylistManager.isExpanding(this)) {
                // A running expansion shows the refresh progress, or marks it pending until the
                // menu exists.
                showRefreshAction();
            }
        }
        // Makes the volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        // Managed dialogs are created once per id and reused; onPrepareDialog runs before each
        // show and removeDialog forces a fresh build.
        switch (id) {

            case LISTEN_TRACK_INFO_DIALOG:
                LayoutInflater layoutInflater =
                        LayoutInflater.from(this);
                // Inflate the track info view
                trackInfoView =
                        layoutInflater.inflate(R.layout.audio_track_info, null);

                // OK and back both clear showingTrackInfo, so a later prepare leaves the view as
                // it is.
                final AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The dismiss button was clicked
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        // The back button was pressed
                                        showingTrackInfo = false;
                                    }
                                });

                dialog = builder.create();
                break;
            // Cancelling the progress dialog cancels the fetch task and removes the dialog so the
            // next showDialog builds a new one; with no task running cancel does nothing more.
            case TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned as an action with its icon; otherwise it is removed from the
        // menu.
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
        // When the refresh item stays, a pending progress request is replayed now that the item
        // exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass's delayed load, the ad is loaded again into the same content
        // layout.
        super.onDelayedAdLoad();

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling stops a running info fetch and pendingTrackItem is cleared with it.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Prefers the service's now-playing text and shareable uri, e.g. "listening_to" with
            // "Song A" plus a space and the uri; without a service track it uses the list's
            // current item, and finally the station name.
            case R.id.share: {
                String listening  = "";
                if (audioService != null && audioService.hasTrack()) {
                    String itemText = audioService.getNowPlayingText();
                    if (itemText != null && itemText.length() > 0 &&
                            !itemText.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, itemText);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (listening.length() > 0) {
                            listening = listening + " ";
                        }
                        listening = listening + item2.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    listening = buildListeningText(playlist.getCurrentItem());
                }
                if (listening.length() == 0) {
                    listening = getString(R.string.listening_to, StationNames.getName(this,
                            appNameRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listening);

                startActivity(sendIntent);

                handled = true;
            } break;
            // Shuffle changes from the menu show no toast; since handled stays false the item also
            // goes to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                handled = false;
                break;
            // The repeat items need a playlist; without one the selection goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Turn off repeat mode
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Repeat all songs
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // Repeat the current track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can restore it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Radio97141.this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Always shows the "no current track" toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return handled ||
                super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves scroll position, playback state and current index to the activity's preferences.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == LISTEN_TRACK_INFO_DIALOG) {
            // Each optional row's heading, rule line and text are hidden together when its text is
            // null or empty; a missing title shows the track_has_no_title string instead.
            if (showingTrackInfo &&
                    trackInfoView != null) {
                TextView textView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle == null ||
                            trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                // showTrackInfo stores empty artist, album and year, so after it only the title,
                // the shoutcast row and the description can show.
                if (trackInfoArtist == null ||
                        trackInfoArtist.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null ||
                        trackInfoAlbum.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null ||
                        trackInfoYear.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null ||
                        trackInfoShoutcast.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null ||
                        trackInfoDescription.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog's layout pass; before
                        // that the content has no height to scroll.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == TRACK_INFO_DIALOG) {
            // The fetch depends on the type: live streams use StreamInfoTask2 unless the uri
            // matches lastBadHtml, assets are read through an asset descriptor, and other items
            // use StreamInfoTask with the uri.
            final AudioItem pendingTrack = pendingTrackItem;
            if (pendingTrack != null) {
                if (pendingTrack.type.isLiveStream()) {
                    if (hasSourceChanged(pendingTrack.uri)) {
                        // Start track info command
                        pendingTrackItem = pendingTrack;
                        StreamInfoTask2 task = new StreamInfoTask2(new Radio97141$15(this, pendingTrack));
                        pendingTrackTask = task;
                        task.execute(pendingTrack.uri);
                    } else {
                        // A live stream whose uri matches lastBadHtml, or a null uri, skips the
                        // fetch and shows only the item title.
                        showTrackInfo(pendingTrack, TrackInfo.empty());
                    }
                } else {
                    pendingTrackItem = pendingTrack;
                    MetadataCallback listener = new Radio97141$16(this, pendingTrack);
                    if (pendingTrack.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTrackTask = task;
                        try {
                            String fileName = pendingTrack.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset names are relative to the playlist folder. Example: folder
                            // "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets()
                                    .openFd(
                                            fileName);
                            task.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            // On an open failure both pending fields are cleared and a runnable is
                            // posted to the handler.
                            e.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio97141$17(this, pendingTrack));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTrackTask = task;
                        task.execute(pendingTrack.uri);
                    }
                }
            } else {
                // If there's no pending track info, dismiss the dialog and say so
                if (handler != null) {
                    handler.post(new Radio97141$18(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        // requestCode is the SET_* value passed to requestPermissions; the position comes from
        // pendingPermissionOption. An empty grantResults array sets nothing.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionOption, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case SET_NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionOption, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case SET_ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionOption, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is reset after every result, including codes handled by the superclass.
        pendingPermissionRequest = INVALID_PERMISSION_REQUEST;
        pendingPermissionOption = INVALID_OPTION_ITEM_ID;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed lists react: an EXPANDED status starts a new expansion and SAVED
        // asks for the file with a 24 hour maximum age; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio97141_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Keys must match the reads in onCreate exactly, including the "LastBad7Html" key as
        // written.
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo",
                showingTrackInfo);

        // The scroll offset is written only while the info dialog shows; otherwise onCreate reads
        // the default 0.
        if (showingTrackInfo &&
                trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle",
                trackInfoTitle);
        state.putString("TrackInfoAlbum",
                trackInfoAlbum);
        state.putString("TrackInfoArtist",
                trackInfoArtist);
        state.putString("TrackInfoYear",
                trackInfoYear);
        state.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        state.putString("TrackInfoDescription",
                trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady",
                startProgressPending);
        state.putBoolean("NeedRefreshAction",
                needRefreshAction);
        state.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        state.putString("StatusText",
                statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
            // player type 3 go with the bind intent.
            serviceBinding = true;
            Intent intent = new Intent(
                "com.galravik.usaclassicrockradio.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE",
                    3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns false when the bind cannot be made, which leaves the flag false
            // so the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is made and registered only if onStop cleared it.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter =
                    new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.galravik.usaclassicrockradio.Radio97141.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.galravik.usaclassicrockradio.Radio97141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.galravik.usaclassicrockradio.Radio97141.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.galravik.usaclassicrockradio.Radio97141.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Right after the first bind audioService is still null, so this only updates the screen
        // when a service reference is already held.
        syncPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A save is started only when the manager is not already saving or expanding.
        if (playlistExpandable &&
                !Radio97141_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) makes isCancelled true, which ends the task's loop and keeps onPostExecute
        // from redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // The cached views are dropped so the next updates look them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour; the text colour is still applied.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout playbackBar =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (playbackBar != null) {
                playbackBar.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarColors(int textColor) {
        // -1 asks for the theme's text colour; when the toolbar_theme attribute resolves to 0 the
        // previous colour is kept.
        if (textColor == -1) {
            int themeFlags = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (themeFlags != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, themeFlags));
                toolbarThemeColor = textColor;
            }
        } else {
            toolbarThemeColor = textColor;
        }
        // The accent starts as the text colour and is replaced by the theme's accent when there is
        // one; it does not tint anything in this class.
        toolbarAccentColor = toolbarThemeColor;

        int themeFlags = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (themeFlags != 0) {
            toolbarAccentColor = ThemeAttrs
                    .getAccentColor(ThemeAttrs.getStyleSpecs(this, themeFlags), toolbarThemeColor);
        }
        // Play, pause, stop, title and clock all take the same colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarThemeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarThemeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One shared file holds REPEAT_MODE and PLAYLIST_MODE; the list position uses getPreferences,
     * a separate file tied to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.galravik.usaclassicrockradio.Radio97141.PlaylistManager.action.SAVE", null,
                this, Radio97141_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio97141_playlist.json");
        // The list goes to the manager through its static slot, so setCurrentPlaylist must run
        // before startService.
        Radio97141_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Brings the audio service's playlist in line with a newly loaded copy
    private void updateServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different list that is not the same playlist as the new one,
        // nothing changes. Otherwise the new list gets the service's current track and playback
        // state, then replaces the service's list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: service index 4 whose item is no longer the playing item; the
                    // playing item is searched in the new list, first by item and then by uri,
                    // finding 7, so the new list's index becomes 7.
                    int newTrack = servicePlaylist.getCurrentIndex();
                    // Check whether the service's current track is still the playing item
                    if (newTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrack),
                            audioService.getCurrentItem())) {
                        // Look for the playing item in the new playlist
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newTrack = newPlaylist.indexOf(serviceItem);
                            if (newTrack == -1) {
                                newTrack =
                                        newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            newTrack = -1;
                        }
                    }
                    // Set the playlist to the same track as the audio service
                    if (newPlaylist.isValidIndex(newTrack)) {
                        // An index of -1 or one outside the list leaves the new list's index
                        // unchanged.
                        newPlaylist.setCurrentIndex(newTrack);
                    }
                }
                // Set the playlist to the same state as the audio service
                newPlaylist.playbackState =
                    audioService.getState();
            }
            // Reached when the service had no list, a matching list, or the same playlist; player
            // type 3 follows every such hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only give it the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this,
                            this, playlist,
                            R.layout.audio_list_row_radio97141));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay only runs once both the playlist and the service exist, so whichever arrives
        // second, here or in onServiceConnected, starts it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Same stopped-or-paused-elsewhere rule as onServiceConnected. Example: paused on
                // another playlist with autoPlayTrack 2 plays track 2; playing anything plays
                // nothing.
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Only start playback if the player is stopped or paused on another playlist
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingThisPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no requested index and no pending first-track play there is nothing to
                // start.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Only start playback if the player is stopped or paused on another playlist
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingThisPlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void requestWriteSettingsPermission(final int item, final int option) {
        // Store the item and menu option so we can restore them once we get the permission
        pendingPermissionRequest = item;
        // The pair is kept so onActivityResult can resume the same request after the settings
        // screen.
        pendingPermissionOption = option;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the manage write settings screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this app's package, so the settings screen
                                // opens on this app's own switch.
                                intent.setData(
                                        Uri.parse("package:com.galravik.usaclassicrockradio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                                break;
                            // The No button and any other value cancel the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = INVALID_PERMISSION_REQUEST;
                                pendingPermissionOption = INVALID_OPTION_ITEM_ID;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = INVALID_PERMISSION_REQUEST;
                        pendingPermissionOption = INVALID_OPTION_ITEM_ID;
                    }
                });
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Default 0 scrolls to the top when no position was saved.
            int firstVisibleItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // The saved state name and index are written next to the scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * False with no service or no playlist; every same-playlist check in the class goes through
     * here or the same isSamePlaylist call.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void expandPlaylist() {
        Intent playlistExpanderIntent = new Intent(
                "com.galravik.usaclassicrockradio.Radio97141.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97141_PlaylistManager.class);
        // The expander gets a path, modes and id but no resource arrays; the manager receives the
        // array ids as extras and fills the list from them.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Radio97141/radio_playlist_468308_504518_97141";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio97141_PlaylistManager.setCurrentPlaylist(
                expander.build());
        playlistExpanderIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97141_track_files);
        playlistExpanderIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97141_track_titles);
        playlistExpanderIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97141_track_descriptions);
        playlistExpanderIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97141_track_types);
        playlistExpanderIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio97141_playlist.json");
        // The manager saves to the same JSON file after expanding, which is why the EXPANDED
        // branch does not save.
        playlistExpanderIntent.putExtra(
                "com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpanderIntent);
        showRefreshAction();
    }

    /**
     * The loaded list comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent loadPlaylistIntent = new Intent("com.galravik.usaclassicrockradio.Radio97141.PlaylistManager.action.LOAD", null,
                this, Radio97141_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio97141_playlist.json");
        // Pass the max age of the playlist to use
        loadPlaylistIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadPlaylistIntent);
    }

    private void requestSavePermission(final int item, final int option) {
        // Store the item and menu option so we can restore them once we get the permission
        pendingPermissionRequest = item;
        pendingPermissionOption = option;

        // Without storage permission the request goes to the system dialog, after an explanation
        // when the platform asks for one; the result arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pending request, which equals item
                                        // unless another request replaced it.
                                        ActivityCompat.requestPermissions(
                                                Radio97141.this,
                                                new String[]
                                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = INVALID_PERMISSION_REQUEST;
                                        pendingPermissionOption = INVALID_OPTION_ITEM_ID;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = INVALID_PERMISSION_REQUEST;
                                pendingPermissionOption = INVALID_OPTION_ITEM_ID;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        item);
            }
        } else {
            // With permission already held the ringtone is set at once and the pending pair
            // cleared.
            switch (item) {
                case SET_RINGTONE_PERMISSION_REQUEST:
                    setRingtone(option, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSION_REQUEST:
                    setRingtone(option, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_PERMISSION_REQUEST:
                    setRingtone(option, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = INVALID_PERMISSION_REQUEST;
            pendingPermissionOption = INVALID_OPTION_ITEM_ID;
        }
    }

    private void showConfirmDialog(String message, final DialogInterface.OnClickListener handler,
            final DialogInterface.OnCancelListener cancelHandler) {
        // One listener serves both buttons; it tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, handler)
                .setNegativeButton(android.R.string.no, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }

    }

    /**
     * Collapses the progress action view and cancels any pending request to show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    private void playTrackAt(int index) {
        // The local index is set first so the list and the adapter agree on the current row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                (AudioItem) adapter.getItem(index) : null;
        // Without an adapter item or a service nothing is started.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the following syncPlayerUi push the new track's
            // title.
            trackTitleView = null;
            // When not bound, the same PLAY intent is used to bind, and onServiceConnected syncs
            // the screen once connected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE blocks ringtones.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means mounted read-write; a read-only mount fails this check.
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the item's progress view now, or records the request until onCreateOptionsMenu
     * creates the item.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void setRingtone(int option, int ringtoneType) {
        // Checked in order: storage, playlist, valid index, not live, then telephony for the
        // ringtone type; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(option) ?
                        playlist.getItem(option) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio97141.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio97141.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the ringtone
                        // type; its result broadcasts reach SetRingtoneReceiver.
                        Intent intent = new Intent(Radio97141.this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio97141.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio97141.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio97141.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode value, String message) {
        // The service is told through its setter, the local list is updated, and the mode is saved
        // as its enum name.
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }

        if (playlist != null) {
            playlist.repeatMode = value;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }
        // Menu calls pass null and show no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode value, String message) {
        if (playlist != null) {
            playlist.shuffleMode = value;
        }
        // Unlike repeat, shuffle is written straight into the service's playlist object.
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so the title survives recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Made once with empty text; later calls only replace the text and show it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // The pending fields are cleared on the calling thread; the dialog work is posted to the
        // UI thread.
        pendingTrackItem = null;
        pendingTrackTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_DIALOG);
                    // TrackInfo.empty() is a shared instance compared by reference, so only that
                    // exact object skips the statistics.
                    String status = "";
                    // empty() is compared by reference. It means no statistics, so only the
                    // item title is shown.
                    if (info != null && info != TrackInfo.empty()) {
                        String cr = System.getProperty("line.separator");

                        String title = info.getSongTitle();
                        // Example: item "Station" with song "Tune" gives "Station", two line
                        // separators, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = title.length() > 0 ?
                                item.title + cr + cr + title : item.title;

                        // status lines: online when info.status is non-zero, then current and
                        // unique listeners, peak, maximum and bitrate, each on its own line.
                        status +=
                            getString(
                            info.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline);

                        status += cr;
                        status +=
                            getString(
                                R.string.
                                metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners);
                        status += cr;
                        status +=
                                getString(
                                    R.string.
                                    metadata_peak_listeners,
                                    info.peakListeners);
                        status += cr;
                        status +=
                                getString(
                                    R.string.
                                    metadata_max_listeners,
                                    info.maxListeners);
                        status += cr;
                        status +=
                                getString(
                                    R.string.
                                    metadata_bitrate,
                                    info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }

                    // The statistics go into the shoutcast row; artist, album and year are emptied
                    // so their rows hide.
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts at the top of the scroll view.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(LISTEN_TRACK_INFO_DIALOG);
                    hasSourceChanged(item.uri);
                }
            });
        }
    }

    private void syncPlayerUi() {
        // Nothing is touched when the service plays another playlist, so another list's progress
        // never shows here.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                String songName = null;
                // The title is only pushed while the view cache is empty, e.g. after playTrackAt
                // or onStop cleared it.
                if (trackTitleView == null) {
                    songName = audioService.getNowPlayingText();
                    setTrackTitle(songName);
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ?
                    TimeFormatter.format(position) : "0:00");
                // Starts the one-second progress loop while playing.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service holds this list; in every other case play
        // shows. The stop button is not touched.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a special grant checked with canWrite; older
        // versions need none.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * A null uri gives false, and a null lastBadHtml lets any non-null uri through.
     */
    private boolean hasSourceChanged(String uri) {
        // True unless the uri is the one last recorded as bad
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType){
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Example: title "Song", artist empty, album "LP", year "1975" gives "Song (LP, 1975)", then a
     * space and the uri if shareable, all inside listening_to. An empty title uses the uri alone.
     */
    private String buildListeningText(AudioItem item) {
        String listening = "";
        if (item != null) {
            String title = item.title;

            if (title == null || title.length() == 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listening = item.uri;
                }
            } else {
                listening = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    listening += " (";
                    if (hasArtist) {
                        listening += artist;
                        if (hasAlbum) {
                            listening += ", " + album;
                        }
                        if (hasYear) {
                            listening += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listening += album;
                        if (hasYear) {
                            listening += ", " + year;
                        }
                    } else if (hasYear) {
                        listening += year;
                    }
                    listening += ")";
                }
                if (item.hasShareableUri()) {
                if (listening.length() > 0) {
                    listening += " ";
                }
                listening += item.uri;
                }
            }
        }
        // The result is always wrapped in listening_to, so a null item still yields that string
        // formatted with "".
        listening = getString(R.string.listening_to, listening);
        return listening;
    }

    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved preference wins; an unknown stored name makes valueOf throw. Without one the
        // list's mode is used, then the service's, then SEQUENTIAL.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = savedMode != null ?
                Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra; -1 means none and it is reset after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs on a background thread and reads the activity's fields through radio; for each cached
     * playlist item it checks files, queued downloads and play states, and returns whether any
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio97141 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            int count;
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // With caching disabled fileExists is always false, so every kept item loses keep
                // and every DOWNLOADED item drops to NONE.
                boolean allowCache = NetworkState.isCacheEnabled();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                boolean playingThisPlaylist;
                AudioItem nowPlaying = null;
                if (radio.audioService != null) {
                    playingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When another list is playing the items are compared with AudioItem.empty()
                    // instead of the service's item.
                    nowPlaying = playingThisPlaylist ? radio.audioService.getCurrentItem() :
                            AudioItem.empty();
                    count = radio.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel stops the loop
                    // between items.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem audioItem = radio.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack =
                                    audioItem.isSameAs(nowPlaying);
                            // See if the uri has been cached
                            if (radio.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                // A kept item whose file is gone loses its keep flag; a DOWNLOADED
                                // item is marked kept if its file exists, otherwise reset to NONE.
                                if (cacheItem.keep) {
                                    boolean fileExists = allowCache &&
                                        radio.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(
                                            radio.audioCacheService.getCacheDirectory(),
                                            cacheItem.fileName).exists();
                                    if (!fileExists) {
                                        radio.audioCacheService.setItemKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = allowCache &&
                                        radio.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(
                                            radio.audioCacheService.getCacheDirectory(),
                                            cacheItem.fileName).exists();
                                    if (fileExists) {
                                        radio.audioCacheService.setItemKeep(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto-download is allowed.
                                // Example: item A marked PLAYING while the service plays item B
                                // becomes STOPPED.
                                if (autoDownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentTrack)) {
                                    radio.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrentTrack) {
                                // Update the current track status
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no play states change.
                    count = radio.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem audioItem = radio.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // See if the uri has been cached
                            if (radio.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    boolean fileExists = allowCache &&
                                        radio.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(
                                            radio.audioCacheService.getCacheDirectory(),
                                            cacheItem.fileName).exists();
                                    if (!fileExists) {
                                        radio.audioCacheService.setItemKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = allowCache &&
                                        radio.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(
                                            radio.audioCacheService.getCacheDirectory(),
                                            cacheItem.fileName).exists();
                                    if (fileExists) {
                                        radio.audioCacheService.setItemKeep(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object changed_raw) {
            Boolean changed = (Boolean) changed_raw;
            // Runs on the UI thread; rows redraw only when the task was not cancelled and reported
            // a change.
            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
