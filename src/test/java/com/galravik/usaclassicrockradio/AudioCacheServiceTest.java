/*
 * Drives AudioCacheService and its helper services under Robolectric against a loopback
 * HttpServer. The server offers a 20000-byte song, an HTML page named like an MP3 and a slow
 * megabyte. A receiver records every local broadcast, so tests check replies through received and
 * cache state through the service. Helper services the cache queues are built by hand from its
 * intents. waitFor pumps the main looper while their background threads work.
 */
package com.galravik.usaclassicrockradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Job 8 for the cache: AudioCacheService DOWNLOAD / DELETE and a repeated download, driven as the
 * stations drive them, with FileDownloader fetching from a loopback server; and the rules these
 * rest on (refused types, cancel, save and load, the map's capacity).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the extra names; for example, EXTRA + "FROM_URI" carries the URL to cache.
     */
    private static final String EXTRA = "com.galravik.usaclassicrockradio.extra.";
    private static final String CACHE = "com.galravik.usaclassicrockradio.AudioCache.";
    /**
     * setUp fills it with (byte) i, a pattern that repeats every 256 bytes, so a byte-for-byte
     * compare catches dropped or shifted data.
     */
    private static final byte[] SONG = new byte[20000];

    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final List<ServiceController<? extends Service>> helpers = new ArrayList<>();
    /**
     * Every broadcast in arrival order; received scans it newest first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the OS pick a free port, which url() reads back, and backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per exchange, so the slow handler never holds up another request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        // An HTML body under an .mp3 path, so any refusal must come from the Content-Type, not the
        // file name.
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html><body>Not found</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        // A megabyte at 50 kB/s: still running long after a cancel must have stopped it.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // 1 << 20 is 1048576 bytes, sent as 1024 chunks of 1024 bytes with 20 ms between them,
            // about 20 s in all.
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1024; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR",
                CACHE + "broadcast.ALREADY_IN_CACHE", "com.galravik.usaclassicrockradio.AudioCacheSaver.broadcast.SAVED",
                "com.galravik.usaclassicrockradio.AudioCacheLoader.broadcast.LOADED",
                "com.galravik.usaclassicrockradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND"}) {
            filter.addAction(action);
        }
        // Broadcasts that carry CATEGORY_DEFAULT match only if the filter lists it; intents
        // without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only LocalBroadcastManager broadcasts reach this receiver.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Helpers are destroyed first so none outlives the service, and stop(0) closes the server
        // without waiting for open exchanges.
        for (ServiceController<? extends Service> helper : helpers) {
            helper.destroy();
        }
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    @Test
    public void downloadIntentCachesTheFileAndDeleteIntentRemovesIt() throws Exception {
        String uri = url("/song.mp3");
        // Start id 1 for the download; the delete below uses 2.
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri), 0, 1);
        // The service only queues FileDownloader, and nothing downloads until runDownloader starts
        // it.
        runDownloader();
        waitFor(() -> service.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADED);

        String path = service.getFilePath(uri);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // An explicit download marks the entry as kept.
        assertTrue(service.getCacheItem(uri).keep);
        assertEquals(path, received(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A cached file is answered from the cache: no request, and no foreground left up (S6).
        assertTrue(service.downloadFile(uri));
        // The queue is empty because runDownloader already took the first FileDownloader intent,
        // and a cache hit adds none.
        assertNull(shadowOf(app).getNextStartedService());
        waitFor(() -> received(CACHE + "broadcast.ALREADY_IN_CACHE") != null);
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 2);
        waitFor(() -> received(CACHE + "broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(service.getCacheItem(uri).keep);
        // The entry survives the delete, back in READY with keep cleared.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void anHtmlPageIsRefusedWithAnErrorNamingTheUri() throws Exception {
        String uri = url("/page.mp3");
        // Here downloadFile is called directly rather than through a DOWNLOAD intent.
        service.downloadFile(uri);
        runDownloader();
        waitFor(() -> service.getCacheItem(uri).state == CacheItem.CacheState.ERROR);

        Intent error = received(CACHE + "broadcast.ERROR");
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        // The error extras hold the URI under FILE and a message naming the refused type.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCancelStopsTheRunningDownloadAndDeletesItsFile() throws Exception {
        String uri = url("/slow.mp3");
        service.downloadFile(uri);
        // The downloader is kept because the cancel intent must reach this same running instance.
        FileDownloader downloader = runDownloader();
        File file = new File(service.getFilePath(uri));
        // Waiting for bytes on disk makes the cancel meet a transfer that is still in progress.
        waitFor(() -> file.length() > 0);

        service.cancelDownload(uri);
        // cancelDownload queued an intent for the downloader, which is delivered by hand with
        // start id 2.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        waitFor(() -> service.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(file.exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aSavedMapLoadsBackAndAMissingFileIsReported() throws Exception {
        // The listener is null, so this map reports no removals.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        map.setPath("http://host/a.mp3", "/cache/a.mp3");
        map.setKeep("http://host/a.mp3", true);
        map.setStatus("http://host/a.mp3", CacheItem.CacheState.DOWNLOADED);
        // putCache registers the map under a file name, and the saver gets that name through the
        // FILENAME extra.
        AudioCacheService.putCache("test_cache.dat", map);
        run(AudioCacheSaver.class, "test_cache.dat");
        waitFor(() -> received("com.galravik.usaclassicrockradio.AudioCacheSaver.broadcast.SAVED") != null);

        // Clearing the registry entry makes the map read back below come from the saved file, not
        // from memory.
        AudioCacheService.putCache("test_cache.dat", null);
        run(AudioCacheLoader.class, "test_cache.dat");
        waitFor(() -> received("com.galravik.usaclassicrockradio.AudioCacheLoader.broadcast.LOADED") != null);
        CacheItem item = AudioCacheService.getCache("test_cache.dat").getItem("http://host/a.mp3");
        // The stored path /cache/a.mp3 comes back as the file name a.mp3.
        assertEquals("a.mp3", item.fileName);
        assertTrue(item.keep);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);

        // A name with no saved file yields FILE_NOT_FOUND instead of LOADED.
        run(AudioCacheLoader.class, "missing_cache.dat");
        waitFor(() -> received("com.galravik.usaclassicrockradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND") != null);
    }

    @Test
    public void pastItsCapacityTheMapDropsTheOldestUnkeptEntryAndItsFile() throws Exception {
        List<String> removed = new ArrayList<>();
        // Capacity 2; each removal is logged as the key and the result flag, such as "b true".
        AudioCacheMap map = new AudioCacheMap(2, (from, to, result) -> removed.add(from + " " + result));
        File file = File.createTempFile("song", ".mp3");
        map.setKeep("a", true);
        map.setPath("b", file.getAbsolutePath());
        // The third entry exceeds capacity 2. a is older but kept, so b, the oldest unkept entry,
        // is dropped and its file deleted.
        map.setPath("c", "");

        assertEquals(List.of("b true"), removed);
        assertFalse(file.exists());
        assertTrue(map.contains("a") && map.contains("c"));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // Runs the FileDownloader that AudioCacheService started, with the intent it sent.
    private FileDownloader runDownloader() {
        Intent started = shadowOf(app).getNextStartedService();
        // Fails if the service queued anything but FileDownloader, and consumes that intent.
        assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
        // The helper gets the service's own intent, so it sees the extras the cache sent.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, started).create().startCommand(0, 1);
        helpers.add(downloader);
        return downloader.get();
    }

    private void run(Class<? extends Service> type, String filename) {
        // FILENAME tells the helper which registry entry and which file to use.
        Intent intent = new Intent(app, type).putExtra(EXTRA + "FILENAME", filename);
        helpers.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
    }

    private Intent received(String action) {
        // Newest first, so an action broadcast twice yields its latest intent; the result is null
        // if the action was never seen.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    // The helpers work on background threads and reply through the main looper.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 5 s. idle() runs what is due on the main looper, then the 10 ms sleep
        // lets helper threads progress before the next check.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
