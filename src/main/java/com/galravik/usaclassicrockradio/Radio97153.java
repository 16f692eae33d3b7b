/*
 * Shows a radio playlist in a list and drives a bound audio playback service and a bound cache
 * service. It mirrors their state in the play, pause and stop controls, a time label and a track
 * title. At start the playlist is either built straight from resource arrays or loaded and
 * expanded by a separate playlist manager service, whose broadcasts then put the new playlist into
 * the list adapter and the audio service. Broadcasts from the audio service drive the control and
 * title updates, but only while that service plays the same playlist as this screen. Services and
 * receivers are bound in onStart and released in onStop, so update paths check for a null service
 * or view.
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
 * The adapter gets this activity as both its row click listener and its context menu listener when
 * refreshPlaylistAdapter creates it. View clicks from the transport buttons, wired in onCreate,
 * also land in onClick.
 */
public class Radio97153 extends AndromoActivity
        implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener
{
    private static boolean debugEnabled = true;
    private static final String EVENT_SUFFIX = "_event";
    /**
     * The playlist manager loads from and saves to this file name. It goes with every LOAD, EXPAND
     * and SAVE intent and into createLoadIntent, so all of these must use the same name.
     */
    private static final String PLAYLIST_FILENAME = "Radio97153_playlist.json";
    /**
     * When the cache service connects, cache records stored under this name are merged into the
     * service's current file and the old file is deleted.
     */
    private static final String CACHE_FILENAME = "Radio97153_cache.dat";
    /**
     * This key and the next two are written into the activity's private preferences by
     * saveListState. Only the scroll position is read back, by restoreListScroll.
     */
    private static final String SCROLL_POS_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String TRACK_INDEX_KEY = "currentTrack";
    /**
     * Saved instance state key for whether the track info dialog was open. onCreate reads it back
     * to choose a playlist load max age of zero.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    /**
     * A single static checker shared by all instances of this screen. isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Handles the five audio service actions registered in onStart. All of them are ignored unless
     * the service's playlist is the same playlist as this screen's, so playback of another
     * playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState playbackState;
                String stateName = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                // valueOf throws if the extra is missing or does not name a PlaybackState
                // constant, so the service must send the exact enum name.
                playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Stopped: {
                        // The seek bar is looked up again here because onStop clears the field.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // The blink timer may have left the time label hidden in mid-blink, so
                        // stopping it also forces the label visible. The Preparing and Playing
                        // cases repeat this step.
                        if (blinkTask != null && timeView != null) {
                            blinkTask.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows the no-track
                        // string, so that message stays visible after a stop.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // A new track is starting, so the title takes the service's now-playing text
                    // and the pause button shows. The time and bar reset to zero until position
                    // updates arrive.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeView != null) {
                            blinkTask.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi refreshes the time and the title, and starts the
                        // once-a-second progress ticker while the service plays.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeView != null) {
                            blinkTask.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // While paused, the time label blinks until the next state change stops the
                    // timer.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows show per-track playback state, so every state change redraws the whole
                // list. This assumes recyclerView was set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string. A non-empty text is blanked
                // while the service is stopped and the title does not already read no-track,
                // matching the stop handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title unchanged. Otherwise the message
                // takes the title's place until the next title update.
                String errorMessage = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results. Both branches do nothing, so
     * the outcome of a ringtone request does not change this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action)) {
            }
       }
    }

    /**
     * Its onReceive does nothing, and onStart does not register an instance of it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playlist manager broadcasts. A loaded or expanded playlist is read from the
     * manager's static current playlist and gets the saved repeat and shuffle modes. It is then
     * synced into the audio service and shown in the list. A failed load falls back to expanding
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.galravik.usaclassicrockradio.Radio97153.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it compares the
                // service against the old playlist. With no service it is false. When the
                // service's playlist is null it is true. When that playlist differs from the old
                // one it is false, and when it is the same it is true.
                boolean sameAsOld = (audioService == null || (audioService.getPlaylist() != null &&
                        audioService.getPlaylist().isSamePlaylist(playlist) == false) ? false : true);
                // A freshly loaded playlist gets the repeat mode saved under REPEAT_MODE, or off.
                repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                // The shuffle mode comes from the saved preference, then the current playlist,
                // then the service, then SEQUENTIAL. See getPlaybackMode.
                shuffleMode = getPlaybackMode();
                newPlaylist = Radio97153_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the old playlist and the whole UI
                // unchanged.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters. syncServicePlaylist carries the service's current index
                    // into the new playlist before the adapter shows it. The loaded list is then
                    // written back to PLAYLIST_FILENAME.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (sameAsOld) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A reload during a paused session restarts the blinking time label, as the
                    // service connection does.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.galravik.usaclassicrockradio.Radio97153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so the playlist is rebuilt from the resource
                // arrays. Its result comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.galravik.usaclassicrockradio.Radio97153.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This branch matches the loaded case, except that there is no savePlaylist call,
                // because expandPlaylist already asks the manager to save after expanding. The
                // refresh progress is hidden even when the manager returns no playlist.
                boolean sameAsOld = (audioService == null || (audioService.getPlaylist() != null &&
                        audioService.getPlaylist().isSamePlaylist(playlist) == false) ? false : true);
                repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                shuffleMode = getPlaybackMode();
                newPlaylist = Radio97153_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (sameAsOld) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshMenu();
            }
            else if ("com.galravik.usaclassicrockradio.Radio97153.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.galravik.usaclassicrockradio.Radio97153.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws for a name that is not a constant. Only
                // ERROR_EXPANDING gets special handling, which ends the refresh progress. Other
                // errors leave it running.
                String statusName = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // AsyncTask to sync the cache states with the playlist
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * The owning screen, assigned right after construction and before execute. doInBackground
         * reads its playlist and both services from the worker thread.
         */
        Radio97153 activity;
        @Override
        protected final Boolean doInBackground(Object... objects) {
            boolean needsRefresh = false;
            if (activity.playlist != null && activity.cacheService != null) {
                int count;
                // When caching is disabled, no item counts as having a file. Kept items then lose
                // their keep flag and downloaded items drop back to NONE.
                boolean cacheAllowed = NetworkState.isCacheEnabled();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The playing item is only taken from the service when the service plays this
                    // playlist. Otherwise each item is compared against AudioItem.empty().
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    // The loop checks cancellation on each item, so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0; i < count && isCancelled() == false; ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        boolean isPlaying = item.isSameAs(playingItem);
                        if (activity.cacheService.containsItem(itemUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                            // A kept item whose cache file is missing from the cache directory
                            // loses its keep flag. For example, a kept record whose file was
                            // deleted on disk gets keep set to false.
                            if (cacheItem.keep) {
                                boolean hasFile = (cacheAllowed && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists());
                                if (hasFile == false) {
                                    activity.cacheService.setItemKeep(itemUri, false);
                                    needsRefresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = (cacheAllowed && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists());
                                if (hasFile) {
                                    activity.cacheService.setItemKeep(itemUri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start their download here, but only when downloads are
                            // allowed, the item is downloadable and it is not a live stream.
                            if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingCurrentPlaylist || !isPlaying) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                        }
                        // The playing item's record follows the service: STREAMING or PLAYING
                        // while it plays and PAUSED while it is paused. A stopped service leaves
                        // the record alone. This step runs even when the item had no cache record
                        // yet.
                        if (isPlayingCurrentPlaylist && isPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                needsRefresh = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                needsRefresh = true;
                            }
                        }
                    }
                }
                else
                {
                    count = activity.playlist.size();
                    for (int i = 0; i < count && isCancelled() == false; ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        if (activity.cacheService.containsItem(itemUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                            if (cacheItem.keep) {
                                boolean hasFile = (cacheAllowed && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists());
                                if (hasFile == false) {
                                    activity.cacheService.setItemKeep(itemUri, false);
                                    needsRefresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = (cacheAllowed && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists());
                                if (hasFile) {
                                    activity.cacheService.setItemKeep(itemUri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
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

        @Override
        protected final void onPostExecute(Boolean needsRefresh) {
            // A cancelled task does not redraw, and the list is only redrawn when at least one
            // record changed.
            if (isCancelled() == false) {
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
    }

    /**
     * These two fields remember a ringtone request across the permission dialogs and the system
     * settings screen. A value of -1 means no request is pending, and each completion or refusal
     * puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The last text given to setTrackTitle. It is compared to the no-track string and saved under
     * "StatusText" for restoring the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * These fields hold the text of the track info dialog. showTrackInfo fills them,
     * onPrepareDialog reads them, and they are saved and restored with the instance state, so an
     * open dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown because
     * onPrepareDialog starts the fetch from it. When restored as non-null, it counts as the info
     * dialog being open.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by hasNewBadHtml and kept across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource track list needs expanding by the playlist manager. It decides the load
     * path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared after its
     * first use by the service connection or refreshPlaylistAdapter.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * The refresh menu entry whose action view shows expand progress. It is null before the menu
     * is built and when the menu drops the entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show progress that arrived before the menu existed. onCreateOptionsMenu
     * replays it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry. It is set when the playlist is expandable.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;

    /**
     * These views are looked up lazily. onStop clears the progress bar and title view so that the
     * next update looks them up again.
     */
    private SeekBar progressBar;
    private TextView timeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioCacheService cacheService;
    /**
     * True while the cache service is bound. onStart sets it from bindService's result.
     */
    private boolean cacheBound;
    private CacheLoader cacheLoader;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Starting tint for the control icons and text. applyToolbarColors replaces it from the theme
     * or from the toolbar swatch.
     */
    private int toolbarIconColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    /**
     * The track index from the launch intent's "AutoPlayTrack" extra, where -1 means none. It
     * takes precedence over autoPlayOnStart and is cleared after use.
     */
    private int autoPlayTrack = -1;
    /**
     * These flags decide which context menu entries exist and are checked again when an entry is
     * chosen. With these values, only share and track info entries appear.
     */
    private boolean alarmMenuEnabled = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Station id, looked up once in onCreate. It names the station in the fallback share text.
     */
    int appId = -1;

    /**
     * When the service connects, this takes the service, refreshes the controls, decides which
     * playlist object the screen and the service share, and then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service. The null checks that follow cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playerBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist ps = audioService.getPlaylist();
                // When the service already holds a non-empty copy of this same playlist, the
                // screen adopts the service's object so that both share one current index and
                // state. When the service holds nothing or an empty list, it gets this screen's
                // playlist. A different non-empty playlist in the service is left as it is.
                if (ps != null && ps.size() != 0) {
                    // If the player is streaming the active playlist, take it over
                    if (playlist.isSamePlaylist(ps)) {
                        playlist = ps;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(ps);
                        }
                    }
                }
                else {
                    // Set our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Autoplay is allowed when the service is stopped or is paused on a different
                // playlist. For example, if the service is paused on this playlist, nothing starts
                // and the paused session is kept.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() &&
                        playlist.isSamePlaylist(ps) == false);
                // An explicit track from the intent wins over autoplay from the start. Both
                // requests are cleared whether or not playback started.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;    // reset this after we use it once
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. The audioService field keeps its last value until
            // onDestroy.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // After binding, the current cache file is set first, so that the records merged from
            // CACHE_FILENAME go into it. Then a sync pass reconciles cache records with the
            // playlist.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio97153.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * A single reused toast, so that quick repeated toggles replace the message instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * bindPending stops a second bind between bindService and onServiceConnected. onStop resets
     * both flags after unbinding.
     */
    private boolean playerBound = false;
    private boolean bindPending = false;

    /**
     * Each tick flips the time label between visible and invisible. The timer runs only while the
     * service is paused on this playlist.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. showTrackInfo and the info fetch failures post
     * UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Shows the service position once a second and reschedules itself only while the service
     * plays, so a pause or stop ends the loop. A position of -1 shows 0:00. With no seek bar, it
     * reschedules on the time label instead.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000L);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private int displayRotation = -1;
    /**
     * Builds the share text for an item: the title, then an artist, album and year group in
     * parentheses if any of them exist, then the shareable URI. For example, title "Song", artist
     * "A" and year "1970" give "Song (A, 1970)". An item with no title uses its URI alone. The
     * result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        StringBuilder sb = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    sb.append(title);
                    sb.append(" (");

                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasYear) {
                        sb.append(year);
                    }

                    sb.append(")");
                }
                else {
                    sb.append(title);
                }
                // The URI goes after a single space, and only when the item says it can be shared.
                if (item.hasShareableUri()) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(item.uri);
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    sb.append(item.uri);
                }
            }
        }
        return getString(R.string.listening_to, sb.toString());
    }

    /**
     * Runs a ringtone, notification or alarm request at once when the storage write permission is
     * already granted. Otherwise it asks for the permission, with an explanation dialog first when
     * Android suggests one, and onRequestPermissionsResult finishes the request with the
     * remembered index. Request codes 1, 2 and 3 match the context menu group ids.
     */
    private void prepareRingtoneSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The permission request reuses the pending request code, so the
                                // switch in onRequestPermissionsResult picks the matching ringtone
                                // type.
                                ActivityCompat.requestPermissions(Radio97153.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                // The negative button drops the pending request, and so does a
                                // cancel through the cancel listener.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // With the permission already held, codes 1, 2 and 3 map to ringtone, notification and
            // alarm. Other codes do nothing, and the pending request is cleared either way.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME and passes maxAge in milliseconds under
     * the max age extra. The outcome arrives through PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97153.PlaylistManager.action.LOAD",
                null, this, Radio97153_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives the result of an info fetch and posts the dialog work to the main thread handler.
     * The pending task and item are cleared first, so a later cancel of the progress dialog finds
     * no task and does nothing.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String title;
                    String artist;
                    String album;
                    String year;
                    String shoutcast;

                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never overlap.
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    // With real info, the song title goes below the item title after a blank line.
                    // For example, "Station" and "Tune" give "Station", two line separators, then
                    // "Tune". Artist, album and year stay empty, and the stream status block is
                    // built from the listener and bitrate figures.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }
                        else {
                            title = item.title;
                        }
                        artist = album = year = "";

                        // A non-zero status chooses the online heading, and zero chooses the
                        // offline heading.
                        String heading = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcast = heading +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        // Without info, only the item title shows. The description always comes
                        // from the item.
                        title = item.title;
                        artist = album = year = shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    // The dialog starts at the top for newly fetched info.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                }
            });
        }
    }

    /**
     * Returns true when the key is non-null and differs from lastBadHtml. For example, the same
     * URL as lastBadHtml gives false, and a null key gives false.
     */
    private boolean hasNewBadHtml(String key) {
        if (key != null) {
            if (key.equals(lastBadHtml) == false) {
                return true;
            }
        }
        return false;
    }

    // Syncs the audio service's playlist with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist ps = audioService.getPlaylist();
            if (ps != null) {
                Playlist.prepare();

                // This compares against the playlist field, not newPlaylist. Both callers assign
                // the field to the new playlist before calling, so the two are the same object.
                if (ps.matches(playlist) == false) {
                    if (ps.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }
                    int psCurrent = ps.getCurrentIndex();
                    // The service's stored index is searched again only when it is -1 or no longer
                    // points at the item the service is actually playing.
                    if (psCurrent == -1 || AudioItem.areSame(ps.getItem(psCurrent), audioService.getCurrentItem()) == false) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Find by item
                            psCurrent = newPlaylist.indexOf(currentItem);
                            if (psCurrent == -1) {
                                // Otherwise find by url
                                psCurrent = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            psCurrent = -1;
                        }
                    }
                    // An index of -1 from a failed search leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(psCurrent)) {
                        newPlaylist.setCurrentIndex(psCurrent);
                    }
                }
                // The new playlist takes the service's playback state even when the two lists
                // already match.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist, which may
     * be separate objects. The mode is saved under PLAYLIST_MODE, which getPlaybackMode reads
     * first. A null or empty toast text shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        Playlist p;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
        }
        preferences = getPrefs();
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service receives the repeat mode through its setter rather than a field. The saved
     * REPEAT_MODE value is what every loaded or expanded playlist starts with.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        preferences = getPrefs();
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Yes and no share one listener, which tells them apart by the button value. Back or a touch
     * outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.yes, listener)
            .setNegativeButton(android.R.string.no, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * A request to show the playing state is turned down when the service is not playing this
     * playlist, so the play button shows instead. Exactly one of the play and pause buttons is
     * visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isPlayingCurrentPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Explains why the write-settings permission is needed, then opens the system screen for this
     * app's package. The result returns to onActivityResult with request code 50, which resumes
     * prepareRingtoneSet. Declining clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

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

    private int toolbarColor;
    /**
     * A value of -1 takes the icon color from the toolbar theme's text color, and keeps the
     * previous color when no theme is set. The accent color comes from the theme, falling back to
     * the icon color. The result tints the play, pause and stop icons and the title and time text.
     */
    private void applyToolbarColors(int newToolbarIconColor) {
        if (newToolbarIconColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.toolbarIconColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, toolbarTheme));
            }
        }
        else {
            this.toolbarIconColor = newToolbarIconColor;
        }
        this.toolbarAccentColor = this.toolbarIconColor;
        int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarAccentColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, toolbarTheme),
                    this.toolbarIconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarIconColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * holds an item, that the item is not a live stream, and that the device can take calls when a
     * ringtone is requested. Each failure shows a long toast. Success hands the item, folder and
     * type to SetRingtoneService.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            Playlist p = playlist;
            if (p != null) {
                AudioItem item = null;
                if (p.isValidIndex(index)) {
                    item = p.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if ((hasTelephony() == false) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", p.folder);
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * Sets the current index, then takes the item from the adapter. Without an item, or without a
     * service, only the index changes. titleView is cleared so that the next updatePlaybackUi
     * writes the new title, because that method writes the title only when titleView is null. An
     * unbound service is also bound with the same play intent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            // Set our playlist before sending a play intent
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            titleView = null;
            if (playerBound == false) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Refresh player state
                updatePlaybackUi();
            }
        }
    }

    /**
     * Returns "radio_event": the lowercased "Radio" followed by EVENT_SUFFIX.
     */
    private static String getEventPrefix() {
        StringBuilder sb = new StringBuilder();
        String packageName = "Radio";

        sb.append(packageName.toLowerCase());
        sb.append(EVENT_SUFFIX);
        return sb.toString();
    }

    /**
     * Places a freshly built empty playlist in the manager's static slot, then asks the manager to
     * expand the four resource arrays into it and save the result to PLAYLIST_FILENAME. The
     * refresh progress shows until PLAYLIST_EXPANDED or ERROR hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97153.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio97153_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio97153/radio_playlist_468308_504518_97153";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        // Expansion always starts with repeat off. The receiver applies the saved repeat mode once
        // the expanded list arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio97153_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97153_track_files);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97153_track_titles);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97153_track_descriptions);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97153_track_types);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Creates the adapter the first time, with this activity as both listeners, and later only
     * swaps its playlist. Then it restores the saved scroll position and runs any pending
     * autoplay. Nothing happens without a recycler view.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio97153));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        // Autoplay starts only when the service is stopped, or when it is paused on a different
        // playlist. A paused session of this same playlist is not restarted. Both autoplay
        // requests are cleared once a playlist and a service exist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                        same == false)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                        same == false)) {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * The shared file for shuffle and repeat modes. It is separate from the activity's own
     * preferences that hold the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE wins, then the playlist's mode, then the service's mode, then
     * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null);
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the saved row, which is 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int lastScrollPos = preferences.getInt(SCROLL_POS_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastScrollPos);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state and current index. Nothing is saved without a layout manager.
     */
    private void saveListState() {
        int firstVisibleItem;
        int lastScrollPos;

        if (layoutManager != null) {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            lastScrollPos = firstVisibleItem != RecyclerView.NO_POSITION ? firstVisibleItem : 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(SCROLL_POS_KEY, lastScrollPos);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(TRACK_INDEX_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False without a service or without a playlist. Otherwise it compares the two playlists with
     * isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null) {
            return (playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()));
        }
        return false;
    }

    private boolean canWriteSettings() {
        // Below API level 23 the app needs no runtime grant, so this is always true there.
        return Build.VERSION.SDK_INT < 23 ? true : Settings.System.canWrite(this);
    }

    /**
     * When the telephony service is unavailable, the device counts as able to take calls.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean result = true;
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Maps a RingtoneManager type to its display string and throws IllegalArgumentException for
     * any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * When the menu entry exists, its action view expands at once. Otherwise progressWhenReady
     * defers the request until onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu built later shows no progress.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Acts only when the service plays this playlist. The title is written only when titleView is
     * null, which happens after onStop or playTrackAt. The time shows the service position, or
     * 0:00 at -1 or with no track, and the progress ticker starts while the service plays.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() && timeView != null) {
                        timeView.postDelayed(progressTicker, 1000L);
                    }
                }
                else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so the text is still saved
     * and compared.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is set before the save
     * intent goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97153.PlaylistManager.action.SAVE",
                null, this, Radio97153_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio97153_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored, and any other row starts playback at that index.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action, where 1 to 4 are ringtone, notification, alarm and
     * share and 6 is track info. Its item id is the row position, which onContextItemSelected
     * reads back. The ringtone entry also needs a device that can take calls.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97153_activity_title);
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
     * The possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        return classNames;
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

    /**
     * Request code 50 returns from the write-settings screen. If writing is now allowed and a
     * request is pending, the request continues through the storage permission step. Otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    prepareRingtoneSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and asks for the current index, or 0 without a
     * playlist. Previous and next go through the service only when it plays this playlist.
     * Otherwise they move the local index and redraw. Shuffle and repeat cycle their modes and
     * show a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Set our playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Transmit play intent
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", index);
                intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Only SEQUENTIAL switches to SHUFFLE. Any other mode goes back to SEQUENTIAL.
            Playlist.ShuffleMode playbackMode = getPlaybackMode();
            if (playbackMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
            // playlist or a null mode counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    /**
     * The item id carries the row position and the group id carries the action. Handled groups
     * return true, while unknown groups and an item id of -1 fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            prepareRingtoneSet(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            prepareRingtoneSet(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            prepareRingtoneSet(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String tracktitle = describeTrack(audioItem);
                                // An empty description falls back to naming the station.
                                if (tracktitle.length() == 0) {
                                    tracktitle = getString(R.string.listening_to, StationNames.getName(this, appId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, tracktitle);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // pendingItem must be set before the progress dialog shows, because
                            // onPrepareDialog starts the fetch from it.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    break;
                // Download and play: a play intent for this row, carrying the playlist id, the
                // manager action prefix, the title and a pending reload intent, is wrapped for the
                // cache service to fire when the download finishes. Each PendingIntent gets its
                // own IdGenerator code, so a matching earlier one is not reused.
                case 11:
                    // Download and play when ready
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                            int requestCode = IdGenerator.next();
                            Playlist activePlaylist = playlist;

                            String titleText = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                            if (activePlaylist != null) {
                                autoPlayIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID",
                                        activePlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio97153_PlaylistManager.getActionPrefix());
                            if (titleText != null && titleText.isEmpty() == false) {
                                autoPlayIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", titleText);
                            }

                            Intent loadIntent = Radio97153_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            autoPlayIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                            if (autoPlayPendingIntent != null) {
                                // A bound cache service takes the download directly. Otherwise a
                                // DOWNLOAD intent with the same pending intent starts the service.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT",
                                            autoPlayPendingIntent);
                                    startService(intent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: the same download path without autoplay. It skips live streams
                // and items that are not downloadable.
                case 12:
                    // Download only
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling works only through a bound cache service. Without one, nothing
                // happens.
                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service plays this playlist and
                        // isCurrentIndex allows the row.
                        boolean modifyByService = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            modifyByService = playlist.isCurrentIndex(position);
                        }
                        if (modifyByService) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean modifyByService = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            modifyByService = playlist.isCurrentIndex(position);
                        }
                        if (modifyByService) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Reset
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean modifyByService = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            modifyByService = playlist.isCurrentIndex(position);
                        }
                        // Reset also stops the service when this row is the current one. In every
                        // case with a bound cache, it sets the row's order to 0 and redraws.
                        if (modifyByService) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemOrder(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemOrder(playlist.getUri(position), 0);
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
                // Delete goes straight to a bound cache service, or starts the service with a
                // DELETE intent when it is not bound.
                case 19:
                    // Delete cached file
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            else {
                                cacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls from the stub, wires the buttons and the list, restores the dialog and
     * title state, then chooses a playlist path. If the manager is busy, it waits for its
     * broadcasts. An expandable playlist loads from the saved file. A fixed playlist is built
     * straight from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97153_activity_title);

        // Setup our controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id given in its own layout.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set button event handlers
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

        // embed a recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = StationNames.getStationId(this);
        }

        boolean restored = (savedInstanceState != null);
        boolean showingTrackInfo = false;
        if (restored) {
            // The local flag is also true while an info fetch was running, so the playlist load
            // below uses a max age of 0.
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay from the start applies only to a fresh launch that did not come from a
        // notification.
        autoPlayOnStart = (restored == false && fromNotification == false);
        // While the manager is already loading or expanding, no new load starts. Its broadcast
        // will deliver the playlist. The refresh progress shows only for an expand in progress.
        if (Radio97153_PlaylistManager.isLoadingOrExpanding(this)) {
            if (restored == false) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97153_track_types, R.array.Radio97153_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio97153_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97153_track_types, R.array.Radio97153_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours. While the info dialog is being restored, the max age is
                // 0.
                startPlaylistLoad(showingTrackInfo ? 0L : 86400000L);
            }
            else {
                // A playlist that needs no expanding is built directly with the saved shuffle mode
                // and repeat off, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio97153/radio_playlist_468308_504518_97153";
                builder = builder.fromResources(this, R.array.Radio97153_track_files,
                        R.array.Radio97153_track_titles, R.array.Radio97153_track_descriptions,
                        R.array.Radio97153_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks for the icon color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * The info dialog inflates trackInfoView, which onPrepareDialog fills. Both the OK button and
     * a cancel clear showingTrackInfo. Cancelling the progress dialog stops the fetch only when a
     * task is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO_ID: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        boolean result;

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled, the share entry is pinned as an action with its share icon.
        // Otherwise the entry is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only for expandable playlists, and any progress request made
        // before the menu existed is replayed now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position, then expands again from resources. Shuffle entries leave
     * result false, so the superclass also sees them. Repeat entries count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // With a service that has a track, from any playlist, the share text uses its
            // now-playing text unless that is the no-track string, plus a shareable URI. Otherwise
            // it describes the playlist's current item. An empty result falls back to the station
            // name.
            case R.id.share: {
                String trackInfo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            title.equals(getString(R.string.no_track)) == false) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (trackInfo.length() > 0) {
                                trackInfo += " ";
                            }
                            trackInfo += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        trackInfo = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, StationNames.getName(this, appId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
                break;
        }

        if (result == false) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, playback state and index are saved each time the screen leaves the
        // foreground.
        saveListState();
        retainingConfig = false;
    }

    /**
     * The info dialog shows each section, with its heading and line, only when its text is
     * non-empty. The description is scrolled to the saved offset after layout. For the progress
     * dialog, the fetch for pendingItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    String title;
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        else {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream's status page fills the info dialog. An unusable page records the
                // URL, so the next request for that stream shows an empty info dialog at once.
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        pendingItem = item;
                        // The stream status task reports through a callback bound to this screen
                        // and item. It is stored in pendingTask so that cancelling the progress
                        // dialog stops it.
                        StreamInfoTask2 task = new StreamInfoTask2(new Radio97153$15(this, item));
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // One callback serves both the asset and the stream metadata tasks.
                    MetadataCallback callback = new Radio97153$16(this, item);

                    // Asset paths are prefixed with the playlist folder when one is set. An asset
                    // that cannot be opened shows only the item's title and description.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && "".equals(folder) == false) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e) {
                            // An asset that cannot be opened drops the pending fetch. The posted
                            // runnable handles the dialog on the main thread.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio97153$17(this, item));
                            }
                        }
                    }
                    else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Radio97153$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Codes 1 to 3 come from prepareRingtoneSet and set the matching sound when the first result
     * is granted. The pending request is cleared for every code, whether granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on return. An EXPANDED status expands again, and a
        // SAVED status reloads the file with a 24-hour max age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Radio97153_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is read only while the dialog is shown. Otherwise the last
     * stored value stays. The dialog text, the refresh flags and the title are always saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, using a START intent, with bindPending blocking a repeat
     * before it connects. It also binds the cache service and registers each of the three local
     * receivers once, then refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (playerBound == false && bindPending == false) {
            bindPending = true;

            Intent pendingIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null, this,
                    AudioService.class);
            pendingIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
            bindService(pendingIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheBound == false) {
            // cacheBound takes bindService's result, so a failed bind leaves it false and onStop
            // does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.galravik.usaclassicrockradio.Radio97153.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.galravik.usaclassicrockradio.Radio97153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.galravik.usaclassicrockradio.Radio97153.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.galravik.usaclassicrockradio.Radio97153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.galravik.usaclassicrockradio.Radio97153.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * cancels the cache sync, unbinds both services and unregisters the receivers. Clearing the
     * cached views makes the next start look them up again and rewrite the title.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && Radio97153_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            bindPending = false;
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
        titleView = null;
        progressBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // A color of -1 leaves the controls background unchanged, but the icon tint is still
        // applied from bodyTextColor.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
