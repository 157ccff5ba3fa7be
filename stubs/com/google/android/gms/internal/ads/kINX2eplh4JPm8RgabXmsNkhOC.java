/*
 * Stand-in for Google's internal native-ad reference type (not served): what a mapper hands over as
 * the ad itself. The holder only stores it.
 */
package com.google.android.gms.internal.ads;

public interface kINX2eplh4JPm8RgabXmsNkhOC {
}
