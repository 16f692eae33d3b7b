/*
 * Runs every station activity named in the manifest through the same user-level checks, with one
 * parameterised instance per RadioN. setUp opens the station from the home screen through
 * AppRunner and records the answers of the station's playlist manager. It then waits until the
 * list shows two rows and AudioService is playing. Tests press menu items and buttons and tap or
 * long-press rows laid out at a fixed size, then assert on the service, the screen's texts,
 * started intents and dialogs. Each station's server is reached on port n - 80000 at /stream and
 * /stream2, and the station, controller and service fields are replaced when a test relaunches or
 * recreates the activity.
 */
package com.galravik.usaclassicrockradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The jobs of every station in the build (each activity RadioN of the manifest), run from the home
 * screen as a user would, against the station's stand-in server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {
    private final int n;
    /**
     * Port is n - 80000, so Radio97140 is reached at 17140; stream is row 0's URI and stream2 row
     * 1's.
     */
    private final String stream;
    private final String stream2;
    private String title;
    /**
     * Action prefix of this station's manager; the receiver keeps only what follows it.
     */
    private final String managerBroadcast;
    private final List<String> managerAnswers = new ArrayList<>();
    private AppRunner runner;
    private ActivityController<AndromoActivity> controller;
    private AndromoActivity station;
    private AudioService service;

    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
    public static Collection<Object[]> stations() throws Exception {
        // Strips XML comments first, so commented-out activities do not become test cases; (?s)
        // lets the dot cross line ends.
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8)
                .replaceAll("(?s)<!--.*?-->", "");
        List<Object[]> stations = new ArrayList<>();
        // Matches only the exact form android:name=".RadioN" right after <activity; the digits
        // become the parameter, so Radio97140 gives "97140".
        Matcher m = Pattern.compile("<activity android:name=\"\\.Radio(\\d+)\"").matcher(manifest);
        while (m.find()) {
            stations.add(new Object[] {m.group(1)});
        }
        return stations;
    }

    public StationTest(String number) {
        this.n = Integer.parseInt(number);
        this.stream = "http://127.0.0.1:" + (n - 80000) + "/stream";
        this.stream2 = stream + "2";
        this.managerBroadcast = "com.galravik.usaclassicrockradio.Radio" + n + ".PlaylistManager.broadcast.";
    }

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner().withStation(n);
        IntentFilter filter = new IntentFilter();
        for (String answer : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(managerBroadcast + answer);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(runner.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managerAnswers.add(intent.getAction().substring(managerBroadcast.length()));
            }
        }, filter);
        // The title is the activity's label from the manifest, which openFromHome uses to find the
        // station on the home screen.
        title = runner.app.getPackageManager().getActivityInfo(new ComponentName(runner.app, "com.galravik.usaclassicrockradio.Radio" + n), 0)
                .loadLabel(runner.app.getPackageManager()).toString();
        controller = runner.openFromHome(runner.home(), title);
        station = controller.get();
        service = runner.service(AudioService.class);
        // Setup ends only once both rows show and playback has begun, so every test starts from a
        // playing station.
        runner.runUntil("playback of the expanded playlist", () -> rowCount() == 2 && service.isPlaying());
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    private int rowCount() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter();
        // 0 while no adapter is set, before the playlist has arrived.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    private String screen() {
        return AppRunner.texts(station.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private Class<AndromoActivity> stationClass() {
        return (Class<AndromoActivity>) station.getClass();
    }

    private RecyclerView laidOutRows() {
        RecyclerView recycler = (RecyclerView) station.findViewById(R.id.recycler);
        // Measures and lays out at 720x1280 so the RecyclerView creates child views for its rows;
        // before layout it has no children to click.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 1280);
        return recycler;
    }

    private void tapRow(int row) {
        // The row number is a child index, which equals the adapter position only while the list
        // is unscrolled.
        laidOutRows().getChildAt(row).performClick();
    }

    /**
     * Long-presses a row and picks the context menu entry with that title.
     */
    private void chooseFromRow(int row, String title) {
        // Lets the row's view fill the menu as a long press would, then passes the match to the
        // activity's own handler.
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        laidOutRows().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                station.onContextItemSelected(item);
                return;
            }
        }
        // An absent entry fails the test instead of doing nothing.
        throw new AssertionError("no context menu entry " + title);
    }

    @Test
    public void homeOpensTheStationAndUpReturnsHome() {
        assertTrue(screen().contains(title));
        // android.R.id.home is the action bar's up button.
        shadowOf(station).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(station).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void playlistIsSavedReloadedOnReturnAndExpandedAgainOnRefresh() throws Exception {
        runner.runUntil("the saved playlist", () -> managerAnswers.contains("PLAYLIST_SAVED"));
        // On the first run there is no saved file, so the manager answers NOT_LOADED, then expands
        // and saves.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerAnswers);
        assertTrue(station.getFileStreamPath("Radio" + n + "_playlist.json").exists());
        managerAnswers.clear();
        // Stops and restarts the activity; on its return the manager loads the saved file instead
        // of expanding.
        controller.stop().restart();
        runner.runUntil("the reloaded playlist", () -> managerAnswers.contains("PLAYLIST_LOADED"));
        managerAnswers.clear();
        // Holds the old playlist so the wait below can tell by identity that a new one reached the
        // service.
        Playlist before = service.getPlaylist();
        shadowOf(station).clickMenuItem(R.id.refresh);
        runner.runUntil("the expanded playlist in the service", () -> managerAnswers.contains("PLAYLIST_EXPANDED") && service.getPlaylist() != before);
        assertEquals(2, rowCount());
    }

    @Test
    public void controlsFollowTheServiceAndTheNotificationReopensTheStation() throws Exception {
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
        station.findViewById(R.id.pause).performClick();
        runner.runUntil("pause", service::isPaused);
        runner.runUntil("the play button", () -> station.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        // While paused, the current time blinks; the wait catches it in its invisible phase.
        runner.runUntil("the time blinking", () -> station.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE);
        station.findViewById(R.id.play).performClick();
        runner.runUntil("play again", service::isPlaying);
        runner.runUntil("the time shown", () -> station.findViewById(R.id.time_current).getVisibility() == View.VISIBLE);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's content intent targets this station's class and carries
        // fromNotification.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(station.getClass().getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        station.findViewById(R.id.stop).performClick();
        runner.runUntil("stop", service::isStopped);
        controller.pause().stop().destroy();
        // Relaunches the station with exactly the notification's intent.
        station = Robolectric.buildActivity(stationClass(), reopen).setup().get();
        runner.runUntil("the playlist", () -> rowCount() == 2);
        // Leaves time for any autostart to happen before the check.
        runner.runFor(300);
        assertTrue("a station opened from the notification does not start playing", service.isStopped());
        tapRow(1);
        runner.runUntil("a tapped row playing", service::isPlaying);
        // Row 1 plays the second URI.
        assertEquals(stream2, service.getCurrentItem().uri);
    }

    @Test
    public void optionsSetRepeatAndShuffleOnServiceAndPlaylist() throws Exception {
        shadowOf(station).clickMenuItem(R.id.repeat_mode_all);
        // Repeat is read from the service's playlist, shuffle from the service itself.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        shadowOf(station).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        shadowOf(station).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        shadowOf(station).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        shadowOf(station).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        shadowOf(station).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        shadowOf(station).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(station).clickMenuItem(R.id.shuffle_mode_on);
        // Changing modes leads to a save, which is awaited before the restart so the reload reads
        // the new modes.
        runner.runUntil("the saved playlist", () -> managerAnswers.contains("PLAYLIST_SAVED"));
        managerAnswers.clear();
        controller.stop().restart();
        runner.runUntil("the reloaded playlist", () -> managerAnswers.contains("PLAYLIST_LOADED"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void shareFromMenuAndRowSendsTheListeningText() throws Exception {
        // The first track title, found through the generated field R.array.RadioN_track_titles
        // because the resource id differs per station.
        String trackTitle = station.getResources().getStringArray(R.array.class.getField("Radio" + n + "_track_titles").getInt(null))[0];
        shadowOf(station).clickMenuItem(R.id.share);
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to", a title and a URI; the menu shares row 0.
        assertEquals("Listening to " + trackTitle + " " + stream, share.getStringExtra(Intent.EXTRA_TEXT));
        chooseFromRow(1, "Share");
        share = shadowOf(station).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        // The row share also uses the first title, but with row 1's own URI.
        assertEquals("Listening to " + trackTitle + " " + stream2, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStatusPageAndSurvivesRotation() throws Exception {
        // Three listeners tune in and one leaves: two now, from one address, and three at the peak.
        List<Socket> listeners = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each raw socket sends a minimal HTTP/1.0 GET for /stream and reads one byte, so the
            // server has taken it as a listener before the next one connects.
            Socket listener = new Socket("127.0.0.1", n - 80000);
            listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            listener.getInputStream().read();
            listeners.add(listener);
        }
        listeners.remove(0).close();
        URL page = new URL("http://127.0.0.1:" + (n - 80000) + "/7.html");
        // Polls the status page for up to 10 seconds until its body begins with the count 2.
        for (long end = System.currentTimeMillis() + 10000; !new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8).contains("<body>2,"); ) {
            assertTrue("the status page never counted the listener who left", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        chooseFromRow(1, "Track info");
        // Waits for the bitrate line, so the dialog has been filled from the status page.
        runner.runUntil("the track info dialog", () -> trackInfoText().contains("Bitrate: 128 kbps"));
        for (Socket listener : listeners) {
            listener.close();
        }
        String info = trackInfoText();
        assertTrue(info, info.contains("Stream is online"));
        assertTrue(info, info.contains("Tone "));
        // 2 current listeners from one address and a peak of 3 from the three connections; 32 and
        // 128 come from the station's server.
        assertTrue(info, info.contains("Listeners: 2 (1 unique)\nPeak listeners: 3\nMaximum listeners: 32\nBitrate: 128 kbps"));
        // Recreating the activity stands for a rotation.
        controller.recreate();
        station = controller.get();
        // Android shows a managed dialog again after recreation; Robolectric's showDialog does not
        // keep managed dialogs, so the test shows it as the framework would.
        station.showDialog(2);
        // The shown text must match the text from before recreation.
        assertEquals(info, trackInfoText());
    }

    @Test
    public void trackInfoOfAnUnreachableStationStillEndsInTheDialog() throws Exception {
        // Stops the station's server first, so the status page cannot be reached.
        runner.stop();
        chooseFromRow(0, "Track info");
        runner.runUntil("the track info dialog", () -> trackInfoText().length() > 0);
        // Some text still shows, without the Bitrate line that a fetched status page supplies.
        assertTrue(trackInfoText(), !trackInfoText().contains("Bitrate"));
    }

    @Test
    public void aStreamWhoseStatusPageIsBadIsNotFetchedAgain() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        // A second server on a free port whose status page always answers 404 and counts each
        // request.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        page.start();
        try {
            ((PlaylistAdapter) laidOutRows().getAdapter()).getItem(0).uri = "http://127.0.0.1:" + page.getAddress().getPort() + "/live";
            chooseFromRow(0, "Track info");
            runner.runUntil("the track info dialog", () -> trackInfoText().length() > 0);
            // Cancels the first dialog so the second request opens a new one.
            ShadowDialog.getLatestDialog().cancel();
            chooseFromRow(0, "Track info");
            runner.runUntil("the track info dialog again", () -> trackInfoText().length() > 0);
            // One fetch for two requests: a stream whose status page failed is not asked again.
            assertEquals(1, fetches.get());
        } finally {
            page.stop(0);
        }
    }

    private String trackInfoText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" unless the latest dialog is showing and has a title_text view, so waits keep
        // polling until the track-info dialog is up.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                ? AppRunner.texts(dialog.getWindow().getDecorView()) : "";
    }
}
