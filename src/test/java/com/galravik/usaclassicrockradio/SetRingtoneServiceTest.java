/*
 * Starts SetRingtoneService twice with an AudioItem, a folder and TYPE_ALARM, and reads its answer
 * from the RINGTONE_SET or ERROR broadcast. A local HTTP server on a free port serves four known
 * bytes as a .wav file. The first request must make those bytes the default alarm sound, which the
 * test reads back through the content resolver. The second request gives the same URL typed as a
 * stream and must be refused.
 */
package com.galravik.usaclassicrockradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService called as the stations call it: a file becomes the sound, a live stream can't.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Both answer actions and the three extras are named under this prefix; the receiver strips it
     * and keeps the short name.
     */
    private static final String PREFIX = "com.galravik.usaclassicrockradio.SetRingtoneService.";

    @Test
    public void aFileBecomesTheAlarmSoundAndALiveStreamIsRefused() throws Exception {
        AppRunner runner = new AppRunner();
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(runner.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bell.wav", exchange -> {
            // Declares exactly 4 bytes, matching the body written next.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[] {1, 2, 3, 4});
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bell.wav";
            runner.service(SetRingtoneService.class).onStartCommand(request(runner, new AudioItem(url, "Bell", "", AudioItem.Type.FILE)), 0, 1);
            runner.runUntil("the answer", () -> answers.size() == 1);
            assertEquals("RINGTONE_SET", answers.get(0));
            // The alarm default must now point at a copy whose content equals the served bytes.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(runner.app, RingtoneManager.TYPE_ALARM);
            assertNotNull(sound);
            try (InputStream in = runner.app.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(new byte[] {1, 2, 3, 4}, in.readAllBytes());
            }

            // Same URL typed STREAM and a new start id 2; the server would still answer, so the
            // refusal rests on the type.
            runner.service(SetRingtoneService.class).onStartCommand(request(runner, new AudioItem(url, "Live", "", AudioItem.Type.STREAM)), 0, 2);
            runner.runUntil("the answer", () -> answers.size() == 2);
            assertEquals("ERROR", answers.get(1));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    private static Intent request(AppRunner runner, AudioItem item) {
        Intent intent = new Intent(runner.app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        // The folder passed along with the item, the same station folder PlaylistManagerTest uses
        // as the playlist path.
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Radio97140/radio_playlist_468308_504518_97140");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        return intent;
    }
}
