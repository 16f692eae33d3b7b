/*
 * Runs one radio screen that lists a playlist in a RecyclerView and drives playback through a
 * bound AudioService, with an AudioCacheService for downloads and a playlist manager service that
 * loads, expands and saves the list as JSON. onCreate builds the list from resources or asks the
 * manager to load it, onStart binds both services and registers local broadcast receivers, and
 * onStop undoes all of that. The receivers and the service connection keep the title, time text,
 * seek bar and play/pause buttons in step with the service, but only while the service holds this
 * screen's playlist. Context menu actions reach ringtone setting through a two-step permission
 * flow, sharing, a track info dialog fetched in the background, and cache download or delete.
 * State shared across callbacks includes the playlist object (often the very instance the service
 * holds), the pending permission pair, and the track info fields that survive restarts through the
 * saved instance state.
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
 * The activity is its own click listener for the control buttons, and also the item click and
 * context menu listener that PlaylistAdapter calls for each row.
 */
public class Radio97146 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Registered in onStart and unregistered and nulled in onStop, so a null value means no
     * receiver is registered right now.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheConnectionResult;
    /**
     * Created on each cache service connection and cancelled in onStop, so its background loop
     * stops once the activity is no longer started.
     */
    private CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays -1 until onCreate resolves it through StationNames; share actions use it for the
     * fallback text that names the station.
     */
    int stationId = -1;
    /**
     * Holds the context menu group (1 to 3) while a permission dialog, the write-settings screen
     * or the runtime permission request is in flight; every outcome resets it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index that goes with pendingRequestCode, so the sound can still be set once
     * a permission callback arrives.
     */
    private int pendingPermissionCode = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused by showToast, so quick repeated mode changes replace its text
     * rather than queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Swatch color last given to onToolbarSwatchReady and painted onto the music_controls
     * background.
     */
    private int toolbarColor;
    /**
     * Color used to tint the play, pause and stop icons and to color the title and time text;
     * applyToolbarTheme overwrites it whenever a theme or swatch color is known.
     */
    private int toolbarColorValue = -536870913;
    /**
     * Accent color derived in applyToolbarTheme from toolbar_theme, with toolbarColorValue as the
     * fallback.
     */
    private int toolbarTint = -536870913;
    /**
     * Last text passed to setTitleText; it is saved and restored with the instance state and
     * compared with the no_track string to decide whether a stop may blank the title.
     */
    private String statusText;
    /**
     * Set when a bind to AudioService has been issued and cleared in onStop, so onStart does not
     * bind a second time while a connection is still pending.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
     * playTrackAt binds on its own when this is false.
     */
    private boolean serviceBound = false;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Takes the result of bindService in onStart, so a bind that could not be made stays false and
     * is tried again at the next start.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The four flags below gate both the context menu entries that get added and the handling of
     * the selected group; only sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The seek bar, time text and title views are looked up lazily; onStop nulls seekBar and
     * titleText so they are found again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    /**
     * Phase of the blink: whether the next tick makes the time text visible or hides it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * While paused the blinker flashes the time text by alternating its visibility on each tick;
     * every other playback state stops it and forces the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position, shows it on the seek bar and in the time text, then posts itself
     * again one second later only while the service is playing, so a pause or stop ends the loop
     * until syncPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is taken to mean there is no position, which shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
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
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Rotation of the default display as read in onCreate, -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
     * onServiceConnected and refreshList first has both a playlist and the service consumes it and
     * resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch that did not come from the notification; it asks for track 0 to
     * start when no explicit autoPlayTrack was given.
     */
    private boolean autoPlayPending;
    /**
     * The refresh menu item whose expanded action view stands for "playlist work in progress";
     * null until the options menu is built, and null when refresh is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh menu item is kept; it is set once the playlist is found to be expandable
     * and survives restarts through the saved state.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a request to show refresh progress that came before the menu existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean progressPending;
    /**
     * Whether the playlist comes from the manager, as reported by Playlist.isExpandable, rather
     * than being built straight from resources; it controls saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * URL compared by isDifferentFromLastBad before a live stream fetch is started; kept volatile
     * since it can be read off the main thread, and saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched for progress dialog 3; it must be set before showDialog(3)
     * because onPrepareDialog reads it to choose and start the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * True while the track info dialog 2 is up; cleared by its OK button or by cancelling it, and
     * saved so the dialog can be restored.
     */
    boolean trackInfoShowing;
    /**
     * View inflated once when dialog 2 is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The track info strings below are written by showTrackInfo, shown by onPrepareDialog(2) and
     * saved and restored across restarts.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    private static boolean enabled = true;
    /**
     * Shared by all instances for the isParentReachable check.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lowercases the type name and appends a suffix, so the result is "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores the group and track first so permission callbacks can finish the job, then needs
     * WRITE_EXTERNAL_STORAGE: without it, a rationale dialog or a direct request follows and the
     * method returns early; with it, the sound is set at once and the pair is cleared.
     */
    private void applySoundWithPermission(int soundType, int code) {
        pendingRequestCode = soundType;
        pendingPermissionCode = code;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request is made only after the
            // user confirms in our own dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is used as the request code, so
                                // onRequestPermissionsResult sees the same group number 1 to 3
                                // that started the flow.
                                ActivityCompat.requestPermissions(Radio97146.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A refusal, or any other button, abandons the pending action so a
                                // later grant cannot set a sound for a stale track.
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog by back or an outside tap abandons the action just
                        // as the negative button does.
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            // The group number doubles as the request code, matching cases 1 to 3 in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            return;
        }
        // Menu groups 1-3 map to ringtone types 1 (ringtone), 2 (notification) and 4 (alarm)
        switch (soundType) {
            case 1:
                setAsSound(code, 1);
                break;
            case 2:
                setAsSound(code, 2);
                break;
            case 3:
                setAsSound(code, 4);
                break;
            default:
                break;
        }
        // The pair is reset on the granted path too, including for an unknown group that did
        // nothing.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Stores the pending pair and asks the user to open the system screen for modifying settings;
     * onActivityResult sees request code 50 and, once canWriteSettings holds, resumes with
     * applySoundWithPermission using the stored pair.
     */
    private void requestWriteSettingsPermission(int soundType, int code) {
        pendingRequestCode = soundType;
        pendingPermissionCode = code;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is written literally in the URI, so it has to stay in
                        // step with the app's actual package for the settings screen to open on
                        // this app.
                        intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                        // Request code 50 is what onActivityResult tests to recognise the return
                        // from this screen.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * One click listener serves both buttons; it tells them apart through the button argument of
     * onClick.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio97146.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A swatchColor of -1 means "take the text color of the toolbar_theme attribute"; if that
     * attribute resolves to 0, toolbarColorValue keeps its previous value. The accent color is
     * then derived from the same theme, and the controls and texts are recolored with
     * toolbarColorValue.
     */
    private void applyToolbarTheme(int swatchColor) {
        int theme;
        if (swatchColor == -1) {
            // The theme is resolved a second time below, because toolbarTint needs it even when an
            // explicit color was passed in.
            theme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                swatchColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, theme));
                toolbarColorValue = swatchColor;
            }
        }
        else {
            toolbarColorValue = swatchColor;
        }
        // Start from the text color so that toolbarTint has a value even when the theme cannot be
        // resolved.
        toolbarTint = toolbarColorValue;
        theme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTint = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, theme), toolbarColorValue);
        }
        // Each view is checked for null, since the inflated control layout need not contain all of
        // them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape but replaces all of its pixels' color with the chosen
            // one.
            imageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColorValue);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColorValue);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch color of -1 leaves the controls' background unchanged; the text color is always
     * passed on, and -1 there makes applyToolbarTheme fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Finds the view on first use; when the layout has no time_current view the call does nothing.
     */
    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches the saved
     * instance state and later comparisons.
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97146_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The shared static checker decides whether the "material" parent can be reached from this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Every broadcast is dropped unless the service's playlist is this screen's, so another
     * station's playback never changes these controls. The state name is parsed with Enum.valueOf,
     * so a missing or unknown name throws.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops any blinking and resets progress to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // seekBar is nulled in onStop, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked, unless it is showing the no_track
                        // placeholder, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        // syncPlaybackUi also restarts the one-second progress loop for the new
                        // playback.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button and makes the time text blink until a later
                        // state stops it.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so the rows' playing indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates set the seek bar when one has been looked up and always the
                // time text.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    // While stopped, an update blanks the title instead of showing the new text,
                    // unless the title already shows the placeholder.
                    if (state == AudioService.PlaybackState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
                // Errors are shown in place of the title; a broadcast without a message changes
                // nothing.
                final String errorMessage = intent.getStringExtra(
                        "com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * On connect the UI is synced first, then the playlist is reconciled: an empty service takes
     * our list, and a service already holding the same playlist gives us its instance, so both
     * sides share one object for the current index and playback state. Pending autoplay is handled
     * last, using the service state at that moment.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service is reached through the binder's serviceRef rather than the binder
            // itself.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                // A service that is paused on this playlist makes the time text blink at once, as
                // the Paused broadcast would.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on this activity and the service hold the same Playlist object,
                    // and the adapter is pointed at it as well.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay may start only on a stopped service, or on one paused on another
                // playlist, so ongoing playback and a pause on this same list are never
                // interrupted.
                boolean canStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // An explicit track from the intent wins over the generic pending autoplay; both
                // are cleared even when nothing starts, so autoplay is tried at most once.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        Radio97146.this.playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canStart) {
                        Radio97146.this.playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio97146_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads activity fields from its background thread, so this must be assigned
            // before execute.
            cacheTask.activity = Radio97146.this;
            cacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            cacheBound = false;
            // cacheBound is also reset here, so the next onStart binds again.
            cacheConnectionResult = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reconciles cache records with the playlist and the service's playback: keep flags,
     * downloaded files, queued downloads while allowed, and playing markers. It returns a Boolean that
     * tells onPostExecute whether to redraw. activity must be set before execute, since its fields
     * are read from the background thread, and the loops stop early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97146 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean refreshView = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Two separate gates: the first decides whether kept or downloaded files still
                // count, the second whether queued downloads may start now.
                boolean mobileData = NetworkState.isCacheEnabled();
                boolean wifi = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Playing markers are only set when the service holds this same playlist;
                    // otherwise the empty item below matches no row.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    AudioItem item;
                    CacheItem cacheItem;
                    String url;
                    boolean isCurrentTrack;
                    CacheItem.CacheState state;
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // items.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A kept file stays kept only while the cache is readable and while it
                                // still exists; otherwise keep is dropped.
                                if (cacheItem.keep) {
                                    if (!(mobileData && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemKeep(url, false);
                                        refreshView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mobileData && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemKeep(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refreshView = true;
                                }
                                state = cacheItem.state;
                                // Queued downloads start only while allowed and only for cacheable,
                                // non-live items.
                                if (wifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        refreshView = true;
                                    }
                                }
                            }
                            // The current row's status always follows the live service: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and left as it is
                            // when the service is stopped.
                            if (samePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, state);
                                refreshView = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    AudioItem item;
                    CacheItem cacheItem;
                    String url;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A kept file that is still readable needs no change, so the
                                // redraw flag is not set for it.
                                if (cacheItem.keep) {
                                    if (mobileData && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemKeep(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mobileData && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemKeep(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshView = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // doInBackground always returns a Boolean, so the cast in onPostExecute is safe to
            // unbox.
            return refreshView;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changeFlag = (Boolean) result;
            if (!isCancelled() && changeFlag) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds a playlist description for the asset path with current shuffle and repeat off, makes
     * it the manager's current playlist, then starts the manager with the EXPAND action and the
     * four resource arrays, asking it to save the JSON file when done. Refresh progress is shown
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97146.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97146_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97146/radio_playlist_468308_504518_97146";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The manager's current playlist is set before the service is started.
        Radio97146_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97146_track_files);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97146_track_titles);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97146_track_descriptions);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97146_track_types);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio97146_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", index);
                    intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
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
                // Prev and next are sent to the service only when it is playing this playlist;
                // otherwise only the local current index moves and the list is redrawn, and
                // nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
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
            }
            else if (id == R.id.indicator_shuffle) {
                // Only SEQUENTIAL turns shuffle on; any other mode turns it off again.
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with no playlist or no
                // mode counting as OFF; two taps from OFF end on ALL_TRACKS.
                final Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
    }

    @Override
    public void onItemClick(int track) {
        // Negative positions, which the adapter may report for a row without a position, are
        // ignored.
        if (track >= 0) {
            playTrackAt(track);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int track) {
        // The menu item id carries the track index and the group id names the action, which is how
        // onContextItemSelected tells them apart. The track info entry needs an item; ringtone
        // also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, track, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, track, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, track, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, track, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;
        int itemId = menuItem.getItemId();
        Intent intent = null;
        // An item id of -1 has no track attached, so such items go straight to the superclass.
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // For groups 1 to 3 the write-settings permission comes first; the storage
                        // permission is asked inside applySoundWithPermission.
                        if (canWriteSettings()) {
                            applySoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Sharing a row prefers the item's own text; if that comes out empty the
                        // station name is used instead.
                        String text = "";
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(itemId);
                            if (playlistItem != null) {
                                text = buildNowPlayingText(playlistItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                        // The intent stays null on each error path, so nothing is started after
                        // those toasts.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            // pendingItem must be set before the dialog is shown, because
                            // onPrepareDialog(3) reads it to start the info fetch.
                            pendingItem = playlistItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the chosen track.
                case 14:
                case 15:
                    playTrackAt(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause, stop and the group 18 action only act on the row that is the
                    // service's current track of this same playlist.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent wrapper = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(wrapper);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent wrapper = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(wrapper);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updatePlaylist = false;
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Playback is stopped only when the service plays this playlist.
                        // The item's cache order is set to 0 either way while the cache service is
                        // bound.
                        if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemOrder(playlist.getUri(itemId), 0);
                            }
                            updatePlaylist = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemOrder(playlist.getUri(itemId), 0);
                            updatePlaylist = true;
                        }
                        // The list is redrawn only when one of the two branches above actually
                        // changed something.
                        if (updatePlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            // Live streams and items that cannot be downloaded are skipped with no
                            // message.
                            if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                // Fresh request codes keep these PendingIntents distinct from
                                // earlier ones with equal intents, which with flags 0 would
                                // otherwise be returned again with their old extras.
                                int requestCode = IdGenerator.next();
                                int flags = 0;
                                Playlist currentPlaylist = playlist;
                                String title = playlistItem.title;
                                // The play intent carries everything the service needs to start
                                // this track later without this activity: index, player type,
                                // playlist id, the manager's action prefix, title, and a
                                // PendingIntent that loads the saved playlist JSON.
                                Intent intent1 = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY", null,
                                        this, AudioService.class);
                                intent1.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", itemId);
                                intent1.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    intent1.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                intent1.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio97146_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent1.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio97146_PlaylistManager.createLoadIntent(this,
                                        "Radio97146_playlist.json");
                                intent1.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, flags));
                                PendingIntent pending = PendingIntent.getService(this, requestCode,
                                        intent1, flags);
                                if (pending != null) {
                                    // With the cache service bound, the download is started
                                    // directly with autoplay on; otherwise a DOWNLOAD intent
                                    // carries the same URI and PendingIntent to the cache service.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(playlistItem.uri, false,
                                                true, pending);
                                    } else {
                                        Intent wrapper = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        wrapper.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI",
                                                playlistItem.uri);
                                        wrapper.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
                                        wrapper.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", pending);
                                        startService(wrapper);
                                    }
                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                // Download only, with no autoplay; the intent route is used when
                                // the cache service is not bound.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(playlistItem.uri);
                                }
                                else {
                                    Intent wrapper = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    wrapper.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", playlistItem.uri);
                                    wrapper.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
                                    startService(wrapper);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service, and there is no intent route for
                    // it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            // Delete goes to the bound cache service when possible, else through a
                            // DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(playlistItem.uri);
                            }
                            else {
                                Intent wrapper = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                wrapper.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", playlistItem.uri);
                                startService(wrapper);
                            }
                        }
                    }
                    break;
                default:
                    // Group ids not handled here belong to the superclass.
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    private boolean canWriteSettings() {
        boolean allowed;
        int apiVersion = Build.VERSION.SDK_INT;
        // The runtime check exists only from API 23; on older systems the permission is treated as
        // granted.
        if (apiVersion >= Build.VERSION_CODES.M) {
            allowed = android.provider.Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no
        // phone.
        boolean available = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                available = false;
            }
        }
        return available;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Called from CacheSyncTask's background thread; it is false for a null or empty name, and
     * while the cache service is not bound.
     */
    private boolean cachedFileExists(String file) {
        return audioCacheService != null && file != null && file.length() > 0
                && new File(audioCacheService.getCacheDirectory(), file).exists();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for a ringtone only, that the device has a phone;
     * each failure shows its own toast. On success SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setAsSound(int track, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only type 1 needs a phone.
                        if (hasPhoneService() || soundType != 1) {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(service);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes the ringtone type values 1, 2 and 4 and throws for any other; menu group 3 is mapped
     * to 4 before reaching here, so passing 3 would throw.
     */
    private String getSoundTypeName(int soundType) {
        int messageId;
        switch (soundType) {
            case 1:
                messageId = R.string.ringtone;
                break;
            case 2:
                messageId = R.string.notification_sound;
                break;
            case 4:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(messageId);
    }

    /**
     * The playlist's current index moves even when playback cannot start; playing needs both an
     * item from the adapter and the service. recyclerView must already be set, as it is once
     * onCreate has run.
     */
    private void playTrackAt(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(track);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", track);
            startService(intent);
            // Clearing the cached view makes the next syncPlaybackUi write the new now-playing
            // text, since it only sets the title while this is null.
            titleText = null;
            if (!serviceBound) {
                // When not yet bound the same play intent is used to bind, and syncing then
                // happens in onServiceConnected.
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, then appends the
     * URI when the item has a shareable one; with no title only the URI is used. Example: title
     * Song, no album, artist Band, year 1975 gives "Song (Band, 1975)", and year alone gives "Song
     * (1975)". The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean includeAlbum = (album != null && album.length() > 0);
                boolean includeArtist = (artist != null && artist.length() > 0);
                boolean includeYear = (year != null && year.length() > 0);
                if (includeAlbum || includeArtist || includeYear) {
                    text = title + " (";
                    if (includeAlbum) {
                        text = text + album;
                        if (includeArtist) {
                            text += ", " + artist;
                        }
                        if (includeYear) {
                            text += ", " + year;
                        }
                    }
                    else if (includeArtist) {
                        text = text + artist;
                        if (includeYear) {
                            text += ", " + year;
                        }
                    }
                    else {
                        if (includeYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                else {
                    text = item.title;
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97146_activity_title);
        // The music_controls stub takes the radio control layout; with NO_ID the inflated root
        // keeps whatever id its own layout gives it, and a stub that inflates nothing is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        // Many methods dereference recyclerView without a check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            final String TRACK_INFO_TITLE_EXTRA = "TrackInfoTitle";
            final String TRACK_INFO_ARTIST_EXTRA = "TrackInfoArtist";
            final String TRACK_INFO_ALBUM_EXTRA = "TrackInfoAlbum";
            final String TRACK_INFO_DESCRIPTION_EXTRA = "TrackInfoDescription";
            final String TRACK_INFO_SHOUTCAST_EXTRA = "TrackInfoShoutcast";
            final String TRACK_INFO_YEAR_EXTRA = "TrackInfoYear";
            // Track info counts as pending when the dialog was showing or a fetch was running, and
            // that in turn makes the playlist load below ignore cached age.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_EXTRA);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_EXTRA);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_EXTRA);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_EXTRA);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_EXTRA);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_EXTRA);
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring the title through setTitleText writes it to the view as well as to
                // statusText.
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean relaunching = false;
        final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";
        final String RELAUNCHING_EXTRA = "fromNotification";
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
            relaunching = intent.getBooleanExtra(RELAUNCHING_EXTRA, false);
        }
        // A restart after rotation or a launch from the notification never autoplays.
        autoPlayPending = savedInstanceState == null && !relaunching;
        // While the manager is already loading or expanding, no new request is made and its
        // broadcasts will deliver the playlist.
        boolean playlistManagerBusy = Radio97146_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistManagerBusy) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97146_track_types,
                    R.array.Radio97146_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload immediately when track info is being shown, otherwise accept a day-old playlist
                requestPlaylistLoad(!trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // A list that is not expandable is built straight from the resource arrays and
                // shown at once, which may also trigger autoplay if the service is already bound.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97146/radio_playlist_468308_504518_97146";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio97146_track_files,
                        R.array.Radio97146_track_titles,
                        R.array.Radio97146_track_descriptions,
                        R.array.Radio97146_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlayMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy a restored instance keeps its saved flags, and only a
            // fresh start works them out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97146_track_types,
                        R.array.Radio97146_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio97146_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for the theme's own colors until a swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both closing paths clear the flag, so a restart does not bring
                                // the dialog back.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) creates it again and prepares a new fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The first call makes the adapter with this activity as item and context menu listener; later
     * calls swap in the current playlist. The last seen scroll position is restored, then any
     * pending autoplay is handled.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio97146);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Autoplay here covers the case where the service connected first; otherwise
        // onServiceConnected handles it. Playback starts only if the service is stopped or is paused
        // on another playlist, and the flags are cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * When the menu is not built yet, the request is remembered in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu item, so a later menu build does not show stale progress.
        progressPending = false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced onto the toolbar; when sharing is off it is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Refresh is kept only for a playlist that came from the manager, and pending progress is
        // shown as soon as the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean processed = false;
        switch (id) {
            // The shuffle items leave processed false, so they still reach the superclass after
            // the mode is set.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                processed = false;
                break;
            }
            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                else {
                    processed = false;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                Intent intent = null;
                // Sharing uses the service's now-playing text unless it is empty or the
                // placeholder, plus the current item's URI when shareable; without a service track
                // it uses the playlist's current item, and the station name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt by the expansion.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item only ever shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            default:
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * The saved preference wins; a stored name that is not a ShuffleMode makes valueOf throw.
     * Without one, the playlist's mode, then the service's, then SEQUENTIAL is used.
     */
    private Playlist.ShuffleMode getPlayMode() {
        String savedMode = getPreferencesStore().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, then stores it under PLAYLIST_MODE with a synchronous commit so getPlayMode reads it
     * back at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        Playlist p = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences store = getPreferencesStore();
        if (store != null) {
            SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * The stored REPEAT_MODE is what the playlist receiver applies when a loaded or expanded
     * playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences store = getPreferencesStore();
        if (store != null) {
            SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String status) {
        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        final String TRACK_INFO_TITLE_EXTRA = "TrackInfoTitle";
        final String TRACK_INFO_ARTIST_EXTRA = "TrackInfoArtist";
        final String TRACK_INFO_ALBUM_EXTRA = "TrackInfoAlbum";
        final String TRACK_INFO_DESCRIPTION_EXTRA = "TrackInfoDescription";
        final String TRACK_INFO_SHOUTCAST_EXTRA = "TrackInfoShoutcast";
        final String TRACK_INFO_YEAR_EXTRA = "TrackInfoYear";
        // Saved so that after a restore onPrepareDialog(3) can start the fetch again for the same
        // item.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is captured only while the info dialog is showing; otherwise nothing
        // is stored and a restore reads 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_EXTRA, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_EXTRA, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_EXTRA, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_EXTRA, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_EXTRA, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_EXTRA, trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored on every pause, so it survives both rotation and leaving the
        // screen.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, divider and text are shown only when that field is non-empty and
        // hidden with GONE otherwise; an empty title falls back to track_has_no_title.
        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posting waits until the text is laid out, so the saved offset can be
                            // reached.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live items use StreamInfoTask2; the URL of a stream whose status page was
                // unusable is kept in lastBadHtml. When isDifferentFromLastBad(item.uri)
                // returns false, which also happens for a null URL, the dialog opens with no info
                // and no fetch.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;
                        final StreamInfoTask2.AudioFocusListener listener = new Radio97146$15(this, item);
                        final StreamInfoTask2 task = new StreamInfoTask2(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else {
                    // Non-live items are read from the app's assets or from their URI, and the
                    // callback delivers the result to showTrackInfo.
                    pendingItem = item;
                    final MetadataCallback listener = new Radio97146$16(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            final String url = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when present: folder music and URI
                            // a.mp3 open music/a.mp3.
                            final String uri = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            AssetFileDescriptor descriptor = getAssets().openFd(uri);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            // A file that cannot be opened clears the pending fetch and posts the
                            // fallback on the handler instead of leaving the progress dialog
                            // waiting.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio97146$17(this, item));
                            }
                        }
                    }
                    else {
                        final StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // With no pending item, for example after a restore without one, the progress
                // dialog is removed at once and a toast says the info could not be had.
                if (handler != null) {
                    handler.post(new Radio97146$18(this));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the menu groups; group 3 maps to alarm type 4. Denial or an
        // empty result does nothing, and the pending pair is cleared whatever the code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the return from the write-settings screen; with permission now granted and a
        // stored pair, the flow continues at the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingPermissionCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a manager playlist is refreshed here: an EXPANDED status expands again and a SAVED
        // status reloads a copy up to a day old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio97146_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A fetch still running would call back into a dead activity, so it is cancelled;
        // unbinding already happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind carries the START action and player type 3, and bindRequested blocks a second
        // bind until onStop resets it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent svc = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
            bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Storing the bind result means a failed bind is tried again at the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when none exists, so repeated starts never
        // register twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.Radio97146.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio97146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio97146.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio97146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio97146.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The service may already be connected from an earlier start, so the UI is synced at once.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio97146_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Clearing both flags lets the next onStart bind again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        // The view references are dropped so they are looked up again after the next start.
        titleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * LOADED and EXPANDED both replace the playlist with the manager's, take the saved repeat mode
     * and take shuffle from getPlayMode. Only LOADED saves the list and restarts blinking, and only
     * EXPANDED hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The new list is also handed straight to the service when the service holds no
            // playlist or the same playlist as ours.
            boolean serviceSamePlaylist = false;
            final String action = intent.getAction();
            if ("com.galravik.usaclassicrockradio.Radio97146.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist savedList = audioService.getPlaylist();
                    if (savedList != null) {
                        if (savedList.isSamePlaylist(playlist)) {
                            serviceSamePlaylist = true;
                        }
                    }
                    else {
                        serviceSamePlaylist = true;
                    }
                }
                String savedRepeat = getPreferencesStore().getString("REPEAT_MODE", null);
                // A stored name that is not a RepeatMode makes valueOf throw; with nothing stored,
                // repeat is off.
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist expandedList = Radio97146_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (serviceSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.galravik.usaclassicrockradio.Radio97146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved copy can be loaded, the playlist is expanded from its source
                // instead.
                expandPlaylist();
            }
            else if ("com.galravik.usaclassicrockradio.Radio97146.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist savedList = audioService.getPlaylist();
                    if (savedList != null) {
                        if (savedList.isSamePlaylist(playlist)) {
                            serviceSamePlaylist = true;
                        }
                    }
                    else {
                        serviceSamePlaylist = true;
                    }
                }
                String savedRepeat = getPreferencesStore().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist expandedList = Radio97146_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylist(playlist);
                    refreshList();
                    if (serviceSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.galravik.usaclassicrockradio.Radio97146.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.galravik.usaclassicrockradio.Radio97146.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String extra = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // Only ERROR_EXPANDING hides the progress; other statuses change nothing, and
                    // an unknown name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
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

    // Hands the freshly loaded playlist to the service, keeping the service's current track and state
    private void applyServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist savedList = audioService.getPlaylist();
            if (savedList != null) {
                Playlist.prepare();
                // When the service's list no longer matches our old one, it is only handed over if
                // it is the same playlist; a different playlist stays with the service, untouched.
                if (!savedList.matches(playlist)) {
                    if (!savedList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the current item;
                    // otherwise the item is searched in the new list, by item and then by URI.
                    // Example: with index -1 and the current item at row 6 of the new list, row 6
                    // becomes current.
                    int index = savedList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(savedList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the new list's rows show whether the service is playing,
                // paused or stopped.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The manager loads the saved JSON file, taking maxAge in milliseconds as its limit; callers
     * pass a day (86400000) or 0.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97146.PlaylistManager.action.LOAD", null,
                this, Radio97146_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio97146_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97146.PlaylistManager.action.SAVE", null,
                this, Radio97146_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
                "Radio97146_playlist.json");
        // The manager saves whatever playlist is set as its current one, so it is set before the
        // service starts.
        Radio97146_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Works only while the service plays this playlist. The title is written only when no title
     * view is cached, the position or 0:00 is shown, the one-second updater is posted while
     * playing, and the buttons follow the service.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleText == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeText != null) {
                    timeText.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when both sides exist and the service's list counts as the same playlist as ours.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playingThis = playlist.isSamePlaylist(servicePlaylist);
        }
        return playingThis;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing this screen's playlist; in every other case the play
        // button shows.
        boolean showPause = (playing && isPlayingThisPlaylist());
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The file name is fixed, and this store holds the shuffle and repeat modes read back by
     * getPlayMode and the playlist receiver.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Uses the activity's own preferences, not getPreferencesStore; with nothing saved the list
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences store = getPreferences(Context.MODE_PRIVATE);
        if (store != null) {
            int lastSeenItem = store.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastSeenItem);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            int completelyVisibleItemNumber = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible; that
            // is stored as 0.
            if (completelyVisibleItemNumber == -1) {
                completelyVisibleItemNumber = 0;
            }
            SharedPreferences store = getPreferences(Context.MODE_PRIVATE);
            if (store != null) {
                SharedPreferences.Editor editor = store.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completelyVisibleItemNumber);
                    if (playlist != null) {
                        // The playback state and current index are stored along with the list
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A null URL gives false; any other URL that differs from lastBadHtml gives true, including
     * when lastBadHtml is null.
     */
    private boolean isDifferentFromLastBad(String html) {
        boolean difference = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                difference = true;
            }
        }
        return difference;
    }

    /**
     * Called from the fetch callbacks, possibly off the main thread, so the pending fields are
     * cleared at once and all view work is posted to the handler created with the activity.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String artist = "";
                    String album = "";
                    String year = "";
                    String shoutcast = "";
                    // The empty TrackInfo is compared by identity, and it counts as having no
                    // stream data.
                    if (info != null && info != TrackInfo.empty()) {
                        final String lineEnding = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            // The song title is added after a blank line: Station and Tune give
                            // "Station", two line separators, then "Tune".
                            trackInfoTitle += lineEnding + lineEnding + info.getSongTitle();
                        }
                        shoutcast = "";
                        // Any non-zero status shows as online.
                        shoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnding;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnding;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnding;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blank here, so onPrepareDialog(2) hides
                    // those sections for every fetched item.
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top of its description.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    // showDialog(2) runs onPrepareDialog, which fills the view from the fields
                    // just set.
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }
}
