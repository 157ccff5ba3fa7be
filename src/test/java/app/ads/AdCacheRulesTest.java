/*
 * Checks MainAdRequest's own bookkeeping with no ad server involved: offer lists, placement
 * indexing with eCPM price rules, loading-state timing and retry flags, network-error log text,
 * and clearing after a reset. Every test works on the single field r, and the ad helper builds
 * MainAdObjects whose response lists target placements. Robolectric supplies a plain Application,
 * so context lookups and Log output through ShadowLog work.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.appodeal.ads.AdType;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.ConfigValues;
import com.appodeal.ads.MainAdRequest;
import com.appodeal.ads.adapters.standin.Adapter;
import com.appodeal.ads.RequestResult;
import com.appodeal.ads.utils.Log;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;

import ads.MainAdObject;
import settings.AdConfig;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdCacheRulesTest {

    /**
     * JUnit builds a new test instance per method, so each test starts with a fresh request and
     * with no offers, placements or units left by another test.
     */
    private final MainAdRequest r = new MainAdRequest(new AdRequestParams(false, false, false, false));

    private static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    private MainAdObject ad(double ecpm, String... placements) throws Exception {
        // The unit id embeds the eCPM, so b and c, both at 2.0, share the id "a2.0" and differ
        // only as objects, which is what the assertSame checks below tell apart.
        MainAdObject ad = new MainAdObject(r, new Adapter(), new AdUnit(json("{\"status\":\"standin\",\"id\":\"a" + ecpm + "\",\"ecpm\":" + ecpm + "}"), false), ConfigValues.getController());
        // The placements are given as the response's target_placements array, and the tests then
        // look them up as keys of getAdsByPlacement.
        ad.setResponse(json("{}").put("target_placements", new org.json.JSONArray(Arrays.asList(placements))));
        return ad;
    }

    @Test
    public void offers() throws Exception {
        JSONObject o1 = json("{}"), o2 = json("{}"), c1 = json("{}"), x = json("{}");
        r.setOffers(new Offers(new ArrayList<>(Arrays.asList(o1, o2)), new ArrayList<>(Arrays.asList(c1))));
        // The cached list holds only c1, so the true flag reads from it, while false reads o1 from
        // the head of the loaded list.
        assertSame(c1, r.getFirstOffer(true));
        assertSame(o1, r.getFirstOffer(false));
        // Replacing the first offer leaves the loaded list as [x, o1], still two long, which the
        // next assertion pins down.
        r.replaceFirstOffer(x);
        assertEquals(Arrays.asList(x, o1), r.getLoadedOffers());
        // The cached list is drained first; once c1 is gone, the next poll with the same flags
        // falls through to the loaded list and returns x.
        assertSame(c1, r.pollOffer(0, true, false));
        assertSame(x, r.pollOffer(0, true, false));
        // Index 3 is past the end of the one-element list, so the poll returns null instead of
        // throwing.
        assertNull(r.pollOffer(3, false, false));
        assertSame(o1, r.pollOffer(0, false, true));
        assertFalse(r.hasLoadedOffers());

        MainAdRequest kept = new MainAdRequest(new AdRequestParams(false, false, false, true));
        kept.setOffers(new Offers(new ArrayList<>(Arrays.asList(o1, o2)), new ArrayList<>()));
        // With the fourth AdRequestParams flag set, polling index 1 returns o2 but leaves both
        // offers in the list, so the count stays 2.
        assertSame(o2, kept.pollOffer(1, false, true));
        assertEquals(2, kept.getLoadedOffersCount());
    }

    @Test
    public void placementsKeepTheHigherEcpmAndPassPriceRules() throws Exception {
        Appodeal.context = RuntimeEnvironment.getApplication();
        MainAdObject a = ad(1.0, "p", "q"), b = ad(2.0, "p"), c = ad(2.0, "p");
        r.indexAd(a);
        r.indexAd(b);
        // Ad c ties b at 2.0 and does not displace it, so only a strictly higher eCPM takes over a
        // placement, while q keeps the 1.0 ad.
        r.indexAd(c);
        assertSame(b, r.getAdsByPlacement().get("p"));
        assertSame(a, r.getAdsByPlacement().get("q"));

        AdConfig free = new AdConfig(json("{}"));
        // Without a floor, a 3.0 ad aimed at placements that are already held fails the check,
        // while one aimed at the unused placement z passes.
        assertFalse(r.checkPriceRules(ad(3.0, "p", "q"), free, AdType.Interstitial));
        assertTrue(r.checkPriceRules(ad(3.0, "z"), free, AdType.Interstitial));
        AdConfig floor = new AdConfig(json("{\"price_floor\":{\"interstitial\":1.5}}"));
        assertTrue(r.checkPriceRules(ad(3.0, "p", "q"), floor, AdType.Interstitial));
        // Passing the floor of 1.5 also drops the 1.0 ad a from the placement map, so a winning
        // check evicts the lower ads it outbids.
        assertFalse(r.getAdsByPlacement().containsValue(a));
    }

    @Test
    public void loadingStateStatsAndWindow() throws Exception {
        AdUnit open = new AdUnit(json("{\"id\":\"u1\"}"), false), done = new AdUnit(json("{\"id\":\"u2\"}"), false);
        // This unit is already Successful, so it must come out of the cancel step below unchanged.
        done.setRequestResult(RequestResult.Successful);
        r.addRequest(open);
        r.addRequest(done);
        r.shouldRetry = true;
        r.setLoadingState(ConfigValues.getController(), true, true);
        assertTrue(r.loadStartTime > 0 && !r.shouldRetry && r.isLoadingActive());
        // A start time 120001 ms in the past is no longer counted as an active load.
        r.loadStartTime = System.currentTimeMillis() - 120001;
        assertFalse(r.isLoadingActive());
        // Stopping with the second flag true cancels only the units that have no result yet, sets
        // shouldRetry and stamps loadEndTime.
        r.setLoadingState(ConfigValues.getController(), false, true);
        assertEquals(RequestResult.Canceled, open.getRequestResult());
        assertEquals(RequestResult.Successful, done.getRequestResult());
        assertTrue(r.shouldRetry && r.loadEndTime > 0);
        r.loadEndTime = 0;
        // With the second flag false the end time is not stamped, so loadEndTime keeps the 0 that
        // was just written.
        r.setLoadingState(ConfigValues.getController(), false, false);
        assertTrue(r.shouldRetry && r.loadEndTime == 0);

        r.addRequest(new AdUnit(json("{\"id\":\"u3\"}"), false));
        r.setFromCache(true);
        stats.RequestParams.Builder stats = r.buildRequestParams();
        assertEquals(2, stats.adUnits.length());
        assertTrue(stats.successful && stats.shouldRetry);
    }

    @Test
    public void networkErrorTextAndReset() throws Exception {
        // Logging must be verbose, or the error lines never reach ShadowLog.
        Appodeal.setLogLevel(Log.LogLevel.verbose);
        ShadowLog.clear();
        AdUnit u = new AdUnit(json("{\"status\":\"standin\",\"id\":\"u\"}"), false);
        r.logNetworkError(u, "timeout", 408);
        // With null text the message drops both the code and the text, so code 5 never shows up in
        // the second line.
        r.logNetworkError(u, null, 5);
        assertEquals("[Interstitial] Network Error: Standin - (408) timeout", ShadowLog.getLogsForTag(Log.TAG).get(0).msg);
        assertEquals("[Interstitial] Network Error: Standin - (network not provided any appropriate text or code)", ShadowLog.getLogsForTag(Log.TAG).get(1).msg);

        MainAdObject current = ad(1.0, "p");
        r.setCurrentAd(current);
        r.indexAd(current);
        r.addRequest(u);
        r.clearIfReset();
        // Without the reset flag, clearIfReset leaves the request as it was.
        assertFalse(r.isDone());
        r.setReset(true);
        r.clearIfReset();
        // After a reset, the units, the placement map and the current ad are all cleared, and the
        // dropped ad is destroyed.
        assertTrue(r.isDone() && r.requests.isEmpty() && r.getAdsByPlacement().isEmpty());
        assertNull(r.getCurrentAd());
        assertTrue(current.destroyed);

        r.setEnabled(false);
        assertTrue(r.isDisabled());
        r.setEnabled(true);
        assertFalse(r.isDisabled());
    }
}
