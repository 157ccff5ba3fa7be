/*
 * Checks the rules of the interstitial ConfigValues.Controller: reuse of a cached waterfall,
 * skipping offers and filled placements, the order of requests, loadIfNeeded and tryShowNow,
 * cache-size bounds and the text of load-result log lines. Before each test Appodeal is
 * initialized and its controller kept in c. The request helper creates a request, adds it to the
 * controller's list and attaches a waterfall parsed from JSON, and the ad helper builds an ad on
 * the network named standin at eCPM 1.5 for a given request.
 */
package com.appodeal.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.appodeal.ads.utils.Log;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import adcore.AdRequestParser;
import app.ads.AdUnit;
import app.ads.AdRequestParams;
import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class ControllerRulesTest extends AppodealRun {

    private ConfigValues.Controller c;

    @Before
    public void mainOnly() {
        Appodeal.setAutoCache(3, false);
        Appodeal.initialize(activity, "key", 1, true);
        c = ConfigValues.getController();
    }

    private MainAdRequest request(String json) throws Exception {
        MainAdRequest r = c.createRequest(new AdRequestParams(false, false, false, false));
        // The request has to be in the controller's list, or lookups such as getRequestById and
        // getNextRequest would not find it.
        c.requests.add(r);
        r.setWaterfallListener(new Waterfall.Data(new JSONObject(json), AdType.Interstitial));
        return r;
    }

    private static AdUnit unit(String json) throws Exception {
        return AdRequestParser.parse(new JSONObject(json), false);
    }

    private ads.MainAdObject ad(MainAdRequest r) throws Exception {
        return new ads.MainAdObject(r, c.getNetworkManager().getNetwork("standin"), unit("{\"status\":\"standin\",\"id\":\"a\",\"ecpm\":1.5}"), c);
    }

    @Test
    public void waterfallIsReusedWithinItsTimeout() throws Exception {
        // A waterfall_cache_timeout of 60 lets a second load reuse the first waterfall rather than
        // ask the server again.
        inventory(waterfall(",\"waterfall_cache_timeout\":60", "standin:a1:2.0"), "{}");
        Appodeal.cache(activity, 1);
        await(() -> Appodeal.isLoaded(1));
        c.load(activity, new AdRequestParams(false, true, false, false));
        await(() -> c.getRequests().size() == 2 && Appodeal.isLoaded(1));
        assertTrue(c.getLastRequest().isFromCache());
        // Two requests are made, but AdServer received only one, so the second was served from the
        // cached waterfall.
        assertEquals(1, AdServer.received.size());
    }

    @Test
    public void lowerOfferIsSkippedAndFilledPlacementsAreNotLoaded() throws Exception {
        MainAdRequest r = request(waterfall("", "standin:x:1.2"));
        ads.MainAdObject loaded = ad(r);
        r.setCurrentAd(loaded);
        // The offer pays 1.2 while the current ad pays 1.5, so the load is skipped, the current ad
        // stays and the request ends with a single loaded callback.
        c.loadRequest(r, 0, false, false);
        assertTrue(logged("Load Skipped: Standin - eCPM: 1.20"));
        assertSame(loaded, r.getCurrentAd());
        assertTrue(r.isDone());
        assertEquals("[loaded]", events.toString());

        MainAdRequest placed = request("{\"ads\":[{\"status\":\"standin\",\"id\":\"y\",\"target_placements\":[\"p\"]}]}");
        // Placement p is already taken, so the only ad aimed at p is not loaded and the request
        // fails with NOFILL (2).
        placed.getAdsByPlacement().put("p", loaded);
        c.loadRequest(placed, 0, false, false);
        assertTrue(placed.getActiveAds().isEmpty());
        assertTrue(logged("Request Failed: NOFILL (2)"));
    }

    @Test
    public void requestBookkeeping() throws Exception {
        MainAdRequest r1 = request("{}"), r2 = request("{}"), r3 = request("{}");
        c.setShowingRequest(r1);
        c.loadingRequest = r3;
        // Only r2 is reset, because r1 is showing and r3 is loading.
        c.cancelStaleRequests();
        assertTrue(r2.isReset() && r2.isDone());
        assertFalse(r1.isReset() || r3.isReset());

        r3.sessionId = r1.getSessionId();
        // When two requests share an id, r3, the later one, is returned, while an empty id matches
        // nothing.
        assertSame(r3, c.getRequestById(r1.getSessionId()));
        assertNull(c.getRequestById(""));
        assertSame(r2, c.getNextRequest(r1));
        assertNull(c.getNextRequest(r3));
        // The last request has no next one, and a request that was never added to the list gives
        // null as well.
        assertNull(c.getNextRequest(c.createRequest(null)));
        assertSame(r2, c.getPreviousRequest());
        c.loadingRequest = r1;
        // The previous request is counted from the loading one, so with r1, the first, loading
        // there is none.
        assertNull(c.getPreviousRequest());
    }

    @Test
    public void loadIfNeededAndTryShowNow() throws Exception {
        MainAdRequest r = request("{}");
        r.setCurrentAd(ad(r));
        r.setFromCache(true);
        c.loadIfNeeded(activity);
        // With a current ad from the cache, loadIfNeeded only reports loaded and starts no load.
        assertEquals("[loaded]", events.toString());
        c.setCacheEnabled(true);
        c.loadIfNeeded(activity);
        // Turning the cache on does not add a second request while the current one can serve.
        assertEquals(1, c.getRequests().size());

        c.setCacheEnabled(false);
        assertFalse(c.tryShowNow());
        c.setCacheEnabled(true);
        assertTrue(c.tryShowNow());
        // A second call in a row returns false, and it only returns true again once showPending is
        // set.
        assertFalse(c.tryShowNow());
        c.showPending = true;
        assertTrue(c.tryShowNow());
        await(() -> c.getLastRequest().isDone());
    }

    @Test
    public void cacheSizeBoundsAndLogText() throws Exception {
        c.updateCacheSize();
        // With nothing set, the cache size comes out as 6000.
        assertEquals(6000, c.getCacheSize());
        c.setCacheSize(90000);
        c.updateCacheSize();
        // Setting 90000 reads back as 100000 after the update.
        assertEquals(100000, c.getCacheSize());
        settings.ConfigManager.segments = new settings.ConfigManager.Segments(new JSONObject("{\"ratio\":{\"interstitial\":0}}"));
        c.setCacheSize(5000);
        c.updateCacheSize();
        // With the segment ratio for interstitial set to 0, setting 5000 reads back as 10000.
        assertEquals(10000, c.getCacheSize());

        AdUnit u = unit("{\"status\":\"standin\",\"id\":\"abcdef12\",\"ecpm\":1.5,\"exp_time\":30}");
        c.logLoadResult("Tag", u, null);
        c.logLoadResult("Tag", u, LoadingError.NoFill);
        assertTrue(logged("[Interstitial] Tag: Standin - eCPM: 1.50, precache: false, expTime: 30, id: abcde..."));
        // The eCPM is printed with two decimals and the id is cut to its first five characters
        // plus "...", so "abcdef12" becomes "abcde..."; an error adds its name and code before the
        // eCPM.
        assertTrue(logged("[Interstitial] Tag: Standin - NOFILL (2) - eCPM: 1.50, precache: false, expTime: 30, id: abcde..."));
        ShadowLog.clear();
        Appodeal.setLogLevel(Log.LogLevel.none);
        c.logLoadResult("Tag", u, null);
        // At log level none, logLoadResult writes nothing at all.
        assertTrue(ShadowLog.getLogsForTag(Log.TAG).isEmpty());
    }
}
