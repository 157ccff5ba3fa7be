/*
 * Reads the device state that the ad conditions depend on: whether a network is connected, and
 * whether ShowHelper sees an ad on screen.
 */
package ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the device state the ad conditions depend on.
 */
public final class ConditionsHelper {

    public boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as not connected.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public boolean isAdOnScreen() {
        return ShowHelper.isAdOnScreen();
    }
}
