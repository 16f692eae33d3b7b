/*
 * Shows one radio station's playlist, lets the user play tracks in it through a bound
 * AudioService, and keeps the cache state of its tracks in step through a bound AudioCacheService.
 * Loading, expanding and saving the playlist are sent as intents to Radio98302_PlaylistManager,
 * and its answers come back as local broadcasts to PlaylistManagerReceiver, which installs the
 * playlist, hands it to the player and refreshes the list. Player events arrive as local
 * broadcasts to AudioServiceReceiver, which updates the title, time text, seek bar, play/pause
 * buttons and blink timer. onStart sets up both bindings and all three receivers and onStop tears
 * them down, so anything that depends on them works only between those two calls. Context menu and
 * options menu actions cover sound settings with permission prompts, sharing, cache actions and a
 * track info dialog that is filled from a background fetch.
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
import android.widget.AdapterView;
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
 * Acts as the click listener for the transport buttons, and as the item click and context menu
 * listener that PlaylistAdapter calls for each row.
 */
public class Radio98302 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one checker; it is read only in
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Stays -1 until onCreate looks it up through StationNames; the share actions use the station
     * name as fallback text when no track text can be built.
     */
    int stationId = -1;
    private LocalBroadcastManager localBroadcast;
    private int toolbarColor;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean cacheBound;
    private CacheLoader cacheLoader;
    private AudioCacheService cacheService;
    /**
     * A new task is created on each cache service connection, and onStop cancels it and clears
     * this field.
     */
    private Radio98302.CacheSyncTask cacheSyncTask;
    /**
     * Holds the context menu group (1 ringtone, 2 notification, 3 alarm) of a sound request that
     * waits for a permission or write-settings answer; -1 means nothing is pending. The same value
     * is used as the permission request code.
     */
    private int pendingType = -1;
    /**
     * Track index that goes with pendingType. Both are reset to -1 when the request is carried
     * out, declined or cancelled.
     */
    private int pendingTrack = -1;
    private TextView timeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting value only; applyToolbarColor replaces it with the theme or swatch text color, and
     * that color tints the controls.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Set in onServiceConnected and cleared in onStop or on disconnect; it tells playTrack and
     * onStart whether a new bind is needed.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested so a second onStart doesn't bind again before the first
     * connection arrives; onStop resets it.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * These flags control which context menu entries are added and whether the matching
     * onContextItemSelected branches act.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    protected LinearLayoutManager layoutManager;
    /**
     * Records that the refresh spinner was asked for before the options menu created refreshItem,
     * so onCreateOptionsMenu can show it later. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item. onCreate sets it from whether the
     * playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * The activity's own playlist. When the service already holds an equal playlist,
     * onServiceConnected swaps in the service's instance so the current index and state match what
     * is playing.
     */
    private Playlist playlist;
    /**
     * True while the track info dialog (id 2) should be showing. Pressing OK or cancelling clears
     * it, and onCreate reads the saved value to decide the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Text for the sections of the track info dialog. showTrackInfo fills these, onPrepareDialog
     * shows them, and they are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is showing. It is saved as
     * "GettingTrackInfo" so a recreated activity can restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo clears it.
     */
    TrackInfoTask infoTask;
    // Stream URL that is not queried again for metadata.
    volatile String lastBadHtml;
    /**
     * True when the playlist is loaded and expanded through the manager service instead of being
     * built in place from resources; onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that didn't come from a notification. It is used up by the first
     * refreshList or service connection that finds both a playlist and a player.
     */
    private boolean autoPlay;
    /**
     * Set when a configuration instance is being retained and cleared in each onPause.
     */
    private boolean retainingConfig;
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity;
     * background fetch callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launch intent extra "AutoPlayTrack"; -1 means none. It takes priority
     * over autoPlay and is cleared once it has been handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation at creation.
     */
    private int lastRotation = -1;
    /**
     * Text in track title control.
     */
    private String statusText;
    /**
     * Inflated in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to reach
     * the dialog's fields and scroll view.
     */
    private View trackInfoView;
    /**
     * Visibility for the next blink tick; each tick flips it.
     */
    private boolean blinkOn = false;
    protected RecyclerView recyclerView;
    /**
     * Scroll offset of the track info dialog, taken from the live view on save and applied again
     * when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * Set only when the options menu keeps the refresh item; while it is null, showRefreshAction
     * defers through progressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Bound service interface.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null checks below cover a null
            // result from it.
            ServiceBinder binder = (ServiceBinder) service;
            Radio98302.this.audioService = (AudioService) binder.serviceRef.get();
            Radio98302.this.serviceBound = true;

            // Refreshes the title, time and buttons, but only when the service is playing this
            // activity's playlist.
            updateNowPlaying();

            // When this playlist is paused in the player, the blink timer restarts so the time
            // keeps flashing after a reconnect.
            if (Radio98302.this.audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // There are three cases. If the service has no playlist, it gets this one without
                // autoplay. If it holds the same playlist, that instance is adopted here and given
                // to the adapter. If it plays some other playlist, it is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(Radio98302.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (Radio98302.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Radio98302.this.playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) Radio98302.this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit autoplay track wins over plain autoPlay. Both flags are cleared here
                // so a later reconnect does not start playback again.
                // Only start playback if the player is stopped or paused on another playlist.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: if the service is paused on another station's playlist, mayAutoPlay is
                // true and the requested track starts. If it is paused on this same playlist,
                // nothing starts, so the paused track can still be resumed.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here; audioService keeps its last reference and
            // serviceBinding is left as it is.
            Radio98302.this.serviceBound = false;
        }
    };
    /**
     * Binding for the audio cache service. On every connect the cache file names are set again,
     * before the cache service is used, and the cache sync pass starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // These two calls run before the sync task starts, so the task sees the cache service
            // with its current file already set.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio98302_cache.dat");
            // A new task runs on each connection; radio must be set before execute because
            // doInBackground reads every field through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio98302.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Only the loader and the flag are dropped here; cacheService keeps its last
            // reference.
            cacheLoader = null;
        }
    };
    /**
     * Each tick flips the time text between visible and invisible. It starts when this playlist is
     * paused, and each Preparing, Stopped or Playing state stops it and leaves the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Reschedules itself every 1000 ms while the service reports playing, so the loop ends on the
     * first tick after playback stops. It posts through the seek bar when there is one, otherwise
     * through the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means there is none: the time shows "0:00", and the seek
                    // bar still receives -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)", and a shareable uri is added after a space. An item without a title
     * gives just its uri. The result is always passed through the listening_to string, even when
     * it is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String np = "";

        if (item == null) {
            np = "";
        } else {
            String track = item.title;

            if (track != null && track.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    track += " (";

                    if (haveAlbum) {
                        track += album;

                        if (haveArtist) {
                            track += ", " + artist;
                        }

                        if (haveYear) {
                            track += ", " + year;
                        }
                    } else if (haveArtist) {
                        track += artist;

                        if (haveYear) {
                            track += ", " + year;
                        }
                    } else if (haveYear) {
                        track += year;
                    }

                    track += ")";
                }

                if (item.hasShareableUri()) {
                    if (track.length() > 0) {
                        track += " ";
                    }

                    track += item.uri;
                }

                np = track;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    np = item.uri;
                }
            }
        }

        np = getString(R.string.listening_to, np);
        return np;
    }

    /**
     * type is a context menu group (1, 2 or 3), not a RingtoneManager constant. It is stored in
     * pendingType first so that both the rationale dialog and onRequestPermissionsResult can use
     * it.
     */
    private void setSoundWithPermission(int type, int track) {
        pendingType = type;
        pendingTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingType still equals type here, so the request code
                                        // lets onRequestPermissionsResult pick the right sound
                                        // kind.
                                        ActivityCompat.requestPermissions(Radio98302.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    }
                                    default: {
                                        // Answering no drops the pending request so a later
                                        // onActivityResult can't replay it.
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // No rationale needed: ask directly, using the group number as request code,
                // matching cases 1 to 3 in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With permission already granted, the group is mapped to its RingtoneManager type
            // here, because setSound and getSoundTypeName expect those constants.
            switch (type) {
                case 1: {
                    setSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAgeMillis as an extra.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second one
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98302.PlaylistManager.action.LOAD", null, this, Radio98302_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98302_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Can be called from a fetch callback off the UI thread. The task fields are cleared right
     * away, and the dialog work is posted to the handler, which removes progress dialog 3 and then
     * shows dialog 2.
     */
    void showTrackInfo(final AudioItem pendingItem, final TrackInfo trackInfo) {
        infoTask = null;
        this.pendingItem = null;

        final Handler handler = this.handler;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            String newLine = System.getProperty("line.separator");
                            String status;
                            // A null result and the TrackInfo.empty() instance (compared by
                            // reference) both give the bare item title with an empty status, so
                            // the status section stays hidden.
                            if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                                trackInfoTitle = pendingItem.title;
                                status = "";
                            } else {
                                // When there is a song title, the dialog title becomes the item
                                // title, a blank line, then the song, e.g. "Station\n\nSong".
                                trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ? pendingItem.title + newLine + newLine + trackInfo.getSongTitle() : pendingItem.title);
                                // Broadcast status (online or offline), listener counts and bitrate.
                                status = (getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + newLine
                                        + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                        + newLine
                                        + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                        + newLine
                                        + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                        + newLine
                                        + getString(R.string.metadata_bitrate, trackInfo.bitrate)
                                );
                            }
                            trackInfoShoutcast = status;
                            // Artist, album and year are cleared, so onPrepareDialog hides those
                            // three sections for info shown through here.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = pendingItem.description;

                            // Reset so a newly shown dialog opens at the top instead of at an old
                            // saved offset.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);

                            isNewHtml(pendingItem.uri);
                        }
                    });
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item;

            item = playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone; hasPhoneService counts a missing
            // TelephonyManager as having one.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int i) {
        if (i < 0) {
            return;
        }

        playTrack(i);

        String evt;
        evt = getEventPrefix() + getActivityTitleForAnalytics();
    }

    private void setTrackTitle(String text) {
        // Stored so that onSaveInstanceState can keep the shown text and the Stopped handling can
        // compare against it.
        statusText = text;

        if (titleView == null) {
            // The view is looked up again after playTrack or onStop has cleared the cached
            // reference.
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Sets the repeat mode in the player, in the local playlist and in the preferences. The saved
     * enum name is read back with valueOf when a playlist is loaded or expanded. A toast appears
     * only for a non-empty message; the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        final AudioService audioService = this.audioService;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        final Playlist playlist = this.playlist;

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences preferences = getPlayerPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the local playlist and the player's playlist (these may be the same object) and
     * saves the enum name under PLAYLIST_MODE, which getPlaybackOrder reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        final Playlist playlist = this.playlist;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        final AudioService audioService = this.audioService;
        final Playlist playlist2 = audioService != null ? audioService.getPlaylist() : null;

        if (playlist2 != null) {
            playlist2.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getPlayerPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Yes and No share one listener, which tells them apart by the which argument; dismissing
     * through back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button only when the player is playing this activity's playlist; in every
     * other case the play button is shown and pause is hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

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

    /**
     * True only when the cache service is bound and a file of that non-empty name exists in its
     * cache directory.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * A null lastBadHtml makes any non-null uri count as new. onPrepareDialog uses this to choose
     * between fetching stream info and showing empty info.
     */
    private boolean isNewHtml(final String currentHtml) {
        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    /**
     * Opens the system screen for changing system settings for this package, with request code 50.
     * onActivityResult then resumes from pendingType and pendingTrack or drops them.
     */
    private void requestWriteSettings(int type, int track) {
        pendingType = type;
        pendingTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the player. If the service already holds a different playlist, it is
     * replaced only when that playlist is the same as newPlaylist; otherwise this returns and
     * leaves it alone. With no service playlist, newPlaylist is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the track that the service is playing selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied over so the new playlist shows the same
                // playing or paused state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so a quick series of messages replaces the shown text instead of queueing
     * several toasts.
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
     * -1 means no color was given, and the text color is taken from the toolbar theme; if that
     * attribute can't be resolved, textColor keeps its old value. The accent color falls back to
     * textColor. The result tints the play, pause and stop icons and colors the title and time
     * text.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        ImageView imageView;
        TextView v2;
        int theme;

        if (toolbarTextColor == -1) {
            // Take the text color from the toolbar theme.
            theme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

            if (theme != 0) {
                toolbarTextColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, theme));
                textColor = toolbarTextColor;
            }
        } else {
            textColor = toolbarTextColor;
        }

        accentColor = textColor;
        theme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

        if (theme != 0) {
            accentColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, theme), textColor);
        }

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        v2 = (TextView) findViewById(R.id.track_title);
        if (v2 != null) {
            v2.setTextColor(textColor);
        }

        v2 = (TextView) findViewById(R.id.time_current);
        if (v2 != null) {
            v2.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * type here is a RingtoneManager constant. The checks run in order: storage mounted, playlist
     * present, a valid item, not a live stream, and a phone for ringtones. Each failure shows its
     * own toast, and success starts SetRingtoneService.
     */
    private void setSound(int track, int type) {
        if (isStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
     * Selects trackNo in the local playlist, takes the item from the adapter, hands the playlist
     * to the player and starts its play action. Nothing is sent when the adapter has no item there
     * or the service isn't bound. recyclerView must already exist, which onCreate ensures.
     */
    private void playTrack(int trackNo) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNo);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackNo);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio98302.this, audioService.getClass());
                intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", trackNo);

                startService(intent);

                // Clearing the cached view makes updateNowPlaying set the title again, because it
                // only writes the title when titleView is null.
                titleView = null;

                // If the connection was lost, the same play intent is used to bind again, and
                // onServiceConnected then refreshes the screen.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws for anything else, so callers must
     * convert menu groups first.
     */
    private String getSoundTypeName(int type) {
        final int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        String text = getString(id);
        return text;
    }

    /**
     * Evaluates to "radio_event"; the activity title is appended to it for event names.
     */
    private static String getEventPrefix() {
        String eventPrefix = "Radio".toLowerCase() + "_event";
        return eventPrefix;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds a playlist for the asset path and makes it the manager's current playlist, then sends
     * the resource array ids to expand from. The manager saves the result and answers with
     * PLAYLIST_EXPANDED or ERROR, and the refresh spinner stays on until one of those arrives.
     */
    private void expandPlaylist() {
        // Send off a request to load and expand the playlist
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98302.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio98302_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio98302/radio_playlist_468308_504518_98302";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The shuffle order comes from the saved preference first, so a refresh keeps the user's
        // choice.
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();

        Radio98302_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio98302_track_files);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio98302_track_titles);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio98302_track_descriptions);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio98302_track_types);

        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98302_playlist.json");

        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise gives it the current playlist, then restores
     * the scroll position. Pending autoplay runs here only if the service is already bound;
     * otherwise the flags stay set for onServiceConnected.
     */
    private void refreshList() {
        final RecyclerView recyclerView = this.recyclerView;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio98302));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playerPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as on service connect: start only when the player is stopped, or
                // paused on a different playlist, so a paused track of this playlist isn't
                // replaced.
                if (audioService.isStopped() || (audioService.isPaused() && !playerPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlay) {
                boolean playerPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            // Reached after either branch, so autoplay runs at most once per launch.
            autoPlay = false;
        }
    }

    /**
     * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE across launches.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first. Without one, the order falls back to the local playlist,
     * then the player, then SEQUENTIAL. An unknown saved name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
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

    /**
     * Reads the row index saved by saveListPosition from the activity's own preferences; with none
     * saved, the list goes to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, along with the
     * playlist's state name and current index. Called from onPause and before a refresh.
     */
    private void saveListPosition() {
        final LinearLayoutManager layoutManager = this.layoutManager;

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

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
     * Most UI updates are gated on this, so events about another station's playlist don't change
     * this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate system-settings permission, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        int SDK_INT = Build.VERSION.SDK_INT;
        return SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu doesn't exist yet, only the flag is set, and onCreateOptionsMenu calls back here
     * once refreshItem exists.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag even when there is no menu item, so a later menu creation doesn't
     * show a stale spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED install the manager's current playlist,
     * NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.usaclassicrockradio.Radio98302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playerPlaylist = true;

                // Worked out before playlist is replaced. With no service it is false. With a
                // service that has no playlist, or the same playlist as the old local one, it is
                // true, and the new playlist is handed over again below.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playerPlaylist = false;
                }

                String savedRepeat = getPlayerPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                final Playlist currentPlaylist = Radio98302_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    // A loaded playlist starts with the saved repeat mode (off if none) and the
                    // current shuffle order, whatever was saved with it.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylistToFile();

                    // audioService can't be null here, because playerPlaylist is false whenever
                    // the service is missing.
                    if (playerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // When the loaded playlist is the one paused in the player, the blink timer
                    // restarts, as on service connect.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.galravik.usaclassicrockradio.Radio98302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources; the answer comes back
                // as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.galravik.usaclassicrockradio.Radio98302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerPlaylist = true;

                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playerPlaylist = false;
                }

                String savedRepeat = getPlayerPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                final Playlist currentPlaylist = Radio98302_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Unlike the LOADED branch, this doesn't save; the manager was asked to save
                    // after expanding.
                    refreshList();

                    if (playerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the spinner even when the manager had no current playlist to give.
                hideRefreshAction();
            } else if ("com.galravik.usaclassicrockradio.Radio98302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.usaclassicrockradio.Radio98302.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws for a status name that the enum doesn't have.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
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
     * Reacts to player broadcasts, but returns at once unless the player holds this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);
                // The state extra has to be an exact enum name, because valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Preparing: {
                        // Preparing resets the time and seek bar and already shows the pause
                        // button, so the controls react before audio starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            // This is the only place where the seekBar field is filled; onStop
                            // clears it again.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is cleared on stop unless it shows the no_track text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;
                    }

                    case Playing: {
                        updateNowPlaying();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }

                    default:
                        break;
                }

                // After any state change the whole list is redrawn against the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position updates the seek bar when it exists and the time text in
                    // either case.
                    int seekPos = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. While the player is stopped, other
                // text is replaced by an empty title unless no_track is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Runs off the UI thread and checks the cache record of every playlist item against the file
     * on disk, the network settings and the player's state. It returns whether any record changed,
     * and onPostExecute then redraws the list. It reads all state through radio.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio98302 radio;

        @Override
        protected final Object doInBackground(Object[] parms) {
            Playlist playlist = radio.playlist;
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to check, and the
            // result is false.
            if (playlist == null || radio.cacheService == null) {
                return changed;
            }

            boolean cacheEnabled = NetworkState.isCacheEnabled();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();

            if (radio.audioService != null) {
                boolean isPlayerPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                // isCurrent is used only together with isPlayerPlaylist, so an item of some other
                // playlist is never treated as the one playing.
                AudioItem nowPlaying = isPlayerPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = radio.playlist.size();

                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);

                    if (item != null) {
                        String remoteFilename = item.uri;
                        boolean isCurrent = item.isSameAs(nowPlaying);

                        if (radio.cacheService.containsItem(remoteFilename)) {
                            CacheItem cacheItem = radio.cacheService.getCacheItem(remoteFilename);

                            // A kept record stays kept only while caching is enabled and its file
                            // exists. A downloaded record that isn't kept becomes kept if its file
                            // is there, and is reset to NONE if the file is missing.
                            if (cacheItem.keep) {
                                if (!(cacheEnabled && radio.isCachedFileAvailable(cacheItem.fileName))) {
                                    // The cached file is gone or caching is off.
                                    radio.cacheService.setItemKeep(remoteFilename, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    radio.cacheService.setItemKeep(remoteFilename, true);
                                } else {
                                    radio.cacheService.setItemStatus(remoteFilename, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items start downloading only when downloads are allowed and
                            // the item is a downloadable non-live track.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.cacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayerPlaylist || !isCurrent)) {
                                radio.cacheService.setItemStatus(remoteFilename, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        if (isPlayerPlaylist && isCurrent) {
                            CacheItem.CacheState newState;

                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When the player is stopped,
                            // continue skips it and its record is left as it is.
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!radio.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }

                            radio.cacheService.setItemStatus(remoteFilename, newState);
                            changed = true;
                        }
                    }
                }
            } else {
                // With no player bound, only the kept and downloaded records are checked; continue
                // skips items that need no change so they don't set changed.
                int trackCount = radio.playlist.size();

                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);

                    if (item != null) {
                        String remoteFilename = item.uri;

                        if (radio.cacheService.containsItem(remoteFilename)) {
                            CacheItem cacheItem = radio.cacheService.getCacheItem(remoteFilename);

                            if (cacheItem.keep) {
                                if (cacheEnabled && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                radio.cacheService.setItemKeep(remoteFilename, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    radio.cacheService.setItemKeep(remoteFilename, true);
                                } else {
                                    radio.cacheService.setItemStatus(remoteFilename, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean. A cancelled task or one that changed nothing
            // doesn't redraw the list.
            boolean changed = (Boolean) result;

            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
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
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent i;
        String evt;
        AudioItem item;

        int groupId = menuItem.getGroupId();

        switch (groupId) {
            // Track info
            case 6: {
                // Stores the item and shows progress dialog 3; onPrepareDialog then starts the
                // fetch, and showTrackInfo replaces it with the info dialog.
                if (playlist != null) {
                    item = playlist.getItem(position);

                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }

                break;
            }

            // Ringtone
            case 1: {
                // The order is system-settings write access (API 23 and up), then storage
                // permission, then setSound; each step that needs the user resumes through
                // pendingType and pendingTrack.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }

                break;
            }

            // Notification sound
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }

                break;
            }

            // Alarm sound
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }

                break;
            }

            // Share
            case 4: {
                if (shareEnabled) {
                    int errorId = -1;
                    i = null;

                    if (playlist != null) {
                        item = playlist.getItem(position);

                        if (item != null) {
                            String nowPlayingText = getNowPlayingText(item);

                            // When the built text is empty, the station name is shared instead.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }

                    if (errorId != -1) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }

                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            }

            // Download and play when done
            case 11: {
                // Builds a PendingIntent that plays this position once the download finishes. It
                // carries the playlist id, the manager action prefix and a PendingIntent that
                // reloads the saved playlist file. Each PendingIntent gets its own request code
                // from IdGenerator, so they stay distinct.
                if (playlist != null) {
                    item = playlist.getItem(position);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        String title = item.title;

                        Intent playIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX", Radio98302_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio98302_PlaylistManager.createLoadIntent(this, "Radio98302_playlist.json");
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (service != null) {
                            // When the cache service is bound, it is called directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the play intent starts it.
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, service);
                            } else {
                                i = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item.uri);
                                i.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
                                i.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", service);
                                startService(i);
                            }

                            evt = getEventPrefix() + getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Download
            case 12: {
                if (playlist != null) {
                    item = playlist.getItem(position);

                    // Only downloadable tracks that aren't live streams are downloaded; other
                    // items are ignored without a message.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            i = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item.uri);
                            i.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            cacheService.downloadFile(item.uri);
                        }
                    }
                }

                break;
            }

            // Cancel download
            case 13: {
                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(position);

                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }

                break;
            }

            // Play
            case 14:
            // Groups 14 and 15 both play the chosen row.
            case 15: {
                playTrack(position);

                evt = getEventPrefix() + getActivityTitleForAnalytics();
                break;
            }

            // Pause
            case 16: {
                // Pause and stop act only when the row is the current track of the playlist that
                // the player holds, so another station's playback is left alone.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    i = new Intent(audioService.getPauseAction(), null, Radio98302.this, audioService.getClass());
                    startService(i);
                }

                break;
            }

            // Stop
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    i = new Intent(audioService.getStopAction(), null, Radio98302.this, audioService.getClass());
                    startService(i);
                }

                break;
            }

            // Remove from cache
            case 18: {
                // Needs the player bound even for the cache-only path. If the row is the one
                // playing, playback stops first. Its cache order is then set to 0 and the list is
                // redrawn.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemOrder(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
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
            }

            // Delete cached file
            case 19: {
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        // Without a bound cache service the deletion is sent as an intent instead.
                        if (cacheService == null) {
                            i = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item.uri);

                            startService(i);
                        } else {
                            cacheService.deleteCached(item.uri);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    setSoundWithPermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            String evt;

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, Radio98302.this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", trackIndex);

                    intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    evt = getEventPrefix() + getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Radio98302.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio98302.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Radio98302.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Radio98302.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved order first, so it flips what was last chosen even
                // before any playlist exists.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio98302_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // A -1 inflated id lets the inflated root keep the id from its own layout.
            viewStub.setInflatedId(AdapterView.INVALID_POSITION);
            View v = viewStub.inflate();
            if (v == null) {
                viewStub.setVisibility(View.GONE);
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

        // The list view is required: refreshList, playTrack and the receivers use recyclerView
        // without checking for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }

        // Set when a track info dialog was showing or being fetched before recreation.
        boolean trackInfoPending = false;

        // A dialog that was showing or a fetch that was running both count as pending track info;
        // this shortens the playlist load age below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                trackInfoPending = true;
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: after a rotation savedInstanceState isn't null, so playback isn't started
        // again; a fresh launch from a notification doesn't start it either.
        autoPlay = savedInstanceState == null && !fromNotification;

        // When the manager isn't busy, an expandable playlist is loaded from its saved file, and
        // any other playlist is built here from the resource arrays and shown at once. When the
        // manager is busy, only the flags are set and its broadcast delivers the playlist.
        if (!Radio98302_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio98302_track_types, R.array.Radio98302_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; a max age of 0 is passed when track info is showing or
                // pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio98302/radio_playlist_468308_504518_98302";
                Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Radio98302_track_files, R.array.Radio98302_track_titles, R.array.Radio98302_track_descriptions, R.array.Radio98302_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaybackOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();
                playlist = tracks.build();

                refreshList();
            }
        } else {
            // Flags are set only on a fresh start; after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio98302_track_types, R.array.Radio98302_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio98302_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display d = windowManager.getDefaultDisplay();
        if (d != null) {
            int rotation = d.getRotation();
            lastRotation = rotation;
        }

        // -1 takes the text color from the toolbar theme until onToolbarSwatchReady gives a swatch
        // color.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        final LayoutInflater inflater;
        final ProgressDialog progressDialog;
        switch (id) {
            case 2: {
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }

            case 3: {
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The task is cancelled and the service reference dropped so late callbacks find nothing
        // to update.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        final int itemId = item.getItemId();
        Intent shareIntent;
        Playlist.ShuffleMode newShuffleMode;
        Playlist.RepeatMode newRepeatMode;

        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first, so the re-expanded list reopens at the same
                // row.
                saveListPosition();
                expandPlaylist();
                String evt = getEventPrefix() + getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                handled = false;
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                handled = false;
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                handled = false;
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                String trackText = "";

                // The player's now-playing text is preferred unless it is the no_track string, and
                // a shareable uri is added after it. Without a player track, the local current
                // item is used. With neither, the station name is shared.
                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            trackText = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (trackText.length() > 0) {
                                trackText = trackText + " ";
                            }

                            trackText = trackText + currentItem.uri;
                        }
                    }
                } else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    trackText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);

                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio98302.this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and player state are saved on every pause, so they survive the process
        // being stopped.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View lineView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text is laid out;
                            // scrolling right away could be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri differs from lastBadHtml is queried; otherwise empty
                    // info is shown at once without a fetch.
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        // The item is kept in pendingItem so a recreation saves it, and infoTask
                        // lets a cancel or onDestroy stop the fetch.
                        final StreamInfoTask2.AudioFocusListener callback = new Radio98302$15(this, item);
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    this.pendingItem = item;

                    MetadataCallback callback = new Radio98302$16(this, item);
                    // Asset tracks are read from the app's assets, and other tracks are fetched as
                    // streams by uri.
                    if (item.isAsset()) {
                        AssetInfoTask atask = new AssetInfoTask(callback);
                        infoTask = atask;

                        try {
                            final String file = item.uri;
                            String path = playlist != null ? playlist.folder : null;

                            // Example: folder "Radio98302/x" and file "a.mp3" give
                            // "Radio98302/x/a.mp3"; with a null or empty folder the file name is
                            // used alone.
                            if (path != null && !"".equals(path)) {
                                path = path + "/" + file;
                            } else {
                                path = file;
                            }

                            atask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // When the asset can't be opened, the fetch state is cleared before
                            // the failure runnable is posted.
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Radio98302$17(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;

                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to fetch, for example after recreation without "GettingTrackInfo": the
                // progress dialog is removed and the error toast shown in a posted runnable, after
                // this prepare call returns.
                final Handler handler = this.handler;

                if (handler != null) {
                    handler.post(new Radio98302$18(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio98302_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to playback service.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                Intent intent = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);

                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            // The flag is taken from bindService's return value, so it is true before
            // onServiceConnected arrives, which keeps a repeated onStart from binding again.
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

            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.Radio98302.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio98302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio98302.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio98302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio98302.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Runs only when the player holds this playlist. The title is written only when titleView has
     * been cleared, and while playing the one-second progress loop starts.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String timeText;

                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }

                setTimeText(timeText);

                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager's current playlist is set before the intent is sent, so the manager saves this
     * instance.
     */
    private void savePlaylistToFile() {
        // Tell the service to save the playlist to disk.
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98302.PlaylistManager.action.SAVE", null, this, Radio98302_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98302_playlist.json");

        Radio98302_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio98302_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        final CacheSyncTask task = this.cacheSyncTask;

        if (task != null) {
            task.cancel(true);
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
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int toolbarTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        this.applyToolbarColor(toolbarTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio98302_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
}
