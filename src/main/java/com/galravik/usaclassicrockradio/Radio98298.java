/*
 * Drives a radio screen that lists a playlist in a RecyclerView, shows play, pause and stop
 * controls with a track title and elapsed time, and sends playback commands to a bound
 * AudioService. The playlist is either built directly from resource arrays or loaded and expanded
 * by Radio98298_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into the
 * `playlist` field and pushes to the audio service. AudioServiceReceiver updates the title, time,
 * seek bar, blinking time display and buttons from service broadcasts, but only while the service
 * holds this screen's playlist. A bound AudioCacheService and CacheSyncTask keep each row's cache
 * record in line with the files on disk. Row context menus lead to ringtone, notification and
 * alarm setting through a WRITE_SETTINGS then storage permission chain, and to sharing and track
 * info dialogs. onStart binds the services and registers the receivers, and onStop undoes both.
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

public class Radio98298 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Background colour from the last onToolbarSwatchReady call with a bgColor other than -1; it
     * is applied to the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when no title view exists. It is saved as
     * "StatusText", and the Stopped handling compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Cached lookup of the title view. playTrack and onStop set it to null, and
     * updatePlaybackState writes the title only while it is null, so a newly started track gets
     * its now-playing text once.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private boolean configChanging;
    /**
     * Refresh menu item, captured in onCreateOptionsMenu only when refreshNeeded is true;
     * otherwise null, and the refresh animation calls then only update refreshSpinning.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh menu entry is kept; it is true for expandable playlists and is carried
     * across recreation as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Records a refresh animation that was requested while refreshItem was still null, so
     * onCreateOptionsMenu can start it once the item exists.
     */
    private boolean refreshSpinning;
    /**
     * True after a fresh launch that did not come from a notification. The first of the service
     * connection and refreshList that has both a playlist and a service consumes it and clears it,
     * playing track 0 if allowed.
     */
    private boolean autoPlayPending;
    /**
     * Whether the track resources describe a playlist that the manager must expand, rather than
     * one built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Row index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. When it is
     * set it takes priority over autoPlayPending, and both are cleared after a single attempt.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    private Toast toast = null;
    /**
     * Tint used for controls and text; applyThemeColor replaces the initial value.
     */
    private int  textColor = -536870913;
    private int  accentColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding is set before bindService
     * so onStart does not bind a second time while a connection is pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart, so a failed bind stays false and is retried
     * on the next start.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation started after the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility for the blinking elapsed time; the blink runnable flips it on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; track info
     * results are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and row index waiting on a
     * permission, or -1 for none. The type also serves as the storage permission request code,
     * which onRequestPermissionsResult maps back.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    private CacheLoader cacheLoader;

    private PlayerType playerType = PlayerType.STREAM;

    private int lastRotation = -1;
    /**
     * -1 until onCreate resolves it through StationNames; it supplies the station name for share
     * text when no track text is available.
     */
    int stationId = -1;

    /**
     * Each tick shows or hides the elapsed time according to blinkOn and then flips it, so
     * successive ticks alternate visible and invisible. It is started when playback is paused;
     * every stop call is followed by forcing the view visible so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * On connect, adopts or hands over the playlist, starts the pause blink if needed, and runs
     * any pending auto play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The bound service comes from the binder's serviceRef, and the result can be null,
            // which is why later steps check audioService before use.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Runs only after audioService is set, because updatePlaybackState does nothing while
            // the service is null.
            updatePlaybackState();

            // start the blinking if we're not playing and we're in the middle of a track
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three cases: the service has no playlist (null or size 0), so it gets ours with auto
            // play off; it holds the same playlist, so this screen adopts the service's instance
            // and gives it to the adapter, sharing its current index and state; or it holds
            // another playlist, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto play is allowed when the service is stopped, or paused on a different
                // playlist. Example: paused on this same playlist gives false, so a paused track
                // is not replaced by track 0 or the requested track.
                boolean musicAlreadyLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !musicAlreadyLoaded);

                // The explicit track wins over the generic pending flag; both are reset whether or
                // not playback started, so auto play is tried at most once.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The shared cache file is selected before the activity-specific file name is passed to
     * mergeAndDelete. The rows' cache records are then reconciled with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio98298_cache.dat");
            // Started only after the shared cache file is selected and the per-screen file merged,
            // so it works on the merged records; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio98298.this;
            cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheService itself is not cleared here, so later code may still reach the last
            // connected instance.
            cacheLoader = null;
        }
    };

    /**
     * Receives the audio service's local broadcasts. Every action is dropped unless the service
     * holds this screen's playlist, since the service is shared and other playlists' events must
     * not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Radio98298.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws if the state extra is missing or names no constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Playing shows pause and a steady time; Paused shows play and starts the blink;
                // Stopped and Preparing reset the seek bar and time to zero, and Preparing also
                // shows the service's now-playing text.
                switch (state) {
                    case Playing:
                        Radio98298.this.updatePlaybackState();
                        Radio98298.this.updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio98298.this.updatePlayPauseButtons(false);

                        // start the blinking
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // This is the only place seekBar is read from the layout, and onStop sets
                        // it to null, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        Radio98298.this.setTimeText("0:00");
                        Radio98298.this.updatePlayPauseButtons(false);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Playback has stopped; clear the title unless it shows the no-track text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            Radio98298.this.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            Radio98298.this.setTrackTitle(audioService.getNowPlayingText());
                        }

                        Radio98298.this.updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        Radio98298.this.setTimeText("0:00");
                        break;
                }

                // Every state change redraws all rows so each row rebinds against the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches format the position the same way; the seek bar moves only when it
                // has been found.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    Radio98298.this.setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    Radio98298.this.setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");

                // A missing or empty text shows the no_track string. Otherwise a stopped service
                // blanks the title, unless the title already shows no_track, so stale text does
                // not remain after playback ends.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Radio98298.this.getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Playback has stopped; clear the title unless it shows the no-track text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                Radio98298.this.setTrackTitle(nowPlaying);
            } else if (!"com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is excluded by name and so has no effect; only ERROR with a
                // non-null message replaces the title.
                String errorMessage = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    Radio98298.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: a load or expansion swaps in the new playlist, a
     * failed load starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, so it compares the service's playlist
                // with the one held before this load.
                boolean updateMedia = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is taken from the saved REPEAT_MODE (OFF if none) and shuffle from
                // getPlaylistMode on every load.
                String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the playlist over through a static slot rather than the
                // intent; null means nothing usable was loaded and the screen is left as it was.
                Playlist loadedPlaylist = Radio98298_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first lets the service keep its current track, and it also means
                    // refreshList's auto play check sees the service holding this playlist.
                    Radio98298.this.syncServicePlaylist(playlist);

                    Radio98298.this.refreshList();
                    // Only the load path saves here; the expand request already carried
                    // SAVE_AFTER_EXPANDING set to true.
                    Radio98298.this.savePlaylistFile();

                    if (updateMedia) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    Radio98298.this.updatePlaybackState();

                    // Restart the blinking (if necessary)
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced nothing falls back to expanding from the resource arrays,
                // which starts the spinner until PLAYLIST_EXPANDED or an expansion error arrives.
                Radio98298.this.expandPlaylist();
            } else if ("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateMedia = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio98298_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Radio98298.this.syncServicePlaylist(playlist);

                    Radio98298.this.refreshList();

                    if (updateMedia) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the spinner even when no playlist came back, so a failed expansion does
                // not leave it spinning.
                Radio98298.this.stopRefreshAnimation();
            } else if ("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.broadcast.ERROR".equals(action)) {
                String actionStatus = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");

                if (actionStatus != null) {
                    // valueOf throws on a status name outside PlaylistStatus; only ERROR_EXPANDING
                    // changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(actionStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio98298.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Refreshes the time text, and the seek bar when present, from the service, then reposts
     * itself after 1000 ms only while the service is playing, so the loop ends by itself on pause
     * or stop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    // -1 means the service has no position; the seek bar is handed -1 and the text
                    // falls back to "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        Radio98298.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        Radio98298.this.setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        Radio98298.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio98298.this.setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Dispatches row context items by group id: 1 to 3 set ringtone, notification or alarm sounds,
     * 4 shares, 6 shows track info, and 11 to 19 are cache and playback actions on that row. The
     * item id is the row index. A handled group returns true even when its feature flag is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // -1 is treated as no row, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case 1:
            // Settings writes need the system WRITE_SETTINGS grant first; without it the user is
            // sent to the system screen, and onActivityResult with code 50 continues the same type
            // and index.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setMediaWithPermission(1, itemId);
                } else {
                    requestWriteSettings(1, itemId);
                }
            }
            break;

        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setMediaWithPermission(2, itemId);
                } else {
                    requestWriteSettings(2, itemId);
                }
            }
            break;

        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setMediaWithPermission(3, itemId);
                } else {
                    requestWriteSettings(3, itemId);
                }
            }
            break;

        case 4:
            if (shareEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);

                    if (item2 != null) {
                        // Share text comes from getNowPlayingText, which wraps the item's title,
                        // details and shareable URI in the listening_to string.
                        String nowPlaying = getNowPlayingText(item2);

                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

        case 6:
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(itemId);

                if (item2 != null) {
                    // The dialog 3 preparation reads pendingItem to start the info task, so it
                    // must be set before showDialog.
                    pendingItem = item2;
                    showDialog(3);
                }
            }
            break;

        default:
            Intent intent = null;

            // Groups 11 to 19 may leave an Intent in `intent`, which is started after the switch;
            // any other group goes to the base class.
            switch (item.getGroupId()) {
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);

                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // separate downloads do not share one PendingIntent, which the platform
                        // would do for matching request codes and equal intents.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = item2.title;

                        // PLAY intent that runs once the download ends. It carries the row index,
                        // player type 3, the playlist id, the manager's action prefix, the title
                        // when present, and a nested PendingIntent that reloads
                        // "Radio98298_playlist.json", so playback can start even if this screen is
                        // gone.
                        Intent playIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio98298_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio98298_PlaylistManager.createLoadIntent(this, "Radio98298_playlist.json");
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // Uses the bound cache service when available; otherwise starts
                            // AudioCacheService with a DOWNLOAD action that carries the same auto
                            // play PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(item2.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);

                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Download without auto play; when unbound, the DOWNLOAD intent is started
                        // after the switch.
                        if (cacheService != null) {
                            cacheService.downloadFile(item2.uri);
                        } else {
                            intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; with no binding the item is ignored.
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(itemId);

                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and this row is its
                // current index, so a row cannot control another playlist's track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean success = false;

                    // For the current track, playback stops first and the cached item's order is
                    // then reset to 0; for any other row only the order is reset, which needs a
                    // bound cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        success = true;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemOrder(playlist.getUri(itemId), 0);
                        }
                    } else if (cacheService != null) {
                        success = true;
                        cacheService.setItemOrder(playlist.getUri(itemId), 0);
                    }

                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);

                    if (item2 != null) {
                        // Deletes through the bound service, or through a DELETE intent started
                        // after the switch.
                        if (cacheService != null) {
                            cacheService.deleteCached(item2.uri);
                        } else {
                            intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item2.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }

            if (intent != null) {
                startService(intent);
            }
            break;
        }

        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettings.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case 50:
            // If the grant now holds and an operation is pending, setMediaWithPermission continues
            // it and may still ask for storage permission; a refusal drops the pending operation.
            if (canWriteSettings()) {
                // Complete a pending operation that required the WRITE_SETTINGS permission
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    setMediaWithPermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play always gives our playlist to the service first, then asks it to play the playlist's
        // current index, or 0 with no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next are sent to it; otherwise
            // only the local cursor moves and the rows redraw, and nothing plays.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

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
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
       } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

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
        } else if (id == R.id.indicator_shuffle) {
            // Toggles based on getPlaylistMode, which reads the saved preference before the
            // playlist's own field.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or repeat mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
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

    /**
     * Builds the controls and list, restores saved dialog, title and refresh state, then gets the
     * playlist: it builds it directly for fixed resources, asks the manager to load the saved file
     * for expandable ones, or, if the manager is already busy, waits for its broadcast.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio98298_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With -1 (no id) as the inflated id, the inflated root keeps the id given in its own
            // layout.
            stub.setInflatedId(-1);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons must be looked up after the stub is inflated, since they live in the
        // radio_controls layout.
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

        // The list is set up before any refreshList call, which creates the adapter on this
        // recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.stationId == -1) {
            this.stationId = StationNames.getStationId(this);
        }

        boolean showingTrackInfo = false;

        // showingTrackInfo is also forced true when a track info request was in progress, so the
        // playlist load below uses the shorter maximum age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                this.setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedFromNotification = false;
        Intent intent = this.getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play is wanted only on a fresh launch; recreation and notification launches keep
        // what the service is doing.
        autoPlayPending = savedInstanceState == null && !startedFromNotification;

        if (!Radio98298_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio98298_track_types, R.array.Radio98298_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Passes a maximum age of 86400000, which is 24 hours if taken as the milliseconds
                // named by the extra key, or 0 when a track info dialog is being restored.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // Fixed resources need no manager: the playlist is built here from the resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio98298/radio_playlist_468308_504518_98298";
                expander = expander.fromResources(this, R.array.Radio98298_track_files, R.array.Radio98298_track_titles,
                        R.array.Radio98298_track_descriptions, R.array.Radio98298_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                this.refreshList();
            }
        } else {
            // The manager is already loading or expanding; the flags are computed only on a fresh
            // start because a restore already brought them back.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio98298_track_types, R.array.Radio98298_track_files);
            }

            if (Radio98298_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet, so this only records refreshSpinning for
                // onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track details, and its view is kept in trackInfoView for onPrepareDialog to
     * fill; closing or cancelling it clears showingTrackInfo. Dialog 3 is the progress shown while
     * an info task runs.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    Radio98298.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    Radio98298.this.showingTrackInfo = false;
                }
            }).create();

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress stops the running task and removes the dialog, so
                    // the next request builds and prepares a fresh one.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        Radio98298.this.removeDialog(3);
                    }
                }
            });

            return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured only when a refresh is possible, and a spin requested
        // before the menu existed is started now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public void onDestroy() {
        // Cancels an info task still running, so it does not post results after the activity ends.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.share:
        {
            String nowPlaying = "";

            // With a track in the service, the text is listening_to(title), skipped when the title
            // is empty or no_track, plus a space and the item URI when shareable. Example: title T
            // and shareable URI U give listening_to(T) then " " then U. Without a service track it
            // falls back to the local current item, then to the station name.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = getNowPlayingText(playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            this.saveListPosition();
            this.expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        // The shuffle items leave handled false, so the base class also receives them.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();

        // The list position is saved on every pause so restoreListPosition can return to it.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, hiding each section's heading, line and text when
     * its value is empty; for dialog 3 it starts the info task that suits the pending item.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        default:
            return;
        case 2:
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out; scrolling
                            // earlier would have no content height to scroll into.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Radio98298.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            } else {
                return;
            }
            break;
        case 3:
            if (pendingItem != null) {
                AudioItem item = pendingItem;

                // Live streams use StreamInfoTask2 unless the URL equals lastBadUrl, in which case
                // an empty TrackInfo is shown at once instead of asking again.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        infoTask = new StreamInfoTask2(new AudioLoadCallback(this, item));
                        infoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    final MetadataCallback callbacks = new MetadataLoadCallback(this, item);

                    if (item.isAsset()) {
                        infoTask = new AssetInfoTask(callbacks);

                        try {
                            String localFilePath = item.uri;

                            // Asset paths get the playlist folder in front when it is non-empty.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                localFilePath = playlist.folder + "/" + localFilePath;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(localFilePath);
                            infoTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else {
                        infoTask = new StreamInfoTask(callbacks);
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }

            return;
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the pending types 1 to 3 from setMediaWithPermission; type 3 maps to
     * ringtone type 4 for setRingtone. The pending state is cleared in every case, so a later
     * result cannot replay it.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Complete the pending operation that required the permission
                setRingtone(pendingPermissionIndex, 1);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Complete the pending operation that required the permission
                setRingtone(pendingPermissionIndex, 2);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Complete the pending operation that required the permission
                setRingtone(pendingPermissionIndex, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    protected void onRestart() {
        super.onRestart();

        // On return to the screen, an expandable playlist follows the manager's stored status:
        // EXPANDED expands again, and SAVED loads the file with the same maximum age as onCreate.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio98298_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Set when the activity is being kept across a configuration change; onPause resets it.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the dialog shows; otherwise onCreate reads the
        // default 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    public void onStart() {
        super.onStart();

        // Read from PodcastPreferences on each start; the intents in this class still carry player
        // type 3.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent that carries player type 3; serviceBinding blocks a second
        // bind until onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop sets the fields
        // back to null, so registration happens once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new Radio98298.AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new Radio98298.SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new Radio98298.PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service connects, because audioService is still null on a first
        // start.
        updatePlaybackState();
    }

    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio98298_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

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
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are set to null so the next title and seek updates look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears refreshSpinning, so a stopped screen does not start the spinner later.
        this.stopRefreshAnimation();
    }

    protected void onToolbarSwatchReady(int bgColor, int color) {
        // -1 leaves the control bar background as it was; the text colour is applied either way.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(color);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio98298_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1 the text colour comes from the toolbar_theme attribute; if that attribute does not
     * resolve (0), textColor keeps its current value. The accent colour falls back to the text
     * colour, and play, pause, stop, title and time are tinted with textColor.
     */
    private void applyThemeColor(int newTextColor) {
        if (newTextColor == -1) {
            int attr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                newTextColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, attr));
                textColor = newTextColor;
            }
        } else {
            textColor = newTextColor;
        }

        accentColor = textColor;
        int attr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

        if (attr != 0) {
            accentColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, attr), textColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the expand request. The manager's last-playlist slot first gets a playlist built
     * without the resource arrays, holding path, automatic expand mode, the current shuffle mode,
     * repeat OFF and this class name as id; the resource ids, file name and a save-after flag
     * travel in the intent. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.action.EXPAND",
                                         null, this.getApplicationContext(), Radio98298_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio98298/radio_playlist_468308_504518_98298";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio98298_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio98298_track_files);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio98298_track_titles);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio98298_track_descriptions);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio98298_track_types);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",  "Radio98298_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved file no older than maxAgeMillisecs; the answer comes as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        final Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.action.LOAD",
                                         null, this, Radio98298_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",  "Radio98298_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Creates the adapter once and swaps the playlist afterwards, restores the saved scroll
     * position, then runs the same auto play check as onServiceConnected. Whichever of playlist
     * arrival and service connection comes second performs the auto play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio98298);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        this.restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean musicAlreadyLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !musicAlreadyLoaded)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean musicAlreadyLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !musicAlreadyLoaded)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preference file that holds PLAYLIST_MODE and REPEAT_MODE; the list position goes to
     * this activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Looks in this order: the saved preference, the local playlist, the service, then SEQUENTIAL.
     * A stored name outside the enum makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible, reported as -1), plus the
     * playlist's playback state name and current index. commit writes synchronously, so the values
     * are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Identity is decided by isSamePlaylist, not by object reference, so a reloaded copy of the
     * same playlist counts.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Below API 23 the settings permission is granted at install, so it is treated as held.
     */
    private boolean canWriteSettings() {
        return android.os.Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as telephony present; PHONE_TYPE_NONE means no phone
     * radio, and the ringtone entries are then withheld.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    private static boolean isStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        return mounted;
    }

    /**
     * Expands the refresh item's action view as the spinner. Without the item, refreshSpinning is
     * set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    /**
     * Acts only while the service holds this playlist: writes the now-playing title if the title
     * view is not yet cached, shows the position or "0:00", starts the one-second progress loop
     * when playing, and sets the buttons.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    this.setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();

                if (pos != -1) {
                    this.setTimeText(TimeFormatter.format(pos));
                } else {
                    this.setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }

            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98298.PlaylistManager.action.SAVE",
                null, this, Radio98298_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",  "Radio98298_playlist.json");
        // The playlist goes to the manager through its static slot; the intent carries only the
        // file name, so the slot must be set before startService.
        Radio98298_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Both callers set `playlist` to loadedPlaylist before calling, so
                // matches(playlist) tests the loaded list. When it does not match and the service
                // holds the same playlist, the service's current item is located in the new list.
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when its item equals the service's current
                    // item; otherwise the current item is searched by item, then by URI. Example:
                    // the service at index 3 with a matching item gives 3; an item found only by
                    // URI at 5 gives 5; an index outside the new list is not applied.
                    int serviceIndex = servicePlaylist.getCurrentIndex();

                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        serviceIndex = -1;

                        if (current != null) {
                            serviceIndex = loadedPlaylist.indexOf(current);
                            if (serviceIndex == -1) {
                                serviceIndex = loadedPlaylist.indexOfUri(current.uri);
                            }
                        }
                    }

                    if (loadedPlaylist.isValidIndex(serviceIndex)) {
                        loadedPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // Copies the service's playback state so the new list reports the same state the
                // service is in.
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    // True when the cache service has a stored file with this name
    private boolean cachedFileExists(String fileName) {
        // Null or empty names give false without touching the disk; the name is resolved against
        // the cache service's directory.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    @Override
    public void onItemClick(int itemId) {
        // Negative ids are ignored, so no track plays.
        if (itemId < 0) {
            return;
        }

        playTrack(itemId);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds only groups 6 and 1 to 4, matching the ids handled in onContextItemSelected; the
     * ringtone entry also needs telephony, and nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem audioItem = playlist.getItem(itemId);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Builds "title (album, artist, year)" with only the parts present, then appends a space and
     * the URI when shareable. Example: title "Song", album "A", no artist, year "1970" gives "Song
     * (A, 1970)". With no title only the URI is used. The result is always wrapped in the
     * listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";

                    if (haveAlbum) {
                        title += album;

                        if (haveArtist) {
                            title += ", " + artist;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (audioItem.hasShareableUri()) {
                    String uri = audioItem.uri;
                    String separator = "";

                    if (title.length() > 0) {
                        separator = " ";
                    }

                    nowPlaying = title + separator + uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Records the pending type and index, then needs storage permission. The rationale dialog or a
     * direct request uses the type as the request code; when already granted it sets the sound
     * right away, mapping types 1, 2, 3 to 1, 2, 4, and clears the pending state.
     */
    private void setMediaWithPermission(final int type, int index) {
        this.pendingPermissionType = type;
        this.pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio98298.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                setRingtone(index, 2);
                break;
            case 3:
                setRingtone(index, 4);
                break;
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by `which`; cancel has its own
     * listener so the pending state is cleared on back too.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when no view exists, so it can be saved and restored.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Pause shows only when playing and the service holds this playlist; play shows otherwise. The
     * stop button is never changed here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean useNowPlayingId = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (useNowPlayingId) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (useNowPlayingId) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the mode on the local and the service playlists, which may be the same object, and
     * saves it as PLAYLIST_MODE. The toast appears only for a non-empty message, and the options
     * menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service takes the repeat mode through its own method while the local playlist field is
     * set directly; the mode is saved as REPEAT_MODE, which the playlist receiver reapplies on
     * each load.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean isNewUrl(String url) {
        // A null URL is never new. lastBadUrl is volatile, so a write from another thread is seen
        // here.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Runs off the main thread over the activity's playlist and checks for cancellation on each
     * row. It reports whether any cache record changed, so onPostExecute can redraw the list once.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio98298 activity;

        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Nothing is checked without both a playlist and a bound cache service; the result is
            // then false.
            if (playlist != null && activity.cacheService != null) {
                int i;
                boolean storageReady = NetworkState.isCacheEnabled();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands as the
                    // current item so no row matches it.
                    AudioItem currentItem = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean itemIsCurrent = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                                // A kept record loses keep when caching is off or its file is
                                // gone. An unkept DOWNLOADED record becomes kept if its file
                                // exists, or else resets to NONE. Example: keep true with the file
                                // deleted gives keep false and changed true.
                                if (cacheItem.keep) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemKeep(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemKeep(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // QUEUED items are asked for again when downloads are allowed and
                                // the item can be downloaded. PLAYING or STREAMING marks on rows
                                // that are not playing here become STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !itemIsCurrent)) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row is marked STREAMING, PLAYING or PAUSED from the live
                            // service, so its badge follows actual playback.
                            if (isPlayingThisPlaylist && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the keep and downloaded checks run; `continue`
                    // skips rows that need no change, so changed stays untouched for them.
                    int trackCount = activity.playlist.size();

                    for (i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                                if (cacheItem.keep) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemKeep(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemKeep(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or no change leaves the list alone.
         */
        protected final void onPostExecute(Object param) {
            boolean adapterChanged = (Boolean)param;

            if (!this.isCancelled() && adapterChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * May be called from a task callback, so the UI work is posted to the handler. The task fields
     * are cleared at once so a new request can begin.
     */
    void showTrackInfo(AudioItem item, TrackInfo info) {
        final AudioItem item3 = item;
        final TrackInfo info3 = info;
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);

                    String trackInfo2 = "";

                    // With real info, the title gets the current song after a blank line (item
                    // "Station" with song "Track" gives "Station", blank line, "Track"), and the
                    // info text lists online or offline status (non-zero status means online),
                    // listener counts and bitrate.
                    if (info3 != null && info3 != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        Radio98298.this.trackInfoTitle = info3.getSongTitle().length() > 0
                                ? (item3.title + newLine + newLine + info3.getSongTitle())
                                : item3.title;
                        trackInfo2 = getString(info3.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info3.currentListeners),
                                Integer.valueOf(info3.uniqueListeners)) + newLine
                                + getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info3.peakListeners)) + newLine
                                + getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info3.maxListeners)) + newLine
                                + getString(R.string.metadata_bitrate,
                                Integer.valueOf(info3.bitrate));
                    } else {
                        // With no info, or the shared empty() value, only the item title and
                        // description are shown, and the info section stays empty.
                        Radio98298.this.trackInfoTitle = item3.title;
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the description comes from the item and the scroll starts at the top.
                    Radio98298.this.trackInfoShoutcast = trackInfo2;
                    Radio98298.this.trackInfoArtist = "";
                    Radio98298.this.trackInfoAlbum = "";
                    Radio98298.this.trackInfoYear = "";
                    Radio98298.this.trackInfoDescription = item3.description;
                    Radio98298.this.trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item3.uri);
                }
            });
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick toggles update a single message instead
     * of queuing several.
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
     * Type is 1 ringtone, 2 notification or 4 alarm. It checks in turn for mounted external
     * storage, a playlist, a valid row, a non-live item, and telephony for ringtones, showing a
     * toast at the first failure. Otherwise SetRingtoneService gets the item, the playlist folder
     * and the type.
     */
    private void setRingtone(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, Radio98298.this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, Radio98298.this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the system write-settings screen for this package with request code 50, which
     * onActivityResult turns back into setMediaWithPermission; declining or cancelling clears the
     * pending state.
     */
    private void requestWriteSettings(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingPermissionIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));

                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Sets the local index, takes the item from the adapter, and does nothing without an adapter
     * item or a service. It gives the playlist to the service and asks it to play that index. The
     * title view is cleared so the next updatePlaybackState writes the new title; if not yet
     * bound, it binds using the same play intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackState();
                }
            }
        }
    }

    /**
     * Accepts only the sound types 1, 2 and 4 and throws for anything else, so callers must pass
     * the mapped type, not the menu group.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;

        switch (type) {
        case 1:
            resourceId = R.string.ringtone;
            break;
        case 2:
            resourceId = R.string.notification_sound;
            break;
        case 4:
            resourceId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Built in onCreateDialog and filled by onPrepareDialog; onSaveInstanceState reads its scroll
     * view.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The track info fields hold the dialog's current contents and are saved and restored so the
     * dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, and a non-null value restored
     * in onCreate means a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info task, or null; showTrackInfo, cancel and onDestroy clear it.
     */
    TrackInfoTask infoTask;
    volatile String lastBadUrl;
    boolean showingTrackInfo;
}
