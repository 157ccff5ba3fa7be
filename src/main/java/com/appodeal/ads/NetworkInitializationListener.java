/*
 * Receives either a LoadingError or an untyped status when a network finishes initializing.
 */
package com.appodeal.ads;

/** The outcome of initializing a network. */
public interface NetworkInitializationListener {
    void onInitializationFailed(LoadingError error);

    void onInitializationFinished(Object status);
}
