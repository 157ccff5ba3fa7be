/*
 * Receives the load, display, click and close callbacks of a full-screen ad. Errors come as one of
 * the int codes 0 through 8 below; ConditionsValidator uses -1 to mean there is no error.
 */
package ads;

/**
 * Listener of a full-screen ad. Errors come with one of the codes below.
 */
public interface AdListener {

    /** The ad server could not be reached or answered badly, or no ad could be loaded. */
    int LOAD_FAILED = 0;
    /** No network connection, so nothing is loaded. */
    int NO_INTERNET_CONNECTION = 1;
    /** The profig response turns ads off. */
    int AD_DISABLED = 2;
    /** No profig response is stored and syncing gave none, or the stored one cannot be read. */
    int PROFIG_NOT_SYNCED = 3;
    /** A loaded ad expired before it was shown. */
    int AD_EXPIRED = 4;
    /** The app's configuration does not allow the startup (empty package name, missing permission). */
    int INVALID_CONFIGURATION = 5;
    /** The startup failed. */
    int STARTUP_FAILED = 6;
    /** Another full-screen ad is on screen. */
    int ANOTHER_AD_ALREADY_DISPLAYED = 7;
    /** show() was called with no loaded ad. */
    int AD_NOT_LOADED = 8;

    void onAdAvailable();

    void onAdNotAvailable();

    void onAdLoaded();

    void onAdNotLoaded();

    void onAdDisplayed();

    void onAdClicked();

    void onAdClosed();

    void onAdError(int errorCode);
}
