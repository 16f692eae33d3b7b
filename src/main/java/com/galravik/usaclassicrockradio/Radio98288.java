/*
 * Runs one radio station screen: a playlist in a RecyclerView with play, pause and stop controls,
 * playback carried out by a bound AudioService and downloads tracked by a bound AudioCacheService.
 * The playlist either arrives from the Radio98288_PlaylistManager service as load or expand
 * broadcasts, or is built directly from resource arrays in onCreate. onStart binds both services
 * and registers three local broadcast receivers, and onStop saves the playlist and undoes all of
 * it, so service-dependent code checks audioService and audioCacheService for null. Row context
 * menus set sounds through a chain of permission callbacks, share, manage cache entries, and fetch
 * track info through a progress dialog and a background lookup. Shuffle and repeat choices are
 * kept in shared preferences and override the modes of any playlist that gets loaded.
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

public class Radio98288 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog starts
     * the track-info lookup when it is prepared, and the lookup ends in showTrackInfo, which
     * removes that dialog and opens the track dialog.
     */
    private static final int DIALOG_TRACK = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Shared by every instance, and used only by isParentReachable to test the parent screen with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Set by onToolbarSwatchReady only when the swatch color is not 0xffffffff, and then used as
     * the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy; it is null until
     * the first bind completes, which is why every use is guarded.
     */
    private AudioService audioService;

    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and set back to null in onStop, so a non-null field means it is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcasts stay inside this process, and all three receivers are registered through
     * this manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The cache service reference arrives in cacheConnection; cacheBound takes bindService's
     * return value in onStart, and cacheTask is a fresh CacheRefreshTask per connection that
     * onStop cancels.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheRefreshTask cacheTask;

    /**
     * The dialog view plus the title, album, artist, year, status and description strings,
     * together with showingTrackInfo and trackInfoScrollY, are written to the instance state and
     * read back in onCreate, so an open track dialog survives recreation.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * pendingItem is the row whose info the progress dialog is fetching, and infoTask is its
     * running lookup; onDestroy and the progress dialog's cancel listener stop the task and drop
     * the item.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Compared against a stream URL by isNewBadHtml. It is volatile so the value is seen across
     * threads, and it is kept in the instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the track resources need expansion. It decides
     * whether onCreate, onRestart and onStop go through the playlist manager's load, expand and
     * save actions.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch that did not come from a notification. It is consumed once by
     * refreshAdapter or onServiceConnected, whichever first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is non-null only when refreshNeeded held at menu creation.
     * refreshSpinnerPending records a spinner start requested before the menu existed, and both
     * flags go into the instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinnerPending;
    private boolean refreshNeeded;

    /**
     * Menu group (1 to 3) and row position carried across the confirm dialog, the system
     * permission prompt and the write-settings screen; -1 in either means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;

    /**
     * The playlist shown in the list. Load and expand broadcasts replace it, and
     * onServiceConnected may swap it for the service's own object when both describe the same
     * playlist.
     */
    private Playlist playlist;

    private CacheLoader cacheLink;

    /**
     * The views are looked up lazily by the setters. onStop clears trackTitleView and seekBar, and
     * playTrackAt clears trackTitleView so that updateNowPlayingUi writes the title again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The last text given to setTrackTitle, even when no view was found. It is compared with the
     * no_track string and kept in the instance state.
     */
    private String statusText;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a quick second message replaces the first rather than
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Replaced by applyThemeColor; themeTintColor follows themeColor unless the toolbar theme
     * resolves, in which case it takes that theme's accent color.
     */
    private int themeColor = -536870913;
    /**
     * -1 means unset; onCreate fills it from StationNames.getStationId, and the share code passes
     * it to StationNames.getName for the fallback text.
     */
    int accentColor = -1;
    private int themeTintColor = -536870913;

    /**
     * serviceBound turns true on connection. serviceBindRequested stops onStart from binding again
     * while a bind is still outstanding, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches for the context menu and the share action. As set here only share is
     * enabled, and the ringtone, notification and alarm entries appear only if these fields are
     * changed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Flipped on every blink tick so the time text alternates between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the looper of the thread that constructs the activity; dialog work is posted
     * through it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Row to auto-play taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning
     * none. When set it takes precedence over autoPlayPending, and both are cleared once used.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Follows playback broadcasts from the audio service. Every broadcast is ignored unless the
     * service is playing this activity's playlist, so playback owned by another screen leaves this
     * UI alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
                // Player state changed.
                String stateName = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);

                // valueOf needs the exact name of a PlaybackState constant; a missing or unknown
                // STATE extra makes it throw.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // While preparing, the service's now-playing text becomes the title, pause is
                    // shown, any blinking stops with the time made visible again, and the position
                    // resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stopping the timer can leave the time text on an invisible tick, so the
                        // visibility is forced back here and in the other non-paused branches.
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blink, which makes the time text
                    // flash until another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop clears the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        String noTrack = getString(R.string.no_track);
                        // The title is cleared on stop unless it already shows the no_track text;
                        // that keeps a "no track" message visible instead of blanking it.
                        if (statusText != null && !statusText.equals(noTrack)) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so the row indicators match the new state;
                // recyclerView is assigned in onCreate before receivers are registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Playback position changed.
                if (seekBar != null) {
                    // Both branches fall back to position 0 when the extra is missing; the seek
                    // bar is moved only when it has been looked up.
                    int position = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now Playing text changed.
                String text = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Otherwise, if the service is
                // stopped and the title does not already show no_track, a blank title is used. For
                // example, with the service stopped, statusText "Song A" and incoming "Song B",
                // the title becomes "".
                String noTrack = getString(R.string.no_track);
                if (text == null || text.length() == 0) {
                    text = noTrack;
                } else {
                    if (audioService != null &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            statusText != null && !statusText.equals(noTrack)) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed.
            } else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title only when the broadcast carries one.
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
                // Ringtone set successfully.
            } else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action)) {
                // Error occurred trying to set the ringtone.
            }
        }

    }

    /**
     * Handles the playlist manager's results. A load or expand hands over a new playlist, a failed
     * load triggers expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.usaclassicrockradio.Radio98288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service's playlist
                // with the previous one; it is also true when the service has no playlist yet.
                boolean selected = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved repeat name, defaulting to "OFF", must name a RepeatMode constant or
                // valueOf throws.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                // This local shadows the field; the assignments below use Radio98288.this.playlist
                // to reach the field.
                Playlist playlist = Radio98288_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Radio98288.this.playlist = playlist;
                    // The loaded file's modes are overridden: repeat comes from the saved
                    // REPEAT_MODE and shuffle from getPlayMode.
                    Radio98288.this.playlist.repeatMode = repeatMode;
                    Radio98288.this.playlist.shuffleMode = shuffleMode;
                    // Syncing before the adapter refresh gives the new playlist the service's
                    // current row and playback state before the rows are drawn.
                    syncServicePlaylist(Radio98288.this.playlist);
                    refreshAdapter();
                    // Only a loaded playlist is written straight back; an expanded one is saved by
                    // the manager because expandPlaylist sets SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (selected) {
                        audioService.setPlaylist(Radio98288.this.playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // isPlayingThisPlaylist now tests the new playlist, so a paused service
                    // resumes the blinking time text after a reload.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                // Start blinking time text.
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.galravik.usaclassicrockradio.Radio98288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced nothing falls back to expanding from the resource arrays;
                // the outcome comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.galravik.usaclassicrockradio.Radio98288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, except that the playlist is not saved here and the
                // spinner is stopped even when no playlist came back.
                boolean selected = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist playlist = Radio98288_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Radio98288.this.playlist = playlist;
                    Radio98288.this.playlist.repeatMode = repeatMode;
                    Radio98288.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio98288.this.playlist);
                    refreshAdapter();
                    if (selected) {
                        audioService.setPlaylist(Radio98288.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.galravik.usaclassicrockradio.Radio98288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.usaclassicrockradio.Radio98288.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect here, stopping the spinner that
                // expandPlaylist started. The status string must name a PlaylistStatus constant.
                String playlistStatus = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            // The service is reached through the binder's serviceRef reference, whose get() can
            // yield null, so later code checks for it.
            audioService = (AudioService) audioBinder.serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first so the title, time and buttons reflect the service as soon
            // as it connects.
            updateNowPlayingUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            // Start blinking time text.
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Reconciles the two playlists. An empty or missing service playlist takes ours. A
            // same-identity playlist makes this activity adopt the service's object, so both share
            // one current index and state, and the adapter is repointed. A different non-empty
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(oldPlaylist)) {
                    // Use the service's playlist object.
                    playlist = oldPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }
                // Auto-play may start only when the service is stopped, or paused on another
                // playlist. For example, a service paused on this playlist with autoPlayPending
                // true plays nothing, but the flag is still cleared.
                boolean mayAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(oldPlaylist));
                // A requested row beats the plain pending flag, and both are cleared whether or
                // not playback started, so auto-play is tried once.
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * When the cache service connects, its entries are reconciled with this playlist on a
     * background task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first. Entries from this activity's own file are
            // then merged into it, and that file is deleted. The rows' cache entries are then
            // brought in line with the files on disk.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio98288_cache.dat");
            // A new task is built on every connection because an AsyncTask instance can be
            // executed only once; onStop cancels it.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Radio98288.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLink = null;
        }

    };

    /**
     * Each tick flips the time text between visible and invisible while BlinkTimer runs, which
     * happens in the paused state. Callers that stop the timer set VISIBLE themselves because a
     * tick may have left the text hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }

    });

    /**
     * Continues a sound request once write-settings access is known. type is the menu group 1, 2
     * or 3, mapped to setTrackSound types 1, 2 and 4, which getSoundTypeName names ringtone,
     * notification and alarm sound.
     */
    private void setSoundWithPermission(int type, int position) {
        // Stored first so the asynchronous permission answer in onRequestPermissionsResult can
        // finish the request for the same row.
        pendingPermissionCode = type;
        pendingItemIndex = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio98288.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }

                });
            } else {
                // The request code is the menu group, which onRequestPermissionsResult maps back
                // to a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // The permission is already held, so the sound is set right away and the pending
            // values are cleared.
            switch (type) {
                case 1:
                    setTrackSound(position, 1);
                    break;
                case 2:
                    setTrackSound(position, 2);
                    break;
                case 3:
                    setTrackSound(position, 4);
                    break;
            }
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to read the saved playlist file no older than maxAge milliseconds;
     * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98288.PlaylistManager.action.LOAD",
                null, this, Radio98288_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio98288_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Finishes a track-info lookup. It clears the task and pending item, then on the handler's
     * thread removes the progress dialog, fills the track-info strings and shows the track dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String separator = System.getProperty("line.separator");
                    // The song title from the lookup is appended after two line separators. For
                    // example, item "Station X" with song "Track Y" gives "Station X", a blank
                    // line, then "Track Y"; a null info or an empty song title keeps "Station X".
                    trackInfoTitle = (info == null || info.getSongTitle().length() <= 0) ?
                            item.title :
                            item.title + separator + separator + info.getSongTitle();
                    // The server status text is built only for real info, never for null or the
                    // shared TrackInfo.empty(). It has lines for online or offline, current and
                    // unique listeners, peak, maximum and bitrate.
                    trackInfoShoutcast = (info == null || info == TrackInfo.empty()) ?
                            "" :
                            getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                    separator +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                    separator +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                    separator +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                                    separator +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll resets to the top so a new dialog does not reuse an earlier
                    // scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK);
                    isNewBadHtml(item.uri);
                }

            });
        }
    }

    // Carries the service's current track and state over to a reloaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // The current row is carried over only when the service's playlist does not match
                // the playlist being replaced. If the service holds an unrelated playlist, the
                // method returns without touching the service.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its row still holds the service's current
                    // item. Otherwise that item is searched in the new list, first as an item and
                    // then by URI. For example, a current track moved from row 4 to row 2 ends up
                    // at index 2.
                    int currentTrackIndex = oldPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrackIndex = newPlaylist.indexOf(item);
                            if (currentTrackIndex == -1)
                                currentTrackIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new playlist's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The playback state is copied in every case where the service had a playlist, so
                // row indicators reflect the service's state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter once and then only swaps its playlist, restores the saved scroll row,
     * and consumes any pending auto-play. Auto-play uses the same rule as onServiceConnected: play
     * when stopped, or when paused on another playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio98288));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restoring after the adapter is attached lets scrollToPosition target the rows just
        // bound.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist oldPlaylist = audioService.getPlaylist();
                boolean selected = playlist.isSamePlaylist(oldPlaylist);
                if (!audioService.isStopped()) {
                    if (audioService.isPaused() && !selected) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                } else {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist oldPlaylist = audioService.getPlaylist();
                boolean selected = playlist.isSamePlaylist(oldPlaylist);
                if (!audioService.isStopped()) {
                    if (audioService.isPaused() && !selected) {
                        playTrackAt(0);
                    }
                } else {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Selects the row, hands the playlist to the service and sends the play command with
     * TRACK_INDEX. Nothing is sent when the adapter has no item at that position or the service is
     * not yet connected.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes updateNowPlayingUi write the new track's title instead
            // of skipping it.
            trackTitleView = null;
            // If not bound, the same play intent is used to bind, and the UI update then happens
            // in onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * The playlist reaches the manager through its static setter before the service starts, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98288.PlaylistManager.action.SAVE",
                null, this, Radio98288_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio98288_playlist.json");
        Radio98288_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the shuffle mode to this playlist and the service's playlist, which may be the same
     * object. It stores it as PLAYLIST_MODE, which getPlayMode reads first. commit writes
     * synchronously, and a null or empty msg shows no toast.
     */
    private void setPlayMode(Playlist.ShuffleMode shuffleMode, String msg) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = null;
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * The repeat mode goes through the service's setter and into this playlist. It is saved as
     * REPEAT_MODE, which the load and expand handlers apply to incoming playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = null;
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Builds the share text from an item's title and metadata. For example, title "Song", album
     * "LP", no artist and year "1975" give "Song (LP, 1975)", followed by a space and the URI when
     * the item has a shareable one. With no title, the URI alone is used. The result is wrapped in
     * the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            if (title != null && title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String desc = title + " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasArtist) {
                        desc += artist;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                    title = desc;
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                s = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                s = item.uri;
            }
        }
        s = getString(R.string.listening_to, s);
        return s;
    }

    /**
     * Expands the refresh item's action view. If the menu does not exist yet, the request is
     * recorded so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }

    /**
     * The pending flag is cleared even with no menu item, so a later onCreateOptionsMenu does not
     * restart a finished refresh.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerPending = false;
    }

    /**
     * Explains the need to modify system settings. Yes opens the system write-settings screen for
     * this package with request code 50, and onActivityResult then resumes the request from the
     * stored pending values.
     */
    private void requestWriteSettingsPermission(int type, final int position) {
        pendingPermissionCode = type;
        pendingItemIndex = position;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }

        });

    }

    /**
     * Before API 23 the setting is treated as granted; from API 23 the grant is read from
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position goes to playTrackAt.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id so onContextItemSelected can find the row,
     * while the group id picks the action. These group numbers must match those in
     * onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        final int MENU_GROUP_SET_RINGTONE = 1;
        final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
        final int MENU_GROUP_SET_ALARM_SOUND = 3;
        final int MENU_GROUP_SHARE = 4;
        final int MENU_GROUP_INFO = 6;

        Playlist playlist = this.playlist;
        if (playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // Only a real item gets its title as the header and the track-info entry; otherwise a
        // generic header is shown.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, so devices whose phone type is NONE do not
        // see it.
        if (ringtoneEnabled && hasPhone()) {
            menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int MENU_GROUP_SET_RINGTONE = 1;
        final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
        final int MENU_GROUP_SET_ALARM_SOUND = 3;
        final int MENU_GROUP_SHARE = 4;
        final int MENU_GROUP_INFO = 6;
        final int MENU_GROUP_PLAY = 11;
        final int MENU_GROUP_DOWNLOAD = 12;
        final int MENU_GROUP_CANCEL = 13;
        final int MENU_GROUP_PLAY_TRACK = 14;
        final int MENU_GROUP_LOAD = 15;
        final int MENU_GROUP_PAUSE = 16;
        final int MENU_GROUP_STOP = 17;
        final int MENU_GROUP_RESET_CACHED = 18;
        final int MENU_GROUP_DELETE = 19;

        // The item id is the row position stored by onCreateItemContextMenu; -1 means the item did
        // not come from a row menu.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // The lookup does not start here. Showing the progress dialog leads to
            // onPrepareDialog, which starts it for pendingItem.
            case MENU_GROUP_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // Each sound entry checks write-settings access first and then the storage permission
            // through setSoundWithPermission, passing the menu group as the type code.
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_SET_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, id);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_SET_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_SET_ALARM_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_ALARM_SOUND, id);
                    }
                }
                break;
            // Shares plain text for the row. An empty built text falls back to the listening_to
            // string with the station name.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String s = buildListeningText(audioItem);
                            if (s.length() == 0) {
                                String name = StationNames.getName(this, accentColor);
                                s = getString(R.string.listening_to, name);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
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
            // Pause and stop are sent only when the service is playing this playlist and the row
            // is its current track.
            case MENU_GROUP_PAUSE:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(svcIntent);
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent svcIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(svcIntent);
                }
                break;
            // Resets the row's cache order to 0, first stopping playback if the row is the current
            // track. The rows are redrawn only when something was changed.
            case MENU_GROUP_RESET_CACHED:
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemOrder(this.playlist.getUri(id), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemOrder(this.playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Downloads only downloadable items that are not live streams. It uses the bound cache
            // service when present, otherwise a DOWNLOAD command with auto-play off.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL:
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Downloads the track and then plays it. A PendingIntent for the audio PLAY action
            // carries the row, playlist id, manager prefix, title and a nested intent that reloads
            // the playlist file. The cache service fires it once the download completes.
            case MENU_GROUP_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate IdGenerator request codes keep the two PendingIntents
                            // distinct, since PendingIntents that share a request code and an
                            // equal intent are the same one.
                            int requestID = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            PendingIntent autoplayIntent = null;
                            Intent pendingIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            pendingIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", id);
                            pendingIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                                pendingIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID",
                                        playlist.id);
                            pendingIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio98288_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                pendingIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
                            Intent loadIntent = Radio98288_PlaylistManager.createLoadIntent(this,
                                    "Radio98288_playlist.json");
                            int requestCode = IdGenerator.next();
                            pendingIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, requestCode, loadIntent, 0));
                            autoplayIntent = PendingIntent.getService(this,
                                    requestID, pendingIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null)
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                else {
                                    Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Both entries simply start playback of the row.
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_LOAD:
                playTrackAt(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Accepts only 1, 2 and 4, the sound types produced from menu groups 1 to 3; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameResId = 0;
        switch (type) {
            case 1:
                nameResId = R.string.ringtone;
                break;
            case 2:
                nameResId = R.string.notification_sound;
                break;
            case 4:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, it is
     * not a live stream, and a phone exists for ringtones. Each failure shows a toast. Otherwise
     * SetRingtoneService receives the item, playlist folder and type.
     */
    private void setTrackSound(int itemPosition, int soundType) {

        if (!isExternalStorageMounted()) {
            String token = getSoundTypeName(soundType);
            String s = getString(R.string.unable_to_set_no_external_storage, token);
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
            return;
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        } else if (audioItem.type.isLiveStream()) {
            String name = getSoundTypeName(soundType);
            String s = getString(R.string.unable_to_set_live_stream, name);
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
            return;
        }

        final int RINGTONE = 1;

        if (!hasPhone() && (soundType == RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen. Access is rechecked with canWriteSettings
        // rather than resultCode, and if granted the stored request resumes at the
        // storage-permission step.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingPermissionCode, pendingItemIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the menu groups sent by setSoundWithPermission, mapped to sound
        // types 1, 2 and 4. An empty result array, which happens when the request is cancelled,
        // sets nothing.
        switch (requestCode) {
            case 1:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackSound(pendingItemIndex, 1);
                    }
                }
                break;
            case 2:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackSound(pendingItemIndex, 2);
                    }
                }
                break;
            case 3:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackSound(pendingItemIndex, 4);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, granted or not, including codes passed to
        // super.
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Runs only when the service is playing this playlist. The title is rewritten only when the
     * title view is null, a position of -1 shows 0:00, and the progress poll is scheduled one
     * second out while playing.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause replaces play only when the service is playing this playlist; the hidden button
        // uses GONE so it takes no space.
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * checks still see the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Polls the position once per second while the service plays, rescheduling itself on whichever
     * view is available. It stops once playback stops, and -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * True only with a service, a playlist, and the service holding a playlist of the same
     * identity.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * True when a cache service exists and the named file exists in its cache directory; a null or
     * empty name gives false.
     */
    private boolean isCachedFileValid(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Builds an unexpanded playlist with the asset path, automatic expansion, saved shuffle mode,
     * repeat off and the class name as id. It hands that to the manager, then starts EXPAND with
     * the resource array ids. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Start asynchronous expansion and loading of playlist.
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98288.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio98288_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio98288/radio_playlist_468308_504518_98288";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio98288_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio98288_track_files);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio98288_track_titles);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio98288_track_descriptions);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio98288_track_types);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio98288_playlist.json");
        // Asks the manager to save the expanded playlist itself, which is why the expand handler
        // does not call savePlaylist.
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * True when url is non-null and differs from lastBadHtml; a null url gives false.
     */
    private boolean isNewBadHtml(String url) {
        boolean newHtml = url != null && !url.equals(this.lastBadHtml);
        return newHtml;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        switch (view.getId()) {
            case R.id.play:
                // Play gives the service this playlist and its current row, or row 0 without a
                // playlist, and does nothing until the service is connected.
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", index);
                    intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service is playing this playlist, prev and next are sent to it.
                // Otherwise only the local current row moves and the list is redrawn, with no
                // playback started.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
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
                break;
            case R.id.indicator_shuffle:
                // Toggles from the saved mode as read by getPlayMode, so SEQUENTIAL becomes
                // SHUFFLE and any other value becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or null
                // mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll row is saved before expansion so refreshAdapter can return to it once
                // the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle entries leave handled false, so after the mode is set super also
            // receives the item.
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String s = "";
                // Prefers the service's now-playing text unless it equals no_track, plus the
                // current item's shareable URI. Without a track it falls back to the playlist's
                // current row, and finally to the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 &&
                            !name.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, name);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    s = buildListeningText(audioItem);
                }
                if (s.length() == 0) {
                    String name = StationNames.getName(this, accentColor);
                    s = getString(R.string.listening_to, name);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The same listener serves both buttons, which is why callers switch on the button id; the
     * cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener dialogClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.galravik.usaclassicrockradio.R.array.activity_000_classes);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    /**
     * Reads "listIndex" from this activity's private preferences, with 0 when nothing is stored.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, in which case row 0 is stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        // The playlist's playback state and current row are saved with the scroll
                        // row; playbackState must be set here because name() is called on it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio98288_activity_title);
        return title;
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The named preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private static boolean isExternalStorageMounted() {
        String eer = Environment.getExternalStorageState();
        boolean emr = Environment.MEDIA_MOUNTED.equals(eer);
        return emr;
    }

    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Uses the saved PLAYLIST_MODE first, then this playlist's mode, then the service's, and
     * SEQUENTIAL when none exists. A saved name must match a ShuffleMode constant or valueOf
     * throws.
     */
    private Playlist.ShuffleMode getPlayMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * 0xffffffff, the int -1, means no color was given. In that case the toolbar theme's text
     * color is used if the theme attribute resolves, and otherwise themeColor keeps its previous
     * value. The result tints the control icons and colors the title and time text.
     */
    private void applyThemeColor(int color) {
        if (color != (int) 0xffffffff) {
            themeColor = color;
        } else {
            int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, toolbarTheme));
                themeColor = color;
            }
        }
        themeTintColor = themeColor;
        int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeTintColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, toolbarTheme), themeColor);
        }

        ImageView iconView;
        iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        iconView = (ImageView) findViewById(R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A swatch equal to 0xffffffff leaves the controls background unchanged, while the text
        // color still goes through applyThemeColor.
        if (toolbarColor != (int) 0xffffffff) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio98288_activity_title);
        // The controls stub must be inflated before the buttons are looked up, since the play,
        // pause and stop views come from the inflated layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            int layoutResource = R.layout.radio_controls;
            stub.setLayoutResource(layoutResource);
            // With an inflated id of -1 the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            View containerView = stub.inflate();
            if (containerView == null) {
                stub.setVisibility(View.GONE);
            }

        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = StationNames.getStationId(this);
        }

        boolean inited = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track-info lookup or dialog was being restored; loadPlaylist then gets a
            // maximum age of 0.
            inited = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is armed only on a fresh create that did not come from a notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its saved file with a
        // maximum age of 86400000 milliseconds (one day), or 0 when restoring track info. A
        // non-expandable one is built right here from the resource arrays and shown at once.
        if (!Radio98288_PlaylistManager.isLoadingOrExpanding(this)) {
            // Not currently loading and/or expanding.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio98288_track_types, R.array.Radio98288_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist((!showingTrackInfo && !inited) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio98288/radio_playlist_468308_504518_98288";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio98288_track_files, R.array.Radio98288_track_titles,
                        R.array.Radio98288_track_descriptions, R.array.Radio98288_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlayMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // Currently loading and/or expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio98288_track_types,
                        R.array.Radio98288_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio98288_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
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

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        this.playerMode = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3 only when no bind is active or pending;
        // the actual playback setup happens in audioConnection.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.galravik.usaclassicrockradio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The bind result is stored directly, so a failed bind leaves cacheBound false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.Radio98288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio98288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio98288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio98288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio98288.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
        }

        updateNowPlayingUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, the manager's status decides what happens on restart: EXPANDED
        // expands again, and SAVED reloads the file with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Radio98288_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is saved on every pause so that restoreScrollPosition can
        // return to it.
        saveScrollPosition();

        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            // The playlist is saved unless the manager is already saving or expanding.
            if (!Radio98288_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) stops the cache pass, whose loop checks isCancelled, before the service it
        // reads from is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Views are dropped so the next updates look them up again, which also makes
        // updateNowPlayingUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Stops any running track-info lookup so its result does not open a dialog after
        // destruction.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // Clear references to service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's live scroll offset is read only while it is showing; otherwise the last
        // stored offset is not written.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and drops the pending item, but
                // only when a task exists.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dlgInt) {
                        // Stop infoTask.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }

                });
                break;
            case DIALOG_TRACK:
                // The track dialog keeps a reference to its inflated view, because onPrepareDialog
                // and onSaveInstanceState read fields from it.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog by OK or cancel clears showingTrackInfo so a
                                // later recreation does not reopen it.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK: {
                // Each section's heading, line and text are shown only when its string is
                // non-empty, and otherwise set to GONE; a missing title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    } else {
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
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    } else {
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
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    } else {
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
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    } else {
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
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll restore is posted so it runs after the new text has
                                // been laid out.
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                return;
            }
            case DIALOG_PROGRESS: {
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams are looked up with StreamInfoTask2 only when isNewBadHtml
                    // accepts the URL; otherwise the dialog opens at once with TrackInfo.empty().
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2.AudioFocusListener listener = new Radio98288$15(this, item);
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataCallback listener = new Radio98288$16(this, item);
                        // Assets are opened from the playlist folder when it is set. For example,
                        // folder "music" and URI "a.mp3" open "music/a.mp3". Other items are read
                        // by StreamInfoTask from their URI.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                task.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio98288$17(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item pending there is nothing to look up, so the progress dialog is
                    // removed right away and a toast says the info could not be had.
                    if (handler != null) {
                        handler.post(new Radio98288$18(this));
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Null or empty messages are skipped; otherwise the single reused toast gets the new text.
     */
    private void showToast(String msg) {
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
     * Reconciles cache entries with this playlist on a background thread, reading the activity's
     * fields and services directly. It returns whether anything changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {

        Radio98288 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean needsRefresh = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkState.isCacheEnabled();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                int count;
                if (activity.audioService != null) {
                    boolean currPlaylistSet = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Without a service playlist of the same identity, AudioItem.empty() serves as
                    // the current item and the player-state block below is skipped.
                    AudioItem currItem = currPlaylistSet ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    // isCancelled is checked on each row so onStop's cancel ends the pass early.
                    for (int i = 0; i < count && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String cacheKey = item.uri;
                        boolean isCurrItem = item.isSameAs(currItem);
                        boolean needsUpdate = false;
                        if (activity.audioCacheService.containsItem(cacheKey)) {
                            CacheItem cacheInfo = activity.audioCacheService.getCacheItem(cacheKey);
                            // A kept entry loses its keep flag if caching is off or its file is
                            // gone. A downloaded, unkept entry becomes kept when its file is valid
                            // and is reset to NONE otherwise.
                            if (cacheInfo.keep) {
                                if (!(cacheEnabled && activity.isCachedFileValid(cacheInfo.fileName))) {
                                    activity.audioCacheService.setItemKeep(cacheKey, false);
                                    needsUpdate = true;
                                }
                            } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileValid(cacheInfo.fileName)) {
                                    activity.audioCacheService.setItemKeep(cacheKey, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                }
                                needsUpdate = true;
                            }
                            CacheItem.CacheState state = cacheInfo.state;
                            // Queued entries start downloading when auto-download is allowed. A
                            // PLAYING or STREAMING entry that is not the service's current track
                            // is marked STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!currPlaylistSet || !isCurrItem)) {
                                activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                needsUpdate = true;
                            }
                        }
                        if (needsUpdate)
                            needsRefresh = true;
                        // The current track's entry takes STREAMING, PLAYING or PAUSED from the
                        // service; when the service is none of these, the row is left as is.
                        if (currPlaylistSet && isCurrItem) {
                            CacheItem.CacheState playerState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playerState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playerState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                playerState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(cacheKey, playerState);
                            needsRefresh = true;
                        }
                    }
                } else {
                    // Without a service only the keep and downloaded reconciliation runs, and an
                    // entry counts as changed whenever it reaches the end of that check.
                    count = activity.playlist.size();
                    for (int i = 0; i < count && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String cacheKey = item.uri;
                        if (activity.audioCacheService.containsItem(cacheKey)) {
                            CacheItem cacheInfo = activity.audioCacheService.getCacheItem(cacheKey);
                            if (cacheInfo.keep) {
                                if (cacheEnabled && activity.isCachedFileValid(cacheInfo.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemKeep(cacheKey, false);
                            } else {
                                if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileValid(cacheInfo.fileName)) {
                                    activity.audioCacheService.setItemKeep(cacheKey, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                }
                            }
                            needsRefresh = true;
                        }
                    }
                }
            }
            // The flag is boxed into a Boolean, which onPostExecute unboxes, so the task result is
            // never null.
            return (Boolean) needsRefresh;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean needsRefresh = (Boolean) result;
            // The list is redrawn only for a pass that finished uncancelled and reported a change.
            if (!isCancelled()) {
                if (needsRefresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

}
