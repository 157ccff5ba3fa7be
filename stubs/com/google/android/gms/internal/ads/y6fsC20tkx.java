/*
 * Stand-in for Google's internal image-from-binder conversion (not served): gives the image a binder
 * carries, the binder's own local image if it has one, else an image that refers to the binder.
 */
package com.google.android.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;

public final class y6fsC20tkx {

    private y6fsC20tkx() {
    }

    public static RR8rP8335xT3MjOfJ7lD1a zPSHZlSL5sNJ(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(RR8rP8335xT3MjOfJ7lD1a.class.getName());
        if (local instanceof RR8rP8335xT3MjOfJ7lD1a) {
            return (RR8rP8335xT3MjOfJ7lD1a) local;
        }
        return () -> binder;
    }
}
