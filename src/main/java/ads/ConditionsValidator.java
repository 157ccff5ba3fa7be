/*
 * Maps the load and show conditions to -1 (go ahead) or an AdListener error code.
 */
package ads;

import java.util.List;

/**
 * Decides whether a load or a show may go ahead: -1 if so, else the error code to report.
 */
public final class ConditionsValidator {

    public int loadError(boolean networkConnected) {
        return networkConnected ? -1 : AdListener.NO_INTERNET_CONNECTION;
    }

    public int showError(boolean showing, List<Ad> ads, boolean adOnScreen) {
        // The empty check comes first: with no ads and another ad showing, the result is
        // AD_NOT_LOADED.
        if (ads.isEmpty())
            return AdListener.AD_NOT_LOADED;
        if (showing || adOnScreen)
            return AdListener.ANOTHER_AD_ALREADY_DISPLAYED;
        return -1;
    }
}
