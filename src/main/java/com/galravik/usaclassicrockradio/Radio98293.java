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
 * Acts as the click listener for the play, pause and stop buttons and as both the item-click and
 * context-menu listener of the PlaylistAdapter, which refreshList creates with this activity
 * passed for those roles.
 */
public class Radio98293 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Toolbar color
    private int toolbarColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved
     * under "StatusText" and compared with the no_track string, so a stop or an empty now-playing
     * broadcast can tell whether the title still shows that message.
     */
    private String statusText;

    /**
     * Taken from the binder in playbackConnection and set to null in onDestroy. Binding is
     * asynchronous, so most methods test it for null before use; onServiceDisconnected clears
     * serviceBound but leaves this reference as it was.
     */
    private AudioService audioService;
    /**
     * Created and registered with localBroadcastManager in onStart and unregistered and set to
     * null in onStop; the null test in onStart keeps a second onStart from registering a
     * duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when onStart binds the cache service and cleared when onStop unbinds it; cacheConnection
     * sets and clears it too.
     */
    private boolean cacheBound;
    /**
     * Set from the binder in cacheConnection. CacheSyncTask, cachedFileExists and the cache
     * context-menu groups read it, and the groups fall back to start intents to AudioCacheService
     * while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Registered in onStart for the tone service's RINGTONE_SET and ERROR actions and unregistered
     * in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Registered in onStart for the playlist manager's LOADED, NOT_LOADED, SAVED, EXPANDED and
     * ERROR broadcasts; this is how results of loadPlaylist and expandPlaylist reach the activity.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister receivers through it, which
     * works because the lifecycle runs onCreate before onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is created and run on each cache service connection; onStop cancels it and sets
     * this to null so a late result does not refresh the list.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True while track info dialog 2 is meant to be visible. It is set by showTrackInfo, cleared
     * by the dialog's OK button or cancel, saved across recreation, and tested by onPrepareDialog
     * and onSaveInstanceState.
     */
    boolean showingTrackInfo;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset, so both check it for null first.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it while the
     * dialog is shown and onPrepareDialog posts a scroll back to it; showTrackInfo resets it to 0
     * for new info.
     */
    int trackInfoScrollY;
    /**
     * Title shown in dialog 2, possibly followed by the server's song title after two line breaks;
     * a null or empty value makes the dialog show track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Context menu group 6 sets it before showDialog(3), and
     * onPrepareDialog starts the fetch for it. It is saved as a parcelable so onCreate can see a
     * fetch was under way, and showTrackInfo, cancel and onDestroy clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * Background fetch started by onPrepareDialog for dialog 3; cancelling the progress dialog or
     * onDestroy cancels it with interruption and drops the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared in hasNewErrorHtml to decide whether a live stream's info is fetched again, and
     * saved under "LastBad7Html". Being volatile, a write from another thread is visible to the UI
     * thread that reads it.
     */
    volatile String lastBadHtml;

    // Station ID
    int stationId = -1;

    // Playlist expander flags
    private boolean playlistExpandable;

    // Last screen rotation, from Display.getRotation()
    private int rotation = -1;

    /**
     * Set true if the activity should try to start playing when the playlist is
     * ready
     */
    private boolean autoPlayOnStart;

    // Flag indicating if instance data should be retained between orientation
    // changes
    private boolean retainingInstance;

    /**
     * Found in onCreate. The broadcast receivers, onClick and onContextItemSelected call
     * getAdapter on it without a null test, so onCreate must have found the recycler view.
     */
    protected RecyclerView recyclerView;
    /**
     * Linear layout manager created in onCreate; restoreScrollPosition and savePlaybackState use
     * it to move to and record the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, set in onCreateOptionsMenu only while needRefresh is true and null
     * otherwise; showRefreshAction and hideRefreshAction expand and collapse its action view when
     * it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * flag: start spinner when refresh icon is available (used in conjunction
     * with savedInstanceState)
     */
    private boolean refreshInProgress;
    /** flag: the "Refresh" menu item is visible for the current list */
    private boolean needRefresh;

    // Playlist to display
    private Playlist playlist;

    /**
     * Request code (PERM_REQUEST_RINGTONE, _NOTIFICATION or _ALARM) of a tone action that waits
     * for a permission answer, or -1 for none; it survives the trip to the system settings screen
     * and back to onActivityResult.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position of the waiting tone action, or -1; it is set and cleared together with
     * pendingPermissionRequest, and onActivityResult retries only when both differ from -1.
     */
    private int pendingPermissionIndex = -1;

    // Binder for closing cache connection
    private CacheLoader cacheBinding;

    // Player widgets from radio_controls.xml
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText. The blinker toggles its visibility and progressUpdater
     * posts itself on it when the seek bar is missing.
     */
    private TextView timeText;
    /**
     * Looked up lazily by setTitleText. playTrack and onStop set it to null, and updateFromService
     * refreshes the title from the service only while it is null.
     */
    private TextView titleText;
    /**
     * Play and pause buttons are shown one at a time by updatePlayPauseButtons; onCreate wires
     * both to onClick.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Request codes for external storage permission
    private static final int PERM_REQUEST_RINGTONE = 1;
    /**
     * These three codes serve both as the requestPermissions request code and as the selector in
     * startRingtoneAction, onRequestPermissionsResult and the pending-permission fields.
     */
    private static final int PERM_REQUEST_NOTIFICATION = 2;
    private static final int PERM_REQUEST_ALARM = 3;

    // ACTION_MANAGE_WRITE_SETTINGS permission request
    private static final int ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    // Ringtone types for intents
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * Sent as the RINGTONE_TYPE extra to SetRingtoneService; the values 1, 2 and 4 equal
     * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and getToneTypeName maps
     * them to labels.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    // Playlist configuration
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast call and reused afterwards, so a new shuffle or repeat
     * message replaces the text of the one already on screen.
     */
    private Toast toast = null;

    // Toolbar colors
    private int normalColor = 0xdfffffff;
    /**
     * Starts as the same color as normalColor; applyToolbarColors replaces it with the theme's
     * accent color when the toolbar theme attribute resolves.
     */
    private int accentColor = 0xdfffffff;

    /** Flag: Audio Service is bound */
    private boolean serviceBound = false;
    /** Flag: Audio Service is starting */
    private boolean serviceStarting = false;
    /**
     * These flags gate the ringtone, notification and alarm items both when the context menu is
     * built and when an item is chosen.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * When true, the context menu offers a share item for the row (group 4).
     */
    private boolean canShare = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu; when true the
     * item is shown as an action with the share icon.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick, so the time text
     * alternates between hidden and shown.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * background callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track to start from the start intent's "AutoPlayTrack" extra, or -1. Whichever of
     * playbackConnection and refreshList first sees both a playlist and a bound service consumes
     * it and resets it to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Receives the AudioService binding requested in onStart or playTrack and brings the UI and
     * the service's playlist in line with this activity.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be the app's ServiceBinder; serviceRef may yield null, which is why
            // the following steps test audioService again.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            // Marks the binding done before updateFromService, which already needs the service to
            // decide the title, time and buttons.
            serviceBound = true;
            updateFromService();
            // If service is paused, set up the Blinker
            if (audioService != null) {
                // The Paused broadcast may have been sent while the activity was not bound, so the
                // blinker is restarted here when the service is paused on this playlist.
                if (isPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // The playlist may still be loading through the playlist manager; in that case the
            // service is left alone and refreshList handles auto-play later.
            if (playlist != null && audioService != null) {
                // Give the service a temporary playlist until Playlist Manager
                // takes over
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks gets this playlist with player type 3 and auto-play
                // off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already has this playlist, use it
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Set player type
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Set the adapter playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Check for pending auto-play
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // A specific track from the start intent takes precedence over starting at track
                // 0. Both flags are cleared whether or not playback started, so auto-play is
                // attempted once per start.
                if (autoPlayIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference, and onStart
            // rebinds only while serviceBound and serviceStarting are both false.
            serviceBound = false;
        }
    };

    // Connection to the AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service binding from onStart completes.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder type as the playback service; serviceRef yields the service instance
            // that all cache calls in this activity use.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The current cache file is set before merging, so merged entries have a target file.
            // The rows' cache records are then reconciled with the files on disk.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio98293_cache.dat");
            // Every cache connection starts a fresh sync of row cache states; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Synchronizes display cache status with cache service download status
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reads the activity's fields directly from the background thread; the task's result only
         * reports whether rows need redrawing.
         */
        Radio98293 radio = Radio98293.this;

        /**
         * Reconciles each row's cache record with the files on disk and the service's playback
         * state, and returns true when it changed any record, which onPostExecute uses to redraw
         * the list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // With no playlist or no cache service the method returns false without touching
            // anything.
            Playlist currentPlaylist = radio.playlist;
            boolean update = false;

            if (currentPlaylist != null && radio.audioCacheService != null) {
                // prefWifiOnly takes NetworkState.isCacheEnabled() and decides whether downloaded
                // files stay kept; prefDataOk takes isDownloadAllowed() and lets queued items
                // start downloading.
                boolean prefWifiOnly = NetworkState.isCacheEnabled();
                boolean prefDataOk = NetworkState.isDownloadAllowed();

                // Get the current playlist and current item from the service
                if (radio.audioService != null) {
                    // The service's current item counts only when the service holds this list;
                    // otherwise the empty item stands in, so isCurrent stays false for every row.
                    boolean playingList = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = playingList ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    // Get our list
                    int count = radio.playlist.size();
                    // Look through list items, bail if task is cancelled
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        // Get this item
                        AudioItem item = radio.playlist.getItem(i);
                        // Null rows are skipped rather than failing the whole sync.
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        // Rows the cache service has no record for get only the current-track
                        // status update further down.
                        if (radio.audioCacheService.containsItem(url)) {
                            // Get this item's info from the cache service
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                            // If item is marked to be kept
                            if (cacheItem.keep) {
                                // A kept item stays kept only when caching is enabled and its file
                                // exists in the cache directory; otherwise the keep flag is
                                // cleared. Example: caching disabled with the file present → keep
                                // cleared.
                                if (!(prefWifiOnly && radio.cachedFileExists(cacheItem.fileName))) {
                                    // Un-save it
                                    radio.audioCacheService.setItemKeep(url, false);
                                    update = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded item that is not kept becomes kept when caching is
                                // enabled and the file exists; otherwise its status goes back to
                                // NONE. Both paths mark the list for redraw.
                                if (prefWifiOnly && radio.cachedFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemKeep(url, true);
                                } else {
                                    // Get rid of the status
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                update = true;
                            }
                            // What's the status for this item?
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items start downloading only if data use is allowed and the
                            // item is downloadable and not a live stream.
                            if (prefDataOk && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                    && (!playingList || !isCurrent)) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current item, or whose list the service does not hold,
                                // is reset to STOPPED.
                                radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                update = true;
                            }
                        }
                        // The current row takes its status from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (playingList && isCurrent) {
                            CacheItem.CacheState newState;
                            if (radio.audioService.isPlaying()) {
                                // Playing or streaming
                                if (radio.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!radio.audioService.isPaused()) {
                                    // A current item that is neither playing nor paused, for
                                    // example while stopped, keeps its status and is not counted
                                    // as a change.
                                    continue;
                                }
                                // Paused
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            radio.audioCacheService.setItemStatus(url, newState);
                            update = true;
                        }
                    }
                } else {
                    // Without an audio service only the keep and downloaded reconciliation runs;
                    // queued downloads and playing statuses are left alone.
                    int count = radio.playlist.size();
                    // Bail if task is canceled
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (radio.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                            if (cacheItem.keep) {
                                // Example: a kept item with caching enabled and its file on disk
                                // is left untouched and does not count as a change.
                                if (prefWifiOnly && radio.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                // Un-save it
                                radio.audioCacheService.setItemKeep(url, false);
                            } else {
                                // Records that are neither kept nor downloaded need no
                                // reconciliation here.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (prefWifiOnly && radio.cachedFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemKeep(url, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            // Every path that reaches this point changed the keep flag or the
                            // status.
                            update = true;
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // The boolean is autoboxed to the Object result that onPostExecute unboxes.
            return update;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this unboxing cast holds.
            boolean updateUI = (Boolean) result;
            if (!isCancelled()) {
                // Rows are redrawn only when a record changed and the recycler view exists; the
                // adapter reads the updated cache states.
                if (updateUI && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Runs on each BlinkTimer tick while paused. Starting with blinkOn false, the first tick hides
     * the time, the second shows it, and so on; Playing, Preparing and Stopped stop the timer and
     * force the time visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                timeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Shows the service position every second while the service plays. It reposts itself only
     * while isPlaying() is true, so it stops by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes to whichever view is in use, the seek bar when present,
                        // otherwise the time text.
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
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Receives broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles playback broadcasts from AudioService through the local broadcast manager on the
         * main thread.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Filter out non-playlist intents
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
                // Get the service state
                String playbackState = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                // throws on a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing shows the pause button, stops the blinker with the time visible,
                    // and resets progress to 0 before any position arrives.
                    case Preparing:
                        // Set title text when starting
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Make sure seekbar is reset
                        if (seekBar == null) {
                            // The seek bar reference is dropped in onStop, so it is looked up
                            // again here before being reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Reset time and set correct button
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        // Check title text
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                setTitleText("");
                            }
                        }
                        break;
                    case Playing:
                        // updateFromService restores title and time and schedules progressUpdater,
                        // which then reposts itself each second while playing.
                        updateFromService();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeText != null) {
                                // No blinking while playing
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Start blinking when paused
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn so row indicators follow the service
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Update progress
                if (seekBar != null) {
                    // The position from the broadcast moves the seek bar, when present, and the
                    // time text.
                    int seekPosition = intent.getIntExtra(
                            "com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                            "com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Update the song title
                String playingText = intent.getStringExtra(
                        "com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. When the service is stopped and the title is not
                // no_track, the title is blanked instead, in step with the Stopped case.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    playingText = "";
                }
                setTitleText(playingText);
            } else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
                // Display error message
                String message = intent.getStringExtra(
                        "com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
                // Error messages replace the track title; a broadcast without a message leaves the
                // title as it is.
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results; registered in onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usaclassicrockradio.Radio98293.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field is replaced: the loaded list goes to the
                // service when the service has no list or holds this activity's previous list, so
                // another screen's playback is not taken over.
                boolean setPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        setPlaylist = true;
                    }
                }
                // Set properties from activity shuffle mode UI
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        loadSettingsPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Set and refresh the playlist
                Playlist updatedList = Radio98293_PlaylistManager.getCurrentPlaylist();
                if (updatedList != null) {
                    playlist = updatedList;
                    // Repeat is taken from the saved REPEAT_MODE and shuffle from getShuffleMode,
                    // overriding whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the list is displayed, so the loaded list
                    // already carries the service's current index and playback state.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // After a load the list is written back with the applied modes; after an
                    // expand this step is absent because the EXPAND request asked the manager to
                    // save.
                    savePlaylistFile();
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        // Set player type
                        audioService.playerType = 3;
                    }
                    // Restores title, time and buttons for the new list, and restarts the blinker
                    // if the service is paused on it.
                    updateFromService();
                    if (audioService != null) {
                        if (isPlaylistPlaying()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.galravik.usaclassicrockradio.Radio98293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file could be loaded, so the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.galravik.usaclassicrockradio.Radio98293.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same takeover rule as for PLAYLIST_LOADED: the service gets the new list only
                // when it had none or held this activity's list.
                boolean setPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        setPlaylist = true;
                    }
                }
                // Set properties from activity shuffle mode UI
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        loadSettingsPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Set and refresh the playlist
                Playlist updatedList = Radio98293_PlaylistManager.getCurrentPlaylist();
                if (updatedList != null) {
                    playlist = updatedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        // Set player type
                        audioService.playerType = 3;
                    }
                }
                // Ends the refresh state shown by expandPlaylist whether or not a list came back.
                hideRefreshAction();
            } else if ("com.galravik.usaclassicrockradio.Radio98293.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nop
            } else if ("com.galravik.usaclassicrockradio.Radio98293.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING stops the
                // refresh action, other statuses leave the UI unchanged.
                String listStatusName = intent
                        .getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
                if (listStatusName != null) {
                    PlaylistStatus listStatus = PlaylistStatus
                            .valueOf(listStatusName);
                    switch (listStatus) {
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
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected if it is the same list
     */
    private void syncServicePlaylist(Playlist updatedList) {
        // Nothing happens without a bound service or a new list. A service with no list goes
        // straight to setPlaylist below.
        if (audioService != null && updatedList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // matches() compares the service list with the activity's current field, not with
                // updatedList. If they differ and the service list is not the same playlist as
                // updatedList either, the service holds some other list and is left alone.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(updatedList)) {
                        return;
                    }
                    // Playlists match, get the track index
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Try to find the current song
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = updatedList.indexOf(item);
                            // Try with filename
                            if (trackIndex == -1) {
                                trackIndex = updatedList.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Make sure track index is valid before using it
                    if (updatedList.isValidIndex(trackIndex)) {
                        updatedList.setCurrentIndex(trackIndex);
                    }
                }
                // Copy the service's state into the updated list
                updatedList.playbackState = audioService.getState();
            }
            // Player type 3 is the value this activity sets on the service wherever it hands over
            // a playlist.
            audioService.setPlaylist(updatedList);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * through; onCreate and onRestart use 86400000 ms (24 × 60 × 60 × 1000, one day), and onCreate
     * uses 0 while track info is shown or pending. PlaylistManagerReceiver handles the LOADED and
     * NOT_LOADED broadcasts that follow.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98293.PlaylistManager.action.LOAD",
                null, this, Radio98293_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio98293_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from a fetch result and shows dialog 2. The task and pending
     * item are cleared first, and the UI work is posted to the main-thread handler, so the dialog
     * code runs on the UI thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove progress spinner
                    removeDialog(3);
                    // With no info, only the item title is shown and the empty shoutcast text
                    // hides that section.
                    if (trackInfo == null
                            || trackInfo == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        String trackTitle = trackInfo.getSongTitle();
                        // A server song title is appended after two line breaks. Example:
                        // "Station" and "Song" give "Station", an empty line, then "Song"; an
                        // empty song title leaves the item title alone.
                        if (trackTitle.length() > 0) {
                            trackInfoTitle = item.title + newline + newline
                                    + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // status is an int: any non-zero value selects the online string.
                        trackInfoShoutcast = getString(trackInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + newline
                                + getString(
                                R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners)
                                + newline
                                + getString(
                                R.string.metadata_peak_listeners,
                                trackInfo.peakListeners)
                                + newline
                                + getString(
                                R.string.metadata_max_listeners,
                                trackInfo.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    }
                    // These lines contain no (accessible) info from the server
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Show metadata
                    showingTrackInfo = true;
                    // Showing dialog 2 makes onPrepareDialog fill the views from the fields set
                    // above.
                    showDialog(2);
                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share text for an item: the title, with a parenthesised list of the present
     * artist, album and year, then a space and the URI when it is shareable; with no title, the
     * URI alone. Example: "Song", artist "A", no album, year "1979" gives "Song (A, 1979)". The
     * result is wrapped in the listening_to string; a null item wraps an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null
                        && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null
                        && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Only the non-empty parts are listed, separated by ", ", so no empty parentheses
                // or dangling commas appear.
                if (hasArtist || hasAlbum || hasYear) {
                    String trackArtistInfo = trackTitle + " (";
                    if (hasArtist) {
                        trackArtistInfo += trackArtist;
                        if (hasAlbum) {
                            trackArtistInfo += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackArtistInfo += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackArtistInfo += trackAlbum;
                        if (hasYear) {
                            trackArtistInfo += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackArtistInfo += trackYear;
                    }
                    trackTitle = trackArtistInfo + ")";
                }
                if (item.hasShareableUri()) {
                    // The space is added only when a title precedes the URI.
                    nowPlayingText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                } else {
                    nowPlayingText = trackTitle;
                }
            } else {
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // Formats the listening_to string resource with the built text as its argument.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets an audio file as a tone type
     *
     * @param index
     *            Index of file in playlist
     * @param which
     *            Tone type (ringtone, notification, or alarm)
     */
    private void setAsTone(int index, int which) {
        // Make sure external media is mounted
        if (isExternalStorageMounted()) {
            // Checks run in order: storage mounted, playlist present, index valid, item present,
            // then the item may be set as this tone type; each failure shows its own toast.
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams cannot become tones; the message names the tone type through
                    // getToneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getToneTypeName(which)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && which == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Build request for SetRingtoneService
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        // The service receives the item, the playlist's asset folder and the tone
                        // type.
                        intent.putExtra(
                                "com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        // Ringtone type (ringtone, notification, or alarm)
                        intent.putExtra(
                                "com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE",
                                which);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getToneTypeName(which)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is stored before the view lookup, so onSaveInstanceState keeps the title even
     * when the view is not found.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * The view lookup is repeated on each call while it fails, so the time appears once the
     * controls are inflated.
     */
    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /** Set up and start Audio Service playback */
    private void playTrack(int trackIndex) {
        // The activity's list records the chosen index before the service receives it.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter; without an adapter or an item at that position
            // nothing is played.
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets the list and player type before the play intent, and the
                // TRACK_INDEX extra selects the track.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX",
                        trackIndex);
                startService(intent);
                // Reset title
                titleText = null;
                // When not yet bound, the play intent itself is used to bind; serviceStarting
                // keeps onStart from binding a second time while this is pending.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playbackConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateFromService();
                }
            }
        }
    }

    /**
     * Maps a tone type to its label string; any value other than 1, 2 or 4 throws
     * IllegalArgumentException.
     */
    private String getToneTypeName(int which) {
        int stringResourceId;
        switch (which) {
            case RINGTONE_TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
        return getString(stringResourceId);
    }

    /**
     * Lower-cases the literal, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /** Use the Playlist Manager to expand the playlist */
    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the station's playlist from the resource arrays and
        // save it afterwards; PLAYLIST_EXPANDED or ERROR comes back to PlaylistManagerReceiver.
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98293.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio98293_PlaylistManager.class);
        // The request playlist uses automatic expansion, the current shuffle mode, repeat OFF and
        // this class name as its id, and is placed in the manager's static holder before the
        // intent is sent.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio98293/radio_playlist_468308_504518_98293";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = getClass().getName();
        Playlist requestPlaylist = pe.build();
        Radio98293_PlaylistManager.setCurrentPlaylist(requestPlaylist);
        // The extras carry resource ids of the track file, title, description and type arrays, not
        // their contents.
        intent.putExtra(
                "com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio98293_track_files);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio98293_track_titles);
        intent.putExtra(
                "com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio98293_track_descriptions);
        intent.putExtra(
                "com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio98293_track_types);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio98293_playlist.json");
        // With this flag the manager saves the expanded list to the same JSON file, so
        // PLAYLIST_EXPANDED does not call savePlaylistFile.
        intent.putExtra(
                "com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // If the menu is not built yet, showRefreshAction records the request for
        // onCreateOptionsMenu.
        showRefreshAction();
    }

    private void refreshList() {
        // Without a recycler view there is no display, so auto-play is not attempted either.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and context-menu listener
        // and the station's row layout; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_radio98293);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore scroll position if available
        restoreScrollPosition();
        // Check for selected item
        if (playlist != null && audioService != null) {
            // Check for pending selection
            if (autoPlayIndex >= 0) {
                // Is the playlist already selected?
                boolean selected = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                // Auto-start when activity starts at startup, or resumes
                // playing after another playlist
                if (audioService.isStopped()
                        || (audioService.isPaused() && !selected)) {
                    // Same auto-play rule as in playbackConnection: start when the service is
                    // stopped, or paused on another list; flags are cleared whether or not
                    // playback started.
                    playTrack(autoPlayIndex);
                }
                // Reset state
                autoPlayIndex = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean selected = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !selected)) {
                    playTrack(0);
                }
                // Reset start state
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Private preferences file (mode 0) holding PLAYLIST_MODE and REPEAT_MODE for this screen.
     */
    private SharedPreferences loadSettingsPrefs() {
        return getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", 0);
    }

    /**
     * Shuffle mode falls back in order: saved preference, then the activity's playlist, then the
     * service, then SEQUENTIAL. Example: no preference, no playlist, service in SHUFFLE → SHUFFLE.
     * valueOf throws if the stored name matches no constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = loadSettingsPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode order = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    /**
     * Sets the shuffle mode for the playlist and the service, storing the
     * setting in the Android preference store
     *
     * @param mode
     *            Shuffle mode: can be SHUFFLE or SEQUENTIAL
     * @param toast
     *            Toast message text, if any
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            // Both the activity list and the service's list are updated, so they agree whether or
            // not they are the same object.
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = loadSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefWriter = prefs.edit();
            if (prefWriter != null) {
                prefWriter.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                prefWriter.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets repeat through the service's own setter, then on the activity list, then stores the
     * mode name under REPEAT_MODE, which PlaylistManagerReceiver reapplies to loaded lists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = loadSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefWriter = prefs.edit();
            if (prefWriter != null) {
                prefWriter.putString("REPEAT_MODE", mode.name());
                prefWriter.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Scrolls the list to the index of the last saved list position, if available
     */
    private void restoreScrollPosition() {
        // Reads the activity's own preferences file, where savePlaybackState stores "listIndex";
        // with no saved value the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, and the playlist's playback state name and current index,
     * into the activity's preferences; onPause and the refresh menu item call it.
     */
    private void savePlaybackState() {
        // Get item for first visible list row and save it
        if (layoutManager != null) {
            // Get first fully visible item
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefWriter = prefs.edit();
                if (prefWriter != null) {
                    prefWriter.putInt("listIndex", pos);
                    if (playlist != null) {
                        prefWriter.putString("playerState",
                                playlist.playbackState.name());
                        prefWriter.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    prefWriter.commit();
                }
            }
        }
    }

    /**
     * Despite its name it returns true whenever the service holds this playlist, whatever its
     * playback state; receivers and the prev/next buttons use it to tell whether controls apply to
     * this list.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (playlist.isSamePlaylist(serviceList)) {
                playing = true;
            }
        }
        return playing;
    }

    /**
     * From API 23 writing system settings needs a separate grant that Settings.System.canWrite
     * reports; older versions need none.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Show a toast message
    private void showToast(String message) {
        // Make sure we have a message to show
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text, then its text is replaced on each call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                // Show it
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager is treated as telephony present; PHONE_TYPE_NONE means the
        // device has no phone radio.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Tones are written to external storage, so setAsTone refuses unless the state is
        // MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /** True if the cache service knows a file by this name and it exists */
    boolean cachedFileExists(String fileName) {
        // False without a cache service or with a null or empty name; otherwise the name is
        // resolved inside the cache service's directory and checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Shared by every instance; isParentReachable asks it whether the up arrow applies.
     */
    static private AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * Returned by isToolbarEnabled; it starts true.
     */
    static private boolean enabled = true;

    /*
     * Return true to show an up arrow to reach the parent activity, if any
     */

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /*
     * Return true to create/display the toolbar, false to hide it
     */

    @Override
    protected boolean isToolbarEnabled() {
        return enabled;
    }

    /*
     * Return false to bypass custom window color handling
     */

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * When the menu item exists its action view is expanded at once; otherwise refreshInProgress
     * makes onCreateOptionsMenu call this again once the item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void hideRefreshAction() {
        // Collapses the action view if present and always clears the deferred flag, so a later
        // menu build does not restart the refresh action.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Does nothing unless the service is bound and holds this playlist, so another list's playback
     * never shows here.
     */
    private void updateFromService() {
        // Set UI according to playback state
        if (audioService != null && isPlaylistPlaying()) {
            // Any track loaded?
            if (audioService.hasTrack()) {
                // The title is taken from the service only while the title view reference is null,
                // which playTrack and onStop arrange.
                if (titleText == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                // While playing, progressUpdater is started one second later and keeps reposting
                // itself while playback lasts.
                if (audioService.isPlaying()) {
                    // Update playback duration every second if
                    // playing
                    if (timeText != null) {
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                // No track loaded
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback of another list counts as not playing, so the play button is shown. Example:
        // service plays another list, isPlaying true → play visible, pause hidden.
        isPlaying = isPlaying && isPlaylistPlaying();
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
     * The manager reads the list from its static holder, so it is stored there before the SAVE
     * intent starts the service.
     */
    private void savePlaylistFile() {
        // Set up service to write and save the file
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98293.PlaylistManager.action.SAVE",
                null, this, Radio98293_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio98293_playlist.json");
        // Store playlist in-memory
        Radio98293_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * -1 means no color was supplied, so the toolbar theme's text color is used when the theme
     * attribute resolves; otherwise normalColor keeps its earlier value. The color then tints the
     * play, pause and stop icons and the title and time text.
     */
    private void applyToolbarColors(int statusBarColor) {
        if (statusBarColor == -1) {
            int defaultThemeId = ThemeAttrs.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (defaultThemeId != 0) {
                statusBarColor = ThemeAttrs
                        .getTextColor(ThemeAttrs.getStyleSpecs(this, defaultThemeId));
                normalColor = statusBarColor;
            }
        } else {
            normalColor = statusBarColor;
        }
        // Accent falls back to the normal color when the toolbar theme cannot be resolved.
        accentColor = normalColor;
        int defaultThemeId = ThemeAttrs.resolveAttr(this,
                R.attr.toolbar_theme);
        if (defaultThemeId != 0) {
            accentColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, defaultThemeId),
                    normalColor);
        }
        // Tint icons
        ImageView playHighlight = (ImageView) findViewById(R.id.play);
        if (playHighlight != null) {
            playHighlight.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseHighlight = (ImageView) findViewById(R.id.pause);
        if (pauseHighlight != null) {
            pauseHighlight
                    .setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // Tint title and time text
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(normalColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(normalColor);
        }
        ImageView stopHighlight = (ImageView) findViewById(R.id.stop);
        if (stopHighlight != null) {
            stopHighlight.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each added item uses the row position as its item id and the group id as the action: 6 track
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected reads both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                // The header is the item title when there is an item; otherwise a generic title,
                // and the info item is left out.
                if (item != null) {
                    // Set context menu title
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6,
                            position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    contextMenu
                            .setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Is it OK to set the ringtone?
                if (canSetRingtone && hasTelephony()) {
                    contextMenu.add(
                            1,
                            position, 0, R.string.audio_context_menu_ringtone);
                }
                // Is it OK to set the notification sound?
                if (canSetNotification) {
                    contextMenu
                            .add(2,
                                    position, 0,
                                    R.string.audio_context_menu_notification_sound);
                }
                // Is it OK to set the alarm sound?
                if (canSetAlarm) {
                    contextMenu.add(
                            3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                // Is it OK to share?
                if (canShare) {
                    contextMenu.add(4,
                            position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio98293_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called on return from the write-settings screen. If the grant was given, the pending tone
     * action is retried through startRingtoneAction, which may still ask for storage permission;
     * otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Retry the pending request
                if (pendingPermissionRequest != -1
                        && pendingPermissionIndex != -1) {
                    startRingtoneAction(pendingPermissionRequest,
                            pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Buttons map to service intents or local list changes by view id; views with other
            // ids are ignored.
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands the current list to the service and sends the play action
                        // with the list's current index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(
                                audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE",
                                3);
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
                    // Prev and next go through the service when it holds this list; otherwise only
                    // the activity's list index moves and the rows are redrawn, without starting
                    // playback.
                    if (isPlaylistPlaying()) {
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
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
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
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Determine shuffle mode and offer to set the other
                    Playlist.ShuffleMode order = getShuffleMode();
                    if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Determine repeat state and offer to cycle it
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // OFF -> ONE_TRACK; ONE_TRACK -> ALL_TRACKS; ALL_TRACKS ->
                    // OFF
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
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu. -1 means the item was not
        // built there.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem audioItem;
        // Group 6 stores the item and shows progress dialog 3, whose onPrepareDialog starts the
        // info fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        // Groups 1 to 3 go straight to startRingtoneAction when system settings may be written;
        // otherwise they ask for that grant first, and onActivityResult continues from there.
        switch (groupId) {
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        startRingtoneAction(PERM_REQUEST_RINGTONE,
                                position);
                    } else {
                        requestWriteSettingsPermission(
                                PERM_REQUEST_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        startRingtoneAction(
                                PERM_REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(
                                PERM_REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        startRingtoneAction(PERM_REQUEST_ALARM,
                                position);
                    } else {
                        requestWriteSettingsPermission(
                                PERM_REQUEST_ALARM, position);
                    }
                }
                break;
            case 4:
                if (canShare) {
                    // If sharing, get playlist
                    if (playlist != null) {
                        // Get the item
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Get Now Playing text including URL
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // Check for empty playing text
                            if (nowPlayingText.length() == 0) {
                                // If the built text is empty, the station's name is shared
                                // instead.
                                nowPlayingText = getString(
                                        R.string.listening_to,
                                        StationNames.getName(this,
                                                stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    nowPlayingText);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Group 11 downloads a track and plays it when the download ends: a play intent with
            // index, player type 3, playlist id, manager prefs name, title and a reload intent is
            // wrapped in a PendingIntent for the cache service.
            case 11:
                // Download the file and play it when done
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // play and reload intents do not replace one another.
                        int serviceRequestId = IdGenerator.next();
                        Playlist playlistToPlay = playlist;
                        String titleToPlay = audioItem.title;
                        // Start building the intent
                        Intent playIntent = new Intent(
                                "com.galravik.usaclassicrockradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(
                                "com.galravik.usaclassicrockradio.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra(
                                "com.galravik.usaclassicrockradio.extra.PLAYER_TYPE",
                                3);
                        // Set playlist info
                        if (playlistToPlay != null) {
                            playIntent.putExtra(
                                    "com.galravik.usaclassicrockradio.extra.PLAYLIST_ID",
                                    playlistToPlay.id);
                        }
                        playIntent.putExtra(
                                "com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio98293_PlaylistManager.getPrefsName());
                        // Set title if available
                        if (titleToPlay != null
                                && !titleToPlay.isEmpty()) {
                            playIntent.putExtra(
                                    "com.galravik.usaclassicrockradio.extra.TITLE",
                                    titleToPlay);
                        }
                        // Create an intent to load the playlist again
                        Intent loadIntent = Radio98293_PlaylistManager
                                .createLoadIntent(this, "Radio98293_playlist.json");
                        // And put it in the play intent
                        playIntent.putExtra(
                                "com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent, 0));
                        // Wrap it for execution after the download
                        PendingIntent download = PendingIntent
                                .getService(this, serviceRequestId,
                                        playIntent, 0);
                        if (download != null) {
                            // A bound cache service starts the download directly; otherwise a
                            // DOWNLOAD intent carries the same PendingIntent as its
                            // AUTOPLAY_INTENT extra.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        audioItem.uri, false, true,
                                        download);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.galravik.usaclassicrockradio.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra(
                                        "com.galravik.usaclassicrockradio.extra.AUTOPLAY",
                                        true);
                                serviceIntent.putExtra(
                                        "com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT",
                                        download);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the file
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Group 12 downloads without playing, using a start intent when the cache
                        // service is not bound.
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent(
                                    "com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.galravik.usaclassicrockradio.extra.FROM_URI",
                                    audioItem.uri);
                            serviceIntent.putExtra(
                                    "com.galravik.usaclassicrockradio.extra.AUTOPLAY",
                                    false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Group 13 cancels a download only when the cache service is bound.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row from the start.
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service holds this list and the position is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            // Group 18 moves the row's URI to order 0 in the cache; if it is the service's current
            // track of this list, playback is stopped first. Rows are redrawn only when a reorder
            // was requested.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean moved = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        // Move the item to the top of the cache order
                        if (audioCacheService != null) {
                            audioCacheService.setItemOrder(
                                    playlist.getUri(position), 0);
                        }
                        moved = true;
                    } else if (audioCacheService != null) {
                        // If not current playlist, set as top item
                        audioCacheService.setItemOrder(
                                playlist.getUri(position), 0);
                        moved = true;
                    }
                    if (moved) {
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Let the cache service do it if available
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent(
                                    "com.galravik.usaclassicrockradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.galravik.usaclassicrockradio.extra.FROM_URI",
                                    audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Pass the buck
                return super.onContextItemSelected(item);
        }
        // Handled groups return true even when a condition stopped the action, so the event is not
        // passed on.
        return true;
    }

    /**
     * Order matters: views are set up before saved state is restored (setTitleText needs them),
     * and the start intent is read before the playlist is loaded or built, since refreshList may
     * consume autoPlayIndex.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Let superclass do its work
        super.onCreate(savedInstanceState);
        // Get a local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set toolbar title
        setToolbarTitle(R.string.Radio98293_activity_title);
        // Set up player widgets
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            // newly inflated view
            View inflated = stub.inflate();
            if (inflated == null) {
                // Remove layout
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
        // Set up RecyclerView for track list selection
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that content changes do not resize the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // If there's no station ID set, grab the default one
        if (stationId == -1) {
            // Falls back to the default station id; it names the station in share text.
            stationId = StationNames.getStationId(this);
        }
        // Check saved instance state
        boolean gettingTrackInfo = false;
        // The local copy decides the load age below; the field gets the same value for
        // onPrepareDialog.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            // Refresh action state
            refreshInProgress = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        // Check start intent
        boolean fromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // "AutoPlayTrack" selects a track to start; -1 when absent.
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra(
                    "fromNotification", false);
        }
        // No saved instance state?
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // Load the last saved playlist, or set up a new one
        if (!Radio98293_PlaylistManager
                .isLoadingOrExpanding(this)) {
            // Is the playlist expandable?
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio98293_track_types,
                    R.array.Radio98293_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                boolean showOrHideList = !showingTrackInfo && !gettingTrackInfo;
                // Expandable lists are loaded from the saved file with a one-day maximum age, or 0
                // while track info is showing or being fetched.
                loadPlaylist(showOrHideList ? 86400000L : 0L);
            } else {
                // Build the playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
                        this);
                builder.path = "Radio98293/radio_playlist_468308_504518_98293";
                Playlist.PlaylistExpander resourceBuilder = builder
                        .fromResources(
                                this,
                                R.array.Radio98293_track_files,
                                R.array.Radio98293_track_titles,
                                R.array.Radio98293_track_descriptions,
                                R.array.Radio98293_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the restored expandable and refresh flags are kept; only a fresh
            // start computes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio98293_track_types,
                        R.array.Radio98293_track_files);
                needRefresh = playlistExpandable;
            }
            // Still expanding?
            if (Radio98293_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Set volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Show content ad
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Set up the color scheme
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Set up the AdView
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Managed dialogs: id 2 is the track info dialog, id 3 the progress dialog of the info fetch;
     * each is created once and onPrepareDialog fills it before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Closing the info dialog by OK or cancel clears the flag, so the
                                // dialog is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the fetch and removes the
                                // dialog, so the next request creates a fresh one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, placing share in the toolbar with its icon.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a refresh requested before the
        // menu existed is replayed here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // Cancel status task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh saves the scroll position and playback state, then asks the manager to
                // expand the list again.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // Share text prefers the service's now-playing title and shareable URI, then the
                // list's last current item, then the station name. A no_track title is not shared.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!title.equals(noTrack)) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        String url = item2.uri;
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Grab last known current item
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item2);
                }
                // Check for empty playing text
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                // Shuffle items leave handled false, so the item is also passed to
                // super.onOptionsItemSelected.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists.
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save playback state
        savePlaybackState();
        // Reset retaining
        retainingInstance = false;
    }

    /**
     * Shows or hides one heading/line/text group of the track info dialog.
     *
     * @return the text view if the group is shown, else null
     */
    private TextView showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        // trackInfoView must be inflated, so this is called only from onPrepareDialog after dialog
        // 2 exists.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        boolean hasText = text != null && text.length() > 0;
        int visibility = hasText ? View.VISIBLE : View.GONE;
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (textView != null) {
            // Empty text hides the heading, line and text together, and the old text stays in the
            // hidden view.
            if (hasText) {
                textView.setText(text);
            }
            textView.setVisibility(visibility);
        }
        return hasText ? textView : null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A missing or empty title shows track_has_no_title.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    showTrackInfoSection(R.id.artist_heading, R.id.artist_line,
                            R.id.artist_text, trackInfoArtist);
                    showTrackInfoSection(R.id.album_heading, R.id.album_line,
                            R.id.album_text, trackInfoAlbum);
                    showTrackInfoSection(R.id.year_heading, R.id.year_line,
                            R.id.year_text, trackInfoYear);
                    showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line,
                            R.id.shoutcast_text, trackInfoShoutcast);
                    TextView descriptionText = showTrackInfoSection(R.id.description_heading,
                            R.id.description_line, R.id.description_text, trackInfoDescription);
                    // The scroll position is restored only when a description section is shown; it
                    // is posted so the scroll runs after the current message, once the dialog
                    // content has been laid out.
                    if (descriptionText != null) {
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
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
                break;
            case 3:
                // Dialog 3 starts the info fetch for pendingTrackItem; the callback later calls
                // showTrackInfo to open dialog 2.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        // Is the URL new?
                        boolean isNew = hasNewErrorHtml(item.uri);
                        if (isNew) {
                            pendingTrackItem = item;
                            StreamInfoTask2.AudioFocusListener listener = new Radio98293AudioFocusListener(this, item);
                            StreamInfoTask2 streamTask = new StreamInfoTask2(
                                    listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        MetadataCallback listener = new Radio98293MetadataCallback(this, item);
                        // Assets are opened from the playlist folder. Example: folder "music" and
                        // uri "a.mp3" give "music/a.mp3"; an empty or null folder uses the uri
                        // alone.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null
                                        && !"".equals(folder)) {
                                    assetPath = folder + "/"
                                            + assetPath;
                                }
                                AssetFileDescriptor file = getAssets()
                                        .openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{file});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio98293TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(
                                    listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Radio98293ToastRunnable(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage permission results: a grant for a tone code runs setAsTone with the stored index.
     * The pending fields are cleared afterwards in every case, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERM_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingPermissionIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case PERM_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingPermissionIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case PERM_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingPermissionIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Stores the pending action, then asks the user to open the system write-settings screen; the
     * result returns to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Which button?
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the write-settings page for this app.
                        intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                        startActivityForResult(intent,
                                ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    // Cancel
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        };
        showPermissionDialog(message, actionListener, cancelListener);
    }

    /**
     * Runs a tone action once storage permission is held. Otherwise it asks, with a rationale
     * dialog if the system suggests one, and onRequestPermissionsResult resumes with the stored
     * code and index.
     */
    private void startRingtoneAction(int requestCode, int index) {
        // Stored first because the permission answer arrives asynchronously and needs both values.
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = index;
        int hasStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // No, see if we should explain, or just ask
            boolean showRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Which button?
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The stored code serves as the request code, so
                                // onRequestPermissionsResult routes by tone type.
                                ActivityCompat
                                        .requestPermissions(
                                                Radio98293.this,
                                                permissions,
                                                pendingPermissionRequest);
                                break;
                            // Cancel
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showPermissionDialog(message, actionListener, cancelListener);
                return;
            }
            // No rationale, just ask for permission
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat
                    .requestPermissions(this, permissions, requestCode);
            // requestPermissions() will call onRequestPermissionsResult() on
            // user interaction with the dialog
        } else {
            // Set the ringtone if we have permission
            switch (requestCode) {
                case PERM_REQUEST_RINGTONE:
                    setAsTone(index, RINGTONE_TYPE_RINGTONE);
                    break;
                case PERM_REQUEST_NOTIFICATION:
                    setAsTone(index, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case PERM_REQUEST_ALARM:
                    setAsTone(index, RINGTONE_TYPE_ALARM);
                    break;
            }
            // Pending fields are cleared only on this immediate path; the request paths clear them
            // when the answer arrives.
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; a back-press
     * cancel goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener actionListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.yes, actionListener)
                .setNegativeButton(android.R.string.no, actionListener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists re-check the manager: EXPANDED leads to a new expand and SAVED
        // to a load with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            // Check for playlist loading results
            PlaylistStatus playlistStatus = Radio98293_PlaylistManager
                    .getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Set when the activity retains state across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** True if the URL is set and differs from the last bad URL */
    private boolean hasNewErrorHtml(String url) {
        // A null URL counts as not new. Example: lastBadHtml "x" with URL "x" → false; with URL
        // "y" → true.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys written here must match those read in onCreate.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Get scroll position if necessary
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Save action state
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Player type comes from the preferences; the audio service binding below always sends
        // player type 3.
        super.onStart();
        // Set player type
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind the audio service if not bound or binding
        if (!serviceBound && !serviceStarting) {
            // serviceStarting keeps a second bind from starting while one is pending; onStop
            // resets both flags.
            serviceStarting = true;
            Intent intent = new Intent(
                    "com.galravik.usaclassicrockradio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE",
                    3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind leaves it false and the next
            // onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galravik.usaclassicrockradio.Radio98293.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98293.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98293.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }
        // Update the UI
        updateFromService();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            // Save playlist if its expanding service isn't running
            if (!Radio98293_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        // Stop any running sync tasks
        if (cacheSyncTask != null) {
            // Cancelling with interruption stops the row loop, which checks isCancelled on each
            // row.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind audio service
        if (serviceBound) {
            // Unbinding before the receivers are removed; both flags reset so the next onStart
            // binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unsubscribe all events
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
        // Cached view references are dropped, so lookups and the title refresh in
        // updateFromService happen again after restart.
        titleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int itemTextColor) {
        // -1 means no swatch color; the controls background keeps its color, while the item text
        // color still goes to applyToolbarColors.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(itemTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout as the activity's content view.
        setContentView(R.layout.audio_main);
    }
}
