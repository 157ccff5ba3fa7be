/*
 * Stand-in for Google's internal native-ad icon type (not served): the icon a mapper hands over.
 */
package com.google.android.gms.internal.ads;

public interface ftDhxSjOj3R6uXt7CWg {
}
