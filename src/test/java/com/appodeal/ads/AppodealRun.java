/*
 * Base class for the SDK tests. Before each test it clears Settings, restarts AdServer, resets the
 * SDK's static state, builds a started Activity and records every interstitial callback by name in
 * events. Subclasses then describe the server's reply with inventory and waterfall, drive
 * Appodeal, and check results with await, logged and the events list.
 */
package com.appodeal.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.appodeal.ads.utils.Log;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AdServer;
import standin.Settings;

@Config(application = Application.class)
/** A fresh SDK, an activity, the server stand-in and a record of the interstitial callbacks. */
public abstract class AppodealRun {

    protected ActivityController<Activity> screen;
    protected Activity activity;
    /**
     * One string per callback in the order they fire, so tests can compare events.toString() with
     * strings such as "[loaded]".
     */
    protected final List<String> events = new ArrayList<>();

    @Before
    public void fresh() throws Exception {
        Settings.clear();
        Settings.set("appodeal.server", "127.0.0.1:0");
        // Stopped before being started, so a server left over from an earlier test is not kept.
        AdServer.stop();
        AdServer.start();
        // The reset runs before the activity and the callbacks are set up, so none of the old SDK
        // state reaches them.
        resetSdk();
        screen = Robolectric.buildActivity(Activity.class).setup();
        activity = screen.get();
        Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
            public void onInterstitialLoaded(boolean isPrecache) { events.add("loaded"); }
            public void onInterstitialFailedToLoad() { events.add("failed"); }
            public void onInterstitialShown() { events.add("shown"); }
            public void onInterstitialShowFailed() { events.add("showFailed"); }
            public void onInterstitialClicked() { events.add("clicked"); }
            public void onInterstitialClosed() { events.add("closed"); }
            public void onInterstitialExpired() { events.add("expired"); }
        });
    }

    /** The SDK's process-wide state as in a new process. */
    public static void resetSdk() {
        AdServer.received.clear();
        Interstitial.instance = null;
        ConfigValues.controller = null;
        FallbackConfigValues.controller = null;
        NetworkState.listeners.clear();
        // An empty segment set and a "{}" loaded config, so no segment rules from an earlier test
        // stay in force.
        settings.ConfigManager.segments = new settings.ConfigManager.Segments(new org.json.JSONObject());
        settings.ConfigManager.loaded = "{}";
        Appodeal.callbacks = null;
        Appodeal.isShowing = false;
        Appodeal.paused = false;
        Appodeal.setLogLevel(Log.LogLevel.verbose);
        // Cleared after verbose logging is turned on, so logged only ever sees this test's
        // messages.
        ShadowLog.clear();
    }

    protected static void inventory(String main, String fallback) {
        // The JSON is spliced in raw, so both arguments must already be valid JSON values.
        Settings.set("appodeal.inventory", "{\"interstitial\":" + main + ",\"fallback_interstitial\":" + fallback + "}");
    }

    protected static String waterfall(String extra, String... items) {
        StringBuilder ads = new StringBuilder();
        for (String item : items) {
            // An item such as "standin:a1:2.0" gives status standin, id a1 and eCPM 2.0; the limit
            // -1 keeps empty fields, and fewer than three parts throws.
            String[] p = item.split(":", -1);
            ads.append(ads.length() > 0 ? "," : "").append("{\"status\":\"").append(p[0]).append("\",\"id\":\"")
                    .append(p[1]).append("\",\"ecpm\":").append(p[2]).append("}");
        }
        // extra is pasted right after the ads array, so it must start with a comma, as in
        // ",\"waterfall_cache_timeout\":60".
        return "{\"main_id\":\"m1\",\"ads\":[" + ads + "]" + extra + "}";
    }

    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 seconds; it never
        // fails by itself, so the caller's assertion reports a timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs the tasks posted in the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static boolean logged(String text) {
        // Matches a substring of each SDK log message, so tests can check part of a line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Log.TAG)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
