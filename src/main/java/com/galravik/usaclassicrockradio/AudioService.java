/*
 * Keeps one playlist and one MediaPlayer, plus a static instance that lets onPlaylistLoaded reach
 * the live service. A PLAY intent either plays an index at once or, when it names an unheld
 * playlist and carries a load PendingIntent, sends that intent and parks the index until
 * onPlaylistLoaded delivers a matching playlist. play prepares a new player asynchronously, and
 * the player callbacks then drive setState. setState mirrors the state into the playlist,
 * broadcasts it, runs the once-a-second position broadcasts and enters or leaves the foreground.
 */
package com.galravik.usaclassicrockradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays a station's playlist with MediaPlayer. Stations bind to it, hand it their playlist and send
 * it play, pause, stop, next and previous; it tells them its state, position, now-playing text and
 * errors by local broadcasts, and shows a now-playing notification that reopens the station.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.galravik.usaclassicrockradio.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /**
     * Main-looper handler, static so that onPlaylistLoaded can post to it without holding a
     * service reference.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this service, so
     * destroying an older instance does not clear a newer one.
     */
    private static AudioService instance;

    /**
     * Which kind of player the station asked for; only recorded.
     */
    public int playerType;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean autoPlay;
    /**
     * A pause that came while the track was still preparing; it holds once the track is prepared.
     */
    private boolean pauseWhenPrepared;
    private String nowPlayingText = "";
    /**
     * A PLAY for a playlist that this service does not hold waits here for its manager to load it.
     */
    private String pendingPlaylistId;
    /**
     * -1 means no index; play returns early when the index is not valid, so a pending -1 plays
     * nothing.
     */
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcaster;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself only while playing, so the chain ends by itself in any other state;
            // setState removes it and posts it again so only one chain runs.
            if (state == PlaybackState.Playing) {
                Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
                intent.putExtra(PREFIX + "extra.SEEK_POSITION", getPosition());
                broadcast(intent);
                mainHandler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without a TRACK_INDEX extra, the playlist's current index is played, or -1 when no
            // playlist is held.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The request is deferred only when it names a playlist, carries a way to load it, and
            // the held playlist has another id; otherwise it plays on the held playlist.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    // The title shows as now-playing text straight away, before the playlist has
                    // loaded.
                    setNowPlayingText(title);
                }
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so a later onPlaylistLoaded for that
                    // id plays nothing.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL advance reports whether a next item exists; when it does not, nothing
            // changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // previous moves the current index; play then opens that item, or resumes it when
                // it is the paused one.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // The service is not restarted on its own if its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Without this the position runnable would keep reposting on the shared main handler after
        // destruction.
        mainHandler.removeCallbacks(positionUpdater);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * The manager has loaded a playlist: a PLAY that waited for it now plays.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread so it runs in order with the other state changes, whatever
        // thread the manager calls from; instance is read when the runnable runs, not when it is
        // posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A playlist with any other id is ignored; only a match clears the wait and plays
                // the parked index.
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * The manager has expanded a playlist. Nothing waits on an expansion here: the station hands
     * the expanded playlist over itself.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the station's playlist. With auto-play on, a stopped service starts its current item.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null) {
            // The new playlist takes the service's current state at once, instead of whatever
            // state it held before.
            playlist.playbackState = state;
            // Example: with auto-play on and the service stopped, a playlist whose current index
            // is 2 starts item 2 at once; a playing or paused service keeps its track.
            if (autoPlay && state == PlaybackState.Stopped && playlist.getCurrentIndex() != -1) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a live stream plays.
     */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
    }

    /**
     * True while a track is loaded: preparing, playing or paused.
     */
    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Milliseconds into the current track, or -1 when none plays.
     */
    public int getPosition() {
        // Preparing and Stopped give -1, since the player has no position worth reporting then.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Plays the playlist's item at index. A paused item asked for again resumes.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Resuming needs a paused player and an item with the same uri; every other case builds a
        // fresh player and starts the track from the beginning.
        if (state == PlaybackState.Paused && player != null && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // Releasing also clears any deferred pause, so it cannot carry over to the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // The title, or the uri when there is no title, becomes the now-playing text.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset names are relative to the playlist's folder when it has one: folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once setDataSource returns; the player keeps its own
                // reference to the data.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // The state becomes Preparing before prepareAsync, so a PAUSE that arrives meanwhile
            // is recorded through pauseWhenPrepared.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while opening the source releases the player, sets Stopped and
            // broadcasts ERROR with the message.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void pause() {
        // Only a playing track pauses at once; during Preparing the pause is deferred, and in the
        // other states it does nothing.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    /**
     * Stops and drops the player; the next play starts the track from its beginning.
     */
    public void stopPlayback() {
        releasePlayer();
        // Stopped is broadcast only on a real change, so a repeated stop sends nothing.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A deferred pause leaves the prepared player unstarted in Paused, so a later PLAY of the
        // same item resumes it with start.
        if (mp == player && pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlaybackState.Paused);
        } else if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // When AUTOMATIC advance reports a next item, the old player and current item are
            // cleared and that item opens fresh; otherwise playback stops.
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
                releasePlayer();
                currentItem = null;
                play(playlist.getCurrentIndex());
            } else {
                stopPlayback();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail("MediaPlayer error " + what + " (" + extra + ")");
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void releasePlayer() {
        // Cleared with every release, so a pause deferred for a dropped track never applies to the
        // next one.
        pauseWhenPrepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        // Removed first, so at most one position chain runs even when Playing is set twice in a
        // row.
        mainHandler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            mainHandler.post(positionUpdater);
        }
        if (newState == PlaybackState.Stopped) {
            // Stopped leaves the foreground and removes the notification; every other state enters
            // the foreground again with a rebuilt notification, which refreshes its icon and
            // title.
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * Shows what plays; a tap reopens the station that owns the playlist.
     */
    private Notification buildNotification() {
        // A paused track shows the pause icon and can be swiped away; preparing and playing are
        // ongoing.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(state != PlaybackState.Paused)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            // playlist.id is used as the class name of the activity to reopen; SINGLE_TOP with
            // CLEAR_TOP reuses that station if it is already in the task, and fromNotification
            // marks the launch.
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent whose extras
            // each new notification replaces; FLAG_IMMUTABLE is added from API 23, where it
            // exists.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
            builder.setContentText(getApplicationInfo().loadLabel(getPackageManager()));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, the same as the cache services' replies.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
