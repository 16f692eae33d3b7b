/*
 * Drives AudioService by calling its onStartCommand directly with play, pause, next, previous and
 * stop intents, and records the state and error broadcasts it sends through LocalBroadcastManager.
 * setUp gets the service from AppRunner and makes every shadow media player report a track of 2000
 * ms. It then registers one receiver that files each broadcast's extra into either the states list
 * or the errors list, and tests compare these lists against exact expected sequences. playlist()
 * builds playlists of file-type items, and command() wraps an action and an optional track index
 * into an intent. Tests wait through AppRunner's runUntil and runFor, so each assertion sees only
 * what has run by then.
 */
package com.galravik.usaclassicrockradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * How AudioService moves between its states: commands, the end of a track under each repeat mode,
 * a player error, and a play that waits for its playlist to load.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's broadcast actions and its intent extras; the receiver and
     * command() build every key from it.
     */
    private static final String PREFIX = "com.galravik.usaclassicrockradio.";
    private AppRunner runner;
    private AudioService service;
    /**
     * Every STATE extra in arrival order; one test compares the list whole, so a single extra or
     * missing broadcast fails it.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * ERROR_MESSAGE extras, kept apart from states so a failure can be checked by its text alone.
     */
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        // Two-second tracks, so that they end.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 100));
        service = runner.service(AudioService.class);
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        // An intent matches a filter only if all its categories appear in it, so this admits
        // broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(runner.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions reach this one receiver; the action's suffix decides which list
                // gets the extra.
                if (intent.getAction().endsWith("ERROR")) {
                    errors.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
                } else {
                    states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
                }
            }
        }, filter);
    }

    /**
     * The same array fills the first three arguments of expand, so each item's text fields equal
     * its URI, and every item's type is "file"; the expander's id is the Radio97140 class name.
     */
    private Playlist playlist(String... uris) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio97140.class.getName(), "tracks");
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "file");
        return expander.expand(uris, uris, uris, types).build();
    }

    /**
     * A negative index leaves TRACK_INDEX out, for actions that take none; the call goes straight
     * to the service object with flags 0 and start id 1, not through the framework.
     */
    private void command(String action, int index) {
        Intent intent = new Intent(action, null, runner.app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
    }

    @Test
    public void commandsMoveThroughTheStates() throws Exception {
        service.setPlaylist(playlist("http://a/1", "http://a/2"));
        command(service.getPlayAction(), 1);
        command(service.getPauseAction(), -1);
        // The pause arrived while track 2 was still preparing, so the test waits until preparation
        // ends and the service settles in Paused.
        runner.runUntil("paused once prepared", service::isPaused);
        // Extra time in which a late start after preparation would show up.
        runner.runFor(50);
        assertTrue("a pause while preparing holds", service.isPaused());
        assertEquals("http://a/2", service.getCurrentItem().uri);
        command(service.getPlayAction(), 1);
        assertTrue("a paused track resumes at once", service.isPlaying());
        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaylist().playbackState);
        command(service.getPlayAction(), 1);
        assertTrue("a paused track resumes at once", service.isPlaying());
        command(service.getNextAction(), -1);
        runner.runUntil("next", service::isPlaying);
        assertEquals("manual next wraps around", "http://a/1", service.getCurrentItem().uri);
        command(service.getPreviousAction(), -1);
        runner.runUntil("previous", service::isPlaying);
        assertEquals("http://a/2", service.getCurrentItem().uri);
        command(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        // Lets any late broadcast arrive before the full list is compared.
        runner.runFor(50);
        // Trace: play(1) gives Preparing, the held pause gives Paused, each resume gives Playing
        // at once and each pause gives Paused, next and previous each pass through Preparing to
        // Playing, and stop ends in Stopped.
        assertEquals(List.of("Preparing", "Paused", "Playing", "Paused", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Stopped"), states);
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
        Playlist tracks = playlist("http://a/1", "http://a/2");
        service.setPlaylist(tracks);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 0);
        runner.runUntil("playing", service::isPlaying);
        // Runs the main looper 2.5 s, past the 2000 ms track length, so the shadow player reaches
        // the end of the track.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500));
        runner.runUntil("the same track again", service::isPlaying);
        // ONE_TRACK restarts index 0 instead of moving on.
        assertEquals(0, tracks.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starting at index 1, the last of two, makes the end of the track exercise the wrap back
        // to 0.
        command(service.getPlayAction(), 1);
        runner.runUntil("the last track", () -> service.isPlaying() && tracks.getCurrentIndex() == 1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500));
        runner.runUntil("back to the first", () -> service.isPlaying() && tracks.getCurrentIndex() == 0);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(service.getPlayAction(), 1);
        runner.runUntil("the last track", () -> service.isPlaying() && tracks.getCurrentIndex() == 1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500));
        // With repeat OFF, the end of the last track stops the service; the manual next in the
        // first test wraps around instead.
        runner.runUntil("the end", service::isStopped);
    }

    @Test
    public void aPlayerErrorStopsAndIsReported() throws Exception {
        // The shadow player throws this IOException when that URI is set as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://a/broken"), new java.io.IOException("cannot open"));
        service.setPlaylist(playlist("http://a/broken"));
        command(service.getPlayAction(), 0);
        runner.runFor(50);
        assertTrue(service.isStopped());
        // The exception's message reaches the ERROR broadcast unchanged, and it is the only error
        // sent.
        assertEquals(List.of("cannot open"), errors);
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsManagerToLoadIt() throws Exception {
        Playlist other = playlist("http://a/1");
        // Gives the held playlist an id different from saved's, so the play below names a playlist
        // the service does not hold.
        other.id = "other";
        service.setPlaylist(other);
        Playlist saved = playlist("http://b/1", "http://b/2");
        // Writes saved to the file that the load intent names, so the manager can find it there.
        new Playlist.PlaylistLoader(saved).save(runner.app, "Radio97140_playlist.json");
        Intent load = Radio97140_PlaylistManager.createLoadIntent(runner.app, "Radio97140_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, runner.app, AudioService.class);
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", saved.id);
        // Hands the service a way to have the station's manager load the file; the playlist id
        // above tells the service which playlist the play is meant for.
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(runner.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // Right after the command nothing is loaded to play, so the play has to wait for the load.
        assertFalse(service.hasTrack());
        runner.runUntil("the loaded playlist playing", service::isPlaying);
        assertEquals("http://b/2", service.getCurrentItem().uri);
    }
}
