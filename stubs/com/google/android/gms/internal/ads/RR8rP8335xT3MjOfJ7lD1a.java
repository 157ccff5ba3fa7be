/*
 * Stand-in for Google's internal native-ad image type (not served): an image a mapper hands over or a
 * binder carries (see y6fsC20tkx).
 */
package com.google.android.gms.internal.ads;

import android.os.IInterface;

public interface RR8rP8335xT3MjOfJ7lD1a extends IInterface {
}
