/* Stand-in for AdMob's AdMobAdapter (an ad SDK): the class that keys AdMob's own extras in an AdRequest. */
package com.google.ads.mediation.admob;

/**
 * Has no members in this stub, unlike AdMob's AdMobAdapter, a working adapter class; here only its
 * Class object is used.
 */
public final class AdMobAdapter {
}
