package com.galravik.usaclassicrockradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of station Radio97140, run from the home screen as a user would, against its stand-in
 * station server.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio97140Test {
    private static final String STREAM = "http://127.0.0.1:17140/stream";
    private AppRunner runner;
    private ActivityController<Radio97140> controller;
    private Radio97140 station;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner().withStation(97140);
        controller = runner.openFromHome(runner.home(), "Radio 97140");
        station = controller.get();
        service = runner.service(AudioService.class);
        runner.runUntil("playback of the expanded playlist", () -> rowCount() == 1 && service.isPlaying());
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    private int rowCount() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter();
        return adapter != null ? adapter.getItemCount() : 0;
    }

    private String screen() {
        return AppRunner.texts(station.getWindow().getDecorView());
    }

    /**
     * Long-presses a row and picks the context menu entry with that title.
     */
    private void chooseFromRow(int row, String title) {
        RecyclerView recycler = (RecyclerView) station.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 1280);
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        recycler.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                station.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    @Test
    public void homeOpensTheStationAndUpReturnsHome() {
        assertTrue(screen().contains("Radio 97140"));
        shadowOf(station).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(station).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void playlistIsSavedReloadedOnReturnAndExpandedAgainOnRefresh() throws Exception {
        runner.runUntil("the saved playlist", () -> Radio97140_PlaylistManager.readStatus(station) == PlaylistStatus.SAVED);
        assertTrue(station.getFileStreamPath("Radio97140_playlist.json").exists());
        Playlist shown = service.getPlaylist();
        controller.stop().restart();
        runner.runUntil("the reloaded playlist", () -> Radio97140_PlaylistManager.getCurrentPlaylist() != shown
                && Radio97140_PlaylistManager.readStatus(station) == PlaylistStatus.SAVED);
        assertEquals(STREAM, Radio97140_PlaylistManager.getCurrentPlaylist().getUri(0));
        Playlist reloaded = Radio97140_PlaylistManager.getCurrentPlaylist();
        shadowOf(station).clickMenuItem(R.id.refresh);
        runner.runUntil("the expanded playlist", () -> Radio97140_PlaylistManager.getCurrentPlaylist() != reloaded
                && Radio97140_PlaylistManager.readStatus(station) == PlaylistStatus.SAVED);
        assertEquals(1, rowCount());
    }

    @Test
    public void controlsFollowTheServiceAndTheNotificationReopensTheStation() throws Exception {
        assertTrue(screen().contains("Radio 97140"));
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
        station.findViewById(R.id.pause).performClick();
        runner.runUntil("pause", service::isPaused);
        runner.runUntil("the play button", () -> station.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        station.findViewById(R.id.play).performClick();
        runner.runUntil("play again", service::isPlaying);
        runner.runFor(300);
        assertTrue(screen().contains("0:0"));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Radio97140.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        station.findViewById(R.id.stop).performClick();
        runner.runUntil("stop", service::isStopped);
        Radio97140 reopened = Robolectric.buildActivity(Radio97140.class, reopen).setup().get();
        runner.runFor(500);
        assertTrue("a station opened from the notification does not start playing", service.isStopped());
        assertNotNull(reopened.findViewById(R.id.recycler));
    }

    @Test
    public void optionsSetRepeatAndShuffleOnServiceAndPlaylist() {
        shadowOf(station).clickMenuItem(R.id.repeat_mode_all);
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
    }

    @Test
    public void shareFromMenuAndRowSendsTheListeningText() {
        shadowOf(station).clickMenuItem(R.id.share);
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Radio 97140 " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));
        chooseFromRow(0, "Share");
        share = shadowOf(station).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Radio 97140 " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStatusPageAndSurvivesRotation() throws Exception {
        chooseFromRow(0, "Track info");
        runner.runUntil("the track info dialog", () -> trackInfoText().contains("Bitrate: 128 kbps"));
        String info = trackInfoText();
        assertTrue(info, info.contains("Stream is online"));
        assertTrue(info, info.contains("Tone "));
        controller.recreate();
        station = controller.get();
        assertTrue(station.showingTrackInfo);
        // Android shows a managed dialog again after recreation; Robolectric's showDialog does not
        // keep managed dialogs, so the test shows it as the framework would.
        station.showDialog(2);
        assertEquals(info, trackInfoText());
    }

    @Test
    public void trackInfoOfAnUnreachableStationStillEndsInTheDialog() throws Exception {
        runner.stop();
        chooseFromRow(0, "Track info");
        runner.runUntil("the track info dialog", () -> trackInfoText().contains("Radio 97140"));
        assertTrue(!trackInfoText().contains("Bitrate"));
        assertEquals(null, station.trackInfoTask);
    }

    private String trackInfoText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                ? AppRunner.texts(dialog.getWindow().getDecorView()) : "";
    }
}
