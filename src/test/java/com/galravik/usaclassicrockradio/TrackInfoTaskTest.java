/*
 * Robolectric tests for two background tasks that report to a listener: StreamInfoTask2, which
 * reads a stream's status page from a local HttpServer into a TrackInfo, and StreamInfoTask, which
 * reads a URL's tags into a TrackMetadata. Both helpers start a task and then idle the main looper
 * until a result shows up, because callbacks posted to the main looper run only when the test lets
 * it idle.
 */
package com.galravik.usaclassicrockradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /** What a StreamInfoTask2 reported: the errors ("url code"), then the final info. */
    private static final class Result implements StreamInfoTask2.AudioFocusListener {
        /**
         * Every onError call is kept, so assertFails can check that one failed fetch gives exactly
         * one error and no more.
         */
        final List<String> errors = new ArrayList<>();
        TrackInfo info;

        @Override
        public void onTrackInfo(TrackInfo info) {
            // fetch stops polling once info is set, so any errors must already have arrived by the
            // time the final info comes.
            this.info = info;
        }

        @Override
        public void onError(String badHtml, int code) {
            // This "url code" form is the exact string that assertFails builds and compares.
            errors.add(badHtml + " " + code);
        }
    }

    /**
     * Polls every 20 ms for at most 20 s, and fails with "no result in time" if no TrackInfo
     * arrives.
     */
    private static Result fetch(String streamUrl) throws Exception {
        Result r = new Result();
        new StreamInfoTask2(r).execute(streamUrl);
        long end = System.currentTimeMillis() + 20000;
        while (r.info == null) {
            assertTrue("no result in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return r;
    }

    @Test
    public void badPagesAndUnreachableHostsReportTheirCodeThenEmptyInfo() throws Exception {
        // One-element arrays let the handler lambda see the code and body that the test changes
        // later, since a lambda can only capture effectively final locals.
        int[] code = {200};
        String[] body = {"<html><body>3,1,5,32,4,64,Smith, Jones & Co - Song, Part 2</body></html>"};
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is served, never /live, so the parsed fields prove that the task asks for
        // the status page on the stream's host and port.
        page.createContext("/7.html", ex -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code[0], bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        page.start();
        int closedPort;
        // Binding port 0 and then closing the socket leaves a free port with nothing listening on
        // it, so a fetch there is refused and gives code -2.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        try {
            String stream = "http://127.0.0.1:" + page.getAddress().getPort() + "/live";

            // Trace: 3,1,5,32,4,64 fill the six numeric fields in order, and everything after the
            // sixth comma becomes the title, commas included.
            TrackInfo info = fetch(stream).info;   // fields in page order; the title keeps its commas
            assertEquals(3, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(5, info.peakListeners);
            assertEquals(32, info.maxListeners);
            assertEquals(4, info.uniqueListeners);
            assertEquals(64, info.bitrate);
            assertEquals("Smith, Jones & Co - Song, Part 2", info.getSongTitle());

            // A 404 status gives -3, while a 200 page with no number fields, or with "x" where a
            // number should be, gives -1.
            code[0] = 404;
            assertFails(stream, -3);
            code[0] = 200;
            body[0] = "<html><body>Server is down</body></html>";
            assertFails(stream, -1);
            body[0] = "<html><body>1,1,x,32,1,128,Song</body></html>";
            assertFails(stream, -1);
        } finally {
            page.stop(0);
        }
        assertFails("http://127.0.0.1:" + closedPort + "/live", -2);
    }

    private static void assertFails(String stream, int code) throws Exception {
        Result r = fetch(stream);
        assertEquals(List.of(stream + " " + code), r.errors);
        // assertSame requires the failure result to be the very instance that TrackInfo.empty()
        // returns, not just an equal one.
        assertSame(TrackInfo.empty(), r.info);
    }

    private static TrackMetadata tags(String url) throws Exception {
        List<TrackMetadata> got = new ArrayList<>();
        // got::add also stores a null result, so the loop below ends on null as well and get(0)
        // returns it.
        new StreamInfoTask(got::add).execute(url);
        long end = System.currentTimeMillis() + 20000;
        while (got.isEmpty()) {
            assertTrue("no result in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return got.get(0);
    }

    @Test
    public void tagsFromAUrlOrNullWhenTheSourceFails() throws Exception {
        String good = "file:///sdcard/Music/song.mp3";
        String bad = "file:///sdcard/Music/broken.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(good, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        // The shadow throws this exception for the broken URL's data source, and the task must
        // then report null instead of tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad, new HashMap<>()),
                new IllegalArgumentException("unreadable"));

        assertEquals("The Band", tags(good).artist);
        assertNull(tags(bad));
    }
}
