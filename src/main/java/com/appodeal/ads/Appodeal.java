/*
 * A static facade that holds the SDK's global state and routes calls by type mask. initialize must
 * run first: it stores the context, activity, key and consent, hooks app-state tracking, loads the
 * saved config, then starts the interstitial controllers and the plain banner and video ads.
 * cache, show and isLoaded send mask bits 1 and 2 to the interstitial controllers and bits 4, 64
 * and 128 to the PlainAd objects. The full-screen showing state is shared through isShowing, which
 * onAdClosed clears before letting controllers show anything that was deferred.
 */
package com.appodeal.ads;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.ViewGroup;

import com.appodeal.ads.utils.ActivityUtils;
import com.appodeal.ads.utils.AppStateCallback;
import com.appodeal.ads.utils.Log;
import com.appodeal.ads.utils.app.AppState;
import com.appodeal.ads.utils.app.AppStateManager;

import org.json.JSONArray;
import org.json.JSONObject;

import adcore.AdRequestParser;
import adcore.AppodealCallbacks;
import adcore.ResponseCallback;
import app.ads.AdCache;
import app.ads.AdUnit;

/**
 * The Appodeal facade. Type masks: interstitial 3 (main 1, fallback 2), banner 4 (shown with 64
 * into the banner view), non-skippable video 128. Interstitials run through Interstitial and its
 * two controllers; banner and video are loaded plainly from the server's first usable item.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class Appodeal {

    public interface PreloadCallback {
        void onPreload();
    }

    public static Context context;
    public static Activity activity;
    // Set by appState when the stored activity pauses; onRequestFailed reads it to decide whether
    // interstitial handlers have to be failed.
    public static boolean paused;
    // The video's onAdShown sets it, and the interstitial branch of show reads it both to refuse a
    // second full-screen ad and as its return value. onAdClosed clears it.
    public static boolean isShowing;
    public static AppodealCallbacks callbacks;
    public static PreloadCallback preloadCallback;
    public static Log.LogLevel logLevel = Log.LogLevel.none;
    public static String appKey;
    public static boolean consent;
    public static boolean initialized;
    // A mask of types whose auto-cache is off. A set bit stops initialize, and for video also a
    // close, from loading automatically.
    public static int autoCacheOff;
    public static boolean locationPermissionCheck = true;
    public static boolean storagePermissionCheck = true;
    public static int bannerViewId;
    public static BannerCallbacks bannerCallbacks;
    public static NonSkippableVideoCallbacks videoCallbacks;
    // Created when the class loads, so their NetworkManagers exist before initialize, which only
    // initializes them.
    public static PlainAd banner = new PlainAd(AdType.Banner);
    public static PlainAd video = new PlainAd(AdType.NonSkippableVideo);

    public static final AppStateCallback appState = new AppStateCallback() {
        @Override
        public void onConfigChanged(Configuration newConfig) {
        }

        @Override
        public void onAppState(Activity current, AppState state) {
            // Any resumed activity replaces the stored one. A pause counts only for the stored
            // activity, so an older activity pausing after a newer one resumed leaves paused
            // false.
            if (state == AppState.Resumed) {
                activity = current;
                paused = false;
                NetworkState.onResume(current);
            } else if (state == AppState.Paused && current == activity) {
                paused = true;
            }
        }
    };

    public static void initialize(Activity activity, String appKey, int adTypes, boolean consent) {
        // The application context is kept because it outlives the activity that called initialize.
        Appodeal.context = activity.getApplicationContext();
        Appodeal.activity = activity;
        Appodeal.appKey = appKey;
        Appodeal.consent = consent;
        AppStateManager.All.attach(activity.getApplication());
        AppStateManager.All.register(appState);
        // The permission checks only log; initialization continues either way.
        if (locationPermissionCheck && !ActivityUtils.isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Log.log("Appodeal", "Initialize", "no location permission");
        }
        if (!ActivityUtils.isStorageAllowed(context)) {
            Log.log("Appodeal", "Initialize", "no storage permission");
        }
        // The segment and config a former session's answers left.
        settings.ConfigManager.load(context);
        // Set before the controllers and plain ads start, because PlainAd.load refuses to run
        // while it is false.
        initialized = true;
        if ((adTypes & 3) != 0) {
            // Every controller is initialized before any of them runs tryShowNow, so neither tries
            // to show before both exist.
            Interstitial.getInstance().reset();
            for (AdRequestController controller : interstitialControllers(adTypes)) {
                controller.initialize(context);
            }
            for (AdRequestController controller : interstitialControllers(adTypes)) {
                controller.tryShowNow();
            }
        }
        for (PlainAd plain : new PlainAd[]{banner, video}) {
            if ((adTypes & plain.adType.getCode()) != 0) {
                plain.networkManager.initialize(context);
                // A type whose auto-cache is off is initialized but not loaded; the app must call
                // cache for it.
                if ((autoCacheOff & plain.adType.getCode()) == 0) {
                    plain.load(activity);
                }
            }
        }
    }

    public static AdRequestController[] interstitialControllers(int adTypes) {
        // Bits 1 and 2 together give both controllers, main first; for example, mask 7 also gives
        // both, while mask 4 gives none. The main-first order makes it win eCPM ties in show.
        if ((adTypes & 3) == 3) {
            return new AdRequestController[]{ConfigValues.getController(), FallbackConfigValues.getController()};
        } else if ((adTypes & 1) != 0) {
            return new AdRequestController[]{ConfigValues.getController()};
        } else if ((adTypes & 2) != 0) {
            return new AdRequestController[]{FallbackConfigValues.getController()};
        }
        return new AdRequestController[0];
    }

    public static void setAutoCache(int adTypes, boolean autoCache) {
        for (AdRequestController controller : interstitialControllers(adTypes)) {
            controller.setCacheEnabled(autoCache);
        }
        // Interstitial controllers receive the flag directly, while the mask records it for the
        // plain ads. For example, with autoCacheOff at 0, setAutoCache(128, false) makes it 128,
        // and setAutoCache(128, true) makes it 0 again.
        autoCacheOff = autoCache ? autoCacheOff & ~adTypes : autoCacheOff | adTypes;
    }

    public static void disableLocationPermissionCheck() {
        locationPermissionCheck = false;
    }

    public static void disableWriteExternalStoragePermissionCheck() {
        storagePermissionCheck = false;
    }

    public static void setBannerViewId(int bannerViewId) {
        Appodeal.bannerViewId = bannerViewId;
    }

    public static void setBannerCallbacks(BannerCallbacks callbacks) {
        bannerCallbacks = callbacks;
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        Interstitial.getInstance().setCallbacks(callbacks);
    }

    public static void setNonSkippableVideoCallbacks(NonSkippableVideoCallbacks callbacks) {
        videoCallbacks = callbacks;
    }

    public static void setLogLevel(Log.LogLevel level) {
        logLevel = level;
    }

    public static Log.LogLevel getLogLevel() {
        return logLevel;
    }

    public static void cache(Activity activity, int adTypes) {
        // A null activity keeps the one already stored.
        if (activity != null) {
            Appodeal.activity = activity;
        }
        // Banner- or video-only masks give an empty controller array, so this loop is skipped for
        // them.
        for (AdRequestController controller : interstitialControllers(adTypes)) {
            controller.loadAdsByContext(activity);
        }
        if ((adTypes & 4) != 0) {
            banner.load(activity);
        }
        if ((adTypes & 128) != 0) {
            video.load(activity);
        }
    }

    // An interstitial shows the loaded ad with the higher eCPM of the two controllers.
    public static boolean show(Activity activity, int adTypes) {
        if (activity != null) {
            Appodeal.activity = activity;
        }
        if ((adTypes & 3) != 0) {
            AdRequestController best = null;
            for (AdRequestController controller : interstitialControllers(adTypes)) {
                // Compares the current ads' eCPM; on a tie the first controller (main) stays best.
                // For example, main at 2.0 and fallback at 3.0 picks the fallback.
                if (isLoaded(controller) && (best == null
                        || best.getLastRequest().getCurrentAd().getEcpm() < controller.getLastRequest().getCurrentAd().getEcpm())) {
                    best = controller;
                }
            }
            if (best == null || isShowing) {
                return false;
            }
            best.onShow(activity);
            // Returns whatever isShowing is after onShow, so the result is true only if something
            // set it during that call.
            return isShowing;
        }
        // Interstitial bits take priority: the interstitial branch above returns first, so mask 3
        // | 4 never shows the banner.
        if ((adTypes & (4 | 64)) != 0) {
            return banner.show(activity);
        }
        if ((adTypes & 128) != 0) {
            return video.show(activity);
        }
        return false;
    }

    public static boolean isLoaded(int adTypes) {
        boolean loaded = false;
        for (AdRequestController controller : interstitialControllers(adTypes)) {
            loaded |= isLoaded(controller);
        }
        if ((adTypes & (4 | 64)) != 0) {
            loaded |= banner.loaded;
        }
        if ((adTypes & 128) != 0) {
            loaded |= video.loaded;
        }
        return loaded;
    }

    public static boolean isLoaded(AdRequestController controller) {
        AdCache request = controller.getLastRequest();
        // A request counts as loaded only if it reports a loaded ad and also has a current ad to
        // show.
        return request != null && request.hasLoadedAd() && request.getCurrentAd() != null;
    }

    public static boolean isPrecache(int adTypes) {
        for (AdRequestController controller : interstitialControllers(adTypes)) {
            if (isLoaded(controller) && controller.getLastRequest().getCurrentAd().isPrecache()) {
                return true;
            }
        }
        return false;
    }

    public static void onAdLoaded() {
        // Logs both states from a single call, main as mask 1 and fallback as mask 2.
        Log.log("Interstitial", "Loaded", String.format("main: %s, fallback: %s", isLoaded(1), isLoaded(2)));
    }

    /**
     * A controller refused a load (paused, disabled, or disabled by segment or by the server). A
     * handler that was asked to load and can no longer get an ad is told of the failure.
     */
    public static void onRequestFailed() {
        Interstitial interstitial = Interstitial.getInstance();
        for (Interstitial.RequestHandler handler : new Interstitial.RequestHandler[]{interstitial.mainHandler, interstitial.fallbackHandler}) {
            AdRequestController controller = handler.getController();
            // Only a handler that was asked to load and has not failed yet is told, and only when
            // its controller cannot load now.
            if (handler.loaded && !handler.failed && (paused || controller.isDisabled() || controller.isDisabledForType())) {
                AdCache request = controller.getLastRequest();
                // A request still running is passed on so it gets finished. A done or missing
                // request is passed as null, so AdRequestListener.onRequestFailed only logs and
                // reports.
                controller.getListener().onRequestFailed(request != null && !request.isDone() ? request : null, null, null, LoadingError.RequestError);
            }
        }
    }

    // The full-screen ad is gone: loads deferred while it showed may run now.
    public static void onAdClosed() {
        isShowing = false;
        for (AdRequestController controller : interstitialControllers(3)) {
            // Controllers not yet initialized are skipped, since interstitialControllers(3)
            // returns both whether or not initialize started them.
            if (controller.isInitialized()) {
                controller.tryShowNow();
            }
        }
    }

    /** A banner or video: the server's first item whose network is known, loaded and shown plainly. */
    public static class PlainAd implements AdNetwork.AdCallback {
        public final AdType adType;
        public final NetworkManager networkManager;
        public AdNetwork<?> network;
        public AdUnit adUnit;
        public boolean loading;
        public boolean loaded;

        public PlainAd(AdType adType) {
            this.adType = adType;
            this.networkManager = NetworkManager.create(adType);
        }

        public void load(Context loadContext) {
            // When initialized but offline, the failure reaches the callbacks as ConnectionError.
            // Before initialize, it is only logged.
            if (!initialized || !NetworkState.isConnected(context)) {
                Log.log(adType.getDisplayName(), "Request Failed", initialized ? "no connection" : "isn't initialized");
                if (initialized) {
                    onAdFailed(LoadingError.ConnectionError, null, null);
                }
                return;
            }
            // A pending or loaded ad is kept, so a second load is ignored until the video is
            // closed or a load fails.
            if (loading || loaded) {
                return;
            }
            loading = true;
            // Plain ads send an empty body, so the request carries only the type, app key and
            // consent that create adds.
            AdLoader.create(loadContext, adType.getTypeName(), new JSONObject()).setCallback(new ResponseCallback() {
                @Override
                public void onResponse(JSONObject json) {
                    JSONArray ads = json != null ? json.optJSONArray("ads") : null;
                    // The first item with a non-empty id and a known network that supports this
                    // type wins, and the rest are ignored. For example, if the first item's
                    // network is unknown and the second's is usable, the second loads.
                    for (int i = 0; ads != null && i < ads.length(); i++) {
                        AdUnit unit = AdRequestParser.parse(ads.optJSONObject(i), false);
                        AdNetwork<?> candidate = networkManager.getNetwork(unit.getStatus());
                        if (!unit.getId().isEmpty() && candidate != null && candidate.supports(adType)) {
                            adUnit = unit;
                            network = candidate;
                            // Loads with the stored application context, not the loadContext the
                            // request was sent with.
                            network.load(context, adType, unit, PlainAd.this);
                            return;
                        }
                    }
                    // No usable item, a missing ads array or a null answer all end as NoFill.
                    onAdFailed(LoadingError.NoFill, null, null);
                }

                @Override
                public void onError(LoadingError error) {
                    onAdFailed(error, null, null);
                }
            }).execute();
        }

        public boolean show(Activity showActivity) {
            if (!loaded) {
                return false;
            }
            ViewGroup container = null;
            if (adType == AdType.Banner) {
                // The banner needs the view with bannerViewId in the showing activity; without it,
                // show returns false and the network is never asked.
                container = showActivity.findViewById(bannerViewId);
                if (container == null) {
                    return false;
                }
            }
            // Video passes a null container, which AdNetwork.show takes as full screen.
            return network.show(showActivity, container, adType, adUnit, this);
        }

        @Override
        public void onAdLoaded() {
            loading = false;
            loaded = true;
            if (adType == AdType.Banner && bannerCallbacks != null) {
                // Always reports a height of 50 and false as the second argument, whatever the
                // network loaded.
                bannerCallbacks.onBannerLoaded(50, false);
            } else if (adType == AdType.NonSkippableVideo && videoCallbacks != null) {
                videoCallbacks.onNonSkippableVideoLoaded(false);
            }
        }

        @Override
        public void onAdFailed(LoadingError error, String description, Object code) {
            loading = false;
            loaded = false;
            Log.log(adType.getDisplayName(), "Load Failed", description != null ? description : error.toString());
            if (adType == AdType.Banner && bannerCallbacks != null) {
                bannerCallbacks.onBannerFailedToLoad();
            } else if (adType == AdType.NonSkippableVideo && videoCallbacks != null) {
                videoCallbacks.onNonSkippableVideoFailedToLoad();
            }
        }

        @Override
        public void onAdShown() {
            if (adType == AdType.Banner) {
                if (bannerCallbacks != null) {
                    bannerCallbacks.onBannerShown();
                }
            } else {
                // Only the video sets isShowing, which blocks interstitial shows until it closes.
                isShowing = true;
                if (videoCallbacks != null) {
                    videoCallbacks.onNonSkippableVideoShown();
                }
            }
        }

        @Override
        public void onAdShowFailed() {
            if (adType == AdType.Banner && bannerCallbacks != null) {
                bannerCallbacks.onBannerShowFailed();
            } else if (adType == AdType.NonSkippableVideo && videoCallbacks != null) {
                videoCallbacks.onNonSkippableVideoShowFailed();
            }
        }

        @Override
        public void onAdClicked() {
            if (adType == AdType.Banner && bannerCallbacks != null) {
                bannerCallbacks.onBannerClicked();
            }
        }

        // A closed video is used up; with auto-cache the next one loads.
        @Override
        public void onAdClosed(boolean finished) {
            // Banner closes are ignored, so a banner stays loaded.
            if (adType != AdType.NonSkippableVideo) {
                return;
            }
            loaded = false;
            network.destroy(adUnit);
            if (videoCallbacks != null) {
                if (finished) {
                    videoCallbacks.onNonSkippableVideoFinished();
                }
                videoCallbacks.onNonSkippableVideoClosed(finished);
            }
            // Called before the reload, so the interstitial controllers get their chance to show
            // first.
            Appodeal.onAdClosed();
            if ((autoCacheOff & adType.getCode()) == 0) {
                load(context);
            }
        }
    }
}
