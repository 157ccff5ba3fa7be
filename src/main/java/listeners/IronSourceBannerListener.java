/*
 * Callbacks for a banner: whether the load succeeded or failed, with its error, and clicks.
 */
package listeners;

import errors.IronSourceAdError;

/** IronSource banner events. */
public interface IronSourceBannerListener {
    void onBannerAdLoaded();

    void onBannerAdLoadFailed(IronSourceAdError error);

    void onBannerAdClicked();
}
