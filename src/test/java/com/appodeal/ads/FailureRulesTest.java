/*
 * Checks when the SDK refuses or fails an ad request, and what it logs and reports each time. The
 * cases are no network, a call before initialization, a paused screen, a segment that disables the
 * type, a disabled server answer, malformed answers, bad waterfall items and ad expiry. Each test
 * sets the server answers with inventory, starts the SDK, then asserts on the logged lines, the
 * recorded events and AdServer.received. The tests rely on the order of those events, and on how
 * far the main looper's clock has been advanced.
 */
package com.appodeal.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import adcore.RequestUtils;
import standin.AdServer;
import standin.Settings;

@RunWith(RobolectricTestRunner.class)
public class FailureRulesTest extends AppodealRun {

    /**
     * Initializes for type 3 and blocks until both controllers' last requests are done.
     * ConfigValues' request is null-checked because it may not exist yet, and
     * FallbackConfigValues' request is read only after the first one is done.
     */
    private void start() throws Exception {
        Appodeal.initialize(activity, "key", 3, true);
        await(() -> ConfigValues.getController().getLastRequest() != null && ConfigValues.getController().getLastRequest().isDone()
                && FallbackConfigValues.getController().getLastRequest().isDone());
    }

    @Test
    public void offlineFailsAndReloadsOnResume() throws Exception {
        inventory(waterfall("", "standin:a1:2.0"), waterfall("", "standin:b1:1.0"));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, initialization fails before the looper runs at all, so the
        // failure and its CONNECTIONERROR (3) log are checked without waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        Appodeal.initialize(activity, "key", 3, true);
        assertTrue(events.contains("failed"));
        assertTrue(logged("Request Failed: CONNECTIONERROR (3)"));
        // Restoring the saved network alone loads nothing; the pause and resume of the screen is
        // what starts the reload that the test waits for.
        shadowOf(cm).setActiveNetworkInfo(online);
        screen.pause().resume();
        await(() -> events.contains("loaded"));
        assertTrue(events.contains("loaded"));
    }

    @Test
    public void pausedAndSegmentDisabledRefuseLoads() throws Exception {
        // Auto-cache is off for type 3, so only explicit cache calls load; this first call comes
        // before initialize and is refused as not initialized.
        Appodeal.setAutoCache(3, false);
        Appodeal.cache(activity, 1);
        assertTrue(logged("Request Failed: isn't initialized"));
        // The context is set by hand and a saved answer listing interstitial as disabled by
        // segment is put in place before initialize, so the next cache call is refused with one
        // failed event.
        Appodeal.context = activity.getApplicationContext();
        RequestUtils.saveResponse(new JSONObject("{\"segment\":{\"disabled\":[\"interstitial\"]}}"));
        Appodeal.initialize(activity, "key", 3, true);
        Appodeal.cache(activity, 1);
        assertTrue(logged("paused: false, disabled: false, disabled by segment: true"));
        assertEquals("[failed]", events.toString());

        // An empty segment lifts that refusal, and pausing the screen causes the next one. The two
        // refusals give exactly two failed events, and the ad server never received a request.
        RequestUtils.saveResponse(new JSONObject("{\"segment\":{}}"));
        Appodeal.initialize(activity, "key", 3, true);
        screen.pause();
        Appodeal.cache(activity, 1);
        assertTrue(logged("paused: true, disabled: false, disabled by segment: false"));
        assertEquals("[failed, failed]", events.toString());
        assertTrue(AdServer.received.isEmpty());
    }

    @Test
    public void disabledAnswerIsSticky() throws Exception {
        // The first answer has interstitial true and no ads. The SDK logs it as disabled and keeps
        // it: after reset, a new cache call is refused with disabled: true and adds nothing to
        // AdServer.received, as the unchanged count shows.
        inventory("{\"interstitial\":true,\"ads\":[],\"main_id\":\"m\"}", waterfall("", "standin:b1:1.0"));
        start();
        assertTrue(logged("[Interstitial] Request Failed: disabled"));
        assertTrue(ConfigValues.getController().isDisabled());
        Interstitial.getInstance().reset();
        int asked = AdServer.received.size();
        Appodeal.cache(activity, 1);
        assertTrue(logged("paused: false, disabled: true"));
        assertEquals(asked, AdServer.received.size());
    }

    @Test
    public void badAnswersAndItemsGiveTheirErrors() throws Exception {
        // Neither answer gives a usable waterfall; the result is a single REQUESTERROR (4) log and
        // one failed event, not one per answer.
        inventory("{\"main_id\":\"m\"}", "{\"ads\":[]}");
        start();
        assertTrue(logged("[Interstitial] Request Failed: REQUESTERROR (4)"));
        assertEquals("[failed]", events.toString());

        // Items read network:id:eCPM, as the logged 2.50 for nonet:n1:2.5 shows. The empty-id item
        // fails with INCORRECTADUNIT (6) and nonet fails with ADAPTERNOTFOUND (7); loading goes on
        // down the list until a1 at 2.0 becomes the current ad.
        inventory(waterfall("", "standin::3.0", "nonet:n1:2.5", "standin:a1:2.0"), "{\"ads\":[]}");
        Interstitial.getInstance().reset();
        Appodeal.cache(activity, 1);
        await(() -> Appodeal.isLoaded(1));
        assertTrue(logged("Load Failed: INCORRECTADUNIT (6)"));
        assertTrue(logged("Load Failed: Nonet - ADAPTERNOTFOUND (7) - eCPM: 2.50"));
        assertEquals("a1", ConfigValues.getController().getLastRequest().getCurrentAd().getId());
    }

    @Test
    public void expiryIsReportedUnlessTheCounterpartHoldsAnAd() throws Exception {
        // a1 carries exp_time 5 and auto-cache is off for type 3, so after both types load,
        // running the looper 6 seconds takes it past its expiry.
        String expiring = "{\"main_id\":\"m\",\"ads\":[{\"status\":\"standin\",\"id\":\"a1\",\"ecpm\":2,\"exp_time\":5}]}";
        inventory(expiring, waterfall("", "standin:b1:1.0"));
        Appodeal.setAutoCache(3, false);
        start();
        Appodeal.cache(activity, 3);
        await(() -> Appodeal.isLoaded(1) && Appodeal.isLoaded(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Type 1 is no longer loaded, yet no expired event is sent, because the other type still
        // holds b1.
        assertFalse(Appodeal.isLoaded(1));
        assertFalse(events.contains("expired"));

        // Second round: b1 no longer fills and the fallback's last request is marked shown. After
        // the reload nothing backs type 1, so the same 6-second run now reports expired.
        Settings.set("appodeal.fill.b1", "false");
        FallbackConfigValues.getController().getLastRequest().setShown(true);
        Interstitial.getInstance().reset();
        Appodeal.cache(activity, 3);
        await(() -> Appodeal.isLoaded(1) && FallbackConfigValues.getController().getLastRequest().isDone());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(events.contains("expired"));
    }
}
