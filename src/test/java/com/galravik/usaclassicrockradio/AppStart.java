/*
 * Smoke test that walks the home list. For each title it taps the row, starts that station's
 * server and opens the station. It then waits until rows show and AudioService plays, captures the
 * screen, presses stop and tears the activity down. One AppRunner, and so one set of services,
 * serves every station in turn.
 */
package com.galravik.usaclassicrockradio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a user would, under Robolectric with the stand-in station servers running:
 * the home screen, then each station it lists. Prints what each screen shows and writes a
 * screenshot of each to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        AppRunner runner = new AppRunner();
        HomeActivity home = runner.home();
        show("home", home);
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String title = (String) list.getAdapter().getItem(i);
            // The tapped intent's component short name, such as .Radio88080, gives station 88080,
            // whose server withStation then starts on port 8080.
            Intent intent = runner.tapOnHome(home, title);
            // The station is on the air before the user opens it.
            runner.withStation(Integer.parseInt(intent.getComponent().getShortClassName().substring(".Radio".length())));
            // The finally stops the server even when a wait times out, so no server outlives its
            // station's turn.
            try {
                ActivityController<Activity> controller = runner.open(intent);
                Activity station = controller.get();
                RecyclerView rows = (RecyclerView) station.findViewById(R.id.recycler);
                // This is the same AudioService instance the app bound, taken from AppRunner's
                // map.
                AudioService service = runner.service(AudioService.class);
                // Playing alone is not enough; the list must also have rows before the screenshot.
                runner.runUntil(title + " playing", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0 && service.isPlaying());
                // Another 1.5 s of pumping lets later updates reach the screen before it is
                // captured.
                runner.runFor(1500);
                show(station.getClass().getSimpleName(), station);
                station.findViewById(R.id.stop).performClick();
                runner.runUntil(title + " stopped", service::isStopped);
                // Ending the lifecycle releases the activity before the next station opens.
                controller.pause().stop().destroy();
            } finally {
                runner.stop();
            }
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // 360 dp by 640 dp at xhdpi's factor of 2 is 720 by 1280 px, so the decor view is measured
        // and laid out at full screen size.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // In native graphics mode this draws real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + png + ")\n" + AppRunner.texts(root));
    }
}
