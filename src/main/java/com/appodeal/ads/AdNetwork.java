/*
 * The contract for network adapters. An adapter is initialized with parsed params and a listener,
 * answers supports and permission checks, then loads an ad for an AdUnit and shows it, reporting
 * each step through the nested AdCallback. destroy releases what load made for that unit. name is
 * fixed at construction, and logging is a flag set by setLogging.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import adcore.AdRequestParser;
import adcore.NetworkParams;
import app.ads.AdUnit;

/**
 * An ad network adapter: loads and shows the ads of waterfall items that name it. Adapters live in
 * com.appodeal.ads.adapters.NAME.Adapter and are found by NetworkManager. The type parameter is the
 * adapter's own status object handed to NetworkInitializationListener.
 */
public abstract class AdNetwork<StatusType> {

    /** What an adapter reports about one ad. */
    public interface AdCallback {
        void onAdLoaded();

        /**
         * error is the category the caller acts on; description and code are only passed on for
         * logging and may be null.
         */
        void onAdFailed(LoadingError error, String description, Object code);

        void onAdShown();

        void onAdShowFailed();

        void onAdClicked();

        /**
         * finished tells whether the ad ran to its end; Appodeal.PlainAd uses it to decide whether
         * to fire the video-finished event.
         */
        void onAdClosed(boolean finished);
    }

    public final String name;
    public boolean logging;

    public AdNetwork(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    public abstract void initialize(Activity activity, AdRequestParser parser, NetworkParams params, NetworkInitializationListener listener);

    public abstract boolean isPermissionRequired(String permission, Context context);

    public abstract boolean supports(AdType adType);

    public abstract void load(Context context, AdType adType, AdUnit adUnit, AdCallback callback);

    /** Shows a loaded ad: full screen when container is null, else inside container. */
    public abstract boolean show(Activity activity, ViewGroup container, AdType adType, AdUnit adUnit, AdCallback callback);

    public abstract void destroy(AdUnit adUnit);
}
