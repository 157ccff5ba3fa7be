/*
 * The three outcomes LoadState reports: started, failed, or an invalid configuration that may be
 * retried.
 */
package startup;

public interface StartupCallback {

    void onFailed();

    void onStarted();

    void onInvalidConfiguration();
}
