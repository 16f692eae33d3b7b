/*
 * Runs a radio-station screen. It gets a playlist either built from resources or loaded and
 * expanded by a playlist-manager service, shows it in a RecyclerView, and plays it through a bound
 * AudioService, while a bound AudioCacheService tracks each item's download state. Manager results
 * arrive as local broadcasts in PlaylistManagerReceiver, which swaps in the new playlist, syncs it
 * with the player and redraws the list. Player events arrive in AudioServiceReceiver and update
 * the buttons, title and elapsed time. onStart binds both services and registers the receivers and
 * onStop undoes each step, so the service fields are only set between the two.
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
 * Acts as the row-click and row-context-menu listener for PlaylistAdapter, and as the click
 * listener for the play, pause and stop buttons of the control bar.
 */
public class Radio98295 extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Swatch colour last applied to the music-controls background; it changes only when
     * onToolbarSwatchReady receives a swatch other than -1.
     */
    private int toolbarColor;

    /**
     * Last text put in the title view. It is kept in the saved instance state, and it is compared
     * with the no_track string to decide whether a stop or a now-playing change should blank the
     * title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return in onStart and again when the connection arrives, so it is
     * already true once a bind request succeeds, unlike serviceBound, which waits for the
     * connection.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Reconciles cache records for the current playlist; a new one starts on every cache-service
     * connection and onStop cancels it.
     */
    private PlaylistCacheTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog reapplies it; each newly fetched track resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track-info dialog (id 2). showTrackInfo, TrackMetadataCallback and
     * ShowTrackInfoRunnable write them, onPrepareDialog reads them, and they travel through the
     * saved instance state so a recreated activity can show the same dialog again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; non-null means a
     * fetch is outstanding. It is parcelled into the saved state, and onCreate then treats the
     * info dialog as showing.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored with the instance state; a live-stream item whose uri equals it skips the
     * network fetch and gets empty info at once.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist the manager service must expand; it gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch (no saved state and not opened from a notification). The first
     * of refreshList or onServiceConnected to see both a playlist and a service consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfig;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * refreshNeeded decides whether the options menu keeps its refresh item. refreshInProgress
     * records that the refresh spinner was asked for before any menu item existed, so
     * onCreateOptionsMenu can expand it later.
     */
    private boolean refreshInProgress, refreshNeeded;
    /**
     * True while the track-info dialog is open; its OK button or a cancel clears it. It is saved,
     * and after recreation it makes onCreate load the playlist with max age 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader progressTask;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created once and reused by showToast, which only swaps the text before showing it again.
     */
    private Toast toast = null;


    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";

    }

    private SeekBar seekBar;
    private TextView timeView, titleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Defaults until applyToolbarColor resolves a colour from the toolbar theme or receives one
     * from the toolbar swatch.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * serviceBound turns true only when the player connection reports connected. bindRequested
     * marks a bind already issued, so that onStart does not bind a second time while the
     * connection is pending. onStop clears both after unbinding.
     */
    private boolean serviceBound 		= false;
    private boolean bindRequested = false;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. Once it has been
     * acted on it goes back to -1, so a later reconnect does not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * The three sound flags start false and nothing in this class changes them, so the ringtone,
     * notification and alarm menu entries and their handlers stay inactive; sharing starts
     * enabled.
     */
    private boolean ringtoneEnabled 	= false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled 		= false;
    private boolean shareEnabled 		= true;
    private boolean shareAsAction 		= true;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted to it from fetch callbacks do their dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate fills it from StationNames.getStationId; both share paths pass it to
     * StationNames.getName to build fallback text.
     */
    int accentColor = -1;


    /**
     * Tapping a row plays it. Negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public void onItemClick (int position) {
        if (position < 0) return;
        Radio98295.this.playTrack(position);
        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Refreshes the elapsed time, and the seek bar when one exists, then reposts itself a second
     * later only while the service is still playing, so the loop ends by itself on pause or stop.
     * A position of -1 means unknown and shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    if ( (position = audioService.getPosition()) != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    if ( (position = audioService.getPosition()) != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) timeView.postDelayed(progressRunnable, 1000);
                }
            }
        }   
    };
    private boolean labelVisibilityToggle = false;
    /**
     * Flashes the elapsed-time label while playback is paused by flipping its visibility on each
     * tick. It starts on Paused and stops on Preparing, Playing and Stopped, where the label is
     * forced visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(labelVisibilityToggle ? View.VISIBLE : View.INVISIBLE);
                labelVisibilityToggle = !labelVisibilityToggle;
            }
        }
    });
    /**
     * Display rotation captured in onCreate; it stays -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Builds a row's long-press menu. Each entry's group id names the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the row position, which
     * onContextItemSelected reads back. An invalid position adds nothing; a null item still gets a
     * generic header and the enabled entries, but no track-info entry.
     */
    @Override
    public void onCreateItemContextMenu (ContextMenu menu, int position) {
        if (playlist != null) {
            if (!playlist.isValidIndex(position)) return;
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // isNotCellPhone is true when there is no TelephonyManager or when the phone type is
            // anything other than PHONE_TYPE_NONE.
            if (ringtoneEnabled && isNotCellPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connect, keeps the service, syncs the controls and restarts the blink if this
        // playlist is paused. It then reconciles playlists: an empty service gets ours, and a
        // service holding the same playlist lends us its instance so both share position and
        // state. A service playing a different playlist keeps it. Last, it consumes the
        // launch-time auto-play request.
        public void onServiceConnected (ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackState();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) blinkHelper.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // No playlist in service. Assign ours.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Playlist in service matches ours; use the service's instance.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is rebound to the service's instance so the rows follow the
                        // shared playing position.
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit track from the launch intent wins over auto-playing track 0.
                    // Both flags are cleared so a later reconnect does not start playback again.
                    // Only start playback if the player is stopped or paused on another playlist.
                    boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist);
                    if (autoPlayTrack >= 0) {
                        if (mayAutoPlay) playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                        return;
                    } else if (!autoPlayPending) {
                        return;
                    }
                    if (mayAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        public void onServiceDisconnected (ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected (ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before this activity's own cache file is merged
            // into it and deleted; the rows' cache entries are then synced with it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio98295_cache.dat");
            // A fresh task runs on every connect, because the task reads audioCacheService and
            // needs it set.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Radio98295.this;
            cacheTask.execute();
        }
        public void onServiceDisconnected (ComponentName name) {
            cacheBound = false;
            progressTask = null;
        }
    };

    /**
     * Builds share text for one item. With a title, the non-empty album, artist and year follow in
     * parentheses, comma-separated and in that order, then the uri if it is shareable. Title
     * "Song", album "Live" and year "1975" give "Song (Live, 1975)". Without a title the text is
     * the uri alone, or empty; the result is always formatted into the listening_to string.
     */
    private String getTrackDescription (AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean haveAlbum = (item.album != null && item.album.length() > 0);
                boolean haveArtist = (item.artist != null && item.artist.length() > 0);
                boolean haveYear = (item.year != null && item.year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += item.album;
                        if (haveArtist) title += ", " + item.artist;
                        if (haveYear) title += ", " + item.year;
                    } else if (haveArtist) {
                        title += item.artist;
                        if (haveYear) title += ", " + item.year;
                    } else if (haveYear) {
                        title += item.year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                text = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Second step of setting a sound, after write-settings access: makes sure external-storage
     * write permission is held. type is 1, 2 or 3 (ringtone, notification, alarm) and also serves
     * as the permission request code, so onRequestPermissionsResult can map it back. The pending
     * fields hold the choice until an answer comes and go back to -1 on refusal, cancellation or
     * completion.
     */
    private void setSoundFromPermission (int type, int position) {
        permissionRequestCode = type;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user is asked first, and only a
            // positive answer leads to the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio98295.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Permission already held, so the sound is set at once. Any other type value sets
            // nothing but still clears the pending state.
            switch (type) {
                case 1: setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setSoundFromItem(position, RingtoneManager.TYPE_ALARM); break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file; maxAge is in milliseconds. The
     * reply comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
     * expandPlaylist.
     */
    private void loadPlaylist (long maxAge) {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98295.PlaylistManager.action.LOAD", null, this, Radio98295_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98295_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step for a live-stream info fetch, also used directly when the uri is already known to
     * give nothing. The work is posted to the handler, so the progress dialog (3) is removed and
     * the info dialog (2) shown on the main thread. Artist, album and year are always blank on
     * this path.
     */
    void showTrackInfo (final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run () {
                    removeDialog(3);
                    String shoutcast;
                    // The comparison with TrackInfo.empty() uses ==, so besides null only that
                    // same object takes the title-only path.
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String ls = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song title "Track" give "Station",
                            // two line separators, then "Track".
                            trackInfoTitle = item.title + ls + ls + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows offline and any other value shows online; the
                        // listener counts and bitrate follow, each on its own line.
                        shoutcast = getString(info.status != 0 ?
                                                  R.string.metadata_status_online :
                                                  R.string.metadata_status_offline) + ls +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                ls +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + ls +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + ls +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, which may be separate
     * objects. The enum name is stored under PLAYLIST_MODE, which currentShuffleMode reads first;
     * commit writes synchronously. A null or empty message shows no toast.
     */
    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = Radio98295.this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
    }

    /**
     * The same pattern for repeat, except that the service is told through setRepeatMode rather
     * than by editing its playlist. The name goes under REPEAT_MODE, and the playlist receiver
     * reapplies it to every newly loaded playlist.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = Radio98295.this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
    }

    /**
     * True only with a bound cache service and a non-empty name that exists as a file in its cache
     * directory; the cache task calls it from its background thread.
     */
    private boolean cachedFileExists (String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as not different.
     */
    private boolean differsFromLastHtml (String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Hands a freshly loaded playlist to the service without losing its place. If the service's
     * playlist does not match ours but is the same playlist as the new one, the new playlist's
     * index is set to where the service is: the service's own index while it still points at the
     * playing item, otherwise the playing item found by identity, then by uri. The playback state
     * is copied across before the swap.
     */
    private void syncServicePlaylist (Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is on some unrelated playlist, so it keeps it.
                        return;
                    }
                    int playlistPosition = currentPlaylist.getCurrentIndex();
                    if (playlistPosition == -1 || !AudioItem.areSame(currentPlaylist.getItem(playlistPosition), audioService.getCurrentItem())) {
                        // find the service's current item in the new playlist
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playlistPosition = newPlaylist.indexOf(audioItem);
                            // Example: the service plays the item with uri X, and the reloaded
                            // list has X at position 4 as a different object, so the new
                            // playlist's current index becomes 4.
                            if (playlistPosition == -1) playlistPosition = newPlaylist.indexOfUri(audioItem.uri);
                        } else {
                            playlistPosition = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(playlistPosition)) newPlaylist.setCurrentIndex(playlistPosition);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Yes and No share one click listener, which tells them apart by its which argument; a
     * dismissal by back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).
                setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause while playing and play otherwise, but only while the service is on this screen's
     * playlist; if it is playing another playlist, play shows here. The buttons are looked up on
     * first use and then cached.
     */
    private void updatePlayButtons (boolean playMode) {
        playMode = playMode && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(playMode ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(playMode ? View.VISIBLE : View.GONE);
    }

    /**
     * First step of setting a sound when the app may not write system settings. After a Yes it
     * opens the system settings screen for this package with request code 50, and onActivityResult
     * resumes with the stored type and position.
     */
    private void requestWriteSettings (int type, int position) {
        permissionRequestCode = type;
        pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                android.content.Intent intent = new android.content.Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void showToast (String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colours the control icons and texts. An iconColor of -1 means the text colour of the toolbar
     * theme's style; if the theme attribute does not resolve, the previous colour stays.
     * toolbarTextColor is derived from that style's accent, with the icon colour as fallback, but
     * only toolbarIconColor is applied to the views below.
     */
    private void applyToolbarColor (int iconColor) {
        if (iconColor == -1) {
            int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, themeId));
                toolbarIconColor = iconColor;
            }
        } else {
            toolbarIconColor = iconColor;
        }
        toolbarTextColor = toolbarIconColor;
        int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTextColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, themeId), toolbarIconColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(toolbarIconColor);

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(toolbarIconColor);

        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) stopIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Final step of setting a sound. It checks that external storage is mounted, that the position
     * is valid and that the item is not a live stream, then starts SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type. Each failure shows a long toast. A
     * ringtone is refused when isNotCellPhone is false, that is, when a TelephonyManager reports
     * PHONE_TYPE_NONE.
     */
    private void setSoundFromItem (int itemIndex, int type) {
        boolean extStorage = isExternalStorageMounted();
        if (extStorage) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (isNotCellPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = soundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String soundTypeName (int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void setTimeText (String text) {
        if (timeView == null) timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) timeView.setText(text);
    }

    /**
     * Moves our playlist's cursor to the position, hands the playlist to the service and sends the
     * play action with the index. Without a service nothing plays, though the cursor has still
     * moved. If the service is set but not yet marked bound, a bind with the same intent is issued
     * too.
     */
    private void playTrack (int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", position);
                startService(intent);
                // A null titleView is what makes updatePlaybackState reload the now-playing text.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackState();
                }
            }
        }
    }

    private void setTitleText (String text) {
        statusText = text;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /**
     * File for the shuffle and repeat choices, separate from the activity-private preferences that
     * hold the list position.
     */
    private SharedPreferences getPrefs () {
        return this.getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Without one the order is our playlist's mode, then the service's,
     * then SEQUENTIAL. A stored name that is not an enum constant makes valueOf throw.
     */
    private Playlist.ShuffleMode currentShuffleMode () {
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

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist, then
     * restores the saved scroll. Any auto-play request is consumed only once both a playlist and a
     * service exist; without a service it stays pending for onServiceConnected.
     */
    private void refreshList () {
        if (recycler == null) return;

        if (recycler.getAdapter() == null) {
            PlaylistAdapter theAdapter = new PlaylistAdapter(this, this, this, playlist,R.layout.audio_list_row_radio98295);
            recycler.setAdapter(theAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScroll();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistsSame = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || audioService.isPaused() && !playlistsSame) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                } else if (!autoPlayPending) {
                    return;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistsSame = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || audioService.isPaused() && !playlistsSame) playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the row that saveListPosition stored under listIndex, or to 0 when nothing is
     * stored.
     */
    private void restoreScroll () {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    private static boolean isExternalStorageMounted () {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isNotCellPhone () {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isPlayingCurrentPlaylist () {
        return audioService != null && playlist != null &&
                       playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings () {
        // Before API 23 there is no separate write-settings grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Expands the refresh action view as a progress indicator. If the menu is not built yet,
     * refreshInProgress remembers the request so onCreateOptionsMenu can expand it.
     */
    private void showRefreshAction () {
        boolean showProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showProgress = false;
        }
        refreshInProgress = showProgress;
    }

    private void hideRefreshAction () {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Syncs the controls with the service, but only while it is on this playlist. The title is
     * reloaded only when titleView is null, which is the case at first, after playTrack and after
     * onStop. While playing, it starts the one-second progress loop.
     */
    private void updatePlaybackState () {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getPosition();
                setTimeText(currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00");
                if (audioService.isPlaying() && timeView != null) timeView.postDelayed(progressRunnable, 1000);
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes our playlist through the manager's static setter and asks the manager to write it
     * to the JSON file; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylist () {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98295.PlaylistManager.action.SAVE", null, this, Radio98295_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98295_playlist.json");
        Radio98295_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Has the manager rebuild the playlist from resources. A seed playlist is published first,
     * with the path, automatic expansion, the current shuffle mode, repeat off and this class name
     * as id. The intent then carries the resource arrays, the file name and a save-after-expanding
     * flag. The spinner runs until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98295.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio98295_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(Radio98295.this);
        pe.path = "Radio98295/radio_playlist_468308_504518_98295";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = currentShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = this.getClass().getName();
        Radio98295_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio98295_track_files);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio98295_track_titles);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio98295_track_descriptions);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio98295_track_types);

        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98295_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Radio98295_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable () {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen (request 50). If writing is allowed now, the
        // remembered type and row go on to the storage-permission step; otherwise they are
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundFromPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    public void onClick (View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from our playlist's current index, or from 0 without a playlist; the
                    // index and player type 3 travel in the intent.
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", position);
                    intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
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
            } else if (id == R.id.prev) {
                // While the service is on this playlist, previous and next go to it. Otherwise
                // only our cursor moves and the list redraws, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Radio98295.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Radio98295.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // currentShuffleMode reports.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist or
                // a mode it counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // The item id is the row position; -1 goes straight to super. Group 6 starts the info flow
        // and the other groups dispatch below. An unknown group goes to super, and every handled
        // item returns true.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    // Each sound entry first makes sure system settings may be written and then
                    // asks for storage permission; both steps keep the type and row in the pending
                    // fields.
                    case 1: { // Ringtone
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setSoundFromPermission(1, itemIndex);
                            } else {
                                requestWriteSettings(1, itemIndex);
                            }
                        }
                        break;
                    }
                    case 2: { // Notification
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundFromPermission(2, itemIndex);
                            } else {
                                requestWriteSettings(2, itemIndex);
                            }
                        }
                        break;
                    }
                    case 3: { // Alarm
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundFromPermission(3, itemIndex);
                            } else {
                                requestWriteSettings(3, itemIndex);
                            }
                        }
                        break;
                    }
                    case 4: { // Share
                        if (shareEnabled) {
                            int msgId = 0;
                            Intent intent = null;
                            // Shares the row's description as plain text; a missing playlist or
                            // item shows an error toast instead.
                            if (playlist != null) {
                                AudioItem item2 = playlist.getItem(itemIndex);
                                if (item2 != null) {
                                    String text = getTrackDescription(item2);
                                    if (text.length() == 0) {
                                        String stationName = StationNames.getName(Radio98295.this, accentColor);
                                        text = getString(R.string.listening_to, stationName);
                                    }
                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                                } else {
                                    msgId = R.string.error_could_not_get_selected_item;
                                }
                            } else {
                                msgId = R.string.error_no_playlist;
                            }
                            if (msgId != 0) {
                                Toast.makeText(Radio98295.this, msgId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    }
                    // Download and play: builds a PendingIntent that starts AudioService on this
                    // row. It carries the playlist id, the manager's action prefix, the title and
                    // a second PendingIntent that reloads the saved playlist file. It is then
                    // passed to the cache service as the autoplay intent of the download. Each
                    // PendingIntent takes its own request code from IdGenerator.
                    case 11: { // Download and play
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemIndex);
                            if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist p = playlist;
                                // playlistCopy refers to the same object as playlist.
                                Playlist playlistCopy = p;
                                String title = currentItem.title;
                                Intent playIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", itemIndex);
                                playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                                if (playlistCopy != null) {
                                    playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", playlistCopy.id);
                                }
                                playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX", Radio98295_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
                                }
                                Intent playlistIntent = Radio98295_PlaylistManager.createLoadIntent(this, "Radio98295_playlist.json");
                                playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
                                                           PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (pendingIntent != null) {
                                    // With the cache service bound the call is direct; otherwise
                                    // the same request goes out as a DOWNLOAD intent to
                                    // AudioCacheService.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(currentItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", currentItem.uri);
                                        downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(Radio98295.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    case 12: { // Download
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemIndex);
                            // A plain download takes only a downloadable item that is not a live
                            // stream, without autoplay.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                String p3 = audioItem.uri;
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(p3);
                                } else {
                                    Intent serviceIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                        break;
                    }
                    case 13: { // Cancel download
                        if (this.playlist != null) {
                            // Cancelling needs the bound service; without it the request is
                            // dropped.
                            if (audioCacheService != null) {
                                AudioItem audioItem = this.playlist.getItem(itemIndex);
                                if (audioItem != null) {
                                    String url = audioItem.uri;
                                    audioCacheService.cancelDownload(url);
                                }
                            }
                        }

                        break;
                    }
                    case 14:
                    case 15: {
                        // Groups 14 and 15 both play the row.
                        playTrack(itemIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    case 16: { // Pause
                        // Pause, like stop below, acts only when the row is the current item of
                        // the playlist the service is on.
                        boolean playingCurrent = audioService != null && this.playlist != null && (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex));
                        if (playingCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    }
                    case 17: { // Stop
                        boolean playingCurrent = audioService != null && this.playlist != null && (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex));
                        if (playingCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;
                    }
                    case 18: {
                        // Stops the row if it is the one playing and, with a cache service, resets
                        // the cache order for its uri to 0. The list redraws only when one of
                        // these happened.
                        boolean changed = false;
                        if (audioService != null && playlist != null) {
                            boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                            if (playingCurrent) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    String url = playlist.getUri(itemIndex);
                                    int orderNumber = 0;
                                    audioCacheService.setItemOrder(url, orderNumber);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                String url = playlist.getUri(itemIndex);
                                int orderNumber = 0;
                                audioCacheService.setItemOrder(url, orderNumber);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    case 19: { // Delete cached file
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                // Deletes directly through a bound cache service, or else by a
                                // DELETE intent.
                                if (audioCacheService != null) {
                                    String url = audioItem.uri;
                                    audioCacheService.deleteCached(url);
                                } else {
                                    Intent serviceIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
                                    startService(serviceIntent);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
            } else {
                // Track Info
                if (playlist != null) {
                    final AudioItem infoItem = playlist.getItem(itemIndex);
                    if (infoItem != null) {
                        // Stores the item and shows the progress dialog; onPrepareDialog for id 3
                        // then starts the fetch from pendingTrackItem.
                        pendingTrackItem = infoItem;
                        showDialog(3);
                    }
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.usaclassicrockradio.Radio98295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with our
                // previous playlist: true when the service has none or held that one.
                boolean playlistsAreSame = audioService != null &&
                                                   (audioService.getPlaylist() == null ||
                                                   audioService.getPlaylist().isSamePlaylist(playlist));
                String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The manager hands its result over through a static slot rather than in the
                // intent.
                Playlist newPlaylist = Radio98295_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The saved repeat (OFF when none) and shuffle choices override whatever the
                    // loaded file held.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist is written straight back with the reapplied modes.
                    savePlaylist();
                    if (playlistsAreSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.galravik.usaclassicrockradio.Radio98295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.galravik.usaclassicrockradio.Radio98295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistsAreSame = audioService != null &&
                                                   (audioService.getPlaylist() == null ||
                                                   audioService.getPlaylist().isSamePlaylist(playlist));
                String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Radio98295_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playlistsAreSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no playlist was published.
                hideRefreshAction();
            }
            else if ("com.galravik.usaclassicrockradio.Radio98295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.galravik.usaclassicrockradio.Radio98295.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /**
     * Walks the playlist in the background and brings the cache service's per-item records in line
     * with the files and the player. It returns whether anything changed, so the list can redraw.
     * It reads the activity's fields directly and stops early once cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio98295 activity;
        @Override
        protected Object doInBackground (Object[] params) {
            Playlist playlist = activity.playlist;
            boolean needRedraw = false;
            if (playlist != null && activity.audioCacheService != null) {
                // One setting decides whether cached files may be kept, the other whether queued
                // items may start downloading.
                boolean allowedToDownload = NetworkState.isCacheEnabled();
                boolean allowedToAutoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared against
                    // AudioItem.empty() instead of the playing item.
                    AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String itemUri = item.uri;
                        boolean itemIsCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.containsItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            // A kept item loses its keep flag when caching is off or its file is
                            // gone.
                            if (cacheItem.keep) {
                                if (!(allowedToDownload && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemKeep(itemUri, false);
                                    needRedraw = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowedToDownload && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemKeep(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                needRedraw = true;
                            }
                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued items start downloading only when auto-download is allowed. A
                            // PLAYING or STREAMING mark on a row that is not actually playing
                            // becomes STOPPED.
                            if (allowedToAutoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                               itemState == CacheItem.CacheState.STREAMING) &&
                                               (!playlistIsCurrent || !itemIsCurrent)) {
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                needRedraw = true;
                            }
                        }
                        // The current row gets STREAMING or PLAYING while playing, or PAUSED when
                        // paused; a stopped current row is skipped by the continue.
                        if (playlistIsCurrent && itemIsCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(itemUri, newState);
                            needRedraw = true;
                        }
                    }
                } else {
                    // Without a player service, only the keep and downloaded reconciliation runs.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String itemUri = item.uri;
                        if (activity.audioCacheService.containsItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.keep) {
                                if (allowedToDownload && activity.cachedFileExists(cacheItem.fileName)) continue;
                                activity.audioCacheService.setItemKeep(itemUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                if (allowedToDownload && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemKeep(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                            }
                            needRedraw = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return needRedraw;
        }
        @Override
        protected void onCancelled () {
        }
        @Override
        protected void onPostExecute (Object result) {
            // Runs on the main thread. A cancelled task, as after onStop, never touches the
            // adapter.
            Boolean needRedraw = (Boolean)result;
            if (!this.isCancelled() && needRedraw && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the screen and decides where the playlist comes from. If the manager is idle, an
     * expandable playlist is loaded from its saved file and a fixed one is built from resources at
     * once. If the manager is busy, its broadcast will deliver the playlist, and only the refresh
     * state is set here.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio98295_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID (-1) lets the inflated layout keep its own root id.
            musicControls.setInflatedId(-1);
            View view = musicControls.inflate();
            if (view == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (this.accentColor == -1) this.accentColor = StationNames.getStationId(Radio98295.this);
        // This local flag also turns true when an info fetch was pending, which forces a fresh
        // load below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        boolean intentFromNotification = false;
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            intentFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a fresh launch; a recreation or a tap on the notification does not
        // restart playback.
        autoPlayPending = savedInstanceState == null && !intentFromNotification;
        if (!Radio98295_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio98295_track_types, R.array.Radio98295_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age 0 when an info dialog is being restored; otherwise one day,
                // 24*60*60*1000 = 86,400,000 ms.
                long maxAgeDuration = this.showingTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeDuration);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(Radio98295.this);
                pe.path = "Radio98295/radio_playlist_468308_504518_98295";
                pe = pe.fromResources(Radio98295.this, R.array.Radio98295_track_files, R.array.Radio98295_track_titles, R.array.Radio98295_track_descriptions, R.array.Radio98295_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = currentShuffleMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.id = this.getClass().getName();
                playlist = pe.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio98295_track_types, R.array.Radio98295_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already in flight shows the spinner now.
            if (Radio98295_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Creates dialogs by id. Dialog 2 is built once around the info layout and filled in
     * onPrepareDialog on each show. Dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // Streaming track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                 .setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                 public void onClick (final DialogInterface dialog, int which) {
                                                                     showingTrackInfo = false;
                                                                 }
                                                             }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                           public void onCancel (DialogInterface dialog) {
                                                                               showingTrackInfo = false;
                                                                           }
                                                                       }).create();
                break;
            case 3: // Getting streaming track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                                // Only a running fetch is cancelled and the dialog removed, so the
                                // next showDialog(3) rebuilds it.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                    }
                });
                break;
            default: dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share moves to the action bar when shareAsAction is set. Refresh stays only when
     * refreshNeeded, and a spinner request made before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy () {
        // The fetch is cancelled and the service reference dropped so no callback works on a dead
        // screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // The shuffle items leave returnValue false, so super still sees them. The repeat items
        // act only with a playlist. message stays null, so none of these show a toast.
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        String message = null;
        boolean returnValue = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, message);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, message);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, message);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, message);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, message);
                    returnValue = true;
                }
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnValue = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                returnValue = true;
                break;
            }
            case R.id.share: {
                // The share text comes first from the service: its now-playing text unless it
                // equals no_track, plus the shareable uri. Failing that, it describes our current
                // item, and last it names the station.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                                !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = getTrackDescription(item2);
                }
                if (text.length() == 0) {
                    String stationName = StationNames.getName(Radio98295.this, accentColor);
                    text = getString(R.string.listening_to, stationName);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                returnValue = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                returnValue = true;
                break;
        }
        return returnValue || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause () {
        super.onPause();
        // The scroll position is saved on every pause, so restoreScroll finds it on return.
        saveListPosition();
        retainedForConfig = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, for restoreScroll, plus
     * our playlist's playback state name and current index.
     */
    private void saveListPosition () {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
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
     * Called before each show. For 2, it fills the title, with a placeholder when empty, and shows
     * each of artist, album, year, stats and description only when its text is non-empty. For 3,
     * it starts the fetch that matches the pending item's kind.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                String text;
                int visibility;
                if (titleText != null) {
                    text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                   trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(text);
                }
                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(visibility = View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(visibility = View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(visibility = View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(visibility = View.GONE);
                    if (artistLine != null) artistLine.setVisibility(visibility = View.GONE);
                    if (artistText != null) artistText.setVisibility(visibility = View.GONE);
                }
                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(visibility = View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(visibility = View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(visibility = View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(visibility = View.GONE);
                    if (albumLine != null) albumLine.setVisibility(visibility = View.GONE);
                    if (albumText != null) albumText.setVisibility(visibility = View.GONE);
                }
                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(visibility = View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(visibility = View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(visibility = View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(visibility = View.GONE);
                    if (yearLine != null) yearLine.setVisibility(visibility = View.GONE);
                    if (yearText != null) yearText.setVisibility(visibility = View.GONE);
                }
                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(visibility = View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(visibility = View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(visibility = View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(visibility = View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(visibility = View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(visibility = View.GONE);
                }
                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(visibility = View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(visibility = View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(visibility = View.VISIBLE);
                        // The scroll is restored in a posted runnable so it applies after the
                        // dialog has laid out its text.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run () {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(visibility = View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(visibility = View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(visibility = View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch station info, unless the uri matches lastBadHtml, in which
                // case empty info shows straight away.
                if (item.type.isLiveStream()) {
                    if (differsFromLastHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask2.AudioFocusListener callback = new TrackLoadListener(this, item);
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    MetadataCallback callback = new TrackMetadataCallback(this, item);
                    // Bundled assets open relative to the playlist folder: folder "music" and uri
                    // "a.mp3" give "music/a.mp3"; an empty or null folder leaves the uri as the
                    // path.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filePath = item.uri;
                            String pl = playlist != null ? playlist.folder : null;
                            if (pl != null && !"".equals(pl)) filePath = pl + "/" + filePath;
                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException x) {
                            x.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Other items get their tags read by StreamInfoTask from the uri.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // No pending item, so the dialog is removed on a later message rather than during
                // its own prepare, and a toast says the track info is unavailable.
                if (handler != null) {
                    handler.post(new TrackInfoFailureRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from setSoundFromPermission, and a grant
        // applies the remembered row. An empty result array, as when the request is interrupted,
        // sets nothing. Pending state is cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart () {
        super.onRestart();
        // Returning to a stopped screen with an expandable playlist: re-expand if the manager last
        // reported EXPANDED, reload the file with a one-day limit if SAVED, otherwise do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio98295_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume () {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        // Saves the info-dialog texts and the refresh flags under the keys onCreate reads back.
        // The scroll is read from the live view only while the dialog is showing.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart () {
        // Binds the player with a START intent unless it is bound or a bind is pending, then binds
        // the cache service. Each of the three local receivers is registered only if it is not
        // already, and the controls are synced last.
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return is stored, so a failed bind leaves cacheBound false and is
            // tried again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.Radio98295.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio98295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio98295.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio98295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio98295.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlaybackState();
    }

    @Override
    public void onStop () {
        // Releases what onStart set up. An expandable playlist is saved unless the manager is
        // already saving or expanding. The cache task is cancelled, both services unbound and the
        // receivers unregistered.
        super.onStop();

        if (playlistExpandable && !Radio98295_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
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
        // Clearing the cached views makes the next updatePlaybackState look them up and reload the
        // title.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady (int swatchColor, int iconColor) {
        // A swatch of -1 means none, so only the icon colours are updated.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(iconColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            // Reacts only while the service plays this screen's playlist, so broadcasts about
            // other playlists leave the controls alone.
            String action = intent.getAction();

            if (!Radio98295.this.isPlayingCurrentPlaylist()) return;

            if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state) {
                    case Preparing: {
                        // Preparing shows the new title, switches to pause, ends any blink and
                        // resets the elapsed time to 0:00.
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinkHelper != null) {
                            if (timeView != null) {
                                blinkHelper.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlaybackState();
                        updatePlayButtons(true);
                        if (blinkHelper != null) {
                            if (timeView != null) {
                                blinkHelper.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkHelper != null) blinkHelper.start();
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up on first use and then cached.
                        if (seekBar == null) seekBar = (SeekBar)Radio98295.this.findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkHelper != null) {
                            if (timeView != null) {
                                blinkHelper.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked on stop unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows so they follow the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The service's position goes to the seek bar when there is one, and always to
                    // the time label.
                    int position = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, other text blanks the title unless
                // it already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTitleText(text);
            } else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
                // An error message from the service replaces the title.
                if (errorMessage != null) setTitleText(errorMessage);
            }
        }
    }

/**
 * Receives metadata for an item that is not a live stream. It removes the progress dialog, fills
 * the info fields from the metadata (blanks when null), clears the pending item and shows dialog
 * 2.
 */
static final class TrackMetadataCallback implements MetadataCallback
{
    final Radio98295 radio;
    final AudioItem item;

    TrackMetadataCallback(Radio98295 radio_, AudioItem item_)
    {
	radio = radio_;
	item = item_;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
	radio.removeDialog(3);
	radio.trackInfoTask = null;
	radio.trackInfoTitle = item.title;
	if (metadata != null) {
	    radio.trackInfoArtist = metadata.artist;
	    radio.trackInfoAlbum = metadata.album;
	    radio.trackInfoYear = metadata.year;
	}
	else {
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	}
	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;
	radio.trackInfoScrollY = 0;
	radio.showingTrackInfo = true;
	radio.pendingTrackItem = null;
	radio.showDialog(2);
    }
}

/**
 * Used when an asset cannot be opened: it shows dialog 2 with only the item's title and
 * description.
 */
static final class ShowTrackInfoRunnable implements Runnable
{
    final Radio98295 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio98295 radio, AudioItem item)
    {
	this.radio = radio;
	this.item = item;
    }

    @Override
    public final void run()
    {
	radio.removeDialog(3);
	radio.trackInfoTask = null;
	radio.pendingTrackItem = null;

	radio.trackInfoTitle = item.title;
	radio.trackInfoArtist = "";
	radio.trackInfoAlbum = "";
	radio.trackInfoYear = "";
	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;

	radio.trackInfoScrollY = 0;

	radio.showingTrackInfo = true;
	radio.showDialog(2);
    }
}
}
