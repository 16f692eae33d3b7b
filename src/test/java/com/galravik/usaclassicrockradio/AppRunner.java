/*
 * Test harness that plays the Android system around the app. The constructor resets
 * LocalBroadcastManager, sets MediaPlayer's timing and pre-binds the services, one shared instance
 * per service class. withStation starts a station server. home, tapOnHome and open drive the
 * activities. runUntil and runFor pump the main looper and hand queued start commands to those
 * same service instances. stop shuts the server down at the end.
 */
package com.galravik.usaclassicrockradio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import station.StationServer;

/**
 * Runs the app under Robolectric as the system would: the services the app starts or binds are
 * created once and get their intents, a station's stand-in server answers on its port, and
 * MediaPlayer (Robolectric's) prepares any source in 100 ms and plays it as a live stream.
 */
final class AppRunner {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A live stream does not end while a test runs.
     */
    private static final int LIVE_MILLIS = 24 * 3600 * 1000;
    /**
     * Holds one instance per service class, built on first use. Binding and start-command delivery
     * share it, so the bound object is the one that receives onStartCommand.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * FilterComparison compares intents by filterEquals and ignores extras, so any started intent
     * that matches a bind-only one is skipped.
     */
    private final Set<Intent.FilterComparison> bindOnlyIntents = new HashSet<>();
    private StationServer server;

    /**
     * The reset runs before bindable creates the services, so anything they register with
     * LocalBroadcastManager goes to the new instance.
     */
    AppRunner() throws Exception {
        // LocalBroadcastManager is a process-wide singleton: a new app gets a new one, so earlier
        // tests' receivers do not hear this one's broadcasts.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The field is private and static, hence setAccessible and a null target; the next
        // getInstance call builds a new manager.
        instance.setAccessible(true);
        instance.set(null, null);
        // Every data source reports a duration of LIVE_MILLIS and finishes preparing after 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(LIVE_MILLIS, 100));
        // START and the AudioCacheService intent are bind-only. PLAY is not, so the start commands
        // the app sends with it reach onStartCommand.
        bindable(new Intent("com.galravik.usaclassicrockradio.audio.action.START", null, app, AudioService.class), true);
        bindable(new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY", null, app, AudioService.class), false);
        bindable(new Intent(app, AudioCacheService.class), true);
    }

    /**
     * Starts the stand-in server of station RadioN on its port, N - 80000.
     */
    AppRunner withStation(int n) throws Exception {
        // The port is the station's own, so a test run beside this one may hold it for a moment.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            server = new StationServer("Radio" + n, n - 80000);
            try {
                server.start();
                return this;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // computeIfAbsent builds the service and runs onCreate once, and later calls for that
        // class return the same object.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    /**
     * Lets the app bind the service with that intent. Robolectric lists a bind among the started
     * services too; an intent only ever bound is not delivered as a start command.
     */
    @SuppressWarnings("unchecked")
    private void bindable(Intent intent, boolean bindOnly) throws ClassNotFoundException {
        declared(intent);
        Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
        // onBind runs here, once, at setup, and any later bindService with a matching intent
        // connects to the binder it returned.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        if (bindOnly) {
            bindOnlyIntents.add(new Intent.FilterComparison(intent));
        }
    }

    /**
     * Fails unless the manifest declares a service for the intent, as the system would.
     */
    private void declared(Intent intent) {
        assertTrue("no <service> in the manifest for " + intent, app.getPackageManager().resolveService(intent, 0) != null);
    }

    /**
     * Opens the home screen.
     */
    HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Taps the home screen's row with that title and opens the station the tap starts.
     */
    <A extends Activity> ActivityController<A> openFromHome(HomeActivity home, String title) throws Exception {
        return open(tapOnHome(home, title));
    }

    /**
     * Taps the home screen's row with that title and returns the intent the tap starts.
     */
    Intent tapOnHome(HomeActivity home, String title) {
        // The list must be the first child of the content view; any other layout fails with a
        // ClassCastException.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared with String.equals, and every matching row is clicked, not only
            // the first.
            if (title.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // getNextStartedActivity removes the intent it returns, so each tap's intent can be
        // fetched only once.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertTrue("the home screen opened no station", intent != null);
        return intent;
    }

    @SuppressWarnings("unchecked")
    <A extends Activity> ActivityController<A> open(Intent intent) throws Exception {
        Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Delivers the intents the app has started to their services and runs the main looper, until
     * the condition holds.
     */
    void runUntil(String what, BooleanSupplier condition) throws Exception {
        // The limit is 30 s of real time. Each round delivers pending start commands, advances the
        // main looper by 10 ms of simulated time and tests the condition. It then sleeps 10 ms so
        // background threads and the station server can make progress.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Runs the main looper for a while, delivering started services meanwhile.
     */
    void runFor(long millis) throws Exception {
        // The same pump as runUntil without a condition, used to let late updates settle.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    void deliverStartedServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Skipping these keeps a bind from turning into an onStartCommand call.
            if (bindOnlyIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            declared(intent);
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Every delivery passes flags 0 and start id 1, so a service that tracks start ids
            // always sees 1.
            service(type).onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Every text the activity shows, top to bottom.
     */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A GONE or INVISIBLE view hides its whole subtree, even children that are visible
        // themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses count, and empty texts add no line; the order is
        // depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
