/*
 * Turns lifecycle events into ad events. Of all the ActivityLifecycleCallbacks methods, only
 * onActivityPaused acts: it calls the inherited onAdClicked, so a subclass receives clicks through
 * the AdCallback method it overrides. Every other lifecycle method is empty.
 */
package callbacks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Detects clicks on a full-screen ad from the activity lifecycle. AdManager registers it while the
 * ad is on screen: an activity pausing without finishing then means the app is leaving for the
 * ad's target, which is reported as onAdClicked.
 */
public class RewardCallback extends AdCallback implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityPaused(Activity activity) {
        // A finishing activity pauses because it is closing, not because another screen covered
        // it, so that pause must not count as a click.
        if (!activity.isFinishing()) {
            onAdClicked();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
