/*
 * Drives a radio screen that shows one playlist of tracks or streams, sends play, pause, stop,
 * previous and next requests to AudioService as intents, and mirrors that service's state in the
 * control bar and list. The playlist is either built at once from array resources or, when
 * expandable, obtained from Radio98307_PlaylistManager, which answers load, expand and save
 * requests with local broadcasts handled by PlaylistManagerReceiver. onStart binds AudioService
 * and AudioCacheService and registers three receivers, and onStop undoes all of it, so fields tied
 * to a binding mean something only between those calls. Autoplay fires once, from whichever
 * arrives second: the service connection or the playlist reaching refreshPlaylistView. Ringtone
 * menu actions may pass through the write-settings screen and a storage permission prompt, with
 * the choice kept in two pending fields meanwhile.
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

public class Radio98307
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * always passing the key "material".
     */
    private static AndromoActivity.ParentChecker parentGate;
    private static boolean defaultFlag;

    static {
        defaultFlag = true;
        parentGate = new AndromoActivity.ParentChecker();
    }

    int accentColor;
    /**
     * The trackInfo fields hold the contents of the track info dialog (id 2). onSaveInstanceState
     * writes them and onCreate reads them back, and onPrepareDialog hides each section whose
     * string is null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched. It is non-null while progress dialog 3 waits,
     * and it is saved under GettingTrackInfo so a recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    int trackInfoScrollY;
    /**
     * True while dialog 2 should be visible. Its OK button and its cancel clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URL whose status page an info task last reported as bad. volatile makes a write from
     * another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The last text given to setTrackTitle, even when no title view exists. It is saved under
     * StatusText and compared with the no_track string when playback stops.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Armed only on a fresh launch that did not come from a notification; the first autoplay
     * attempt consumes it and clears it.
     */
    private boolean autoPlay;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the track resources must be expanded through the playlist manager. It decides
     * whether onStop saves the list, whether onRestart reloads it and whether the refresh item
     * exists.
     */
    private boolean playlistExpandable;
    private int toolbarColor;
    private Radio98307.CacheSyncTask cacheSyncTask;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private CacheLoader pendingService;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlayerType playbackMode;
    private Toast toast;
    private int toolbarTextColor;
    private int toolbarTintColor;
    /**
     * serviceBound changes only in the connection callbacks and onStop. serviceBinding marks a
     * bind that was already requested, so onStart does not issue a second bind before the callback
     * arrives.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShareAction;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the activity.
     * showTrackInfo and onPrepareDialog use it to defer dialog work out of the current call.
     */
    private final Handler uiHandler;
    /**
     * Display rotation recorded at the end of onCreate; it stays -1 until then.
     */
    private int lastRotation;
    /**
     * pendingRequestCode holds the context menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingRingtoneType holds the chosen track position while the write-settings screen or the
     * storage prompt is open. Both return to -1 when the flow finishes, is declined or is
     * cancelled.
     */
    private int pendingRequestCode;
    private int pendingRingtoneType;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra; -1 means none was requested.
     */
    private int autoPlayTrack;

    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkRunner;
    private Runnable progressUpdater;

    public Radio98307() {
        // Defaults for the fields. -1 in the int fields means not yet known, and both toolbar
        // colors keep this starting value until applyToolbarColor finds a theme color.
        this.accentColor = -1;
        this.playbackMode = PlayerType.STREAM;
        this.toast = null;
        this.toolbarTextColor = -536870913;
        this.toolbarTintColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.uiHandler = new Handler();
        this.lastRotation = -1;
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
        this.autoPlayTrack = -1;
        // On connect, takes the service out of the binder, refreshes the now-playing display, and
        // restarts the pause blink when the service is paused on this activity's playlist.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                updateNowPlaying();
                if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused && blinkRunner != null) {
                    blinkRunner.start();
                }
                // The rest needs both a playlist and the service, because it reconciles the two
                // and may start playback.
                if (playlist == null) {
                    return;
                }
                if (audioService == null) {
                    return;
                }
                // A service with no list or an empty one receives this activity's list without
                // autoplay. A service already on the same playlist keeps its own instance, which
                // the activity and the adapter then adopt so they show the service's index and
                // state. A different playlist on the service is left alone.
                Playlist otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist == null || otherPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(otherPlaylist)) {
                        playlist = otherPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                }
                // A track index from the launch intent wins over plain autoplay. Both are cleared
                // so the play happens only once per launch.
                // Only start playback if the player is stopped or paused on another playlist.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 4 while the service is stopped, track 4
                // plays. If the service is playing something, nothing starts, but both flags are
                // still cleared.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                    return;
                }
                if (!autoPlay) {
                    return;
                }
                if (mayAutoPlay) {
                    playTrackAt(0);
                }
                autoPlay = false;
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag changes here; audioService keeps its last reference.
                serviceBound = false;
            }
        };

        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // cacheService is stored before CacheSyncTask starts because the task reads
                // activity.cacheService from doInBackground, which AsyncTask runs on a background
                // thread.
                cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                cacheBound = true;
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDelete("Radio98307_cache.dat");
                // A new sync task starts on each connection, after the two cache file calls above.
                // onStop cancels it and clears the field.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio98307.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // pendingService is cleared together with the flag; cacheService keeps its last
                // reference.
                cacheBound = false;
                pendingService = null;
            }
        };

        // Each run flips the time label between visible and invisible, and BlinkTimer repeats it.
        // The receivers start it when playback pauses, and they stop it and make the label visible
        // again on prepare, play and stop.
        this.blinkRunner = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Shows the service's position once and reposts itself one second later only while the
        // service reports playing, so the loop ends by itself after playback stops. A position of
        // -1 shows 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null) {
                    return;
                }
                // Without a cached seek bar the repost goes through the time label. With one, the
                // bar's progress is set as well and the repost goes through the bar.
                if (seekBar == null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                        return;
                    }
                } else {
                    int position2 = audioService.getPosition();
                    seekBar.setProgress(position2);
                    if (position2 != -1) {
                        String text = TimeFormatter.format(position2);
                        setTimeText(text);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds "radio_event" by lowercasing "Radio" and appending "_event".
     */
    private static String getEventName() {
        String className = "Radio";
        String lowerName = className.toLowerCase();
        String eventSuffix = "_event";
        String result = lowerName + eventSuffix;
        return result;
    }

    /**
     * Counts as phone-capable when no TelephonyManager is available, and otherwise when the phone
     * type is anything but PHONE_TYPE_NONE. setRingtone and the context menu use it to refuse
     * ringtones on devices without telephony.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true; // fallback: assume phone-capable
        }
        return telephonyManager.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares with the literal "mounted", the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return "mounted".equals(storageState);
    }

    /**
     * Before API 23 there is no per-app write-settings grant, so the result is true. From API 23
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Radio98307.this);
        }
        return canWrite;
    }

    /**
     * Maps RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM (1, 2 and 4) to
     * display names for toasts; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String result = Radio98307.this.getString(resId);
        return result;
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE. Mode 0 is Context.MODE_PRIVATE.
     */
    private SharedPreferences getAudioPrefs() {
        SharedPreferences prefs = this.getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity",
                0);
        return prefs;
    }

    /**
     * Precedence is the saved PLAYLIST_MODE name, then the current playlist's shuffle mode, then
     * the service's, then SEQUENTIAL. Because the saved name comes first, a mode chosen once
     * applies to every later list built or loaded here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Scrolls to the row saved by saveListState under listIndex, or to 0 if none was saved.
     * getPreferences returns this activity's own preference file.
     */
    private void restoreListScroll(){
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int firstVisibleItem = 0;
            firstVisibleItem = prefs.getInt("listIndex", firstVisibleItem);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when the layout manager reports -1 because
     * no row is fully visible, plus the playlist's state name and current index. commit writes
     * synchronously, so the row is on disk before onPause returns or a refresh starts.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int currentVisibleItem = 0;
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem != -1) {
                currentVisibleItem = firstVisibleItem;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", currentVisibleItem);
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
     * The label is looked up on first use and cached; onStop clears trackTitleView and seekBar but
     * not this one.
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
     * statusText is recorded before the view lookup, so the text reaches onSaveInstanceState even
     * when no title view exists.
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
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * MAX_AGE_MILLISECS: onCreate passes one day (86400000 ms) or 0, and onRestart passes one day.
     * Answers reach PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED falls back to
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent("com.galravik.usaclassicrockradio.Radio98307.PlaylistManager.action.LOAD",
                null,
                Radio98307.this,
                Radio98307_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio98307_playlist.json");
        loadPlaylistIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * The playlist goes to the manager through its static setPlaylist just before the SAVE intent,
     * not as an extra; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent loadPlaylistIntent = new Intent("com.galravik.usaclassicrockradio.Radio98307.PlaylistManager.action.SAVE",
                null,
                Radio98307.this,
                Radio98307_PlaylistManager.class);
        String playlistFile = "Radio98307_playlist.json";
        loadPlaylistIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", playlistFile);
        Radio98307_PlaylistManager.setPlaylist(playlist);
        startService(loadPlaylistIntent);
    }

    /**
     * True only when both this activity's playlist and the service exist and the service's list
     * counts as the same playlist. AudioServiceReceiver ignores every broadcast while this is
     * false, so another screen's playback does not change this one.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                playing = true;
            } else {
                playing = false;
            }
        }
        return playing;
    }

    /**
     * True only for a non-null string that differs from the stream URL the info tasks last reported
     * as bad.
     */
    private boolean isNewBadHtml(String html) {
        boolean flag = false;
        if (html != null) {
            boolean htmlEquals = html.equals(lastBadHtml);
            if (!htmlEquals) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Pause shows and play hides only when checkCurrentPlayer is true and this playlist is the
     * service's; every other case shows play. Both buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean checkCurrentPlayer) {
        boolean isPlaying = checkCurrentPlayer && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * An input of -1 means the text color should come from the toolbar theme attribute; if the
     * theme has none, the previous toolbarTextColor stays. The result tints play, pause and stop
     * and colors the title and time labels. onCreate calls with -1, and onToolbarSwatchReady later
     * calls with the swatch's text color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeRef = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                color = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, themeRef));
                this.toolbarTextColor = color;
            }
        } else {
            this.toolbarTextColor = color;
        }

        // The tint color starts as the text color and is replaced by the theme's accent color
        // whenever the theme attribute resolves.
        this.toolbarTintColor = this.toolbarTextColor;
        int themeRef2 = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRef2 != 0) {
            toolbarTintColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, themeRef2), toolbarTextColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(toolbarTextColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(toolbarTextColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds a new playlist from the asset path with automatic expansion, the saved shuffle mode
     * and repeat OFF, and hands it to the manager through its static setPlaylist. It then asks the
     * manager service to expand the track resources and save the result, and shows the refresh
     * spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent loadPlaylistIntent = new Intent("com.galravik.usaclassicrockradio.Radio98307.PlaylistManager.action.EXPAND",
                null,
                Radio98307.this.getApplicationContext(),
                Radio98307_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String playlistRoot = "Radio98307/radio_playlist_468308_504518_98307";
        expander.path = playlistRoot;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        String activityName = this.getClass().getName();
        // Using the class name as id gives every playlist built here, by expandPlaylist or by
        // onCreate, the same id.
        expander.id = activityName;
        Playlist newPlaylist = expander.build();
        Radio98307_PlaylistManager.setPlaylist(newPlaylist);
        loadPlaylistIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio98307_track_files);
        loadPlaylistIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio98307_track_titles);
        loadPlaylistIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio98307_track_descriptions);
        loadPlaylistIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio98307_track_types);
        String playlistFile = "Radio98307_playlist.json";
        loadPlaylistIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", playlistFile);
        loadPlaylistIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Radio98307.this.startService(loadPlaylistIntent);
        Radio98307.this.showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and later swaps in the current playlist, then restores
     * the saved scroll row. The autoplay part repeats the one in audioConnection: whichever of
     * playlist and service connection comes second starts playback, and both clear the flags so it
     * happens once.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio98307));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        Radio98307.this.restoreListScroll();
        if (playlist == null) {
            return;
        }

        if (audioService == null) {
            return;
        }
        // Example: AutoPlayTrack 2 with the service paused on another screen's playlist plays
        // track 2 here; if the service is paused on this playlist, it stays paused. In both cases
        // the index and autoPlay are cleared.
        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isPlaylistPlaying = playlist.isSamePlaylist(servicePlaylist);
            boolean mediaStopped = audioService.isStopped();
            if (mediaStopped || (audioService.isPaused() && !isPlaylistPlaying)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoPlay) {
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isPlaylistPlaying = playlist.isSamePlaylist(servicePlaylist);
            boolean mediaStopped = audioService.isStopped();
            if (mediaStopped || (audioService.isPaused() && !isPlaylistPlaying)) {
                playTrackAt(0);
            }
        }
        autoPlay = false;
    }

    // Carries the service's current track and player state over to a newly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list. A service that has no list simply
        // receives newPlaylist and player type 3.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the current one but is the same playlist,
                // the service's position carries over. Its own index is kept if it still points at
                // the item being played; otherwise the item is searched in newPlaylist by indexOf,
                // then by URI. Example: the service's index 3 no longer holds the playing item,
                // which sits at 5 in newPlaylist, so 5 is used. A service on a different playlist
                // makes the method return without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new list whenever the service
                // had a list, whether or not the two matched.
                newPlaylist.playbackState = audioService.getState();
            }
            // From here on the service holds newPlaylist. Every setPlaylist call in this class is
            // followed by setting playerType to 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Yes and No share one listener and are told apart by the which argument; a dismissal without
     * a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener);
        builder.setNegativeButton(android.R.string.no, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Records the menu group and the track position, then offers to open the system's
     * write-settings screen for this package with request code 50, where onActivityResult
     * continues. No or cancel clears both pending values.
     */
    private void requestWriteSettings(int ringtoneType, int type) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = type;
        String message = Radio98307.this.getString(R.string.write_settings_permission_request);
        Radio98307.this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                        Radio98307.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * The arguments are the menu group (1 to 3) and the track position. Without storage permission
     * it asks at once, or first shows a rationale dialog when the system says one is due; the
     * group is the request code, so onRequestPermissionsResult knows which sound to set. With
     * permission it calls setRingtone right away with the position first and maps groups 1, 2 and
     * 3 to ringtone types 1, 2 and 4.
     */
    private void checkStoragePermissionAndSet(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(Radio98307.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Radio98307.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(Radio98307.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            } else {
                String message = Radio98307.this.getString(R.string.file_save_permission_request);
                Radio98307.this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio98307.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
        } else {
            switch (requestCode) {
                case 1:
                    Radio98307.this.setRingtone(ringtoneType, 1);
                    break;
                case 2:
                    Radio98307.this.setRingtone(ringtoneType, 2);
                    break;
                case 3:
                    Radio98307.this.setRingtone(ringtoneType, 4);
                    break;
            }
            // The pending values are cleared here only on the immediate path; the permission path
            // clears them in onRequestPermissionsResult.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is read from the service
     * only when trackTitleView is null, which playTrackAt and onStop arrange; otherwise broadcasts
     * keep it current. While playing, progressUpdater is started one second out.
     */
    private void updateNowPlaying() {
        if (audioService == null) {
            return;
        }
        boolean isPlayingPlaylist = isPlaylistPlaying();
        if (!isPlayingPlaylist) {
            return;
        }
        boolean avPlayerIsActive = audioService.hasTrack();
        if (avPlayerIsActive) {
            if (trackTitleView == null) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }
            int position = audioService.getPosition();
            if (position != -1) {
                String timeText = TimeFormatter.format(position);
                setTimeText(timeText);
            } else {
                setTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            if (isPlaying) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        } else {
            String noTime = "0:00";
            setTimeText(noTime);
        }
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtone type 1 a phone-capable device; each failure ends in a toast. An
     * item that passes them all starts SetRingtoneService with the item, the playlist folder and
     * the type. Here requestCode is the track index.
     */
    private void setRingtone(int requestCode, int ringtoneType) {
        boolean isMounted = Radio98307.isExternalStorageMounted();
        if (isMounted) {
            if (playlist == null) {
                int msgId = R.string.error_no_playlist;
                Toast.makeText(Radio98307.this, msgId, Toast.LENGTH_LONG).show();
            } else {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(requestCode)) {
                    AudioItem item = playlist.getItem(requestCode);
                    audioItem = item;
                }
                if (audioItem == null) {
                    int msgId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(Radio98307.this, msgId, Toast.LENGTH_LONG).show();
                } else {
                    boolean isStreamer = audioItem.type.isLiveStream();
                    if (isStreamer) {
                        String ringtoneName = Radio98307.this.getRingtoneTypeName(ringtoneType);
                        String msg = Radio98307.this.getString(R.string.unable_to_set_live_stream, ringtoneName);
                        Toast.makeText(Radio98307.this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        boolean phoneCapable = this.isPhoneCapable();
                        if (!phoneCapable) {
                            boolean wantsRingtone = ringtoneType == 1;
                            if (wantsRingtone) {
                                int msgId = R.string.unable_to_set_ringtone_on_wifi;
                                Toast.makeText(Radio98307.this, msgId, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        Intent intent = new Intent(Radio98307.this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        String folder = playlist.folder;
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", folder);
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        Radio98307.this.startService(intent);
                    }
                }
            }
        } else {
            int noStorageMsg = R.string.unable_to_set_no_external_storage;
            String ringtoneName = Radio98307.this.getRingtoneTypeName(ringtoneType);
            String msg = Radio98307.this.getString(noStorageMsg, ringtoneName);
            Toast.makeText(Radio98307.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the track as current, hands the list to the service and sends its play action with the
     * index. The item is read through the adapter, so the method returns before any service call
     * when the adapter has no item at that position. Clearing trackTitleView makes
     * updateNowPlaying fetch the new title, whether it runs now or from the connection callback
     * after a rebind.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (audioItem == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent audioIntent = new Intent(audioService.getPlayAction(),
                null, Radio98307.this, audioService.getClass());
        audioIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", position);
        startService(audioIntent);
        trackTitleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }

    /**
     * Clears the task and the pending item first, so the activity is no longer waiting, then posts
     * the rest to uiHandler. That part removes progress dialog 3 and shows info dialog 2 with the
     * fields filled here; artist, album and year are always blank.
     */
    void showTrackInfo(final AudioItem forAudioItem, final TrackInfo trackInfo) {
        infoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String line2 = "";
                    // Missing or empty info shows just the item title. Otherwise a non-empty song
                    // title follows the item title after a blank line, so "Station" and "Song"
                    // give "Station", an empty line, then "Song". The stream block lists status
                    // (online when status is non-zero), current and unique listeners, peak, max
                    // and bitrate, one per line.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        line2 = "";
                        trackInfoTitle = forAudioItem.title;
                        trackInfoShoutcast = line2;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        String trackTitle = trackInfo.getSongTitle();
                        if (trackTitle.length() > 0) {
                            trackTitle = forAudioItem.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackTitle = forAudioItem.title;
                        }
                        trackInfoTitle = trackTitle;
                        line2 = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        line2 = line2 + newLine + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners) + newLine + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners) + newLine + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                        trackInfoShoutcast = line2;
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = forAudioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio98307.this.showDialog(2);
                    Radio98307.this.isNewBadHtml(forAudioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local list and to the service's list and stores it as PLAYLIST_MODE,
     * which getPlaylistMode and each later load read back. A null or empty message, as the options
     * menu passes, shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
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
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                String name = mode.name();
                edit.putString("PLAYLIST_MODE", name);
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service is told through setRepeatMode, while the local list's field is set directly.
     * REPEAT_MODE is what PlaylistManagerReceiver reapplies after every load or expansion.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                String name = mode.name();
                edit.putString("REPEAT_MODE", name);
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A single Toast is reused, so quick successive messages replace its text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * With the refresh item present, its action view is expanded now. Otherwise
     * startProgressWhenReady is set, and onCreateOptionsMenu calls back here once it finds the
     * item.
     */
    private void showRefreshProgress() {
        boolean show = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            show = false;
        } else {
            show = true;
        }
        startProgressWhenReady = show;
    }

    /**
     * Collapses the action view if one exists and drops any deferred request, so a later menu
     * rebuild does not show the spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds share text from the title, then whichever of album, artist and year are non-empty,
     * comma separated in that order inside parentheses, then the URI when the item calls it
     * shareable. Example: title T, album A and year Y give "T (A, Y)". With no title only the URI
     * is used. The result is formatted into the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                message = title;
                String delimiter = ", ";
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbumName = album != null ? album.length() > 0 : false;
                boolean hasArtistName = artist != null ? artist.length() > 0 : false;
                boolean hasYear = year != null ? year.length() > 0 : false;
                boolean hasAnyInfo = hasAlbumName || hasArtistName || hasYear;
                if (hasAnyInfo) {
                    message += " (";
                    if (hasAlbumName) {
                        message += album;
                        if (hasArtistName) {
                            message += delimiter + artist;
                        }
                        if (hasYear) {
                            message += delimiter + year;
                        }
                    } else if (hasArtistName) {
                        message += artist;
                        if (hasYear) {
                            message += delimiter + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                if (item.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    message = item.uri;
                }
            }
        }
        String activityTitle = Radio98307.this.getString(R.string.listening_to, message);
        return activityTitle;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles taps on the control bar. Play, pause and stop need a bound service and return
     * quietly without one.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        int play = R.id.play;
        if (id == play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Radio98307.this, audioService.getClass());
            // Playback starts at the playlist's current index, or at 0 without a playlist.
            int track = 0;
            if (playlist != null) {
                track = playlist.getCurrentIndex();
            }
            intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", track);
            intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
            Radio98307.this.startService(intent);
            Radio98307.getEventName();
            Radio98307.this.getActivityTitleForAnalytics();
        } else {
            int pause = R.id.pause;
            if (id == pause) {
                if (audioService == null) {
                    return;
                }
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, Radio98307.this, audioService.getClass());
                Radio98307.this.startService(intent);
            } else {
                int stop = R.id.stop;
                if (id == stop) {
                    if (audioService == null) {
                        return;
                    }
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio98307.this, audioService.getClass());
                    Radio98307.this.startService(intent);
                } else {
                    int prev = R.id.prev;
                    if (id == prev) {
                        // When this playlist is the service's, prev and next go to the service.
                        // Otherwise only the local selection moves and the list is redrawn;
                        // nothing plays.
                        if (isPlaylistPlaying()) {
                            Intent intent = new Intent(audioService.getPreviousAction(),
                                    null, Radio98307.this, audioService.getClass());
                            Radio98307.this.startService(intent);
                        } else {
                            if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                int msgId = R.string.error_no_playlist;
                                Toast.makeText(Radio98307.this, msgId, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        int next = R.id.next;
                        if (id == next) {
                            if (isPlaylistPlaying()) {
                                Intent intent = new Intent(audioService.getNextAction(),
                                        null, Radio98307.this, audioService.getClass());
                                Radio98307.this.startService(intent);
                            } else {
                                if (playlist != null) {
                                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    int msgId = R.string.error_no_playlist;
                                    Toast.makeText(Radio98307.this, msgId, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            int indShuffle = R.id.indicator_shuffle;
                            if (id == indShuffle) {
                                // Shuffle toggles between SEQUENTIAL and SHUFFLE starting from
                                // getPlaylistMode, so the saved preference decides which way it
                                // flips.
                                Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
                                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                                    int msgId = R.string.audio_shuffle_is_on;
                                    String msg = Radio98307.this.getString(msgId);
                                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                                    setPlaylistMode(shuffleMode, msg);
                                } else {
                                    int msgId = R.string.audio_shuffle_is_off;
                                    String msg = Radio98307.this.getString(msgId);
                                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                                    setPlaylistMode(shuffleMode, msg);
                                }
                            } else {
                                int indRepeat = R.id.indicator_repeat;
                                if (id == indRepeat) {
                                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                                    // starting from the list's mode, or from OFF without a list or
                                    // mode.
                                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                                    switch (repeatMode) {
                                        case OFF:
                                            int msgId = R.string.repeating_current_song;
                                            String msg = Radio98307.this.getString(msgId);
                                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                                            setRepeatMode(repeatMode, msg);
                                            break;
                                        case ONE_TRACK:
                                            int msgId2 = R.string.repeating_all_songs;
                                            String msg2 = Radio98307.this.getString(msgId2);
                                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                            setRepeatMode(repeatMode, msg2);
                                            break;
                                        case ALL_TRACKS:
                                            int msgId3 = R.string.repeat_is_off;
                                            String msg3 = Radio98307.this.getString(msgId3);
                                            repeatMode = Playlist.RepeatMode.OFF;
                                            setRepeatMode(repeatMode, msg3);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Item ids carry the track position (see onCreateItemContextMenu) and group ids select the
     * action. An id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Groups 1 to 3 do anything only when their allowed flag is set. Without the
                // write-settings grant the settings screen comes first; the storage check follows
                // in onActivityResult.
                if (ringtoneAllowed) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        checkStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        checkStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        checkStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                // The share text comes from describeTrack and falls back to the station name from
                // StationNames when that text is empty.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                String streamName = StationNames.getName(Radio98307.this, accentColor);
                                message = Radio98307.this.getString(R.string.listening_to, streamName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            int errorMsg = R.string.error_could_not_get_selected_item;
                            Toast.makeText(Radio98307.this, errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int errorMsg = R.string.error_no_playlist;
                        Toast.makeText(Radio98307.this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        Radio98307.this.startActivity(intent);
                    }
                }
                break;
            // Track info parks the item in trackInfoItem and shows progress dialog 3;
            // onPrepareDialog starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        Radio98307.this.showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download-then-play applies only to downloadable items that are not
                            // live streams. The play intent gets a new IdGenerator request code
                            // because PendingIntents whose intents differ only in extras would
                            // otherwise count as the same one. It also carries a PendingIntent for
                            // loading the saved playlist file.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String trackName = audioItem.title;
                            Intent playIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY", null, Radio98307.this, AudioService.class);
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                String playlistId = playlist.id;
                                playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", playlistId);
                            }
                            String prefix = Radio98307_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if (trackName != null && !trackName.isEmpty()) {
                                playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", trackName);
                            }
                            Intent loadPlaylistIntent = Radio98307_PlaylistManager.createLoadIntent(Radio98307.this, "Radio98307_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(Radio98307.this, IdGenerator.next(), loadPlaylistIntent, 0);
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent serviceIntent = PendingIntent.getService(Radio98307.this, requestCode, playIntent, 0);
                            if (serviceIntent != null) {
                                // A bound cache service takes the request directly. Otherwise the
                                // same request goes to AudioCacheService as a DOWNLOAD intent with
                                // AUTOPLAY and the pending play intent.
                                if (cacheService != null) {
                                    String itemUri = audioItem.uri;
                                    boolean alwaysDownload = false;
                                    cacheService.startDownload(itemUri, alwaysDownload, true, serviceIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    String downloadUrl = audioItem.uri;
                                    cacheIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", downloadUrl);
                                    cacheIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", serviceIntent);
                                    Radio98307.this.startService(cacheIntent);
                                }
                                Radio98307.getEventName();
                                Radio98307.this.getActivityTitleForAnalytics();
                            } else {
                                int errorMsg = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(Radio98307.this, errorMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A plain download is routed the same way as above, but without autoplay
                        // or a play intent.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            String downloadUrl = audioItem.uri;
                            cacheIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", downloadUrl);
                            cacheIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
                            Radio98307.this.startService(cacheIntent);
                        } else {
                            String itemUri = audioItem.uri;
                            cacheService.downloadFile(itemUri);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null) {
                    // Cancel works only through a bound cache service; without one nothing
                    // happens.
                    if (cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                Radio98307.getEventName();
                Radio98307.this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop from the menu act only when the row is the service's current
                // track on this playlist.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Radio98307.this, audioService.getClass());
                            Radio98307.this.startService(serviceIntent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio98307.this, audioService.getClass());
                            Radio98307.this.startService(serviceIntent);
                        }
                    }
                }
                break;
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        // For the row that is playing, playback stops first. In both branches
                        // setItemOrder(uri, 0) goes through a bound cache service and the list is
                        // redrawn; with no cache service and another row, nothing happens.
                        boolean mustRefresh = false;
                        boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemOrder(playlist.getUri(position), 0);
                            }
                            mustRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemOrder(playlist.getUri(position), 0);
                            mustRefresh = true;
                        }
                        if (mustRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        String itemUri = audioItem.uri;
                        // Delete goes to the bound cache service, or as a DELETE intent when none
                        // is bound.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", itemUri);
                            Radio98307.this.startService(cacheIntent);
                        } else {
                            cacheService.deleteCached(itemUri);
                        }
                    }
                }
                break;
            default:
                // Any other group is left to the superclass.
                consumed = super.onContextItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Must be set before onStart, which registers all three receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        Radio98307.this.setToolbarTitle(R.string.Radio98307_activity_title);
        int controlsLayoutId = R.id.music_controls;
        // The radio controls layout is inflated into the music_controls stub, and the stub is
        // hidden if inflation yields no view.
        ViewStub controlsViewStub = (ViewStub) findViewById(controlsLayoutId);
        if (controlsViewStub != null) {
            int layoutId = R.layout.radio_controls;
            controlsViewStub.setLayoutResource(layoutId);
            int inflatedId = -1;
            controlsViewStub.setInflatedId(inflatedId);
            View controlsView = controlsViewStub.inflate();
            if (controlsView == null) {
                int hide = View.GONE;
                controlsViewStub.setVisibility(hide);
            }
        }

        if (playButton == null) {
            int buttonId = R.id.play;
            playButton = (ImageButton) findViewById(buttonId);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Radio98307.this);
        }

        if (pauseButton == null) {
            int buttonId = R.id.pause;
            pauseButton = (ImageButton) findViewById(buttonId);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio98307.this);
        }

        if (stopButton == null) {
            int buttonId = R.id.stop;
            stopButton = (ImageButton) findViewById(buttonId);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(Radio98307.this);
        }

        // The layout must contain R.id.recycler; it is used here without a null check.
        int recyclerViewId = R.id.recycler;
        recyclerView = (RecyclerView) findViewById(recyclerViewId);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        // -1 means unset. The value comes from StationNames.getStationId and is later passed to
        // StationNames.getName for the share fallback.
        if (this.accentColor == -1) {
            this.accentColor = StationNames.getStationId(Radio98307.this);
        }
        boolean trackInfoDialogRequested = false;
        // State comes back from the keys that onSaveInstanceState writes. A restored trackInfoItem
        // means a fetch was under way, which also shortens the playlist's allowed age below.
        if (savedState != null) {
            boolean showTrackInfoDialog = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfoDialog;
            String badHtml = savedState.getString("LastBad7Html");
            lastBadHtml = badHtml;
            trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoDialogRequested = true;
            }
            String trackTitle = savedState.getString("TrackInfoTitle");
            trackInfoTitle = trackTitle;
            String trackAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoAlbum = trackAlbum;
            String trackArtist = savedState.getString("TrackInfoArtist");
            trackInfoArtist = trackArtist;
            String trackYear = savedState.getString("TrackInfoYear");
            trackInfoYear = trackYear;
            String trackShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoShoutcast = trackShoutcast;
            String trackDescription = savedState.getString("TrackInfoDescription");
            trackInfoDescription = trackDescription;
            int scrollY = savedState.getInt("TrackInfoScrollY", 0);
            trackInfoScrollY = scrollY;
            String streamTitle = savedState.getString("StatusText");
            statusText = streamTitle;
            if (statusText != null) {
                String statusTitle = Radio98307.this.statusText;
                setTrackTitle(statusTitle);
            }
            boolean progressFlag = savedState.getBoolean("StartProgressWhenActionReady");
            startProgressWhenReady = progressFlag;
            boolean needRefresh = savedState.getBoolean("NeedRefreshAction");
            needRefreshAction = needRefresh;
            boolean canExpand = savedState.getBoolean("PlaylistIsExpandable");
            playlistExpandable = canExpand;
        }
        // Autoplay is armed only on a fresh start: no saved state and no fromNotification extra.
        // autoPlayTrack is read either way, but without autoPlay it can still fire through the
        // index branches.
        boolean fromNotification = false;
        Intent launchIntent = this.getIntent();
        if (launchIntent != null) {
            int trackIndex = -1;
            trackIndex = launchIntent.getIntExtra("AutoPlayTrack", trackIndex);
            autoPlayTrack = trackIndex;
            boolean fromNotificationFlag = launchIntent.getBooleanExtra("fromNotification", fromNotification);
            fromNotification = fromNotificationFlag;
        }
        boolean freshLaunch = savedState == null && !fromNotification;
        this.autoPlay = freshLaunch;

        // While the manager is already loading or expanding, no new request is sent and the
        // pending broadcast delivers the list. Otherwise expandable resources go through
        // startPlaylistLoad, and fixed ones are built here synchronously and shown at once.
        boolean syncInProgress = Radio98307_PlaylistManager.isLoadingOrExpanding(this);
        if (!syncInProgress) {
            boolean requiresExpansion = Playlist.isExpandable(this,
                    R.array.Radio98307_track_types,
                    R.array.Radio98307_track_files);
            playlistExpandable = requiresExpansion;
            if (requiresExpansion) {
                boolean needRefresh = true;
                needRefreshAction = needRefresh;
                // Normally a one-day maximum age (86400000 ms); 0 when a track info dialog is
                // being restored.
                long maxAgeMillis = 86400000L;
                if (!showingTrackInfo && !trackInfoDialogRequested) {
                    maxAgeMillis = 86400000L;
                } else {
                    maxAgeMillis = 0L;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                String path = "Radio98307/radio_playlist_468308_504518_98307";
                expander.path = path;
                int trackFilesResId = R.array.Radio98307_track_files;
                int trackTitlesResId = R.array.Radio98307_track_titles;
                int descriptionsResId = R.array.Radio98307_track_descriptions;
                int typesResId = R.array.Radio98307_track_types;
                Playlist.PlaylistExpander expander2 = expander.fromResources(this, trackFilesResId, trackTitlesResId, descriptionsResId, typesResId);
                Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander2.expandMode = expandMode;
                Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
                expander2.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                expander2.repeatMode = repeatMode;
                String className = this.getClass().getName();
                expander2.id = className;
                Playlist expandedPlaylist = expander2.build();
                playlist = expandedPlaylist;
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is recomputed so the refresh item shows up.
            // After recreation the restored flags already hold.
            if (savedState == null) {
                boolean canExpand = Playlist.isExpandable(this,
                        R.array.Radio98307_track_types,
                        R.array.Radio98307_track_files);
                playlistExpandable = canExpand;
                needRefreshAction = playlistExpandable;
            }
            if (Radio98307_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        int volumeStream = AudioManager.STREAM_MUSIC;
        setVolumeControlStream(volumeStream);
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(Radio98307.this, adLayout);
        // The current display rotation is stored in lastRotation.
        String serviceType = Context.WINDOW_SERVICE;
        WindowManager windowManager = (WindowManager) this.getSystemService(serviceType);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            this.lastRotation = rotation;
        }
        // -1 asks applyToolbarColor for the theme's toolbar text color.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info view, kept in trackInfoView for onPrepareDialog to fill. Dialog 3
     * is an indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Radio98307.this);
                int layoutId = R.layout.audio_track_info;
                View layoutView = inflater.inflate(layoutId, null);
                trackInfoView = layoutView;
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio98307.this).setCancelable(true);
                View messageView = trackInfoView;
                dialog = builder.setView(messageView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Radio98307.this);
                int messageId = R.string.getting_track_info;
                String message = Radio98307.this.getString(messageId);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel does its work only while a task exists. removeDialog discards
                        // this instance, so the next showDialog(3) builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
        }
        // Ids other than 2 and 3 go to the superclass.
        if (dialog == null) {
            dialog = (super.onCreateDialog(id));
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        int menuId = R.menu.radio_list_options_menu;
        menuInflater.inflate(menuId, menu);
        // The share item is forced into the toolbar (2 is SHOW_AS_ACTION_ALWAYS) with a share
        // icon, or removed when sharing is turned off.
        if (showShareAction) {
            int shareItemId = R.id.share;
            MenuItem shareItem = menu.findItem(shareItemId);
            if (shareItem != null) {
                int showAlways = 2;
                shareItem.setShowAsAction(showAlways);
                if (shareItem != null) {
                    shareItem.setShowAsAction(showAlways);
                    int iconId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(iconId);
                }
            }
        } else {
            int shareItemId = R.id.share;
            menu.removeItem(shareItemId);
        }
        // The refresh item is kept only when needRefreshAction is set. Its reference is what
        // showRefreshProgress and hideRefreshProgress act on, and any deferred progress request is
        // replayed here.
        if (needRefreshAction) {
            int refreshId = R.id.refresh;
            refreshMenuItem = menu.findItem(refreshId);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            int refreshId = R.id.refresh;
            menu.removeItem(refreshId);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(Radio98307.this, adLayout);
    }

    /**
     * Cancels a running info task and drops the item and the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Each case sets handled when it consumes the item; the superclass sees anything left
     * unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio98307.this, audioService.getClass());
                    Radio98307.this.startService(serviceIntent);
                }
                handled = true;
                break;
            // Refresh saves the scroll row first so the rebuilt list can return to it, then
            // expands the playlist again.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                Radio98307.getEventName();
                Radio98307.this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // goto_current_track always answers with the no_current_track toast.
            case R.id.goto_current_track:
                int msgId = R.string.no_current_track;
                Toast.makeText(Radio98307.this, msgId, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also receives them. The
            // repeat items count as handled only when a playlist exists.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Share text precedence: the service's now-playing text unless it equals the no_track
            // string, plus the item URI when shareable; else the current playlist item through
            // describeTrack; else the station name.
            case R.id.share:
                String name = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        int noTrackId = R.string.no_track;
                        if (!trackTitle.equals(Radio98307.this.getString(noTrackId))) {
                            name = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        boolean isStreamer = audioItem.hasShareableUri();
                        if (isStreamer) {
                            if (name.length() > 0) {
                                name += " ";
                            }
                            name += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    name = Radio98307.this.describeTrack(selectedItem);
                }
                if (name.length() == 0) {
                    String streamName = StationNames.getName(Radio98307.this, accentColor);
                    name = Radio98307.this.getString(R.string.listening_to, streamName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, name);
                Radio98307.this.startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here stores the row and playlist position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Skipped unless dialog 2 is meant to be visible and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                int titleId = R.id.title_text;
                TextView titleView = (TextView) trackInfoView.findViewById(titleId);
                if (titleView != null) {
                    String titleText = null;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = Radio98307.this.trackInfoTitle;
                    }
                    if (titleText == null) {
                        int noTitleId = R.string.track_has_no_title;
                        titleText = Radio98307.this.getString(noTitleId);
                    }
                    titleView.setText(titleText);
                }
                // Each section below (artist, album, year, stream info, description) has a
                // heading, a rule and a text view, shown together when its string is non-empty and
                // hidden together otherwise.
                int hidden = View.GONE;
                int visible = View.VISIBLE;

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(visible);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(visible);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(visible);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(hidden);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(hidden);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(hidden);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(visible);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(visible);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(visible);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(hidden);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(hidden);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(hidden);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(visible);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(visible);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(visible);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(hidden);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(hidden);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(hidden);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(visible);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(visible);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(visible);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(hidden);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(hidden);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(hidden);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(hidden);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(hidden);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(hidden);
                    }
                    return;
                }
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(visible);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(visible);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(visible);
                    // The saved scroll offset is applied in a posted runnable, after the dialog
                    // has laid out its new text.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        Runnable scrollTask = new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        };
                        scrollView.post(scrollTask);
                    }
                }
                return;
            case 3:
                // Without a pending item, for example after recreation with nothing saved, the
                // progress dialog is removed and an error toast shown on a later main-thread pass
                // rather than during preparation.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Radio98307$18(this));
                    }
                    break;
                }
                // Streams use the Shoutcast task unless the URI is the stream whose status page
                // last came back bad; in that case empty info is shown without a fetch.
                boolean streamer = audioItem.type.isLiveStream();
                if (streamer) {
                    boolean isNew = isNewBadHtml(audioItem.uri);
                    if (isNew) {
                        trackInfoItem = audioItem;
                        StreamInfoTask2.AudioFocusListener streamCallback = new Radio98307$15(this, audioItem);
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(streamCallback);
                        infoTask = shoutcastTask;
                        String streamUrl = audioItem.uri;
                        shoutcastTask.execute(new String[]{streamUrl});
                        break;
                    }
                    Radio98307.this.showTrackInfo(audioItem, TrackInfo.empty());
                    break;
                }
                trackInfoItem = audioItem;
                MetadataCallback infoCallback = new Radio98307$16(this, audioItem);
                // Asset items are opened from the app's assets, with the playlist folder prefixed
                // when it is set and non-empty. Example: folder "F" and uri "x.mp3" open
                // "F/x.mp3". A failed open clears the task and the item and reports through a
                // posted runnable.
                boolean isAsset = audioItem.isAsset();
                if (isAsset) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    infoTask = assetTask;
                    try {
                        String audioUri = audioItem.uri;
                        String basePath = playlist != null ? playlist.folder : null;
                        if (basePath != null) {
                            if (!"".equals(basePath)) {
                                audioUri = basePath + "/" + audioUri;
                            }
                        }
                        AssetFileDescriptor fd = Radio98307.this.getAssets().openFd(audioUri);
                        assetTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Radio98307$17(this, audioItem));
                        }
                    }
                    break;
                }
                // Any other item is read from its URI by StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
                infoTask = streamTask;
                String streamUrl = audioItem.uri;
                streamTask.execute(new String[]{streamUrl});
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }

    /**
     * Request codes 1, 2 and 3 are the menu groups from checkStoragePermissionAndSet, and each
     * sets ringtone type 1, 2 or 4 for the pending track when the first result is granted. An
     * empty result array, which the system sends when the prompt is interrupted, sets nothing. The
     * pending values are cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                boolean allGranted = grantResults.length > 0;
                if (allGranted) {
                    boolean storageGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (storageGranted) {
                        Radio98307.this.setRingtone(pendingRingtoneType, 1);
                    }
                }
                break;
            case 2:
                allGranted = grantResults.length > 0;
                if (allGranted) {
                    boolean storageGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (storageGranted) {
                        Radio98307.this.setRingtone(pendingRingtoneType, 2);
                    }
                }
                break;
            case 3:
                allGranted = grantResults.length > 0;
                if (allGranted) {
                    boolean storageGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (storageGranted) {
                        Radio98307.this.setRingtone(pendingRingtoneType, 4);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Acts only for expandable playlists. An EXPANDED status starts a new expansion, a SAVED
     * status a load with a one-day maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!playlistExpandable) {
            return;
        }
        AdHelper.refresh();
        PlaylistStatus status = Radio98307_PlaylistManager.getStatus(Radio98307.this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED) {
            startPlaylistLoad(86400000L);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The keys must match the ones onCreate reads. The scroll offset is taken from the live view
     * only while dialog 2 is showing; otherwise no offset is written and onCreate reads its
     * default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            int scrollViewId = R.id.scrollview;
            View scrollView = trackInfoView.findViewById(scrollViewId);
            if (scrollView != null) {
                int scrollYPos = scrollView.getScrollY();
                trackInfoScrollY = scrollYPos;
                String scrollYKey = "TrackInfoScrollY";
                outState.putInt(scrollYKey, scrollYPos);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = Radio98307.this;
        // The player type preference is read again on every start.
        playbackMode = PodcastPreferences.getPlayerType(context);
        // The audio service is bound with its START action and player type 3, and serviceBinding
        // prevents a second bind while the first is pending. cacheBound takes bindService's return
        // value, so a failed bind is tried again on the next start.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent serviceIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.START",
                        null, Radio98307.this, AudioService.class);
                serviceIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered with LocalBroadcastManager, so only broadcasts from this
        // process reach them, and each one only if it is not already registered.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                AudioServiceReceiver receiver = audioReceiver;
                broadcastManager.registerReceiver(receiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            String defaultCategory = Intent.CATEGORY_DEFAULT;
            ringtoneFilter.addCategory(defaultCategory);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                SetRingtoneReceiver receiver = ringtoneReceiver;
                broadcastManager.registerReceiver(receiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.galravik.usaclassicrockradio.Radio98307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.galravik.usaclassicrockradio.Radio98307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.galravik.usaclassicrockradio.Radio98307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.galravik.usaclassicrockradio.Radio98307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.galravik.usaclassicrockradio.Radio98307.PlaylistManager.broadcast.ERROR");
            String defaultCategory = Intent.CATEGORY_DEFAULT;
            playlistFilter.addCategory(defaultCategory);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                PlaylistManagerReceiver receiver = playlistReceiver;
                broadcastManager.registerReceiver(receiver, playlistFilter);
            }
        }
        // Refreshes the controls right away, which matters when the service was still bound from
        // before.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist, cancels the cache pass, and releases both bindings and all
     * three receivers; onStart undoes each of these.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio98307_PlaylistManager.isSavingOrExpanding(Radio98307.this)) {
                savePlaylist();
            }
        }
        // Cancelling the sync task makes its onPostExecute skip the list refresh, and its loop
        // checks isCancelled on each track.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Resetting serviceBinding together with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Dropping the cached views makes the next updateNowPlaying read the title again and the
        // Stopped broadcast look the seek bar up again.
        trackTitleView = null;
        seekBar = null;
        Radio98307.this.hideRefreshProgress();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets retainingConfig before returning the superclass's value; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        Object customConfig = super.onRetainCustomNonConfigurationInstance();
        return customConfig;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio98307_activity_title);
    }

    /**
     * Item ids are the track position and group ids the action dispatched by
     * onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid
     * position adds nothing. A null item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            menu.setHeaderTitle(trackTitle);
            int menuId = R.string.audio_context_menu_track_info;
            menu.add(6, position, 0, menuId);
        } else {
            int menuId = R.string.audio_context_menu_title;
            menu.setHeaderTitle(menuId);
        }
        boolean hasRingtone = false;
        hasRingtone = ringtoneAllowed;
        if (hasRingtone) {
            // The ringtone entry also requires a phone-capable device, the same check setRingtone
            // makes.
            boolean phoneCapable = isPhoneCapable();
            if (phoneCapable) {
                int menuId = R.string.audio_context_menu_ringtone;
                menu.add(1, position, 0, menuId);
            }
        }
        boolean hasNotification = false;
        hasNotification = notificationAllowed;
        if (hasNotification) {
            int menuId = R.string.audio_context_menu_notification_sound;
            menu.add(2, position, 0, menuId);
        }
        boolean hasAlarm = false;
        hasAlarm = alarmAllowed;
        if (hasAlarm) {
            int menuId = R.string.audio_context_menu_alarm_sound;
            menu.add(3, position, 0, menuId);
        }
        boolean hasShare = false;
        hasShare = shareAllowed;
        if (hasShare) {
            int menuId = R.string.audio_context_menu_share;
            menu.add(4, position, 0, menuId);
        }
    }

    /**
     * Negative positions such as -1 are ignored; any other position plays that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        Radio98307.getEventName();
        Radio98307.this.getActivityTitleForAnalytics();
    }

    /**
     * Code 50 is the write-settings screen from requestWriteSettings. With the grant now present
     * and a choice pending, the flow goes on to the storage check; without the grant the choice is
     * dropped. The superclass is called in every case, since break only leaves the switch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                boolean canWrite = Radio98307.this.canWriteSettings();
                if (canWrite) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        checkStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
                        break;
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = parentGate.isReachable(this, "material");
        return reachable;
    }

    /**
     * A background of -1 leaves the controls background alone. The text color always goes to
     * applyToolbarColor, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            int musicControlsId = R.id.music_controls;
            View controlsLayout = findViewById(musicControlsId);
            LinearLayout controlsWrapper = (LinearLayout) controlsLayout;
            if (controlsWrapper != null) {
                controlsWrapper.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless this playlist is the service's. A STATE_CHANGED name is
     * turned into a PlaybackState that updates buttons, blink and time, after which the list is
     * redrawn so rows show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;
            if (!isPlaylistPlaying()) {
                return;
            }

            String action = intent.getAction();
            String stateChanged = "com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED";

            boolean stateChangedEvent = stateChanged.equals(action);
            if (stateChangedEvent) {
                String stateName = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                int defaultPlayer = 0;
                intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", defaultPlayer);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and resets seek bar and time before any
                    // audio arrives.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        boolean isPlaying = true;
                        updatePlayPauseButtons(isPlaying);
                        if (blinkRunner != null) {
                            if (timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            int startPosition = 0;
                            seekBar.setProgress(startPosition);
                        }
                        setTimeText("0:00");
                        break;
                    case Paused:
                        boolean notPlaying = false;
                        updatePlayPauseButtons(notPlaying);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        boolean playingNow = true;
                        updatePlayPauseButtons(playingNow);
                        if (blinkRunner != null) {
                            if (timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Stopped also looks up the seek bar if needed, resets the time, and clears
                    // the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            int startPosition = 0;
                            seekBar.setProgress(startPosition);
                        }
                        setTimeText("0:00");
                        notPlaying = false;
                        updatePlayPauseButtons(notPlaying);
                        if (blinkRunner != null) {
                            if (timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            boolean isNotNoTrack = !statusText.equals(noTrack);
                            if (isNotNoTrack) {
                                String emptyTitle = "";
                                setTrackTitle(emptyTitle);
                            }
                        }
                        break;
                }
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            String posChanged = "com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED";
            boolean positionChangedEvent = posChanged.equals(action);
            // Position updates set the time text from SEEK_POSITION, defaulting to 0, and set the
            // seek bar too when one is cached.
            if (positionChangedEvent) {
                if (seekBar != null) {
                    int defaultProgress = 0;
                    int progress = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", defaultProgress);
                    seekBar.setProgress(progress);
                    String timeText = TimeFormatter.format(progress);
                    setTimeText(timeText);
                    return;
                }
                int defaultProgress = 0;
                int progress = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", defaultProgress);
                String timeText = TimeFormatter.format(progress);
                setTimeText(timeText);
                return;
            }

            String textChanged = "com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED";
            boolean nowPlayingTextChangedEvent = textChanged.equals(action);
            // Null or empty text becomes the no_track string. Non-empty text is replaced by an
            // empty title when the service is stopped and the title is not already no_track, so a
            // stopped player shows no leftover title.
            if (nowPlayingTextChangedEvent) {
                String nowPlayingText = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
                boolean hasText = nowPlayingText != null;
                if (hasText) {
                    boolean hasLength = true;
                    hasLength = nowPlayingText.length() != 0;
                    if (hasLength) {
                        if (audioService != null) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            AudioService.PlaybackState stoppedState = AudioService.PlaybackState.Stopped;
                            boolean isStopped = playbackState == stoppedState;
                            if (isStopped) {
                                if (statusText != null) {
                                    String noTrack = getString(R.string.no_track);
                                    boolean isNotNoTrack = !statusText.equals(noTrack);
                                    if (isNotNoTrack) {
                                        String emptyTitle = "";
                                        nowPlayingText = emptyTitle;
                                    }
                                }
                            }
                        }
                    } else {
                        int noTrackId = R.string.no_track;
                        nowPlayingText = getString(noTrackId);
                    }
                } else {
                    int noTrackId = R.string.no_track;
                    nowPlayingText = getString(noTrackId);
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            String trackChanged = "com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED";
            boolean trackChangedEvent = trackChanged.equals(action);
            // Track changes need no work here; the state and text broadcasts carry the visible
            // updates.
            if (trackChangedEvent) {
                return;
            }

            String errorEvent = "com.galravik.usaclassicrockradio.broadcast.ERROR";
            boolean isErrorEvent = errorEvent.equals(action);
            // An error message replaces the title; a null message leaves the title as it was.
            if (isErrorEvent) {
                String errorMessage = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
                boolean hasMessage = errorMessage != null;
                if (hasMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String ringtoneSet = "com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET";
            boolean isRingtoneSet = ringtoneSet.equals(action);
            boolean isError = false;
            if (!isRingtoneSet) {
                String error = "com.galravik.usaclassicrockradio.SetRingtoneService.ERROR";
                isError = error.equals(action);
            }
        }
    }

    /**
     * A loaded or expanded list replaces the current one; not-loaded falls back to expandPlaylist;
     * saved needs nothing; an ERROR carrying ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String loadedEvent = "com.galravik.usaclassicrockradio.Radio98307.PlaylistManager.broadcast.PLAYLIST_LOADED";
            boolean loaded = loadedEvent.equals(action);
            if (loaded) {
                // Decided before the field is replaced, so against the old list: the new list goes
                // to the service when the service has none or was on this playlist.
                boolean playCurrentFirst = false;
                if (audioService != null) {
                    Playlist playbackPlaylist = audioService.getPlaylist();
                    if (playbackPlaylist == null || playbackPlaylist.isSamePlaylist(playlist)) {
                        playCurrentFirst = true;
                    }
                }
                // Repeat is restored from REPEAT_MODE (OFF if unset) and shuffle is reapplied from
                // getPlaylistMode on every load, replacing the values the list came with.
                String savedRepeat = getAudioPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio98307_PlaylistManager.getPlaylist();
                // A missing list ends handling and keeps the old one.
                if (newPlaylist == null) {
                    return;
                } else {
                    playlist = newPlaylist;
                }
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // Order matters: the service's position is synced into the new list before the
                // view is rebuilt, so autoplay and the adapter see the synced index; the list is
                // then saved through the manager.
                syncWithServicePlaylist(playlist);
                refreshPlaylistView();
                Radio98307.this.savePlaylist();
                // playCurrentFirst can only be true when audioService was non-null above.
                if (playCurrentFirst) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }
                Radio98307.this.updateNowPlaying();
                // Restarts the blink when the service is paused on this playlist, since a newly
                // loaded list would otherwise show a steady time.
                if (audioService != null) {
                    boolean playingPlaylist = isPlaylistPlaying();
                    if (playingPlaylist) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        AudioService.PlaybackState pausedState = AudioService.PlaybackState.Paused;
                        boolean isPaused = playbackState == pausedState;
                        if (isPaused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
                return;
            }

            String notLoadedEvent = "com.galravik.usaclassicrockradio.Radio98307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            boolean notLoaded = notLoadedEvent.equals(action);
            if (notLoaded) {
                expandPlaylist();
                return;
            }

            String expandedEvent = "com.galravik.usaclassicrockradio.Radio98307.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            boolean expanded = expandedEvent.equals(action);
            // The same steps as a load without the save, because expandPlaylist already asked the
            // manager to save after expanding. The spinner is hidden even when no list came back.
            if (expanded) {
                boolean playCurrentFirst = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playCurrentFirst = true;
                    }
                }
                String savedRepeat = getAudioPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio98307_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playCurrentFirst) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
                return;
            }

            String savedEvent = "com.galravik.usaclassicrockradio.Radio98307.PlaylistManager.broadcast.PLAYLIST_SAVED";
            boolean isSaved = savedEvent.equals(action);
            if (isSaved) {
                return;
            }

            String errorEvent = "com.galravik.usaclassicrockradio.Radio98307.PlaylistManager.broadcast.ERROR";
            boolean isError = errorEvent.equals(action);
            if (isError) {
                String extraStatus = "com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS";
                String statusName = intent.getStringExtra(extraStatus);
                boolean hasStatus = statusName != null;
                if (hasStatus) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Makes one pass over the playlist on a background thread, reconciling each track's cache
     * record with the file on disk and with the player. It returns whether anything changed so
     * onPostExecute can redraw the list. The caller sets activity before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio98307 activity;

        @Override
        protected final Object doInBackground(Object... objects) {
            boolean needsRefresh = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // queueDownloads gates the file checks; when it is false every file counts as
                // missing. queueWhenOffline gates starting QUEUED downloads.
                boolean queueDownloads = NetworkState.isCacheEnabled();
                boolean queueWhenOffline = false;
                queueWhenOffline = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Only on the service's own playlist is there a current item to compare with;
                    // elsewhere AudioItem.empty() is compared instead.
                    AudioItem nowPlaying = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on every step, so onStop's cancel ends it early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean isNowPlaying = track.isSameAs(nowPlaying);

                            if (activity.cacheService.containsItem(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                // Rules for each cached track: a kept record whose file is missing
                                // loses keep; a downloaded record whose file exists gains keep,
                                // and one without its file falls back to NONE.
                                if (cacheItem.keep) {
                                    boolean fileExists = false;
                                    if (queueDownloads) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cachedFileName = cacheItem.fileName;
                                            File cachedFile = new File(activity.cacheService.getCacheDirectory(), cachedFileName);
                                            fileExists = cachedFile.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setItemKeep(trackUri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (queueDownloads) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cachedFileName = cacheItem.fileName;
                                            File cachedFile = new File(activity.cacheService.getCacheDirectory(), cachedFileName);
                                            fileExists = cachedFile.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setItemKeep(trackUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED records start downloading when downloads are allowed and
                                // the item is downloadable and not live. PLAYING or STREAMING
                                // records become STOPPED for any track other than the one now
                                // playing on this list.
                                if (queueWhenOffline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if ((!isCurrentPlaylist) || (!isNowPlaying)) {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }
                            // The now-playing track gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, or PAUSED while paused; a stopped player
                            // leaves its record unchanged.
                            if (isCurrentPlaylist && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    needsRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the keep and downloaded rules apply; queued
                    // and playing states are left untouched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            if (activity.cacheService.containsItem(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);

                                if (cacheItem.keep) {
                                    boolean fileExists = false;
                                    if (queueDownloads) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cachedFileName = cacheItem.fileName;
                                            File cachedFile = new File(activity.cacheService.getCacheDirectory(), cachedFileName);
                                            fileExists = cachedFile.exists();
                                        }
                                    }
                                    if (!(fileExists)) {
                                        activity.cacheService.setItemKeep(trackUri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (queueDownloads) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cachedFileName = cacheItem.fileName;
                                            File cachedFile = new File(activity.cacheService.getCacheDirectory(), cachedFileName);
                                            fileExists = cachedFile.exists();
                                        }
                                    }
                                    if ((fileExists)) {
                                        activity.cacheService.setItemKeep(trackUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return needsRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground; a cancelled task never touches the list.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean shouldRefresh = (Boolean) result;
            if (isCancelled()) {
                return;
            }
            if (shouldRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
