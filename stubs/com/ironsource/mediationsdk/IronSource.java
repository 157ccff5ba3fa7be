/*
 * Stand-in for the IronSource SDK (an ad SDK): after init with the app key, banners, interstitials
 * and rewarded video fill or not by setting "ironsource.fill"; a shown interstitial is a
 * full-screen placeholder over the activity last resumed, reporting click and close.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

import adsize.IronSourceAdSize;
import errors.IronSourceAdError;
import listeners.IronSourceInterstitialListener;
import listeners.IronSourceVideoListener;
import standin.AdPlaceholder;

public class IronSource {

    private static String appKey;
    private static Activity activity;
    private static IronSourceInterstitialListener interstitialListener;
    private static boolean interstitialReady;

    /**
     * No ad units are taken and setup finishes at once here; IronSource's init also takes ad units
     * and sets up asynchronously.
     */
    public static void init(Activity activity, String appKey) {
        IronSource.activity = activity;
        IronSource.appKey = appKey;
        Log.i("IronSource", "initialized with app key " + appKey);
    }

    public static void onResume(Activity activity) {
        IronSource.activity = activity;
    }

    /**
     * Empty here, unlike IronSource, which uses this call to follow the activity's lifecycle.
     */
    public static void onPause(Activity activity) {
    }

    /** Whether an ad request can fill: the SDK must be initialized and the network must have an ad. */
    static IronSourceAdError requestError() {
        if (appKey == null) {
            return new IronSourceAdError(508, "Init has not been called");
        }
        return AdPlaceholder.fills("ironsource") ? null : new IronSourceAdError(509, "No ads to show");
    }

    public static IronSourceBannerLayout createBanner(Activity activity, IronSourceAdSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        banner.load(requestError());
    }

    public static void setInterstitialListener(IronSourceInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadInterstitial() {
        IronSourceAdError error = requestError();
        AdPlaceholder.post(() -> {
            interstitialReady = error == null;
            if (interstitialListener == null) {
                return;
            }
            if (error == null) {
                interstitialListener.onInterstitialAdReady();
            } else {
                interstitialListener.onInterstitialAdLoadFailed(error);
            }
        });
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    /**
     * No placement argument here; IronSource also offers showInterstitial with a placement name.
     */
    public static void showInterstitial() {
        IronSourceInterstitialListener listener = interstitialListener;
        if (!interstitialReady || activity == null) {
            if (listener != null) {
                listener.onInterstitialAdShowFailed(new IronSourceAdError(509, "No ads to show"));
            }
            return;
        }
        interstitialReady = false;
        AdPlaceholder.fullScreen(activity, "ironsource", () -> {
            if (listener != null) {
                listener.onInterstitialAdClicked();
            }
        }, () -> {
            if (listener != null) {
                listener.onInterstitialAdClosed();
            }
        });
        if (listener != null) {
            listener.onInterstitialAdOpened();
            listener.onInterstitialAdShowSucceeded();
        }
    }

    public static void setRewardedVideoListener(IronSourceVideoListener listener) {
        // The listener is not stored and availability is reported only once; IronSource keeps the
        // listener and reports each change.
        boolean available = requestError() == null;
        AdPlaceholder.post(() -> listener.onRewardedVideoAvailabilityChanged(available));
    }
}
