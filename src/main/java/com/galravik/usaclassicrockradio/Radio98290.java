/*
 * Runs one radio station's playlist screen. It lists the station's tracks in a RecyclerView and
 * starts, pauses and stops them through a bound AudioService. It also keeps the bound
 * AudioCacheService's records in step with the list. When the track arrays are expandable, the
 * playlist comes from Radio98290_PlaylistManager, which is driven with LOAD, EXPAND and SAVE
 * intents and answers over local broadcasts; otherwise the playlist is built directly from
 * resource arrays. onStart binds both services and registers three receivers, and onStop saves,
 * unbinds and unregisters them, so bindings and receivers exist only between those calls. Player
 * state reaches the views through the player ServiceConnection, the AudioServiceReceiver
 * broadcasts and a one-second progress poll, while the row context menu routes to ringtone
 * setting, sharing, caching and a track-info dialog.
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

public class Radio98290 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Holds the reconciliation task started whenever the cache service connects; onStop cancels it
     * and drops the reference.
     */
    private Radio98290.CacheSyncTask cacheSyncTask;
    // Track info
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description. onSaveInstanceState reads it from the live
     * ScrollView, onCreate restores it, onPrepareDialog scrolls back to it in a post, and
     * showTrackInfo resets it to 0 when fresh info arrives.
     */
    int trackInfoScrollY;

    /**
     * Stays -1 until onCreate fills it from StationNames.getStationId. Both share paths pass it to
     * StationNames.getName to build a fallback message when there is no track text.
     */
    int themeId = -1;

    // Requested permissions code
    private int pendingRequestCode = -1;
    /**
     * This field holds the playlist row index, and pendingRequestCode holds the menu's permission
     * type (1, 2 or 3). Both are kept while a settings screen or permission prompt is open. Both
     * return to -1 once the request is answered, refused or cancelled.
     */
    private int pendingPermissionType = -1;

    /**
     * Refreshed from PodcastPreferences.getPlayerType on every onStart.
     */
    private PlayerType streamSource = PlayerType.STREAM;
    private CacheLoader cacheConnectionState;

    // UI state
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Colour applied to the play, pause and stop icons and to the title and time text.
     * applyToolbarColors replaces this starting value and derives toolbarTextColor from it.
     */
    private int themeColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;

    /**
     * Set as soon as a bind is requested, so onStart and playTrack do not bind a second time
     * before onServiceConnected sets serviceBound. onStop clears both flags.
     */
    private boolean serviceBinding = false;
    /**
     * The ringtone, notification and alarm flags start false. They gate both the entries added in
     * onCreateItemContextMenu and the matching branches of onContextItemSelected. shareAllowed
     * does the same for sharing a row, and shareVisible decides whether the toolbar share action
     * is kept.
     */
    private boolean ringtoneAllowed = false;
    private boolean cacheBound = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Player instance taken from the binder in onServiceConnected. Nearly every player action
     * checks it for null first, and it is cleared only in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. Runnables posted here, such as the dialog swap
     * in showTrackInfo, therefore run on the UI thread after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Row whose track info is being fetched behind the progress dialog (id 3). It is parcelled
     * under GettingTrackInfo so that a recreated activity still treats track info as pending. It
     * is cleared when the lookup finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup for an asset, stream or live stream. It is cancelled when the
     * progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText so the title survives
     * recreation, and the Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1. It is used once, either
     * when the player connects or when the list is next refreshed, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification. It asks for row 0 to
     * start once both the player and the playlist are ready, unless autoPlayTrack names a row.
     */
    private boolean autoPlayPending;
    /**
     * Whether the track arrays describe a playlist the manager must expand. When true, the
     * playlist is loaded, expanded and saved through Radio98290_PlaylistManager instead of being
     * built locally.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Toolbar refresh action. It is null before the menu exists or when no refresh is needed, and
     * the spinner methods expand or collapse it as an action view.
     */
    private MenuItem refreshItem;

    /**
     * Records a spinner request made before refreshItem exists, so onCreateOptionsMenu can show
     * the spinner once the menu is built.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh action in the menu. It is set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefresh;

    /**
     * True while the track-info dialog (id 2) should show its content. Its OK button or cancelling
     * clears it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * URI compared by isNewHtml. A live stream whose URI equals it gets empty track info instead
     * of a new lookup. It is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation read in onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;
    private boolean serviceBound;
    // Toggles the elapsed time text on and off
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run()
        {
            // Each tick flips the time text between visible and invisible. Until the view has been
            // found, a tick does nothing and blinkVisible keeps its value.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private static boolean sEnabled = true;
    
    /**
     * Player binding. On connection it adopts or hands over a playlist, syncs the controls and may
     * start autoplay. On disconnection it only clears serviceBound, so audioService keeps its last
     * value.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder)
        {
            // The binder exposes the service through a reference read with get(); the later null
            // checks allow for audioService being null here.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            syncPlayerUi();
            // A service already paused on this playlist starts the blinking time display at once,
            // as a Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    // There are three cases. A service with no playlist or an empty one receives
                    // this one. A service already holding the same playlist keeps its own
                    // instance, which the activity and its adapter adopt so the rows reflect the
                    // service's state. A service on another playlist is left alone.
                    if (pl == null || pl.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                    } else if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(pl);
                    }

                    // Autoplay may start only if the service is stopped, or paused on a different
                    // playlist. For example, reopening the screen while this playlist is paused
                    // does not restart it. In both branches below the pending request is consumed,
                    // whether or not it plays.
                    boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(pl));
                    if (autoPlayTrack >= 0) {
                        if (mayAutoPlay)
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    
                    } else if (autoPlayPending) {
                        if (mayAutoPlay)
                            playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName comp)
        {
            serviceBound = false;
        }

    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder)
        {
            // The shared cache file is set before mergeAndDelete is called with this activity's
            // own file name. The rows' cache records are then reconciled with the files on disk.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio98290_cache.dat");
            // A new reconciliation task starts on every connect. It reads the playlist and both
            // services through the activity.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName comp)
        {
            // Clearing the flag lets the next onStart bind the cache service again.
            cacheBound = false;
            cacheConnectionState = null;
        }

    };
    /**
     * Progress poll. It reads the player position and writes it to the seek bar and the time text.
     * It posts itself again one second later only while the player is playing, so the loop ends on
     * its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run()
        {
            if (audioService == null) return;
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the player has none. The time text then shows 0:00, and
                // the seek bar receives -1 as it is.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                
                } else {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            
            } else {
                // Without a seek bar, the same loop runs on the time view's queue and updates only
                // the time text.
                int pos = audioService.getPosition();
                if (pos != -1)
                    setTimeText(TimeFormatter.format(pos));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }

    };

    /**
     * Shared by all instances; isParentReachable asks it, with the material style name, whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds the share text for one item. A titled item gets a parenthesised suffix of whichever
     * of album, artist and year are non-empty, in that order, then a space and the URI when the
     * URI is shareable. An untitled item uses only its URI, or nothing. For example, title Song,
     * album Live and year 1999 give Song (Live, 1999). The result is always wrapped in the
     * listening_to string, even when the inner text is empty.
     */
    private String describeItem(AudioItem item)
    {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle = itemTitle + " (";
                    if (hasAlbum) {
                        itemTitle = itemTitle + album;
                        if (hasArtist)
                            itemTitle = itemTitle + ", " + artist;
                        if (hasYear)
                            itemTitle = itemTitle + ", " + year;
                    
                    } else if (hasArtist) {
                        itemTitle = itemTitle + artist;
                        if (hasYear)
                            itemTitle = itemTitle + ", " + year;
                    
                    } else if (hasYear) {
                        itemTitle = itemTitle + year;
                    }
                    itemTitle = itemTitle + ")";
                }
                title = itemTitle;
                if (item.hasShareableUri()) {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + item.uri;
                }
            
            } else {
                String fn = item.uri;
                if (fn != null && fn.length() > 0)
                    title = item.uri;
                else
                    title = "";
            }
        } else {
            title = "";
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Write access to settings needs a runtime grant only from API 23 on; earlier versions always
     * report true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this))
            return false;
        else
            return true;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The expander
     * built here is installed as the manager's current playlist before the service starts. The
     * intent carries the array ids, the JSON file name and a request to save after expanding. The
     * outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and either one hides the spinner
     * shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98290.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio98290_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio98290/radio_playlist_468308_504518_98290";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = currentPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the activity's class name, the same id onCreate gives a locally built
        // playlist.
        pe.id = getClass().getName();
        Radio98290_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio98290_track_files);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio98290_track_titles);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio98290_track_descriptions);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio98290_track_types);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98290_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Always returns radio_event, built by lower-casing Radio.
     */
    private static String eventName()
    {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Preferences stored under the AudioActivity name hold the shuffle and repeat modes. The list
     * position uses the activity's own file from getPreferences(0) instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", 0);
    }

    /**
     * True only when the external storage state is exactly mounted; read-only media count as not
     * mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Reports no telephony only when the phone type is NONE. If no TelephonyManager is returned,
     * telephony is assumed, so the ringtone entry stays available.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm;
        int type;
        tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm == null)
            return true;
        type = tm.getPhoneType();
        if(type == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        return true;
    }

    /**
     * True when the bound service's playlist is the same playlist as this screen's, and false
     * while either is missing. Most control updates depend on it, and the player broadcast
     * receiver does too.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null && playlist != null) {
            Playlist pl = audioService.getPlaylist();
            return playlist.isSamePlaylist(pl);
        
        } else {
            return false;
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI is never treated as new.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Chooses the shuffle mode from the saved PLAYLIST_MODE name first, then the playlist's mode,
     * then the service's, and finally SEQUENTIAL. A saved value that names no ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode currentPlaylistMode()
    {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode spm = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (spm == null) {
            if (playlist != null)
                spm = playlist.shuffleMode;
            else if (audioService != null)
                spm = audioService.getShuffleMode();
            else
                spm = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return spm;
    }

    /**
     * Asks the manager to load the saved JSON playlist and passes it a maximum age in
     * milliseconds. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98290.PlaylistManager.action.LOAD", null, this, Radio98290_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98290_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * First step when write access to settings is missing. It stores the permission type and row,
     * then asks for confirmation. Yes opens the system write-settings screen with request code 50,
     * and onActivityResult continues with the stored values. No, cancel or any other button clears
     * them.
     */
    private void requestSettingsPermission(final int permissionType, final int listIndex)
    {
        pendingRequestCode = permissionType;
        pendingPermissionType = listIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // -1 and -2 are the dialog's positive and negative button codes; the default
                    // branch treats any other code as a refusal.
                    switch (which) {
                        default:
                            pendingRequestCode = -1;
                            pendingPermissionType = -1;
                            break;

                        case -2:
                            pendingRequestCode = -1;
                            pendingPermissionType = -1;
                            break;

                        case -1:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                            startActivityForResult(intent, 50);
                            break;
                    }
                }
                
            }, new android.content.DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
                
            });
    }

    /**
     * Second step of the ringtone flow. With storage access already granted, the ringtone is set
     * at once, mapping permission types 1, 2 and 3 to ringtone types 1, 2 and 4. Otherwise the
     * system is asked, after a confirmation when a rationale is wanted. onRequestPermissionsResult
     * then finishes using the stored row index, because the request code is the permission type.
     */
    private void requestStoragePermission(final int permissionType, final int listIndex)
    {
        pendingRequestCode = permissionType;
        pendingPermissionType = listIndex;
        // checkSelfPermission returns 0 for a granted permission, so any other value means storage
        // access is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        		showConfirmDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                default:
                                    pendingRequestCode = -1;
                                    pendingPermissionType = -1;
                                    break;

                                case -2:
                                    pendingRequestCode = -1;
                                    pendingPermissionType = -1;
                                    break;

                                case -1:
                                    ActivityCompat.requestPermissions(Radio98290.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                    break;
                            }
                        }

                    }, new android.content.DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingPermissionType = -1;
                        }

                    });
            
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionType);
            }
        } else {
            // Permission type 3 stands for the alarm entry and maps to type 4, which
            // ringtoneTypeName also expects; an unknown type sets nothing.
            switch(permissionType) {
                default:
                    break;

                case 1:
                    setRingtoneFromItem(listIndex, 1);
                    break;

                case 2:
                    setRingtoneFromItem(listIndex, 2);
                    break;

                case 3:
                    setRingtoneFromItem(listIndex, 4);
                    break;
            }
            // The request is complete here, so the stored values are cleared before returning.
            pendingRequestCode = -1;
            pendingPermissionType = -1;
            return;
        }
    }

    /**
     * Publishes the current playlist to the manager and asks it to write Radio98290_playlist.json.
     * The manager answers with PLAYLIST_SAVED, which the playlist receiver ignores.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98290.PlaylistManager.action.SAVE", null, this, Radio98290_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98290_playlist.json");
        Radio98290_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the which argument.
     * Dismissing the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener onClickListener, android.content.DialogInterface.OnCancelListener onCancelListener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows the refresh spinner now if the menu item exists; otherwise it records the request in
     * startProgressPending for onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the spinner when the item exists and always drops any deferred request, so a
     * spinner asked for before the menu existed will not appear later.
     */
    private void hideRefreshSpinner()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressPending = false;
    }

    /**
     * Checks in order that external storage is mounted, a playlist is present, the row is valid,
     * the row is not a live stream, and, for the ringtone type 1, the device has telephony. Each
     * failure shows its own long toast. Only when all pass does SetRingtoneService receive the
     * item, the playlist folder and the type; its RINGTONE_SET and ERROR broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int index, int type)
    {
        AudioItem item;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;
                if (item != null) {
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                                            ringtoneTypeName(type)
                                        }), Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && type == 1)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { ringtoneTypeName(type) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view lazily and caches it; calls made before the layout has the view change
     * nothing.
     */
    private void setTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Records the text in statusText even when the view cannot be found, so the text is still
     * saved and restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist, then stores it as
     * REPEAT_MODE. The playlist receiver reapplies that key to every loaded or expanded playlist.
     * commit writes synchronously, so the value is stored before the toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Updates both the activity's playlist and the service's playlist instance, which can be
     * different objects, then stores PLAYLIST_MODE. currentPlaylistMode reads that key before
     * anything else, so the stored value wins on the next load.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = newMode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = newMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reuses one Toast object and only resets its text for each message; null or empty messages
     * are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Brings the controls in line with the player, but only when the player holds this playlist.
     * The title is fetched only after trackTitleView has been dropped, as playTrack and onStop do.
     * A playing track restarts the one-second progress poll.
     */
    private void syncPlayerUi()
    {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                if (pos != -1)
                    setTimeText(TimeFormatter.format(pos));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause shows only while the service is playing this very playlist, and play shows otherwise;
     * playback of another playlist leaves play visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playingThis = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playingThis)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (playingThis)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Stopping the blinker mid-cycle could leave the time hidden, so the view is forced visible.
     */
    private void stopTimeBlink()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and the time text; the Stopped broadcast uses it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Picks the control colour. An explicit colour wins. -1 falls back to the text colour of the
     * toolbar theme attribute, and the old colour stays if that attribute is missing.
     * toolbarTextColor becomes the theme's accent colour, with the control colour as default. The
     * colour then tints the play, pause and stop icons with SRC_IN and colours the title and time
     * text.
     */
    private void applyToolbarColors(int color)
    {
        if (color != -1) {
            themeColor = color;
        
        } else {
            int stattrid = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (stattrid != 0)
                themeColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, stattrid));
        }
        toolbarTextColor = themeColor;
        int tid = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (tid != 0) {
            toolbarTextColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, tid), themeColor);
        }
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(themeColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(themeColor);
        button = (ImageView)findViewById(R.id.stop);
        if (button != null)
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Marks the row current. Then, if the adapter yields an item and the player is connected, it
     * hands over this playlist and sends the play action with the row index. Clearing
     * trackTitleView makes the next syncPlayerUi fetch the title again.
     */
    private void playTrack(int trackIndex)
    {
        AudioItem item;
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem)adapter.getItem(trackIndex);
        else
            item = null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // Flag 1 is BIND_AUTO_CREATE; the binding's onServiceConnected then syncs the
                // controls instead of the else branch.
                bindService(intent, playerConnection, 1);
            
            } else {
                syncPlayerUi();
            }
        }
    }

    /**
     * On first use it creates the adapter with this activity as the click and context-menu
     * listener; later calls swap in the current playlist. It then restores the saved scroll
     * position. With player and playlist both ready, it consumes any pending autoplay request.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio98290);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. A service paused on this same playlist is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            
            } else if (autoPlayPending) {
                boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current track, in the activity's private preferences. onPause and
     * the manual refresh call it.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                    	int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored listIndex, or to row 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        int index = 0;
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new playlist nothing changes. With no old playlist, the new one is
        // handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match this screen's, the new playlist is
                // accepted only if it is the same playlist. Otherwise the method returns and the
                // service keeps what it has.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The position carries over from the old playlist's current index. If that row
                    // no longer matches the service's current item, the item is searched in the
                    // new playlist, first by value and then by URI. The result is -1 when nothing
                    // matches or no item is current.
                    int pos = oldPlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(oldPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            pos = newPlaylist.indexOf(audioItem);
                            if (pos == -1)
                                pos = newPlaylist.indexOfUri(audioItem.uri);
                        
                        } else {
                            pos = -1;
                        }
                    }
                    // An invalid position such as -1 leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(pos))
                        newPlaylist.setCurrentIndex(pos);
                }
                // The new playlist takes the service's playback state before it replaces the old
                // one in the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String ringtoneTypeName(int type)
    {
        switch (type) {
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(type).toString());

            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio98290_activity_title);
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
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. If access
     * is now granted and a request is stored, the storage step runs with it; if access is still
     * missing, the stored request is dropped. Every code still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPermissionType != -1)
	                    requestStoragePermission(pendingRequestCode, pendingPermissionType);
                
                } else {
	                pendingRequestCode = -1;
	                pendingPermissionType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The control buttons and the shuffle and repeat indicators share this handler; views without
     * a case are ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            switch (view.getId()) {
                default:
                    break;

                // With the service on this playlist, prev and next go to the player. Otherwise
                // they only move the playlist's current row and redraw the list, without starting
                // playback.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Play hands this playlist to the service first, then plays its current row, or
                // row 0 when there is no playlist, tagged with player type 3.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE starting from
                // currentPlaylistMode, so a stored preference decides which way it flips.
                case R.id.indicator_shuffle:
                    if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
                // playlist or mode counts as OFF, and each step shows its own toast.
                case R.id.indicator_repeat:
                    switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        default:
                            break;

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
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        String pendingUri;
        int position = item.getItemId();
        // An item id of -1 carries no row index, so the superclass handles it.
        if (position == -1)
            return super.onContextItemSelected(item);
        intent = null;
        // Group ids match onCreateItemContextMenu (1 ringtone, 2 notification, 3 alarm, 4 share, 6
        // track info), and the item id is the playlist index.
        switch(item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);

            // Ringtone, notification and alarm each need write access to settings first. With it,
            // the storage step runs; without it, the settings step runs and later chains into the
            // storage step.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
	                    requestStoragePermission(1, position);
                    else
	                    requestSettingsPermission(1, position);
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
	                    requestStoragePermission(2, position);
                    else
	                    requestSettingsPermission(2, position);
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
	                    requestStoragePermission(3, position);
                    else
	                    requestSettingsPermission(3, position);
                }
                break;

            // Sharing sends the describeItem text as plain text in a SEND intent. The station-name
            // message is used when that text is empty, and a missing playlist or item shows an
            // error toast instead.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String url = describeItem(audioItem);
                            if (url.length() == 0) {
                                String stationName = StationNames.getName(this, themeId);
                                url = getString(R.string.listening_to, stationName);
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", url);
                        
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                
                    if (intent != null)
                        startActivity(intent);
                }
                break;

			// Track info remembers the row and shows the progress dialog (id 3), whose
			// onPrepareDialog starts the lookup.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Download-and-play, for a downloadable row that is not a live stream. It builds a
			// play intent for this row carrying the playlist id, the manager's action prefix, the
			// title when present, and a PendingIntent that reloads the saved playlist file. The
			// play intent is wrapped in its own PendingIntent and passed with the download
			// request, directly when the cache service is bound, otherwise through a DOWNLOAD
			// intent with AUTOPLAY set.
			case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                   	if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        pendingUri = audioItem.uri;
                        // Each PendingIntent gets a fresh request code from IdGenerator. Extras
                        // take no part in PendingIntent matching, so distinct codes keep an
                        // earlier one from being reused.
                        int reqCode = IdGenerator.next();
						Playlist pl = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
						if (pl != null) {
							playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX", Radio98290_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
						}
						Intent load = Radio98290_PlaylistManager.createLoadIntent(this, "Radio98290_playlist.json");
						PendingIntent pendingLoad = PendingIntent.getService(this, IdGenerator.next(), load, 0);
						playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
						PendingIntent pending = PendingIntent.getService(this, reqCode, playIntent, 0);
						if (pending != null) {
							if (cacheService != null) {
								cacheService.startDownload(pendingUri, false, true, pending);
							
							} else {
								intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
								intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", pending);
								startService(intent);
							}
							eventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
                   	}
                }
                break;

            // Download only: queues the file for a downloadable, non-live row, either through the
            // bound cache service or through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        
                        } else {
                            intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling a download works only through a bound cache service; without one nothing
            // happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Pause
            case 16:
                // Pause acts only when the service holds this playlist's content and the row is
                // its current track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Stop
            case 17: 
                // Stop has the same guard as pause, so a menu opened on any other row leaves
                // playback running.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Moves the row to the front of the cache order (order 0). If the row is the track
            // this service is playing, playback stops first, and the list redraws even when no
            // cache service is bound. Any other row needs the cache service, and without it
            // nothing happens.
            case 18:
				if (audioService != null && playlist != null) {
					boolean addedPriority = false;
					boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (sameAsCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setItemOrder(playlist.getUri(position), 0);
						}
						addedPriority = true;
					} else if (cacheService != null) {
						cacheService.setItemOrder(playlist.getUri(position), 0);
						addedPriority = true;
					}
					if (addedPriority) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

            // Remove from cache
            case 19:
                // Removes the row's cached file, directly when the cache service is bound,
                // otherwise through a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        
                        } else {
                            intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Builds the screen. It inflates the radio controls into the stub, wires the buttons and sets
     * up the list. It then restores saved state, reads the autoplay extras and obtains a playlist,
     * either from the manager or from resources. If a manager job is already running, it is left
     * to finish, and its broadcast delivers the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio98290_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 leaves the inflated layout with its own id instead of giving it
            // the stub's.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // Find the button and set listener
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
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station id is looked up only while themeId is still unset.
        if (themeId == -1) {
			themeId = StationNames.getStationId(this);
        }
        boolean trackInfoPending;
        // trackInfoPending becomes true when the dialog was showing or a lookup was in progress;
        // it decides the maximum age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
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
	        startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of row 0 is wanted only on a fresh start that did not come from a notification;
        // a recreated activity restores its saved state and skips it.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        
        // When the manager is idle there are two cases. An expandable playlist enables the refresh
        // action and is loaded with a maximum age of 86400000 ms, which is 24 hours, or 0 while
        // track info is showing or pending. A fixed playlist is built straight from the resource
        // arrays and shown at once.
        if (!Radio98290_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Radio98290_track_types, R.array.Radio98290_track_files);
	        if (playlistExpandable) {
	            needRefresh = true;
	            loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
	        
	        } else {
	            Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
	            pe.path = "Radio98290/radio_playlist_468308_504518_98290";
	            pe = pe.fromResources(this, R.array.Radio98290_track_files, R.array.Radio98290_track_titles, R.array.Radio98290_track_descriptions, R.array.Radio98290_track_types);
	            pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
	            pe.shuffleMode = currentPlaylistMode();
	            pe.repeatMode = Playlist.RepeatMode.OFF;
	            pe.id = getClass().getName();
	            playlist = pe.build();
	            refreshList();
	        }
        } else {
            // When the manager is busy, only a fresh start recomputes expandability; a recreated
            // activity keeps the values restored above. A running expansion shows the spinner.
            if (savedInstanceState == null) {
		        playlistExpandable = Playlist.isExpandable(this, R.array.Radio98290_track_types, R.array.Radio98290_track_files);
		        needRefresh = playlistExpandable;
            }
            if (Radio98290_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize banner ads
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyToolbarColors use the theme's toolbar text colour until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated view that is kept in trackInfoView so
     * onPrepareDialog can fill it. Dialog 3 is an indeterminate progress dialog shown while the
     * info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progressDialog;
        android.support.v7.app.AlertDialog.Builder builder;
        switch(id) {
            // Track info
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both ways of closing clear showingTrackInfo, so onPrepareDialog and
                            // the saved state stop treating the dialog as open.
                            showingTrackInfo = false;
                        }
                        
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }

                    }).create();
                return dialog;

			case 3: {
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
						// Cancelling the progress dialog cancels the lookup and removes the
						// dialog, so the next request builds a new one. With no task running, the
						// fields are left as they are.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is pinned to the toolbar when shareVisible is set and removed otherwise.
     * The refresh action stays only while needRefresh is set. Its reference is kept for the
     * spinner, and a spinner requested earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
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
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
	        refreshItem = menu.findItem(R.id.refresh);
	        if (startProgressPending)
		        showRefreshSpinner();
        } else {
	        refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Stops any info lookup before the activity goes away and drops the item and player
     * references.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // The current-track action always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

			// A manual refresh saves the scroll position, then rebuilds the playlist through the
			// manager.
			case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                return true;

            // The share text has three sources in turn. First the player's now-playing text,
            // unless it is empty or equals no_track, followed by the current item's URI when
            // shareable. Next the playlist's current row through describeItem. If the text is
            // still empty, a listening_to message naming the station.
            case R.id.share:
                {
                    String what = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                            what = getString(R.string.listening_to, title);
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasShareableUri()) {
                            if (what.length() > 0)
                                what = what + " ";
                            what = what + currentItem.uri;
                        }
                    
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        what = describeItem(audioItem);
                    }
                    
                    if (what.length() == 0) {
                        String stationName = StationNames.getName(this, themeId);
                        what = getString(R.string.listening_to, stationName);
                    }

                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", what);
                    startActivity(intent);
                    return true;
                }

            // Shuffle and repeat changes from the menu show no toast. The repeat items are
            // consumed only when a playlist exists; otherwise they fall through to the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it fills the track-info view from
     * the trackInfo fields. For dialog 3 it starts the lookup whose result later replaces the
     * dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The artist, album, year, status and description sections each show their
                // heading, divider line and text only when their field is non-empty, and hide all
                // three otherwise. An empty title shows the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    
                    } else {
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
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    
                    } else {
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
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    
                    } else {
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
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the new text is laid
                            // out, because ScrollView clamps scrollTo to the current content
                            // height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                    
                                });
                        
                        } else {
                            return;
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
                
            case 3:
                // With nothing to fetch, the dialog is removed through a post, so the removal runs
                // after prepare has returned, and a toast says the info could not be had.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Radio98290$18(this));
                    }
                    return;
                }
                final AudioItem item = pendingItem;
                // A live stream whose URI matches lastBadHtml skips the lookup and goes straight
                // to empty info; otherwise StreamInfoTask2 fetches it.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2.AudioFocusListener streamListener = new Radio98290$15(this, item);
                        StreamInfoTask2 task = new StreamInfoTask2(streamListener);
                        trackInfoTask = task;
                        task.execute(new String[] {
                                     item.uri
                                     });
                    
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                    return;
                }
                pendingItem = item;
                MetadataCallback infoListener = new Radio98290$16(this, item);
                    
                // Asset tracks are opened from the app's assets and read by AssetInfoTask. An
                // IOException while opening clears the task and item and posts a handler runnable
                // instead of showing info.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(infoListener);
                    trackInfoTask = task;
                    try {
                        String u = item.uri;
                        // Asset paths are resolved inside playlist.folder when one is set;
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            u = folder + "/" + u;
                        task.execute(new AssetFileDescriptor[] {
                                         getAssets().openFd(u)
                                     });
                        return;

                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio98290$17(this, item));
                        }
                        return;
                    }
                } else {
                    // Any other track is looked up from its URI by StreamInfoTask; each task
                    // reports back through the listener built above.
                    StreamInfoTask task;
                    task = new StreamInfoTask(infoListener);
                    trackInfoTask = task;
                    task.execute(new String[] {
                                 item.uri
                                 });
                    return;
                }
        }
    }

    /**
     * Receives finished track info. The task and item are cleared at once, so a later cancel finds
     * nothing to stop. The dialog swap is posted to the UI-thread handler: it removes the progress
     * dialog, fills the fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
        trackInfoTask = null;
        pendingItem = null;
    	if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					applyTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

    /**
     * Empty info, recognised by identity with TrackInfo.empty(), gives just the item title and a
     * blank status block. Otherwise, for item title Station and song title Tune, the title is
     * Station, two line separators, then Tune. The status block then lists on-line or off-line
     * status, current and unique listeners, peak, maximum and bitrate, one per line. Artist, album
     * and year are always blanked, and the description comes from the item.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo trackInfo)
    {
        String comments;
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String NL = System.getProperty("line.separator");
            trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ? item.title + NL + NL + trackInfo.getSongTitle() : item.title);
            comments = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(NL)
                    .append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(NL)
                    .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(NL)
                    .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(NL)
                    .append(getString(R.string.metadata_bitrate, trackInfo.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            comments = "";
        }
        trackInfoShoutcast = comments;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

	/**
	 * Negative indexes are ignored; any other tapped row is played.
	 */
	@Override
	public void onItemClick(int index)
	{
		if (index < 0) {
            return;
        }
		playTrack(index);
		Radio98290.eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every menu item uses the row index as its id, and its group tells onContextItemSelected what
	 * to do. An invalid row gets no items. Track info is offered only for a row with an item, and
	 * the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the permission types from requestStoragePermission. A first result
     * of 0, the granted value, sets the stored row with the matching ringtone type, with 3 mapping
     * to 4. The stored request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneFromItem(pendingPermissionType, 1);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneFromItem(pendingPermissionType, 2);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneFromItem(pendingPermissionType, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

	/**
	 * On returning to a stopped screen with an expandable playlist, the ad is refreshed and the
	 * manager status decides the next step. EXPANDED re-runs expansion. SAVED reloads the file
	 * with a maximum age of 0x5265c00 ms, which equals 86400000, or 24 hours. Other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio98290_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(0x5265c00L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back. The scroll offset is taken from the
     * live view only while the info dialog is showing; otherwise no offset is written and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent, binds the cache service, and registers the three local
     * receivers. Each step runs only when it is not already done, and onStop undoes each one, so
     * the pair can repeat. The final syncPlayerUi updates the controls from any service reference
     * already held.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        streamSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent player = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null, this, AudioService.class);
            player.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
            bindService(player, playerConnection, 1);
        }
        // cacheBound takes the return value of bindService, so a failed bind is tried again on the
        // next onStart.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.Radio98290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98290.PlaylistManager.broadcast.ERROR");
        	filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            	broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        syncPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * cache reconciliation. It then unbinds both services, unregisters the receivers and drops the
     * cached title and seek-bar views so they are looked up again. Finally it collapses the
     * spinner and drops any deferred spinner request.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio98290_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
	}

    /**
     * A background colour of -1 leaves the controls' background alone. The text colour always goes
     * to applyToolbarColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET").equals(action)) {
            } else if (("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR").equals(action)) {
            }
        }
    }


    /**
     * Applies the manager's results. LOADED and EXPANDED both take the manager's current playlist,
     * reapply the stored repeat and shuffle modes, sync the service and refresh the list. LOADED
     * also saves, syncs the controls and starts the blink when paused, while EXPANDED hides the
     * spinner. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("com.galravik.usaclassicrockradio.Radio98290.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
                // This is computed before playlist is replaced. It therefore checks whether the
                // service had no playlist or had the one this screen showed until now, and only
                // then is the new playlist set on the service.
                boolean assignService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A freshly loaded playlist gets the repeat mode saved under REPEAT_MODE (OFF when
                // none is saved); shuffle comes from currentPlaylistMode.
                Playlist.RepeatMode rpm = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode spm = currentPlaylistMode();
                Playlist pl = Radio98290_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rpm;
                    playlist.shuffleMode = spm;
                    syncServicePlaylist(playlist);
                    refreshList();

                    savePlaylist();

                    if (assignService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                   	syncPlayerUi();
		            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
		                if (blinker != null)
		                    blinker.start();
		            }
                }
            
            } else if (("com.galravik.usaclassicrockradio.Radio98290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();

            } else if (("com.galravik.usaclassicrockradio.Radio98290.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
                boolean assignService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode rpm = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode spm = currentPlaylistMode();
                Playlist pl = Radio98290_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rpm;
                    playlist.shuffleMode = spm;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (assignService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to give.
                hideRefreshSpinner();

            } else if (("com.galravik.usaclassicrockradio.Radio98290.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
            
            } else if (("com.galravik.usaclassicrockradio.Radio98290.PlaylistManager.broadcast.ERROR").equals(action)) {
                String sPlaylistStatus = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
                if (sPlaylistStatus != null) {
                    // The status extra must name a PlaylistStatus constant; any other non-null
                    // string makes valueOf throw IllegalArgumentException.
                    switch (PlaylistStatus.valueOf(sPlaylistStatus)) {
                        default:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
     * Mirrors player broadcasts into the controls, ignoring all of them while the service is on
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if (("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED").equals(action)) {
                String state = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);
                // The STATE extra has to be present and name a PlaybackState constant, since it
                // goes straight to valueOf.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button right away and zeroes the progress, before
                    // any position exists.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Stopped clears the title unless it already reads no_track, so the no-track
                    // message stays on screen.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused keeps the time on screen but blinks it; Preparing, Playing and
                    // Stopped end the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }
                // Each handled state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // Position broadcasts carry SEEK_POSITION, or 0 when it is missing. They update the
            // seek bar when one has been found, and the time text in every case.
            if (("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED").equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                    return;
                }
                int pos = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(pos));
                return;
            }
            // A missing or empty now-playing text shows no_track. Non-empty text that arrives
            // while the player is stopped is blanked, unless the current title is null or already
            // reads no_track.
            if (("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED gets no handling; ERROR puts the error message, when present, in the
            // title line.
            if (!("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED").equals(action)
                    && ("com.galravik.usaclassicrockradio.broadcast.ERROR").equals(action)) {
                String message = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Walks the playlist on a background thread and reconciles each row's cache record with the
     * files on disk and with the player. It returns whether any record changed, and onPostExecute
     * redraws the list only then. Cancellation is checked before each row.
     */
    final class CacheSyncTask
        extends AsyncTask
    {

        /**
         * Bound to the enclosing activity in the constructor; all state is read through it.
         */
        Radio98290 activity;

        @Override
        protected final Object doInBackground(Object objs[])
        {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean onWifi = NetworkState.isCacheEnabled();
                boolean canAutoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service holds this playlist, its current item identifies the
                    // playing row. Otherwise AudioItem.empty() is compared instead, and since the
                    // later checks also require sameAsCurrent, no row is treated as current.
                    boolean sameAsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameAsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int index = 0;
                    for(int m = activity.playlist.size(); index < m && !isCancelled(); index++) {
                        String uri;
                        boolean isCurrent;
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null)
                            continue;
                        uri = audioItem.uri;
                        isCurrent = audioItem.isSameAs(currentItem);
                        // Only rows the cache already knows are reconciled. A kept record whose
                        // file is missing loses keep. A DOWNLOADED record becomes kept if its file
                        // exists and otherwise falls back to NONE.
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.keep) {
                                // isCached also requires onWifi (true while caching is enabled),
                                // so otherwise every kept item has its keep flag cleared.
                                boolean isCached = onWifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                                if (!isCached) {
                                    activity.cacheService.setItemKeep(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = onWifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                                if (isCached)
                                    activity.cacheService.setItemKeep(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                result = true;
                            }

                            // QUEUED rows start downloading when auto-download is allowed and the
                            // row is downloadable and not live. PLAYING or STREAMING rows that are
                            // not the current track of this playlist become STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (canAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    activity.cacheService.downloadFile(audioItem.uri);
                            
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!sameAsCurrent || !isCurrent)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The current row gets STREAMING or PLAYING while the player plays,
                        // depending on isStreaming, and PAUSED while it is paused; a stopped
                        // player leaves the row's state unchanged.
                        if (sameAsCurrent && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                result = true;
                            
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    
                    }
                
                } else {
                    // Without a player only the keep and DOWNLOADED reconciliation runs; other
                    // cache states are left as they are.
                    int index = 0;
                    for(int m = activity.playlist.size(); index < m && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.keep) {
                                boolean isCached = onWifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                                if (!isCached) {
                                    activity.cacheService.setItemKeep(uri, false);
                                    result = true;
                                }
                            
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                boolean isCached = onWifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                                if (isCached)
                                    activity.cacheService.setItemKeep(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                result = true;
                            }
                        }
                    }

                }
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;
            // The redraw is skipped after cancellation, when nothing changed, or when the list
            // view is gone.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        CacheSyncTask()
        {
            activity = Radio98290.this;
        }
    }

}
