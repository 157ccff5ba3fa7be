/*
 * Callback for the SDK's own request events: the start of a request, and the end of a load with
 * its price and id.
 */
package adcore;

/** The SDK's own request events (type codes as in the facade's masks). */
public interface AppodealCallbacks {
    void onRequestStart(int adType);

    void onLoadFinish(int adType, double price, String id);
}
