/*
 * Robolectric tests drive the ad manager through a full app launch. Each test writes remote config
 * JSON and network fill switches into Settings, launches MainActivity through AppRun, waits for
 * the QR fragment, and then inspects the AdManager held by MyApplication. Settings and the
 * Firestore adCTRs collection are shared state, and both are cleared after every test. The main
 * looper runs posted work only when idle() is called, so tests call it after any action whose
 * effects are posted. Events records callback names in arrival order, so assertions can compare
 * exact event sequences.
 */
package ads.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import app.qrcheck.CheckQrFragment;
import callbacks.AdCallback;

import com.MainActivity;
import com.MyApplication;
import com.ads.views.BannerLinearLayout;
import com.appodeal.ads.AppodealRun;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import free.qr.code.reader.barcode.scanner.v3.R;
import standin.Settings;
import start.AppRun;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * IDS is an unclosed JSON object, so callers append comma-led pairs and the closing brace. For
     * example, start(",\"forceCT\":1") writes IDS + ",\"forceCT\":1}".
     */
    static final String IDS = "{\"smEnabled\":0,\"admobId\":\"app\",\"admobId_banner\":\"ban\",\"admobId_interstitial\":\"int\","
            + "\"admobId_rewarded\":\"rew\",\"ironsourceId\":\"is1\",\"startappId\":\"sa1\"";

    /**
     * Set by start and reused by tests to drive pause, stop, start and resume. Tests that call
     * AppRun.launch directly leave it at its old value.
     */
    ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Config values and impression counts would otherwise carry over into the next test.
        Settings.clear();
        FirebaseFirestore.getInstance().clearPersistence();
    }

    /** Starts the app with the ad IDs and more remote config, and waits for the QR screen. */
    MainActivity start(String more) throws Exception {
        Settings.set("remoteconfig.json", IDS + more + "}");
        controller = AppRun.launch(null);
        MainActivity a = controller.get();
        // The QR fragment appearing marks the end of launch. If it does not appear within 10000
        // ms, the assertion fails rather than letting the test hang.
        assertTrue(AppRun.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof CheckQrFragment, 10000));
        // Runs work still queued on the main looper, so the caller sees settled state.
        idle();
        return a;
    }

    static AdManager m() {
        // Each call reads through MyApplication.getInstance(), so tests never hold a manager
        // reference across relaunches.
        return MyApplication.getInstance().getAdManager();
    }

    static void idle() {
        // Runs every task due now on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Dialog d, String tag) {
        // A missing tag makes findViewWithTag return null and fails the test. The idle afterwards
        // lets work posted by the click handler finish.
        d.getWindow().getDecorView().findViewWithTag(tag).performClick();
        idle();
    }

    static Object impressions(String network) {
        DocumentSnapshot doc = FirebaseFirestore.getInstance().collection("adCTRs").document(network).get().getResult();
        // Returns null when the network has no document, so a missing record is told apart from a
        // zero count.
        return doc.exists() ? doc.getData().get("impressions") : null;
    }

    static void refetch(String json) {
        // Replaces the whole config, so callers pass a complete closed object such as IDS +
        // "...}". The fetch result is not awaited.
        Settings.set("remoteconfig.json", json);
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }

    /**
     * Turns each AdCallback event into one word in a list, so a test can detect missing, extra or
     * reordered events.
     */
    static class Events extends AdCallback {
        final List<String> seen = new ArrayList<>();

        @Override public void onAdLoaded() { seen.add("loaded"); }
        @Override public void onAdFailedToLoad() { seen.add("failed"); }
        @Override public void onAdShown() { seen.add("shown"); }
        @Override public void onAdClicked() { seen.add("clicked"); }
        @Override public void onAdClosed() { seen.add("closed"); }
        @Override public void onRewardEarned() { seen.add("reward"); }
    }

    @Test
    public void initTakesIdsPerNetworkAndInitializesSdks() throws Exception {
        Settings.set("status.url", "jp");
        ShadowLog.clear();
        // With status.url set to jp and admobMinTier 1 and no tier lists, no AdMob interstitial ID
        // is taken. IronSource and StartApp IDs still arrive, and their SDK init logs them.
        start(",\"admobMinTier\":1");
        assertNull(m().adConfig.getAdMobInterstitialId());
        assertEquals("is1", m().adConfig.getIronSourceId());
        assertEquals("sa1", m().adConfig.getStartAppId());
        assertTrue(ShadowLog.getLogsForTag("IronSource").toString().contains("app key is1"));
        assertTrue(ShadowLog.getLogsForTag("StartApp").toString().contains("app ID sa1"));
    }

    @Test
    public void tierChecksAndSafeModeGrouping() throws Exception {
        Settings.set("status.url", "us");
        MainActivity a = start(",\"admobMinTier\":2,\"countriesTier1\":\"us,de\",\"countriesTier2\":\"jp,br\"");
        // With admobMinTier 2, us (tier 1) and jp (tier 2) both get the interstitial ID, while zz,
        // in neither list, gets null. The third init argument is the country.
        String[][] cases = {{"us", "int"}, {"jp", "int"}, {"zz", null}};
        for (String[] c : cases) {
            // A fresh manager per case keeps one init's IDs from leaking into the next.
            AdManager x = new AdManager();
            x.init(false, true, c[0]);
            assertEquals(c[0], c[1], x.adConfig.getAdMobInterstitialId());
        }
        AdManager notAllowed = new AdManager();
        // A false second argument keeps AdMob off even for the tier-1 country us.
        notAllowed.init(false, false, "us");
        assertNull(notAllowed.adConfig.getAdMobId());
        // Once admobMinTier drops to 1, jp, now only in tier 2, no longer qualifies for AdMob.
        refetch(IDS + ",\"admobMinTier\":1,\"countriesTier1\":\"us\",\"countriesTier2\":\"jp\"}");
        AdManager tier1 = new AdManager();
        tier1.init(false, true, "jp");
        assertNull(tier1.adConfig.getAdMobId());

        // disable || (safe mode && !showAdsOnSafeMode)
        AdManager disabled = new AdManager();
        // A true first argument disables every network, so even StartApp gets no ID.
        disabled.init(true, true, "us");
        assertNull(disabled.adConfig.getStartAppId());
        // Turning on smEnabled without showAdsOnSafeMode withholds the IronSource ID.
        a.smEnabled = true;
        AdManager safe = new AdManager();
        safe.init(false, true, "us");
        assertNull(safe.adConfig.getIronSourceId());
        // With showAdsOnSafeMode set to 1, safe mode shows ads again, but a true disable flag
        // still wins, as the next manager checks.
        refetch(IDS + ",\"showAdsOnSafeMode\":1}");
        AdManager safeShown = new AdManager();
        safeShown.init(false, true, "us");
        assertEquals("is1", safeShown.adConfig.getIronSourceId());
        AdManager safeDisabled = new AdManager();
        safeDisabled.init(true, true, "us");
        assertNull(safeDisabled.adConfig.getIronSourceId());
    }

    @Test
    public void bannerChainFallsThroughToStartApp() throws Exception {
        // With AdMob and IronSource unfilled, the banner chain must end at a StartApp Banner as
        // the last child, and the container stays visible.
        Settings.set("admob.fill", "false");
        Settings.set("ironsource.fill", "false");
        MainActivity a = start("");
        ViewGroup bannerView = a.findViewById(R.id.bannerView);
        View last = bannerView.getChildAt(bannerView.getChildCount() - 1);
        assertTrue(last instanceof Banner);
        assertEquals(View.VISIBLE, bannerView.getVisibility());
    }

    @Test
    public void bannerContainerBlocksClicksAsConfigured() throws Exception {
        // bannerPreventTime 5000 blocks taps for the first 5000 ms. admobLockdown 30 makes an
        // accepted click hide the AdMob banner.
        MainActivity a = start(",\"bannerPreventTime\":5000,\"admobLockdown\":30");
        BannerLinearLayout container = a.findViewById(R.id.bannerContainer);
        View ad = container.findViewWithTag("ad");
        // This tap falls inside the prevent window, so no click time is stored.
        tap(container, ad);
        assertEquals(0L, m().getAdMobClickedTime());
        // Moves the paused clock 1 ms past the 5000 ms window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
        tap(container, ad);
        assertTrue(m().getAdMobClickedTime() > 0);
        // A click during a lockdown hides the AdMob banner and IronSource takes its place.
        assertEquals(View.GONE, ((View) ad.getParent()).getVisibility());

        // Clearing the SETTINGS preferences drops the stored click time, so the second launch
        // starts from zero.
        a.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit().clear().commit();
        // With bannerCtLower 100, a tap outside any prevent window still records no click.
        MainActivity b = start(",\"bannerCtLower\":100");
        BannerLinearLayout blocked = b.findViewById(R.id.bannerContainer);
        tap(blocked, blocked.findViewWithTag("ad"));
        assertEquals(0L, m().getAdMobClickedTime());
    }

    static void tap(ViewGroup container, View target) {
        int[] c = new int[2];
        int[] t = new int[2];
        container.getLocationInWindow(c);
        target.getLocationInWindow(t);
        // The offsets turn window coordinates into container-relative ones. The extra 2 px places
        // the point just inside the target's top-left corner.
        float x = t[0] - c[0] + 2;
        float y = t[1] - c[1] + 2;
        long now = SystemClock.uptimeMillis();
        // Events go to the container, so BannerLinearLayout's own touch handling sees them before
        // the child does.
        container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // An UP 10 ms after the DOWN at the same point forms a tap.
        container.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void interstitialShowClickCloseReachFirstListenerAndCtr() throws Exception {
        // forceCT 1 makes networks ready without a CTR check. admobLockdown 30 arms the AdMob
        // click lockdown.
        start(",\"forceCT\":1,\"admobLockdown\":30");
        assertEquals("admob", m().getReadyNetwork());
        Events main = new Events();
        Events qr = new Events();
        // qr is registered through preload and main through setAdListener. While main is set, it
        // alone receives the events.
        m().preloadInterstitials(qr);
        m().setAdListener(main);
        idle();
        assertTrue(m().showAd());
        idle();
        Dialog ad = AppRun.dialog();
        // Showing the ad writes one impression to adCTRs under admob.
        assertEquals(1L, impressions("admob"));
        // The click leaves the app for the ad's target.
        click(ad, "ad");
        // Pause and resume mimic leaving for the ad target and returning. After that, the
        // impression count reads 0 and AdMob is no longer ready.
        controller.pause();
        controller.resume();
        idle();
        assertEquals(0L, impressions("admob"));
        assertFalse(m().isNetworkReady("admob"));
        click(ad, "close");
        // The trailing loaded comes from the reload that follows the close.
        assertEquals(List.of("loaded", "shown", "clicked", "closed", "loaded"), main.seen);
        assertTrue(qr.seen.isEmpty());

        // Lockdown: AdMob is skipped; the next ready network shows, and the QR listener gets it.
        m().setAdListener(null);
        assertEquals("ironsource", m().getReadyNetwork());
        assertTrue(m().showAd());
        click(AppRun.dialog(), "close");
        assertEquals(List.of("shown", "closed", "loaded"), qr.seen);
    }

    @Test
    public void failedLoadReachesListener() throws Exception {
        Settings.set("admob.fill", "false");
        start("");
        Events qr = new Events();
        // Nulling the held interstitial makes preload request a new one. With AdMob unfilled, that
        // request fails, the failure reaches qr, and IronSource becomes the ready network.
        m().adMobInterstitial = null;
        m().preloadInterstitials(qr);
        idle();
        assertTrue(qr.seen.contains("failed"));
        assertEquals("ironsource", m().getReadyNetwork());
    }

    @Test
    public void splashButtonShowsReadyAd() throws Exception {
        start("");
        // The splash dialog's button dismisses the dialog and opens an ad dialog carrying a view
        // tagged ad.
        m().showSplashAd();
        idle();
        Dialog splash = AppRun.dialog();
        splash.findViewById(R.id.dialogSplashAdBtn).performClick();
        idle();
        assertFalse(splash.isShowing());
        assertNotNull(AppRun.dialog().getWindow().getDecorView().findViewWithTag("ad"));
    }

    @Test
    public void splashOnOpenAfterFailedAdShowsQrScreenWithSplashAd() throws Exception {
        Settings.set("startapp.fill", "false");
        // With the IronSource ID removed and StartApp unfilled, launch still stops at a splash
        // dialog with no fragment. Its button then leads to the QR screen.
        Settings.set("remoteconfig.json", IDS.replace("\"ironsourceId\":\"is1\",", "") + ",\"adSplashOnOpen\":1}");
        MainActivity a = AppRun.launch(null).get();
        assertTrue(AppRun.waitFor(() -> AppRun.dialog() != null, 10000));
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
        AppRun.dialog().findViewById(R.id.dialogSplashAdBtn).performClick();
        assertTrue(AppRun.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof CheckQrFragment, 5000));
    }

    @Test
    public void splashOnOpenOffersLoadedAdAndQrScreenFollowsItsClose() throws Exception {
        // With adSplashOnOpen and every network filled, the QR fragment waits until the splash ad
        // is closed.
        Settings.set("remoteconfig.json", IDS + ",\"adSplashOnOpen\":1}");
        MainActivity a = AppRun.launch(null).get();
        assertTrue(AppRun.waitFor(() -> AppRun.dialog() != null, 10000));
        AppRun.dialog().findViewById(R.id.dialogSplashAdBtn).performClick();
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
        click(AppRun.dialog(), "close");
        assertTrue(AppRun.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof CheckQrFragment, 5000));

        // A config with no network IDs shows no splash, and the QR screen appears directly.
        Settings.set("remoteconfig.json", "{\"adSplashOnOpen\":1}");
        MainActivity none = AppRun.launch(null).get();
        assertTrue(AppRun.waitFor(() -> none.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof CheckQrFragment, 5000));
    }

    @Test
    public void appodealInterstitialRunsThroughTheBundledSdk() throws Exception {
        // Resets the bundled Appodeal SDK so state from earlier tests does not carry over.
        AppodealRun.resetSdk();
        // One interstitial entry, which the bundled adapter renders with a content view and a
        // close view.
        Settings.set("appodeal.inventory", "{\"interstitial\":{\"main_id\":\"m1\",\"ads\":[{\"status\":\"standin\",\"id\":\"a1\",\"ecpm\":1.0}]}}");
        Settings.set("remoteconfig.json", "{\"smEnabled\":0,\"appodealId\":\"key1\"}");
        MainActivity a = AppRun.launch(null).get();
        // The manager may not exist yet right after launch, hence the null check inside the wait.
        assertTrue(AppRun.waitFor(() -> m() != null && "appodeal".equals(m().getReadyNetwork()), 10000));
        Events qr = new Events();
        m().preloadInterstitials(qr);
        assertTrue(m().showAd());
        idle();
        Dialog ad = AppRun.dialog();
        ad.findViewById(com.appodeal.ads.adapters.standin.Adapter.CONTENT_ID).performClick();
        ad.findViewById(com.appodeal.ads.adapters.standin.Adapter.CLOSE_ID).performClick();
        idle();
        // Load answers of the fallback request may come in between.
        List<String> seen = new ArrayList<>(qr.seen);
        // retainAll drops load events but keeps the order of the rest.
        seen.retainAll(List.of("shown", "clicked", "closed"));
        assertEquals(List.of("shown", "clicked", "closed"), seen);
    }

    @Test
    public void resumeSplashOnEveryNthStart() throws Exception {
        // adSplashOnResumeFreq 2 offers the splash only on every second restart.
        start(",\"adSplashOnResumeFreq\":2");
        Events qr = new Events();
        m().preloadInterstitials(qr);
        Dialog before = AppRun.dialog();
        // The first restart leaves the same dialog in place, so no splash was added.
        controller.pause().stop().start().resume();
        idle();
        assertEquals(before, AppRun.dialog());
        controller.pause().stop().start().resume();
        idle();
        Dialog splash = AppRun.dialog();
        assertNotNull(splash.findViewById(R.id.dialogSplashAdBtn));
        splash.findViewById(R.id.dialogSplashAdBtn).performClick();
        idle();
        click(AppRun.dialog(), "close");
        // The resume callback takes the splash ad's events and lets go at its close.
        assertFalse(qr.seen.contains("closed"));
        m().showAd();
        click(AppRun.dialog(), "close");
        assertTrue(qr.seen.contains("closed"));
        // After any destroyed activity the count restarts at 0: one start more.
        Robolectric.buildActivity(Activity.class).create().destroy();
        for (int i = 0; i < 2; i++) {
            controller.pause().stop().start().resume();
            idle();
            assertFalse(AppRun.dialog() != null && AppRun.dialog().findViewById(R.id.dialogSplashAdBtn) != null);
        }
        controller.pause().stop().start().resume();
        idle();
        assertNotNull(AppRun.dialog().findViewById(R.id.dialogSplashAdBtn));
    }

    @Test
    public void exitAdOnBackWithConfirmOrFinish() throws Exception {
        MainActivity a = start(",\"adSplashOnExit\":1");
        // With adSplashOnExit set, back shows a confirm dialog. Its positive button finishes the
        // activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        idle();
        AlertDialog confirm = (AlertDialog) AppRun.dialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());

        // With no network filled, back finishes at once, with no confirm dialog.
        Settings.set("admob.fill", "false");
        Settings.set("ironsource.fill", "false");
        Settings.set("startapp.fill", "false");
        MainActivity b = start(",\"adSplashOnExit\":1");
        b.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(b.isFinishing());
    }

    @Test
    public void rewardedPreloadsFromEachNetwork() throws Exception {
        start("");
        Events reward = new Events();
        // Preloading fills both the AdMob and StartApp rewarded slots. Closing the StartApp ad
        // yields exactly one reward event.
        m().preloadRewardedAds(reward);
        idle();
        assertNotNull(m().adMobRewardedAd);
        assertTrue(m().startAppRewardedAd.isReady());
        m().startAppRewardedAd.showAd(new AdDisplayListener() {
            public void adHidden(Ad ad) { }
            public void adDisplayed(Ad ad) { }
            public void adClicked(Ad ad) { }
            public void adNotDisplayed(Ad ad) { }
        });
        click(AppRun.dialog(), "close");
        assertEquals(List.of("reward"), reward.seen);
    }

    @Test
    public void ctrThresholdAndLockdownWindow() throws Exception {
        start(",\"forceCT\":1");
        // With checkCtrs(7L), 14 stored impressions leave StartApp disabled, while 15 enable it
        // again.
        for (long count : new long[] {14L, 15L}) {
            // Disabling first makes each pass start from not ready, so readiness can only come
            // from checkCtrs.
            m().setNetworkEnabled("startapp", false);
            FirebaseFirestore.getInstance().collection("adCTRs").document("startapp").set(Collections.singletonMap("impressions", (Object) count));
            m().checkCtrs(7L);
            idle();
            assertEquals(count > 14L, m().isNetworkReady("startapp"));
        }

        m().adConfig.setAdMobLockdown(30L);
        m().saveAdMobClick();
        assertTrue(m().isAdMobRecentlyClicked());
        // A click stored 31 × 60000 ms ago lies outside the 30-minute lockdown.
        MyApplication.getInstance().getCurrentActivity().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit()
                .putLong("ADMOB_CLICKED", System.currentTimeMillis() - 31 * 60000L).commit();
        assertFalse(m().isAdMobRecentlyClicked());
        m().saveAdMobClick();
        // A lockdown of 0 disables the check even for a fresh click.
        m().adConfig.setAdMobLockdown(0L);
        assertFalse(m().isAdMobRecentlyClicked());
    }

    @Test
    public void priorityAndReadiness() throws Exception {
        // AdMob outranks Appodeal, an equal name does not outrank itself, a null current network
        // is always outranked, and a null package gives false.
        assertTrue(AdManager.isHigherPriority("pkg", "admob", "appodeal"));
        assertFalse(AdManager.isHigherPriority("pkg", "appodeal", "admob"));
        assertFalse(AdManager.isHigherPriority("pkg", "appodeal", "appodeal"));
        assertTrue(AdManager.isHigherPriority("pkg", null, "admob"));
        assertFalse(AdManager.isHigherPriority(null, "admob", "startapp"));

        start("");
        // Without ironsourceForceCT, IronSource is not ready after launch. With it, a fresh
        // manager reports ready until the network is disabled, and an unknown name is never ready.
        assertFalse(m().isNetworkReady("ironsource"));
        refetch(IDS + ",\"ironsourceForceCT\":1}");
        AdManager x = new AdManager();
        x.init(false, true, "us");
        assertTrue(x.isNetworkReady("ironsource"));
        x.setNetworkEnabled("ironsource", false);
        assertFalse(x.isNetworkReady("ironsource"));
        assertFalse(x.isNetworkReady("other"));
    }
}
