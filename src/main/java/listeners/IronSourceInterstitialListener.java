/*
 * Callbacks for an interstitial, grouped into loading (ready or failed), showing (opened,
 * succeeded or failed, clicked) and closing. Each failure carries an IronSourceAdError.
 */
package listeners;

import errors.IronSourceAdError;

/** IronSource interstitial events. */
public interface IronSourceInterstitialListener {
    void onInterstitialAdReady();

    void onInterstitialAdLoadFailed(IronSourceAdError error);

    void onInterstitialAdOpened();

    void onInterstitialAdShowSucceeded();

    void onInterstitialAdShowFailed(IronSourceAdError error);

    void onInterstitialAdClicked();

    void onInterstitialAdClosed();
}
