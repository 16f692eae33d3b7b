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
 * A Radio activity.
 */
public class Radio98300 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it only while that dialog is showing, and onCreate restores it with a default of 0.
     * showTrackInfoDialog resets it to 0 for each new dialog, and onPrepareDialog applies it
     * through a posted scrollTo, but only when a description is shown.
     */
    int trackInfoScrollY;

    // True while the track info dialog is showing
    boolean showingTrackInfo;

    /**
     * The activity's playlist. It starts as null and stays null until onCreate builds it or a
     * playlist manager broadcast delivers it, so every reader checks for null first. On connect it
     * can be replaced by the service's own instance, so that later index and state changes made by
     * the service show up directly in the list.
     */
    private Playlist playlist;
    /**
     * The running metadata fetch behind progress dialog 3. Cancelling that dialog cancels the
     * fetch, and so does onDestroy; showTrackInfoDialog clears this field once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose track info is being fetched. onSaveInstanceState stores it as a parcelable,
     * so that a recreated activity can tell a fetch was under way and can accept a saved playlist
     * file of any age.
     */
    AudioItem trackInfoItem;

    /**
     * Cached title view. playTrack and onStop set it to null. updatePlaybackUi copies the
     * service's now-playing text into the title only while this is null, so clearing the field
     * makes the next UI update read the title from the service again.
     */
    private TextView trackTitleView;

    // True if binding to the audio service is in progress
    private boolean bindingInProgress;

    // True if bound to the audio service
    private boolean serviceBound;

    // The audio playback service
    private AudioService audioService;
    /**
     * Reconciles the activity's playlist with whatever the service already holds, refreshes the
     * controls, and then carries out a pending autoplay request at most once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Worked case: the service has an empty list, so it takes ours, and autoPlayOnStart is
        // true while the service is stopped, so track 0 starts. If the service instead is paused
        // on this same playlist, mayAutoPlay is false and the paused track is left alone, but the
        // autoplay flags are still cleared.
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder must be a ServiceBinder, or this cast throws ClassCastException. Whatever
            // serviceRef.get() returns becomes audioService, and each later use guards against
            // null.
            Radio98300.this.audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            Radio98300.this.serviceBound = true;

            // Update the playback UI for the current service playlist
            updatePlaybackUi();

            // The time starts blinking only when the service is paused and holds this playlist. A
            // pause on another playlist leaves the time display steady.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Start blinking the current playback time
                startBlinking();
            }

            // Both the playlist and the service are needed here. If the playlist has not arrived
            // yet, refreshPlaylistAdapter handles the autoplay request later, when the playlist
            // manager delivers the list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds a different, non-empty list, neither branch runs and the
                // service keeps it. An autoplay request below replaces it through playTrack only
                // when the service is stopped or paused.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist in audio service, just use the one we have
                    audioService.setPlaylist(playlist);
                    // The same player type value is written at every point in this class that
                    // hands the playlist to the service.
                    audioService.playerType = 3;
                    // Playback starts here only through the explicit playTrack calls below, with
                    // the service's own autoplay flag set to false.
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Playlist exists in audio service, and is same as playlist we have.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Make sure the list adapter references the service playlist
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    // The adapter can still be missing if refreshPlaylistAdapter has not run yet.
                    // It will pick up the field, which now points at the service's list.
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A specific track from the launch intent wins over plain autoplay. Both flags are
                // cleared so a rebind in a later onStart does not restart playback.
                // Only start playback if the player is stopped or paused on another playlist.
                boolean mayAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, mayAutoPlay is isStopped() || (isPaused() &&
                // different playlist). Example: when the service was empty and was just given our
                // list, a paused check compares the list with itself and gives false.
                if (autoPlayTrack >= 0) {
                    // Play the specified track explicitly - the one we were previously on
                    if (mayAutoPlay) {
                        // playTrack moves the playlist's current index and sends a PLAY intent
                        // that carries the index. Since the service is bound at this point,
                        // playTrack ends by refreshing the UI instead of binding.
                        playTrack(autoPlayTrack);
                    }
                    // Ensure that this request isn't repeated automatically
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // Play the first track explicitly
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    // Ensure that this request isn't repeated automatically
                    autoPlayOnStart = false;
                }
            }
        }

        // onServiceDisconnected runs when the service process goes away unexpectedly, not when
        // unbindService is called.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. audioService and bindingInProgress keep their
            // values until onStop or onDestroy changes them.
            Radio98300.this.serviceBound = false;
        }
    };

    // True if bound to the audio cache service
    private boolean cacheServiceBound;

    // The audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Connection to the cache service. Each connect sets up the cache files and starts a fresh
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The service object is read from the binder in the same way as for the audio service,
            // and the same ClassCastException applies if the binder is of another type.
            Radio98300.this.audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            Radio98300.this.cacheServiceBound = true;
            // The index and cache file names are set as soon as the connection exists, before any
            // download call in this activity can use the service. The cache sync then starts.
            Radio98300.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio98300.this.audioCacheService.mergeAndDelete("Radio98300_cache.dat");
            // A new sync task starts on every connect. onStop cancels the previous one and sets it
            // to null before unbinding.
            cacheTask = new CacheSyncTask();
            // The activity must be set before execute, because doInBackground reads the playlist
            // and both services through this reference.
            cacheTask.activity = Radio98300.this;
            cacheTask.execute();
        }

        // Clears the bound flag and the load task reference. The cache service object itself is
        // kept.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio98300.this.cacheServiceBound = false;
            Radio98300.this.loadTask = null;
        }
    };

    /**
     * Compared with a stream URI by isNewHtml; when they are equal, dialog 3 shows the item
     * without fetching metadata. It is saved and restored across recreation under the key
     * "LastBad7Html". The volatile modifier makes writes visible across threads.
     */
    volatile String lastBadHtml;

    /**
     * Precedence is: the saved preference, then the playlist's mode, then the service's mode, then
     * SEQUENTIAL. Example: with nothing saved and no playlist but a bound service in SHUFFLE,
     * SHUFFLE is returned.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        String savedMode = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
        if (savedMode != null) {
            // valueOf throws IllegalArgumentException when the stored text is not a constant name.
            // The only writer shown, setPlaylistMode, stores mode.name().
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        // mode can be null only when nothing was saved, because valueOf either returns a constant
        // or throws.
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
     * Builds "title (artist, album, year)" with the empty parts left out, appends the URI when the
     * item allows sharing it, and falls back to the URI alone when there is no title. Example:
     * title "Song", artist "A", no album, year "1979", not shareable gives "Song (A, 1979)", which
     * is then wrapped in the listening_to text.
     */
    private String formatTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                // First check for ID3 metadata, and embed for display if present
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // A part counts as present only when it is non-null and non-empty. An empty artist
                // is skipped in the same way as a missing one.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of the three parts is present,
                // so a title with no metadata stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                // Append the track URI if it should be shared
                if (item.hasShareableUri()) {
                    // Reached only when the title is non-empty, so the separator below is always
                    // added before the URI.
                    String description2 = item.uri;
                    if (name.length() > 0) {
                        name += " ";
                    }
                    description = name + description2;
                } else {
                    description = name;
                }
            } else {
                // Used when the item has no title. A null or empty URI leaves the description
                // empty.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // Every result, including an empty description or a null item, passes through the
        // listening_to format string, so callers always get formatted text.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Reports whether the app may change system settings, which setting a ringtone, notification
     * or alarm sound needs.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite exists from API 23 onward. Older releases have no runtime check
        // for this, so the method returns true on them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * First step of the chain for system sounds. The type and item are stored before the dialog is
     * shown, so that onActivityResult can continue with requestStoragePermissionAndSet after the
     * settings screen returns.
     */
    private void requestWriteSettingsAndSet(final int type, int itemIndex) {
        // type is 1, 2 or 3 (ringtone, notification or alarm), the same codes used as context menu
        // group ids and permission request codes.
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Go to the system settings to grant the permission
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI selects this app's entry on the write-settings
                                // screen. It must match the application's package name.
                                intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                                // Request code 50 is the value onActivityResult checks for when
                                // the user comes back from the settings screen.
                                startActivityForResult(intent, 50);
                                break;
                            // The No button and any other button value both drop the pending
                            // request, so a later result cannot act on a stale item.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Dialog was canceled
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Setting a sound needs external storage. When it is not mounted, setTrackAsSound shows a
     * toast and does nothing more.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(state);
        return isMounted;
    }

    /**
     * Returns true when the device reports a phone type. It also returns true when no
     * TelephonyManager is available, which keeps the ringtone option offered in that case.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of the chain. With the storage permission already granted, it sets the sound at
     * once and clears the pending values; otherwise it asks, showing a rationale dialog first when
     * the platform advises one.
     */
    private void requestStoragePermissionAndSet(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;
        // Check if we have permission
        int storagePermission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Example: with permission granted and type 2, the switch below calls
        // setTrackAsSound(itemIndex, TYPE_NOTIFICATION) and then resets both pending fields to -1.
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestCode when
                                        // the button is tapped, which equals type unless another
                                        // request has replaced it since.
                                        ActivityCompat.requestPermissions(Radio98300.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Dialog was canceled
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We have permission, set track as ringtone/notification/alarm
            switch (type) {
                // The mapping 1 to ringtone, 2 to notification and 3 to alarm has to stay in step
                // with onRequestPermissionsResult and with the context menu group ids.
                case 1:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending values are cleared only on this immediate path. The asynchronous paths
            // clear them in their own callbacks.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for use in toast messages.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName = "";
        int typeStringId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            default:
                // Any type other than the three RingtoneManager constants is rejected with an
                // exception. setTrackAsSound is called only with those three.
                throw new IllegalArgumentException ("Invalid type: " +
                        String.valueOf(ringtoneType));
        }
        typeName = getString(typeStringId);
        return typeName;
    }

    /**
     * Checks in order: storage is mounted, a playlist exists, the index is valid, the item is not
     * a live stream, and for ringtones the device has telephony. It then passes the item, the
     * playlist folder and the type to SetRingtoneService. Each failed check shows its own toast.
     */
    private void setTrackAsSound(int itemIndex, int ringtoneType) {
        // The storage check comes before the playlist check, so a missing card is reported even
        // when there is no playlist.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                // A live stream has no fixed file, so it cannot serve as a ringtone, notification
                // or alarm sound.
                if (item.type.isLiveStream()) {
                    // A live stream can't be used as a sound
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // This toast is shown only for TYPE_RINGTONE. Notification and alarm sounds
                    // are allowed without telephony.
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The folder is sent along with the item so the service can find the item's
                    // file within the playlist's folder.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra(
                            "com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra(
                            "com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    // The service reports its outcome with RINGTONE_SET or ERROR broadcasts, which
                    // SetRingtoneReceiver receives while the activity is started.
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Content view of track info dialog 2. onCreateDialog inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * -1 means not yet set. onCreate fills it from StationNames.getStationId, and the share
     * actions pass it to StationNames.getName for their fallback text.
     */
    int themeColor = -1;

    /**
     * One static checker serves every instance of this activity for the parent reachability test.
     */
    private static AndromoActivity.ParentChecker parentResolver =
            new AndromoActivity.ParentChecker();

    /**
     * Category string reported to analytics for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent screen is decided by the shared checker, using the "material"
     * argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio98300_activity_title);
    }

    // Toolbar color, used as background of the music controls
    private int toolbarColor;
    // Text color for the music controls
    private int textColor = -536870913;
    // Accent color derived from the toolbar theme
    private int accentColor = -536870913;

    /**
     * True when the resource track list must be expanded by the playlist manager. It decides
     * between loading a saved file and building the list directly, and it controls the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Null until onCreateOptionsMenu has found the refresh item, and null again when the menu
     * drops that item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is asked for before the menu exists. onCreateOptionsMenu checks it and
     * starts the spinner then.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It is saved across recreation so the menu
     * looks the same afterwards.
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These three flags are false, so onCreateItemContextMenu adds no sound entries.
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * With sharing enabled, the context menu offers the share entry; showShareAction keeps the
     * toolbar share action always visible.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One-shot request to start track 0 once a playlist and the service are both available. It is
     * cleared after use so a later rebind does not restart playback.
     */
    boolean autoPlayOnStart;
    /**
     * One-shot track index taken from the launch intent's "AutoPlayTrack" extra, where -1 means
     * none. It takes precedence over autoPlayOnStart and clears both flags when used.
     */
    int autoPlayTrack = -1;

    // Request code of the pending permission request
    private int pendingRequestCode = -1;
    // Playlist index of the item waiting for the permission
    private int pendingItemIndex = -1;

    /**
     * Read again from PodcastPreferences at every onStart.
     */
    private PlayerType streamPreference = PlayerType.STREAM;

    /**
     * One Toast is reused, so fast repeated toggles replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Phase of the paused-time blink; the blinker's runnable flips it on each tick.
     */
    private boolean blinkVisible;

    private CacheLoader loadTask;
    private CacheSyncTask cacheTask;

    /**
     * Keys in the shared audio preference file. Both store enum constant names, which valueOf
     * parses back.
     */
    protected static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    protected static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Shuffle and repeat modes live in this named preference file, apart from the per-activity
     * file that getPreferences returns, which holds the list position and player state.
     */
    private SharedPreferences getAudioPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Creates the adapter on first use and otherwise hands the current playlist to it, then
     * restores the saved scroll position. After that it handles autoplay in the same way as
     * onServiceConnected, so whichever of the two runs second with both a playlist and a service
     * starts playback, and the other finds the flags already cleared.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter receives this activity three times, as context, item click listener and
        // context menu listener.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio98300);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll to previous position
        restoreListScroll();
        // Without a bound service the request stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Play the specified track explicitly - the one we were previously on
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is stopped and autoPlayTrack is 3, so track 3 plays. The
                // service is paused on this same playlist, so nothing plays but both flags are
                // still cleared.
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Ensure that this request isn't repeated automatically
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                // Ensure that this request isn't repeated automatically
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Applies the mode to the activity's list, to the service's list (which may be the very same
     * object) and to the saved preference, so that getPlaylistMode returns it on the next launch.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list is changed even when it is not this activity's playlist, so the mode
        // applies to whatever the service is playing.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously and returns whether the write succeeded. The result
                // is not checked here.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored, which lets the menu handlers pass null to change a mode
     * without showing a toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused; only its text changes
            // between calls.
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
     * Display rotation read once in onCreate. -1 means no display was available.
     */
    private int displayRotation = -1;

    /**
     * A Handler created during construction attaches to the main thread's Looper, so runnables
     * posted through it run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Scrolls to the first fully visible position stored by saveListState, or to 0 when none was
     * stored.
     */
    private void restoreListScroll() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the list position, and when a playlist exists also its playback state name and
     * current index, in the per-activity preferences.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        // Returns -1 when no row is completely visible, for example with an empty list. That value
        // is stored as 0 instead.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // The state is stored as its enum name, so it can be read back with valueOf.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Created and registered in onStart, and unregistered and set to null in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Asks the playlist manager to read the saved JSON playlist, with maxAgeMillis passed on as
     * the age limit. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which leads
     * to an expansion.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.action.LOAD", null,
                this, Radio98300_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio98300_playlist.json");
        // Values used: 86400000 ms, which is 24 hours, on a normal start and on restart, and 0
        // when the track info dialog was involved.
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view as the busy indicator. If the menu is not built yet,
     * it only records the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        // onCreateOptionsMenu calls this method again after finding the item, and the flag is
        // cleared then.
        if (refreshMenuItem == null) {
            startProgressWhenReady = true;
        } else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * The flag is cleared even when there is no menu item, so a deferred spinner does not appear
     * later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Registered in onStart and unregistered in onStop, as the other local receivers are.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    // True if playing from the playlist
    private boolean isPlayingPlaylist() {
        // Play state is ignored here: a stopped or paused service still counts as playing the
        // playlist if it holds the same playlist.
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlaying;
    }

    // Hands the playlist to the audio service, keeping the position of the track being played
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's position. Example: the
        // service plays item X at index 4 of its old list, and the refreshed list has X at index
        // 6. The item at index 4 no longer matches, so indexOf finds 6, and that becomes the new
        // list's current index before the handoff.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // If the service has no list, the new list is handed over with no index or state
            // copied.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list is a different playlist from the new one, the method
                // returns early and the service keeps its own list.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if the item at that index is
                    // the item the service is actually playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // The lookup tries the item itself first and then its URI, so a track whose
                    // other fields changed can still be found. If neither matches, the index is
                    // -1.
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
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the list rows show the right state for
                // the current track.
                newPlaylist.playbackState = audioService.getState();
            }
            // After this point the service uses the new list object, so later changes to the
            // activity's playlist reach the service too.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    static boolean firstRun = true;

    /**
     * Text for dialog 2. bindTrackInfo fills these fields, onPrepareDialog displays them, and they
     * are saved across recreation so a restored dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Blinks the current playback time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Example: blinkVisible starts false, so the first tick hides the time and sets the
            // flag, the next tick shows it again, and so on. Ticks do nothing until the time view
            // has been looked up.
            if (timeCurrentView != null) {
                int visible = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visible);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Started when the service is paused on this playlist, by the connection callback, the
     * playlist loaded broadcast and the Paused state broadcast.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The time view is forced back to visible, so stopping in the middle of a blink does not leave
     * it hidden. Nothing happens if the view has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar again if needed, since onStop sets it to null, then zeroes it and the
     * time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Acts only when the service holds this playlist. When a track is prepared it shows the
     * position and starts the one-second polling if audio is playing; otherwise it shows 0:00. The
     * play and pause buttons are updated either way.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            // hasTrack separates a prepared track from an idle service. Only a prepared track has
            // a position worth showing.
            boolean isPrepared = audioService.hasTrack();
            if (isPrepared) {
                // Only a null cached view takes the service's text. While the view is cached, the
                // broadcasts keep the title up to date instead.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // If we're already playing, update player time
                int currentPosition = audioService.getPosition();
                // -1 means the service has no position, so 0:00 is shown. Otherwise the
                // milliseconds are formatted by TimeFormatter.
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                // Posting progressRunnable starts its self-repeating one-second updates, which
                // stop once the service is no longer playing.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Resume polling position if playing
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks the view up lazily, so this works before onCreate's lookups and after onStop clears
     * the cached views.
     */
    private void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title survives recreation through
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        // Other code compares this value with the no_track text to decide whether to blank the
        // title when playback stops.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Polls the service once a second while audio is playing. It updates the seek bar when it is
     * cached and otherwise only the time text, and reposts itself through whichever view it used.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // A null service stops the polling, since the runnable does not repost itself.
            if (audioService == null) {
                return;
            }
            // seekBar is set to null in onStop and only resetProgress looks it up again, so after
            // a restart the polling can run on the time view alone.
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    // Update track position and seek bar
                    seekBar.setProgress(currentPosition);
                    // Update time string
                    String timeString = TimeFormatter.format(currentPosition);
                    setTimeText(timeString);
                } else {
                    // The bar receives -1 here; a ProgressBar clamps values below its minimum.
                    seekBar.setProgress(currentPosition);
                    // Update time string
                    setTimeText("0:00");
                }
                // Polling continues only while audio is playing. A pause or stop ends the loop,
                // and updatePlaybackUi restarts it.
                if (audioService.isPlaying()) {
                    // Continue polling if playing
                    seekBar.postDelayed(Radio98300.this.progressRunnable, 1000);
                }
            } else {
                // This branch reposts through timeCurrentView, which setTimeText has just looked
                // up when it was missing.
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    String timeString = TimeFormatter.format(currentPosition);
                    setTimeText(timeString);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Continue polling if playing
                    timeCurrentView.postDelayed(Radio98300.this.progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Plays the playlist entry at index through the service. The item is taken from the adapter,
     * and the playlist is handed over together with the index. When the service is not bound yet,
     * it binds and returns, and onServiceConnected refreshes the UI later.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The current index changes even when nothing is sent to the service because the
            // adapter or the service is missing.
            playlist.setCurrentIndex(index);
        }
        // Get the track item from the recycler view adapter
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // A missing adapter or an item the adapter does not return stops the method here, after
        // the index change.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // With a null service nothing plays. The index moved above stays where it is.
        if (item != null && audioService != null) {
            // Make sure to set the player type
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Call play method on audio service with track index to play
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Radio98300.this,
                    audioService.getClass());
            // The service reads the track index from this extra.
            intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", index);
            startService(intent);
            // Null out track title view so we read it from service when ready
            trackTitleView = null;
            // The binding path uses the same PLAY intent and marks binding in progress, so onStart
            // does not bind a second time.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    // Toggles play and pause buttons
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only when audio is playing and the service holds this
        // playlist. In every other case the play button is shown.
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns "radio_event": the activity type in lower case plus a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Called by the adapter when a row is tapped.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one row. Each entry's group id picks the action and its item id carries
     * the row position, and onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position or a missing playlist leaves the menu empty, without even a header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info. It is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, which matches the check in setTrackAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id selects the action and the item id is the playlist position. Item id -1 and any
     * group not listed here go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Entries without a position cannot be matched to a track, so they are passed on
        // unhandled.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info is handled before the switch. The item is stored and progress dialog 3 is
        // shown; onPrepareDialog then starts the fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    trackInfoItem = selected;
                    // showDialog(3) creates the progress dialog the first time, and
                    // onPrepareDialog runs on every showing.
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 4 come from onCreateItemContextMenu; groups 11 to 19 cover download, cache
        // and playback actions.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Order of checks: write-settings permission first, then the storage
                    // permission, then the sound is set. Each step hands over to the next through
                    // the pending fields.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettingsAndSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettingsAndSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettingsAndSet(3, itemId);
                    }
                }
                break;
            // Shares the selected item's description as plain text through an ACTION_SEND chooser.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String shareText = formatTrackDescription(selected);
                            // Falls back to the station name when the formatted description comes
                            // out empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        StationNames.getName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            // Download and play: the cache service starts the download with a pending PLAY intent
            // that the service can fire once the file is ready.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Every PendingIntent gets its own request code from IdGenerator.next().
                        // Extras are not compared when PendingIntents are matched, so reusing a
                        // code and intent could return an older intent with stale extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", itemId);
                        // The play intent carries everything the audio service needs without this
                        // activity: track index, player type, playlist id, manager prefix and the
                        // optional title.
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio98300_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
                        }
                        // A service PendingIntent that reloads this playlist's JSON file travels
                        // inside the play intent.
                        Intent loadIntent = Radio98300_PlaylistManager.createLoadIntent(this, "Radio98300_playlist.json");
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flag 0 returns an existing matching PendingIntent unchanged; the fresh
                        // request code above keeps them separate.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent carries the URI, an autoplay flag set to true and the pending
                            // play intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download, for downloadable items that are not live streams.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // A plain download does not autoplay: AUTOPLAY is false in the intent, and
                        // downloadFile is used when the service is bound.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(selected.uri);
                        }
                    }
                }
                break;
            // Cancel download.
            case 13:
                // Cancelling needs a bound cache service. Unlike download and delete, there is no
                // intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Both groups play the chosen row through playTrack.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the service holds this playlist and the row is its current
            // track. Otherwise it does nothing.
            case 16:
                // Same guard as for stop below: a pause on another row or another playlist is
                // ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Stops the row if it is currently playing, then resets its cache order to 0 and
            // redraws the list.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track, playback stops directly on the service object, not
                    // through an intent.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemOrder(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemOrder(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // The list is redrawn only when something actually changed.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete the cached copy.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // Without a bound cache service, a DELETE intent carrying the URI does the
                        // same work.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCached(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service. Previous and next go to
     * the service when it holds this playlist, and otherwise move the local cursor. The shuffle
     * and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the playlist to the service and sends the PLAY intent. Nothing happens
        // without a service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Sends the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service holds this playlist it handles the step, and the list updates
            // through the state broadcasts.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Without playback, only the playlist's cursor moves, and the list is redrawn to
                // show it.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same pattern as previous, using the service's NEXT action.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Advances the cursor in MANUAL mode when the service is not playing this list.
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Reads the effective mode through getPlaylistMode, so a saved preference wins over
            // the list's own field.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. A missing playlist or a null
            // mode counts as OFF, so the first tap turns on single-track repeat.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                default:
                    break;
            }
        }
    }

    /**
     * Return from the write-settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsAndSet uses.
        if (requestCode == 50) {
            // The permission is checked again, since returning from the screen does not mean it
            // was granted.
            if (canWriteSettings()) {
                // Moves on to the storage step with the stored type and item. If either was
                // cleared, nothing happens.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // Denied: the pending request is dropped.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Result of the storage permission request. The request code is the sound type 1, 2 or 3, and
     * a grant sets that sound for the stored item.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request was interrupted, so the length is
                // checked before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after every result, including denials and codes handled
        // by the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the
     * activity's list, a missing file triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded file replaces the playlist, gets repeat and shuffle modes, is synced with
            // the service, shown and saved back. The playback UI is then refreshed.
            if ("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if playlist is playing
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is restored from the saved mode (OFF if none), while the shuffle mode is
                // carried over from the current mode.
                String savedRepeat = getAudioPrefs().getString(PREF_REPEAT_MODE, null);
                // valueOf throws on a saved name that is not a RepeatMode constant. setRepeatMode
                // stores mode.name().
                Playlist.RepeatMode repeatMode = savedRepeat != null ?
                        Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Get loaded playlist
                Playlist expandedPlaylist = Radio98300_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the current list and the UI untouched.
                if (expandedPlaylist != null) {
                    // isPlaying was computed before this assignment on purpose. After playlist is
                    // replaced, isSamePlaylist would compare the service list with the new list
                    // rather than the one the service was actually playing.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first carries the service's current index over to the new list
                    // before the adapter shows it.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    // savePlaylist hands this list to the manager as its current playlist and
                    // writes it back to the file.
                    savePlaylist();
                    // isPlaying is also true when the service had no list at all, so an idle
                    // service gets the loaded list.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Blinking resumes when the service is paused on the newly loaded list.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Start blinking the current playback time
                        startBlinking();
                    }
                }
            } else if ("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No internal stored playlist, just expand
                startPlaylistExpand();
            } else if ("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if playlist is playing
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The expanded branch works like the loaded one, but there is no save here and no
                // playback UI refresh. The spinner stops even when no list arrives.
                String savedRepeat = getAudioPrefs().getString(PREF_REPEAT_MODE, null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ?
                        Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Get expanded playlist
                Playlist expandedPlaylist = Radio98300_PlaylistManager.getCurrentPlaylist();
                // A missing list leaves the activity's playlist as it was; only the spinner stops.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the spinner started by startPlaylistExpand.
                stopRefreshProgress();
            } else if ("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name in the STATUS extra. Without the extra, the
                // error is ignored.
                String statusExtra = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws on a name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING stops the spinner; other statuses leave it running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both recognised actions have empty branches, so receiving them changes nothing.
            if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Its onReceive has an empty body, so any broadcast delivered to it has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Order: the controls are inflated and wired, the list is set up, saved state is restored, the
     * autoplay flags are read, and then the playlist is either requested from the manager or built
     * from resources. Volume, ads, rotation and colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the broadcast manager for local intents
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The title comes from the activity's string resource.
        setToolbarTitle(R.string.Radio98300_activity_title);

        // Add overlaid music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is inflated with the radio controls layout. If inflation returns null, the stub
        // is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // inflate normally returns the new view. The null check hides the placeholder if it
            // does not.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Set up button listeners
        if (playButton == null) {
            // Each button is looked up once and given this activity as its click listener, so
            // onClick routes by view id.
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

        // The layout must contain R.id.recycler, since the next call uses the result without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if changes in content
        // do not change the layout size of the recycler.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme colour is filled once, unless it was already set.
        if (themeColor == -1) {
            themeColor = StationNames.getStationId(this);
        }

        // True if the track info dialog was showing or its info was being fetched
        boolean gettingTrackInfo = false;
        // Restores the dialog flags, the track info text, the status title and the menu flags that
        // onSaveInstanceState wrote, using the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;

            // The key has to match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a metadata fetch was under way, which counts as track info
            // involvement below.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not showing at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is applied at once, so it shows before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Set flag for whether to start progress spinner when ready
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Set flag for whether playlist is expandable, and might need to be refreshed
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reads the launch intent's track and notification extras.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 when the extra is absent, so no specific track is requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay applies only to a fresh launch that did not come from a notification. Example:
        // after a rotation savedInstanceState is non-null, so it is false; opened from a
        // notification, it is false as well.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is idle, the list is either requested from it or built here. If it is
        // busy, its later broadcast delivers the list instead.
        if (!Radio98300_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable (
                    this,
                    R.array.Radio98300_track_types, R.array.Radio98300_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Read the saved playlist; while track info is involved, accept any age
                long maxAgeMillis = 86400000L;
                // gettingTrackInfo is true when the dialog was showing or a track info item was
                // saved.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylistFile(maxAgeMillis);
            } else {
                // Playlist is not expandable, just build it from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path string is used in startPlaylistExpand; the two must stay the same.
                expander.path = "Radio98300/radio_playlist_468308_504518_98300";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Radio98300_track_files, R.array.Radio98300_track_titles,
                        R.array.Radio98300_track_descriptions, R.array.Radio98300_track_types);
                // Shuffle comes from getPlaylistMode, but repeat starts as OFF here, unlike the
                // broadcast paths, which restore the saved repeat mode.
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, matching startPlaylistExpand.
                tracks.id = getClass().getName();
                // refreshPlaylistAdapter runs at once, so the list shows without waiting for any
                // service.
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // A worker thread is already processing the playlist
            if (savedInstanceState == null) {
                // On a fresh start the flags are worked out again from the resources. After
                // recreation they come from the bundle.
                needRefreshAction = Playlist.isExpandable(
                        this,
                        R.array.Radio98300_track_types, R.array.Radio98300_track_files);
                playlistExpandable = needRefreshAction;
            }
            // The spinner shows only during an expansion, not during a plain load.
            if (Radio98300_PlaylistManager.isExpanding(this)) {
                // Only show the refresh spinner if the refresh flag is active
                startRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad area.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded only when a display was returned.
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors resolve the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the options menu. The share action can be pinned to the toolbar, and the refresh item
     * is kept only when the playlist can be expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With showShareAction true, share is shown as an action with its icon; otherwise it is
        // removed.
        if (showShareAction) {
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

        // Keeping the item lets startRefreshProgress expand it. A spinner that was requested
        // earlier starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            // Without a refresh item, startRefreshProgress only records its flag.
            refreshMenuItem = null;
            // Remove the refresh menu item if playlist never needs to expand
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater as well as the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Last title text shown. It is saved across recreation and compared with the no_track text on
     * stop.
     */
    String statusText;

    /**
     * Handles menu selections. Shuffle entries leave isHandled false, so those items are also
     * passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean isHandled = false;
        switch (itemId) {
            // These menu changes set the mode without a toast, since the message is null.
            case R.id.shuffle_mode_off:
                setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            // Repeat entries act only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode (
                            Playlist.RepeatMode.OFF,
                            null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                        isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    isHandled = true;
                }
                break;
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            // Shares what the service is playing. If the service has no track, it uses this
            // playlist's current item, and failing that the station name. Example: the service
            // plays "Song" with a shareable URI, giving the listening_to text with "Song", then a
            // space, then the URI.
            case R.id.share: {
                String shareText = "";
                // The service's track counts here even when it belongs to another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    // The URI is appended only when the item allows sharing it.
                    if (item2 != null && item2.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // formatTrackDescription applies the listening_to wrapper itself.
                    shareText = formatTrackDescription(playlist.getCurrentItem());
                }
                // The station name is the last resort, when nothing else produced text.
                if (shareText.length() == 0) {
                    // Share in general
                    shareText = getString(R.string.listening_to,
                            StationNames.getName(this, themeColor));
                }
                // ACTION_SEND with text/plain lets the user pick a target app for the text.
                Intent intent = new Intent (Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                isHandled = true;
                break;
            }
            // Sends STOP to the service. The item counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    // Call stop method on audio service
                    Intent intent2 = new Intent(
                            audioService.getStopAction(),
                            null,
                            Radio98300.this,
                            audioService.getClass());
                    startService(intent2);
                }
                isHandled = true;
                break;

            // Refresh saves the list position first, then starts an expansion that redraws the
            // list when it finishes.
            case R.id.refresh:
                saveListState();

                // Refresh playlist
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Sets the mode on the service, on the activity's list and in the saved preference. Unlike
     * setPlaylistMode, the service is told through its own setter, not through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // Without a service, only the list and the preference change.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Clean up on exit
     */
    @Override
    public void onDestroy() {
        // Cancels any metadata fetch and drops the service reference. Unbinding has already
        // happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list position on every pause, so restoreListScroll can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    /**
     * On return to a stopped activity, an expandable playlist is refreshed according to the
     * manager's stored status.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onRestart() {
        super.onRestart();
        // Lists built directly from resources need no refresh.
        if (playlistExpandable) {
            // Remove any current ad
            AdHelper.refresh();
            // Check internal storage freshness
            PlaylistStatus playlistStatus = Radio98300_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Refresh playlist from file
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Seeds the manager with a playlist built from the expander settings, then starts an EXPAND
     * request that carries the resource array ids, the file name and the save flag. The result
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpand() {
        // Expand playlist in the playlist manager service
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio98300_PlaylistManager.class);
        // The expander settings match onCreate's direct build, so either path yields the same id
        // and path.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio98300/radio_playlist_468308_504518_98300";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The manager's current playlist is set before the service starts.
        Radio98300_PlaylistManager.setCurrentPlaylist(expander.build());
        // The service receives resource ids, not strings, and reads the arrays itself.
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio98300_track_files);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio98300_track_titles);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio98300_track_descriptions);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio98300_track_types);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio98300_playlist.json");
        // With this flag the manager also writes the expanded list to the JSON file, which is why
        // the expanded broadcast branch does not save.
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start spinner to show we're busy
        startRefreshProgress();
    }

    // The local manager for broadcasting intents within the app
    private LocalBroadcastManager localBroadcastManager;
    // The receiver for audio service updates
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Binds the audio and cache services unless already bound, registers the three local
     * receivers, and refreshes the controls. The callbacks complete the setup once the services
     * connect.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Pull stream preference from prefs each start
        streamPreference = PodcastPreferences.getPlayerType(this);
        // Bind to local audio service
        if (!serviceBound && !bindingInProgress) {
            // Marked before bindService, so a second onStart or a playTrack call does not start
            // another binding.
            bindingInProgress = true;
            Intent startPlaylistAudioIntent = new Intent(
                    "com.galravik.usaclassicrockradio.audio.action.START",
                    null,
                    Radio98300.this,
                    AudioService.class);
            startPlaylistAudioIntent.putExtra(
                    "com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed. onServiceConnected fires later on
            // the main thread.
            bindService(startPlaylistAudioIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The flag takes bindService's return value, so onStop unbinds a requested binding even
        // before it has connected.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when missing. onStop unregisters them and sets them to null,
        // which prevents double registration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
            // The category is added to each filter, as it is for the other receivers.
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
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update current track info in UI
        updatePlaybackUi();
    }

    /**
     * Order: the playlist is saved if the manager is idle, the sync task is cancelled, both
     * services are unbound, the receivers are unregistered, the cached views are dropped and the
     * spinner stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save any unsaved playlist changes
        if (playlistExpandable && !Radio98300_PlaylistManager.isSavingOrExpanding(this)) {
            // The save happens only for expandable lists and only when the manager is not already
            // saving or expanding.
            savePlaylist();
        }
        // The task is cancelled before unbinding, so it stops its loop before the cache service
        // goes away.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindingInProgress is reset only here, when the service had connected.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Reset together with the bound flag, so the next onStart binds again.
            bindingInProgress = false;
        }
        // Unbinds the cache service if a bind was requested.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Each receiver is unregistered and set to null, so onStart registers a fresh one.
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
        // These views are dropped so the next updates look them up again.
        trackTitleView = null;
        seekBar = null;
        // Stop refresh spinner if any
        stopRefreshProgress();
    }

    /**
     * Intentionally empty.
     */
    @Override
    protected void onUserLeaveHint() {/*no-op*/}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs during a configuration change, before the activity is destroyed and recreated.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set flag as we are being destroyed and recreated
        retainingInstance = true;
        // The superclass value is returned unchanged.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * Saves the activity state.
     *
     * @param savedInstanceState state bundle
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the dialog flags, the track info text, the menu flags and the title under the
        // keys that onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);

        // Saved only when a fetch is under way. Its presence tells onCreate to accept a playlist
        // file of any age.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // A null value is stored as null and read back as null.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // onCreate uses this flag both to show the dialog state and to relax the file age limit.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Record scroll position of the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is taken from the dialog's scroll view only while the dialog is
            // showing.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // All six strings are written even when null, and getString returns them unchanged.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The title is restored in onCreate through setTrackTitle.
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Creates dialog 2 (track info) and dialog 3 (progress while fetching). Each is created once
     * and reused until removeDialog drops it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Any other id goes to the superclass.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it and the scroll
                // offset can be saved.
                final View v = factory.inflate(R.layout.audio_track_info, null);
                // A later creation of dialog 2 replaces this reference with the new view.
                trackInfoView = v;
                AlertDialog.Builder adb = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(v)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so a dismissed dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back and outside taps count as cancel here.
                                showingTrackInfo = false;
                            }
                        });
                dialog = adb.create();
                break;

            // The progress dialog is indeterminate and cancellable.
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(
                        getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the fetch, drops the item and removes the
                                // dialog, so the next showing builds a fresh one. With no running
                                // task, cancelling only closes it.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    // removeDialog drops the saved instance, so onCreateDialog
                                    // runs again next time.
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 gets its texts on each showing. Dialog 3 starts a new fetch on each showing.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The fields are filled only while the dialog is meant to be showing and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows track_has_no_title instead.
                        titleView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ?
                                getString(R.string.track_has_no_title) : trackInfoTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are hidden together when the
                    // value is empty, and shown together otherwise.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    // Same rule for the album section.
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // Same rule for the stream status section.
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastInfoText != null) {
                            shoutcastInfoText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastInfoText != null) {
                            shoutcastInfoText.setText(trackInfoShoutcast);
                            shoutcastInfoText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    // Same rule for the description section, which also restores the scroll
                    // offset.
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);
                            // The scroll is restored only when a description is shown, since that
                            // is when the content may need scrolling.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting waits until the view has been laid out, so the scroll
                                // position is applied after layout.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            // Preparing dialog 3 starts a new metadata fetch every time it is shown. A stream's
            // listener ends in showTrackInfoDialog, which swaps this dialog for dialog 2; the tag
            // listener and the posted runnables close it themselves.
            case 3:
                // The item is copied into a final local because the field is cleared when the
                // result arrives.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Streams are queried from their server, assets through a file descriptor, and
                    // other tracks through their file.
                    if (item.type.isLiveStream()) {
                        // isNewHtml returns false for a null URI or one equal to lastBadHtml, and
                        // those cases skip the fetch.
                        if (!isNewHtml(item.uri)) {
                            // This stream already failed, show the item without metadata
                            showTrackInfoDialog(item, TrackInfo.empty());
                        } else {
                            // The item is stored again so a recreation during the fetch knows it
                            // is still running.
                            trackInfoItem = item;
                            // Get metadata from the stream server
                            StreamInfoTask2.AudioFocusListener streamListener = new Radio98300$15(this, item);
                            // The task is kept in trackInfoTask so cancelling the progress dialog
                            // or onDestroy can cancel it.
                            StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    } else {
                        // Non-stream items go through the same metadata callback whichever source
                        // is read.
                        trackInfoItem = item;
                        MetadataCallback listener = new Radio98300$16(this, item);

                        // Assets are opened from the app's asset store, not by URI.
                        if (item.isAsset()) {
                            // Get metadata and description from an asset file
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String trackString = item.uri;
                                // Example: folder "music" and URI "a.mp3" give the asset path
                                // "music/a.mp3". An empty or missing folder leaves the URI as it
                                // is.
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    trackString = folderName + "/" + trackString;
                                }
                                // openFd throws IOException for a missing asset or one stored
                                // compressed.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackString)});
                            } catch (IOException e) {
                                // On failure the state is cleared and a runnable is posted, so no
                                // fetch is left running.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The runnable is posted rather than run directly, so it runs
                                // after the current dialog preparation finishes.
                                if (handler != null) {
                                    handler.post(new Radio98300$17(this, item));
                                }
                            }
                        } else {
                            // Get metadata and description from the track file
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to query, a runnable is posted instead of starting a fetch.
                    if (handler != null) {
                        handler.post(new Radio98300$18(this));
                    }
                }
                break;
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    // True if the cache file with the given id exists
    private boolean isCachedFileExists(String fileId) {
        // True only with a bound cache service, a non-empty file id and an existing file in the
        // service's cache directory.
        return audioCacheService != null && fileId != null && fileId.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileId).exists();
    }

    // Save the playlist to JSON file
    private void savePlaylist() {
        // Requests a save of the current playlist to the JSON file.
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98300.PlaylistManager.action.SAVE",
                null, this, Radio98300_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio98300_playlist.json");
        // The list is handed to the manager before the intent is sent, so the save writes this
        // playlist.
        Radio98300_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Cancelling
     * goes to the separate listener.
     */
    private void showPermissionDialog (
            String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The dialog is built and shown at once; no reference to it is kept.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called with a fetch result. It clears the fetch state right away, then on the main thread
     * closes the progress dialog, fills the track info fields and opens dialog 2 with its scroll
     * reset.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo info) {
        // Clearing these stops a recreation from treating the finished fetch as still running.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // All dialog work is posted to the main-thread handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 first means the next track info request creates and
                    // prepares a fresh progress dialog.
                    removeDialog(3);
                    bindTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The result is not used.
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog text fields. Example: a song title "X" gives the item title, two line
     * breaks, then "X", followed by online or offline status and listener, peak, maximum and
     * bitrate lines.
     */
    private void bindTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcast = "";
        // The comparison with TrackInfo.empty() is by reference, so only that exact instance
        // counts as having no metadata.
        if (info != null && info != TrackInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // The item title is shown alone when the song title is empty.
            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                    item.title + newline + newline + info.getSongTitle() : item.title;
            // A non-zero status counts as online.
            shoutcast += getString(info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += newline;
            shoutcast += getString(
                    R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcast += newline;
            shoutcast += getString(
                    R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += newline;
            shoutcast += getString(
                    R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += newline;
            shoutcast += getString(
                    R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        // Empty when there is no metadata, which hides that section.
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared, so their sections stay hidden for every item shown
        // through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item itself, not from the fetched info.
        trackInfoDescription = item.description;
    }

    /**
     * Loads the ad again after a delayed load signal.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Receives the toolbar's palette. A toolbar colour of -1 leaves the controls' background
     * unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // The background is set only when a real colour arrives.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlContainer != null) {
                controlContainer.setBackgroundColor(this.toolbarColor);
            }
        }
        // The text colour is applied even when the toolbar colour was -1.
        applyThemeColors(textColor);
    }

    /**
     * Works out the controls' text colour and then tints the buttons and texts with it. -1 means
     * the colour is resolved from the toolbar theme, or the previous value is kept when the theme
     * attribute is missing.
     */
    private void applyThemeColors(int textColor) {
        // -1 is the "not given" marker here and in onToolbarSwatchReady.
        if (textColor == -1) {
            int toolbarThemeRes = ThemeAttrs.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, toolbarThemeRes));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        // The accent starts as the text colour and is replaced when the toolbar theme resolves.
        accentColor = this.textColor;
        int toolbarThemeRes = ThemeAttrs.resolveAttr(this,
                R.attr.toolbar_theme);
        // A theme attribute of 0 means it was not found, and then the accent stays equal to the
        // text colour.
        if (toolbarThemeRes != 0) {
            accentColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, toolbarThemeRes), this.textColor);
        }

        // Local lookups are used here, not the cached button fields, so the tint works before or
        // after those fields are set.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.textColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The screen's layout, which must contain the recycler, the music controls stub and the ad
     * area.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Back is handled by the superclass as usual.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Follows the audio service's state, position, title and error broadcasts, but only while the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so a different screen's playback does
            // not change these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
                // The state must be present. Enum valueOf throws NullPointerException on null and
                // IllegalArgumentException on an unknown name.
                String stateExtra = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);
                // Each state sets the buttons, the blinking and the time display. The list is
                // redrawn afterwards.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state) {
                    // Preparing shows the new title, marks the controls as playing and zeroes the
                    // time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stop blinking the current playback time
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the progress and blanks the title, unless the title shows the
                    // no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        // Stop blinking the current playback time
                        stopBlinking();
                        // Example: the title reads "Song" and playback stops, so the title becomes
                        // empty; a title of no_track is left as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the controls, which also restarts the position polling.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        // Stop blinking the current playback time
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Start blinking the current playback time
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Redrawn after every state change, so each row's state matches playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is missing. The seek bar is moved only
                // when it is cached.
                if (seekBar != null) {
                    // The same position feeds both the bar and the formatted time.
                    int currentPosition = intent.getIntExtra(
                            "com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String timeString = TimeFormatter.format(currentPosition);
                    setTimeText(timeString);
                } else {
                    int currentPosition = intent.getIntExtra(
                            "com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(currentPosition);
                    setTimeText(timeString);
                }
            } else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update track title
                String nowPlayingText = intent.getStringExtra(
                        "com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and the title is not
                // the placeholder, non-empty text is replaced by an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                // setTrackTitle also updates statusText for those checks.
                setTrackTitle(nowPlayingText);
            } else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
                // The error message replaces the title. A missing message changes nothing.
                String errorMessage = intent.getStringExtra(
                        "com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Update track title
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and with playback on a worker
     * thread, then redraws the list on the main thread if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        // The activity whose playlist state will be synced with the cache state
        Radio98300 activity;

        /**
         * Runs off the main thread and returns a boolean that says whether any cache record
         * changed.
         */
        @Override
        protected Object doInBackground (Object... params) {
            // Sync cache status with cache contents
            boolean changed = false;

            // Needs both the playlist and the cache service. Otherwise nothing changes and false
            // is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isCachingEnabled = NetworkState.isCacheEnabled();
                boolean isAutoDownloading = NetworkState.isDownloadAllowed();
                // With the audio service, playback state is also synced. Without it, only the keep
                // and downloaded rules run.
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() serves as the comparison item when the service is not
                    // playing this list.
                    AudioItem currentItem = isPlaylistPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The count is taken once before the loop.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every item, so a cancel from onStop ends the loop early.
                        if (isCancelled()) {
                            // If canceled, don't bother with further updates
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String filename = item.uri;
                        // Marks whether this row is the track the service is playing.
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        // Rows without a cache record are skipped by the rules below, though the
                        // playback sync further down still applies.
                        if (activity.audioCacheService.containsItem(filename)) {
                            CacheItem idItem
                                    = activity.audioCacheService.getCacheItem(filename);
                            // A kept item loses its keep flag when caching is off or its file is
                            // gone. A downloaded item that is not kept gains the flag if its file
                            // exists, or is reset to NONE if it does not.
                            if (idItem.keep) {
                                // Make sure item is still cached
                                boolean fileExists = isCachingEnabled &&
                                        activity.isCachedFileExists(idItem.fileName);
                                // Example: caching is turned off, so fileExists is false and every
                                // kept item is unmarked.
                                if (!fileExists) {
                                    activity.audioCacheService.setItemKeep(filename, false);
                                    changed = true;
                                }
                            } else if (idItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Same file test as above, but for downloaded items that are not
                                // yet kept.
                                boolean fileExists = isCachingEnabled &&
                                        activity.isCachedFileExists(idItem.fileName);
                                // An existing file makes the download permanent, and a missing one
                                // returns the item to NONE.
                                if (fileExists) {
                                    activity.audioCacheService.setItemKeep(filename, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                }
                                // Either outcome counts as a change.
                                changed = true;
                            }
                            // The state is read from the record fetched before the updates above.
                            CacheItem.CacheState itemState = idItem.state;
                            // Queued items are downloaded only when automatic download is allowed
                            // and the item is downloadable and not a live stream.
                            if (isAutoDownloading && itemState == CacheItem.CacheState.QUEUED) {
                                // Live streams are never downloaded here.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                    itemState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlaylistPlaying || !isCurrentItem)) {
                                // A record still marked playing or streaming for a row that is not
                                // the current track is set to STOPPED.
                                activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record is set to STREAMING, PLAYING or PAUSED to
                        // match the service. A stopped service leaves it unchanged.
                        if (isPlaylistPlaying && isCurrentItem) {
                            // Make sure the item state in the cache service matches playback
                            if (activity.audioService.isPlaying()) {
                                // Streaming and local playback are recorded as different states.
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                // Paused is recorded only when the service reports it.
                                activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service, just update cache status
                    int count = activity.playlist.size();
                    // Without a service, only the keep and downloaded rules run, as in the branch
                    // above.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            // If canceled, don't bother with further updates
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String filename = item.uri;
                        if (activity.audioCacheService.containsItem(filename)) {
                            CacheItem idItem
                                    = activity.audioCacheService.getCacheItem(filename);
                            // Same rule: a kept item without a usable file loses its keep flag.
                            if (idItem.keep) {
                                // Make sure item is still cached
                                boolean fileExists = isCachingEnabled &&
                                        activity.isCachedFileExists(idItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setItemKeep(filename, false);
                                    changed = true;
                                }
                            } else if (idItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Same rule: a downloaded item is kept if its file exists and
                                // reset to NONE otherwise.
                                boolean fileExists = isCachingEnabled &&
                                        activity.isCachedFileExists(idItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setItemKeep(filename, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The primitive is boxed to Boolean for onPostExecute.
            return changed;
        }

        /**
         * Runs on the main thread after doInBackground.
         */
        @Override
        protected void onPostExecute(Object updatedObj) {
            // The cast unboxes the Boolean returned by doInBackground.
            Boolean changed = (Boolean)updatedObj;
            // The list is redrawn only if the task was not cancelled, something changed and the
            // recycler exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing is undone on cancel; the updates made before the cancel stay in place.
         */
        @Override
        protected void onCancelled () {
        }
    }

}
