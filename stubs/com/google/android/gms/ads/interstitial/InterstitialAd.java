/*
 * Stand-in for AdMob's InterstitialAd (an ad SDK): a request fills or not by setting "admob.fill";
 * a loaded ad shows once as a full-screen placeholder (a click opens the ad's target) and reports
 * shown and dismissed to its FullScreenContentCallback.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import standin.AdPlaceholder;

public class InterstitialAd {

    private FullScreenContentCallback callback;
    private boolean shown;

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        // The context and request are ignored here; only a non-null unit ID and the fill setting
        // decide.
        boolean fills = adUnitId != null && AdPlaceholder.fills("admob");
        AdPlaceholder.post(() -> {
            if (fills) {
                loadCallback.onAdLoaded(new InterstitialAd());
            } else {
                loadCallback.onAdFailedToLoad(new LoadAdError(3, "No fill."));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        if (shown) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown."));
            }
            return;
        }
        shown = true;
        // A click reports nothing here; AdMob would call onAdClicked on the callback.
        AdPlaceholder.fullScreen(activity, "admob", () -> { }, () -> {
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
    }
}
