/*
 * Rewarded video callbacks: availability arrives as a boolean instead of separate load events,
 * followed by the stages of a show. The reward and click callbacks name their RewardPlacement, and
 * a failed show carries an IronSourceAdError.
 */
package listeners;

import errors.IronSourceAdError;
import placements.RewardPlacement;

/** IronSource rewarded video events. */
public interface IronSourceVideoListener {
    void onRewardedVideoAvailabilityChanged(boolean available);

    void onRewardedVideoAdOpened();

    void onRewardedVideoAdStarted();

    void onRewardedVideoAdEnded();

    void onRewardedVideoAdRewarded(RewardPlacement placement);

    void onRewardedVideoAdClicked(RewardPlacement placement);

    void onRewardedVideoAdShowFailed(IronSourceAdError error);

    void onRewardedVideoAdClosed();
}
