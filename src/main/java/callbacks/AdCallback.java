/*
 * The app-side ad listener: every event is a no-op except onAdClosed, which calls
 * onSplashFinished. A subclass that overrides onAdClosed without calling super therefore no longer
 * gets the splash end from a closed ad.
 */
package callbacks;

/**
 * Listener for the ad events AdManager and AdEventRelay fire. Every event has an empty default,
 * so a listener overrides only what it reacts to.
 */
public abstract class AdCallback {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad() {
    }

    public void onAdShown() {
    }

    public void onAdShowFailed() {
    }

    public void onAdClicked() {
    }

    /** A closed ad also ends the splash it was shown for. */
    public void onAdClosed() {
        onSplashFinished();
    }

    public void onRewardEarned() {
    }

    public void onSplashFinished() {
    }

    /** How many networks were asked for an interstitial. */
    public void onAdCount(int count) {
    }
}
