/*
 * An activity that lists radio tracks and drives their playback through a bound AudioService. It
 * also binds AudioCacheService, which reconciles the list with cached audio files. The playlist is
 * either built in memory from resource arrays or loaded, expanded and saved by the
 * Radio98301_PlaylistManager service, whose results come back as local broadcasts. onStart binds
 * both services and registers three receivers, and onStop saves the playlist, unbinds the services
 * and unregisters the receivers. The UI reacts to playback only while the service holds the same
 * playlist as the activity, a check made by isPlaylistPlaying(). Row context menus lead to a track
 * info dialog, sharing, cache downloads, and ringtone setting behind a two-step permission flow.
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
 * Acts as the click listener for its own control buttons and receives row clicks and row
 * context-menu requests from PlaylistAdapter. The `playlist` field is the list on screen, and it
 * may be replaced when the manager service reports a loaded or expanded list. Playback-driven UI
 * updates are skipped whenever the service holds a different playlist.
 */
public class Radio98301
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity.
     * showTrackInfo and onPrepareDialog use it to defer dialog work rather than changing dialogs
     * inline.
     */
    private final Handler handler = new Handler();
    protected RecyclerView        recyclerView;
    protected LinearLayoutManager layoutManager;
    private   View                trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is saved and restored
     * across recreation, reset to 0 for each newly shown track, and applied through a posted
     * scrollTo when the description section is filled.
     */
    int                           scrollY;
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable is its only
     * caller here.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate fills it from StationNames.getStationId. It is then passed to
     * StationNames.getName to build the fallback share text when no track text is available.
     */
    int listeningColorSeed = -1;
    /**
     * Together with the next five fields, this holds the text shown by dialog 2; each is written
     * to and read from the saved-instance bundle. showTrackInfo always sets artist, album and year
     * to empty strings, so onPrepareDialog hides those three sections for newly fetched info.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running track-info fetch, if any. It is cancelled by the progress dialog's cancel
     * listener and in onDestroy, and showTrackInfo sets it to null once results are being shown.
     */
    TrackInfoTask infoTask;
    /**
     * True while dialog 2 should be on screen. The dialog's OK button and its cancel listener
     * clear it. When it is restored as true in onCreate, the playlist load uses a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a stream URI by isNewHtml; a live stream whose URI equals it skips the network
     * fetch and shows only the item title. Declared volatile so a write made on one thread is seen
     * by reads on another.
     */
    volatile String lastHtml;
    private int toolbarColor;
    /**
     * Type code (1 ringtone, 2 notification, 3 alarm) and playlist row of a ringtone request that
     * is waiting on a permission. -1 in both means no request is pending, and every path that
     * abandons or finishes a request resets the two together.
     */
    private int pendingRequestCode       = -1;
    private int pendingRequestIndex      = -1;
    /**
     * Records that the refresh animation was asked for before refreshItem existed.
     * onCreateOptionsMenu starts the animation once the item has been found.
     */
    private boolean refreshSpinning;
    /**
     * Controls whether the refresh action stays in the options menu. It is set when the playlist
     * is managed by the manager service and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True when the track resources need expanding, so the list is loaded, expanded and saved
     * through Radio98301_PlaylistManager instead of being built directly in onCreate. onRestart
     * and onStop act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. The first time both the
     * service and the playlist are available, track 0 starts if the service is stopped, or paused
     * on another playlist. The flag is then cleared, so this happens at most once.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private int themeColor               = 0xDFFFFFFF;
    private int themeColorAlt            = 0xDFFFFFFF;
    /**
     * These four flags gate both the context-menu entries and their handlers in
     * onContextItemSelected. They are private and never reassigned, so only the share entry passes
     * as declared.
     */
    private boolean ringtoneAllowed      = false;
    private boolean notificationAllowed  = false;
    private boolean alarmAllowed         = false;
    private boolean shareAllowed         = true;
    private boolean shareAsAction        = true;
    private boolean blinkVisible         = false;
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. When
     * set, it takes precedence over autoPlayPending and is consumed the same way.
     */
    private int autoPlayTrack = -1;
    /*
    Audio player.
    */
    private Playlist playlist;
    /**
     * Item whose info is being fetched behind progress dialog 3. It is saved as a Parcelable so
     * that a recreated activity shows the dialog again, and the dialog's onPrepareDialog restarts
     * the fetch.
     */
    AudioItem pendingInfoItem;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType      = PlayerType.STREAM;
    private AudioService audioService;
    private SeekBar seekBar;
    private LocalBroadcastManager broadcastManager;
    /**
     * playerBinding stops onStart from issuing a second bindService while one is still in flight.
     * playerBound is true between a connection and onStop or a disconnect. onStop clears both
     * flags.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    /**
     * A non-null receiver means it is registered with broadcastManager. onStart registers only
     * when the field is null, and onStop unregisters the receiver and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private ImageButton           playButton;
    private ImageButton           pauseButton;
    private ImageButton           stopButton;
    private TextView              currentTimeView;
    private TextView              trackTitleView;
    /**
     * Last text passed to setTrackTitle, even if no view was found to show it. It is saved across
     * recreation and compared with the no_track string when playback stops.
     */
    private String                statusText;
    private SetRingtoneReceiver   setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private android.widget.Toast  toast = null;
    /**
     * The refresh menu item. It is null before the menu is created and whenever needRefresh
     * removed the item from the menu.
     */
    private MenuItem              refreshItem;
    /*
    Cache player.
    */
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and set to true on connection. A failed bind
     * therefore leaves it false, and the next onStart tries again.
     */
    private boolean           cacheBound;
    private CacheLoader       cacheBinder;
    private CacheSyncTask     cacheTask;

    // Toggles the visibility of the elapsed time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // currentTimeView is found lazily by setTimeText; until then each tick does nothing
            // and blinkVisible keeps its value.
            if (currentTimeView != null)
            {
                // blinkVisible starts false, so the first tick hides the time and flips the flag
                // to true, and the second tick shows it again. Each later pair of ticks repeats
                // that cycle.
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    public Radio98301()
    {
        super();
    }

    /**
     * Passing -1 means the color is resolved from the theme's toolbar_theme text color. If the
     * theme has no such attribute, the field keeps its previous value, which starts as the
     * declared default. onCreate calls this with -1, and onToolbarSwatchReady calls it with the
     * swatch's primary color.
     */
    private void     applyThemeColors(int themeColor)
    {
        if (themeColor == -1)
        {
            int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                themeColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, themeId));
                this.themeColor = themeColor;
            }
        }
        else
        {
            this.themeColor = themeColor;
        }
        // themeColorAlt starts as the final themeColor and is replaced by the theme's accent color
        // when the toolbar theme resolves. this.themeColor is passed as getAccentColor's second
        // argument.
        themeColorAlt = this.themeColor;
        int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            themeColorAlt = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, themeId), this.themeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            // SRC_IN keeps the icon's alpha shape and replaces its colors with the theme color, so
            // play, pause and stop are tinted uniformly.
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        // The title and elapsed-time text share the icons' color. Views missing from the inflated
        // controls layout are skipped.
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.themeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.themeColor);
        }

    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Saves the type and row first so onActivityResult can resume the request after the system
     * settings screen returns.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingRequestCode = type; // Save for retry after coming back.
        pendingRequestIndex = position;

        showPermissionDialog( getString(R.string.write_settings_permission_request),
                              new DialogInterface.OnClickListener()
                              {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which)
                                  {
                                      // Yes opens the system write-settings screen for this app's
                                      // package with request code 50, which onActivityResult
                                      // checks. No, any other button, or cancelling the dialog
                                      // drops the pending request.
                                      switch (which)
                                      {
                                          case DialogInterface.BUTTON_POSITIVE:
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                            intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                                            startActivityForResult(intent, 50);
                                            break;

                                          case DialogInterface.BUTTON_NEGATIVE:
                                          default:
                                            pendingRequestCode = -1;
                                            pendingRequestIndex = -1;
                                            break;
                                      }
                                  }
                              },
                              new DialogInterface.OnCancelListener()
                              {
                                  @Override public void onCancel(DialogInterface dialogInterface)
                                  {
                                      pendingRequestCode = -1;
                                      pendingRequestIndex = -1;
                                  }
                              } );
    }

    /**
     * Only request code 50, from the write-settings screen, is handled. If the permission is now
     * granted and a request is pending, the storage step resumes with the saved type and row;
     * otherwise the pending pair is cleared. super runs for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (hasWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRequestIndex != -1)
                    {
                        requestStorageForRingtone(pendingRequestCode, pendingRequestIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                }
                break;

                default:
                    break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private ServiceConnection playerConnection = new ServiceConnection() // Manages the connection with the service.
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We have bound to a service, cast the IBinder and get a player instance.
            audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
            // Flagged before updatePlaybackUi so the UI code sees a bound player.
            playerBound = true;

            // If a player was bound and playing, we want to update the Play/Pause button UI.
            updatePlaybackUi();
            // A service already paused on this playlist gets the blinking elapsed time, matching
            // what the Paused broadcast would have done.
            if (audioService != null
                && isPlaylistPlaying()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null)
                {
                    titleBlinker.start();
                }
            }

            // Reconcile player's playlist with activity's playlist
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. If the service holds a non-empty list that is the same
                // playlist, the activity adopts the service's object and points the adapter at it.
                // If it holds a different non-empty list, the service is left alone. If it holds
                // nothing, it is handed the activity's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // From here the activity and adapter hold the object returned by
                        // getPlaylist(), so the current index the rows show comes from that
                        // object.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track wins over the generic pending flag. Playback starts only if
                // the service is stopped, or paused on a different playlist, so a track already
                // loaded from this list is not restarted. refreshList runs the same logic, so
                // whichever of connection or playlist arrival comes second does the auto-play.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() // Manages the connection with the service.
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We have bound to a service, cast the IBinder and get a cache service instance.
            audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();

            // The cache service is given the shared file name and the per-activity file name
            // before the sync task reads entries, so the task works on entries after both calls.
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio98301_cache.dat");
            // The rows' cache entries are then brought in line with the files on disk.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio98301.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheBinder = null;
        }
    };

    /**
     * The empty body never calls super, so the base class's handling of this callback does not run
     * here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds "title (artist, album, year)" and omits any empty part. For example, title "Song"
     * with album "Live" and year "1977" gives "Song (Live, 1977)". A shareable URI is appended
     * after a space. With no title, only the URI is used. The result is always wrapped in the
     * listening_to string, with an empty argument for a null item.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";
        String title;
        String artist;
        String album;
        String year;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String separator;
        String nowPlayingDetailText;

        if (audioItem != null)
        {
            title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;

                hasArtist  = (artist != null && artist.length() > 0);
                hasAlbum   = (album != null && album.length() > 0);
                hasYear    = (year != null && year.length() > 0);

                nowPlayingText = title;

                // The parentheses appear only if at least one detail exists, so a title alone is
                // used unchanged.
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingDetailText = title + " (";

                    if (hasArtist)
                    {
                        nowPlayingDetailText += artist;
                        if (hasAlbum)
                        {
                            nowPlayingDetailText += ", " + album;
                            if (hasYear)
                            {
                                nowPlayingDetailText += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            nowPlayingDetailText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingDetailText += album;
                        if (hasYear)
                        {
                            nowPlayingDetailText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingDetailText += year;
                    }

                    nowPlayingDetailText += ")";

                    nowPlayingText = nowPlayingDetailText;
                }

                // Only URIs the item reports as shareable are appended; in this branch the text
                // already holds the non-empty title, so a space precedes the URI.
                if (audioItem.hasShareableUri())
                {
                    separator = "";
                    if (nowPlayingText.length() > 0)
                    {
                        separator += " ";
                    }
                    nowPlayingText += separator + audioItem.uri;
                }
            }
            else
            {
                String safeUri = audioItem.uri;
                if (safeUri != null && safeUri.length() > 0)
                {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The pending pair is stored first because the rationale dialog's Yes button uses
     * pendingRequestCode as the permission request code, and onRequestPermissionsResult reads
     * pendingRequestIndex.
     */
    private void requestStorageForRingtone(int type, int position)
    {
        pendingRequestCode = type; // Save for retry after coming back or after permission request.
        pendingRequestIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED)
        {
            // Maps the internal codes to RingtoneManager constants. 3 becomes TYPE_ALARM, whose
            // value is 4, so the codes and the constants differ, and getRingtoneTypeName expects
            // the constants.
            switch (type)
            {
                case 1:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The request is complete, so nothing is left to resume.
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
        else
        {
            // When the platform asks for an explanation, the dialog's Yes button issues the
            // request. Otherwise the request is issued at once, and the type code doubles as the
            // request code matched in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio98301.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener()
                                     {

                                         @Override
                                         public void onClick(DialogInterface dialog, int which)
                                         {

                                             switch (which)
                                             {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     ActivityCompat.requestPermissions(Radio98301.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                                     break;

                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default:
                                                     pendingRequestCode = -1;
                                                     pendingRequestIndex = -1;
                                                     break;
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener()
                                     {
                                         @Override public void onCancel(DialogInterface dialogInterface)
                                         {
                                             pendingRequestCode = -1;
                                             pendingRequestIndex = -1;
                                         }
                                     } );

            }
            else
            {
                ActivityCompat.requestPermissions(Radio98301.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Starts the manager service's LOAD action with the JSON file name and maximum age. The
     * receiver registered in onStart handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts, the second of which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98301.PlaylistManager.action.LOAD", null, this, Radio98301_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98301_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The fetch state is cleared right away, so onSaveInstanceState stops saving the item and the
     * progress dialog's cancel listener becomes a no-op. All dialog work is posted to handler.
     * removeDialog(3) drops the progress dialog before showDialog(2) shows the details.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo metadata)
    {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
            Runnable displayRunnable = new Runnable()
            {
                @Override public void run()
                {
                    removeDialog(3);
                    String nowPlayingDetailText;
                    String separator;
                    // TrackInfo.empty() is compared by identity and treated like null: only
                    // the item's title is shown.
                    if (metadata != null && metadata != TrackInfo.empty())
                    {
                        separator = System.getProperty("line.separator");

                        nowPlayingDetailText = item.title;
                        // The song title, when present, goes below the item title after a blank
                        // line; for item "Station" and song "Tune" the result is "Station", an
                        // empty line, then "Tune".
                        if (metadata.getSongTitle().length() > 0)
                        {
                            nowPlayingDetailText += separator + separator + metadata.getSongTitle();
                        }
                        trackInfoTitle = nowPlayingDetailText;

                        nowPlayingDetailText = "";

                        // Status is reported as online for any non-zero status value. The
                        // remaining lines are current and unique listeners, peak, maximum and
                        // bitrate, each on its own line.
                        nowPlayingDetailText += getString( (metadata.status != 0)
                                                           ? R.string.metadata_status_online
                                                           : R.string.metadata_status_offline );
                        nowPlayingDetailText += separator;
                        nowPlayingDetailText += getString(R.string.metadata_current_listeners,
                                                          metadata.currentListeners, metadata.uniqueListeners);
                        nowPlayingDetailText += separator;
                        nowPlayingDetailText += getString(R.string.metadata_peak_listeners,
                                                          metadata.peakListeners);
                        nowPlayingDetailText += separator;
                        nowPlayingDetailText += getString(R.string.metadata_max_listeners,
                                                          metadata.maxListeners);
                        nowPlayingDetailText += separator;
                        nowPlayingDetailText += getString(R.string.metadata_bitrate,
                                                          metadata.bitrate);
                        trackInfoShoutcast = nowPlayingDetailText;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh info view starts at the top, unlike a restored one.
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            };

            handler.post(displayRunnable);
        }
    }

    private static String getEventName()
    {
        // Lower-cases the literal, giving "radio_event".
        return "Radio".toLowerCase()+"_event";
    }

    /**
     * statusText is updated even when no view is found, so saved state and the Stopped-state
     * comparison use the latest text. The view is looked up once and cached; onStop and playTrack
     * set the cache to null, which also tells updatePlaybackUi to refresh the title.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * This lookup also supplies currentTimeView to the blinker, the progress updater and
     * updatePlaybackUi.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int viewId = view.getId();


        // Play hands the activity's playlist to the service and then starts the service with an
        // intent carrying the playlist's current index, 0 if there is no playlist. Going through
        // startService keeps the service running after the activity unbinds in onStop.
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int playTrackIndex = 0;
                if (playlist != null)
                {
                    playTrackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", playTrackIndex);
                intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev)
        {
            // While the service holds this playlist, previous and next are sent to it. Otherwise
            // only the local cursor moves and the rows are redrawn, and the change takes effect
            // when play is next pressed.
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // getPlaylistMode checks the saved preference first, so the toggle follows the last
            // persisted choice.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF. With no
            // playlist the current mode reads as OFF, so a tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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

    /**
     * Sets the mode on the activity's playlist and on the service's, which may be different
     * objects. It persists the mode under PLAYLIST_MODE, and getPlaylistMode prefers that saved
     * value over either playlist. commit() writes synchronously. A null message, as the menu
     * handlers pass, suppresses the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode playbackMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playbackMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playbackMode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playbackMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }

    }

    /**
     * The service, the activity's playlist and the REPEAT_MODE preference are updated together.
     * PlaylistManagerReceiver reapplies the preference to each loaded or expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The caller's playing flag is ANDed with isPlaylistPlaying, so a service busy with another
     * playlist still shows Play. Exactly one of Play or Pause is visible, and GONE lets the other
     * take no space.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is either pinned to the toolbar with its own icon or removed from the
        // menu entirely.
        if (shareAsAction)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for managed playlists. An animation requested before the
        // menu existed, recorded in refreshSpinning, starts now that the item is known.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        int itemID = item.getItemId();
        switch (itemID)
        {
            case R.id.refresh:
            {
                // The list position is saved first so the list returns to the same row once the
                // re-expanded playlist is shown.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }

            case R.id.share:
            {
                String nowPlayingText = "";
                // The service's text wins whenever it has a track, even one from another playlist,
                // and the no_track placeholder is never shared. A shareable URI of the service's
                // current item is appended after a space.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(audioItem);
                }

                // With nothing else to say, the station name from listeningColorSeed is shared.
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, listeningColorSeed));
                }

                // The plain-text ACTION_SEND intent is started directly, with no chooser wrapped
                // around it.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                consumed = true;
                break;
            }

            case R.id.goto_current_track:
            {
                android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_all:
            {
                // Repeat choices act, and count as handled, only when a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            }
        }

        // An item not handled here is passed to the base class.
        return consumed || super.onOptionsItemSelected(item);
    }

    private SharedPreferences getAudioPrefs()
    {
        // A named private file that holds PLAYLIST_MODE and REPEAT_MODE. Unlike getPreferences,
        // which stores the list position, its name does not depend on the activity class.
        return getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Order of precedence: the saved preference, then the activity's playlist, then the
        // service, then SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the stored
        // name matches no constant.
        Playlist.ShuffleMode playbackOrder = null;
        SharedPreferences prefs = getAudioPrefs();
        String savedOrder = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedOrder != null)
        {
            playbackOrder = Playlist.ShuffleMode.valueOf(savedOrder);
        }

        if (playbackOrder == null)
        {
            if (playlist != null)
            {
                playbackOrder = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playbackOrder = audioService.getShuffleMode();
            }
            else
            {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int colorPrimary)
    {
        // -1 means no toolbar color and leaves the controls' background as it was. colorPrimary is
        // always passed on, and applyThemeColors treats -1 as "resolve from theme".
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout view = findViewById(R.id.music_controls);
            if (view != null)
            {
                view.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(colorPrimary);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio98301_activity_title);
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
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Becomes true when either dialog was open before recreation, and then forces a fresh
        // playlist load.
        boolean showingDialog = false;
        super.onCreate(savedInstanceState);

        // Create broadcast manager for both playlist manager and audio service
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio98301_activity_title);

        // Inflates the radio controls in place of the stub. NO_ID makes the inflated view keep the
        // id from its own layout. If inflation returns null, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The control buttons are looked up after the stub is inflated, because they live in the
        // inflated layout.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        /*
        Audio Player
         */

        recyclerView = findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip relayout when the
        // adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only computed when still unset, so the value persists for this instance.
        if (listeningColorSeed == -1)
        {
            listeningColorSeed = StationNames.getStationId(this);
        }

        if (savedInstanceState != null)
        {
            // Restore state members from saved instance
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Both dialog flags feed showingDialog, so a restored track-info or progress dialog
            // makes the load below ignore the cached playlist.
            showingDialog = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingDialog |= pendingInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away, before the service connects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only to a fresh launch: a recreation (savedInstanceState present) or a
        // launch from the notification skips it. An explicit AutoPlayTrack is read in either case.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is idle, an expandable playlist is loaded. The max age is 0 when a dialog
        // is being restored and 86,400,000 ms, one day, otherwise. A non-expandable playlist is
        // built in memory from the four resource arrays and shown at once.
        if (!Radio98301_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio98301_track_types, R.array.Radio98301_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                long maxAgeMillis;
                if (showingTrackInfo || showingDialog)
                {
                    maxAgeMillis = 0;
                }
                else
                {
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio98301/radio_playlist_468308_504518_98301";
                expander = expander.fromResources(this, R.array.Radio98301_track_files,
                                       R.array.Radio98301_track_titles,
                                       R.array.Radio98301_track_descriptions,
                                       R.array.Radio98301_track_types);
                // The same expander settings are used by expandPlaylist, so both paths produce
                // playlists with the class name as id and the saved shuffle mode.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            // While the manager is busy, a fresh start recomputes expandability, while a
            // recreation keeps the restored flags. A running expansion restarts the animation,
            // which is deferred through refreshSpinning until the menu exists.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio98301_track_types, R.array.Radio98301_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio98301_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Passing -1 takes the colors from the theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancelling with interruption stops a fetch that is still running. The service binding
        // itself is released in onStop, not here.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition returns to the same
        // row after any interruption.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // onPause clears this flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a fetch is in progress, and onCreate reads its
        // presence as "show the progress dialog again".
        if (pendingInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // value is written, and onCreate restores the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                scrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only managed playlists are rechecked. EXPANDED triggers another expansion, SAVED a load
        // with a one-day max age, and any other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Radio98301_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to AudioService
        if (!playerBound && !playerBinding)
        {
            // Set before bindService so a second onStart cannot bind again before the connection
            // callback arrives.
            playerBinding = true;
            Intent intent = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the START action and the player type; the Play action itself
            // is sent later through startService.
            intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // The bind result is stored directly, so a failed bind is retried on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // All three receivers use LocalBroadcastManager, so only broadcasts sent within this app's
        // process reach them.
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
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.Radio98301.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio98301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio98301.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio98301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio98301.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService is not cleared in onStop, so after a restart the controls refresh from the
        // previous reference before the new connection arrives; on first start it is null and this
        // returns at once.
        updatePlaybackUi();
    }

    private void startRefreshAnimation()
    {
        // Without a menu item the request is remembered in refreshSpinning instead, and
        // onCreateOptionsMenu replays it.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    private void updatePlaybackUi()
    {
        // Nothing changes unless the service holds this playlist.
        if (audioService == null || !isPlaylistPlaying())
        {
            return;
        }
        if (audioService.hasTrack())
        {
            // A null cached title view is the signal to take the title from the service, which
            // happens after onStop or playTrack has cleared the cache.
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            String text;
            // A position of -1 is shown as "0:00"; other positions go through TimeFormatter.
            // setTimeText runs before the isPlaying check so that currentTimeView is already
            // looked up.
            if (position != -1)
            {
                text = TimeFormatter.format(position);
            }
            else
            {
                text = "0:00";
            }
            setTimeText(text);
            if (audioService.isPlaying() && currentTimeView != null)
            {
                // Starts the once-a-second progress loop, which reposts itself only while playback
                // continues.
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            setTimeText("0:00");
        }

        updatePlayButtons(audioService.isPlaying());
    }

    private boolean isPlaylistPlaying()
    {
        // True when the service holds the same playlist as the activity, not necessarily while
        // audio is actually playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu item, so a deferred animation request is dropped too.
        refreshSpinning = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // A managed playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio98301_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, so its loop stops at the
        // next isCancelled check.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (playerBound)
        {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        if (cacheBound)
        {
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

        // The cached views are dropped so they are looked up again after restart, and
        // updatePlaybackUi then refreshes the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only a device that reports
        // PHONE_TYPE_NONE counts as having none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98301.PlaylistManager.action.SAVE", null, this, Radio98301_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98301_playlist.json");
        // The playlist travels through the manager's static setCurrentPlaylist, not through the
        // intent, so it must be set before the SAVE action is started.
        Radio98301_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean hasWriteSettings()
    {
        // Before API 23 there is no runtime write-settings check, so writing is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Hands the new playlist to the service, carrying over the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign the new list to the playlist field first, so matches() compares the
        // service's list with the new one. With no service playlist, the new list is handed over
        // directly.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    // A different playlist in the service is left untouched, and the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise that item is searched for in the new list, first as an item
                    // and then by URI. For example, if the item at index 5 no longer matches, a
                    // search by item and then by URI gives the new index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // Only an index that passes isValidIndex is applied; otherwise the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state before being handed over, so
                // it reflects what the player is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem audioItem = null;
        // An invalid row produces an empty menu, so the framework has nothing to show.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        audioItem = playlist.getItem(position);

        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            // The group id encodes the action and the item id encodes the row;
            // onContextItemSelected reads them back. Group 6 opens track info, 1 to 3 set a
            // ringtone, notification or alarm sound, and 4 shares. The ringtone entry also
            // requires phone service.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneService())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    private static boolean isExternalStorageMounted()
    {
        String extStorageState = Environment.getExternalStorageState();
        // MEDIA_MOUNTED means external storage is present with read and write access.
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        /*
        TYPE_RINGTONE = 1;
        TYPE_NOTIFICATION = 2;
        TYPE_ALARM = 4;
        TYPE_ALL = 7;
         */
        int stringId;
        // Takes RingtoneManager constants, not the internal 1 to 3 codes. TYPE_ALL and any unknown
        // value throw IllegalArgumentException, since default shares their case.
        switch (ringtoneType)
        {
            default:
            case RingtoneManager.TYPE_ALL:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
        }
        return  getString(stringId);
    }

    private void setAsRingtone(int position, int type)
    {
        // The checks run in order: storage mounted, playlist present, valid row, not a live
        // stream, and phone service when setting a ringtone. Each failure shows its own toast.
        // Only a request that passes every check reaches SetRingtoneService, with the item,
        // playlist folder and type.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                boolean valid = playlist.isValidIndex(position);
                AudioItem audioItem = valid ? playlist.getItem(position) : null;

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        android.widget.Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), android.widget.Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            android.widget.Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), android.widget.Toast.LENGTH_LONG).show();
        }

    }

    @Override public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row index; -1 means no row and goes to the base class.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {

            // Ringtone-type actions need WRITE_SETTINGS first and then external storage. The first
            // step's dialog and settings screen resume the second through onActivityResult.
            case 3:
                if (alarmAllowed)
                {
                    if (hasWriteSettings())
                    {
                        requestStorageForRingtone(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (hasWriteSettings())
                    {
                        requestStorageForRingtone(2, index);
                   }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 1:
                if (ringtoneAllowed)
                {
                    if (hasWriteSettings())
                    {
                        requestStorageForRingtone(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
               }
                break;

            case 4:
                if (shareAllowed)
                {
                    // The share text is built from the chosen row, not from the current track, and
                    // falls back to the station name.
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, listeningColorSeed));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Two group ids both start the chosen row.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop are sent only when the service holds this playlist and the row is its
            // current track, so rows of other lists are ignored.
            case 16:
                if (audioService != null)
                {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                         && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                if (audioService != null)
                {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                         && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // For the current track, playback stops and the row's cache order is reset to 0 if the
            // cache service is bound. Other rows are changed only when the cache service is bound.
            // The rows are redrawn only if something changed.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                         && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemOrder(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemOrder(playlist.getUri(index), 0);
                            changed = true;
                        }
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Downloadable, non-live rows are downloaded through the bound cache service. If it is
            // not bound, a DOWNLOAD intent starts it without auto-play.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        Intent intent;
                        if (audioCacheService == null)
                        {
                            // There is no running instance of the service so we need to use an intent to run it.
                            intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            // There is a running instance of the service and we have a link to it.
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Deleting works the same way: directly when bound, otherwise through a DELETE intent.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        Intent intent;
                        if (audioCacheService == null)
                        {
                            // There is no running instance of the service so we need to use an intent to run it.
                            intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            // There is a running instance of the service and we have a link to it.
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Downloads the track and then plays it. The play intent carries the row index, player
            // type, playlist id, manager prefix, title and a PendingIntent that can reload the
            // playlist, so playback can start even when this activity is gone.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // PendingIntents that differ only in their extras count as the same one,
                        // so a shared code would let a later track index overwrite an earlier one.
                        int requestId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX", Radio98301_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio98301_PlaylistManager.createLoadIntent(this, "Radio98301_playlist.json");
                        // The reload PendingIntent also gets a fresh request code, so it is not
                        // merged with another PendingIntent.
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (pendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // There is a running instance of the service and we have a link to it.
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                /*
                                There is no running instance of the service so we need to use an intent to run it. Use EXTRA_AUTOPLAY to
                                have the service begin playback when the download is complete.
                                */
                                Intent intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            android.widget.Toast.makeText(this, R.string.error_unable_to_start_audio_service, android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 13:
                if (playlist != null)
                {
                    if (audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // The fetch itself starts in onPrepareDialog(3), which also runs when a recreated
            // activity shows the dialog again.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its gate flag made it do nothing.
        return true;
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The Toast is created once with empty text and reused; setText replaces the shown
            // text in place.
            if (toast == null)
            {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created on first use; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            Playlist publicList = playlist;
            PlaylistAdapter publicAdapter = new PlaylistAdapter( this, this, this, publicList, R.layout.audio_list_row_radio98301);
            recyclerView.setAdapter(publicAdapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved row is restored each time the list is filled.
        restoreListPosition();
        // This is the same auto-play rule as in onServiceConnected. Whichever of the service
        // connection and the playlist becomes available last triggers it, and both flags are then
        // cleared.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && (!inPlaylist)))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && (!inPlaylist)))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The framework calls this every time a managed dialog is shown, so dialog 2 is refilled from
     * the current fields and dialog 3 starts a new fetch on each showing.
     */
    @Override protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            case 2:
                // Each section has a heading, a rule line and a text view. All three are hidden
                // with GONE when the section's text is empty, so empty sections take no space.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv;
                    TextView tvList;
                    View tvHeading;
                    View tvLine;

                    tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        tv.setText( (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                      ? trackInfoTitle
                                      : getString(R.string.track_has_no_title) );
                    }
                    tvHeading = trackInfoView.findViewById(R.id.artist_heading);
                    tvLine = trackInfoView.findViewById(R.id.artist_line);
                    tvList = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (tvHeading != null)
                        {
                            tvHeading.setVisibility(View.VISIBLE);
                        }
                        if (tvLine != null)
                        {
                            tvLine.setVisibility(View.VISIBLE);
                        }
                        if (tvList != null)
                        {
                            tvList.setText(trackInfoArtist);
                            tvList.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (tvHeading != null)
                        {
                            tvHeading.setVisibility(View.GONE);
                        }
                        if (tvLine != null)
                        {
                            tvLine.setVisibility(View.GONE);
                        }
                        if (tvList != null)
                        {
                            tvList.setVisibility(View.GONE);
                        }
                    }

                    tvHeading = trackInfoView.findViewById(R.id.album_heading);
                    tvLine = trackInfoView.findViewById(R.id.album_line);
                    tvList = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (tvHeading != null)
                        {
                            tvHeading.setVisibility(View.VISIBLE);
                        }
                        if (tvLine != null)
                        {
                            tvLine.setVisibility(View.VISIBLE);
                        }
                        if (tvList != null)
                        {
                            tvList.setText(trackInfoAlbum);
                            tvList.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (tvHeading != null)
                        {
                            tvHeading.setVisibility(View.GONE);
                        }
                        if (tvLine != null)
                        {
                            tvLine.setVisibility(View.GONE);
                        }
                        if (tvList != null)
                        {
                            tvList.setVisibility(View.GONE);
                        }
                    }

                    tvHeading = trackInfoView.findViewById(R.id.year_heading);
                    tvLine = trackInfoView.findViewById(R.id.year_line);
                    tvList = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (tvHeading != null)
                        {
                            tvHeading.setVisibility(View.VISIBLE);
                        }
                        if (tvLine != null)
                        {
                            tvLine.setVisibility(View.VISIBLE);
                        }
                        if (tvList != null)
                        {
                            tvList.setText(trackInfoYear);
                            tvList.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (tvHeading != null)
                        {
                            tvHeading.setVisibility(View.GONE);
                        }
                        if (tvLine != null)
                        {
                            tvLine.setVisibility(View.GONE);
                        }
                        if (tvList != null)
                        {
                            tvList.setVisibility(View.GONE);
                        }
                    }

                    tvHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    tvLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tvList = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (tvHeading != null)
                        {
                            tvHeading.setVisibility(View.VISIBLE);
                        }
                        if (tvLine != null)
                        {
                            tvLine.setVisibility(View.VISIBLE);
                        }
                        if (tvList != null)
                        {
                            tvList.setText(trackInfoShoutcast);
                            tvList.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (tvHeading != null)
                        {
                            tvHeading.setVisibility(View.GONE);
                        }
                        if (tvLine != null)
                        {
                            tvLine.setVisibility(View.GONE);
                        }
                        if (tvList != null)
                        {
                            tvList.setVisibility(View.GONE);
                        }
                    }

                    tvHeading = trackInfoView.findViewById(R.id.description_heading);
                    tvLine = trackInfoView.findViewById(R.id.description_line);
                    tvList = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (tvHeading != null)
                        {
                            tvHeading.setVisibility(View.VISIBLE);
                        }
                    if (tvLine != null)
                    {
                        tvLine.setVisibility(View.VISIBLE);
                    }
                        if (tvList != null)
                        {
                            tvList.setText(trackInfoDescription);
                            tvList.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // content; before that the scroll range is still zero.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override public void run()
                                    {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (tvHeading != null)
                        {
                            tvHeading.setVisibility(View.GONE);
                        }
                        if (tvLine != null)
                        {
                            tvLine.setVisibility(View.GONE);
                        }
                        if (tvList != null)
                        {
                            tvList.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (pendingInfoItem != null)
                {
                    // For a live stream with a URI other than lastHtml, StreamInfoTask2 fetches
                    // server info. A live stream matching lastHtml shows only its title right
                    // away, through TrackInfo.empty().
                    if (pendingInfoItem.type.isLiveStream())
                    {
                        if (isNewHtml(pendingInfoItem.uri))
                        {
                            AudioItem audioItem = pendingInfoItem;
                            pendingInfoItem = audioItem;
                            StreamInfoTask2.AudioFocusListener infoHandler = new Radio98301$15(this, audioItem);
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(infoHandler);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        }
                        else
                        {
                            showTrackInfo(pendingInfoItem, TrackInfo.empty());
                        }
                    }
                    else
                    {
                        AudioItem audioItem;
                        audioItem = pendingInfoItem;
                        pendingInfoItem = audioItem;
                        MetadataCallback infoHandler = new Radio98301$16(this, audioItem);
                        // Non-live items are read from app assets by AssetInfoTask, or fetched
                        // from their URI by StreamInfoTask.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoHandler);
                            infoTask = assetInfoTask;
                            try
                            {
                                String path = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset path; for
                                // example folder "tracks" and URI "a.mp3" give "tracks/a.mp3".
                                if (folder != null && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor[] args = new AssetFileDescriptor[1];
                                // openFd throws IOException, for example when no asset exists at
                                // the path. The catch then clears the fetch state and posts a
                                // follow-up runnable to the handler.
                                args[0] = getAssets().openFd(path);
                                assetInfoTask.execute(args);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null)
                                {
                                    final AudioItem item = audioItem;
                                    handler.post(new Radio98301$17(this, item));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask htmlInfoTask = new StreamInfoTask(infoHandler);
                            infoTask = htmlInfoTask;
                            htmlInfoTask.execute(audioItem.uri);
                        }
                    }
                }
                else
                {
                    // With no item to load, the progress dialog is removed and the error toast
                    // shown. The removal is posted so it runs after onPrepareDialog returns.
                    if (handler != null)
                    {
                        // With no item to load, the runnable built with this activity is posted to
                        // handler.
                        handler.post(new Radio98301$18(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                           .setCancelable(true)
                           .setView(trackInfoView)
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                      int id)
                                                {
                                                    // Both the OK button and cancelling clear the flag,
                                                    // so a recreated activity does not reopen a
                                                    // dismissed dialog.
                                                    showingTrackInfo = false;
                                                }
                                            })
                           .setOnCancelListener(new DialogInterface.OnCancelListener()
                           {
                               @Override
                               public void onCancel(DialogInterface dialog)
                               {
                                   showingTrackInfo = false;
                               }
                           })
                           .create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a fresh one. If no task is running, the listener does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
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
     * A template playlist (name, order, repeat mode, class) is handed over through
     * setCurrentPlaylist, together with the resource ids of the track arrays. SAVE_AFTER_EXPANDING
     * asks for the result to be written to the same JSON file.
     */
    private void expandPlaylist()
    {
        // The intent uses the application context, and the template playlist is built with the
        // same expander settings as onCreate.
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98301.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio98301_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio98301/radio_playlist_468308_504518_98301";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio98301_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio98301_track_files);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio98301_track_titles);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio98301_track_descriptions);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio98301_track_types);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98301_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING
        // status, stops it.
        startRefreshAnimation();
    }

    private void saveListPosition()
    {
        int listIndex;
        int topIndex;

        if (layoutManager != null)
        {
            // Saves the first fully visible row; if row 3 is partly cut off and row 4 is whole, 4
            // is stored. NO_POSITION, for an empty or unmeasured list, is stored as 0.
            topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION)
            {
                topIndex = 0;
            }
            listIndex = topIndex;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    // Playback state and current track are saved with the scroll row, but
                    // restoreListPosition reads back only listIndex.
                    if (playlist != null)
                    {
                        String playerState = "";
                        playerState = playlist.playbackState.name();
                        editor.putString("playerState", playerState);
                        editor.putInt("currentTrack",playlist.getCurrentIndex());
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
            // Defaults to row 0 when nothing was saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private boolean isNewHtml(String html)
    {
        // A null URI is never new. Any other URI is new unless it equals lastHtml, and a null
        // lastHtml makes every non-null URI new.
        return html != null && (!html.equals(lastHtml));
    }

    private void showPermissionDialog(String message,
                               DialogInterface.OnClickListener onClickListener,
                               DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both buttons and tells them apart by the `which` argument. Back or a
        // touch outside the dialog goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                       .setMessage(message)
                       .setPositiveButton(android.R.string.yes, onClickListener)
                       .setNegativeButton(android.R.string.no, onClickListener)
                       .setOnCancelListener(onCancelListener)
                       .create()
                       .show();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the ringtone type codes from requestStorageForRingtone and map
        // to their RingtoneManager constants. An empty grantResults, from an interrupted request,
        // does nothing. Other codes go to the base class.
        switch (requestCode)
        {

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    private void playTrack(int track)
    {
        if (playlist != null)
        {
            // The playlist cursor moves first, so the adapter and the Play button agree on the
            // current row.
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(track) : null;

        // Nothing is sent unless the adapter has an item at that row and the service is connected.
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio98301.this, audioService.getClass());
            intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", track);
            startService(intent);

            // Setting the cached title view to null makes the next updatePlaybackUi take the new
            // title from the service.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // then refreshes the UI. Otherwise the UI refreshes now.
            if (!playerBound)
            {
                playerBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    @Override public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /*
    Broadcast Receivers
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        public AudioCacheServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored while the service holds a different playlist.
            if (!isPlaylistPlaying())
            {
                return;
            }
            if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw, since Enum.valueOf rejects
                // both null and unknown names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    // Preparing shows Pause, stops the blinking, shows the time and resets it to
                    // "0:00". The title comes from the service.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Paused shows Play and starts the blinking elapsed time.
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;

                    // Stopped resets the seek bar and time, shows Play and stops the blinking. The
                    // seek bar is looked up here if it is not cached.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the title unless it already shows "no track".
                        String errorMessage = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(errorMessage))
                        {
                            errorMessage = "";
                            setTrackTitle(errorMessage);
                        }
                        break;

                    // Playing goes through updatePlaybackUi, which also restarts the once-a-second
                    // progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so per-row playback indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The elapsed time is updated with or without a seek bar; only the seek bar's
                    // progress needs one.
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
                String errorMessage;
                // Empty text shows the no_track string. While the service is stopped, new text
                // clears the title unless the title already shows no_track; for example, with
                // "Song A" shown and the service stopped, "Song B" leaves the title empty.
                if (text == null || text.length() == 0)
                {
                    errorMessage = getString(R.string.no_track);
                    text = errorMessage;
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    // While stopped, a title other than "no track" is cleared.
                    errorMessage = getString(R.string.no_track);
                    if (statusText != null && !statusText.equals(errorMessage))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; an error without a message leaves the title
                // as it was.
                String message = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.galravik.usaclassicrockradio.Radio98301.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: the service gets the new list
                // when it has no playlist or holds the old one, and is left alone when it plays
                // another list.
                boolean restartPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                String savedRepeat = getAudioPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio98301_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Repeat is the saved REPEAT_MODE (OFF if none) on every load and expansion.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is saved back after the saved shuffle and repeat modes have
                    // been applied to it.
                    savePlaylist();
                    if (restartPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service already paused on this list gets the blinking time again, as the
                    // Paused broadcast would do.
                    if (audioService != null
                        && isPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.galravik.usaclassicrockradio.Radio98301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to expanding the resource arrays, which the expand
                // intent asks to save afterwards.
                expandPlaylist();
            }
            else if ("com.galravik.usaclassicrockradio.Radio98301.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, minus the save, since the expand request already asked
                // for one. The animation stops even when no expanded list was returned.
                boolean restartPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                String savedRepeat = getAudioPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getPlaylistMode();
                Playlist expandedPlaylist = Radio98301_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (restartPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.galravik.usaclassicrockradio.Radio98301.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.galravik.usaclassicrockradio.Radio98301.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Only ERROR_EXPANDING has an effect, stopping the animation. valueOf throws
                    // for a status name it does not know.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /*
    Handlers
     */

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int position;

            // Reads the service position once a second. -1 shows "0:00", and other values are
            // formatted by TimeFormatter.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    position = audioService.getPosition();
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

                    // The loop reposts itself only while playing, so a pause or stop ends it until
                    // updatePlaybackUi starts it again.
                    if (audioService.isPlaying())
                    {
                        // Repost the handler delay.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Repost the handler delay.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /*
    Asynchronous tasks
     */

    final class CacheSyncTask
            extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * both services on the background thread.
         */
        Radio98301 activity;

        @Override
        protected final Object doInBackground(Object[] dummy)
        {
            // Reports whether any cache entry was changed, so onPostExecute redraws the rows only
            // when needed.
            Boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Read once per run, so a run uses one consistent setting even if the setting
                // changes mid-loop.
                boolean cacheEnabled = NetworkState.isCacheEnabled();
                boolean queueEnabled = NetworkState.isDownloadAllowed();

                // With a connected player, entries are also matched against the current track; the
                // branch without one applies only the keep and downloaded rules.
                if (activity.audioService != null)
                {
                    String uri;
                    int count;
                    CacheItem item;
                    boolean isCurrentItemInPlaylist;
                    AudioItem audioItem;
                    AudioItem currentItem;
                    CacheItem.CacheState state;

                    isCurrentItemInPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used as the current item when the service holds another
                    // playlist. isCurrentItem is always ANDed with isCurrentItemInPlaylist below,
                    // so no row counts as current then.
                    currentItem = isCurrentItemInPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    // The loop stops at the next row once onStop cancels the task.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                // Found an item in audioCache matching one in the passed playlist.

                                item = activity.audioCacheService.getCacheItem(uri);
                                // A kept entry loses its keep flag when caching is disabled or its
                                // file name is empty or missing on disk.
                                if (item.keep)
                                {
                                    // The track is marked as permanent.
                                    if ((!cacheEnabled)
                                        || activity.audioCacheService == null
                                        || item.fileName == null
                                        || item.fileName.length() <= 0
                                        || !new File(activity.audioCacheService.getCacheDirectory(), item.fileName).exists())
                                    {
                                        // The file is no longer on the device.
                                        activity.audioCacheService.setItemKeep(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // The track is not marked as permanent.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (cacheEnabled && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), item.fileName).exists())
                                        {
                                            // The file is still in cache
                                            activity.audioCacheService.setItemKeep(uri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // The state used below comes from the item fetched before this
                                // row's keep or status update.
                                state = item.state;

                                // With downloads allowed, a queued entry for a downloadable,
                                // non-live track is handed to downloadFile again.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Item is in line but not yet downloading
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else
                                {
                                    // An entry marked playing or streaming that is not the
                                    // player's current track from this list is reset to STOPPED.
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && !(isCurrentItemInPlaylist && isCurrentItem))
                                    {
                                        /*
                                        Item is listed as playing but it's not in the player queue or
                                        is but it's not the player's current track.
                                        */
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The player's current row is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped player leaves it
                            // unchanged.
                            if (isCurrentItemInPlaylist && isCurrentItem)
                            {
                                // Mark the current item with the player's state.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else
                                {
                                    if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // There is a cache and a playlist but no player.
                    String uri;
                    int count;
                    CacheItem item;
                    AudioItem audioItem;

                    // Same keep and downloaded rules as the branch above, without the
                    // player-dependent states.
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                // Found an item in audioCache matching one in the passed playlist.

                                item = activity.audioCacheService.getCacheItem(uri);
                                if (item.keep)
                                {
                                    // The track is marked as permanent.
                                    if ((!cacheEnabled)
                                        || activity.audioCacheService == null
                                        || item.fileName == null
                                        || item.fileName.length() <= 0
                                        || !new File(activity.audioCacheService.getCacheDirectory(), item.fileName).exists())
                                    {
                                        // The file is no longer on the device.
                                        activity.audioCacheService.setItemKeep(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // The track is not marked as permanent.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (cacheEnabled && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), item.fileName).exists())
                                        {
                                            // The file is still in cache
                                            activity.audioCacheService.setItemKeep(uri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Runs on the main thread after doInBackground and redraws the rows only when
            // something changed and the task was not cancelled.
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
