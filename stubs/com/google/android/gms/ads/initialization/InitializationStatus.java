/* Stand-in for AdMob's InitializationStatus (an ad SDK): the result handed to the initialization listener. */
package com.google.android.gms.ads.initialization;

/**
 * Empty here; AdMob's status also gives getAdapterStatusMap.
 */
public interface InitializationStatus {
}
