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

public class Radio98305 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Constants

    private static boolean retainEnabled = true;

    /**
     * One checker instance is shared by every instance of this activity through the static field;
     * isParentReachable asks it whether the parent screen can be reached, passing the fixed string
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Private members

    int stationId = -1;

    /**
     * Holds the last toolbar swatch color given to onToolbarSwatchReady; it is only overwritten
     * when that callback passes a value other than -1, and it is painted onto the music controls
     * background.
     */
    private int swatchColor;

    // audio player services
    private AudioService audioService;
    /**
     * Set from the binder in cacheConnection and read both on the main thread and by CacheSyncTask
     * in the background; it stays null until the cache service connects.
     */
    private AudioCacheService audioCacheService;
    /**
     * True from onServiceConnected until a disconnect or onStop. playTrack uses it to choose
     * between refreshing the UI directly and binding again with the play intent, and onStart skips
     * binding while it is true.
     */
    private boolean serviceBound;

    // interaction between activities and services
    private int pendingSoundType = -1;
    /**
     * Together with pendingSoundType this carries a requested ringtone, notification or alarm
     * change across the asynchronous permission dialogs and the system settings screen. -1 in
     * either field means no request is waiting; the paths that finish or abandon a request reset
     * both.
     */
    private int pendingTrackIndex = -1;
    /**
     * Decides whether the playlist comes from the playlist manager service (load, expand, save) or
     * is built directly from resource arrays. It is computed in onCreate, saved in instance state,
     * and drives saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only on a fresh start that did not come from the notification. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a bound service
     * consumes it, so the first track is auto-played at most once per launch.
     */
    private boolean autoPlayPending;

    /**
     * Created when the cache service connects and cancelled and dropped in onStop, so a task does
     * not keep running after the binding it reads from is released.
     */
    private Radio98305.CacheSyncTask cacheSyncTask;
    /**
     * The running track metadata lookup, if any. It is cleared by showTrackInfo when a result
     * arrives, by cancelling the progress dialog, and in onDestroy, where it is also cancelled.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Marked volatile so a value written on one thread is seen by reads on another. isNewBadHtml
     * compares against it, and it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadPageHtml;

    // set to true once binding to the audio service has been requested
    private boolean bindRequested;

    // toolbar coloring
    private int toolbarIconColor = 0xdfffffff;
    /**
     * Starts equal to the icon color default and is recomputed in applyToolbarColors from the
     * toolbar theme, falling back to the icon color when the theme gives no accent.
     */
    private int toolbarAccentColor = 0xdfffffff;

    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; showRefreshAction and
     * hideRefreshAction leave the menu untouched while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu replays the request, and the flag is saved across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it follows playlistExpandable
     * when the playlist source is chosen and is saved in instance state.
     */
    private boolean needRefreshAction;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    ///
    // Status bar interaction

    private String currentTrackTitle;
    /**
     * Only looked up in the Stopped branch of AudioServiceReceiver; elsewhere a null value makes
     * the progress code update the time text alone. onStop sets it back to null.
     */
    private SeekBar progressBar;
    /**
     * The time view, the title view and the three buttons below are looked up lazily on first use
     * and cached, so each helper checks for null both before and after findViewById.
     */
    private TextView timeView;
    /**
     * Cleared by playTrack and onStop; refreshPlaybackUi treats a null title view as the signal to
     * fetch the now-playing text again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // -- broadcast receivers registered in onStart

    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with the local
     * broadcast manager: onStart creates and registers it, onStop unregisters it and clears the
     * field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private Radio98305.SetRingtoneReceiver ringtoneReceiver;
    private Radio98305.PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * With these flags as initialised, onCreateItemContextMenu adds only the track info and share
     * entries, and onContextItemSelected ignores ringtone, notification and alarm selections.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // Controls whether the share action is shown on the action bar
    private boolean shareVisible = true;

    /**
     * Shared by the list and by saveListPosition and restoreListPosition, which store and restore
     * the first fully visible row.
     */
    protected LinearLayoutManager playlistLayoutManager;

    protected RecyclerView playlistView;
    /**
     * The activity's own playlist. It is replaced by the manager's current playlist on load or
     * expand, and by the service's instance when onServiceConnected finds both describe the same
     * playlist, so the two then share one current index and playback state.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingLoader;

    // Status bar interaction
    private boolean blinkVisible = false;

    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog from the trackInfo
     * fields below; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The fields from here down hold the track info dialog's content and scroll offset so it can
     * be rebuilt after recreation; showTrackInfo fills them and onSaveInstanceState stores each
     * under its own key.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem; // used by pending TrackInfoTask

    ///
    // Toast

    private Toast toast = null;

    /**
     * Created with no arguments, so it posts to the looper of the thread that constructs the
     * activity, which is the main thread; showTrackInfo and the lookup failure paths use it to
     * reach views and dialogs from there.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display as recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index passed in the launching intent's "AutoPlayTrack" extra, -1 when absent. It takes
     * precedence over autoPlayPending and is reset to -1 once consumed.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Builds share text for an item. A titled item gives the title, a parenthesised list of album,
     * artist and year (each only when non-empty), then the URI if shareable; an untitled item
     * gives its URI; a null item gives an empty string. The result is always passed through the
     * listening_to format string. For example title "Song", album "Live", no artist and year
     * "1975" give "Song (Live, 1975)".
     */
    private String buildTrackDescription(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                text = item.title;

                // The opening parenthesis is added only when at least one detail exists, so a bare
                // title never gets "()".
                if (hasAlbum || hasArtist || hasYear)
                {
                    text += " (";

                    // Separators go before each later part rather than after each earlier one:
                    // with only artist "Band" and year "1970" the details become "(Band, 1970)".
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                        {
                            text += ", " + artist;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }

                    text += ")";
                }

                // A shareable URI follows the title text after a single space.
                if (item.hasShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Adopts the playback service on connection, reconciles which playlist it holds, then performs
     * any pending auto-play. onServiceDisconnected only clears the bound flag, so audioService
     * keeps its old reference.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; if that reference is empty,
            // audioService becomes null and the later steps return early.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshed before the playlist reconciliation below, so the controls show what the
            // service is doing at this moment.
            refreshPlaybackUi();

            if (audioService != null)
            {
                // A service already paused on this playlist gets the blinking time text straight
                // away, matching what AudioServiceReceiver does on a Paused broadcast.
                if (isPlaylistPlaying())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTicker != null)
                        {
                            blinkTicker.start();
                        }
                    }
                }
            }

            if (playlist == null || audioService == null)
            {
                return;
            }

            // Three outcomes: a service with no playlist or an empty one receives ours; a service
            // holding the same playlist keeps its instance, which replaces ours and the adapter's
            // so both sides share one object; a service holding a different playlist is left
            // alone.
            Playlist newPlaylist = audioService.getPlaylist();
            if (newPlaylist == null || newPlaylist.size() == 0)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3; // stream player
                audioService.setAutoPlay(false);
            }
            else if (playlist.isSamePlaylist(newPlaylist))
            {
                playlist = newPlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(newPlaylist);
                }
            }

            // Playback starts only if the service is stopped, or paused on a playlist other than
            // ours. For example, if it is paused on this same playlist, the paused track is kept
            // and the pending request is simply dropped.
            boolean startPlayback = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
            // An explicit track index from the intent wins over the generic first-track auto-play,
            // and both flags are cleared whether or not playback started, so a later reconnect
            // does not replay them.
            if (autoPlayTrackIndex >= 0)
            {
                if (startPlayback)
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                if (startPlayback)
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service and starts the CacheSyncTask when it connects. A disconnect clears
     * the bound flag and the pending loader but keeps the service reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first. Then the file named after this activity is
            // folded in and removed, as the call's name says, and the cache sync starts.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio98305_cache.dat");
            // The task reads the playlist and both services through its activity field, so that
            // field must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio98305.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    private boolean cacheBound;

    /**
     * Each tick flips the time view between visible and invisible. blinkVisible starts false, so
     * the first tick hides the text, the second shows it, and so on; the places that stop the
     * ticker set the view visible again because it can stop on either phase.
     */
    private BlinkTimer blinkTicker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeView != null)
            {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar (when one is cached) and the time text, then
     * reschedules itself one second later only while the service is playing. A position of -1 is
     * shown as "0:00". Once playback pauses or stops the chain ends by itself, and
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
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
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // soundType: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setSoundWithPermission(int soundType, int trackIndex)
    {
        // The request is stored first so the permission callbacks know which item and sound type
        // to apply; the sound type doubles as the permission request code, which
        // onRequestPermissionsResult maps back to 1 ringtone, 2 notification, 3 alarm.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Writing the sound file needs external storage write permission; without it the
        // permission is requested, possibly after a rationale dialog, and the pending fields stay
        // set until the answer arrives.
        int hasPermission = ContextCompat.checkSelfPermission(this, permission);
        if (hasPermission != PackageManager.PERMISSION_GRANTED)
        {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (showRationale)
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
                                        // Uses the field rather than the method parameter, so the
                                        // request code matches the request still pending when the
                                        // user answers.
                                        int requestId = pendingSoundType;
                                        String[] permissions = new String[] {permission};
                                        ActivityCompat.requestPermissions(Radio98305.this, permissions, requestId);
                                        break;

                                    // Declining clears the pending request, so a later grant
                                    // callback has no track to apply.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { permission }, soundType);
            }
        }
        else
        {
            // With permission already granted the sound is set immediately and the pending request
            // is cleared; any other soundType value does nothing but still clears it.
            switch (soundType)
            {
                case 1:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    ///
    // utility methods

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the playlist manager service to load the saved playlist JSON, passing the maximum
        // age allowed in milliseconds. The outcome arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, and the latter falls
        // back to expandPlaylist.
        Intent serviceIntent = new Intent(
                "com.galravik.usaclassicrockradio.Radio98305.PlaylistManager.action.LOAD",
                null,
                this,
                Radio98305_PlaylistManager.class);
        serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98305_playlist.json");
        serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Receives the result of a metadata lookup and shows it in the track info dialog. The task
     * fields are cleared first so the lookup counts as finished; the view work is posted to the
     * handler, where progress dialog 3 is removed, the trackInfo fields are filled and dialog 2 is
     * shown, whose onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
                         {
                             @Override
                             public final void run()
                             {
                                 removeDialog(3);

                                 String shoutcastInfo = "";
                                 // info is compared by reference with what TrackInfo.empty()
                                 // returns; only other objects count as real metadata and produce
                                 // the status and listener lines.
                                 if (info != null && info != TrackInfo.empty())
                                 {
                                     String newline = System.getProperty("line.separator");

                                     // With a song title, the dialog title stacks the item title,
                                     // a blank line and the song title: item "Radio" and song
                                     // "Tune" give "Radio", an empty line, then "Tune", joined
                                     // with the platform line separator.
                                     if (info.getSongTitle().length() > 0)
                                     {
                                         trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                                     }
                                     else
                                     {
                                         trackInfoTitle = item.title;
                                     }

                                     // status 0 selects the offline text and any other value the
                                     // online text; the listener counts and bitrate fill the
                                     // format arguments of the following lines.
                                     shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                             + getString(R.string.metadata_current_listeners,
                                             info.currentListeners, info.uniqueListeners) + newline
                                             + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                             + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                             + getString(R.string.metadata_bitrate, info.bitrate);
                                 }
                                 else
                                 {
                                     trackInfoTitle = item.title;
                                 }

                                 trackInfoShoutcast = shoutcastInfo;
                                 // Artist, album and year are cleared so onPrepareDialog hides
                                 // those sections; only title, stream metadata and description can
                                 // show.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 // A new result opens scrolled to the top; a saved offset only
                                 // matters when the dialog is rebuilt after recreation.
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);

                                 isNewBadHtml(item.uri);
                             }
                         }
            );
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and separately to the service's playlist,
     * which may be a different object, then persists it under "PLAYLIST_MODE", where
     * getPlaylistMode looks first. commit writes synchronously. A null or empty message skips the
     * toast, which is how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        if (audioService != null)
        {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null)
            {
                playlist.shuffleMode = mode;
            }
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode, except that the service is told through
     * setRepeatMode; the value saved under "REPEAT_MODE" is what every playlist load or expansion
     * applies.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button constant; cancelling with
     * back or an outside touch goes to the separate cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is made visible. Pause shows only when the caller says the
     * playlist is active and the service holds this playlist; in every other case play shows.
     */
    private void updatePlayPauseButtons(boolean playlistActive)
    {
        boolean active = playlistActive && isPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (active)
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
            if (active)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the value is non-null and differs from lastBadPageHtml. A null value gives false,
     * which makes onPrepareDialog show empty info instead of starting a live stream lookup. For
     * example, with lastBadPageHtml null, any non-null URI gives true.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean newBadHtml = (html != null && !html.equals(lastBadPageHtml));
        return newBadHtml;
    }

    /**
     * Used when the app may not change system settings. Keeps the pending request and, on
     * confirmation, opens the system screen for this package with request code 50;
     * onActivityResult resumes the request from there.
     */
    private void requestWriteSettingsPermission(final int soundType, int trackIndex)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI tells the settings screen which app's
                                // permission to show.
                                writeSettingsIntent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Reuses one Toast object, creating it on first use and replacing its text for each message;
     * null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTimeText(String text)
    {
        // Text is dropped silently when the layout has no time view.
        if (timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null)
        {
            timeView.setText(text);
        }
    }

    // accentColor == -1 means: take the icon color from the toolbar theme
    private void applyToolbarColors(int accentColor)
    {
        // For -1 the icon color comes from the text color of the resolved toolbar theme; if no
        // theme resolves, the previous icon color remains. Any other value is used as the icon
        // color directly.
        if (accentColor == -1)
        {
            int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                toolbarIconColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, toolbarTheme));
            }
        }
        else
        {
            toolbarIconColor = accentColor;
        }

        // The accent starts as the icon color and is replaced by the theme accent when a toolbar
        // theme resolves, with the icon color passed as the fallback.
        toolbarAccentColor = toolbarIconColor;
        int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            toolbarAccentColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, toolbarTheme), toolbarIconColor);
        }

        // The same color tints the play, pause and stop icons and colours the title and time text,
        // so the controls match the toolbar.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(toolbarIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(toolbarIconColor);
        }

        image = (ImageView) findViewById(R.id.stop);
        if (image != null)
        {
            image.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order, each showing a toast and stopping: storage must be mounted, a playlist
     * must exist, the index must name an item, the item must not be a live stream, and a ringtone
     * needs a phone-capable device. Only then is the work handed to SetRingtoneService with the
     * item, the playlist's folder and the RingtoneManager type.
     */
    private void setItemAsSound(int itemIndex, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex guards getItem, so an out-of-range index from a stale pending request
        // becomes the could-not-get-item toast.
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            String message = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed on devices without telephony; only the
        // ringtone is refused.
        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            int resId = R.string.unable_to_set_ringtone_on_wifi;
            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra(
                "com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM",
                item);
        serviceIntent.putExtra(
                "com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        serviceIntent.putExtra(
                "com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
        startService(serviceIntent);
    }

    /**
     * Records the title as well as showing it; the Stopped and now-playing handlers compare
     * against it and onSaveInstanceState stores it as "StatusText".
     */
    private void setTrackTitle(String newTitle)
    {
        currentTrackTitle = newTitle;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(newTitle);
        }
    }

    /**
     * Marks the track as current in the local playlist, then looks it up through the adapter; with
     * no adapter item or no service nothing else happens, even though the local index has already
     * moved. Otherwise the service gets this playlist and a play intent naming the index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item == null || audioService == null)
        {
            return;
        }

        // The playlist is handed over before the play intent is sent, so the index refers to this
        // playlist and not to whatever the service held before.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", trackIndex);

        startService(playIntent);

        // refreshPlaybackUi sets the title only while titleView is null, so clearing it forces the
        // new track's title to be fetched.
        titleView = null;
        // When not bound, the play intent itself is used to bind, and bindRequested stops onStart
        // from issuing a second bind.
        if (serviceBound)
        {
            refreshPlaybackUi();
        }
        else
        {
            bindRequested = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, so callers pass only the ringtone, notification or alarm
     * constants.
     */
    private String soundTypeName(int ringtoneType)
    {
        int nameResId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        String typeName = getString(nameResId);
        return typeName;
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    private boolean cachedFileExists(String fileName)
    {
        // This is false when the cache service is not bound or the name is null or empty. The
        // file is looked up in the service's cache directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Applies the playlist manager's outcomes: a loaded or expanded playlist replaces the
     * activity's and is reconciled with the playback service, a failed load falls back to
     * expanding, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galravik.usaclassicrockradio.Radio98305.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced: false when no service is bound or
                // when the service holds a playlist different from the old local one; a service
                // holding no playlist still counts as true.
                boolean isPlaying = true;
                Playlist newPlaylist;

                if (audioService == null)
                {
                    isPlaying = false;
                }
                else
                {
                    Playlist p = audioService.getPlaylist();
                    if (p != null && !p.isSamePlaylist(playlist))
                    {
                        isPlaying = false;
                    }
                }

                // Every load takes the saved repeat mode (OFF if none) and the shuffle mode from
                // getPlaylistMode(), whatever the stored playlist held.
                String repeatName = getAppPreferences().getString("REPEAT_MODE", null);
                // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
                // constant.
                Playlist.RepeatMode repeatMode = repeatName != null ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager exposes its current playlist through a static accessor; null means
                // nothing usable arrived, and the local playlist stays as it was.
                newPlaylist = Radio98305_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    AudioItem currentItem = null;

                    if (audioService != null && playlist != null)
                    {
                        Playlist playlist1 = playlist;
                        Playlist playlist2 = audioService.getPlaylist();
                        boolean updateService = true;

                        if (playlist2 != null)
                        {
                            Playlist.prepare();

                            // If the service's playlist already matches() the new one,
                            // nothing is carried over. Otherwise a matching playlist hands its
                            // position to the new one, and a non-matching one is left alone.
                            if (!playlist2.matches(playlist1))
                            {
                                if (playlist2.isSamePlaylist(playlist1))
                                {
                                    // Carrying the position over: if the service's index 4 points
                                    // at the item the service is playing, the new playlist also
                                    // gets index 4. Otherwise the playing item is searched for in
                                    // the new playlist, by item and then by URI, and an index that
                                    // is not valid is ignored.
                                    int i1 = playlist2.getCurrentIndex();
                                    int i2 = -1;

                                    if (i1 != -1 && AudioItem.areSame(playlist2.getItem(i1), audioService.getCurrentItem()))
                                    {
                                        i2 = i1;
                                    }
                                    else
                                    {
                                        currentItem = audioService.getCurrentItem();
                                        if (currentItem != null)
                                        {
                                            i2 = playlist1.indexOf(currentItem);
                                            if (i2 == -1)
                                            {
                                                i2 = playlist1.indexOfUri(currentItem.uri);
                                            }
                                        }
                                    }

                                    if (playlist1.isValidIndex(i2))
                                    {
                                        playlist1.setCurrentIndex(i2);
                                    }
                                }
                                else
                                {
                                    updateService = false;
                                }
                            }

                            // The new playlist takes over the service's playback state before
                            // being handed to the service.
                            if (updateService)
                            {
                                playlist1.playbackState = audioService.getState();
                            }
                        }

                        // A service that held no playlist also receives the new one, since
                        // updateService stays true in that case.
                        if (updateService)
                        {
                            audioService.setPlaylist(playlist1);
                            audioService.playerType = 3;
                        }
                    }

                    // Order matters here: the view update can consume a pending auto-play, the
                    // save publishes the new playlist to the manager and writes it out, and then
                    // the controls are refreshed.
                    refreshPlaylistView();
                    savePlaylist();

                    // When the service had been on this playlist, it is handed the new instance
                    // once more.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // A paused service makes the time text blink.
                    if (audioService != null)
                    {
                        if (isPlaylistPlaying())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTicker != null)
                                {
                                    blinkTicker.start();
                                }
                            }
                        }
                    }
                }

                return;
            }

            if ("com.galravik.usaclassicrockradio.Radio98305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }

            if ("com.galravik.usaclassicrockradio.Radio98305.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED, except that there is no save here (expandPlaylist
                // asked the manager to save after expanding), no playback UI refresh, and the
                // refresh spinner is hidden whether or not a playlist arrived.
                boolean isPlaying = true;
                Playlist newPlaylist;

                if (audioService == null)
                {
                    isPlaying = false;
                }
                else
                {
                    Playlist p = audioService.getPlaylist();
                    if (p != null && !p.isSamePlaylist(playlist))
                    {
                        isPlaying = false;
                    }
                }

                String repeatName = getAppPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = repeatName != null ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                newPlaylist = Radio98305_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    AudioItem currentItem = null;

                    if (audioService != null && playlist != null)
                    {
                        Playlist playlist1 = playlist;
                        Playlist playlist2 = audioService.getPlaylist();
                        boolean updateService = true;

                        if (playlist2 != null)
                        {
                            Playlist.prepare();

                            if (!playlist2.matches(playlist1))
                            {
                                if (playlist2.isSamePlaylist(playlist1))
                                {
                                    int i1 = playlist2.getCurrentIndex();
                                    int i2 = -1;

                                    if (i1 != -1 && AudioItem.areSame(playlist2.getItem(i1), audioService.getCurrentItem()))
                                    {
                                        i2 = i1;
                                    }
                                    else
                                    {
                                        currentItem = audioService.getCurrentItem();
                                        if (currentItem != null)
                                        {
                                            i2 = playlist1.indexOf(currentItem);
                                            if (i2 == -1)
                                            {
                                                i2 = playlist1.indexOfUri(currentItem.uri);
                                            }
                                        }
                                    }

                                    if (playlist1.isValidIndex(i2))
                                    {
                                        playlist1.setCurrentIndex(i2);
                                    }
                                }
                                else
                                {
                                    updateService = false;
                                }
                            }

                            if (updateService)
                            {
                                playlist1.playbackState = audioService.getState();
                            }
                        }

                        if (updateService)
                        {
                            audioService.setPlaylist(playlist1);
                            audioService.playerType = 3;
                        }
                    }

                    refreshPlaylistView();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();

                return;
            }

            // A finished save needs no UI change.
            if ("com.galravik.usaclassicrockradio.Radio98305.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }

            if ("com.galravik.usaclassicrockradio.Radio98305.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // The status extra must name a PlaylistStatus constant, or valueOf
                    // throws. Only ERROR_EXPANDING has an effect here: it stops the refresh
                    // spinner that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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

    ///
    // bound service broadcast protocol

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service currently holds this activity's playlist,
         * so broadcasts about another playlist leave these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isPlaylist = isPlaylistPlaying();

            if (!isPlaylist)
            {
                return;
            }

            if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
                intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    // Preparing shows the new now-playing text, the play button, a steady 0:00
                    // time and an empty progress bar until Playing arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // The time text stops blinking while the track is preparing, and the
                        // progress resets to 0:00.
                        if (blinkTicker != null && timeView != null)
                        {
                            blinkTicker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // refreshPlaybackUi starts the one-second progress updates again; they end by
                    // themselves once playback stops.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkTicker != null && timeView != null)
                        {
                            blinkTicker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the last position on screen and makes it blink; the progress
                    // updater ends at its next tick because the service no longer reports playing.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTicker != null)
                        {
                            blinkTicker.start();
                        }
                        break;

                    // The seek bar is looked up here if not cached, then reset to 0.
                    case Stopped:
                        if (progressBar == null)
                        {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // A stopped player shows its 0:00 time steadily. Only a pause makes it
                        // blink.
                        if (blinkTicker != null && timeView != null)
                        {
                            blinkTicker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows the no-track text, which
                        // then stays visible.
                        if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }

                // Any state change redraws the list so each row reflects the new playback state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position from the extra (0 if absent) updates the bar when one is
                // cached and the time text in either case.
                if (progressBar != null)
                {
                    int seekPos = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    int seekPos = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
                String statusText = null;

                // The one-pass do/while lets break end the decision early. Empty text gives the
                // no-track string; a stopped service with a real title showing gives an empty
                // title; anything else shows the text as sent.
                do
                {
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        statusText = getString(R.string.no_track);
                        break;
                    }

                    statusText = nowPlayingText;

                    if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Stopped)
                        {
                            if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track)))
                            {
                                statusText = "";
                                break;
                            }
                        }
                    }
                }
                while (false);

                setTrackTitle(statusText);
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action))
            {
                // A player error message replaces the title; a broadcast without a message changes
                // nothing.
                String playerErrorMessage = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
                if (playerErrorMessage != null)
                {
                    setTrackTitle(playerErrorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    ///
    // playlist/adapter methods

    private void expandPlaylist()
    {
        // Rebuilds the playlist from the four resource arrays through the playlist manager. A
        // placeholder playlist with the resource path, the current shuffle mode, repeat off and
        // this class name as id is published to the manager first; the EXPAND intent then names
        // the arrays and the JSON file to save afterwards. The result arrives as PLAYLIST_EXPANDED
        // or an ERROR broadcast, and the refresh spinner shows until then.
        Intent serviceIntent = new Intent(
                "com.galravik.usaclassicrockradio.Radio98305.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio98305_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio98305/radio_playlist_468308_504518_98305";
        expander.expandMode      = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode     = getPlaylistMode();
        expander.repeatMode      = Playlist.RepeatMode.OFF;
        expander.id              = this.getClass().getName();

        Radio98305_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio98305_track_files);
        serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio98305_track_titles);
        serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio98305_track_descriptions);
        serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio98305_track_types);

        serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98305_playlist.json");
        serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, restores
     * the saved scroll position, and then, when both a playlist and a service are present,
     * consumes any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }

        if (playlistView.getAdapter() == null)
        {
            int rowResId = R.layout.audio_list_row_radio98305;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, rowResId);
            playlistView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null)
        {
            return;
        }

        // Same decision as in onServiceConnected, with isFork meaning the service holds another
        // playlist. For example, with the service stopped and autoPlayTrackIndex 2, track 2 plays;
        // with the service playing, nothing plays and the index is still reset to -1.
        if (autoPlayTrackIndex >= 0)
        {
            boolean isFork = false;
            Playlist playlist2 = audioService.getPlaylist();

            if (!playlist.isSamePlaylist(playlist2))
            {
                isFork = true;
            }

            // Auto-play only starts when the service is stopped, or when it is paused on a
            // different playlist. If the service is playing something, that playback is not
            // interrupted. Either way the request is used up below.
            boolean startPlayback = audioService.isStopped() || (audioService.isPaused() && isFork);
            if (startPlayback)
            {
                playTrack(autoPlayTrackIndex);
            }

            autoPlayTrackIndex = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
            boolean isFork = false;
            Playlist playlist2 = audioService.getPlaylist();

            if (!playlist.isSamePlaylist(playlist2))
            {
                isFork = true;
            }

            boolean startPlayback = audioService.isStopped() || (audioService.isPaused() && isFork);
            if (startPlayback)
            {
                playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getAppPreferences()
    {
        // App-wide preferences under a fixed file name, holding the shuffle and repeat modes; the
        // list position uses getPreferences instead, which is specific to this activity.
        SharedPreferences prefs = getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // A stored "PLAYLIST_MODE" name wins; without one, the local playlist's mode, then the
        // service's, then SEQUENTIAL is used. A stored name that matches no constant makes valueOf
        // throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null)
        {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void restoreListPosition()
    {
        // Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null)
            {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        // Saves the first fully visible row, using 0 when no row is fully visible, together with
        // the playlist's playback state name and current index. Nothing is saved before the layout
        // manager exists.
        if (playlistLayoutManager != null)
        {
            // save list index so we can restore it later
            int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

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

    private boolean isPlaylistPlaying()
    {
        // True when the service holds this playlist, paused or stopped included; it does not mean
        // audio is sounding.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (Android M) there is no per-app write-settings permission, so writing
        // counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    private boolean isPhoneCapable()
    {
        // A missing TelephonyManager counts as phone capable; only a device reporting
        // PHONE_TYPE_NONE is refused.
        TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void showRefreshAction()
    {
        // Expands the refresh item's action view when the menu already exists; otherwise
        // progressWhenReady defers the request to onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        // Clears any deferred request as well, so a menu built later does not show the spinner.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void refreshPlaybackUi()
    {
        // Does nothing unless the service holds this playlist. With a track loaded it shows the
        // position (0:00 for -1) and schedules the progress updater while playing; without one it
        // shows 0:00. The buttons then follow whether the service is playing.
        if (audioService != null && isPlaylistPlaying())
        {
            if (audioService.hasTrack())
            {
                // Refresh track title
                if (titleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int curPosition = audioService.getPosition();
                if (curPosition != -1)
                {
                    String timeStr = TimeFormatter.format(curPosition);
                    setTimeText(timeStr);
                }
                else
                {
                    setTimeText("0:00");
                }

                // Setup position if playing
                if (audioService.isPlaying() && timeView != null)
                {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist()
    {
        // The SAVE intent carries only the file name; the playlist itself is handed over through
        // the manager's static current playlist, which is set before the service is started.
        Intent serviceIntent = new Intent(
                "com.galravik.usaclassicrockradio.Radio98305.PlaylistManager.action.SAVE",
                null,
                this,
                Radio98305_PlaylistManager.class);
        serviceIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio98305_playlist.json");

        Radio98305_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    ///
    // PlaylistAdapter.ItemClickListener

    @Override
    public final void onItemClick(int itemIndex)
    {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (itemIndex < 0)
        {
            return;
        }

        playTrack(itemIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    ///
    // PlaylistAdapter.ContextMenuListener

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId)
    {
        // The menu group id names the action and the item id carries the track index, which
        // onContextItemSelected decodes. Track info is offered only for an existing item.
        if (playlist == null || !playlist.isValidIndex(itemId))
        {
            return;
        }

        AudioItem item = playlist.getItem(itemId);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setItemAsSound.
        if (ringtoneAllowed && isPhoneCapable())
        {
            menu.add(1, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            menu.add(2, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(3, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Entries with item id -1 go straight to the base class.
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 6: // track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // The item is parked in pendingTrackItem because onPrepareDialog for
                        // dialog 3 reads it from there to start the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1: // ringtone
                if (ringtoneAllowed)
                {
                    // When system settings may be written, the flow goes on to the storage
                    // permission; otherwise the user is first sent to the write-settings screen
                    // and onActivityResult resumes the same request.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4: // share
                if (shareAllowed)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null)
                        {
                            String text = buildTrackDescription(item1);
                            // Falls back to the station name when the description came out empty.
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            int resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        int resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 14: // play
            case 15: // play (header)
                playTrack(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 11: // download, then play
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                    {
                        // Request codes come from IdGenerator.next(); the system returns an
                        // existing PendingIntent, with its old extras, when both the request code
                        // and the intent match, so distinct codes keep one pending play from
                        // standing in for another.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item1.title;

                        Intent playIntent = new Intent(
                                "com.galravik.usaclassicrockradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio98305_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
                        }

                        // Besides the playlist id and manager prefix, the play intent carries a
                        // pending intent that loads the saved playlist, so the service can rebuild
                        // this playlist when the play intent fires after the download.
                        Intent loadIntent = Radio98305_PlaylistManager.loadIntent(this, "Radio98305_playlist.json");
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // With the cache service bound the download is started directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true and the pending play
                            // intent starts the cache service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(item1.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent(
                                        "com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item1.uri);
                                serviceIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(serviceIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // download
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                    {
                        AudioCacheService cacheService = audioCacheService;
                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY false starts it.
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(item1.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent(
                                    "com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item1.uri);
                            serviceIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 19: // delete cached file
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null)
                    {
                        AudioCacheService cacheService = audioCacheService;
                        // The cached copy is deleted directly when bound, or through a DELETE
                        // intent that starts the cache service.
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(item1.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent(
                                    "com.galravik.usaclassicrockradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item1.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 16: // pause
                if (audioService != null && playlist != null)
                {
                    Playlist apl = audioService.getPlaylist();
                    // Pause, stop and remove act on the service only when the service holds this
                    // playlist and the chosen row is its current item; otherwise pause and stop do
                    // nothing.
                    boolean isSameTrack = (playlist.isSamePlaylist(apl) && playlist.isCurrentIndex(itemId));
                    if (isSameTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null)
                {
                    Playlist apl = audioService.getPlaylist();
                    boolean isSameTrack = (playlist.isSamePlaylist(apl) && playlist.isCurrentIndex(itemId));
                    if (isSameTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 18: // remove
                if (audioService != null && playlist != null)
                {
                    Playlist apl = audioService.getPlaylist();
                    boolean isSameTrack = (playlist.isSamePlaylist(apl) && playlist.isCurrentIndex(itemId));
                    boolean refresh = false;

                    // Removing the current item stops playback first. In both branches the cache
                    // item order is set to 0 only when the cache service is bound, and the list is
                    // redrawn only when something was done.
                    if (isSameTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemOrder(playlist.getUri(itemId), 0);
                        }
                        refresh = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemOrder(playlist.getUri(itemId), 0);
                            refresh = true;
                        }
                    }

                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling needs the bound cache service; without it the selection is consumed
                // with no effect.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null)
                    {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its checks failed and nothing was done.
        return true;
    }

    ///
    // AndromoActivity implementation

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String text = getString(R.string.Radio98305_activity_title);
        return text;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String text = "Radio";
        return text;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the string array activity_000_classes.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static checker shared by all instances.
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
        // Request code 50 comes from requestWriteSettingsPermission. If writing settings is now
        // allowed and a request is pending, it continues into the storage permission step; if not,
        // the pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingSoundType != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            }
            else
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        int viewId;

        if (view == null)
        {
            return;
        }

        viewId = view.getId();

        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);

                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service holds this playlist, previous and next go to the service. Otherwise
            // only the local current index moves and the list is redrawn; nothing starts playing.
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on
            // and is turned off.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing playlist or
            // mode as OFF.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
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
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Controls and views are set up first, then saved state and launch extras are read, then
        // the playlist source is chosen, and finally the volume stream, ad, rotation and toolbar
        // colors. The services are bound later, in onStart.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio98305_activity_title);

        ViewStub stub;

        // The controls stub is replaced by radio_controls; with the inflated id set to NO_ID, the
        // inflated root keeps the id from its own layout.
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // -- playlist UI

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the list's own size, so it is not re-measured
        // for them.
        playlistView.setHasFixedSize(true);

        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        if (stationId == -1)
        {
            stationId = StationNames.getStationId(this);
        }

        // This local starts as the restored flag and also becomes true when a lookup was pending,
        // so such a state loads the playlist with maximum age 0 below; the field keeps only the
        // restored flag.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null)
        {
            // Restore state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadPageHtml = savedInstanceState.getString("LastBad7Html");

            // A lookup that was running before recreation comes back as pendingTrackItem.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            currentTrackTitle = savedInstanceState.getString("StatusText");
            if (currentTrackTitle != null)
            {
                setTrackTitle(currentTrackTitle);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {
            // AutoPlayTrack selects a track to auto-play, -1 meaning none; fromNotification
            // launches skip auto-play entirely.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // auto-play only on a fresh start that did not come from the notification
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // setup adapter with existing or loaded playlist
        if (Radio98305_PlaylistManager.isLoading(this))
        {
            // While the manager is already loading, no second load is started. Only a fresh start
            // recomputes whether the playlist is expandable; a recreated activity keeps the
            // restored flags. A running expansion gets the refresh spinner.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio98305_track_types, R.array.Radio98305_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio98305_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio98305_track_types, R.array.Radio98305_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load the playlist; a day old at most unless track info is being shown
                long expiry = (this.showingTrackInfo || showingTrackInfo) ? 0L : 86400000L;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                loadPlaylist(expiry);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio98305/radio_playlist_468308_504518_98305";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(
                        this,
                        R.array.Radio98305_track_files,
                        R.array.Radio98305_track_titles,
                        R.array.Radio98305_track_descriptions,
                        R.array.Radio98305_track_types);
                tracksExpander.expandMode      = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode     = getPlaylistMode();
                tracksExpander.repeatMode      = Playlist.RepeatMode.OFF;
                tracksExpander.id              = this.getClass().getName();

                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        }

        // request for volume control buttons to modify music stream by default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ad layout
        LinearLayout layout
                = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into the content ad layout; onDelayedAdLoad repeats this.
        AdHelper.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors read the icon color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while a
        // lookup runs. OK and cancel on dialog 2 both clear showingTrackInfo, so a closed dialog
        // is not restored after recreation.
        switch (id) {

            case 2: // track info
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                return dialog;
            }

            case 3: // track info progress
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running lookup and forgets it
                        // along with its item; with no task, the dialog is left to the default
                        // cancel handling.
                        TrackInfoTask task = trackInfoTask;
                        if (task != null)
                        {
                            task.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Radio98305.this.removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show share on action bar if requested
        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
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
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the ad into the same layout after the base class handles the delayed load.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    public void onDestroy()
    {
        // A lookup still running is cancelled and forgotten, and the service reference is dropped,
        // before the base class finishes destruction.
        TrackInfoTask task = trackInfoTask;
        if (task != null)
        {
            task.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // result false lets the base class handle the item too; the shuffle items set false, so
        // they also reach the base class after the mode is applied.
        boolean result = false;

        switch (item.getItemId()) {

            case R.id.repeat_mode_off:
                // Repeat items act only when a playlist exists and otherwise report unhandled.
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode mode1 = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode1, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode2 = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode2, null);
                result = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.share:
                String text = "";
                do
                {
                    // Share text: with a loaded track it is the listening_to text for the
                    // now-playing title, unless that is the no-track string, plus a shareable URI;
                    // otherwise the current playlist item's description; when that is empty, the
                    // station name. For example, a loaded track with no title and a shareable URI
                    // shares just the URI.
                    if (audioService != null && audioService.hasTrack())
                    {
                        String audioTitle = audioService.getNowPlayingText();
                        if (audioTitle != null && audioTitle.length() > 0)
                        {
                            if (!audioTitle.equals(getString(R.string.no_track)))
                            {
                                text = getString(R.string.listening_to, audioTitle);
                            }
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasShareableUri())
                        {
                            if (text.length() > 0)
                            {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        text = buildTrackDescription(playlist.getCurrentItem());
                    }

                    if (text.length() == 0)
                    {
                        text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                    }
                }
                while (false);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can scroll
                // back to it.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the list position each time the screen leaves the foreground, so
        // restoreListPosition finds it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // track info
            {
                // Dialog 2 is filled only while showingTrackInfo is true and its view exists; each
                // section below is shown with its heading and divider only when its text is
                // non-empty.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                // Title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A null or empty title shows the track_has_no_title text instead.
                    String titleStr = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleText.setText(titleStr);
                }

                // Artist

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView detail = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (detail != null)
                    {
                        detail.setText(trackInfoArtist);
                        detail.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (detail != null)
                    {
                        detail.setVisibility(View.GONE);
                    }
                }

                // Album

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                detail = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (detail != null)
                    {
                        detail.setText(trackInfoAlbum);
                        detail.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (detail != null)
                    {
                        detail.setVisibility(View.GONE);
                    }
                }

                // Year

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                detail = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (detail != null)
                    {
                        detail.setText(trackInfoYear);
                        detail.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (detail != null)
                    {
                        detail.setVisibility(View.GONE);
                    }
                }

                // Metadata

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                detail = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (detail != null)
                    {
                        detail.setText(trackInfoShoutcast);
                        detail.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (detail != null)
                    {
                        detail.setVisibility(View.GONE);
                    }
                }

                // Description

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                detail = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (detail != null)
                    {
                        detail.setText(trackInfoDescription);
                        detail.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the description has been laid out
                        // and the scroll view has its content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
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
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (detail != null)
                    {
                        detail.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case 3: // track info progress
            {
                // Starts the lookup for pendingTrackItem. Live streams use StreamInfoTask2 unless
                // isNewBadHtml rejects the URI, in which case empty info is shown at once; asset
                // items read the file from the app's assets with AssetInfoTask; anything else uses
                // StreamInfoTask. Each path that starts a task returns immediately.
                final AudioItem showItem = pendingTrackItem;
                if (showItem != null)
                {
                    if (showItem.type.isLiveStream())
                    {
                        if (isNewBadHtml(showItem.uri))
                        {
                            pendingTrackItem = showItem;

                            StreamInfoTask2.AudioFocusListener streamListener = new Radio98305$15(this, showItem);

                            StreamInfoTask2 task = new StreamInfoTask2(streamListener);
                            trackInfoTask = task;
                            task.execute(showItem.uri);

                            // Asynchronous execution successfully started
                            return;
                        }
                        else
                        {
                            showTrackInfo(showItem, TrackInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = showItem;

                        MetadataCallback listener = new Radio98305$16(this, showItem);

                        if (showItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try
                            {
                                String assetFile = showItem.uri;
                                // An asset path is prefixed with the playlist folder when one is
                                // set: folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder))
                                {
                                    assetFile = folder + "/" + assetFile;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetFile);
                                task.execute(afd);

                                // Asynchronous execution successfully started
                                return;
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }

                            // Could not start file read operation
                            trackInfoTask = null;
                            // Both fields are cleared so the failed lookup counts as finished
                            // before the handler posts the follow-up for this item.
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Radio98305$17(this, showItem));
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(showItem.uri);

                            // Asynchronous execution successfully started
                            return;
                        }
                    }
                }
                else
                {
                    // No item to show information for
                    if (handler != null)
                    {
                        // With no item there is nothing to fetch. The progress dialog is removed
                        // on a later turn of the main loop, not from inside its own prepare call, and
                        // an error toast is shown.
                        handler.post(new Radio98305$18(this));
                    }
                }

                break;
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
        // The request code is the sound type set by setSoundWithPermission: 1 ringtone, 2
        // notification, 3 alarm. The pending track index is applied only when the first result is
        // granted, and the pending request is cleared afterwards in every case, including codes
        // handled by the base class.
        int ringtoneType = 0;

        switch (requestCode)
        {
            case 1:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, ringtoneType);
                }
                break;

            case 2:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, ringtoneType);
                }
                break;

            case 3:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, ringtoneType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed when the activity returns: a manager status of
        // EXPANDED rebuilds it, SAVED reloads it with a one-day maximum age, and other statuses
        // leave it alone.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Radio98305_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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
        // Flags that the instance is being retained across a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // A running lookup's item is saved so onCreate can restore pendingTrackItem.
        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadPageHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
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

        savedInstanceState.putString("StatusText", currentTrackTitle);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is read again each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio player service
        if (!serviceBound && !bindRequested)
        {
            // bindRequested blocks a second bind while the first is in flight, since serviceBound
            // only turns true when the connection arrives.
            bindRequested = true;
            Intent intent = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // cacheBound is set from bindService's return value at once, before the connection
            // arrives, so it also blocks repeated binds; cacheConnection sets it true again on
            // connect.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Wire up broadcasts for audio player service
        if (audioServiceReceiver == null)
        {
            // All three receivers are registered with the local broadcast manager, so only
            // broadcasts sent within this app's process reach them.
            IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Wire up broadcasts for SetRingtoneService
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.Radio98305.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98305.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio98305.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update UI
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is already saving,
        // cancels the cache sync, unbinds both services, unregisters the receivers, forgets cached
        // views and hides the spinner.
        super.onStop();

        // Save playlist ... unless playlist is saving.
        if (playlistExpandable && !Radio98305_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Cancel pending cache task
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from audio player service
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            // bindRequested is reset together with serviceBound so the next onStart binds again.
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Disconnect broadcasts for audio player service
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Disconnect broadcasts for SetRingtoneService
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear status bar interaction
        titleView = null;
        // The views are looked up again after the next start; a null titleView also makes
        // refreshPlaybackUi fetch the title again.
        progressBar = null;

        hideRefreshAction();
    }

    ///
    // Interaction with custom toolbar view

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarAccentColor)
    {
        // -1 means no swatch color and leaves the controls background unchanged; the accent color
        // is applied either way, and -1 there makes it come from the theme.
        if (toolbarSwatchColor != -1)
        {
            swatchColor = toolbarSwatchColor;
            LinearLayout controlBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBackground != null)
            {
                controlBackground.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(toolbarAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView()
    {
        // Inflates audio_main as the content view.
        setContentView(R.layout.audio_main);
    }

    // Brings the cache state of the playlist items in line with the player and the files on storage
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; the task reads the playlist and both services
         * through it.
         */
        Radio98305 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Needs both a playlist and the cache service; otherwise it reports no change.
            if (playlist != null && activity.audioCacheService != null)
            {
                boolean cacheUsable = NetworkState.isCacheEnabled();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // Outside an active playlist the current item is AudioItem.empty(), and each
                    // entry is compared against that instead of the service's item.
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null)
                        {
                            String url = entry.uri;
                            boolean isCurrent = entry.isSameAs(currentItem);

                            // Rules for a known cache entry: a kept entry whose file is missing,
                            // or whose cache is disabled, loses its keep flag; a downloaded entry
                            // not yet kept becomes kept if its file exists and is reset to NONE
                            // otherwise.
                            if (activity.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.keep)
                                {
                                    if (!(cacheUsable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemKeep(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheUsable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemKeep(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // state comes from the cacheItem read before the updates above.
                                // Queued entries start downloading when downloads are allowed and
                                // the item is downloadable and not a live stream; an entry marked
                                // PLAYING or STREAMING that is not the active current item is set
                                // to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (entry.isDownloadable() && !entry.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(entry.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets a state mirroring the player:
                            // STREAMING or PLAYING while playing, PAUSED when paused; in any other
                            // player state the entry is skipped by continue.
                            if (isActive && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service only the keep and downloaded reconciliation
                    // runs; play states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null)
                        {
                            String url = entry.uri;
                            if (activity.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.keep)
                                {
                                    if (cacheUsable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        // A kept entry whose file is still usable needs no change
                                        // and does not count as one.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemKeep(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheUsable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemKeep(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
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
            // Redraws only when the task was not cancelled, it reported a change, and the list
            // view exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
