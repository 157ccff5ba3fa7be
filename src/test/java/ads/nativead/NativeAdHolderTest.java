/*
 * Tests how NativeAdHolder factories copy mapper data into holders, and check the text and image
 * asset maps, first-image lookup and destroy. mapper() builds dynamic proxies that fake any mapper
 * interface. A String read returns the called method's name, so an assertion such as "zzk" shows
 * which mapper method fed which getter. A failing proxy throws RemoteException from every call,
 * which checks that each factory returns null and logs the failure under the tag Ads.
 */
package ads.nativead;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;

import androidx.collection.SimpleArrayMap;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The plain Application replaces the app's own, so the holder is tested without app start-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeAdHolderTest {

    /**
     * Shared by the mappers as the wrapped view, so assertSame can tell it came through.
     */
    final View view = new View(RuntimeEnvironment.getApplication());

    /** The README's example mapper. */
    static class MyContentMapper implements oSI6ZQugQU1Bah {
        private final View headlineView;
        MyContentMapper(View headlineView) { this.headlineView = headlineView; }
        public kINX2eplh4JPm8RgabXmsNkhOC TDwBSoQGrIKOKkCvN() { return new kINX2eplh4JPm8RgabXmsNkhOC() {}; }
        public ftDhxSjOj3R6uXt7CWg NwRLqC9m4e0eb() { return null; }
        /**
         * Read back by getHeadlineView, which must return this same view.
         */
        public IObjectWrapper zzr() { return ObjectWrapper.wrap(headlineView); }
        public String zze() { return "Fresh coffee"; }
        /**
         * A leading Binder lets getFirstImage find an image, as the assets test checks.
         */
        public List<?> zzf() { return Collections.singletonList(new Binder()); }
        public String zzg() { return "Roasted today"; }
        public Bundle sbt4lQU1VK() { return null; }
        public String zzi() { return "Order"; }
        public IObjectWrapper zzu() { return null; }
        public IObjectWrapper zzv() { return null; }
        public String zzj() { return "Corner Cafe"; }
        public RR8rP8335xT3MjOfJ7lD1a zzh() { return () -> null; }
    }

    /** Answers each read by its return type; a String read gives the method's name. */
    <T> T mapper(Class<T> type, boolean fail) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (fail) throw new RemoteException("gone");
            Class<?> r = m.getReturnType();
            // For example, the install mapper's store read returns "zzk", and its price read
            // returns "zzl".
            if (r == String.class) return m.getName();
            if (r == double.class) return 4.5;
            if (r == float.class) return 1.5f;
            if (r == IObjectWrapper.class) return ObjectWrapper.wrap(view);
            // Any other return type, including Bundle and lists, is answered with null.
            return null;
        }));
    }

    @Test
    public void holdersFromMappers() {
        NativeAdHolder content = NativeAdHolder.fromContentAd(new MyContentMapper(view));
        // Content maps to type 1, install to type 2, and the asset and unified forms to type 6.
        assertEquals(1, content.getMappingType());
        assertEquals("Fresh coffee", content.getHeadline());
        assertEquals("Corner Cafe", content.getAdvertiser());
        assertNotNull(content.getLogo());
        assertSame(view, content.getHeadlineView());
        NativeAdHolder contentAssets = NativeAdHolder.fromContentAssets(new MyContentMapper(view));
        assertEquals(6, contentAssets.getMappingType());
        // The content mapper offers no rating, so the assets form reports -1.0.
        assertEquals(-1.0, contentAssets.getStarRating(), 0);
        assertEquals("Corner Cafe", contentAssets.getAdvertiser());

        NativeAdHolder install = NativeAdHolder.fromAppInstallAd(mapper(nb3eKfoFvF9KqLd34OG23.class, false));
        assertEquals(2, install.getMappingType());
        assertEquals("zzk", install.getStore());
        assertEquals("zzl", install.getPrice());
        assertEquals(4.5, install.getStarRating(), 0);
        assertSame(view, install.getMediaView());
        NativeAdHolder installAssets = NativeAdHolder.fromAppInstallAssets(mapper(nb3eKfoFvF9KqLd34OG23.class, false));
        assertEquals(6, installAssets.getMappingType());
        assertNull(installAssets.getAdvertiser());
        // This asserts 0, although the proxy answers 1.5f to any float read.
        assertEquals(0f, installAssets.getMediaAspectRatio(), 0);

        NativeAdHolder unified = NativeAdHolder.fromUnifiedAd(mapper(K24g4jz4NYQzsIBizkD.class, false));
        assertEquals(6, unified.getMappingType());
        assertEquals(1.5f, unified.getMediaAspectRatio(), 0);
        assertEquals("zzj", unified.getAdvertiser());
    }

    @Test
    public void remoteExceptionGivesNullAndLoggedFailure() {
        ShadowLog.clear();
        assertNull(NativeAdHolder.fromAppInstallAd(mapper(nb3eKfoFvF9KqLd34OG23.class, true)));
        assertNull(NativeAdHolder.fromAppInstallAssets(mapper(nb3eKfoFvF9KqLd34OG23.class, true)));
        assertNull(NativeAdHolder.fromContentAd(mapper(oSI6ZQugQU1Bah.class, true)));
        assertNull(NativeAdHolder.fromContentAssets(mapper(oSI6ZQugQU1Bah.class, true)));
        assertNull(NativeAdHolder.fromUnifiedAd(mapper(K24g4jz4NYQzsIBizkD.class, true)));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Ads");
        // One log entry per factory, five in all, each carrying the RemoteException.
        assertEquals(5, logs.size());
        for (ShadowLog.LogItem log : logs) assertTrue(log.throwable instanceof RemoteException);
    }

    @Test
    public void assets() {
        NativeAdHolder holder = NativeAdHolder.fromContentAd(new MyContentMapper(view));
        // A stored text asset overrides the getter's value.
        holder.putAsset("price", "2 EUR");
        assertEquals("2 EUR", holder.getPrice());
        gpLHBQGjbWbNtH8MP icon = new gpLHBQGjbWbNtH8MP() {};
        holder.putImageAsset("icon", icon);
        assertSame(icon, holder.getImageAssets().get("icon"));
        // getExtras returns the same instance on every call.
        assertSame(holder.getExtras(), holder.getExtras());
        assertSame(holder.getImages().get(0), holder.getFirstImage().asBinder());
    }

    @Test
    public void putAssetWithNullRemoves() {
        NativeAdHolder holder = NativeAdHolder.fromContentAd(new MyContentMapper(view));
        // A null value removes the key instead of storing null.
        holder.putAsset("headline", null);
        holder.putImageAsset("icon", new gpLHBQGjbWbNtH8MP() {});
        holder.putImageAsset("icon", null);
        assertFalse(holder.getTextAssets().containsKey("headline"));
        assertTrue(holder.getImageAssets().isEmpty());
    }

    @Test
    public void firstImageOnlyFromLeadingBinder() {
        NativeAdHolder holder = new NativeAdHolder();
        // A new holder has null images. An empty list, or a list whose first item is not a Binder,
        // also gives null.
        assertNull(holder.getFirstImage());
        holder.images = Collections.emptyList();
        assertNull(holder.getFirstImage());
        holder.images = Arrays.asList("not a binder", new Binder());
        assertNull(holder.getFirstImage());
    }

    @Test
    public void destroyClearsHandedOutMapsAndHandles() {
        NativeAdHolder holder = NativeAdHolder.fromContentAd(new MyContentMapper(view));
        holder.putImageAsset("icon", new gpLHBQGjbWbNtH8MP() {});
        int[] destroyed = {0};
        // Each handle counts its own destroy call, so destroy must call both exactly once.
        holder.setHeadlineAdView(() -> destroyed[0]++);
        holder.setStoreAdView(() -> destroyed[0]++);
        SimpleArrayMap<?, ?> texts = holder.getTextAssets(), images = holder.getImageAssets();
        holder.destroy();
        // Maps obtained before destroy are emptied in place, not replaced.
        assertTrue(texts.isEmpty() && images.isEmpty());
        assertEquals(2, destroyed[0]);
        assertNull(holder.getHeadlineView());
        // Extras stay non-null after destroy.
        assertNotNull(holder.getExtras());
    }
}
