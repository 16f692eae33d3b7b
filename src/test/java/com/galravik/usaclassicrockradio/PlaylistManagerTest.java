/*
 * Sends LOAD and EXPAND intents straight to Radio97140_PlaylistManager's onStartCommand and checks
 * the broadcast it answers with, caught by a receiver registered in setUp. expand() installs a
 * shell playlist for the station, then asks for it to be expanded from the station's resource
 * arrays and saved. serveStation puts a local HTTP server on port 17140 that answers the station's
 * .pls path, so the expansion fetches a body the test controls. load() reads the saved JSON file
 * back under a maximum age. All tests share one file name, and tearDown stops any server so the
 * next test can bind the port.
 */
package com.galravik.usaclassicrockradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules a station's playlist manager keeps: how old a saved playlist may be, what a missing or
 * broken file reports, and how an expansion fails.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcast actions are scoped to the station (Radio97140), while the extra keys below are
     * not.
     */
    private static final String PREFIX = "com.galravik.usaclassicrockradio.Radio97140.PlaylistManager.";
    private static final String EXTRA = "com.galravik.usaclassicrockradio.PlaylistManager.extra.";
    private AppRunner runner;
    /**
     * Every answer in arrival order; send() reads the newest one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(runner.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Sends the intent to the manager and returns its last answer (after an expansion that saves,
     * the answer to the save).
     */
    private Intent send(Intent intent) throws Exception {
        // Counts the answers before sending, so only broadcasts that come after the send can end
        // the wait.
        int before = broadcasts.size();
        runner.service(Radio97140_PlaylistManager.class).onStartCommand(intent, 0, 1);
        // The wait skips PLAYLIST_EXPANDED as an end point; stopping there would return before the
        // save's answer has arrived.
        runner.runUntil("the manager's answer", () -> broadcasts.size() > before
                && !broadcasts.get(broadcasts.size() - 1).getAction().endsWith("PLAYLIST_EXPANDED"));
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent load(long maxAgeMillis) throws Exception {
        Intent load = new Intent(PREFIX + "action.LOAD", null, runner.app, Radio97140_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", "Radio97140_playlist.json");
        // The age limit in milliseconds; the first test shows that 0 lets a file of any age load,
        // while a small positive value such as 10 rejects an older file.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return send(load);
    }

    private Intent expand() throws Exception {
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(runner.app);
        shell.path = "Radio97140/radio_playlist_468308_504518_97140";
        shell.id = Radio97140.class.getName();
        // The manager keeps a static current playlist; the shell with the station's path and id is
        // set there before EXPAND is sent.
        Radio97140_PlaylistManager.setCurrentPlaylist(shell.build());
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, runner.app, Radio97140_PlaylistManager.class);
        // Resource ids of the station's four parallel arrays: files, titles, descriptions and
        // track types.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio97140_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio97140_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio97140_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio97140_track_types);
        expand.putExtra(EXTRA + "FILENAME", "Radio97140_playlist.json");
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return send(expand);
    }

    /**
     * A loopback server on the station's port whose playlist answers with that body.
     */
    private void serveStation(String pls) throws Exception {
        // Gives up binding after 60 seconds of retries spaced 200 ms apart.
        long end = System.currentTimeMillis() + 60000;
        while (server == null) {
            try {
                // A fixed port rather than 0, because the station is reached at 17140, the same
                // port StationTest derives for Radio97140 as 97140 - 80000.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 17140), 0);
            } catch (java.net.BindException e) {
                // a test run beside this one holds the station's port for a moment
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.createContext("/Radio97140.pls", exchange -> {
            if (pls == null) {
                // drops the connection unanswered
                exchange.close();
                return;
            }
            byte[] body = pls.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count of the body, not the string's length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @Test
    public void savedPlaylistLoadsWhileFreshAndIsStaleOnceTooOld() throws Exception {
        // Two entries with only the first titled; NumberOfEntries agrees with the count of 2.
        serveStation("[playlist]\nFile1=http://127.0.0.1:17140/a\nTitle1=A\nFile2=http://127.0.0.1:17140/b\nNumberOfEntries=2\n");
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", expand().getAction());
        // Clears the manager's in-memory playlist so the load below must read the file.
        Radio97140_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = load(86400000L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        Playlist playlist = Radio97140_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, playlist.size());
        assertEquals("http://127.0.0.1:17140/b", playlist.getUri(1));
        // File2 has no Title2 line, and the loaded item's title comes out as the station name.
        assertEquals("Radio 97140", playlist.getItem(1).title);

        // Sleeps 20 ms so the file is older than the 10 ms limit below; the same file then loads
        // with a limit of 0.
        Thread.sleep(20);
        Intent stale = load(10L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load(0L).getAction());
    }

    @Test
    public void missingOrBrokenFileIsNotLoaded() throws Exception {
        // No file has been written in this test yet, so the load reports NOT_FOUND.
        Intent missing = load(86400000L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        try (OutputStream out = new FileOutputStream(runner.app.getFileStreamPath("Radio97140_playlist.json"))) {
            // JSON cut off after "items":, so the file exists but fails to parse, giving
            // ERROR_LOADING rather than NOT_FOUND; the limit of 0 keeps the old timestamp from
            // mattering.
            out.write("{\"timestamp\": 1, \"items\": ".getBytes(StandardCharsets.UTF_8));
        }
        Intent broken = load(0L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broken.getAction());
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expansionFailsWhenTheRemotePlaylistCannotBeHad() throws Exception {
        // With a null body, every request to the playlist is closed unanswered.
        serveStation(null);
        Intent dropped = expand();
        assertEquals(PREFIX + "broadcast.ERROR", dropped.getAction());
        assertEquals("ERROR_EXPANDING", dropped.getStringExtra(EXTRA + "STATUS"));
        // Stops and clears the old server so serveStation binds a new one; a second createContext
        // for the same path on the old server would be refused.
        server.stop(0);
        server = null;
        // A well-formed playlist with zero entries also fails the expansion.
        serveStation("[playlist]\nNumberOfEntries=0\n");
        assertEquals("ERROR_EXPANDING", expand().getStringExtra(EXTRA + "STATUS"));
        // Neither failure leaves a saved file behind.
        assertFalse(runner.app.getFileStreamPath("Radio97140_playlist.json").exists());
    }
}
