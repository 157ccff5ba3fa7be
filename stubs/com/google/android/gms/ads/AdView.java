/*
 * Stand-in for AdMob's AdView (an ad SDK): a banner view that asks the network (setting
 * "admob.fill") and shows a placeholder banner, or reports the failure; a click opens the ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

import standin.AdPlaceholder;

public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        boolean fills = AdPlaceholder.fills("admob");
        AdPlaceholder.post(() -> {
            if (!fills) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(3, "No fill."));
                }
                return;
            }
            // A fill never calls onAdLoaded here, unlike AdMob's AdView, and the request's extras
            // are ignored.
            removeAllViews();
            addView(AdPlaceholder.banner(getContext(), "admob", adSize.getWidth(), adSize.getHeight(), () -> {
                if (adListener != null) {
                    adListener.onAdOpened();
                }
            }));
        });
    }
}
