/*
 * Shows one radio screen's playlist, binds to the audio playback service and the audio cache
 * service, and drives both through start intents. The playlist comes from the screen's playlist
 * manager service. onCreate either asks it to LOAD a saved file or builds the list from resource
 * arrays, and the manager's broadcasts reach PlaylistManagerReceiver, which installs the list,
 * hands it to the audio service and redraws the RecyclerView. Playback broadcasts reach
 * AudioServiceReceiver, which updates the title, the time, the play/pause buttons and the blinking
 * paused time. Long-pressing a track offers track info (an async lookup ending in a dialog),
 * setting it as a system sound through two permission steps, sharing, and cache actions. Bindings
 * and receivers are set up in onStart and torn down in onStop.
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

/**
 * The activity is its own click listener for the control buttons and both row listeners for the
 * PlaylistAdapter, which is why refreshTrackList passes this three times when it builds the
 * adapter.
 */
public class Radio98299 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The adapter is created on the first refreshTrackList call, so code that reaches getAdapter()
     * before a playlist arrives finds null and skips its redraw.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * autoPlayPending and autoPlayTrack come from the launch in onCreate, with -1 meaning no
     * explicit track. Whichever of onServiceConnected or refreshTrackList first runs with both a
     * playlist and a service consumes them, so auto-play fires at most once.
     */
    private boolean autoPlayPending = false;
    private int autoPlayTrack = -1;

    /**
     * Stays null until onCreateOptionsMenu finds the refresh item, and only when needRefresh is
     * set; the refresh animation methods test it before expanding or collapsing.
     */
    private MenuItem refreshItem;
    /**
     * Lowercases the category and appends the suffix, so it returns "radio_event".
     */
    private String getAnalyticsEventName() {
        String category = "Radio";
        category = category.toLowerCase();
        category += "_event";
        return category;
    }

    /**
     * URI of the last stream whose status page was unusable. It is kept across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist the manager must expand. It survives
     * recreation through the saved state, and it gates the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable = false;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed; restored from
     * the saved state so a rotated screen keeps the same menu.
     */
    private boolean needRefresh = false;

    /**
     * Records a refresh animation that was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean startProgressWhenReady = false;

    /**
     * Set when the platform retains a non-config instance during recreation, and cleared again in
     * onPause.
     */
    private boolean retainedInstance = false;

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once and onPrepareDialog refills
     * it every time it is shown.
     */
    private static final int DIALOG_ASSET_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Holds the last text given to setTrackTitle, even when no title view exists. It is saved
     * across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * The track info fields hold the dialog's contents outside the dialog, so onSaveInstanceState
     * can store them and onPrepareDialog can rebuild the dialog after recreation; showTrackInfo
     * fills them.
     */
    boolean showingTrackInfo = false;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared as soon as showTrackInfo receives a result.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being looked up. It is saved as a parcelable; finding it on restore
     * means a lookup was interrupted, and onPrepareDialog starts it again when the progress dialog
     * is shown.
     */
    AudioItem pendingItem;
    private View trackInfoView;

    /**
     * Stays -1 until onCreate asks StationNames for the id; it selects the station name used as
     * share text when there is nothing else to share.
     */
    int themeIndex = -1;

    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop, so the
     * position code works with or without it and falls back to the time label.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Found lazily through findViewById in onCreate and updateControls, then cached.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // request codes double as the context menu group ids of the sound actions
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. It lies outside 1..3, so onActivityResult
     * can tell it apart from the sound permission codes.
     */
    private static final int REQUEST_CODE_SYSTEM_SETTINGS = 50;

    /**
     * Remember which sound action (a request code 1..3) and which track index wait for a
     * permission answer, with -1 meaning nothing pending. Every dialog exit, permission result and
     * finished retry resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so only newer systems need the
     * runtime check through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First permission step for system sounds. It stores the pending action and asks the user; on
     * yes the system write-settings screen for this package opens with request code 50, and
     * onActivityResult continues from there. No, any other button, or a cancel clears the pending
     * action.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex) {
        pendingPermissionRequest = request;
        pendingPermissionArg = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent in = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        in.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                        startActivityForResult(in, REQUEST_CODE_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                } // switch (buttonId)
                } // public final void onClick
            }, // DialogInterface.OnClickListener
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionArg = -1;
                }
            });
    }

    /**
     * One listener serves both buttons, so each caller tells yes from no by the button id; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as a device
     * without a phone radio does; a missing manager counts as a phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Only MEDIA_MOUNTED passes, so read-only or removed storage stops a sound from being set.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its message label. Any other value throws
     * IllegalArgumentException, so callers may pass only the three types handled here.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        } // switch (ringtoneType)
        return getString(resId);
    }

    /**
     * Checks in order: external storage, a playlist, a valid index with an item, an item that is
     * not a live stream, and a phone for the ringtone type. Each failure shows its own toast and
     * returns. On success the item, the playlist folder and the type go to SetRingtoneService,
     * which does the work off this screen.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs a phone; notification and alarm sounds are still set on
        // devices without one.
        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
        startService(intent);
    } // void setRingtone

    /**
     * Registered in onStart on the local broadcast manager for the service's RINGTONE_SET and
     * ERROR actions, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action)) {
            }
        } // void onReceive
    } // class SetRingtoneReceiver

    /**
     * Connection to the audio service. The service object comes out of the binder's serviceRef, so
     * audioService can be null even after connecting, and every use below checks it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI is updated before the playlist is reconciled, so the controls show the
            // service's existing state straight away.
            updatePlaybackUi();
            // A service already paused on this playlist resumes the blinking time label, which
            // otherwise only starts on a Paused broadcast.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            // Reconciles the two playlists. An empty service receives ours. A service holding the
            // same playlist has its instance adopted, so the screen and the service share one
            // cursor and state and the adapter is pointed at it. A service on another playlist is
            // left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // An explicit track from the launching intent wins over the plain auto-play
                    // flag. Both are cleared here, so auto-play fires at most once per launch.
                    // Only start playback if the player is stopped or paused on another playlist.
                    final boolean mayAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // Example: a launch with AutoPlayTrack 3 while the service is stopped plays
                    // track 3; a service already playing this playlist keeps playing, yet both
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
        } // void onServiceConnected
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        } // void onServiceDisconnected
    }; // ServiceConnection playerConnection

    /**
     * Connection to the cache service. Each connect starts a fresh CacheSyncTask, so cache states
     * are reconciled every time the screen becomes visible.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The current file is set before mergeAndDelete runs on the per-screen file. The
            // cache sync then starts.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio98299_cache.dat");
            // The task reads the activity's fields from its background thread through this
            // reference; onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio98299.this;
            cacheTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clears cacheBound so onStart binds again.
            cacheBound = false;
            cacheConnectionTask = null;
        }
    };

    /**
     * cacheTask is the sync pass started on connect; cacheBound holds the result of bindService,
     * so a bind that fails is tried again on the next onStart.
     */
    private CacheSyncTask cacheTask;
    private CacheLoader cacheConnectionTask;
    private boolean cacheBound = false;

    private Toast toast = null;

    private int toolbarColor;
    /**
     * Both colours start at a fixed ARGB value and are replaced in applyToolbarColor; currentColor
     * tints the controls and resolvedColor holds the accent looked up from the theme.
     */
    private int currentColor = 0xDFFFFFFF;
    private int resolvedColor = 0xDFFFFFFF;

    /**
     * bindRequested stops onStart from calling bindService a second time while a connection is
     * still pending; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean bindRequested = false;
    private AudioCacheService cacheService;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerSource = PlayerType.STREAM;

    /**
     * Gate both the entries added to the context menu and the handlers for them, so a disabled
     * action does nothing even if its menu id arrives.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * The runnable flips the time label between visible and invisible on each tick. The timer
     * starts on Paused and is stopped on Playing, Preparing and Stopped, where the label is forced
     * visible again.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created on the thread that constructs the activity, the main thread, so results that lookup
     * callbacks post through showTrackInfo run where views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background pass that reconciles the cache service's entries for this playlist with the cache
     * settings, the files on disk and the service's playback. It returns a Boolean telling whether
     * any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Radio98299 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needUpdate = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // The names cross over: downloadAllowed comes from isCacheEnabled and decides
                // whether files may be kept, while streamingAllowed comes from isDownloadAllowed
                // and decides whether queued downloads start.
                boolean downloadAllowed = NetworkState.isCacheEnabled();
                boolean streamingAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, an empty item stands in for the
                    // current one, so the comparisons below run without a null.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    // Checking isCancelled each pass lets onStop end a long loop early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String fileUri = trackItem.uri;
                            boolean trackMatches = trackItem.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(fileUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(fileUri);
                                // Keep rules: a kept entry whose file is gone, or whose cache is
                                // disabled, loses its keep flag. A downloaded entry that is not
                                // kept becomes kept if its file exists and caching is on, and is
                                // reset to NONE otherwise. Example: DOWNLOADED, file present,
                                // cache on gives keep true and needUpdate true.
                                if (item.keep) {
                                    if (!(downloadAllowed && activity.isFileCached(item.fileName))) {
                                        activity.cacheService.setItemKeep(fileUri, false);
                                        needUpdate = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (downloadAllowed && activity.isFileCached(item.fileName)) {
                                        activity.cacheService.setItemKeep(fileUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                // The state comes from the entry fetched before the updates above,
                                // so a status just reset to NONE is not seen by the checks below
                                // in this pass.
                                CacheItem.CacheState cacheState = item.state;
                                // Queued entries start downloading only when allowed, when the
                                // track can be downloaded and when it is not a live stream.
                                if (streamingAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(trackItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!playingThisPlaylist || !trackMatches)) {
                                    activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service skips it
                            // through continue, and needUpdate stays as it was.
                            if (playingThisPlaylist && trackMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.PAUSED);
                                }
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String fileUri = trackItem.uri;
                            if (activity.cacheService.containsItem(fileUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(fileUri);
                                if (item.keep) {
                                    if (downloadAllowed && activity.isFileCached(item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemKeep(fileUri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (downloadAllowed && activity.isFileCached(item.fileName)) {
                                        activity.cacheService.setItemKeep(fileUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // Reached only when a playlist exists but the cache service is not connected; the
                // pass then reports no change.
                AudioCacheService service = activity.cacheService;
            }
            return needUpdate;
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            Boolean booleanValue = (Boolean) result;
            if (!isCancelled() && booleanValue && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Needs a connected cache service and a non-empty file name, then tests for the file inside
     * the service's cache directory.
     */
    private boolean isFileCached(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Flags read by the base activity: no custom window colour, toolbar on, and not a detail
     * screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A primary colour of -1 means none was supplied and leaves the controls bar as it is; the
     * accent goes to applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    /**
     * With -1 the text colour of the toolbar_theme style is used, and currentColor keeps its
     * earlier value if the attribute does not resolve. resolvedColor then takes that style's
     * accent with currentColor as fallback. Only currentColor tints the play, pause and stop icons
     * and the two labels.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int colorResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (colorResId != 0) {
                currentColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, colorResId));
            }
        } else {
            currentColor = color;
        }
        resolvedColor = currentColor;
        // look up the color filter for the toolbar_theme
        int colorResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (colorResId != 0) {
            resolvedColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, colorResId),
                    currentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null)
            trackView.setTextColor(currentColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(currentColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Title and type reported to analytics by the base activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
            return getString(R.string.Radio98299_activity_title);
        }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Result of the storage permission request. Codes 1..3 each map to one sound type and call
     * setRingtone with the stored track index when the first result is granted; other codes go to
     * super. The pending action is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // switch (requestCode)
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Return from the write-settings screen. The result code is not used; canWrite is checked
     * again instead. If it is granted and an action is still pending, the flow moves on to the
     * storage step, otherwise the pending action is dropped. super is called in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionArg != -1)) {
                    retryPermissionAction(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second permission step: storage. The pending action is stored again because
     * onRequestPermissionsResult reads the track index from it. Missing permission with a
     * rationale shows a dialog first and then requests with the stored code; without a rationale
     * it requests at once. With permission granted the sound is set directly. Example: group 2 on
     * track 5 with both permissions granted calls setRingtone(5, TYPE_NOTIFICATION).
     */
    private void retryPermissionAction(int request, int trackIndex) {
        pendingPermissionRequest = request;
        pendingPermissionArg = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored action, so
                                // onRequestPermissionsResult can pick the sound type from it.
                                ActivityCompat.requestPermissions(Radio98299.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        } // switch (buttonId)
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);

            }
        } else {
            switch (request) {
                case REQUEST_CODE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            } // switch (request)
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    } // void retryPermissionAction

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // void onBackPressed

    /**
     * Reachability of the parent screen is decided by the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    } // boolean isParentReachable

    /**
     * The parent screens' class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    } // String[] getParentClassNamesArray

    /**
     * statusText is updated even when the view cannot be found, so the saved state keeps the last
     * title. The view is cached after lookup; onStop and playTrack clear the cache so the next
     * call finds the current view.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * The label found here is the same one the blink runnable toggles and the progress runnable
     * writes.
     */
    private void setTimeText(String newTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    /**
     * Pause is shown only while playing and while the service holds this playlist; in every other
     * case, including a service playing another playlist, play is shown instead.
     */
    private void updateControls(boolean isPlaying) {
        boolean visible = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds share text from an item. Example: title "Song", no album, artist "A", year "1970"
     * gives "Song (A, 1970)", with the URI appended after a space when the item has a shareable
     * URI. Without a title only the URI is used. The result is then wrapped in the listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem item) {
        boolean hasTitle = false;
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        boolean hasInfo = false;

        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            hasTitle = (title != null) && (title.length() > 0);
            if (hasTitle) {
                nowPlayingText = title;
                String album = item.album;
                hasAlbum = (album != null) && (album.length() > 0);
                String artist = item.artist;
                hasArtist = (artist != null) && (artist.length() > 0);
                String year = item.year;
                hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlayingText += artist;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlayingText += year;
                            }
                        }
                    }
                    nowPlayingText += ")";
                }
                hasInfo = item.hasShareableUri();
                if (hasInfo) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String streamUrl = item.uri;
                hasInfo = (streamUrl != null) && (streamUrl.length() > 0);
                if (hasInfo) {
                    nowPlayingText = item.uri;
                }
            }
        } // if (item != null)
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    } // String buildNowPlayingText


    /**
     * The built playlist reaches the manager through setCurrentPlaylist, so it must be set before
     * startService. The intent carries the resource array ids and asks the manager to save after
     * expanding. The spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio98299_PlaylistManager.class);

        // The expander gets the playlist's asset path, automatic expansion, the stored shuffle
        // mode and repeat off. Its id is the class name, the same id onCreate gives a playlist
        // built from resources.
        Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);

        pl.path = "Radio98299/radio_playlist_468308_504518_98299";

        pl.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pl.shuffleMode = currentShuffleMode();
        pl.repeatMode = Playlist.RepeatMode.OFF;
        pl.id = getClass().getName();

        Radio98299_PlaylistManager.setCurrentPlaylist(pl.build());

        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio98299_track_files);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio98299_track_titles);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio98299_track_descriptions);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio98299_track_types);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio98299_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner stays on until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    } // void expandPlaylist

    /**
     * The adapter is built on the first call with this activity as all three listeners; later
     * calls only swap in the playlist. Then the scroll position is restored and any pending
     * auto-play is used: an explicit track first, otherwise track 0, and only when the service is
     * stopped or paused on another playlist.
     */
    private void refreshTrackList() {
        if (trackList == null)
            return;
        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio98299);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play this returns early, leaving autoPlayPending false
                // for onServiceConnected.
                if (!autoPlayPending)
                    return;
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    } // void refreshTrackList

    /**
     * A preferences file with a fixed name holds REPEAT_MODE and PLAYLIST_MODE, unlike
     * getPreferences, which keeps this screen's list position.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences audioPrefs = getSharedPreferences(
                "com.galravik.usaclassicrockradio.AudioActivity", MODE_PRIVATE);
        return audioPrefs;
    } // SharedPreferences getAudioPreferences

    /**
     * Order of sources: the stored PLAYLIST_MODE, then the playlist's mode, then the service's,
     * then SEQUENTIAL. A stored name that is not an enum constant makes valueOf throw.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String storedMode = preferences.getString("PLAYLIST_MODE", null);
            if (storedMode != null)
                shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 on first use.
     */
    private void restoreScrollPosition() {
        SharedPreferences pp = getPreferences(MODE_PRIVATE);
        if (pp == null)
            return;
        int listIndex = pp.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean showing = super.onPrepareOptionsMenu(menu);
        return showing;
    } // onPrepareOptionsMenu

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1). With a playlist
     * it also stores the playback state name and the current index. commit writes synchronously
     * before the screen pauses.
     */
    private void saveListPosition() {
        if (layoutManager == null)
            return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;
        SharedPreferences pp = getPreferences(MODE_PRIVATE);
        if (pp == null)
            return;
        SharedPreferences.Editor ppe = pp.edit();
        if (ppe != null) {
            ppe.putInt("listIndex", listIndex);
            if (playlist != null) {
                ppe.putString("playerState", playlist.playbackState.name());
                ppe.putInt("currentTrack", playlist.getCurrentIndex());
            }
            ppe.commit();
        }
    } // void saveListPosition

    /**
     * True when the service holds the same playlist, whether or not it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    } // boolean isPlayingThisPlaylist

    /**
     * Each entry's item id carries the track position and its group id the action: 6 track info, 1
     * to 3 the sound actions matching the request codes, 4 share. The ringtone entry also needs a
     * phone. Invalid positions or no playlist add nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(position))
            return;

        int groupId;
        int itemId;
        MenuItem item;
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            groupId = 6;
            itemId = 0;
            item = menu.add(groupId, position, itemId, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && isPhoneAvailable()) {
            groupId = 1;
            itemId = 0;
            item = menu.add(groupId, position, itemId, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            groupId = 2;
            itemId = 0;
            item = menu.add(groupId, position, itemId, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            groupId = 3;
            itemId = 0;
            item = menu.add(groupId, position, itemId, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            groupId = 4;
            itemId = 0;
            item = menu.add(groupId, position, itemId, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the track index taken from the item id. Sound actions go
     * straight to the storage step when settings can be written, otherwise to the write-settings
     * request first. Group 6 starts the info lookup through the progress dialog. Unknown groups go
     * to super; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        if (groupId != 6) {
            Intent sendIntent = null;

            switch (groupId) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            retryPermissionAction(REQUEST_CODE_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            retryPermissionAction(REQUEST_CODE_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            retryPermissionAction(REQUEST_CODE_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                case 4: {
                    if (!shareAllowed)
                        break;

                    if (playlist == null) {
                        int res = R.string.error_no_playlist;
                        Toast.makeText(this, res, Toast.LENGTH_LONG).show();
                        break;
                    }

                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem == null) {
                        int res = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, res, Toast.LENGTH_LONG).show();
                        break;
                    }

                    String nowPlayingText = buildNowPlayingText(trackItem);

                    // Shares the station's name when the built text comes out empty.
                    if (nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.listening_to,
                                StationNames.getName(this, themeIndex));
                    }

                    sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                    break;
                }
                case 11: {
                    // download the track and play it once the download is done
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if ((downloadItem != null) && downloadItem.isDownloadable()
                                && !downloadItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator. With
                            // flags 0 a second getService call whose request code and intent
                            // match, extras aside, would return the first PendingIntent and lose
                            // the new extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = downloadItem.title;
                            Intent playIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX",
                                    trackIndex);
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio98299_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
                            }
                            // The playlist load request travels with the play intent as a
                            // PendingIntent, so the playlist file can be reloaded when the
                            // download finishes and playback starts.
                            Intent loadIntent = Radio98299_PlaylistManager.createLoadIntent(this,
                                    "Radio98299_playlist.json");
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; without one, a
                                // DOWNLOAD intent starts the service with autoplay and the play
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(downloadItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI",
                                            downloadItem.uri);
                                    downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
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
                    break;
                }
                // Same download as above but without autoplay, through the bound service or a
                // DOWNLOAD intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if ((downloadItem != null) && downloadItem.isDownloadable()
                                && !downloadItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI",
                                        downloadItem.uri);
                                downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            } else {
                                cacheService.downloadFile(downloadItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling works only through a bound cache service; without one the call is
                // skipped.
                case 13: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if (downloadItem != null) {
                            cacheService.cancelDownload(downloadItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop are sent only when the chosen track is the current one of the
                // playlist the service holds, so a row menu cannot stop another track.
                case 16:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                // Stops playback if the track is the current one, then sets the track's order in
                // the cache to 0; the list is redrawn only when one of these happened.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean removed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemOrder(playlist.getUri(trackIndex), 0);
                            }
                            removed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemOrder(playlist.getUri(trackIndex), 0);
                            removed = true;
                        }
                        if (removed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the track's cached file through the bound service, or by starting the
                // cache service with a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(trackIndex);
                        if (cachedItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI",
                                        cachedItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCached(cachedItem.uri);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            } // switch (groupId)
        } else {
            // onPrepareDialog reads pendingItem when the progress dialog is shown and starts the
            // lookup.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_INFO);
                }
            }
        }
        return true;
    } // boolean onContextItemSelected

    /**
     * Asks the manager to LOAD the saved playlist file with a maximum age in milliseconds. It
     * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     * onCreate passes 0 while an info dialog or lookup is being restored and 86400000 (24 hours)
     * otherwise.
     */
    private void refreshPlaylist(long extra_max_age_millisecs) {
        String playlistFileName = "Radio98299_playlist.json";
        Intent loadIntent = new Intent("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.action.LOAD",
                null, this, Radio98299_PlaylistManager.class);
        loadIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                playlistFileName);
        loadIntent.putExtra(
                "com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                extra_max_age_millisecs);

        startService(loadIntent);
    }


    /**
     * The playlist is handed over through setCurrentPlaylist before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.action.SAVE",
                null, this, Radio98299_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio98299_playlist.json");
        // The manager takes the playlist from this static slot, so it must be set before the
        // service starts.
        Radio98299_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the mode on the service, the playlist and the REPEAT_MODE preference, which
     * PlaylistManagerReceiver applies to every newly loaded playlist. The menu passes null, so
     * menu changes show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    } // void setRepeatMode

    /**
     * The service's own playlist is updated too, since it may be a different object from ours;
     * PLAYLIST_MODE is the first source currentShuffleMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist audioPlaylist = null;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = mode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    } // void setShuffleMode

    /**
     * One Toast is reused, so quick toggles replace the text on screen instead of queuing several
     * toasts.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    } // void showToast

    /**
     * Expands the refresh item's action view when the item exists; otherwise the flag stays set
     * and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = true;
        if (refreshItem != null) {
            startProgressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Collapses the action view and clears the deferred request, so a menu recreated later does
     * not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is written only when no title view
     * is cached, that is after onStop or playTrack cleared it. A position of -1 shows "0:00".
     * While playing, progressUpdater is posted one second later and keeps itself running.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getPosition();
                String timeText = "0:00";
                if (currentTime != -1)
                    timeText = TimeFormatter.format(currentTime);
                setTimeText(timeText);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    // hands a freshly loaded playlist to the audio service, keeping its current track
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Playlist.prepare() runs first. When the service's list does not match ours but has the
        // new list's id, the current track is carried over: the service's index is used if its
        // item is the current item, else the current item is looked up in the new list by item,
        // then by URI. Example: current item X at index 4, the new list has X at 6, so index 6 is
        // set.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state whenever the service holds a
                // playlist, and the service is then given the new list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    } // void attachPlaylistToService


    /**
     * Handles the manager's answers. restart is computed before the playlist field is replaced, so
     * it compares the service's list with the old one. LOADED and EXPANDED both apply the stored
     * repeat mode (OFF if unset) and the shuffle mode, attach, and redraw; only LOADED saves and
     * refreshes the playback UI. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean restart = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if ((svcPlaylist == null) || svcPlaylist.isSamePlaylist(playlist)) {
                        restart = true;
                    }
                }
                String storedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = (storedRepeat != null)
                        ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Radio98299_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshTrackList();
                    // Writes the loaded list back with the modes just applied.
                    savePlaylist();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean restart = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if ((svcPlaylist == null) || svcPlaylist.isSamePlaylist(playlist)) {
                        restart = true;
                    }
                }
                String storedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = (storedRepeat != null)
                        ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Radio98299_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshTrackList();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist could be read.
                stopRefreshAnimation();
            } else if ("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
                PlaylistStatus stat = null;
                if (status != null) {
                    // An unknown status name makes valueOf throw; only ERROR_EXPANDING has an
                    // effect here, stopping the spinner.
                    stat = PlaylistStatus.valueOf(status);
                    switch (stat) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        } // void onReceive

    } // class PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        } // void onReceive
    } // class AudioCacheServiceReceiver

    /**
     * Registered in onStart for the service's five actions. Every broadcast is dropped while the
     * service is unbound or holds another playlist, so another screen's playback does not change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                int playerType = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);

                // A missing or unknown state extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updateControls(true);

                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                        updateControls(false);
                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    // When playback stops the title is cleared unless it already shows the
                    // no_track text.
                    if (statusText != null) {
                        if (!statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
                        updateControls(true);
                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case Paused:
                        updateControls(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                        break;
                    default:
                        break;
                    }
                // After any state change the list is redrawn so the rows show the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
                int currentTime;
                if (seekBar != null) {
                    currentTime = intent.getIntExtra(
                            "com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setTimeText(TimeFormatter.format(currentTime));
                } else {
                    currentTime = intent.getIntExtra(
                            "com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentTime));
                }
            } else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a real text is blanked while the service is
                // stopped, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(
                            getString(R.string.no_track))
                            ) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
                // A service error replaces the track title with its message.
                String msg = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }

        } // void onReceive

    } // class AudioServiceReceiver

    /**
     * Polls the service's position once per run and posts itself again one second later while the
     * service is playing, so the loop ends by itself when playback stops. A position of -1 shows
     * "0:00"; the seek bar is used when present, else only the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int currentTime;
            if (audioService != null) {
                if (seekBar != null) {
                    currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }

                }
            }
        } // void run
    }; // Runnable progressUpdater

    /**
     * The info dialog inflates its layout once and keeps the view in trackInfoView for
     * onPrepareDialog; both OK and cancel clear showingTrackInfo. The progress dialog's cancel
     * aborts a running lookup and removes the dialog so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ASSET_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int button) {
                                showingTrackInfo = false;
                            }
                        }) // DialogInterface.OnClickListener
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }) // OnCancelListener
                        .create();
                break;
            case DIALOG_GETTING_INFO:
                ProgressDialog gettingInfoDlg = null;
                gettingInfoDlg = new ProgressDialog(this);
                dialog = gettingInfoDlg;
                gettingInfoDlg.setMessage(getString(R.string.getting_track_info));
                gettingInfoDlg.setIndeterminate(true);
                gettingInfoDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    } // void onCancel
                }); // OnCancelListener
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        } // switch (id)
        return dialog;
    } // Dialog onCreateDialog

    /**
     * Called with a lookup's result; it clears the task and the pending item at once and posts the
     * dialog work to the handler. No info, or the TrackInfo.empty() object, gives the item's title
     * and no status. Otherwise the song title is added after two line breaks, and the status
     * section lists online or offline, current and unique listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String statusString = "";
                    // Compares by identity with the TrackInfo.empty() object, so only that exact
                    // instance counts as empty.
                    if ((info == null) || (info == TrackInfo.empty())) {
                        trackInfoTitle = item.title;
                        statusString = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        String title = "";
                        String trackName = info.getSongTitle();
                        if (trackName.length() > 0) {
                            title += item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            title += item.title;
                        }
                        trackInfoTitle = title;

                        statusString += getString(
                                info.status != 0
                                        ? R.string.metadata_status_online
                                        :
                                        R.string.metadata_status_offline)

                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)

                                + newLine
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)

                                + newLine
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)

                                + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = statusString;
                    // Artist, album and year are cleared, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ASSET_INFO);

                    isDifferentFromLastBad(item.uri);

                }
            });
        }
    } // void showTrackInfo

    /**
     * A null URI returns false; otherwise true unless the URI equals lastBadHtml. Example:
     * lastBadHtml null and a URI present gives true.
     */
    private boolean isDifferentFromLastBad(String trackId) {
        return ((trackId != null) && !trackId.equals(lastBadHtml));
    } // boolean isDifferentFromLastBad


    /**
     * Share uses the service's now-playing text (unless it is no_track) plus a shareable URI;
     * without a service track it uses the playlist's current item, and with nothing at all the
     * station name. Repeat items need a playlist. Shuffle items leave handled false, so super also
     * sees them. Refresh saves the list position, then expands.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();

                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(item2);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                }

                Intent sendIntent1 = new Intent(Intent.ACTION_SEND);
                sendIntent1.setType("text/plain");
                sendIntent1.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent1);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                int resId = R.string.no_current_track;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                handled = true;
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

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        } // switch (itemId)

        return handled || super.onOptionsItemSelected(item);

    } // boolean onOptionsItemSelected

    /**
     * Each section (artist, album, year, status, description) is shown with its heading and
     * divider only when its text is non-empty; otherwise all three are set to GONE. The title
     * falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ASSET_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = (trackInfoTitle != null
                                    && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scrollView1 = scrollView;
                            // scrollTo is posted so it runs after the new text is laid out; before
                            // that the scroll view cannot reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView1.scrollTo(0, trackInfoScrollY);
                                }
                            }); // Runnable
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            } // if (showingTrackInfo)
        } else if (id == DIALOG_GETTING_INFO) {
            // Runs each time the progress dialog is shown and starts the lookup for pendingItem.
            // Streams use StreamInfoTask2, assets AssetInfoTask, anything else StreamInfoTask.
            // Every path ends in the info dialog, or without an item in the error toast.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose status page was unusable before (lastBadHtml) is not queried
                    // again; empty info is shown at once.
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;

                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio98299$15(this, item));
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                // One callback serves both the asset lookup and the remote one.
                pendingItem = item;
                MetadataCallback callback = new Radio98299$16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    infoTask = assetInfoTask;

                    try {
                        String assetName = item.uri;
                        // A non-empty playlist folder is prefixed: URI "a.mp3" with folder "F"
                        // opens "F/a.mp3" from the assets.
                        String rootFolder = (playlist != null) ? playlist.folder : null;
                        if ((rootFolder != null) && !"".equals(rootFolder)) {
                            assetName = rootFolder + "/" + assetName;
                        }

                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // When opening the asset fails, the lookup state is cleared and a runnable
                        // with the item is posted instead of starting a task.
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio98299$17(this, item));
                        } // if (handler
                        return;
                    } // catch (IOException
                }
                StreamInfoTask remoteInfoTask = new StreamInfoTask(callback);
                infoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed and an error toast shown.
            if (handler != null) {
                handler.post(new Radio98299$18(this));
            }
        }
    } // void onPrepareDialog

    /**
     * Reloads the ad into contentAdLayout when the base activity calls for a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    } // void onDelayedAdLoad

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio98299_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // With -1 the inflated controls keep the id from the radio_controls layout.
            controlStub.setInflatedId(-1);
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's size, so it skips re-measuring when the adapter
        // changes.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);


        if (themeIndex == -1)
            themeIndex = StationNames.getStationId(this);

        boolean hasIntent = false;
        boolean fromNotification = false;
        // Restores the info dialog, the lookup and the refresh state. A restored pendingItem sets
        // hasIntent, which later forces a zero maximum age for the playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasIntent = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // savedInstanceState != null

        {
            Intent intent1 = getIntent();
            if (intent1 != null) {
                // AutoPlayTrack picks a track to play on launch; fromNotification marks a launch
                // that must not auto-play.
                autoPlayTrack = intent1.getIntExtra("AutoPlayTrack", -1);
                fromNotification = intent1.getBooleanExtra("fromNotification", false);
            }
        }
        // Auto-play is pending only on a fresh launch that did not come from a notification, so
        // recreation never restarts playback.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, an expandable playlist is requested through LOAD and a plain
        // one is built from the resource arrays and shown at once. When it is busy, the answer
        // arrives through the receiver registered in onStart, and the spinner is restarted if it
        // is expanding.
        if (!Radio98299_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio98299_track_types, R.array.Radio98299_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long max_age = 0;
                if (!showingTrackInfo && !hasIntent) {
                    max_age = 86400000L;
                }
                refreshPlaylist(max_age);
            } else {
                Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);

                pl.path = "Radio98299/radio_playlist_468308_504518_98299";

                Playlist.PlaylistExpander tracks = pl.fromResources(
                        this,
                        R.array.Radio98299_track_files,
                        R.array.Radio98299_track_titles,
                        R.array.Radio98299_track_descriptions,
                        R.array.Radio98299_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = currentShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();

                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio98299_track_types, R.array.Radio98299_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio98299_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        // detect when the rotation changes
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // The theme colour is applied first so the controls are tinted before any toolbar swatch
        // arrives.
        applyToolbarColor(-1);

    } // void onCreate

    /**
     * Saves the lookup item, the last unusable URI, the dialog contents and the refresh flags; the
     * dialog's scroll offset is read from the live view when it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    } // void onSaveInstanceState

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // void onRestoreInstanceState

    /**
     * Marks that the platform is retaining state through a configuration change; onPause resets
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // Object onRetainCustomNonConfigurationInstance


    /**
     * For an expandable playlist only: refresh the ad, then EXPANDED status asks for a new
     * expansion and SAVED reloads the file with a 24 hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio98299_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    } // void onRestart

    /**
     * Binds the audio service with a START intent once per start, binds the cache service, and
     * registers each receiver only if it is not yet registered; onStop clears all three so each
     * start registers once. The UI is refreshed last, before the service may have connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the audio service and unbound in onStop.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }

        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.galravik.usaclassicrockradio.Radio98299.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    } // onStart

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    } // void onPause

    @Override
    public void onResume() {
        super.onResume();
    } // void onResume

    /**
     * An expandable list is written unless the manager is already saving or expanding. Then the
     * cache sync is cancelled, both services are unbound, the receivers are removed, cached views
     * are dropped so they are looked up again, and the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is written before the screen goes away, unless the manager is
        // saving or expanding.
        if (playlistExpandable) {
            if (!Radio98299_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();

    } // onStop

    /**
     * The info lookup is cancelled before super so its callback finds no live task.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    } // void onDestroy

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The base activity calls this to install the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Share is forced into the action bar with its icon, or removed when disabled. Refresh is kept
     * only when needRefresh is set, and a deferred spinner starts now that the item exists. The
     * result comes from the base overload that takes the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    } // onCreateOptionsMenu

    /**
     * Play gives our playlist to the service and plays its current index, or 0 without a playlist.
     * Prev and next go through the service when it holds this playlist, otherwise they move the
     * local cursor and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int resId = R.string.error_no_playlist;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int resId = R.string.error_no_playlist;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            String msg = null;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                msg = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                msg = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, msg);
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String msg = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, msg);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, msg);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, msg);
                    break;
                default:
                    break;
            } // switch (repeatMode)
        }
    } // void onClick

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    } // void onItemClick

    /**
     * Moves the playlist's cursor first, then gets the item from the adapter; without an item or a
     * service nothing is sent. The title view cache is cleared so the next updatePlaybackUi writes
     * the new title. When unbound, the play intent also binds the service and the UI is refreshed
     * on connect instead.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    } // void playTrack


}
