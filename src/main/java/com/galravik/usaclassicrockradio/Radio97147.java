/*
 * Runs a radio playlist screen: a list of stations or tracks with play, pause and stop controls
 * driving a bound AudioService, with shuffle and repeat kept in step between this screen, the
 * service and stored preferences. The playlist is either built at once from resource arrays or
 * requested from Radio97147_PlaylistManager, whose result arrives as a local broadcast that swaps
 * in the playlist, syncs the service and refreshes the adapter. onStart binds the audio and cache
 * services and registers three receivers; onStop saves, unbinds and unregisters. Service
 * broadcasts drive the title, time label, blinking pause indicator and buttons, and context-menu
 * actions cover track info, caching, sharing and ringtones.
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
 * The activity is itself the click listener for the control buttons and the adapter's item-click
 * and context-menu listener, which is why refreshList passes this three times when creating the
 * PlaylistAdapter.
 */
public class Radio97147 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Set once in onCreate; the layout manager is also what saveListPosition and
     * restoreListPosition use to store and restore the first fully visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows. It can be replaced by the manager's loaded or expanded
     * result, or by the service's own copy when both describe the same playlist, so comparisons
     * with the service go through isSamePlaylist rather than by reference.
     */
    private Playlist playlist;

    /**
     * Each receiver field is non-null exactly while registered: onStart registers only when the
     * field is null and onStop unregisters and clears it, so repeated starts never register a
     * receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheLoader dialogTracker;
    /**
     * Created on each cache service connection and cancelled in onStop; its background pass
     * reconciles the cache records with the current playlist.
     */
    private CacheSyncTask cacheTask;

    /**
     * Last toolbar swatch colour other than -1; it is also painted on the controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Controls
    private TextView trackTitle;
    private TextView timeCurrent;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Tint for the control icons and the title and time texts; the initial value is replaced in
     * applyToolbarColors by the swatch's title colour or by the toolbar theme's text colour.
     */
    private int iconTint = 0xDFFFFFFF;

    /**
     * Created with the activity on the main thread, so runnables posted to it by fetch callbacks
     * run their dialog and view work on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    // Track Info
    boolean showingTrackInfo;
    /**
     * Marked volatile because it is read from fetch callbacks as well as the UI thread. hasNewHtml
     * treats a URL equal to it as one whose stream info is not fetched again. It is saved and
     * restored with the instance state under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), cleared when a result arrives or the fetch is
     * cancelled, and saved across recreation so onCreate knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog and onDestroy can cancel
     * it; showTrackInfo clears it when a result comes in.
     */
    TrackInfoTask fetchTask;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The refresh action from the options menu, or null before the menu exists or when refresh is
     * not offered; showRefreshSpinner falls back to setting progressWhenReady while it is null.
     */
    private MenuItem refreshItem;

    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";
    /**
     * Called after user-started playback, a refresh and a download-and-play request; it invokes
     * both analytics helpers in turn.
     */
    private void analyticsEvent()
    {
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The base class handles the delayed load first; then the ad is placed into the content
        // layout reserved for it.
        super.onDelayedAdLoad();

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio97147_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return ANALYTICS_ACTIVITY_TYPE; }

    /**
     * True when the resource arrays describe a playlist the manager has to expand. It decides
     * whether onCreate loads through the manager, whether onStop saves, whether onRestart reloads,
     * and whether the refresh item is offered.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity returns a non-configuration instance and cleared again in onPause.
     */
    private boolean retaining;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * once the refresh item is found. Saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * True only on a fresh launch that did not come from the playback notification. The first
     * autoplay check in refreshList or onServiceConnected clears it whether or not it started
     * playback.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or NO_TRACK. When it is 0 or more
     * it takes priority over autoPlayPending, and both are cleared after the check.
     */
    private int autoPlayTrack = NO_TRACK;

    /**
     * Receives a fetch result, possibly off the UI thread. The fetch state is cleared at once and
     * the dialog work is posted to the handler. Info counts as present only when it is neither
     * null nor the TrackInfo.empty() instance; then a five-line status block is built. A non-empty
     * song title goes under the item title after a blank line. Artist, album and year are blanked,
     * so the dialog shows only the title, the stream status and the item description.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        fetchTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // The progress dialog is removed before the result dialog opens; removeDialog
                    // also discards it, so the next request creates a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The reference comparison with TrackInfo.empty() is how a caller signals that
                    // nothing was fetched, for example when hasNewHtml rules out a new fetch.
                    boolean hasInfo = (info != null && info != TrackInfo.empty());

                    String description = "";
                    if (hasInfo)
                    {
                        String eol = System.getProperty("line.separator");
                        // The status line reads online when info.status is non-zero and offline
                        // for 0. The format strings take current and unique listeners together,
                        // then peak, max and bitrate, each on its own line.
                        description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    if (hasInfo && info.getSongTitle().length() > 0)
                    {
                        String eol = System.getProperty("line.separator");
                        // For example, item title Station One and song title Track A give Station
                        // One, an empty line, then Track A.
                        trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts the description at the top; onPrepareDialog scrolls to
                    // this value and onSaveInstanceState overwrites it with the live position.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // onPrepareDialog copies the fields set above into the dialog views before it
                    // is shown.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Track info dialog contents. showTrackInfo fills them, onPrepareDialog shows them, and they
     * are saved and restored with the instance state so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Returns false for a null URL and for the URL held in lastBadHtml, true otherwise. If
     * lastBadHtml holds a stream's URI, onPrepareDialog shows the dialog with empty info for that
     * stream instead of starting a fetch.
     */
    private boolean hasNewHtml(final String urlString)
    {
        return (urlString != null && !urlString.equals(lastBadHtml));
    }

    /**
     * One Toast is created lazily and reused with new text, so quick successive messages replace
     * the visible text instead of queuing separate toasts. Null or empty messages are ignored.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers back presses and taps
     * outside the dialog.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    private Toast toast = null;

    /**
     * Pause is shown and play hidden only when playing is true and the service's playlist is this
     * one; in every other case play is shown. The buttons are looked up lazily because they live
     * in the layout inflated from the controls stub.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean visible = (playing && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(String text)
    {
        // The text is stored even when the view is missing, because onSaveInstanceState saves it
        // and the Stopped and NOW_PLAYING_TEXT_CHANGED branches compare against it.
        statusText = text;

        if (trackTitle == null)
            trackTitle = (TextView)findViewById(R.id.track_title);

        if (trackTitle != null)
            trackTitle.setText(text);
    }

    /**
     * Applies the mode to the service, the local playlist and preferences, so a later load of the
     * playlist restores it from the stored name.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (service != null)
            service.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        savePlayerRepeatMode(mode);

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * A named preferences file shared by repeat mode and play order. It is separate from
     * getPreferences(), which holds this activity's list position.
     */
    private SharedPreferences getPrefs()
    {
        String prefsName = "com.galravik.usaclassicrockradio.AudioActivity";
        return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Stores the enum constant's name, which PlaylistManagerReceiver and getPlayOrder turn back
     * into a value with valueOf. commit writes synchronously before returning.
     */
    private void savePlayerRepeatMode(Playlist.RepeatMode mode)
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
    }

    /**
     * Stores the play order's enum name under PLAYLIST_MODE, read back by getPlayOrder; commit
     * writes synchronously.
     */
    private void savePlayerPlayOrder(Playlist.ShuffleMode order)
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
    }

    /**
     * The order is written directly onto the service's playlist object as well as the local one,
     * which can be the same object after onServiceConnected adopts the service's copy, and is then
     * stored in preferences.
     */
    private void setPlayOrder(Playlist.ShuffleMode order, String toastText)
    {
        if (playlist != null)
            playlist.shuffleMode = order;

        Playlist playlist2;
        if (service != null)
        {
            playlist2 = service.getPlaylist();
        }
        else
        {
            playlist2 = null;
        }

        if (playlist2 != null)
        {
            playlist2.shuffleMode = order;
        }

        savePlayerPlayOrder(order);

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * A stored name takes precedence. Without one the order comes from the local playlist, then
     * from the service, and finally defaults to SEQUENTIAL. Because the stored value wins, the
     * shuffle indicator in onClick toggles relative to what was last saved.
     */
    private Playlist.ShuffleMode getPlayOrder()
    {
        Playlist.ShuffleMode order = null;
        SharedPreferences prefs = getPrefs();
        String orderName = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
        if (orderName != null)
            order = Playlist.ShuffleMode.valueOf(orderName);
        if (order == null)
        {
            if (playlist != null)
                order = playlist.shuffleMode;
            else if (service != null)
                order = service.getShuffleMode();
            else
                order = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return order;
    }

    /**
     * The time view is found lazily in the inflated controls and kept for later calls until onStop
     * clears the other view references.
     */
    private void setTimeText(String text)
    {
        if (timeCurrent == null)
            timeCurrent = (TextView)findViewById(R.id.time_current);

        if (timeCurrent != null)
            timeCurrent.setText(text);
    }

    private boolean labelBlinkOn = false;

    /**
     * Each tick flips the time label between visible and invisible. It is started while playback
     * is paused and stopped on Preparing, Stopped and Playing, where the label is also made
     * visible again so it never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (timeCurrent != null)
            {
                timeCurrent.setVisibility((labelBlinkOn ? View.VISIBLE : View.INVISIBLE));
                labelBlinkOn = !labelBlinkOn;
            }
        }
    });

    /**
     * While the service is playing, this shows the position every 1000 ms and reposts itself. A
     * position of -1 means none is known and shows 0:00. The seek bar branch runs only after
     * seekBar has been found; otherwise just the time text is updated.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (service != null)
            {
                if (seekBar != null)
                {
                    int currentTime = service.getPosition();
                    int format;

                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);

                        format = currentTime;
                        setTimeText(TimeFormatter.format(format));
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }

                    // Reposting stops as soon as the service is not playing; updateNowPlaying
                    // posts the runnable again when playback is found running.
                    if (service.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int currentTime = service.getPosition();
                    if (currentTime != -1)
                        setTimeText(TimeFormatter.format(currentTime));
                    else
                        setTimeText("0:00");

                    if (service.isPlaying())
                        timeCurrent.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Last text given to setTrackTitle, kept for the instance state and for the checks on the
     * no_track placeholder.
     */
    private String statusText;

    /**
     * Lowercases the fixed key and appends _event, so Radio gives radio_event.
     */
    private static String analyticsEventName()
    {
        String key = "Radio";
        key = key.toLowerCase();
        key += "_event";

        return key;
    }

    /**
     * The request code and track are remembered first, because a permission answer comes back
     * later in onRequestPermissionsResult. With storage write already granted, the sound is set at
     * once and the pending pair cleared. Otherwise, when the system says a rationale should be
     * shown, a yes/no dialog asks first; a no or a cancel clears the pending pair, and a yes
     * starts the system request.
     */
    private void requestRingtonePermission(int requestCode, int position)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                        // pendingRequestCode doubles as the permission request
                                        // code, so onRequestPermissionsResult can map the answer
                                        // back to the sound type.
                                        ActivityCompat.requestPermissions(Radio97147.this, permissions, pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingRequestCode = NO_REQUEST_CODE;
                                        pendingTrackIndex = NO_TRACK;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = NO_REQUEST_CODE;
                                pendingTrackIndex = NO_TRACK;
                            }
                        }
                );
            }
            else
            {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
        else
        {
            // The request code selects the RingtoneManager type: RINGTONE_SOUND,
            // NOTIFICATION_SOUND and ALARM_SOUND map to ringtone, notification and alarm. Other
            // codes set nothing but still clear the pending pair.
            switch (requestCode)
            {
                case RINGTONE_SOUND:
                {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_SOUND:
                {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_SOUND:
                {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = NO_REQUEST_CODE;
            pendingTrackIndex = NO_TRACK;
        }
    }

    /**
     * Below API 23 no runtime grant exists for system settings, so the check passes.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

    /**
     * Counted as a phone when no TelephonyManager is returned; a device reporting PHONE_TYPE_NONE
     * cannot take a ringtone, and setRingtone and the context menu use this to refuse or hide that
     * entry.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null ?
                true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Remembers the request, then asks whether to open the system screen that grants settings
     * write access to this package. Its return comes to onActivityResult as
     * WRITE_SETTINGS_REQUEST, which resumes with the remembered code and track.
     */
    private void requestWriteSettings(int requestCode, int position)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = NO_REQUEST_CODE;
                                pendingTrackIndex = NO_TRACK;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = NO_REQUEST_CODE;
                        pendingTrackIndex = NO_TRACK;
                    }
                }
        );
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, an item
     * that is not a live stream, and for ringtones a phone. Each failure shows a long toast,
     * naming the sound type where the message takes it. On success the item, the playlist folder
     * and the type go to SetRingtoneService, whose outcome arrives as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }

                    else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Format the name of the ringtone type
     * @param type Type of sound object to set.
     * @return The ringtone type name.
     */
    private String ringtoneTypeName(int type)
    {
        int nameId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                nameId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                nameId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                nameId = R.string.alarm_sound;
                break;
            }

            // Any value other than the three RingtoneManager types throws, so callers pass only
            // those.
            default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    /**
     * Set in onServiceConnected from the binder's reference and cleared in onDestroy. Almost every
     * playback action checks it for null first, since it is absent until the first connection.
     */
    private AudioService service;

    /**
     * bindRequested stops a second bindService call while a connection is pending; onStop resets
     * both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service; get() can yield null, which the null
            // checks on service below and elsewhere allow for.
            ServiceBinder audioBinder = (ServiceBinder)binder;
            service = (AudioService)audioBinder.serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            if (service != null && isPlayingThisPlaylist())
            {
                // Coming back to a paused playback of this playlist restarts the blinking time
                // label, as the Paused broadcast would.
                if (service.getState() == AudioService.PlaybackState.Paused && blinker != null)
                {
                    blinker.start();
                }
            }

            // Three cases follow. If the service has no playlist or an empty one, it takes ours.
            // If it holds the same playlist, ours is replaced by the service's copy so both share
            // one current index and state, and the adapter is pointed at it. If it plays another
            // playlist, nothing is changed here.
            if (playlist != null && service != null)
            {
                Playlist playlist2 = service.getPlaylist();
                if (playlist2 == null || playlist2.size() == 0)
                {
                    service.setPlaylist(playlist);
                    // 3 is the player type this screen always gives the service, also sent as the
                    // PLAYER_TYPE extra in its intents.
                    service.playerType = 3;
                    service.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(playlist2))
                {
                    playlist = playlist2;
                    service.playerType = 3;
                    service.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playlist2);
                    }
                }

                // An explicit track wins over the generic autoplay. Both flags are cleared so
                // playback starts at most once per launch, whichever of this callback and
                // refreshList gets there first. As there, playback starts only when the service is
                // stopped, or paused on a different playlist.
                boolean useIt = (service.isStopped() || (service.isPaused() && !playlist.isSamePlaylist(playlist2)));
                if (autoPlayTrack >= 0)
                {
                    if (useIt)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = NO_TRACK;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (useIt)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Sets the current index on the local playlist, installs the playlist on the service and
     * starts a PLAY intent carrying the index. Clearing trackTitle makes updateNowPlaying look the
     * view up again and rewrite the title. When not bound, the same intent is used to bind;
     * otherwise the display is refreshed at once. Nothing starts when the adapter has no item at
     * the index or the service is not connected yet.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

        if (item != null && service != null)
        {
            service.setPlaylist(playlist);
            service.playerType = 3;
            service.setAutoPlay(false);

            Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", index);

            startService(playIntent);

            trackTitle = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * True only when the service exists, this screen has a playlist, and the two describe the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()));
    }

    /**
     * Builds share text: the title, then whichever of artist, album and year are present in
     * parentheses separated by comma and space, then the URI when the item says it is shareable.
     * For example title Song, artist Band and album Live give Song (Band, Live). Without a title
     * only the URI is used. The result is wrapped in the listening_to string in every case.
     */
    private String describeTrack(AudioItem item)
    {
        String msg = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    String composite = title + " (";
                    if (hasArtist)
                    {
                        composite += artist;
                        if (hasAlbum)
                        {
                            composite += ", " + album;
                        }

                        if (hasYear)
                        {
                            composite += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        composite += album;
                        if (hasYear)
                        {
                            composite += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        composite += year;
                    }

                    composite += ")";
                    title = composite;
                }

                msg = title;

                if (item.hasShareableUri())
                {
                    if (msg.length() > 0)
                    {
                        msg += " ";
                    }

                    msg += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    msg = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAgeMillis along. The
     * answer arrives as PLAYLIST_LOADED, handled in PlaylistManagerReceiver, or
     * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        String action = "com.galravik.usaclassicrockradio.Radio97147.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, this, Radio97147_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio97147_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a playlist from the expander settings, publishes it through the manager's static
     * setCurrentPlaylist, then starts an EXPAND request carrying the four resource array ids and
     * the file name, with saving afterwards enabled. The spinner stays until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        String action = "com.galravik.usaclassicrockradio.Radio97147.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(action, null, getApplicationContext(), Radio97147_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97147/radio_playlist_468308_504518_97147";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The current play order is applied to the expanded playlist, while repeat starts OFF;
        // PlaylistManagerReceiver later applies the stored repeat mode.
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The activity's class name serves as the playlist id.
        expander.id = getClass().getName();

        Playlist playlist2 = expander.build();
        Radio97147_PlaylistManager.setCurrentPlaylist(playlist2);

        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97147_track_files);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97147_track_titles);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97147_track_descriptions);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97147_track_types);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio97147_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Expands the refresh item's action view as a spinner. Before the menu exists it only sets
     * progressWhenReady, which onCreateOptionsMenu acts on.
     */
    private void showRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner when the item exists and always clears progressWhenReady, so a later
     * menu creation does not reopen it.
     */
    private void hideRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * Does nothing before onCreate has found the RecyclerView. The adapter is created on first use
     * and afterwards only given the new playlist; then the saved scroll position is restored. When
     * both the playlist and the service exist, the one-time autoplay check runs here;
     * onServiceConnected runs the same check, so whichever first sees both performs it.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97147));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && service != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist playlist2 = service.getPlaylist();
                boolean isStopped = service.isStopped();
                // Autoplay starts only when the service is stopped, or when it is paused on a
                // different playlist. The pending flags are cleared either way.
                boolean useIt = (isStopped || (service.isPaused() && !playlist.isSamePlaylist(playlist2)));

                if (useIt)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = NO_TRACK;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist playlist2 = service.getPlaylist();
                boolean isStopped = service.isStopped();
                boolean useIt = (isStopped || (service.isPaused() && !playlist.isSamePlaylist(playlist2)));

                if (useIt)
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    // Hands a freshly loaded or expanded playlist to the audio service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service already holds a playlist: if that playlist does not match ours and is
        // not the same playlist as newPlaylist, the service is left untouched. If it is the same
        // playlist, newPlaylist takes over its current index. If it matches ours, the index step
        // is skipped. In each case the playback state is copied before the service receives
        // newPlaylist.
        if (service != null && newPlaylist != null)
        {
            Playlist oldPlayer = service.getPlaylist();
            if (oldPlayer != null)
            {
                Playlist.prepare();
                if (!oldPlayer.matches(playlist))
                {
                    if (!oldPlayer.isSamePlaylist(newPlaylist))
                        return;

                    // The old index is kept when the old playlist's item there equals the
                    // service's current item. Otherwise the service's item is searched for in
                    // newPlaylist, first as an item and then by URI. For example, if the service
                    // has moved on from old index 4, the new index is wherever its item now sits,
                    // or -1 if absent.
                    int index = oldPlayer.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlayer.getItem(index), service.getCurrentItem()))
                    {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = service.getState();
            }

            service.setPlaylist(newPlaylist);
            service.playerType = 3;
        }
    }

    /**
     * The playlist is published through the manager's static slot before the SAVE request starts,
     * since the intent carries only the file name.
     */
    private void savePlaylist()
    {
        String action = "com.galravik.usaclassicrockradio.Radio97147.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this, Radio97147_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio97147_playlist.json");
        Radio97147_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Acts only when the service plays this playlist. The title is written only when the view
     * reference was cleared, for example by playTrack or onStop. The position is shown, 0:00 for
     * -1 or when there is no track, and the one-second updater is posted while playing.
     */
    private void updateNowPlaying()
    {
        if (service != null && isPlayingThisPlaylist())
        {
            if (service.hasTrack())
            {
                if (trackTitle == null)
                {
                    setTrackTitle(service.getNowPlayingText());
                }

                int currentTime = service.getPosition();
                if (currentTime != -1)
                    setTimeText(TimeFormatter.format(currentTime));
                else
                    setTimeText("0:00");

                if (service.isPlaying() && timeCurrent != null)
                    timeCurrent.postDelayed(progressUpdater, 1000);
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(service.isPlaying());
        }
    }

    /**
     * Ringtones are copied to external storage, so setRingtone refuses to proceed unless the state
     * is MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Together these describe a ringtone request waiting for a settings or permission answer;
     * NO_REQUEST_CODE and NO_TRACK, both -1, mean none is pending.
     */
    private int pendingRequestCode = NO_REQUEST_CODE;
    private int pendingTrackIndex = NO_TRACK;

    private void cancelPendingRingtone()
    {
        pendingRequestCode = NO_REQUEST_CODE;
        pendingTrackIndex = NO_TRACK;
    }

    /**
     * Only WRITE_SETTINGS_REQUEST is handled. The result code is not used; canWriteSettings is
     * asked again instead. With the grant and a complete pending pair, the flow continues into the
     * storage permission step; without it the pending request is dropped. Every result is also
     * passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != NO_REQUEST_CODE &&
                        pendingTrackIndex != NO_TRACK)
                    {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    cancelPendingRingtone();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is mapped back to a sound type, which is set for pendingTrackIndex when the
     * first result is granted; an empty results array counts as denied. Unknown codes go to the
     * superclass. The pending pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        cancelPendingRingtone();
    }

    /**
     * Station id from StationNames, used to name the station in the fallback share text; -1 until
     * onCreate fills it.
     */
    int toolbarColorPrimary = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checks, through the shared static checker, whether the parent screen can be reached
        // under the material theme.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private boolean showShareAction = true;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all receivers on this local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97147_activity_title);

        // The stub in audio_main is replaced by the radio controls layout. With View.NO_ID the
        // inflated root keeps the id set in its own layout, and the stub is hidden if inflation
        // returns nothing.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();

            if (view == null)
                controlsStub.setVisibility(View.GONE);
        }

        // The control buttons exist only after the stub is inflated above, so they are looked up
        // here and wired to onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The list is set up before any playlist arrives, because refreshList returns early while
        // recyclerView is null.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarColorPrimary == -1)
        {
            toolbarColorPrimary = StationNames.getStationId(this);
        }

        // Also true when a fetch was in progress at save time; either flag drops the load's age
        // limit to 0 below.
        boolean showingTrackInfo2 = false;

        if (savedInstanceState != null)
        {
            // The keys read here must match those written in onSaveInstanceState.
            showingTrackInfo2 = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingTrackInfo2 = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is written back into the title view at once, since no service
            // broadcast may follow.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {
            // A missing extra leaves NO_TRACK, so only launches that name a track trigger the
            // explicit autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", NO_TRACK);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay applies only to a fresh launch, not to recreation and not to a return from the
        // playback notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // If the manager is already loading or expanding, no new request is sent and the result
        // broadcast is awaited; the spinner shows only during an expansion. On a fresh launch the
        // expandable flags are computed here because no saved state supplies them.
        if (Radio97147_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97147_track_types, R.array.Radio97147_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio97147_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97147_track_types, R.array.Radio97147_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, the same value onRestart passes as
                // a literal.
                long maxAgeMillis = 24 * 60 * 60 * 1000;

                if (showingTrackInfo || showingTrackInfo2)
                    maxAgeMillis = 0;

                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays, so no broadcast is involved and the list is filled immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97147/radio_playlist_468308_504518_97147";

                Playlist.PlaylistExpander arrayExpander = expander.fromResources(this, R.array.Radio97147_track_files,
                        R.array.Radio97147_track_titles, R.array.Radio97147_track_descriptions, R.array.Radio97147_track_types);
                arrayExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                arrayExpander.shuffleMode = getPlayOrder();
                arrayExpander.repeatMode = Playlist.RepeatMode.OFF;
                arrayExpander.id = getClass().getName();

                playlist = arrayExpander.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the tints come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialog ids; other ids are left to the superclass.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    private AudioCacheService cacheService;
    /**
     * Set from the return value of bindService in onStart and again on connection; cleared on
     * unbind or disconnection.
     */
    private boolean cacheBound;

    /**
     * On connection the cache service is told to use audio_cache.dat and given this screen's own
     * cache file name through mergeAndDelete. A new CacheSyncTask then reconciles the cache
     * records with the playlist; a fresh task is needed each time because an AsyncTask can execute
     * only once.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder cacheBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)cacheBinder.serviceRef.get();

            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio97147_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio97147.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            dialogTracker = null;
        }
    };

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog refills them before each
     * show, and removeDialog discards an instance so the next showDialog builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog supplies the container; the
                // reference is kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Closing the dialog either way clears the flag, so
                                // onSaveInstanceState records it as closed and onCreate does not
                                // treat it as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })

                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and clears the pending
                // item, so a late result does not arrive for an abandoned request.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (fetchTask != null)
                        {
                            fetchTask.cancel(true);
                            fetchTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For the track info dialog, each of artist, album, year, stream status and description is
     * shown together with its heading and divider only when non-empty; otherwise all three views
     * are gone. For the progress dialog, the fetch for pendingItem is started here, each time the
     * dialog is about to show.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or null title falls back to the track_has_no_title text.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the text has been laid out;
                            // before layout the scroll view has no content height to scroll to.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Live streams use StreamInfoTask2 with the URI, unless hasNewHtml rules the URI
                // out, in which case the dialog opens with empty info. Asset items are read
                // through an AssetFileDescriptor; all other items use StreamInfoTask with the URI.
                // Each started task is stored in fetchTask so it can be cancelled.
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream())
                    {
                        if (hasNewHtml(item.uri))
                        {
                            pendingItem = item;

                            StreamInfoTask2.AudioFocusListener shoutcastCallbackInterface;
                            // The callback is bound to this activity and the item being fetched.
                            shoutcastCallbackInterface = new Radio97147$15(this, item);

                            StreamInfoTask2 shoutcastTask = new StreamInfoTask2(shoutcastCallbackInterface);
                            fetchTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        MetadataCallback callbackInterface;
                        callbackInterface = new Radio97147$16(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callbackInterface);
                            fetchTask = assetTask;
                            try
                            {
                                String fileName = item.uri;

                                // A non-empty playlist folder prefixes the asset name: folder
                                // music and URI a.mp3 give music/a.mp3.
                                String folder = (playlist != null ? playlist.folder : null);
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + '/' + item.uri;

                                // openFd throws IOException when the asset cannot be opened,
                                // handled in the catch below.
                                AssetFileDescriptor assetFD = getAssets().openFd(fileName);
                                assetTask.execute(assetFD);
                            }
                            catch (IOException e)
                            {
                                // A failed open clears the fetch state and posts the follow-up for
                                // this item to the handler, so the progress dialog is not left
                                // waiting for a task that never started.
                                e.printStackTrace();
                                fetchTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Radio97147$17(this, item));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask shoutcastTask = new StreamInfoTask(callbackInterface);
                            fetchTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Nothing is pending, for example after the fetch already finished. The
                    // progress dialog is closed by a posted call so removal happens after this
                    // prepare pass, and a toast says the info could not be had.
                    if (handler != null)
                    {
                        handler.post(new Radio97147$18(this));
                    }
                }
                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * While showShareAction holds, the share item is pinned to the toolbar with a fixed icon;
     * otherwise it is removed. The refresh item is kept only when needRefreshAction is set, and is
     * stored so the spinner can show, including a request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle items leave handled false, so they are also passed to the superclass. Repeat
     * items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                setPlayOrder(order, null);

                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                setPlayOrder(order, null);

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first so refreshList can restore it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                analyticsEvent();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (service != null) {
                    Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            // This item only ever shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Prefers the service's now-playing text when the service has a track, skipping the
            // no_track placeholder and adding the current item's URI when shareable. Without a
            // service track, the playlist's current item is described. The station name is the
            // last fallback when the text is still empty.
            case R.id.share: {
                String description = "";

                if (service != null && service.hasTrack())
                {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, title);

                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (description.length() > 0)
                            description += " ";

                        description += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    description = describeTrack(playlist.getCurrentItem());

                String msg = description;
                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, StationNames.getName(this, toolbarColorPrimary));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {

        // A running info fetch is cancelled so its callback does not act on a destroyed activity.
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }

        pendingItem = null;

        // Dropping the reference stops later callbacks from sending commands through this
        // activity.
        service = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTitleColor) {

        // -1 means no swatch colour was found; the title colour is still passed on, and -1 there
        // makes applyToolbarColors fall back to the theme.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout playerView = (LinearLayout)findViewById(R.id.music_controls);
            if (playerView != null)
                playerView.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColors(toolbarTitleColor);
    }

    /**
     * A given title colour becomes the icon tint. With -1 the text colour of the toolbar theme is
     * used, and the current tint stays when the theme attribute does not resolve. textTint is then
     * the theme's accent colour, falling back to iconTint. The play, pause and stop icons get
     * SRC_IN colour filters, and the title and time texts take the tint.
     */
    private void applyToolbarColors(int titleColor)
    {
        if (titleColor == -1)
        {
            int iconTintThemeResid = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (iconTintThemeResid != 0)
            {
                titleColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, iconTintThemeResid));
                iconTint = titleColor;
            }
        }
        else
            iconTint = titleColor;

        textTint = iconTint;

        int textTintThemeResid = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (textTintThemeResid != 0) {
            textTint = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, textTintThemeResid), iconTint);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(iconTint);

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(iconTint);

        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null)
            stopIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The empty body means the superclass's handling of this hint never runs for this screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with a START intent carrying player type 3, only when it is
        // neither bound nor already being bound.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            String startAction = "com.galravik.usaclassicrockradio.audio.action.START";
            Intent intent = new Intent(startAction, null, this, AudioService.class);
            intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // cacheBound takes the result of bindService directly, so a failed bind leaves it false
        // and is retried on the next start.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // The receivers use the local broadcast manager, so only broadcasts sent within this app's
        // process arrive; each filter also needs CATEGORY_DEFAULT.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.Radio97147.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97147.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97147.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97147.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // This may do nothing until the service connects; onServiceConnected calls it again.
        updateNowPlaying();
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it can be expanded and the manager is neither saving
        // nor expanding, so a save never overlaps a running save or expand.
        boolean needSave = (playlistExpandable && !Radio97147_PlaylistManager.isSavingOrExpanding(this));

        if (needSave) {
            savePlaylist();
        }

        // Cancelling lets the running pass stop at its next isCancelled check and keeps
        // onPostExecute from redrawing.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is reset with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached view references are dropped; the lazy lookups find them again, and a null
        // trackTitle lets updateNowPlaying rewrite the title.
        trackTitle = null;

        seekBar = null;

        // Any spinner is closed, which also clears progressWhenReady.
        hideRefreshSpinner();
    }

    /**
     * Request codes 1 to 3 also serve as permission request codes and pick the RingtoneManager
     * type; 50 identifies the write-settings screen in onActivityResult; -1 means no request.
     */
    private static final int RINGTONE_SOUND = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    private static final int WRITE_SETTINGS_REQUEST = 50;
    private static final int NO_REQUEST_CODE = -1;

    private static final int NO_TRACK = -1;

    /**
     * Context menu group ids; the item id holds the row position, which onContextItemSelected
     * reads as which.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY2 = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_UNDO_DOWNLOAD = 18;
    private static final int MENU_DELETE_CACHED = 19;

    /**
     * While these are false, the ringtone, notification and alarm entries are neither added to the
     * context menu nor acted on if selected; sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    private int textTint = 0xDFFFFFFF;

    /**
     * Prev and next go to the service only when it plays this playlist; otherwise they move the
     * local playlist's current index and redraw the list, or toast when there is no playlist.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();

            if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles relative to getPlayOrder, so the stored preference, not only the
                // playlist field, decides the current state.
                Playlist.ShuffleMode order = getPlayOrder();

                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each; a
                // missing playlist or mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF);

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            } else if (id == R.id.play) {
                // Installing this playlist on the service first lets the play button take over
                // from another playlist. The index is the playlist's current one, or 0 without a
                // playlist.
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.playerType = 3;

                    String playAction = service.getPlayAction();
                    Intent intent = new Intent(playAction, null, this, service.getClass());
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", index);
                    intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    analyticsEvent();
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    String pauseAction = service.getPauseAction();
                    Intent intent = new Intent(pauseAction, null, this, service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    String stopAction = service.getStopAction();
                    Intent intent = new Intent(stopAction, null, this, service.getClass());
                    startService(intent);
                }
            }
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // The scroll position is saved on every pause so restoreListPosition can return to it on
        // the next refresh.
        saveListPosition();

        retaining = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the row position from onCreateItemContextMenu; -1 marks an item that
        // is not one of these and goes to the superclass.
        int which = menuItem.getItemId();

        if (which == -1)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId())
        {
            case MENU_CANCEL_DOWNLOAD:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(which);
                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                }

                break;
            }

            // pendingItem is set before showDialog so onPrepareDialog starts the fetch for that
            // item.
            case MENU_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(which);
                    if (item != null)
                    {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            case MENU_PLAY:
            case MENU_PLAY2:
            {
                playTrack(which);

                analyticsEvent();
                break;
            }

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; other rows are ignored.
            case MENU_PAUSE:
            {
                if (service != null && playlist != null)
                {
                    boolean isThis = (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(which));
                    if (isThis)
                    {
                        service.playerType = 3;
                        service.setAutoPlay(false);

                        String action = service.getPauseAction();
                        Intent intent = new Intent(action, null, this, service.getClass());

                        startService(intent);
                    }
                }

                break;
            }

            case MENU_STOP:
            {
                if (service != null && playlist != null)
                {
                    boolean isThis = (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(which));
                    if (isThis)
                    {
                        service.playerType = 3;
                        service.setAutoPlay(false);

                        String action = service.getStopAction();
                        Intent intent = new Intent(action, null, this, service.getClass());

                        startService(intent);
                    }
                }

                break;
            }

            // For the current track, playback is stopped first and its cache order set to 0 when
            // the cache service is bound; for other rows the order is reset only with a bound
            // cache service. The list is redrawn when either path ran.
            case MENU_UNDO_DOWNLOAD:
            {
                boolean needRefresh = false;

                if (service != null && playlist != null)
                {
                    boolean isThis = (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(which));
                    if (isThis)
                    {
                        service.playerType = 3;
                        service.setAutoPlay(false);

                        service.stopPlayback();

                        if (cacheService != null)
                        {
                            String key = playlist.getUri(which);
                            cacheService.setItemOrder(key, 0);
                        }

                        needRefresh = true;
                    }
                    else if (cacheService != null)
                    {
                        String key = playlist.getUri(which);
                        cacheService.setItemOrder(key, 0);
                        needRefresh = true;
                    }

                    if (needRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            // Without a bound cache service the deletion is sent as a DELETE intent to the service
            // instead of a direct call.
            case MENU_DELETE_CACHED:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(which);
                    if (item != null)
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        else
                            cacheService.deleteCached(item.uri);
                    }
                }

                break;
            }

            case MENU_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(which);
                    // Only downloadable items that are not live streams can be fetched; otherwise
                    // the entry does nothing.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item.uri);
                            intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                            cacheService.downloadFile(item.uri);
                    }
                }

                break;
            }

            // Builds a PLAY intent for this track with player type, playlist id, manager prefix,
            // title and a pending intent that reloads the saved playlist, then wraps it in a
            // PendingIntent. Fresh request codes from IdGenerator keep each PendingIntent distinct
            // rather than replacing an earlier matching one. The wrapper goes to the cache service
            // with autoplay set, directly or as a DOWNLOAD intent.
            case MENU_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(which);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        int playRequestCode = IdGenerator.next();

                        Playlist playlist2 = playlist;
                        String itemTitle = item.title;

                        Intent playAudioIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY", null, this, AudioService.class);
                        playAudioIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", which);
                        playAudioIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);

                        if (playlist2 != null)
                            playAudioIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", playlist2.id);

                        playAudioIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97147_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty())
                            playAudioIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", itemTitle);

                        Intent loadIntent = Radio97147_PlaylistManager.createLoadIntent(this, "Radio97147_playlist.json");
                        playAudioIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, playAudioIntent, 0);

                        // A null PendingIntent means nothing can be handed to the cache service,
                        // so an error toast is shown instead.
                        if (playIntent != null)
                        {
                            if (cacheService == null)
                            {
                                Intent intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item.uri);
                                intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            else
                                cacheService.startDownload(item.uri, false, true, playIntent);

                            analyticsEvent();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            // Settings write access is needed before the storage permission; without it the system
            // settings screen is requested first, and onActivityResult resumes the flow.
            case MENU_RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(RINGTONE_SOUND, which);
                    else
                        requestWriteSettings(RINGTONE_SOUND, which);
                }

                break;
            }

            case MENU_NOTIFICATION_SOUND:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(NOTIFICATION_SOUND, which);
                    else
                        requestWriteSettings(NOTIFICATION_SOUND, which);
                }

                break;
            }

            case MENU_ALARM_SOUND:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(ALARM_SOUND, which);
                    else
                        requestWriteSettings(ALARM_SOUND, which);
                }

                break;
            }

            // A share with an item sends its description; otherwise resId holds the matching error
            // text for the toast.
            case MENU_SHARE:
            {
                if (shareEnabled)
                {
                    int resId = 0;
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(which);
                        if (item != null)
                        {
                            String msg = describeTrack(item);
                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to, StationNames.getName(this, toolbarColorPrimary));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            resId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        resId = R.string.error_no_playlist;
                    }

                    if (sendIntent != null)
                        startActivity(sendIntent);
                    else
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }

                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        analyticsEvent();
    }

    /**
     * Entries are added only for a valid row, each with the row position as item id. The ringtone
     * entry also requires a phone, so devices without telephony never offer it.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone())
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * After returning from the background with an expandable playlist, the ad is refreshed and the
     * manager's status decides the reload: EXPANDED expands again, SAVED loads the saved file with
     * a one-day limit (86,400,000 ms), and other statuses send nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Radio97147_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is stored only when a fetch is under way; onCreate treats its presence as an
        // open info request.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll position is read only while the info dialog is showing; otherwise the
        // stored value stays as it was.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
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

    /**
     * A result of -1, no fully visible row, is stored as 0. The playlist's playback state name and
     * current index are stored too, all in this activity's own preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            final int NO_POSITION = -1;
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            firstVisible = (firstVisible == NO_POSITION ? 0 : firstVisible);

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Without a saved value the list scrolls to position 0, the top.
            final int NO_POSITION = 0;
            int listIndex = prefs.getInt("listIndex", NO_POSITION);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions, which it matches
     * by action name.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();
            if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action))
            {
            }

        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so another
     * playlist's playback never changes this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                    intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                    switch (playbackState) {
                        // Preparing shows the new title, switches the buttons to the playing
                        // state, stops the blink and resets the position to 0:00.
                        case Preparing:
                            if (service != null) {
                                setTrackTitle(service.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinker != null && timeCurrent != null) {
                                blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setTimeText("0:00");
                            break;

                        // Stopped resets the seek bar and time, shows play, stops the blink, and
                        // clears the title unless it is null or the no_track placeholder.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null && timeCurrent != null) {
                                blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }

                            if (statusText == null || statusText.equals(getString(R.string.no_track)))
                                break;

                            setTrackTitle("");
                            break;

                        // Paused shows play and starts the blinking time label.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null)
                                blinker.start();

                            break;

                        case Playing:
                            updateNowPlaying();

                            updatePlayPauseButtons(true);

                            if (blinker != null && timeCurrent != null) {
                                blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }

                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the list so the rows can show the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int currentTime = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(currentTime);

                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        int currentTime = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(currentTime));
                    }
                } else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. While the service is stopped
                    // and a real title is showing, the new text is replaced by an empty string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (service != null && service.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
                    // A non-null error message is shown in place of the track title.
                    String errorMsg = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
                    if (errorMsg != null)
                        setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * For loaded and expanded playlists, isCurrentAndActive is computed before the local playlist
     * is replaced, comparing the service's playlist with the old one; true also when the service
     * has none.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();
            final PlaylistStatus status;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.galravik.usaclassicrockradio.Radio97147.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isCurrentAndActive = (service != null &&
                        (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist)));

                SharedPreferences prefs = getPrefs();
                String repeatName = (prefs != null ? prefs.getString("REPEAT_MODE", null) : null);
                // A stored repeat name is applied to the incoming playlist, OFF without one;
                // valueOf throws for a name that is not a RepeatMode constant.
                repeatMode = (repeatName != null ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF);
                shuffleMode = getPlayOrder();

                Playlist newPlaylist = Radio97147_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded playlist gets the saved repeat mode and the current play order.
                    // It is then saved back.
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the list is refreshed, so refreshList's
                    // autoplay check sees the updated service playlist.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // The loaded playlist, now carrying the modes applied above, is written back
                    // to its file.
                    savePlaylist();

                    if (isCurrentAndActive) {
                        service.setPlaylist(playlist);
                        service.playerType = 3;
                    }

                    updateNowPlaying();

                    // A paused playback of this playlist restarts the blinking time label,
                    // matching the Paused broadcast.
                    if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.galravik.usaclassicrockradio.Radio97147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is expanded from the
                // resources instead.
                expandPlaylist();
            } else if ("com.galravik.usaclassicrockradio.Radio97147.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentAndActive = (service != null &&
                        (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist)));

                SharedPreferences prefs = getPrefs();
                String repeatName = (prefs != null ? prefs.getString("REPEAT_MODE", null) : null);
                repeatMode = (repeatName != null ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF);
                shuffleMode = getPlayOrder();

                Playlist newPlaylist = Radio97147_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (isCurrentAndActive) {
                        service.setPlaylist(playlist);
                        service.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();
            } else if ("com.galravik.usaclassicrockradio.Radio97147.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.usaclassicrockradio.Radio97147.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything, closing the spinner.
                    status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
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

    /**
     * Runs on a background thread, reading the owner's playlist and services. For each item with a
     * cache record: a kept item whose file is missing, or caching disabled, loses its keep flag; a
     * downloaded item is marked kept when its file exists, otherwise reset to NONE. With the audio
     * service present, queued items start downloading when allowed, PLAYING or STREAMING marks on
     * items not now playing become STOPPED, and the item now playing is set to STREAMING, PLAYING
     * or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio97147 owner;

        @Override
        protected final Object doInBackground(Object... args)
        {
            boolean needRefresh = false;

            if (owner.playlist != null && owner.cacheService != null)
            {
                boolean cacheAllowed = NetworkState.isCacheEnabled();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (owner.service != null)
                {
                    // True only when the service is playing this owner's playlist; otherwise no
                    // item counts as now playing.
                    boolean isCurrentAndActive = owner.playlist.isSamePlaylist(owner.service.getPlaylist());

                    AudioItem currentItem;

                    if (isCurrentAndActive)
                    {
                        currentItem = owner.service.getCurrentItem();
                    }
                    else
                    {
                        // An empty item stands in for the current one when the service plays
                        // another playlist.
                        currentItem = AudioItem.empty();
                    }

                    int count = owner.playlist.size();
                    // The loop checks isCancelled on each item, so cancelling in onStop ends the
                    // pass early.
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null)
                        {
                            String urlString = item.uri;

                            boolean isNowPlaying = item.isSameAs(currentItem);

                            if (owner.cacheService.containsItem(urlString))
                            {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(urlString);

                                if (cacheItem.keep)
                                {
                                    // A file counts as present only when caching is allowed and
                                    // the cache directory holds a file with the recorded non-empty
                                    // name.
                                    boolean cacheExists = (cacheAllowed &&
                                            owner.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.cacheService.getCacheDirectory(), cacheItem.fileName).exists());

                                    if (!cacheExists)
                                    {
                                        owner.cacheService.setItemKeep(urlString, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheExists = (cacheAllowed &&
                                            owner.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.cacheService.getCacheDirectory(), cacheItem.fileName).exists());

                                    if (cacheExists)
                                    {
                                        owner.cacheService.setItemKeep(urlString, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemStatus(urlString, CacheItem.CacheState.NONE);
                                    }

                                    needRefresh = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream; the else
                                // branch then handles stale active states.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else
                                {
                                    boolean isActive = (status == CacheItem.CacheState.PLAYING ||
                                            status == CacheItem.CacheState.STREAMING);

                                    // A row marked playing or streaming that is not the current
                                    // item, or any such row while another playlist plays, is reset
                                    // to STOPPED.
                                    if (isActive &&
                                            (!isCurrentAndActive ||
                                                    !isNowPlaying))
                                    {
                                        owner.cacheService.setItemStatus(urlString, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            if (isCurrentAndActive && isNowPlaying)
                            {
                                if (owner.service.isPlaying())
                                {
                                    if (owner.service.isStreaming())
                                        owner.cacheService.setItemStatus(urlString, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.cacheService.setItemStatus(urlString, CacheItem.CacheState.PLAYING);
                                }
                                else if (owner.service.isPaused())
                                {
                                    owner.cacheService.setItemStatus(urlString, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    // When the service neither plays nor pauses, the current
                                    // item's status is left as it is and needRefresh is unchanged
                                    // for this row.
                                    continue;
                                }

                                needRefresh = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the keep and downloaded checks run; playback
                    // states are left as they are.
                    int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null)
                        {
                            String urlString = item.uri;

                            if (owner.cacheService.containsItem(urlString))
                            {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(urlString);

                                if (cacheItem.keep)
                                {
                                    boolean cacheExists = (cacheAllowed &&
                                            owner.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.cacheService.getCacheDirectory(), cacheItem.fileName).exists());

                                    if (!cacheExists)
                                    {
                                        owner.cacheService.setItemKeep(urlString, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheExists = (cacheAllowed &&
                                            owner.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.cacheService.getCacheDirectory(), cacheItem.fileName).exists());

                                    if (cacheExists)
                                    {
                                        owner.cacheService.setItemKeep(urlString, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemStatus(urlString, CacheItem.CacheState.NONE);
                                    }

                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return needRefresh;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needRefresh = (Boolean)result;

            if (!isCancelled() && needRefresh)
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
