/*
 * Stand-in for Google's internal native-ad image asset type (not served): an image asset kept by name.
 */
package com.google.android.gms.internal.ads;

public interface gpLHBQGjbWbNtH8MP {
}
