package com.galravik.usaclassicrockradio;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Radio97146 remembers a live stream whose status page is unusable by its URL, so asking for its
 * track info again opens the dialog without fetching the page again.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio97146Test {
    private AppRunner runner;
    private HttpServer page;

    @After
    public void tearDown() {
        runner.stop();
        page.stop(0);
    }

    @Test
    public void aStreamWithABadStatusPageIsNotFetchedAgain() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/7.html", ex -> {
            fetches.incrementAndGet();
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        page.start();
        runner = new AppRunner().withStation(97146);
        Radio97146 station = (Radio97146) runner.openFromHome(runner.home(), runner.app.getString(R.string.Radio97146_activity_title)).get();
        RecyclerView recycler = (RecyclerView) station.findViewById(R.id.recycler);
        runner.runUntil("the playlist", () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 1);
        String stream = "http://127.0.0.1:" + page.getAddress().getPort() + "/live";
        ((PlaylistAdapter) recycler.getAdapter()).getItem(0).uri = stream;

        station.onContextItemSelected(trackInfoEntry(station, recycler));
        runner.runUntil("the track info dialog", () -> stream.equals(station.lastBadHtml) && infoShowing());
        ShadowDialog.getLatestDialog().cancel();
        station.onContextItemSelected(trackInfoEntry(station, recycler));
        runner.runUntil("the track info dialog again", Radio97146Test::infoShowing);
        assertEquals(1, fetches.get());
    }

    private static MenuItem trackInfoEntry(Radio97146 station, RecyclerView recycler) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 1280);
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        recycler.getChildAt(0).createContextMenu(menu);
        return menu.getItem(0);
    }

    private static boolean infoShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }
}
