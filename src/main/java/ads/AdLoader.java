/*
 * Takes a batch of ads for an observer, discards the ones already expired and reports to the
 * callback whether any are left. For each remaining ad it posts an expiry on a main-thread Handler
 * that is unique to the observer and its latest batch. It also registers a close action with
 * MraidEventRegistry, so the observer hears onAdExpired or onAdClosed for each ad.
 */
package ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads a batch of ads for an observer: drops ads already expired, and tells the observer when a
 * loaded ad expires or its display reports it closed.
 */
public final class AdLoader {

    // One expiry timer per observer, for its latest batch.
    private final Map<AdObserver, Handler> timers = new HashMap<>();

    /**
     * Private, so the single instance comes from Companion.getInstance.
     */
    private AdLoader() {
    }

    public void loadAds(AdObserver observer, List<Ad> ads, AdsLoadCallback callback) {
        Handler timer = new Handler(Looper.getMainLooper());
        // A new batch replaces the observer's earlier timer and cancels its pending expiries, so
        // only the latest batch can expire.
        Handler previous = timers.put(observer, timer);
        if (previous != null)
            previous.removeCallbacksAndMessages(null);

        long now = SystemClock.elapsedRealtime();
        int loaded = 0;
        for (Ad ad : ads) {
            // An ad expiring exactly now counts as expired. It is discarded and gets no timer or
            // close action.
            if (ad.getExpiresAt() <= now) {
                callback.onAdDiscarded(ad);
                continue;
            }
            loaded++;
            Runnable expiry = () -> observer.onAdExpired(ad);
            // Example: an ad expiring 5,000 ms from now is posted with a 5,000 ms delay and then
            // reported through onAdExpired.
            timer.postDelayed(expiry, ad.getExpiresAt() - now);
            // The display's close of the ad stops its expiry and tells the observer.
            MraidEventRegistry.onClosed(ad.getKey(), () -> {
                timer.removeCallbacks(expiry);
                observer.onAdClosed(ad);
            });
        }
        // onLoadFailed is called when every ad was discarded, and also for an empty list.
        if (loaded == 0)
            callback.onLoadFailed();
        else
            callback.onLoaded();
    }

    /**
     * Cancels all pending expiries of the observer. Close actions already registered with
     * MraidEventRegistry stay in place.
     */
    public void unregister(AdObserver observer) {
        Handler timer = timers.remove(observer);
        if (timer != null)
            timer.removeCallbacksAndMessages(null);
    }

    public static final class Companion {

        private static AdLoader instance;

        private Companion() {
        }

        /**
         * Creates the instance on first use. The context is not used.
         */
        public static synchronized AdLoader getInstance(Context context) {
            if (instance == null)
                instance = new AdLoader();
            return instance;
        }
    }
}
