/* Stand-in for IronSource's banner layout (an ad SDK): holds the placeholder banner once it loads. */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.widget.FrameLayout;

import adsize.IronSourceAdSize;
import errors.IronSourceAdError;
import listeners.IronSourceBannerListener;
import standin.AdPlaceholder;

public class IronSourceBannerLayout extends FrameLayout {

    private final IronSourceAdSize size;
    private IronSourceBannerListener bannerListener;

    IronSourceBannerLayout(Activity activity, IronSourceAdSize size) {
        super(activity);
        this.size = size;
    }

    public void setBannerListener(IronSourceBannerListener listener) {
        bannerListener = listener;
    }

    void load(IronSourceAdError error) {
        AdPlaceholder.post(() -> {
            if (error != null) {
                if (bannerListener != null) {
                    bannerListener.onBannerAdLoadFailed(error);
                }
                return;
            }
            // Only loaded, load-failed and clicked are reported here; IronSource also reports the
            // screen presented and dismissed and the app being left.
            removeAllViews();
            addView(AdPlaceholder.banner(getContext(), "ironsource", size.getWidth(), size.getHeight(), () -> {
                if (bannerListener != null) {
                    bannerListener.onBannerAdClicked();
                }
            }));
            if (bannerListener != null) {
                bannerListener.onBannerAdLoaded();
            }
        });
    }
}
