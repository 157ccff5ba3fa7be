/*
 * Checks load and show conditions for the ad listener. It reads device state through
 * ConditionsHelper, lets ConditionsValidator turn that state into an error code or -1, and reports
 * a non-negative code to the listener through onAdError.
 */
package ads;

import android.content.Context;

import java.util.List;

import startup.LoadState;

/**
 * Checks the conditions of a load or a show and reports a blocked one to the listener.
 */
public final class AdsConditionsChecker {

    private final Context context;
    private final ConditionsHelper helper;
    private final ConditionsValidator validator;

    public AdsConditionsChecker(Context context, ConditionsHelper helper, ConditionsValidator validator,
                                com.ogury.ed.internal.rG40gY1L0bA adType) {
        this.context = context;
        this.helper = helper;
        this.validator = validator;
    }

    /** The startup has to run: it has neither begun nor failed. */
    public static boolean isStartRequired() {
        // Returns false as soon as the startup has begun or has failed.
        return !LoadState.isStarted() && !LoadState.hasFailed();
    }

    public boolean isLoadBlocked(AdListener listener) {
        return report(listener, validator.loadError(helper.isNetworkConnected(context)));
    }

    /**
     * Returns true when the show may go ahead. It returns false, after telling the listener, when
     * there are no ads or another ad is showing.
     */
    public boolean canShow(AdListener listener, boolean showing, List<Ad> ads) {
        return !report(listener, validator.showError(showing, ads, helper.isAdOnScreen()));
    }

    /**
     * Returns whether the action is blocked; a null listener only skips the notification.
     */
    private static boolean report(AdListener listener, int error) {
        if (error < 0)
            return false;
        if (listener != null)
            listener.onAdError(error);
        return true;
    }
}
