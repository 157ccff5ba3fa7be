/*
 * Stand-in for Google's internal native-ad media content type (not served): media content a holder
 * stores.
 */
package com.google.android.gms.internal.ads;

public interface kIzQ2SoxwngK2zSiW6MSceBic48 {
}
