/* Stand-in for StartApp's banner (an ad SDK): fills or not by setting "startapp.fill" once the SDK is initialized. */
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.startapp.sdk.adsbase.StartAppSDK;

import standin.AdPlaceholder;

public class Banner extends FrameLayout {

    private final BannerListener listener;

    public Banner(Context context, BannerListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * No onImpression call ever follows in this stub, unlike StartApp, which reports the banner's
     * impression once it is shown.
     */
    public void loadAd() {
        boolean fills = StartAppSDK.fills();
        AdPlaceholder.post(() -> {
            if (!fills) {
                listener.onFailedToReceiveAd(this);
                return;
            }
            removeAllViews();
            addView(AdPlaceholder.banner(getContext(), "startapp", 320, 50, () -> listener.onClick(this)));
            listener.onReceiveAd(this);
        });
    }
}
