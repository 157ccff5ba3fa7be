/*
 * Robolectric tests of AdController. They drive load and show through the Settings store and MRAID
 * events, and check the listener calls, which are recorded in heard as strings, together with the
 * ads list and the stored profig file. Process-wide static state is reset through reflection
 * before each test so results do not depend on test order.
 */
package ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ogury.ed.internal.rG40gY1L0bA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import events.AdEvent;
import standin.Settings;
import startup.AppState;
import startup.LoadState;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdControllerTest {

    /**
     * The listener records each call as a word, and errors as "error" followed by the code, so a
     * test can compare the whole sequence.
     */
    private final List<String> heard = new ArrayList<>();
    private Application app;
    private AdController controller;

    @Before
    public void setUp() throws Exception {
        // The startup state and the on-screen mark live for the process; each test starts afresh.
        Field state = LoadState.class.getDeclaredField("state");
        state.setAccessible(true);
        // 0 is LoadState's NOT_STARTED, so each test runs a fresh startup.
        state.setInt(LoadState.DEFAULT, 0);
        Field onScreen = ShowHelper.class.getDeclaredField("adOnScreen");
        onScreen.setAccessible(true);
        onScreen.setBoolean(null, false);
        Settings.clear();
        Settings.set("ogury.ads", "<p>a</p>");
        app = RuntimeEnvironment.getApplication();

        controller = new AdController(app, new AppState("asset-key"), rG40gY1L0bA.INTERSTITIAL);
        // Set anew in each test, because closing an ad clears the controller's listener.
        controller.setAdListener(listener);
    }

    private final AdListener listener = new AdListener() {
        public void onAdAvailable() { heard.add("available"); }
        public void onAdNotAvailable() { heard.add("notAvailable"); }
        public void onAdLoaded() { heard.add("loaded"); }
        public void onAdNotLoaded() { heard.add("notLoaded"); }
        public void onAdDisplayed() { heard.add("displayed"); }
        public void onAdClicked() { heard.add("clicked"); }
        public void onAdClosed() { heard.add("closed"); }
        public void onAdError(int code) { heard.add("error" + code); }
    };

    /** Loads, then waits (running the main looper) until the listener heard `count` calls in all. */
    private void load(int count) throws Exception {
        controller.load();
        await(count);
    }

    /**
     * Idles the main looper in up to 300 rounds of about 10 ms, which is roughly three seconds. It
     * then waits 100 ms more and idles once again, so calls arriving after the count is reached
     * are also recorded.
     */
    private void await(int count) throws Exception {
        for (int i = 0; i < 300 && heard.size() < count; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
    }

    private File profig() {
        return new File(app.getFilesDir(), "ads/profig.json");
    }

    @Test
    public void loadReportsAdsAvailabilityAndLoading() throws Exception {
        // The default setting, one ad "<p>a</p>", is expected to give available then loaded, and
        // the load writes profig.json.
        load(2);
        assertEquals(Arrays.asList("available", "loaded"), heard);
        assertEquals("<p>a</p>", controller.ads.get(0).getContent());
        assertTrue(profig().isFile());

        Settings.set("ogury.ads", "");
        // An empty ads setting is expected to report notAvailable only.
        load(3);
        assertEquals("notAvailable", heard.get(2));

        Settings.set("ogury.ads", ",");
        // A lone comma is expected to report available, then notLoaded.
        load(5);
        assertEquals(Arrays.asList("available", "notLoaded"), heard.subList(3, 5));
    }

    @Test
    public void loadReportsErrorCodes() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, the load is expected to stop at once with error 1.
        load(1);
        assertEquals(Arrays.asList("error1"), heard);
        shadowOf(connectivity).setActiveNetworkInfo(network);

        Settings.set("ogury.profig.status", "500");
        // A status of 500 for the profig request, and a profig file that is not JSON, are both
        // expected to give error 3.
        load(2);
        Files.write(profig().toPath(), "not json".getBytes());
        load(3);
        assertEquals(Arrays.asList("error3", "error3"), heard.subList(1, 3));

        // The file is deleted before each later case, so no stored profig carries over into the
        // next load.
        profig().delete();
        Settings.set("ogury.profig.status", null);
        Settings.set("ogury.profig.enabled", "false");
        // A disabled profig is expected to give error 2.
        load(4);
        assertEquals("error2", heard.get(3));

        profig().delete();
        Settings.set("ogury.profig.enabled", null);
        Settings.set("ogury.ads.status", "500");
        // A status of 500 for the ads request is expected to give error 0.
        load(5);
        assertEquals("error0", heard.get(4));

        Settings.set("ogury.ads.status", null);
        Settings.set("ogury.ads.ttl", "0");
        // A ttl of 0 is expected to report available, then error 0.
        load(7);
        assertEquals(Arrays.asList("available", "error0"), heard.subList(5, 7));
    }

    @Test
    public void startupReportsInvalidConfigurationThenFailure() throws Exception {
        // With no requested permissions, LoadState reports an invalid configuration, which gives
        // error 5 and returns the startup to NOT_STARTED.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        load(1);
        assertEquals(Arrays.asList("error5"), heard);

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
                new String[]{android.Manifest.permission.INTERNET};
        // A plain file named "ads" makes mkdirs fail, so the startup fails, giving error 6. The
        // second load is answered from the FAILED state, again with error 6.
        assertTrue(new File(app.getFilesDir(), "ads").createNewFile());
        load(2);
        load(3);
        assertEquals(Arrays.asList("error5", "error6", "error6"), heard);
    }

    @Test
    public void showHandsCopyAndDispatchesEventsUntilClose() throws Exception {
        load(2);
        List<AdEvent> events = new ArrayList<>();
        controller.setAdEventCallback(event -> {
            events.add(event);
            return NoResult.INSTANCE;
        });
        List<List<Ad>> shown = new ArrayList<>();
        assertFalse(controller.isAdShowing());
        // show hands the callback a copy of the ads list and marks the ad as showing before the
        // callback's result matters.
        controller.show((context, ads) -> shown.add(ads));
        assertTrue(controller.isAdShowing());
        // A second show while the ad is on screen is refused.
        controller.show((context, ads) -> shown.add(ads));
        assertEquals(1, shown.size());

        assertEquals(controller.ads.get(0), shown.get(0).get(0));
        assertNotSame(controller.ads, shown.get(0));
        assertTrue(ShowHelper.isAdOnScreen());
        String key = shown.get(0).get(0).getKey();
        MraidEventRegistry.dispatch(key, new MraidEvent("adDisplayed"));
        MraidEventRegistry.dispatch(key, new MraidEvent("adClicked"));
        MraidEventRegistry.dispatch(key, new MraidEvent("adClosed"));

        // The refused second show appears as error 7 right after loaded, then the three dispatched
        // events follow in order.
        assertEquals(Arrays.asList("available", "loaded", "error7", "displayed", "clicked", "closed"), heard);
        // The event callback received displayed, clicked and closed, so the third event is CLOSED.
        assertEquals("CLOSED", events.get(2).getType());
        assertFalse(controller.isAdShowing());
        // Closing unregisters the ad's key, so a later dispatch finds no receiver and returns
        // false.
        assertFalse(MraidEventRegistry.dispatch(key, new MraidEvent("adClicked")));
        assertNull(controller.getAdListener());
        assertFalse(ShowHelper.isAdOnScreen());
    }

    @Test
    public void adsLoadedWhileOneShowsAreShownAfterItsClose() throws Exception {
        load(2);
        List<List<Ad>> shown = new ArrayList<>();
        controller.show((context, ads) -> shown.add(ads));
        // A load during a show adds available and loaded without ending the ad on screen.
        load(4);
        assertTrue(controller.isAdShowing());
        MraidEventRegistry.dispatch(shown.get(0).get(0).getKey(), new MraidEvent("adClosed"));
        controller.setAdListener(listener);
        // After the first ad closes, a new show is accepted and hands over the newly loaded ads.
        controller.show((context, ads) -> shown.add(ads));
        MraidEventRegistry.dispatch(shown.get(1).get(0).getKey(), new MraidEvent("adClosed"));

        assertEquals(2, shown.size());
        assertFalse(controller.isAdShowing());
    }

    @Test
    public void closedAdsStopTheirExpiryAndTheirKeys() throws Exception {
        // Two ads with a ttl of 5 seconds, so an expiry check would run within the six seconds
        // idled below.
        Settings.set("ogury.ads", "<p>one</p>,<p>two</p>");
        Settings.set("ogury.ads.ttl", "5");
        load(2);
        List<List<Ad>> shown = new ArrayList<>();
        controller.show((context, ads) -> shown.add(ads));
        for (Ad ad : shown.get(0))
            MraidEventRegistry.dispatch(ad.getKey(), new MraidEvent("adClosed"));
        // The last close drops the listener; one set afterwards would hear an expiry.
        controller.setAdListener(listener);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));

        // One "closed" is heard for the two closes, and no expiry error follows, because closing
        // cancels each ad's expiry.
        assertEquals(Arrays.asList("available", "loaded", "closed"), heard);
        assertTrue(controller.ads.isEmpty());
        for (Ad ad : shown.get(0))
            assertFalse(MraidEventRegistry.dispatch(ad.getKey(), new MraidEvent("adClosed")));
    }

    @Test
    public void expiredAndClosedAdsAreRemovedAndDestroyIgnoresLaterAnswers() throws Exception {
        Settings.set("ogury.ads.ttl", "5");
        load(2);
        // Without a close, the ad expires after 5 seconds, which is reported as error 4 and
        // empties the list.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("error4", heard.get(2));
        assertTrue(controller.ads.isEmpty());

        load(5);
        // Calling onAdClosed directly also removes the ad from the list.
        controller.onAdClosed(controller.ads.get(0));
        assertTrue(controller.ads.isEmpty());

        load(7);
        controller.ads.clear();
        profig().delete();
        controller.load();
        // destroy right after load: no further calls are expected and no profig file is written
        // for this load.
        controller.destroy();
        await(8);
        assertEquals(7, heard.size());
        assertFalse(profig().exists());

        AdController other = new AdController(app, new AppState("asset-key"), rG40gY1L0bA.INTERSTITIAL);
        other.load();
        shadowOf(getMainLooper()).idle();
        // A controller destroyed only after one idle is still expected to leave profig.json
        // written while keeping its ads list empty.
        other.destroy();
        await(8);
        assertTrue(profig().exists());
        assertTrue(other.ads.isEmpty());
    }

    @Test
    public void repeatedLoadKeepsOneCheckAndEmptyAdKeepsOldList() throws Exception {
        controller.load();
        // The first load's extra call gives no second pair of reports, even after a further 300 ms
        // wait.
        load(2);
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("available", "loaded"), heard);

        Settings.set("ogury.ads", "<p>b</p>,");
        // A batch containing an empty entry reports available, then notLoaded, and keeps the
        // previous single "<p>a</p>" ad instead of replacing the list.
        load(4);
        assertEquals(Arrays.asList("available", "notLoaded"), heard.subList(2, 4));
        assertEquals(1, controller.ads.size());
        assertEquals("<p>a</p>", controller.ads.get(0).getContent());
    }
}
