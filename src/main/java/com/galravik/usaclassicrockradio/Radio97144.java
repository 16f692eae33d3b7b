/*
 * Shows a playlist of radio tracks with play, pause and stop controls. It drives playback through
 * a bound AudioService and keeps per-track cache records in sync through a bound
 * AudioCacheService. onCreate either asks Radio97144_PlaylistManager to load or expand the
 * playlist, with the result arriving later as a local broadcast, or builds it at once from
 * resource arrays. onStart binds both services and registers the broadcast receivers, and onStop
 * undoes all of it, so the service callbacks and broadcasts only update the shared playlist,
 * audioService and view fields between those two calls. Audio broadcasts update the seek bar, time
 * text, title and play/pause buttons, while the context menu starts track-info lookups, ringtone
 * setting, sharing and cache actions.
 */
package com.galravik.usaclassicrockradio;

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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter; refreshPlaylistView passes this activity in for all three
 * roles.
 */
public class Radio97144 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Stays -1 until onCreate fills it from StationNames.getStationId; the station name built from
     * it is the fallback text when a share message comes out empty.
     */
    int themeIndex = -1;
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last text given to setTrackTitle, even when no title view exists yet. It is saved
     * as "StatusText" and restored in onCreate, and it is compared with the no_track string to
     * decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Registered with LocalBroadcastManager in onStart for the STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR actions, and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every audio broadcast is dropped unless the service holds a playlist that
            // isSamePlaylist judges equal to this activity's playlist, so playback started from
            // another playlist never moves these controls.
            if (!isCurrentPlaylistPlaying())
                return;
            if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                // The player type extra is read and its value discarded.
                intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the STATE extra is missing,
                // so the sender must always include a valid state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // While a track prepares, the pause button shows, any blinking stops with the
                    // time forced visible, and the seek bar and time restart from zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast after a restart looks the
                        // view up again before resetting it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it currently shows something other than
                        // the no_track text, so a "no track" message survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // updatePlaybackUi also schedules progressUpdater, which keeps the time
                        // and seek bar moving once a second while playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // A pause starts the blink timer, which toggles the time view between
                        // visible and invisible until a later state stops it.
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                }
                // The list is redrawn after every state change so that row states follow playback;
                // recyclerView is set in onCreate and is assumed non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // Both branches update the time text; the seek bar moves only when it has been
                // found, since onStop sets it to null.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. A real text is replaced
                // with "" when the service is stopped and the title already shows something other
                // than no_track, so a stopped player does not show a stale title.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null)
                {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action))
                return;
            else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action))
                return;
        }
    }

    /**
     * Receives the replies to the LOAD, EXPAND and SAVE requests sent to
     * Radio97144_PlaylistManager. The new playlist is not in the intent; it is read from the
     * manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galravik.usaclassicrockradio.Radio97144.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist, before the field is replaced. It is true when
                // the service has no playlist at all or holds one equal to ours, and only then is
                // the new list pushed to the service a second time below.
                boolean playlistIsActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                SharedPreferences prefs = getAudioPreferences();
                // REPEAT_MODE is written by setRepeatMode; with no saved value the mode is OFF. A
                // stored string that is not a RepeatMode name makes valueOf throw.
                String savedRepeat = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio97144_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist and views untouched, but the branch
                // still returns.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Realigns the new playlist's current index with the track the service is
                    // playing before the list is drawn, so the highlighted row matches playback.
                    setCurrentPlaylistOnService(playlist);
                    refreshPlaylistView();
                    // A loaded list is written back through the manager's SAVE action;
                    // savePlaylistFile publishes the playlist to the manager before starting the
                    // service.
                    savePlaylistFile();
                    if (playlistIsActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused player on this playlist resumes the time-view blinking that a new
                    // activity instance would not otherwise start.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
                return;
            }
            else if ("com.galravik.usaclassicrockradio.Radio97144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports that nothing could be loaded, the playlist is expanded
                // from the resource arrays instead; that request also asks the manager to save
                // afterwards.
                expandPlaylist();
                return;
            }
            else if ("com.galravik.usaclassicrockradio.Radio97144.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here, because the
                // expand request already carried SAVE_AFTER_EXPANDING, and the refresh spinner
                // started by expandPlaylist is hidden.
                boolean playlistIsActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                SharedPreferences prefs = getAudioPreferences();
                String savedRepeat = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio97144_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistOnService(playlist);
                    refreshPlaylistView();
                    if (playlistIsActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            }
            else if ("com.galravik.usaclassicrockradio.Radio97144.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }
            else if ("com.galravik.usaclassicrockradio.Radio97144.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus constant and valueOf throws on any other
                // string. Only ERROR_EXPANDING has an effect, and it hides the refresh spinner;
                // other statuses are ignored.
                String status = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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
     * Runs off the main thread to bring each playlist item's cache record in line with the files
     * on disk and with what the audio service is playing. doInBackground returns a Boolean telling
     * whether any record changed, and onPostExecute then redraws the list. The activity field must
     * be set before execute, as the cache connection does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Not set through a constructor; doInBackground dereferences it at once, so execute must
         * not be called before it is assigned.
         */
        Radio97144 activity;
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean playlistChanged = false;
            // With no playlist or no bound cache service nothing is reconciled and the task
            // reports no change.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = NetworkState.isCacheEnabled();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                AudioService audioService = activity.audioService;
                if (audioService != null)
                {
                    // With a different playlist on the service, the comparison target is
                    // AudioItem.empty(), so no row is handled as the service's current item.
                    boolean syncingCurrentPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem syncingCurrentItem = syncingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        // onStop cancels the task, and the loop checks for that before each item,
                        // returning whatever it has changed so far.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        boolean isSyncingCurrentItem = item.isSameAs(syncingCurrentItem);
                        // Items with no cache record are skipped here, but they can still receive
                        // a playback status in the current-item block below.
                        if (activity.audioCacheService.containsItem(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.keep)
                            {
                                // fileExists is false whenever cached files can't be read, and then
                                // every kept item loses its keep flag.
                                boolean fileExists = cacheEnabled && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                if (!fileExists)
                                {
                                    activity.audioCacheService.setItemKeep(url, false);
                                    playlistChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A finished download becomes kept if its file is present (and
                                // the cache can be read); otherwise the record goes back to NONE.
                                boolean fileExists = cacheEnabled && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                if (fileExists)
                                    activity.audioCacheService.setItemKeep(url, true);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                playlistChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued record starts a download only while downloads are allowed,
                            // and only for downloadable items that are not live streams.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable())
                                {
                                    if (!item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                if (!syncingCurrentPlaylist || !isSyncingCurrentItem)
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                        }
                        // The service's current item takes its state from the service: STREAMING
                        // or PLAYING while playing, PAUSED while paused. In any other service
                        // state the item is skipped without setting the change flag.
                        if (syncingCurrentPlaylist && isSyncingCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                            }
                            else if (activity.audioService.isPaused())
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            else
                                continue;
                            playlistChanged = true;
                        }
                    }
                }
                else
                {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        if (activity.audioCacheService.containsItem(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.keep)
                            {
                                boolean fileExists = cacheEnabled && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                // A kept item whose file is still present (and readable) needs no
                                // change and is skipped before the change flag is set.
                                if (fileExists)
                                    continue;
                                activity.audioCacheService.setItemKeep(url, false);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = cacheEnabled && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                if (fileExists)
                                    activity.audioCacheService.setItemKeep(url, true);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            else
                                continue;
                            playlistChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return playlistChanged;
        }
        @Override
        protected final void onPostExecute(Object returnValue)
        {
            // Unboxes the Boolean from doInBackground. A cancelled task, an unchanged cache or a
            // missing list view ends here without a redraw.
            boolean playlistChanged = (Boolean) returnValue;
            if (isCancelled())
                return;
            if (!playlistChanged)
                return;
            if (activity.recyclerView == null)
                return;
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * The three receiver fields are null whenever their receiver is not registered; onStart
     * registers only when a field is null and onStop unregisters and nulls it, so a receiver is
     * never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Together with pendingRingtoneType this carries a sound request across the permission dialog
     * or the system settings screen; -1 in both means nothing is pending. This field holds the
     * setting type (1 ringtone, 2 notification, 3 alarm) and pendingRingtoneType holds the track
     * index.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType audioPreference = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * The activity's playlist. It is replaced by playlist manager broadcasts, and by the service's
     * own instance when onServiceConnected finds both equal, so the two then share one current
     * index.
     */
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind again before
     * onServiceConnected sets serviceBound; onStop clears both flags.
     */
    private boolean bindRequested = false;
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef; its get() result can be null,
            // which is why every later step checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A new activity instance joining a paused player on this playlist starts the
            // time-view blinking.
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkController != null)
                        blinkController.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist activePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, adopts ours with autoplay off. If
                // the service already holds an equal playlist, this activity adopts the service's
                // instance instead and points the adapter at it, so the list shows the service's
                // current index and state.
                if (activePlaylist == null || activePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(activePlaylist))
                {
                    playlist = activePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(activePlaylist);
                }
                // An explicit track from the launching intent wins over start-of-list autoplay.
                // Both flags are cleared so autoplay happens at most once. It fires only when the
                // service is stopped, or paused on another playlist.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(activePlaylist));
                // Example: launched with AutoPlayTrack=3 while the service is stopped, this plays
                // index 3 and resets the request to -1; if the service is playing, nothing plays
                // but the request is still consumed.
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (mayAutoPlay)
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy
            // sets it to null, and bindRequested stays as it was.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheLoader pendingCacheBinder;
    /**
     * On connect the cache service is pointed at CACHE_FILE_NAME and mergeAndDelete is given the
     * per-activity file name; then a fresh CacheSyncTask reconciles the playlist with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(CACHE_FILE_NAME);
            audioCacheService.mergeAndDelete("Radio97144_cache.dat");
            // Each connect starts a new task; onStop cancels the running one before unbinding.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio97144.this;
            cacheTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingCacheBinder = null;
        }
    };
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private CacheSyncTask cacheTask;
    /**
     * Flipped on every blink tick: the time view is shown when this is true and hidden when it is
     * false, then the value inverts.
     */
    private boolean blinkVisible = false;
    /**
     * The Runnable toggles the time view once per tick. Paused states start the timer, and
     * Preparing, Stopped and Playing stop it and force the view back to VISIBLE so it never stays
     * hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo
     * uses it to move dialog work there from the info tasks.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the service position, writes it to the seek bar and time text, and reposts itself one
     * second later while the service is playing; once playback stops the chain ends. A position of
     * -1 shows "0:00", and ProgressBar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * refreshPlaylistView and onServiceConnected first finds both a playlist and a service
     * consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh creation that did not come from a notification, so a rotation or a
     * notification tap never starts playback by itself.
     */
    private boolean autoPlayOnStart;
    /**
     * The fields from here to trackInfoDescription are the track-info dialog's content. They are
     * saved in onSaveInstanceState and restored in onCreate so that onPrepareDialog can refill a
     * dialog the system recreates.
     */
    boolean showingTrackInfo;
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * hasNewHtml treats a uri equal to this as having nothing new. It is saved and restored under
     * "LastBad7Html" and marked volatile because it can be read from a thread other than the main
     * one.
     */
    volatile String lastBadHtml;
    /**
     * The item whose track info is being fetched. It is set by the context menu, read by
     * onPrepareDialog, cleared by showTrackInfo, dialog cancel and onDestroy, and saved as a
     * Parcelable so a fetch survives recreation.
     */
    AudioItem pendingItem;
    /**
     * Builds share text from an item, using the do/while(false) block as an exit point. Example:
     * title "Song", artist "A", no album, year "1970", shareable uri "u" gives the name "Song (A,
     * 1970) u". An item without a title yields just its uri, and a null item yields an empty name.
     */
    private String describeItem(AudioItem item)
    {
        String name = "";
        do
        {
            if (item == null)
                break;
            String title = item.title;
            // Without a title the uri is used as is, and the shareable check below is never
            // reached.
            if (title == null || title.length() <= 0)
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    name = item.uri;
                break;
            }
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            name = title;
            if (hasArtist || hasAlbum || hasYear)
            {
                name = name + " (";
                if (hasArtist)
                {
                    name = name + artist;
                    if (hasAlbum)
                        name = name + ", " + album;
                    if (hasYear)
                        name = name + ", " + year;
                }
                else if (hasAlbum)
                {
                    name = name + album;
                    if (hasYear)
                        name = name + ", " + year;
                }
                else if (hasYear)
                    name = name + year;
                name = name + ")";
            }
            // A uri that is not shareable leaves the name as the title with its details.
            if (!item.hasShareableUri())
                break;
            if (name.length() > 0)
                name = name + " ";
            name = name + item.uri;
        } while (false);
        // The name is always passed through the listening_to format, even when it is empty.
        return getString(R.string.listening_to, name);
    }
    /**
     * settingType 1, 2 or 3 chooses ringtone, notification or alarm, and activityRequestId is the
     * track index. Both are stored first because the permission result arrives later in a
     * callback. With storage write permission already granted the sound is set at once and the
     * pending values are cleared; otherwise a rationale dialog or the system request follows.
     */
    private void requestSoundPermission(int settingType, int activityRequestId)
    {
        permissionRequestCode = settingType;
        pendingRingtoneType = activityRequestId;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the setting type, which
                                        // onRequestPermissionsResult switches on to pick the
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Radio97144.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // No, or any other button, abandons the request, so a
                                        // later permission result finds nothing pending.
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        settingType);
            }
        }
        else
        {
            switch (settingType)
            {
                case 1:
                    setAsRingtone(activityRequestId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(activityRequestId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(activityRequestId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }
    /**
     * Asks the manager service to load the playlist file if it is no older than maxPlaylistAgeMs.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxPlaylistAgeMs)
    {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97144.PlaylistManager.action.LOAD", null, this, Radio97144_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio97144_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMs);
        startService(intent);
    }
    /**
     * Pending fields are cleared at once, so the finished request is no longer saved as pending.
     * The dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
        this.pendingItem = null;
        pendingTask = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_PROGRESS_ID);
                    String shoutcastPublicText = "";
                    // TrackInfo.empty() is compared by identity, so only a fetched result fills in
                    // the second title line and the listener details.
                    if (trackInfo != null && trackInfo != TrackInfo.empty())
                    {
                        String lineSep = System.getProperty("line.separator");
                        // Example: an item titled "Station" with song title "Tune" gives
                        // "Station", a blank line and then "Tune"; an empty song title leaves just
                        // "Station".
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? (item.title + lineSep + lineSep + trackInfo.getSongTitle()) : item.title;
                        // A non-zero status selects the online text; the listener, peak, maximum
                        // and bitrate lines follow, each on its own line.
                        shoutcastPublicText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + lineSep + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + lineSep + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + lineSep + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;
                    trackInfoShoutcast = shoutcastPublicText;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    hasNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back goes to the separate cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener buttonClickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(text).setPositiveButton(android.R.string.yes, buttonClickListener).setNegativeButton(android.R.string.no, buttonClickListener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Playing counts only when this activity's playlist is the service's, and exactly one of the
     * play and pause buttons is visible at a time. Buttons are looked up lazily because the
     * controls come from an inflated stub.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean currentPlaylistPlaying = (playing && isCurrentPlaylistPlaying());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (!currentPlaylistPlaying)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (currentPlaylistPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * Returns true for any non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean hasNewHtml(String url)
    {
        if (url != null && !url.equals(lastBadHtml))
            return true;
        return false;
    }
    /**
     * The mode goes on both this playlist and the service's playlist, which may be different
     * objects, and is stored as PLAYLIST_MODE, which getShuffleMode reads before anything else.
     * Menu callers pass a null message and so get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    /**
     * The service gets the mode through its setter and this playlist gets it directly. The stored
     * REPEAT_MODE is what PlaylistManagerReceiver applies to each newly loaded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * start the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Set from Playlist.isExpandable in onCreate; it gates saving in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainedForConfigChange;
    private MenuItem refreshMenuItem;
    /**
     * Expands the refresh item's action view when the menu already exists; otherwise the request
     * is deferred through startProgressWhenReady.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }
    /**
     * Both branches clear the deferred flag, so a hide also cancels a spinner that was still
     * waiting for the menu.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = false;
    }
    /**
     * Does nothing unless the service is on this playlist. The title is refreshed only while
     * trackTitleView is null, which playTrackAt and onStop arrange; the time text and one-second
     * updater follow, then the play/pause buttons.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isCurrentPlaylistPlaying())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * The manager reads the playlist from its static field, so setCurrentPlaylist must run before
     * startService; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97144.PlaylistManager.action.SAVE", null, this, Radio97144_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio97144_playlist.json");
        Radio97144_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Publishes a fresh expander-built playlist to the manager and hands it the resource array ids
     * of the track files, titles, descriptions and types. The manager replies with
     * PLAYLIST_EXPANDED or an ERROR, both of which hide the spinner started here. Repeat is OFF
     * here, and the EXPANDED handler later applies the saved mode.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97144.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97144_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97144/radio_playlist_468308_504518_97144";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The same class-name id is given in onCreate's resource build, so playlists from either
        // path carry the same id.
        expander.id = getClass().getName();
        Radio97144_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97144_track_files);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97144_track_titles);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97144_track_descriptions);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97144_track_types);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio97144_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    /**
     * Selects the index on this playlist, then plays it only when the adapter has an item there
     * and the service is bound. trackTitleView is nulled so that updatePlaybackUi refreshes the
     * title. If the service connection has dropped, the same intent is used to bind again, and
     * onServiceConnected refreshes the UI.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog mechanism.
     */
    private static final int DIALOG_PROGRESS_ID = 3;
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    /**
     * Default tint for the controls until applyToolbarTheme replaces it with the theme's or
     * swatch's color.
     */
    private int textColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * The running track-info fetch; progress dialog cancel and onDestroy both cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Despite its name, true whenever the service holds a playlist equal to ours, whatever its
     * playback state.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * Below API 23 no special permission is needed, so this is always true there.
     */
    private boolean canWriteSettings()
    {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
    }
    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    private static boolean isStorageMounted()
    {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }
    /**
     * Creates the adapter once, with this activity as all of its listeners, and after that only
     * swaps in the current playlist. The scroll position saved by saveListPosition is restored
     * before any autoplay.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97144));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay fires only when the service reports isStopped(), or when it is paused on
                // another playlist. The request is consumed even when nothing plays.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart)
            {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive))
                    playTrackAt(0);
                autoPlayOnStart = false;
            }
        }
    }
    /**
     * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Returns the saved mode, else the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A stored string that is not a ShuffleMode name makes valueOf throw.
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
     * Scrolls to the row saved under listIndex in the per-activity preferences, defaulting to the
     * first row.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }
    /**
     * Stores the first fully visible row, with NO_POSITION saved as 0, plus the playlist's
     * playback state and current track index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION)
                i = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs == null)
                return;
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", i);
                if (playlist != null)
                {
                    AudioService.PlaybackState state = playlist.playbackState;
                    editor.putString("playerState", state.name());
                    int currentIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentIndex);
                }
                editor.commit();
            }
        }
    }
    /**
     * The keys are the RingtoneManager type constants that setAsRingtone passes: TYPE_RINGTONE 1,
     * TYPE_NOTIFICATION 2 and TYPE_ALARM 4. Any other value throws.
     */
    private String getSoundTypeName(int activityRequestId)
    {
        int resId = -1;
        switch (activityRequestId)
        {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + activityRequestId);
        }
        return getString(resId);
    }
    /**
     * Returns "radio_event"; every caller in this class discards the result.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }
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
                // Play always puts this activity's playlist on the service and starts at its
                // current index, so pressing play here takes over from any other playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                // Both return values are discarded here.
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // With this playlist active, previous and next go to the service. Otherwise only the
            // local index moves and the list is redrawn, with no playback; a missing playlist
            // shows an error toast.
            if (isCurrentPlaylistPlaying())
            {
                String action = audioService.getPreviousAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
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
            if (isCurrentPlaylistPlaying())
            {
                String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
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
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // The cycle advances from the playlist's current repeat mode.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF, with a toast
            // naming the new mode.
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
            }
        }
    }
    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored.
        if (index < 0)
            return;
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Each entry's item id is the track index and its group id names the action, which is how
     * onContextItemSelected decodes a selection. Track info needs a real item, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (item != null)
            menu.add(TRACK_INFO_MENU_GROUP, index, 0, R.string.audio_context_menu_track_info);
        if (ringtoneEnabled && hasTelephony())
            menu.add(RINGTONE_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(NOTIFICATION_SOUND_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(ALARM_SOUND_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(SHARE_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 carries no track index, so the selection belongs to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId)
        {
            default:
                return super.onContextItemSelected(item);
            case RINGTONE_MENU_GROUP:
                // On API 23 and up the write-settings grant comes first; onActivityResult then
                // continues to the storage permission with the stored type and index.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestSoundPermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case NOTIFICATION_SOUND_MENU_GROUP:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestSoundPermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case ALARM_SOUND_MENU_GROUP:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestSoundPermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            case SHARE_MENU_GROUP:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem =  playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // Share text comes from the selected row, not from whatever is
                            // playing.
                            String message = describeItem(audioItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case PLAY_TRACK_MENU_GROUP:
            case RESUME_MENU_GROUP:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_MENU_GROUP:
                // Pause and stop act only when the chosen row is the current index of the playlist
                // the service is playing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case STOP_MENU_GROUP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case TRACK_INFO_MENU_GROUP:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // The item is stored before showDialog so that onPrepareDialog can start
                        // the matching info task for it.
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS_ID);
                    }
                }
                break;
            case CACHE_MENU_GROUP:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own IdGenerator request code, so it does not
                        // match and overwrite an earlier one for another track.
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        // Builds a play request for this track that also carries a PendingIntent
                        // able to reload the playlist file, and hands both to the cache service to
                        // run once the download finishes.
                        Intent startIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", trackIndex);
                        startIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                        if (pl != null)
                            startIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", pl.id);
                        startIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97144_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            startIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
                        String filename = "Radio97144_playlist.json";
                        Intent loadIntent = Radio97144_PlaylistManager.createLoadIntent(this, filename);
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        startIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent pendingActionIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (pendingActionIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true starts the service.
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingActionIntent);
                            }
                            else
                            {
                                String audioCacheAction = "com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD";
                                Intent intent = new Intent(audioCacheAction, null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", pendingActionIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case DOWNLOAD_MENU_GROUP:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Same as the caching path but without autoplay.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            String audioCacheAction = "com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD";
                            Intent intent = new Intent(audioCacheAction, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_MENU_GROUP:
                // Cancelling needs a bound cache service; without one the selection does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case DELETE_CACHED_MENU_GROUP:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            String audioCacheAction = "com.galravik.usaclassicrockradio.AudioCache.action.DELETE";
                            Intent intent = new Intent(audioCacheAction, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case CLEAR_CACHE_MENU_GROUP:
                // If the row is the current track of the active playlist, playback stops first,
                // and then the cache order is reset to 0. With no bound cache service that case
                // still stops playback and redraws the list.
                if (audioService != null && playlist != null)
                {
                    boolean cacheChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemOrder(playlist.getUri(trackIndex), 0);
                        cacheChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemOrder(playlist.getUri(trackIndex), 0);
                        cacheChanged = true;
                    }
                    if (cacheChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
        }
        return true;
    }
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // The progress dialog only shows that a lookup is running; onPrepareDialog starts the
            // lookup itself.
            case DIALOG_PROGRESS_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the task, so no result reaches its listener, and clears
                // pendingTask.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO_ID:
                // The track-info layout is inflated once per created dialog and kept in
                // trackInfoView so onPrepareDialog and onSaveInstanceState can reach its views.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int id)
                            {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        }
                    ).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    private static final int TRACK_INFO_MENU_GROUP = 6;
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio97144_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // 50 is the request code that requestWriteSettingsPermission uses for the system
            // settings screen. If the grant was made and a request is still pending, the
            // storage-permission step runs next; otherwise the pending request is dropped.
            case 50:
                if (canWriteSettings())
                {
                    if ((permissionRequestCode != -1) && (pendingRingtoneType != -1))
                        requestSoundPermission(permissionRequestCode, pendingRingtoneType);
                }
                else
                {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the controls and list, restores saved dialog and status state, reads the autoplay
     * request, and then either starts a playlist load or builds the playlist from resources. The
     * playlist may therefore still be null when onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97144_activity_title);
        ViewStub musicControlsContainer;
        musicControlsContainer = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsContainer != null)
        {
            musicControlsContainer.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep its own id instead of one imposed by the stub.
            musicControlsContainer.setInflatedId(View.NO_ID);
            View controlsView = musicControlsContainer.inflate();
            if (controlsView == null)
                musicControlsContainer.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1)
            themeIndex = StationNames.getStationId(this);
        boolean restoring = false;
        if (savedInstanceState != null)
        {
            // This local shadows the field. It also becomes true when a pending item was restored,
            // and restoring copies it, so a lookup interrupted by recreation also forces an
            // immediate playlist load.
            boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingTrackInfo = true;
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            restoring = showingTrackInfo;
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay at the list start applies only to a fresh launch not made from a notification.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);
        // While the manager is still loading or expanding, no new request is sent: the running one
        // will broadcast its result, and only the refresh state is set up.
        if (!Radio97144_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97144_track_types, R.array.Radio97144_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A max age of 0 is used while restoring track info, otherwise 86400000 ms, which
                // is 24 × 60 × 60 × 1000, one day.
                long maxPlaylistAgeMs = showingTrackInfo || restoring
                        ? 0 : 86400000L;
                loadPlaylist(maxPlaylistAgeMs);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // drawn immediately, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                String playlistPath = "Radio97144/radio_playlist_468308_504518_97144";
                expander.path = playlistPath;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio97144_track_files, R.array.Radio97144_track_titles,
                        R.array.Radio97144_track_descriptions, R.array.Radio97144_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97144_track_types, R.array.Radio97144_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio97144_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adBase = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adBase);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 makes applyToolbarTheme take its colors from the theme.
        applyToolbarTheme(-1);
    }

    /**
     * Share is forced into the action bar when enabled. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;
        if (shareMenuEnabled)
        {
            item = menu.findItem(R.id.share);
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
            menu.removeItem(R.id.share);
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adBase = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adBase);
    }

    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean wasCaptured = false;
        int id = item.getItemId();
        if (id == R.id.share)
        {
            // Prefers the service's now-playing text, unless it is the no_track string, plus a
            // shareable uri. With no service track it describes this playlist's current item, and
            // with nothing at all it names the station.
            String message = "";
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    message = getString(R.string.listening_to, title);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri())
                {
                    if (message.length() > 0)
                        message += " ";
                    message += currentItem.uri;
                }
            }
            else if (playlist != null)
            {
                int currentIndex = playlist.getCurrentIndex();
                if (currentIndex != -1)
                    message = describeItem(playlist.getCurrentItem());
            }
            if (message.length() == 0)
                message = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            wasCaptured = true;
        }
        else if (id == R.id.repeat_mode_off)
        {
            // The repeat options are handled only when a playlist exists; otherwise the item falls
            // through to the superclass.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null)
            {
                setRepeatMode(repeatMode, null);
                wasCaptured = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
            if (playlist != null)
            {
                setRepeatMode(repeatMode, null);
                wasCaptured = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            if (playlist != null)
            {
                setRepeatMode(repeatMode, null);
                wasCaptured = true;
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
            wasCaptured = true;
        }
        else if (id == R.id.shuffle_mode_off)
        {
            // The shuffle options leave wasCaptured false, so the result also comes from the
            // superclass.
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        }
        else if (id == R.id.shuffle_mode_on)
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        }
        else if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            wasCaptured = true;
        }
        else if (id == R.id.refresh)
        {
            // The scroll position is saved first so that the re-expanded list can scroll back to
            // it.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            wasCaptured = true;
        }
        return wasCaptured || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position and playback state are saved on every pause.
        saveListPosition();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id != DIALOG_TRACK_INFO_ID)
        {
            if (id == DIALOG_PROGRESS_ID)
            {
                // Chooses a lookup by item type. A live stream with nothing new for its uri shows
                // empty info at once; otherwise it uses StreamInfoTask2. An asset opens its file
                // descriptor and uses AssetInfoTask, and anything else uses StreamInfoTask. Each
                // task's listener receives this activity and the item.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (!hasNewHtml(item.uri))
                        {
                            showTrackInfo(item, TrackInfo.empty());
                            return;
                        }
                        pendingItem = item;
                        StreamInfoTask2.AudioFocusListener listener = new Radio97144$15(this, item);
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        pendingItem = item;
                        MetadataCallback listener = new Radio97144$16(this, item);
                        String url;
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try
                            {
                                url = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3"; with no folder the uri is opened as is.
                                if (folder != null && !"".equals(folder))
                                    url = folder + "/" + url;
                                AssetFileDescriptor assetFd = getAssets().openFd(url);
                                task.execute(assetFd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Radio97144$17(this, item));
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            url = item.uri;
                            task.execute(new String[]{url});
                            return;
                        }
                    }
                }
                else if (handler != null)
                    handler.post(new Radio97144$18(this));
            }
            return;
        }
        // Each section, with its heading, rule and text, is shown only when its text is non-empty;
        // an empty title shows the track_has_no_title string instead.
        if (showingTrackInfo && trackInfoView != null)
        {
            TextView dialogTrackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (dialogTrackTitleView != null)
            {
                String titleText = trackInfoTitle;
                if (titleText == null || titleText.length() <= 0)
                    titleText = getString(R.string.track_has_no_title);
                dialogTrackTitleView.setText(titleText);
            }
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeadingView != null)
                    artistHeadingView.setVisibility(View.VISIBLE);
                if (artistLineView != null)
                    artistLineView.setVisibility(View.VISIBLE);
                if (artistTextView != null)
                {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeadingView != null)
                    artistHeadingView.setVisibility(View.GONE);
                if (artistLineView != null)
                    artistLineView.setVisibility(View.GONE);
                if (artistTextView != null)
                    artistTextView.setVisibility(View.GONE);
            }
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeadingView != null)
                  albumHeadingView.setVisibility(View.VISIBLE);
                if (albumLineView != null)
                  albumLineView.setVisibility(View.VISIBLE);
                if (albumTextView != null)
                {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeadingView != null)
                  albumHeadingView.setVisibility(View.GONE);
                if (albumLineView != null)
                  albumLineView.setVisibility(View.GONE);
                if (albumTextView != null)
                  albumTextView.setVisibility(View.GONE);
            }
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeadingView != null)
                  yearHeadingView.setVisibility(View.VISIBLE);
                if (yearLineView != null)
                  yearLineView.setVisibility(View.VISIBLE);
                if (yearTextView != null)
                {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeadingView != null)
                  yearHeadingView.setVisibility(View.GONE);
                if (yearLineView != null)
                  yearLineView.setVisibility(View.GONE);
                if (yearTextView != null)
                  yearTextView.setVisibility(View.GONE);
            }
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeadingView != null)
                  shoutcastHeadingView.setVisibility(View.VISIBLE);
                if (shoutcastLineView != null)
                  shoutcastLineView.setVisibility(View.VISIBLE);
                if (shoutcastTextView != null)
                {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeadingView != null)
                  shoutcastHeadingView.setVisibility(View.GONE);
                if (shoutcastLineView != null)
                  shoutcastLineView.setVisibility(View.GONE);
                if (shoutcastTextView != null)
                  shoutcastTextView.setVisibility(View.GONE);
            }
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeadingView != null)
                  descriptionHeadingView.setVisibility(View.VISIBLE);
                if (descriptionLineView != null)
                  descriptionLineView.setVisibility(View.VISIBLE);
                if (descriptionTextView != null)
                {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posting the scroll lets it run after layout, when the description has a
                        // height to scroll within.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeadingView != null)
                  descriptionHeadingView.setVisibility(View.GONE);
                if (descriptionLineView != null)
                  descriptionLineView.setVisibility(View.GONE);
                if (descriptionTextView != null)
                  descriptionTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // requestCode is the setting type stored by requestSoundPermission, and a grant finishes
        // the pending track with the matching RingtoneManager type. The pending values are cleared
        // on every path, including codes passed on to the superclass.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status from the manager
        // triggers another expansion, and SAVED triggers a load with a one-day max age.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Radio97144_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxPlaylistAgeMs = 86400000L;
                loadPlaylist(maxPlaylistAgeMs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog so it can be restored on recreation.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reads the player preference each time the activity starts.
        audioPreference = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // Binds with the START action and player type 3; bindRequested blocks a second bind
            // until onStop resets it.
            Intent intent = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
            // LocalBroadcastManager delivers only broadcasts sent within this process.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null)
        {
            String ringtoneSet = "com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET";
            IntentFilter intentFilter = new IntentFilter(ringtoneSet);
            intentFilter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.Radio97144.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97144.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97144.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        // Does nothing until the audio service has connected; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio97144_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();
        // The cache task is cancelled before unbinding, so its loop stops at the next item.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are nulled so that the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int accentColor, int primaryColor)
    {
        // -1 means no accent color was found, and the controls keep their background.
        if (accentColor != -1)
        {
            toolbarColor = accentColor;
            LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlView != null)
                controlView.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(primaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 takes the theme's text color, and any other value is used directly as the text color. The
     * accent is derived from the theme with the text color as its fallback, and the play, pause
     * and stop icons plus the title and time texts are tinted.
     */
    private void applyToolbarTheme(int backgroundColor)
    {
        if (backgroundColor == -1)
        {
            int resId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                StyleSpecs themeStyle = ThemeAttrs.getStyleSpecs(this, resId);
                backgroundColor = ThemeAttrs.getTextColor(themeStyle);
                textColor = backgroundColor;
            }
        }
        else
            textColor = backgroundColor;
        toolbarAccentColor = textColor;
        int resId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            StyleSpecs themeBase = ThemeAttrs.getStyleSpecs(this, resId);
            toolbarAccentColor = ThemeAttrs.getAccentColor(themeBase, textColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(textColor);
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(textColor);
        ImageView stopButtonImageView = (ImageView) findViewById(R.id.stop);
        if (stopButtonImageView != null)
            stopButtonImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * itemIndex is a track index and ringtoneType a RingtoneManager constant. Mounted storage, a
     * playlist, a valid index, a non-stream item and, for ringtones, telephony are each checked in
     * turn, with a toast for each failure. SetRingtoneService then gets the item, the playlist
     * folder and the type.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex))
                    audioItem = playlist.getItem(itemIndex);
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String typeName = getSoundTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            String typeName = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Puts the given playlist on the service, first copying the service's current track position
     * and playback state into it. A service playlist that is not the same playlist returns early
     * and leaves the service alone.
     */
    private void setCurrentPlaylistOnService(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // The matches test is made against the playlist field, which callers have just set
                // to the parameter.
                if (!servicePlaylist.matches((Object) this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index is -1 or no longer points at its current item, the
                    // item is searched for in the new list, first as an item and then by uri.
                    // Example: the service is on a track that now sits at index 7, so 7 becomes
                    // the current index; if it is not found, the index stays -1 and is not
                    // applied.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                                index = playlist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                playlist.playbackState = audioService.getState();
            }
            // When the service has no playlist this step is reached directly, adopting the given
            // playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * The time view is looked up lazily because onStop nulls the view fields and the controls come
     * from an inflated stub.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String text)
    {
        // statusText is recorded before the lookup, so a title set while the view is missing is
        // still saved with the instance state.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void showToast(String toastText)
    {
        // Empty text is ignored, and the single Toast is reused for every message.
        if (toastText == null || toastText.length() <= 0)
            return;
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(toastText);
            toast.show();
        }
    }

    /**
     * Stores the pending type and track index, then asks before opening the system write-settings
     * screen for this package. That screen returns to onActivityResult with request code 50; a
     * refusal or cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int settingType, int activityRequestId)
    {
        permissionRequestCode = settingType;
        pendingRingtoneType = activityRequestId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * onContextItemSelected dispatches on these group ids, and TRACK_INFO_MENU_GROUP is 6; each
     * must differ from the others, since switch case labels must be unique.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
    private static final int ALARM_SOUND_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int PLAY_TRACK_MENU_GROUP = 14;
    private static final int RESUME_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int CACHE_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int DELETE_CACHED_MENU_GROUP = 19;
    private static final int CLEAR_CACHE_MENU_GROUP = 18;
}
