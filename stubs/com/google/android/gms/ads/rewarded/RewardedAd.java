/* Stand-in for AdMob's RewardedAd (an ad SDK): a request fills or not by setting "admob.fill". */
package com.google.android.gms.ads.rewarded;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import standin.AdPlaceholder;

/**
 * There is no show method here, so a loaded ad cannot be shown or grant a reward, unlike AdMob's
 * RewardedAd.
 */
public class RewardedAd {

    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        boolean fills = adUnitId != null && AdPlaceholder.fills("admob");
        AdPlaceholder.post(() -> {
            if (fills) {
                loadCallback.onAdLoaded(new RewardedAd());
            } else {
                loadCallback.onAdFailedToLoad(new LoadAdError(3, "No fill."));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }
}
