/*
 * Drives one radio station's screen: a RecyclerView playlist, play, pause and stop buttons, a
 * track-info dialog and per-track context actions. Playback goes through a bound AudioService and
 * cache records through a bound AudioCacheService. The playlist comes from
 * Radio98294_PlaylistManager, which the activity drives with start intents and hears back from
 * over local broadcasts. onStart binds both services and registers three receivers, and onStop
 * undoes all of that, so service-dependent paths check audioService or audioCacheService for null
 * first. The playlist field is replaced by the service's or the manager's instance when they hold
 * the same list, so selection and playback state live in one object.
 */
package com.galravik.usaclassicrockradio;

import android.media.AudioManager;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio98294
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Starts at -1 and is resolved through StationNames.getStationId in onCreate. It is used only
     * to name the station in share text when no track text can be built.
     */
    int stationId;
    /**
     * Created in onCreate and used to register the three receivers in onStart and unregister them
     * in onStop. Local broadcasts stay inside the process and are delivered on the main thread.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each of these receiver fields is non-null only between onStart and onStop. The null checks
     * there keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list shown by the adapter. It is replaced by the service's instance in
     * onServiceConnected when both describe the same playlist, and by the manager's instance when
     * a load or expansion finishes.
     */
    private Playlist playlist;
    /**
     * Taken from the binder's serviceRef when the connection comes up, and cleared in onDestroy.
     * Almost every control and broadcast handler checks it for null first, because it stays null
     * until the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks a bind request in flight, so onStart doesn't bind again before
     * onServiceConnected sets serviceBound. onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Set when the cache connection comes up. While it is null, the download and delete actions
     * fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private Radio98294.CacheSyncTask cacheSyncTask;
    /**
     * Holds bindService's return value, so it becomes true as soon as the bind request is
     * accepted, before onServiceConnected runs.
     */
    private boolean cacheBound = false;
    /**
     * These trackInfo fields hold what dialog 2 shows. They are written by showTrackInfo, read by
     * onPrepareDialog, and saved and restored with the instance state, so the open dialog survives
     * recreation with its scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info fetch is running. Dialog 3's onPrepareDialog reads it, and it is saved
     * as "GettingTrackInfo" so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Saved under "LastBad7Html" and compared by hasNewHtml. Being volatile, a write from any
     * thread is seen by later reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible. OK or cancel clears it, and onCreate passes a
     * maximum age of 0 instead of 24 hours to the playlist load when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Root view of dialog 2, kept so onPrepareDialog can fill its fields and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlayerType streamMode;
    /**
     * The constructor sets the ringtone, notification and alarm flags to false and the share flag
     * to true. Each flag both adds its context-menu entry and gates the handler for that entry.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * -1 in both fields means no request is pending. Otherwise they carry the action type (1, 2 or
     * 3) and the track index across the rationale dialog, the system permission prompt and the
     * write-settings screen.
     */
    private int permRequestCode;
    private int permRequestTrack;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the options menu exists, so
     * onCreateOptionsMenu can start it once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved and
     * restored. It is also compared with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private TextView currentTimeView;
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarColor;
    private int toolbarTheme;
    private int toolbarTextColor;
    private Toast toast;
    /**
     * Toggled by the blink runnable on each tick to alternate the time label while paused.
     */
    private boolean labelVisible;
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for track 0 to play once the service and playlist are both ready.
     * autoPlayTrack (-1 for none) names a specific track from the launch intent and takes
     * precedence.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack;
    private boolean retainingConfig;
    /**
     * Shared by every instance and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    private static boolean enabled;
    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity, the
     * main thread for framework-created activities. Posting through it moves dialog work onto that
     * thread.
     */
    private final Handler mainHandler;
    private int lastRotation;
    private CacheLoader pendingTrackInfo;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Blinks the time label while playback is paused. It is started on a Paused state and stopped,
     * with the label forced visible, on Playing, Stopped and Preparing.
     */
    private BlinkTimer blinkTask;
    /**
     * Updates the seek bar and time once and posts itself again one second later while the service
     * is playing, so the loop stops on its own after pause or stop.
     */
    private Runnable progressRunnable;

    /**
     * Builds share text for one item. The title is followed by the non-empty artist, album and
     * year in parentheses and comma-separated, so "Song" with artist "Band" and year "1970" gives
     * "Song (Band, 1970)". A shareable URI is appended after a space; with no title only the URI
     * is used. The result is placed into the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of the three fields is present,
                // so a bare title stays as it is.
                if (haveArtist || haveAlbum || haveYear) {
                    String metadata = title + " (";
                    if (haveArtist) {
                        metadata = metadata + artist;
                        if (haveAlbum) {
                            metadata = metadata + ", " + album;
                        }

                        if (haveYear) {
                            metadata = metadata + ", " + year;
                        }
                    } else if (haveAlbum) {
                        metadata = metadata + album;
                        if (haveYear) {
                            metadata = metadata + ", " + year;
                        }
                    } else if (haveYear) {
                        metadata = metadata + year;
                    }

                    title = metadata + ")";
                }

                // Here title can't be empty, because this branch needs a non-empty title, so the
                // URI always follows a single space.
                if (item.hasShareableUri()) {
                    result = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    result = title;
                }
            } else {
                // With no title, the URI alone is shared, or an empty result when the URI is
                // missing too.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{result});
    }

    /**
     * First step of setting a track as a ringtone, notification or alarm sound once write-settings
     * access is known. The type and track are stored before anything else because the permission
     * paths finish in other callbacks that read them back. The system request uses the type itself
     * as request code, so onRequestPermissionsResult gets 1, 2 or 3 back.
     */
    private void handleStoragePermission(int type, int trackIndex) {
        this.permRequestCode = type;
        this.permRequestTrack = trackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when access is already held, which
        // sends control to the direct setAsRingtone branch below.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system asks for a rationale, the user confirms first and the request is
            // made only after "yes".
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons: -1 is the positive
                                // button, which requests the permission with the stored code; -2
                                // is the negative button, which drops the pending request.
                                switch (which) {
                                    case -2:
                                        Radio98294.this.permRequestCode = -1;
                                        Radio98294.this.permRequestTrack = -1;
                                        break;
                                    case -1:
                                        ActivityCompat.requestPermissions(
                                                Radio98294.this,
                                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                Radio98294.this.permRequestCode
                                        );
                                        break;
                                    default:
                                        Radio98294.this.permRequestCode = -1;
                                        Radio98294.this.permRequestTrack = -1;
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio98294.this.permRequestCode = -1;
                                Radio98294.this.permRequestTrack = -1;
                            }
                        }
                );
            } else {
                // Without a rationale the request goes out at once, and the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        type
                );
            }
        } else {
            // Permission is already granted. Menu type 3 becomes ringtone type 4 because
            // getRingtoneTypeName throws for 3 and names 4 as the alarm sound.
            switch (type) {
                case 1:
                    this.setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setAsRingtone(trackIndex, 4);
            }

            // The request was handled in place, so nothing is left for a later callback.
            this.permRequestCode = -1;
            this.permRequestTrack = -1;
        }

    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAge is in milliseconds;
     * callers pass 86400000 (24 hours) or 0. The outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent =
                new Intent(
                        "com.galravik.usaclassicrockradio.Radio98294.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio98294_PlaylistManager.class
                );
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98294_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Receives the result of a metadata fetch and opens dialog 2. The fetch state is cleared at
     * once so the fetch counts as finished, and the UI work is posted through mainHandler. The
     * posted code removes the progress dialog, builds the dialog fields and calls showDialog(2),
     * whose onPrepareDialog copies the fields into the views.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo metadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Radio98294.this.removeDialog(3);
                            String onAirStatus;
                            // Identity comparison: TrackInfo.empty() counts as no metadata,
                            // which gives just the item title and an empty status block.
                            if (metadata != null && metadata != TrackInfo.empty()) {
                                // The platform line separator joins the parts. A station title
                                // "Rock" and song "Hit" give "Rock", a blank line, then "Hit".
                                String eolMarker = System.getProperty("line.separator");
                                Radio98294.this.trackInfoTitle =
                                        metadata.getSongTitle().length() > 0
                                                ? item.title + eolMarker + eolMarker + metadata.getSongTitle()
                                                : item.title;
                                // A non-zero metadata.status selects the online text. The listener
                                // counts, peak, maximum and bitrate each follow on their own line
                                // in the status block.
                                onAirStatus =
                                        Radio98294.this.getString(
                                                metadata.status != 0
                                                        ? R.string.metadata_status_online
                                                        : R.string.metadata_status_offline
                                        )
                                                + eolMarker
                                                + Radio98294.this.getString(
                                                R.string.metadata_current_listeners,
                                                new Object[] { metadata.currentListeners, metadata.uniqueListeners }
                                        )
                                                + eolMarker
                                                + Radio98294.this.getString(
                                                R.string.metadata_peak_listeners,
                                                new Object[] { metadata.peakListeners }
                                        )
                                                + eolMarker
                                                + Radio98294.this.getString(
                                                R.string.metadata_max_listeners,
                                                new Object[] { metadata.maxListeners }
                                        )
                                                + eolMarker
                                                + Radio98294.this.getString(
                                                R.string.metadata_bitrate,
                                                new Object[] { metadata.bitrate }
                                        );
                            } else {
                                Radio98294.this.trackInfoTitle = item.title;
                                onAirStatus = "";
                            }

                            // Artist, album and year are cleared so onPrepareDialog hides those
                            // rows. Only the title, status block and description are shown for
                            // stream info.
                            Radio98294.this.trackInfoShoutcast = onAirStatus;
                            Radio98294.this.trackInfoArtist = "";
                            Radio98294.this.trackInfoAlbum = "";
                            Radio98294.this.trackInfoYear = "";
                            Radio98294.this.trackInfoDescription = item.description;
                            Radio98294.this.trackInfoScrollY = 0;
                            // Setting this before showDialog lets onPrepareDialog fill the views;
                            // it stays true until the dialog is dismissed or cancelled.
                            Radio98294.this.showingTrackInfo = true;
                            Radio98294.this.showDialog(2);
                            Radio98294.this.hasNewHtml(item.uri);
                        }
                    }
            );
        }

    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, which may
     * be different objects, and then stores it. getPlaylistMode reads the stored value before
     * anything else, so it survives restarts and playlist reloads. The toast is skipped for null
     * or empty text, which the options menu passes.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // commit writes synchronously, so a getPlaylistMode call right after sees the new value.
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode. The service is told through
     * setRepeatMode, and the value is stored as REPEAT_MODE, which the repeat button and the
     * playlist receiver read back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track. When the service's list is a different playlist altogether, it returns
     * without touching the service. Otherwise it resolves the current index: the service index
     * when it still points at the service's current item, else that item's position by identity,
     * else by URI. For example, a service index of 4 whose item now sits at position 2 in the new
     * list makes 2 current.
     */
    private static void selectPlaylistInto(Radio98294 radio, Playlist playlist) {
        if (radio.audioService != null && playlist != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist matches the activity's current playlist, the index
                // step is skipped and only the playback state is copied.
                if (!servicePlaylist.matches((Object) radio.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), radio.audioService.getCurrentItem())) {
                        AudioItem current = radio.audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that can't be resolved (-1) or is out of range leaves the new
                    // playlist's own current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                playlist.playbackState = radio.audioService.getState();
            }

            // This runs even when the service has no playlist yet, so the first loaded list
            // becomes the service's list.
            radio.audioService.setPlaylist(playlist);
            radio.audioService.playerType = 3;
        }
    }

    /**
     * Yes and No share one listener, which tells them apart by the button code. Back or a touch
     * outside goes to the cancel listener instead, so every way out is handled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause (0 = VISIBLE) only when playing is true and
     * the service plays this activity's playlist, play otherwise (8 = GONE). The buttons are
     * looked up lazily because the control bar comes from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean state = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (state) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (state) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * Returns false for null, or when the value equals lastBadHtml, the stream URL recorded by a
     * fetch whose status page was unusable.
     */
    private boolean hasNewHtml(String html) {
        boolean hasNewHtml = html != null && !html.equals(this.lastBadHtml);
        return hasNewHtml;
    }

    /**
     * Asks whether to open the system screen that grants write-settings access, needed from API 23
     * before a ringtone can be set. Yes starts that screen for this package with request code 50,
     * and onActivityResult then resumes with handleStoragePermission using the stored type and
     * track. No, other buttons and cancel drop the pending request.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        this.permRequestCode = type;
        this.permRequestTrack = trackIndex;
        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Radio98294.this.permRequestCode = -1;
                                Radio98294.this.permRequestTrack = -1;
                                break;
                            case -1:
                                Intent intent =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(
                                        Uri.parse("package:com.galravik.usaclassicrockradio")
                                );
                                Radio98294.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                Radio98294.this.permRequestCode = -1;
                                Radio98294.this.permRequestTrack = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio98294.this.permRequestCode = -1;
                        Radio98294.this.permRequestTrack = -1;
                    }
                }
        );
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the shown text instead of queueing
     * several toasts.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }

    }

    /**
     * Colors the control bar's icons and text. A swatchColor of -1 means no palette color, in
     * which case the text color of the theme's toolbar style is used, if the attribute resolves.
     * SRC_IN keeps each icon's shape and alpha but replaces its color.
     */
    private void applyToolbarColor(int swatchColor) {
        int themeAttr;
        if (swatchColor != -1) {
            this.toolbarTheme = swatchColor;
        } else {
            themeAttr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                this.toolbarTheme = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, themeAttr));
            }
        }

        // toolbarTextColor falls back to toolbarTheme when the toolbar theme attribute doesn't
        // resolve.
        this.toolbarTextColor = this.toolbarTheme;
        themeAttr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.toolbarTextColor =
                    ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, themeAttr), this.toolbarTheme);
        }

        ImageView image = (ImageView) this.findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.toolbarTheme, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.toolbarTheme, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) this.findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.toolbarTheme);
        }

        text = (TextView) this.findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.toolbarTheme);
        }

        image = (ImageView) this.findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(this.toolbarTheme, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Last step of the ringtone flow, with checks in this order: storage mounted, playlist
     * present, index valid, item not a live stream, and for type 1 a phone radio. Only when all
     * pass is SetRingtoneService started with the item, the playlist folder and the type. Toast
     * duration 1 is LENGTH_LONG.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            new Object[] { this.getRingtoneTypeName(type)}
                    ),
                    1
            ).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(
                        this,
                        this.getString(R.string.unable_to_set_live_stream,
                                new Object[]{ this.getRingtoneTypeName(type)}
                        ),
                        1
                )
                        .show();
            } else if (!hasCellular() && type == 1) {
                // Only the phone ringtone (type 1) needs telephony; notification and alarm sounds
                // are still allowed on devices without it.
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                // The work happens in SetRingtoneService; its outcome is broadcast as RINGTONE_SET
                // or ERROR, which SetRingtoneReceiver listens for.
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                ringtoneIntent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(ringtoneIntent);
            }
        }
    }

    /**
     * The time view is cached after the first lookup and cleared in neither onStop nor elsewhere.
     */
    private void setTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    /**
     * Starts playback of one track: the index is set on the activity playlist, the playlist and
     * settings are pushed to the service, and the service is started with its play action and the
     * index. Nothing happens when the adapter can't return the item or the service isn't bound
     * yet.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioItem track = null;
        // recyclerView is set in onCreate before any path that reaches here, so it is not
        // null-checked.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(trackIndex);
        }

        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // startService keeps playback alive beyond this activity's binding, which ends in
            // onStop.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached view makes syncPlaybackUi reload the title, because it sets the
            // title only while trackTitleView is null.
            this.trackTitleView = null;
            // When not bound, binding now delivers onServiceConnected, which calls syncPlaybackUi;
            // when bound, the UI is synced at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, 1);
            } else {
                this.syncPlaybackUi();
            }
        }

    }

    /**
     * statusText is updated even if the view isn't found, so the value can still be saved and
     * compared.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Maps 1, 2 and 4 to the ringtone, notification and alarm names. 3 and any other value throw,
     * which is why menu type 3 is converted to 4 before reaching setAsRingtone.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            case 4:
                id = R.string.alarm_sound;
        }

        String name = this.getString(id);
        return name;
    }

    /**
     * Always returns "radio_event", the lower-cased "Radio" joined to "event".
     */
    private static String getAnalyticsEvent() {
        String event = "Radio".toLowerCase() + "_" + "event";
        return event;
    }

    /**
     * Rebuilds the playlist from the resource arrays. The expander is configured with the saved
     * shuffle mode and repeat OFF and built into the manager's shared current playlist before the
     * EXPAND intent is sent. SAVE_AFTER_EXPANDING asks the manager to write the result to the same
     * JSON file that startPlaylistLoad reads. The refresh spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.galravik.usaclassicrockradio.Radio98294.PlaylistManager.action.EXPAND",
                        null,
                        this.getApplicationContext(),
                        Radio98294_PlaylistManager.class
                );
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Radio98294/radio_playlist_468308_504518_98294";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id, the same id that onCreate gives the resource-built
        // playlist.
        expander.id = this.getClass().getName();
        Radio98294_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio98294_track_files
        );
        intent.putExtra(
                "com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio98294_track_titles
        );
        intent.putExtra(
                "com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio98294_track_descriptions
        );
        intent.putExtra(
                "com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio98294_track_types
        );
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98294_playlist.json");
        intent.putExtra(
                "com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. When both the playlist and the service exist, the pending auto-play
     * request is served once and cleared. Without the service the request is kept for
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
        } else {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                this.playlist,
                                R.layout.audio_list_row_radio98294
                        );
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                // An explicit track from the launch intent wins over the plain auto-play flag. It
                // plays only if the service is stopped, or paused on a different playlist, so
                // music already running is never interrupted.
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped()
                            || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // Nothing was requested, so the method ends before autoPlayPending is touched.
                    if (!this.autoPlayPending) {
                        return;
                    }

                    // Same rule as above, but starting at track 0.
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped()
                            || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Shared preferences file, opened with mode 0 (MODE_PRIVATE), that stores PLAYLIST_MODE and
     * REPEAT_MODE. It is separate from the per-activity file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                "com.galravik.usaclassicrockradio.AudioActivity",
                0
        );
    }

    /**
     * Order of precedence: the stored mode, then the playlist's mode, then the service's, then
     * SEQUENTIAL. The stored string must be a ShuffleMode constant name for valueOf.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode order = null;
        SharedPreferences prefs = this.getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            order = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                order = this.audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Reads listIndex from the activity's own preferences file, written by savePlaylistState; 0,
     * the top, when nothing is stored yet.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row, plus playback state and current index when a playlist
     * exists. A -1 from the layout manager, meaning no row is fully visible, is stored as 0.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when both objects exist and the service's playlist is this same playlist. The
     * control buttons, prev/next and the audio broadcast receiver all depend on this test.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result =
                this.audioService != null
                        && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        return result;
    }

    /**
     * Before API 23 no special grant exists, so it reports true; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean success = true;
        if (Build.VERSION.SDK_INT >= 23) {
            success = Settings.System.canWrite(this);
        }

        return success;
    }

    /**
     * True when no TelephonyManager is available or the phone type isn't 0 (PHONE_TYPE_NONE). So a
     * Wi-Fi-only tablet returns false and gets no ringtone entry.
     */
    private boolean hasCellular() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        boolean result =
                tm == null || tm.getPhoneType() != 0;
        return result;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; read-only and other states count as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = "mounted".equals(Environment.getExternalStorageState());
        return result;
    }

    /**
     * Expanding the refresh action view shows its progress state. If the menu hasn't been built
     * yet, the request is kept in startProgressWhenReady and onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem == null) {
            this.startProgressWhenReady = true;
        } else {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }

    }

    /**
     * Also clears the deferred request, so a menu built later doesn't show a spinner that is no
     * longer wanted.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service, and does so only when the service plays this
     * playlist. A position of -1 shows "0:00". When playing, the one-second progress loop is
     * started on the time view.
     */
    private void syncPlaybackUi() {
        if (this.audioService != null) {
            if (this.isPlayingThisPlaylist()) {
                if (this.audioService.hasTrack()) {
                    // The title is taken from the service only when the view hasn't been looked
                    // up, that is after playTrack or a fresh start.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int seekPosition = this.audioService.getPosition();
                    if (seekPosition != -1) {
                        this.setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        this.setTimeText("0:00");
                    }

                    if (this.audioService.isPlaying() && this.currentTimeView != null) {
                        this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.setTimeText("0:00");
                }

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is handed over through the manager's shared current playlist rather than the
     * intent, so setCurrentPlaylist must run before the service starts handling SAVE.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.galravik.usaclassicrockradio.Radio98294.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Radio98294_PlaylistManager.class
                );
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98294_playlist.json");
        Radio98294_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    static {
        // Set once for the class, so all instances share one ParentChecker.
        parentChecker = new AndromoActivity.ParentChecker();
        enabled = true;
    }

    /**
     * Only sets defaults and creates callbacks; views and services are wired in onCreate and
     * onStart. The two connections, the blink timer and the progress runnable are created here so
     * bind and unbind in onStart and onStop always use the same objects.
     */
    public Radio98294() {
        this.stationId = -1;
        this.permRequestCode = -1;
        this.permRequestTrack = -1;
        this.streamMode = PlayerType.STREAM;
        this.toast = null;
        this.toolbarTheme = -536870913;
        this.toolbarTextColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.labelVisible = false;
        // Created here so it is bound to the main looper before any callback posts to it.
        this.mainHandler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // Runs on bind: the service is read from the binder's reference and the controls are
        // synced, with the blink started if this playlist is paused. The two playlists are then
        // reconciled, and any pending auto-play request is served.
        this.audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Radio98294.this.audioService =
                        (AudioService) ((ServiceBinder) service).serviceRef.get();
                Radio98294.this.serviceBound = true;
                Radio98294.this.syncPlaybackUi();
                if (Radio98294.this.audioService != null
                        && Radio98294.this.isPlayingThisPlaylist()
                        && Radio98294.this.audioService.getState() == AudioService.PlaybackState.Paused
                        && Radio98294.this.blinkTask != null) {
                    Radio98294.this.blinkTask.start();
                }

                // If the service already holds a non-empty list that is the same playlist, the
                // activity adopts the service's object so index and state are shared. An empty or
                // missing service list gets the activity's playlist instead.
                if (Radio98294.this.playlist != null && Radio98294.this.audioService != null) {
                    Playlist servicePlaylist = Radio98294.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio98294.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Radio98294.this.playlist = servicePlaylist;
                            Radio98294.this.audioService.playerType = 3;
                            Radio98294.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Radio98294.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Radio98294.this.audioService.setPlaylist(Radio98294.this.playlist);
                        Radio98294.this.audioService.playerType = 3;
                        Radio98294.this.audioService.setAutoPlay(false);
                    }

                    // Auto-play may start only when the service is stopped, or paused on another
                    // playlist. For example, a launch intent with AutoPlayTrack 5 and a stopped
                    // service plays track 5; a playing service is left alone.
                    boolean mayAutoPlay = Radio98294.this.audioService.isStopped()
                            || Radio98294.this.audioService.isPaused()
                            && !Radio98294.this.playlist.isSamePlaylist(servicePlaylist);
                    if (Radio98294.this.autoPlayTrack >= 0) {
                        if (mayAutoPlay) {
                            Radio98294.this.playTrack(Radio98294.this.autoPlayTrack);
                        }
                        // Both requests are consumed here, whether or not playback started, so a
                        // later rebind doesn't replay them.
                        Radio98294.this.autoPlayTrack = -1;
                        Radio98294.this.autoPlayPending = false;
                    } else if (Radio98294.this.autoPlayPending) {
                        if (mayAutoPlay) {
                            Radio98294.this.playTrack(0);
                        }
                        Radio98294.this.autoPlayPending = false;
                    }
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Radio98294.this.serviceBound = false;
            }
        };
        // Runs on bind to the cache service. After the cache file setup, a new CacheSyncTask
        // starts reconciling cache records with the playlist; onStop cancels it.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Radio98294.this.audioCacheService =
                        (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Radio98294.this.cacheBound = true;
                // Points the cache at audio_cache.dat and merges this station's
                // Radio98294_cache.dat into it. The cache sync then starts.
                Radio98294.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Radio98294.this.audioCacheService.mergeAndDelete("Radio98294_cache.dat");
                Radio98294.this.cacheSyncTask = new CacheSyncTask(Radio98294.this);
                Radio98294.this.cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared on disconnect; audioCacheService keeps its last
                // reference.
                Radio98294.this.cacheBound = false;
                Radio98294.this.pendingTrackInfo = null;
            }
        };
        // Each tick makes the time label visible (0) or invisible (4) and flips labelVisible.
        // INVISIBLE keeps the label's space, so the control bar doesn't shift while it blinks.
        this.blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (Radio98294.this.currentTimeView != null) {
                    Radio98294.this.currentTimeView.setVisibility(Radio98294.this.labelVisible ? 0 : 4);
                    Radio98294.this.labelVisible = !Radio98294.this.labelVisible;
                }

            }
        });
        // The loop runs on the seek bar when one has been found, else on the time view. Each run
        // reads the position, with -1 shown as "0:00", and schedules the next run only while the
        // service is playing.
        this.progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (Radio98294.this.audioService != null) {
                    if (Radio98294.this.progressBar != null) {
                        int seekPosition = Radio98294.this.audioService.getPosition();
                        if (seekPosition != -1) {
                            Radio98294.this.progressBar.setProgress(seekPosition);
                            Radio98294.this.setTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            Radio98294.this.progressBar.setProgress(seekPosition);
                            Radio98294.this.setTimeText("0:00");
                        }

                        if (Radio98294.this.audioService.isPlaying()) {
                            Radio98294.this.progressBar.postDelayed(Radio98294.this.progressRunnable, 1000L);
                        }
                    } else {
                        int seekPosition = Radio98294.this.audioService.getPosition();
                        if (seekPosition != -1) {
                            Radio98294.this.setTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            Radio98294.this.setTimeText("0:00");
                        }

                        if (Radio98294.this.audioService.isPlaying()) {
                            Radio98294.this.currentTimeView.postDelayed(Radio98294.this.progressRunnable, 1000L);
                        }
                    }
                }

            }
        };
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings. The grant is checked
     * again on return: when it was given, the ringtone flow continues with the stored type and
     * track; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permRequestCode != -1 && this.permRequestTrack != -1) {
                    this.handleStoragePermission(this.permRequestCode, this.permRequestTrack);
                }
            } else {
                this.permRequestCode = -1;
                this.permRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar and list-header buttons by view id. A null view or, for play, pause
     * and stop, an unbound service does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService == null) {
                    return;
                }

                // The playlist is pushed to the service first so the play action applies to this
                // list. The index is the playlist's current one, or 0 with no playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {
                if (this.audioService == null) {
                    return;
                }

                this.startService(
                        new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass())
                );
            } else if (id == R.id.stop) {
                if (this.audioService == null) {
                    return;
                }

                this.startService(
                        new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass())
                );
            } else {
                // If the service plays this playlist, the service moves to the other track.
                // Otherwise only the local selection moves and the list is redrawn, without
                // starting playback.
                if (id == R.id.prev) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(
                                new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass())
                        );
                        return;
                    }

                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                }

                if (id == R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(
                                new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass())
                        );
                        return;
                    }

                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                }

                // Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, so the stored
                // value decides what is current.
                if (id == R.id.indicator_shuffle) {
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                this.getString(R.string.audio_shuffle_is_on)
                        );
                    } else {
                        this.setPlaylistMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                this.getString(R.string.audio_shuffle_is_off)
                        );
                    }

                    return;
                }

                if (id == R.id.indicator_repeat) {
                    // The current mode comes from the playlist when it has one, else from the
                    // stored REPEAT_MODE with "OFF" as default.
                    Playlist.RepeatMode repeatMode =
                            this.playlist != null && this.playlist.repeatMode != null
                                    ? this.playlist.repeatMode
                                    : Playlist.RepeatMode.valueOf(this.getPrefs().getString("REPEAT_MODE", "OFF"));
                    // Each press steps OFF → ONE_TRACK → ALL_TRACKS → OFF and shows the matching
                    // toast.
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    this.getString(R.string.repeating_current_song)
                            );
                            return;
                        case ONE_TRACK:
                            this.setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    this.getString(R.string.repeating_all_songs)
                            );
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    this.getString(R.string.repeat_is_off)
                            );
                            return;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Negative positions, such as -1 for a row with no position, are ignored.
     */
    @Override
    public void onItemClick(int trackNumber) {
        if (trackNumber >= 0) {
            this.playTrack(trackNumber);
            getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Each entry's group id names the action and its item id carries the track index;
     * onContextItemSelected dispatches on the group. Entries exist only for a valid index. The
     * track-info entry appears only when the item itself exists, and the ringtone entry only on
     * devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackNumber) {
        if (this.playlist != null && this.playlist.isValidIndex(trackNumber)) {
            AudioItem item = this.playlist.getItem(trackNumber);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasCellular()) {
                menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Dispatches on the group id from onCreateItemContextMenu, with the item id as the track
     * index. An item id of -1 or an unknown group goes to the superclass. Every known group
     * returns true, even when its checks end up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        Intent intent;
        AudioItem audioItem;
        int requestCode;
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 go through write-settings access first, then storage permission,
                // then setAsRingtone; each step may stop for a user dialog and resume from a
                // callback.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(1, position);
                        } else {
                            this.requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(2, position);
                        } else {
                            this.requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(3, position);
                        } else {
                            this.requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        intent = null;
                        String text;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                // formatNowPlaying's text is used unless it is empty, in which
                                // case the station name goes into listening_to.
                                text = this.formatNowPlaying(audioItem);
                                if (text.length() == 0) {
                                    text = this.getString(
                                            R.string.listening_to,
                                            new Object[] { StationNames.getName(this, this.stationId)}
                                    );
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                text = this.getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(
                                        this,
                                        text,
                                        1
                                ).show();
                            }
                        } else {
                            text = this.getString(R.string.error_no_playlist);
                            Toast.makeText(
                                    this,
                                    text,
                                    1
                            ).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // The item is parked in pendingItem and dialog 3 is shown; its onPrepareDialog
                // starts the fetch that ends in showTrackInfo.
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads a track with a play request attached. The play intent names the track,
                // the player type, the playlist id and the manager prefix, and it carries a
                // PendingIntent for a playlist load of this station's JSON file. It is wrapped in
                // a PendingIntent that goes with the download request. Live streams and
                // non-downloadable items are skipped.
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from IdGenerator.next().
                            // PendingIntents are matched by request code and intent but not by
                            // extras, and with flags 0 an existing match is returned unchanged.
                            // Reusing a code could therefore hand back an older intent with stale
                            // extras.
                            requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent =
                                    new Intent(
                                            "com.galravik.usaclassicrockradio.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class
                                    );
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra(
                                    "com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio98294_PlaylistManager.getPrefix()
                            );
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
                            }

                            // The load intent gets its own request code as well, for the same
                            // matching reason given above.
                            Intent loadIntent =
                                    Radio98294_PlaylistManager.createLoadIntent(
                                            this,
                                            "Radio98294_playlist.json"
                                    );
                            playIntent.putExtra(
                                    "com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0
                                    )
                            );
                            PendingIntent autoplayIntent =
                                    PendingIntent.getService(
                                            this,
                                            requestCode,
                                            playIntent,
                                            0
                                    );
                            // Without a PendingIntent there is nothing to hand over, so the user
                            // gets an error toast and no download is started.
                            if (autoplayIntent == null) {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        1
                                ).show();
                                break;
                            }

                            String cacheFile = audioItem.uri;
                            // When bound, the cache service is called directly; otherwise an
                            // AUTOPLAY DOWNLOAD intent starts it with the same PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(cacheFile, false, true, autoplayIntent);
                            } else {
                                intent =
                                        new Intent(
                                                "com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", cacheFile);
                                intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT",
                                        autoplayIntent
                                );
                                this.startService(intent);
                            }

                            getAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // Download without playback (AUTOPLAY false). When the cache service
                            // is bound, downloadFile is called directly and the intent path is
                            // skipped.
                            if (this.audioCacheService == null) {
                                intent =
                                        new Intent(
                                                "com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                intent.putExtra(
                                        "com.galravik.usaclassicrockradio.extra.FROM_URI",
                                        audioItem.uri
                                );
                                intent.putExtra(
                                        "com.galravik.usaclassicrockradio.extra.AUTOPLAY",
                                        false
                                );
                            } else {
                                this.audioCacheService.downloadFile(audioItem.uri);
                                break;
                            }

                            this.startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent path for this
                // group.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected track.
                case 14:
                case 15:
                    this.playTrack(position);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop in groups 16 and 17 apply only when the selected row is the
                // current track of the playlist the service is playing; otherwise nothing happens.
                case 16:
                    if (this.audioService != null
                            && this.playlist != null
                            && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position))) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null
                            && this.playlist != null
                            && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position))) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // For the current track, playback is stopped directly on the service. In both
                // cases the row's cache entry gets setItemOrder(uri, 0) when the cache service is
                // bound, and the list is redrawn when anything was done.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrent =
                                this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemOrder(this.playlist.getUri(position), 0);
                            }
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemOrder(this.playlist.getUri(position), 0);
                        }

                        if (isCurrent || this.audioCacheService != null) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // Deleting while unbound sends a DELETE intent that starts the cache
                            // service. When bound, deleteCached is called and the intent path is
                            // skipped.
                            if (this.audioCacheService == null) {
                                intent =
                                        new Intent(
                                                "com.galravik.usaclassicrockradio.AudioCache.action.DELETE",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                intent.putExtra(
                                        "com.galravik.usaclassicrockradio.extra.FROM_URI",
                                        audioItem.uri
                                );
                            } else {
                                this.audioCacheService.deleteCached(audioItem.uri);
                                break;
                            }

                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up views, restores saved dialog and refresh state, and starts getting a playlist. The
     * control bar is inflated into the ViewStub and its buttons wired to onClick.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio98294_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it declares instead of taking
            // a new one.
            stub.setInflatedId(-1);
            // If inflation yields nothing, the stub is hidden (8 = GONE).
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = StationNames.getStationId(this);
        }

        boolean checkTrackInfo = false;
        // Restores the dialog fields and flags written in onSaveInstanceState. A saved pendingItem
        // means a fetch was running; checkTrackInfo records it for the playlist load below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo"
            );
            checkTrackInfo = this.pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play applies only to a fresh launch that didn't come from the notification;
        // recreation and notification taps never start playback.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager isn't already busy, an expandable playlist is loaded from its saved
        // JSON, accepted if younger than 24 hours (86400000 ms). The age is 0 while the info
        // dialog is showing or a fetch was pending. A non-expandable playlist is built at once
        // from the resource arrays and shown.
        if (!Radio98294_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio98294_track_types, R.array.Radio98294_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge = !this.showingTrackInfo && !checkTrackInfo ? 86400000L : 0L;
                this.startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Radio98294/radio_playlist_468308_504518_98294";
                Playlist.PlaylistExpander loaded = expander.fromResources(
                        this,
                        R.array.Radio98294_track_files,
                        R.array.Radio98294_track_titles,
                        R.array.Radio98294_track_descriptions,
                        R.array.Radio98294_track_types
                );
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = this.getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading or expanding, and its result will arrive as a
            // broadcast. Only a fresh start recomputes the flags here, since a recreation restored
            // them, and an expansion in progress shows the spinner.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Radio98294_track_types,
                                R.array.Radio98294_track_files
                        );
                this.needRefresh = this.playlistExpandable;
            }

            if (Radio98294_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation is read on every create; the window service is expected to exist, so wm
        // isn't null-checked.
        WindowManager wm = (WindowManager) this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady supplies palette colors.
        this.applyToolbarColor(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio98294_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A statusColor of -1 means no palette color; the control bar background then keeps its layout
     * color. primaryColor goes to applyToolbarColor, which treats -1 the same way.
     */
    @Override
    protected void onToolbarSwatchReady(int statusColor, int primaryColor) {
        if (statusColor != -1) {
            this.toolbarColor = statusColor;
            LinearLayout layoutContainer = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layoutContainer != null) {
                layoutContainer.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Binding and receivers were already released in onStop. Here a running fetch is cancelled and
     * the service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = this.getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    /**
     * The reachability check is delegated to the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        boolean parentLink = parentChecker.isReachable(this, "material");
        return parentLink;
    }

    /**
     * Managed dialogs: each id is created once here and prepared on every showDialog. Id 2 is the
     * track info dialog, whose OK and cancel both clear showingTrackInfo. Id 3 is an indeterminate
     * progress dialog whose cancel stops the fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                View radioInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's fields.
                this.trackInfoView = radioInfoView;
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(radioInfoView)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        Radio98294.this.showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        Radio98294.this.showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // The fetch state is reset only when a fetch is running.
                                // removeDialog drops the dialog so the next showDialog(3) builds a
                                // new one.
                                if (Radio98294.this.trackInfoTask != null) {
                                    Radio98294.this.trackInfoTask.cancel(true);
                                    Radio98294.this.trackInfoTask = null;
                                    Radio98294.this.pendingItem = null;
                                    Radio98294.this.removeDialog(3);
                                }

                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is always shown as an action (2 = SHOW_AS_ACTION_ALWAYS) with the share icon,
     * or removed when showShareAction is false. The refresh item is kept only when needRefresh is
     * set. A spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem menuItem;
        if (this.showShareAction) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles the options menu. Share builds its text from the service's now-playing text and
     * current item when a track is loaded, else from the playlist's current item, else from the
     * station name. Shuffle items leave handled false, so the item is also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent metadataIntent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1
                ).show();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    metadataIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(metadataIntent);
                }

                handled = true;
                break;
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as if it were a title; only the
                    // URI, if shareable, is used then.
                    if (nowPlaying != null
                            && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[] { nowPlaying});
                    }

                    AudioItem nowPlayingItem = this.audioService.getCurrentItem();
                    if (nowPlayingItem != null
                            && nowPlayingItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + nowPlayingItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    text = this.formatNowPlaying(currentItem);
                }

                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.stationId)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistAdapter can
                // restore it when PLAYLIST_EXPANDED arrives.
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, (String) null);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, (String) null);
                break;
            // Repeat items take effect only when a playlist exists; handled stays false otherwise.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(mode, (String) null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(mode, (String) null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(mode, (String) null);
                    handled = true;
                }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving on every pause keeps listIndex current for restoreScrollPosition, which runs after
     * each reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingConfig = false;
    }

    /**
     * For id 2, the stored fields are copied into the view. Each section (artist, album, year,
     * status, description) is shown when its text is non-empty and hidden (8 = GONE) with its
     * heading and divider otherwise. The title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView text =
                        (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String message = this.trackInfoTitle;
                    if (message == null || message.length() <= 0) {
                        message = this.getString(R.string.track_has_no_title);
                    }

                    text.setText(message);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }

                View descriptionHeading =
                        this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView =
                                (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until after layout, so scrollTo works on
                            // measured content and restores the saved offset.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, Radio98294.this.trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }

                return;
            }
        } else if (id == 3) {
            // For id 3 this starts the fetch for pendingItem: live streams use StreamInfoTask2,
            // asset files AssetInfoTask, other items StreamInfoTask. Without a pending item the
            // progress dialog is removed and an error toast is shown.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URL equals lastBadHtml isn't fetched again. It gets
                    // TrackInfo.empty(), which showTrackInfo shows as title and description only.
                    boolean haveNewHtml = this.hasNewHtml(item.uri);
                    if (haveNewHtml) {
                        this.pendingItem = item;
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio98294$15(this, item));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackInfo.empty());
                    }

                    return;
                }

                this.pendingItem = item;
                final MetadataCallback infoCallback = new Radio98294$16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                    this.trackInfoTask = assetInfoTask;

                    try {
                        // Asset paths are relative to the playlist's folder when one is set;
                        // for example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        String filePath = item.uri;
                        String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            filePath = audioFolder + "/" + filePath;
                        }

                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filePath)});
                    } catch (IOException e) {
                        // openFd failed, for example because the asset is missing or stored
                        // compressed. The fetch state is cleared and the info dialog opens on the
                        // handler's thread with the item's title and description only.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Radio98294$17(this, item));
                        }
                    }
                } else {
                    // Items that are neither live streams nor assets are fetched with
                    // StreamInfoTask, using the same callback as the asset path.
                    StreamInfoTask htmlInfoTask = new StreamInfoTask(infoCallback);
                    this.trackInfoTask = htmlInfoTask;
                    htmlInfoTask.execute(new String[] { item.uri});
                }

                return;
            }

            // Posted rather than removed directly, so the removal and the error toast run after
            // the current showDialog call has finished.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Radio98294$18(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the types stored by handleStoragePermission; result 0 is
     * PERMISSION_GRANTED. Menu type 3 is converted to ringtone type 4 as elsewhere. The pending
     * request is cleared for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.permRequestTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.permRequestTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.permRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permRequestCode = -1;
        this.permRequestTrack = -1;
    }

    /**
     * On return to this screen, an expandable playlist is refreshed from the manager's last
     * status. EXPANDED triggers a new expansion and SAVED a load with a 24-hour age limit; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status =
                    Radio98294_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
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
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. The dialog's scroll offset is read from its view only
     * while the dialog is showing; otherwise the stored field isn't written and onCreate's default
     * of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Rebinds what onStop released. The PLAYER_TYPE extra rides on the bind intent, and flag 1 is
     * BIND_AUTO_CREATE, so the service is created if needed.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Re-read on each start so a preference change made elsewhere is picked up.
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent =
                    new Intent(
                            "com.galravik.usaclassicrockradio.audio.action.START",
                            null,
                            this,
                            AudioService.class
                    );
            intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, 1);
        }

        // The cache service is bound beside the audio service and unbound in onStop.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only if absent, since onStop unregisters and nulls each one.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter =
                    new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
            audioServiceIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver =
                    new Radio98294.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter =
                    new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver =
                    new Radio98294.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter playlistReceiverFilter =
                    new IntentFilter("com.galravik.usaclassicrockradio.Radio98294.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction("com.galravik.usaclassicrockradio.Radio98294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction("com.galravik.usaclassicrockradio.Radio98294.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction("com.galravik.usaclassicrockradio.Radio98294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction("com.galravik.usaclassicrockradio.Radio98294.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver =
                    new Radio98294.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistReceiverFilter);
            }
        }

        // On a first start the service isn't connected yet, so this returns early and
        // onServiceConnected does the sync instead.
        this.syncPlaybackUi();
    }

    /**
     * Releases everything onStart set up. An expandable playlist is saved unless the manager is
     * already saving or expanding. Cached views are dropped so the next start looks them up
     * afresh, and the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable
                && !Radio98294_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.progressBar = null;
        this.stopRefreshProgress();
    }

    /**
     * Background pass that brings the cache records of every playlist item in line with the files
     * on disk and with what the service is playing. doInBackground returns true when a record
     * changed, and onPostExecute then redraws the list unless the task was cancelled. It reads the
     * owner's fields on the worker thread and stops early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio98294 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Cancellation is checked again because onPostExecute can follow a cancel that came
            // too late to interrupt doInBackground.
            if (!this.isCancelled() && changed) {
                if (this.owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean invalidate;
            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                // With caching disabled, fileExists stays false below, so kept records lose their
                // keep flag and downloaded ones drop to NONE.
                boolean keepCache = NetworkState.isCacheEnabled();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (this.owner.audioService != null) {
                    boolean sameTrack = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // For a different playlist, an empty item stands in as the current track, so
                    // no row is taken as playing.
                    AudioItem currentTrack = sameTrack ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int items = this.owner.playlist.size();
                    invalidate = false;

                    for (int i = 0; i < items && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean trackIsPlaying = audioItem.isSameAs(currentTrack);
                            if (this.owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                boolean fileExists;
                                // A kept record whose file is missing, or whose caching is off,
                                // loses the keep flag.
                                if (cacheItem.keep) {
                                    fileExists = false;
                                    if (keepCache && this.owner.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file = new File(this.owner.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                        fileExists = file.exists();
                                    }

                                    if (!fileExists) {
                                        this.owner.audioCacheService.setItemKeep(uri, false);
                                        invalidate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record becomes kept when its file exists and
                                    // falls to NONE otherwise. For example, item A marked
                                    // DOWNLOADED whose file was deleted becomes NONE and the list
                                    // is redrawn.
                                    fileExists = false;
                                    if (keepCache && this.owner.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file = new File(this.owner.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                        fileExists = file.exists();
                                    }

                                    if (fileExists) {
                                        this.owner.audioCacheService.setItemKeep(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    invalidate = true;
                                }

                                // The state read at the start of this item is used here, before
                                // the writes made above for this item.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when automatic downloads are
                                // allowed, and only for downloadable, non-live items.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!sameTrack || !trackIsPlaying)) {
                                    // A record still marked PLAYING or STREAMING that isn't the
                                    // service's current track is reset to STOPPED.
                                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    invalidate = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged otherwise.
                            if (sameTrack && trackIsPlaying) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    invalidate = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    invalidate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the file checks run, with the same keep and
                    // DOWNLOADED rules as above.
                    int items = this.owner.playlist.size();
                    invalidate = false;

                    for (int i = 0; i < items && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                boolean fileExists;
                                if (cacheItem.keep) {
                                    fileExists = false;
                                    if (keepCache && this.owner.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file = new File(this.owner.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                        fileExists = file.exists();
                                    }

                                    if (!fileExists) {
                                        this.owner.audioCacheService.setItemKeep(uri, false);
                                    } else {
                                        // A kept record with its file present needs no change, so
                                        // invalidate stays as it is.
                                        continue;
                                    }
                                } else {
                                    // Records neither kept nor DOWNLOADED are left untouched.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    fileExists = false;
                                    if (keepCache && this.owner.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file = new File(this.owner.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                        fileExists = file.exists();
                                    }

                                    if (fileExists) {
                                        this.owner.audioCacheService.setItemKeep(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                invalidate = true;
                            }
                        }
                    }
                }
            } else {
                invalidate = false;
                if (this.owner.playlist != null) {
                    AudioCacheService service = this.owner.audioCacheService;
                }
            }

            return invalidate;
        }

        /**
         * The owner is passed in so the task can reach the activity's playlist and services from
         * its worker thread.
         */
        CacheSyncTask(Radio98294 owner) {
            this.owner = owner;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the new playlist,
     * NOT_LOADED falls back to expanding from resources, and an ERROR with status ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usaclassicrockradio.Radio98294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous one. The new list is attached only when the service has
                // no list or was playing the old one.
                boolean attachToService =
                        Radio98294.this.audioService != null
                                && (Radio98294.this.audioService.getPlaylist() == null
                                || Radio98294.this.audioService.getPlaylist().isSamePlaylist(Radio98294.this.playlist));
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.valueOf(Radio98294.this.getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode playlistMode = Radio98294.this.getPlaylistMode();
                // The loaded playlist is read from the manager's shared current playlist, not from
                // the broadcast.
                Playlist playlist = Radio98294_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio98294.this.playlist = playlist;
                    // The loaded playlist gets the saved repeat mode and the current playback order
                    // before it is handed to the service.
                    Radio98294.this.playlist.repeatMode = repeatMode;
                    Radio98294.this.playlist.shuffleMode = playlistMode;
                    // selectPlaylistInto runs first so the new list inherits the service's current
                    // index before the adapter redraws it.
                    selectPlaylistInto(Radio98294.this, Radio98294.this.playlist);
                    // This can also serve a pending auto-play request now that a playlist exists.
                    Radio98294.this.refreshPlaylistAdapter();
                    // The loaded playlist is saved back, with the repeat and shuffle modes just
                    // applied.
                    Radio98294.this.savePlaylist();
                    if (attachToService) {
                        Radio98294.this.audioService.setPlaylist(Radio98294.this.playlist);
                        Radio98294.this.audioService.playerType = 3;
                    }

                    Radio98294.this.syncPlaybackUi();
                    // Paused playback of this playlist resumes the label blink, as
                    // onServiceConnected does.
                    if (Radio98294.this.audioService != null
                            && Radio98294.this.isPlayingThisPlaylist()
                            && Radio98294.this.audioService.getState() == AudioService.PlaybackState.Paused
                            && Radio98294.this.blinkTask != null) {
                        Radio98294.this.blinkTask.start();
                    }
                }
            } else if ("com.galravik.usaclassicrockradio.Radio98294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved playlist couldn't be loaded, so one is built from the resource arrays
                // instead.
                Radio98294.this.expandPlaylist();
            } else if ("com.galravik.usaclassicrockradio.Radio98294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService =
                        Radio98294.this.audioService != null
                                && (Radio98294.this.audioService.getPlaylist() == null
                                || Radio98294.this.audioService.getPlaylist().isSamePlaylist(Radio98294.this.playlist));
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.valueOf(Radio98294.this.getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode playlistMode = Radio98294.this.getPlaylistMode();
                Playlist playlist = Radio98294_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio98294.this.playlist = playlist;
                    Radio98294.this.playlist.repeatMode = repeatMode;
                    Radio98294.this.playlist.shuffleMode = playlistMode;
                    selectPlaylistInto(Radio98294.this, Radio98294.this.playlist);
                    Radio98294.this.refreshPlaylistAdapter();
                    if (attachToService) {
                        Radio98294.this.audioService.setPlaylist(Radio98294.this.playlist);
                        Radio98294.this.audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                Radio98294.this.stopRefreshProgress();
            } else if ("com.galravik.usaclassicrockradio.Radio98294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.galravik.usaclassicrockradio.Radio98294.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING causes a visible change.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio98294.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into control-bar updates. Every broadcast is ignored unless
     * the service is playing this activity's playlist, so another station's playback never changes
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio98294.this.isPlayingThisPlaylist()) {
                if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must be a PlaybackState name for valueOf.
                    String stateDescription = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                    intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateDescription)) {
                        // Playing syncs the controls, shows pause and stops the blink with the
                        // label left visible.
                        case Playing:
                            Radio98294.this.syncPlaybackUi();
                            Radio98294.this.updatePlayPauseButtons(true);
                            if (Radio98294.this.blinkTask != null && Radio98294.this.currentTimeView != null) {
                                Radio98294.this.blinkTask.stop();
                                Radio98294.this.currentTimeView.setVisibility(0);
                            }
                            break;
                        case Paused:
                            Radio98294.this.updatePlayPauseButtons(false);
                            if (Radio98294.this.blinkTask != null) {
                                Radio98294.this.blinkTask.start();
                            }
                            break;
                        // Stopped resets the seek bar and time and shows play. It blanks the title
                        // unless it already shows no_track, so the placeholder stays.
                        case Stopped:
                            if (Radio98294.this.progressBar == null) {
                                Radio98294.this.progressBar = (SeekBar) Radio98294.this.findViewById(R.id.seekbar);
                            }

                            if (Radio98294.this.progressBar != null) {
                                Radio98294.this.progressBar.setProgress(0);
                            }

                            Radio98294.this.setTimeText("0:00");
                            Radio98294.this.updatePlayPauseButtons(false);
                            if (Radio98294.this.blinkTask != null && Radio98294.this.currentTimeView != null) {
                                Radio98294.this.blinkTask.stop();
                                Radio98294.this.currentTimeView.setVisibility(0);
                            }

                            if (Radio98294.this.statusText != null && !Radio98294.this.statusText.equals(Radio98294.this.getString(R.string.no_track))) {
                                Radio98294.this.setTrackTitle("");
                            }
                            break;
                        // Preparing shows the new track's text and the pause button at once, with
                        // the position reset to 0:00.
                        case Preparing:
                            if (Radio98294.this.audioService != null) {
                                Radio98294.this.setTrackTitle(Radio98294.this.audioService.getNowPlayingText());
                            }

                            Radio98294.this.updatePlayPauseButtons(true);
                            if (Radio98294.this.blinkTask != null && Radio98294.this.currentTimeView != null) {
                                Radio98294.this.blinkTask.stop();
                                Radio98294.this.currentTimeView.setVisibility(0);
                            }

                            if (Radio98294.this.progressBar != null) {
                                Radio98294.this.progressBar.setProgress(0);
                            }

                            Radio98294.this.setTimeText("0:00");
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change, since rows show the playback
                    // state.
                    RecyclerView.Adapter adapter = Radio98294.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
                        int seekPosition;
                        // The seek position fills the seek bar when one exists; the time label is
                        // updated in both cases.
                        if (Radio98294.this.progressBar != null) {
                            seekPosition = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                            Radio98294.this.progressBar.setProgress(seekPosition);
                            Radio98294.this.setTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            seekPosition = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                            Radio98294.this.setTimeText(TimeFormatter.format(seekPosition));
                        }
                    } else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlaying = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
                        // An empty text becomes the no_track placeholder. A non-empty text that
                        // arrives while stopped is blanked unless the title already shows
                        // no_track.
                        if (nowPlaying != null && nowPlaying.length() != 0) {
                            if (Radio98294.this.audioService != null
                                    && Radio98294.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                    && Radio98294.this.statusText != null
                                    && !Radio98294.this.statusText.equals(Radio98294.this.getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        } else {
                            nowPlaying = Radio98294.this.getString(R.string.no_track);
                        }

                        Radio98294.this.setTrackTitle(nowPlaying);
                    } else if (!"com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {
                        // TRACK_CHANGED is excluded above, so it leaves the UI unchanged. An ERROR
                        // broadcast shows its message in the title area when one is supplied.
                        if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
                            String errorMessage = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                Radio98294.this.setTrackTitle(errorMessage);
                            }
                        }
                    }
                }

            }
        }
    }
}
