/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService tracks each row's download and cache state. onCreate either builds the
 * playlist straight from resource arrays or asks Radio97142_PlaylistManager to load or expand it.
 * That manager answers through local broadcasts that PlaylistManagerReceiver turns into the
 * `playlist` field. onStart binds both services and registers the receivers, and onStop undoes all
 * of it and saves an expandable playlist. Buttons, context-menu groups and options-menu items
 * become intents started on the audio service, whose broadcasts update the title, time and button
 * state. Auto-play flags set in onCreate are used up by whichever of refreshList or
 * onServiceConnected first sees both a playlist and a service.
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

/**
 * One activity serves as the click target for the control buttons, the playlist rows and the row
 * context menus, so onClick, onItemClick and onCreateItemContextMenu all land here and share the
 * same playlist and service fields.
 */
public class Radio97142 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean autoPlayEnabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet set; onCreate fills it from StationNames.getStationId, and the share
     * actions pass it to StationNames.getName for the fallback text when nothing else can be
     * shared.
     */
    int themeColor = -1;
    /**
     * Together with pendingTrackIndex, remembers which ringtone request (1 ringtone, 2
     * notification, 3 alarm) and which row are waiting on a permission dialog or the system
     * settings screen; -1 means nothing is pending, and every deny, cancel or result path sets
     * both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is kept and reused by showToast, so a new shuffle or repeat message replaces
     * the visible one instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting colour for the player icons and text, replaced in applyToolbarColors by the theme's
     * text colour or by the colour the toolbar swatch supplies.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Accent derived from iconColor in applyToolbarColors; it falls back to iconColor when the
     * toolbar theme attribute does not resolve.
     */
    private int iconTint = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called; onStart checks both so a bind still in flight is not started a second
     * time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Feature switches for the row context menu: with these three false, the ringtone,
     * notification and alarm entries are never added, and onContextItemSelected also checks them
     * before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled controls the share entry in the row context menu; shareVisible (next) controls
     * whether the toolbar share action is kept or removed in onCreateOptionsMenu.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Connection to AudioService; on connect it reconciles the activity's playlist with the one
     * the service already holds, then runs any deferred auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The service hands back a ServiceBinder whose serviceRef holds the service; the cast
            // assumes AudioService is what was bound.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            // When the service is paused on this activity's playlist, the time text starts
            // blinking at once, matching what the Paused broadcast would do.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() ==
                    AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                // Replace the current playlist with the service's playlist if
                // it's the same playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist means nothing else is queued, so the
                // activity's list is installed without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist or an empty one so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter curAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (curAdapter != null) {
                        curAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Deferred auto-play from onCreate/refreshList runs here once the service exists.
                // An explicit track from the launch intent wins over the default start at 0. Both
                // flags are cleared so auto-play fires only once. As in refreshList, it plays only
                // when the service is stopped, or paused on a different playlist.
                boolean mayAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist);
                // Example: launched with AutoPlayTrack 2 while the service is paused on another
                // station's list gives mayAutoPlay true, so track 2 starts; if the service was
                // already playing, nothing starts but the request is still dropped.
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

        // Called when the connection with the service disconnects
        // unexpectedly
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    // Connection used for controlling the AudioCacheService
    private AudioCacheService audioCacheService;
    /**
     * sessionLoader is cleared when the cache service disconnects.
     */
    private CacheLoader sessionLoader;
    private boolean cacheBound;
    /**
     * Background pass that reconciles cache entries with files on disk; it is started on each
     * cache connect and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The current cache file is set before the per-activity file is merged into it.
     * The rows' cache entries are then brought in line with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio97142_cache.dat");
            // The task gets a direct reference to this activity and reads its playlist and both
            // services from the worker thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio97142.this;
            cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects
        // unexpectedly
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Disconnect only drops the flag and the loader; audioCacheService still points at the
            // old instance until the next connect replaces it.
            cacheBound = false;
            sessionLoader = null;
        }
    };

    // Track Info
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, saved in onSaveInstanceState and re-applied in
     * onPrepareDialog so rotation keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are what dialog 2 displays; onPrepareDialog hides each section whose
     * string is null or empty, and all of them survive rotation through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose track info is being fetched while progress dialog 3 is up; it is saved as a
     * Parcelable so a restored activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so cancelling dialog 3 or destroying the activity can cancel
     * it; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a row's uri by isNewBadHtml; volatile because it is read from code that
     * fetch callbacks may reach off the main thread.
     */
    volatile String lastBadHtml;

    // Playlist
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for track 0 on a fresh launch; autoPlayTrack (next) holds an explicit
     * index from the launch intent, or -1 for none.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    // Views
    private boolean retainingInstance;
    /**
     * Created in onCreate and assumed non-null by most code that reaches its adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item from the options menu, or null when the menu is not built yet or the item
     * was removed; showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the menu existed, so onCreateOptionsMenu
     * can show it later; it is also saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable, so the options menu keeps its refresh item.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is open; the OK and cancel handlers clear it, and onCreate
     * uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView; it may be the same object the service holds after
     * onServiceConnected or syncServicePlaylist.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored, and compared with no_track when playback stops.
     */
    private String statusText;
    /**
     * Each time the BlinkTimer runs this Runnable it flips the time view between visible and
     * invisible, so a paused position flashes; blinkVisible carries the phase between runs.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Polls the service once a second: it shows the position, or 0:00 when the service reports -1,
     * and posts itself again only while the service is playing, so the loop ends by itself on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The two branches differ only in whether the SeekBar is updated and which view the
            // next run is posted on.
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        progressBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created on the thread that builds the activity, so runnables posted from fetch callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Builds the share text for one row. Example: title "Song", album empty, artist "Band", year
     * "1975" gives "Song (Band, 1975)"; with a shareable uri, " " and the uri follow, and the
     * whole string is put into the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            // With no title the uri alone is used, and a null item leaves an empty string, so the
            // result is still the listening_to format with an empty argument.
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is opened only when at least one of album, artist or year is
                // present, and the separators are added only between parts that exist.
                if (hasAlbum || hasArtist || hasYear) {
                    title = itemTitle + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                else {
                    title = itemTitle;
                }
                // Only items that report a shareable uri get the address, so local assets do not
                // leak their path into shared text.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Second step of setting a row as a sound: the track index is stored first, because a
     * permission answer arrives later in onRequestPermissionsResult with only the request code.
     */
    private void handleStoragePermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without WRITE_EXTERNAL_STORAGE the request is asked for, after a rationale dialog if
        // Android wants one, and nothing is set here; the grant path continues in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission yet.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The request is made with pendingRequestCode rather than requestCode, so the
                // value read when the button is pressed is the one stored above.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // The same listener serves the yes and no buttons, so `which` decides;
                        // anything but the positive button clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio97142.this,
                                        new String[] {
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No explanation is needed so just request permission
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // The permission was already granted
            switch (requestCode) {
                // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
                // any other code sets nothing.
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because no permission callback will follow on this path.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Radio97142_PlaylistManager to load the saved JSON playlist with an age limit in
     * milliseconds; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the second starts an expansion instead.
     */
    private void loadPlaylistFile(final long maxAgeMillis) {
        Intent intent = new Intent(
                "com.galravik.usaclassicrockradio.Radio97142.PlaylistManager.action.LOAD",
                null, this, Radio97142_PlaylistManager.class);
        intent.putExtra(
                "com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio97142_playlist.json");
        intent.putExtra(
                "com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Title and type reported to the base class for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97142_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Candidate parent activities come from a resource array, and reachability is decided by the
     * shared parentChecker below.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The layout must contain the music_controls stub, the recycler and the ad container that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called with the toolbar's palette; a text colour of -1 means none was found and the control
     * bar background is left alone, while the icon colour is always passed on.
     */
    @Override
    protected void onToolbarSwatchReady(final int textColor, final int iconColor) {
        if (textColor != -1) {
            toolbarColor = textColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(iconColor);
    }

    /**
     * Final step of the track-info flow, called by the fetch callbacks: it clears the task and
     * pending item, then, on the UI thread, closes progress dialog 3, fills the trackInfo* fields
     * and opens dialog 2, whose onPrepareDialog reads them.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the next showDialog(3) builds a fresh
                    // progress dialog through onCreateDialog.
                    removeDialog(3);
                    String detailText = "";
                    // TrackInfo.empty() is compared by reference as a sentinel; the live-stream
                    // path passes it when no page needs fetching, and then only the row title is
                    // shown.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Example: row "Station" with song title "Artist - Song" gives "Station",
                        // two line breaks, then "Artist - Song".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status picks the online string; listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        detailText = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for stream info.
                    trackInfoShoutcast = detailText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top, unlike a restored dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml, so a null uri counts as already
     * known and yields empty info.
     */
    private boolean isNewBadHtml(final String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The mode is written into both the activity's playlist and the service's one, which may be
     * the same object, then stored under PLAYLIST_MODE, where getShuffleMode reads it back first.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String toastMessage) {
        // Save the shuffle mode in the existing playlist and the playlist
        // held by the service.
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
        // Also persist the mode
        SharedPreferences prefs = getAudioPrefs();
        // The stored value is the enum name, so getShuffleMode can use valueOf on it; commit
        // writes synchronously.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat goes through audioService.setRepeatMode rather than a field, and is stored under
     * REPEAT_MODE, which PlaylistManagerReceiver re-applies to each newly loaded playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Yes and No share one click listener that tells them apart by `which`; back or an outside tap
     * calls cancelListener instead.
     */
    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, confirmListener)
                .setNegativeButton(android.R.string.no, confirmListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows pause only when playback has started and the service is on this activity's playlist;
     * in every other case play is shown, so another station's playback never shows a pause button
     * here.
     */
    private void updatePlayButtons(boolean started) {
        boolean isPlaying = started && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step of setting a row as a sound on Android 6 and later: the system write-settings
     * page for this package opens with request code 50, and onActivityResult continues to the
     * storage step if the user allowed it.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch settings, allowing user to make a change
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Negative positions are ignored; otherwise the tapped row plays at once.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry is added with the row position as its item id and an action number as its group,
     * and onContextItemSelected decodes both from there.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // Show the context menu
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs telephony hardware as well as the switch, because a device
        // without phone support has no ringtone to replace.
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Request 50 returns from the write-settings page: if writing is now allowed and a request is
     * still pending, it moves on to the storage permission; otherwise the pending request is
     * dropped. Other codes go only to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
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
     * Play, pause and stop are sent as start intents to the bound service and are ignored before
     * it connects; prev and next only move the local selection when the service is not on this
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // The activity's playlist is given to the service before the play intent, so the index
        // sent, which is the current index or 0 without a playlist, refers to this list.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Start the media player
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            // Start the audio service and tell it to pause
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            // Start the audio service and tell it to stop
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service plays this list it moves tracks itself; otherwise only the
            // highlighted row changes and nothing starts playing.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            // playlist activity playlist is null or different than service
            // playlist
            else if (playlist != null) {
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
        else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            // playlist activity playlist is null or different than service
            // playlist
            else if (playlist != null) {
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
        else if (viewId == R.id.indicator_shuffle) {
            // A toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each
            // with its toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
            // as OFF, so the first tap always gives ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * getItemId is the playlist position stored by onCreateItemContextMenu, and -1 is passed to super.
     * The group id picks the action; unhandled groups also fall through to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Example: "Alarm sound" on row 4 arrives with item id 4 and group 3.
        int menuItemId = item.getItemId();
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 repeat one pattern: check the feature switch, then the write-settings
            // permission, then storage, passing the group as the request code that later picks the
            // RingtoneManager type.
            case 1:
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, menuItemId);
                    }
                    else {
                        handleStoragePermission(1, menuItemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, menuItemId);
                    }
                    else {
                        handleStoragePermission(2, menuItemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, menuItemId);
                    }
                    else {
                        handleStoragePermission(3, menuItemId);
                    }
                }
                break;

            // Shares the chosen row's text, not the track now playing; without a playlist or a row
            // only a toast is shown.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        StationNames.getName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Opens the progress dialog; onPrepareDialog for id 3 reads pendingItem and starts the
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(menuItemId);
                    if (info != null) {
                        pendingItem = info;
                        showDialog(3);
                    }
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(menuItemId);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop (groups 16 and 17) act only when the service holds this playlist and
            // the row is its current track, so they cannot touch another station's playback.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean serviceHasSamePlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    if (serviceHasSamePlaylist && playlist.isCurrentIndex(menuItemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean serviceHasSamePlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    if (serviceHasSamePlaylist && playlist.isCurrentIndex(menuItemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Stops the row if it is playing and resets its cache order to 0; the cache order is
            // reset even when the service was not on this list, and the rows are redrawn only if
            // something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean serviceHasSamePlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    boolean hasTrack = serviceHasSamePlaylist
                            && playlist.isCurrentIndex(menuItemId);
                    // Even if the service wasn't using this playlist,
                    // AudioCacheService can still be updated.
                    boolean rebuildCaller = false;
                    if (hasTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemOrder(
                                    playlist.getUri(menuItemId), 0);
                        }
                        rebuildCaller = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemOrder(
                                playlist.getUri(menuItemId), 0);
                        rebuildCaller = true;
                    }
                    if (rebuildCaller) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Downloads a non-stream, downloadable row: directly through the bound cache service
            // when there is one, otherwise by starting AudioCacheService with a DOWNLOAD intent
            // that does not auto-play.
            case 12:
                if (playlist != null) {
                    AudioItem itemToDownload = playlist.getItem(menuItemId);
                    if (itemToDownload != null && itemToDownload.isDownloadable()
                            && !itemToDownload.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(itemToDownload.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI",
                                    itemToDownload.uri);
                            intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Downloads the row and plays it afterwards: a play intent for AudioService is wrapped
            // in a PendingIntent and handed to the cache service as what to run when the download
            // ends.
            case 11:
                if (playlist != null) {
                    AudioItem itemToDownload = playlist.getItem(menuItemId);
                    if (itemToDownload != null && itemToDownload.isDownloadable()
                            && !itemToDownload.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator;
                        // PendingIntents are matched by request code and intent, not by extras, so
                        // this keeps an earlier pending play for another row from being reused.
                        int pendingId = IdGenerator.next();
                        Playlist audioPlaylist = playlist;
                        String itemTitle = itemToDownload.title;
                        Intent audioIntent = new Intent(
                                "com.galravik.usaclassicrockradio.audio.action.PLAY", null, this,
                                AudioService.class);
                        audioIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX",
                                menuItemId);
                        audioIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE",
                                3);
                        // The playlist id, the manager prefix and a second PendingIntent that
                        // reloads the saved playlist file let the service rebuild the list if it
                        // starts without this activity.
                        if (audioPlaylist != null) {
                            audioIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID",
                                    audioPlaylist.id);
                        }
                        audioIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97142_PlaylistManager.getPrefix());
                        if (itemTitle != null
                                && !itemTitle.isEmpty()) {
                            audioIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE",
                                    itemTitle);
                        }
                        Intent loadIntent =
                                Radio97142_PlaylistManager.createLoadIntent(this,
                                "Radio97142_playlist.json");
                        PendingIntent playlistIntent = PendingIntent
                                .getService(this, IdGenerator.next(),
                                        loadIntent, 0);
                        audioIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
                                playlistIntent);
                        PendingIntent intent = PendingIntent.getService(this,
                                pendingId, audioIntent, 0);
                        // Only a non-null PendingIntent starts the download; a null one shows the
                        // service error toast.
                        if (intent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        itemToDownload.uri, false, true,
                                        intent);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI",
                                        itemToDownload.uri);
                                cacheIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT",
                                        intent);
                                startService(cacheIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem itemToCancel = playlist.getItem(menuItemId);
                    if (itemToCancel != null) {
                        audioCacheService.cancelDownload(
                                itemToCancel.uri);
                    }
                }
                break;

            // Deletes the row's cached file, through the bound service if there is one or by
            // starting AudioCacheService with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem itemToDelete = playlist.getItem(menuItemId);
                    if (itemToDelete != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(itemToDelete.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.galravik.usaclassicrockradio.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI",
                                    itemToDelete.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                // If we didn't handle the menu selection here, allow
                // the parent to handle it.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters: the control stub is inflated before the buttons are looked up, saved state is
     * read before the auto-play flags, and the playlist is created or requested last.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the toolbar title
        setToolbarTitle(R.string.Radio97142_activity_title);
        // Inflate the music control content layout inside the
        // container
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The -1 inflated id keeps whatever root id radio_controls declares instead of
            // overriding it; a failed inflate hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            // Clear the inflated id
            stub.setInflatedId(-1);
            // Inflate the layout
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Find the control buttons in the inflated layout
        if (playButton == null) {
            // Each button is found once and gets this activity as its click listener; a missing
            // button is skipped.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list never resizes because of its content, so adapter changes can skip a full layout
        // pass.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = StationNames.getStationId(this);
        }
        // True when a track-info dialog was open or a fetch was pending before recreation; it
        // forces the playlist file to be reloaded with no age allowance.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore track titleView
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restore refresh action
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            // These flags and the status text come back only from a saved bundle; a fresh launch
            // keeps their defaults.
            refreshNeeded = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        // Check for a track to automatically play when activity starts
        Intent intent = getIntent();
        // The explicit AutoPlayTrack is read only on a fresh launch, so rotating does not replay
        // the requested track.
        boolean fromNotification = false;
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only if the activity was not restored and was not
        // started from a notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // Set the current playlist.
        if (!Radio97142_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, the playlist is either built at once from resource arrays
            // or, if expandable, loaded from the saved file.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97142_track_types,
                    R.array.Radio97142_track_files);
            // Fixed playlist: built synchronously with the class name as its id and shown through
            // refreshList, which auto-plays only if the service is already bound; otherwise
            // onServiceConnected does it.
            if (!playlistExpandable) {
                // Create the playlist
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Radio97142/radio_playlist_468308_504518_97142";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Radio97142_track_files,
                        R.array.Radio97142_track_titles,
                        R.array.Radio97142_track_descriptions,
                        R.array.Radio97142_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, so each instance of this activity builds a list with
                // the same id.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
            else {
                // Example: a normal launch passes DateUtils.DAY_IN_MILLIS as the maximum file age,
                // while a launch that restores a track-info dialog passes 0.
                refreshNeeded = true;
                // Set maxAge to 0 if a track info dialog is active.
                loadPlaylistFile((!showingTrackInfo && !gettingTrackInfo)
                        ? android.text.format.DateUtils.DAY_IN_MILLIS : 0);
            }
        }
        else {
            // With the manager already busy only the expandable flag is worked out, and only on a
            // fresh launch; a running expansion shows the refresh spinner, and the result arrives
            // by broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97142_track_types,
                        R.array.Radio97142_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio97142_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume should be adjusted using the volume control keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the banner ad
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        // Get the current rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, in which case rotation stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }
        // Always apply the toolbar color
        applyToolbarColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track-info sheet, whose inflated view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState; 3 is the progress dialog shown
     * while a fetch runs.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            final DialogInterface dialogInterface,
                            final int whichButton) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not reopened
                        // after the next rotation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                        .create();
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and drops the dialog, so a late
                // result does not open dialog 2 and the next fetch gets a fresh dialog.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When kept, the share action is always shown in the toolbar with its own icon.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; if a spinner was requested before
        // the menu existed, it is shown now that the item can be found.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // Nulling the reference lets showRefreshAction fall back to setting the deferred flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the banner again once the base class allows delayed ad loading.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load ad now that it is okay to be delayed
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels a running fetch and drops the service reference, so late callbacks find no task,
     * item or service.
     */
    @Override
    public void onDestroy() {
        // Release the reference to the task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // The shuffle entries leave processed false, so the item is also passed to super after
            // the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat entries count as handled only when a playlist exists; without one nothing
            // changes and super gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            // The list position is saved first, because the expanded playlist replaces the adapter
            // contents and refreshList restores that position.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            // Stop is sent only to a connected service, but the item is reported as handled either
            // way.
            case R.id.stop:
                // Start the audio service and tell it to stop
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            // Shares what is playing: the service's now-playing text when it has a track,
            // otherwise the playlist's current row, with the station name as the last fallback.
            case R.id.share:
                // Share the currently playing track
                String listeningTo = "";
                String url = "";
                if (audioService != null && audioService.hasTrack()) {
                    listeningTo = audioService.getNowPlayingText();
                    // An empty text, or the service's no_track placeholder, counts as nothing
                    // playing, so the station name is shared instead.
                    if (listeningTo == null || listeningTo.length() == 0
                            || listeningTo.equals(getString(R.string.no_track))) {
                        listeningTo = "";
                    }
                    else {
                        listeningTo = getString(R.string.listening_to,
                                listeningTo);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        url = audioItem.uri;
                    }
                }
                else { // Service is not playing
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    else {
                        url = "";
                    }
                }
                // The url is appended after a space. Example: text from listening_to and "Song"
                // plus a shareable stream uri gives that text, a space, then the uri.
                if (url.length() > 0) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += url;
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            StationNames.getName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                processed = true;
                break;
        }
        // Items not marked processed, including both shuffle entries, also go to the base class.
        return processed || super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Save the list position
        saveListState();
        // retainingInstance is set by onRetainCustomNonConfigurationInstance and cleared here.
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs before they show: for 2 it copies the trackInfo* fields into the
     * views, and for 3 it starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleView;
        switch (id) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is true and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                titleView = (TextView)trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView
                        .findViewById(R.id.artist_text);
                // Each section follows one pattern: heading, divider and text are shown together
                // when the field has text and hidden together when it is empty, so no orphan
                // heading remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLineView = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLineView = trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling before layout would have no height to move in.
                        final ScrollView scrollView = (ScrollView)trackInfoView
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
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            // Starts a fetch for pendingItem, choosing a task by item kind: a stream-page task for
            // live streams, an asset task for bundled files, and a plain stream task for
            // everything else.
            case 3:
                final AudioItem item = pendingItem;
                // Without an item the Radio97142$18 runnable is posted and no fetch starts.
                if (item == null) {
                    // Nothing to get track info for, so close the progress dialog and say so
                    if (handler != null) {
                        handler.post(new Radio97142$18(this));
                    }
                    return;
                }
                if (item.type.isLiveStream()) {
                    // Check whether we need to even download the page
                    if (!isNewBadHtml(item.uri)) {
                        // A live stream whose uri isn't new by isNewBadHtml skips the download and
                        // shows the row details with empty stream info.
                        showTrackInfo(item, TrackInfo.empty());
                        return;
                    }
                    // Keep the reference to the item we are getting
                    // track info for
                    pendingItem = item;
                    StreamInfoTask2.AudioFocusListener streamListener =
                            new Radio97142$15(this, item);
                    // The task is stored before execute so the dialog's cancel listener can cancel
                    // it.
                    StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[] {item.uri});
                    return;
                }
                // Keep the reference to the item we are getting
                // track info for
                pendingItem = item;
                MetadataCallback listener = new Radio97142$16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // Asset paths are relative to the playlist folder. Example: folder
                        // "Radio97142" and uri "a.mp3" open "Radio97142/a.mp3"; an empty or
                        // missing folder uses the uri as is.
                        String folder = playlist != null ? playlist.folder : null;
                        String audioUri = folder != null && !"".equals(folder)
                                ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(audioUri)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio97142$17(this, item));
                        }
                        return;
                    }
                }
                // Remaining items are fetched by uri with StreamInfoTask, reporting to the same
                // callback as the asset task.
                StreamInfoTask htmlTask = new StreamInfoTask(listener);
                trackInfoTask = htmlTask;
                htmlTask.execute(new String[] {item.uri});
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ringtone requests; on a grant the track stored in pendingTrackIndex is
     * set as the matching sound, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared for every code, including those passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for an expandable playlist: an EXPANDED status from the manager starts another
     * expansion, and SAVED reloads the saved file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus result = Radio97142_PlaylistManager.getStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (result == PlaylistStatus.SAVED) {
                // Load the playlist again
                loadPlaylistFile(android.text.format.DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the base class builds its retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here must match the key onCreate reads back; the scroll offset is taken
     * from the live view only while the dialog shows, and otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a fetch is under way, and its presence is what
        // onCreate treats as a fetch in progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean(
                "StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connect to the playback service
        // Set player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds to AudioService with the START action and player type 3, unless a bind is done or
        // already in progress; the connection callback then syncs the UI and auto-play.
        if (serviceBound == false && serviceBinding == false) {
            // Not yet bound to the service, so bind now
            serviceBinding = true;
            // Create an intent used for binding
            Intent intent = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
            // Bind to the service
            bindService(intent, playbackConnection, 1);
        }
        if (!cacheBound) {
            // The result of bindService is stored, so a failed bind leaves cacheBound false and is
            // tried again on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register for AudioServiceReceiver broadcasts
        if (audioReceiver == null) {
            // Each receiver is registered once per start and unregistered in onStop; the null
            // checks stop a second registration.
            IntentFilter intentFilter = new IntentFilter(
                    "com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver,
                        intentFilter);
            }
        }
        // Register for SetRingtoneReceiver broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }
        //Register for playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.galravik.usaclassicrockradio.Radio97142.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.galravik.usaclassicrockradio.Radio97142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.galravik.usaclassicrockradio.Radio97142.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.galravik.usaclassicrockradio.Radio97142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.galravik.usaclassicrockradio.Radio97142.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        intentFilter);
            }
        }
        // Redraws the controls from the service state if it is already connected; on a first start
        // it is not yet, so this does nothing.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist unless it is already being saved or expanded
        if (playlistExpandable && !Radio97142_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is saved on stop unless the manager is already saving or
            // expanding it.
            savePlaylistFile();
        }
        // The sync task is cancelled first, so it stops reading services that are about to be
        // unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the playback service
        if (serviceBound) {
            // Unbinding resets both flags, so the next onStart binds again; a bind still waiting
            // to connect is not unbound here.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregister broadcast receivers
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
        // Cached views are dropped, so after restart the lookups run again, and syncPlaybackUi
        // sets the title because trackTitleView is null.
        trackTitleView = null;
        progressBar = null;
        // Collapses a running spinner; startProgressWhenReady is cleared too, so it is not shown
        // again by itself.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the audio service's local broadcasts and ignores all of them unless the service is
     * playing this activity's playlist, so another station's events never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent
                        .getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws on any other
                // string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
                switch (state) {
                    // Paused shows play and makes the time blink; Playing resyncs, which posts the
                    // progress poller again, and stops the blink with the time left visible.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing shows the new title and a pause button, and resets progress and
                    // time to zero before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and time and shows play; the title is blanked unless
                    // it already reads no_track.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can mark the current
                // track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the seek position, defaulting to 0, which moves the bar
                // when it exists and always updates the time text.
                if (progressBar != null) {
                    int position = intent.getIntExtra(
                            "com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra(
                            "com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; a new text while stopped is blanked
                // unless the title already shows no_track, so a stopped player does not reappear
                // as playing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a broadcast without a message leaves the title
                // as it is.
                String message = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * The time view is found lazily and cached; without it the text is dropped.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A colour of -1 asks for the toolbar theme's text colour; if that theme attribute does not
     * resolve, the previous iconColor stays, and iconTint is then taken from the theme's accent.
     */
    private void applyToolbarColors(int iconColor) {
        // If no icon color is given, take it from the toolbar theme.
        if (iconColor == -1) {
            int iconAttrs = ThemeAttrs.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (iconAttrs != 0) {
                iconColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, iconAttrs));
                this.iconColor = iconColor;
            }
        }
        else {
            this.iconColor = iconColor;
        }
        iconTint = this.iconColor;
        int iconAttrs = ThemeAttrs.resolveAttr(this,
                R.attr.toolbar_theme);
        if (iconAttrs != 0) {
            iconTint = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, iconAttrs), this.iconColor);
        }
        // Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape but paints it
        // entirely in iconColor; the title and time text get the same colour.
        ImageView playImg = (ImageView)findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImg = (ImageView)findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        ImageView stopImg = (ImageView)findViewById(R.id.stop);
        if (stopImg != null) {
            stopImg.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Turns Radio97142_PlaylistManager broadcasts into playlist updates: loaded and expanded lists
     * replace the field, a failed load starts an expansion, and an expansion error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces the activity's list with the saved repeat and the current
            // shuffle mode. It is then saved again. It is handed to the service if the service had
            // no playlist or the old one.
            if ("com.galravik.usaclassicrockradio.Radio97142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before `playlist` is replaced, so it compares the service with the old
                // list: true when the service has no playlist or held the one this activity was
                // showing.
                boolean wasPlayingMe = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat comes from the stored REPEAT_MODE, or OFF when nothing is stored; shuffle
                // comes from getShuffleMode.
                SharedPreferences prefs = getAudioPrefs();
                String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = savedRepeat != null
                        ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Load the playlist
                Playlist resultPlaylist = Radio97142_PlaylistManager.getLoadedPlaylist();
                if (resultPlaylist != null) {
                    // Only a non-null loaded playlist replaces the current one; otherwise the
                    // broadcast changes nothing.
                    playlist = resultPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter is refreshed, so refreshList's
                    // auto-play check sees the new list in the service.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Save the new playlist
                    savePlaylistFile();
                    // Saved again right after loading; then, if the service was on the old list,
                    // it is handed the new one directly.
                    if (wasPlayingMe) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.galravik.usaclassicrockradio.Radio97142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If load failed, expand the playlist
                expandPlaylist();
            }
            else if ("com.galravik.usaclassicrockradio.Radio97142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that nothing is saved here, because the expand
                // request asked the manager to save afterwards, and the spinner is hidden even
                // when no playlist came back.
                boolean wasPlayingMe = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                SharedPreferences prefs = getAudioPrefs();
                String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = savedRepeat != null
                        ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist resultPlaylist = Radio97142_PlaylistManager.getLoadedPlaylist();
                if (resultPlaylist != null) {
                    playlist = resultPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (wasPlayingMe) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.galravik.usaclassicrockradio.Radio97142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing for now
            }
            else if ("com.galravik.usaclassicrockradio.Radio97142.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus, because valueOf throws on anything
                // else; only ERROR_EXPANDING gets handling, which hides the spinner.
                String statusString = intent
                        .getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Order of precedence: the stored PLAYLIST_MODE, then the activity's playlist, then the
     * service, then SEQUENTIAL; the stored string must be an enum name, because valueOf throws
     * otherwise.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * statusText is updated even when the title view cannot be found, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Empty or null messages show nothing.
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

    // Hands a freshly loaded playlist to the service, keeping the service's
    // current track selected when it belongs to the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist the new list is simply installed; otherwise the current track
        // is carried over when possible and the service's playback state is copied into the new
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers set `playlist` to newPlaylist before calling, so this compares the
                // service list with the new one; a service list that is neither matching nor the
                // same playlist is left untouched, and the method returns without installing
                // anything.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is looked up in the new list by item and then by
                    // uri. Example: a track that moved from index 5 to 7 is found at 7 by indexOf.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A lookup that failed (-1) leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // The service holds the new list as the same object the activity shows, so later index
            // changes on either side are shared.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a connected cache service or with an empty name; otherwise true only if the
     * file is present in the service's cache directory.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Final step of setting a sound: external storage must be mounted, the index must be valid,
     * live streams are refused, and a plain ringtone needs telephony. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only TYPE_RINGTONE needs phone hardware; notification and alarm sounds can
                    // still be set on a device without it.
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts; any other value throws
     * IllegalArgumentException.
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * Selects the row first, so the adapter highlights it, then plays only if the adapter has an
     * item at that index and the service is connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
            // The service gets this playlist with auto-play off before the play intent, so the
            // index refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes syncPlaybackUi write the new now-playing text,
            // since it sets the title only when no view is cached.
            trackTitleView = null;
            // If the service is not bound, the same play intent is also used to bind, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, 1);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * Always gives "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a base playlist from the path and current shuffle mode, gives it to the manager as
     * its loaded playlist, then asks the manager to expand the track arrays and save the result;
     * PLAYLIST_EXPANDED brings it back, and the spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.galravik.usaclassicrockradio.Radio97142.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio97142_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97142/radio_playlist_468308_504518_97142";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio97142_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97142_track_files);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97142_track_titles);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97142_track_descriptions);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97142_track_types);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio97142_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll, and then runs any deferred auto-play once a service exists.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio97142));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit track wins over the default start at 0. Playback starts only if the
            // service is stopped, or paused on a different playlist; a service playing something
            // keeps playing.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With nothing pending this returns without touching the flags.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached only when both playlist and service exist, so auto-play happens at most
            // once; without a service the flags are left for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * A shared preferences file that stores the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", 0);
    }

    /**
     * The scroll position comes from this activity's own preferences, defaulting to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible, such as
            // during a fling.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // Playback state and current track are stored next to the scroll position.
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
     * True only when the service is connected and holds a playlist that isSamePlaylist reports as
     * this one; most playback UI and broadcasts are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 apps need no special grant to write system settings, so the first ringtone step
     * is skipped there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as available; only a device that reports PHONE_TYPE_NONE
     * blocks ringtones.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets the flag that
     * onCreateOptionsMenu checks to show it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // Show the progress once the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a spinner requested before the menu existed will not
     * appear.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the title, time and buttons from the service, but only when it is on this activity's
     * playlist, and posts the poller while it is playing.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when no view is cached yet, which is why playTrack and
                // onStop clear trackTitleView.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The current playlist is given to the manager as its loaded playlist before the SAVE request,
     * then written to the same JSON file that loadPlaylistFile reads.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.galravik.usaclassicrockradio.Radio97142.PlaylistManager.action.SAVE",
                null, this, Radio97142_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio97142_playlist.json");
        Radio97142_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles AudioCacheService entries for every row with the files on disk and with the audio
     * service's playback, off the UI thread; it returns true when any entry changed, so
     * onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Set by cacheConnection before execute; the task reads the activity's fields directly.
         */
        Radio97142 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean neededRefresh = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read the storage and network state once
                boolean existenceSensitive = NetworkState.isCacheEnabled();
                // Both network checks are read once per pass; when caching is off, no cached file
                // counts as existing, so kept entries lose keep and downloaded ones drop to NONE.
                boolean readyToDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Sync CacheService with AudioService
                    boolean isServicePlaylist =
                            activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // The service's current item counts only when the service plays this list;
                    // AudioItem.empty() stands in otherwise.
                    AudioItem auItem = isServicePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isAudioItem = audioItem.isSameAs(auItem);

                        // Entry rules: a kept entry whose file is gone loses keep; a non-kept
                        // downloaded entry gains keep if its file exists or is reset to NONE if
                        // not. `decider` is the state read before these updates.
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(uri);
                            if (item.keep) {
                                if (!(existenceSensitive && activity.cachedFileExists(item.fileName))) {
                                    activity.audioCacheService.setItemKeep(uri, false);
                                    neededRefresh = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // Example: an entry marked DOWNLOADED whose file was deleted
                                // becomes NONE and triggers a redraw.
                                if (existenceSensitive && activity.cachedFileExists(item.fileName)) {
                                    activity.audioCacheService.setItemKeep(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                neededRefresh = true;
                            }
                            CacheItem.CacheState decider = item.state;
                            // See if we can cache any queued items
                            if (readyToDownload && decider == CacheItem.CacheState.QUEUED) {
                                // Queued entries are downloaded once downloads are allowed, but
                                // only for downloadable, non-stream rows.
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(
                                            audioItem.uri);
                                }
                            }
                            // Reset playing/streaming items that the service
                            // isn't playing to stopped.
                            else if ((decider == CacheItem.CacheState.PLAYING
                                    || decider == CacheItem.CacheState.STREAMING)
                                    && (!isServicePlaylist || !isAudioItem)) {
                                // An entry left as PLAYING or STREAMING for a track the service
                                // isn't on is set back to STOPPED.
                                activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                neededRefresh = true;
                            }
                        }
                        // See if we need to update status to match the service state
                        if (isServicePlaylist && isAudioItem) {
                            // The service's current row is marked STREAMING or PLAYING while audio
                            // runs and PAUSED when paused; a stopped service changes nothing here.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                neededRefresh = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                neededRefresh = true;
                            }
                        }
                    }
                }
                else {
                    // Without a connected audio service only the keep and downloaded rules run; no
                    // play states are touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(uri);
                            // A kept entry whose file still exists needs nothing, so the loop
                            // moves on without asking for a redraw.
                            if (item.keep) {
                                // If the file is still there, we have nothing more to do here
                                if (existenceSensitive && activity.cachedFileExists(item.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemKeep(uri, false);
                            }
                            else {
                                // Entries that are neither kept nor downloaded are left alone.
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (existenceSensitive && activity.cachedFileExists(item.fileName)) {
                                    activity.audioCacheService.setItemKeep(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            // Any other entry handled above has been changed, so the list needs a
                            // redraw.
                            neededRefresh = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return neededRefresh;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(final Boolean neededRefresh) {
            // A cancelled task or an unchanged cache skips the redraw.
            if (isCancelled() || !neededRefresh) {
                return;
            }
            // The recycler is checked because the activity may have gone since the task started.
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
