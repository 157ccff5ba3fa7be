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

import standin.AdServer;
import standin.Settings;

@RunWith(RobolectricTestRunner.class)
public class InterstitialJobsTest extends AppodealRun {

    @Test
    public void loadsShowsAndReloads() throws Exception {
        inventory(waterfall("", "standin:a1:2.0"), waterfall("", "standin:b1:1.0"));
        Appodeal.initialize(activity, "key", 3, true);
        await(() -> Appodeal.isLoaded(1) && Appodeal.isLoaded(2));
        assertEquals("[loaded]", events.toString());
        assertTrue(Appodeal.isLoaded(3));

        assertTrue(Appodeal.show(activity, 3));
        Dialog ad = ShadowDialog.getLatestDialog();
        ad.findViewById(Adapter.CONTENT_ID).performClick();
        ad.findViewById(Adapter.CLOSE_ID).performClick();
        assertFalse(ad.isShowing());
        assertEquals("[loaded, shown, loaded, clicked, closed]", events.toString());
        await(() -> AdServer.received.size() == 3);
        assertEquals(3, AdServer.received.size());
    }

    @Test
    public void noFillOnBothReportsOneFailure() throws Exception {
        inventory(waterfall("", "standin:a1:2.0", "standin:a2:1.0"), waterfall("", "standin:b1:1.0"));
        Settings.set("appodeal.fill", "false");
        Appodeal.initialize(activity, "key", 3, true);
        await(() -> events.contains("failed") && FallbackConfigValues.getController().getLastRequest().isDone()
                && ConfigValues.getController().getLastRequest().isDone());
        assertEquals("[failed]", events.toString());
        assertTrue(logged("[Interstitial] Request Failed: NOFILL (2)"));
    }
}
