/*
 * Runs the interstitial flow against the standin adapter and AdServer: loading on initialize,
 * showing, clicking and closing the dialog, and reloading after a show. Further tests put a
 * precache item in the waterfall and check whether a loaded precache ad lets loading go on or ends
 * the request. Others check that onRequestStart fires once per server request however many items
 * fail, and that no fill anywhere yields a single failure. Answers come from inventory or the
 * appodeal.inventory setting, and fill from the appodeal.fill settings, which each test sets
 * before initialize.
 */
package com.appodeal.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.appodeal.ads.adapters.standin.Adapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.AdServer;
import standin.Settings;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends AppodealRun {

    @Test
    public void loadsShowsAndReloads() throws Exception {
        // Both waterfalls fill, yet a single loaded event is recorded for the two types together.
        inventory(waterfall("", "standin:a1:2.0"), waterfall("", "standin:b1:1.0"));
        Appodeal.initialize(activity, "key", 3, true);
        await(() -> Appodeal.isLoaded(1) && Appodeal.isLoaded(2));
        assertEquals("[loaded]", events.toString());
        assertTrue(Appodeal.isLoaded(3));

        // Showing type 3 opens one dialog. Clicks on Adapter's fixed CONTENT_ID and CLOSE_ID views
        // drive clicked and closed, and the second loaded shows up between shown and clicked.
        assertTrue(Appodeal.show(activity, 3));
        Dialog ad = ShadowDialog.getLatestDialog();
        ad.findViewById(Adapter.CONTENT_ID).performClick();
        ad.findViewById(Adapter.CLOSE_ID).performClick();
        assertFalse(ad.isShowing());
        assertEquals("[loaded, shown, loaded, clicked, closed]", events.toString());
        // The reload after the show adds to AdServer.received; the test waits until its total
        // reaches 3.
        await(() -> AdServer.received.size() == 3);
        assertEquals(3, AdServer.received.size());
    }

    @Test
    public void loadedPrecacheAdLetsTheWaterfallGoOn() throws Exception {
        // pre is a precache item at eCPM 1.0, placed after the regular item reg in both answers
        // below.
        String pre = "{\"status\":\"standin\",\"id\":\"pre\",\"ecpm\":1.0,\"precache\":true}";
        // With reg at 4.0, reg loads and becomes the current ad.
        Settings.set("appodeal.inventory", "{\"interstitial\":{\"main_id\":\"m1\",\"ads\":["
                + "{\"status\":\"standin\",\"id\":\"reg\",\"ecpm\":4.0}," + pre + "]}}");
        Appodeal.initialize(activity, "key", 1, false);
        ConfigValues.Controller c = ConfigValues.getController();
        await(() -> c.getLastRequest() != null && c.getLastRequest().isDone());
        assertEquals("reg", c.getLastRequest().getCurrentAd().getId());

        // Second load: reg drops to 0.5, below pre's 1.0, and is logged as Load Skipped. pre ends
        // as the current ad and is no longer flagged precache.
        Settings.set("appodeal.inventory", "{\"interstitial\":{\"main_id\":\"m1\",\"ads\":["
                + "{\"status\":\"standin\",\"id\":\"reg\",\"ecpm\":0.5}," + pre + "]}}");
        c.load(activity, new app.ads.AdRequestParams(false, true, false, false));
        // Waits for a second request in the controller's list and for that request to finish.
        await(() -> c.getRequests().size() == 2 && c.getLastRequest().isDone());
        assertTrue(logged("Load Skipped: Standin - eCPM: 0.50"));
        assertEquals("pre", c.getLastRequest().getCurrentAd().getId());
        assertFalse(c.getLastRequest().getCurrentAd().isPrecache());
    }

    @Test
    public void loadedPrecacheAdEndsTheRequestWhenTheRegularItemsAfterItFail() throws Exception {
        // The callbacks are kept before the loop and set again after each resetSdk, so events keep
        // being recorded in both runs.
        InterstitialCallbacks callbacks = Interstitial.getInstance().callbacks;
        // reg fails in both runs, by no fill as a standin item or by its unknown network status.
        // The request still ends done and not loading, with pre loaded, precache and current, no
        // failed event, and a show that opens a dialog.
        for (String status : new String[]{"standin", "nosuchnet"}) {
            resetSdk();
            Appodeal.setInterstitialCallbacks(callbacks);
            Settings.set("appodeal.fill.reg", "false");
            Settings.set("appodeal.inventory", "{\"interstitial\":{\"main_id\":\"m1\",\"ads\":[{\"status\":\"" + status
                    + "\",\"id\":\"reg\",\"ecpm\":3.0},{\"status\":\"standin\",\"id\":\"pre\",\"ecpm\":1.0,\"precache\":true}]}}");
            Appodeal.initialize(activity, "key", 1, false);
            ConfigValues.Controller c = ConfigValues.getController();
            await(() -> c.getLastRequest() != null && c.getLastRequest().isDone());
            assertTrue(status, c.getLastRequest().isDone() && !c.getLastRequest().isLoading);
            assertEquals("pre", c.getLastRequest().getCurrentAd().getId());
            assertTrue(Appodeal.isLoaded(1) && Appodeal.isPrecache(1));
            assertFalse(events.contains("failed"));
            assertTrue(Appodeal.show(activity, 1));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Closing the dialog keeps it from still showing when the next run starts.
            ShadowDialog.getLatestDialog().findViewById(Adapter.CLOSE_ID).performClick();
        }
    }

    @Test
    public void requestStartIsReportedOncePerServerRequest() throws Exception {
        List<Integer> starts = new ArrayList<>();
        // Replaces the SDK callbacks to count onRequestStart calls by ad type; onLoadFinish is
        // ignored.
        Appodeal.callbacks = new adcore.AppodealCallbacks() {
            public void onRequestStart(int adType) { starts.add(adType); }
            public void onLoadFinish(int adType, double price, String id) { }
        };
        // n1 of nonet and n2 (no fill) both fail before a1 at 2.0 loads. Those failures within one
        // waterfall still count as one request start and one request to AdServer.
        inventory(waterfall("", "nonet:n1:3.0", "standin:n2:2.5", "standin:a1:2.0"), "{}");
        Settings.set("appodeal.fill.n2", "false");
        Appodeal.initialize(activity, "key", 1, false);
        await(() -> Appodeal.isLoaded(1));
        assertEquals("a1", ConfigValues.getController().getLastRequest().getCurrentAd().getId());
        assertEquals(1, starts.size());
        assertEquals(1, AdServer.received.size());
    }

    @Test
    public void noFillOnBothReportsOneFailure() throws Exception {
        inventory(waterfall("", "standin:a1:2.0", "standin:a2:1.0"), waterfall("", "standin:b1:1.0"));
        // The global fill setting turns off every item in both waterfalls. The test waits until
        // both controllers are done so that a second failed event would be seen; only one NOFILL
        // failure is recorded.
        Settings.set("appodeal.fill", "false");
        Appodeal.initialize(activity, "key", 3, true);
        await(() -> events.contains("failed") && FallbackConfigValues.getController().getLastRequest().isDone()
                && ConfigValues.getController().getLastRequest().isDone());
        assertEquals("[failed]", events.toString());
        assertTrue(logged("[Interstitial] Request Failed: NOFILL (2)"));
    }
}
