/*
 * Checks connectivity and wakes registered listeners when the app resumes. onResume tells the
 * listeners only while a connection exists; otherwise nothing is sent.
 */
package com.appodeal.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Connectivity, and the controllers told when the app resumes while connected. */
public class NetworkState {

    public interface Listener {
        void onResume();
    }

    /**
     * The copy-on-write list lets listeners be added while onResume iterates, without a
     * ConcurrentModificationException. Duplicates are kept, so a listener added twice is told
     * twice.
     */
    public static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static void onResume(Context context) {
        // When offline, the resume is dropped and is not replayed later.
        if (isConnected(context)) {
            for (Listener listener : listeners) {
                listener.onResume();
            }
        }
    }
}
