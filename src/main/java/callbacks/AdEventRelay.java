/*
 * Each setter simply replaces its field, so each slot holds one listener and the last one set
 * wins. Setting a slot to null frees it, and events then fall through to the next getter in order.
 */
package callbacks;

/**
 * Holds the callbacks AdManager reports to: one per purpose. Interstitial events go to the first
 * non-null of the four ordered listeners: the exit callback (set while the exit ad runs), the
 * resume callback (set while a resume splash runs), the main callback (MainActivity's splash on
 * open), then the interstitial callback (the QR screen). Rewarded events go to the reward callback.
 */
public class AdEventRelay {

    private AdCallback mainCallback;
    private AdCallback interstitialCallback;
    private AdCallback rewardCallback;
    private AdCallback resumeCallback;
    private AdCallback exitCallback;

    public void setMainCallback(AdCallback callback) {
        mainCallback = callback;
    }

    public void setInterstitialCallback(AdCallback callback) {
        interstitialCallback = callback;
    }

    /**
     * Only the reward slot has a plain getter; rewarded events do not take part in the numbered
     * priority chain.
     */
    public AdCallback getRewardCallback() {
        return rewardCallback;
    }

    public void setRewardCallback(AdCallback callback) {
        rewardCallback = callback;
    }

    public void setResumeCallback(AdCallback callback) {
        resumeCallback = callback;
    }

    public void setExitCallback(AdCallback callback) {
        exitCallback = callback;
    }

    /**
     * The numbered getters return the slots in priority order, exit first, so a set exit callback
     * hides the resume, main and interstitial callbacks behind it.
     */
    public AdCallback getPrimaryListener() {
        return exitCallback;
    }

    public AdCallback getSecondaryListener() {
        return resumeCallback;
    }

    public AdCallback getTertiaryListener() {
        return mainCallback;
    }

    public AdCallback getQuaternaryListener() {
        return interstitialCallback;
    }
}
