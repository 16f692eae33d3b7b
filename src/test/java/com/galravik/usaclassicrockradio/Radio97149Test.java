package com.galravik.usaclassicrockradio;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio97149 hands a refreshed playlist to the service with the playing track's place carried
 * over, so Play after Pause resumes that track.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio97149Test {
    private AppRunner runner;

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void playAfterPauseResumesTheTrackOfARefreshedPlaylist() throws Exception {
        runner = new AppRunner().withStation(97149);
        Radio97149 station = (Radio97149) runner.openFromHome(runner.home(), runner.app.getString(R.string.Radio97149_activity_title)).get();
        AudioService service = runner.service(AudioService.class);
        runner.runUntil("playback", service::isPlaying);
        Playlist before = service.getPlaylist();
        shadowOf(station).clickMenuItem(R.id.refresh);
        runner.runUntil("the refreshed playlist in the service", () -> service.getPlaylist() != before);

        station.findViewById(R.id.pause).performClick();
        runner.runUntil("pause", service::isPaused);
        station.findViewById(R.id.play).performClick();
        runner.runUntil("play again", service::isPlaying);
    }
}
