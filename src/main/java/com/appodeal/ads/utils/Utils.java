/*
 * Destroys ad objects that are not on screen. recycleAll applies the same rule to each element.
 */
package com.appodeal.ads.utils;

import com.appodeal.ads.AdObject;

import java.util.Collection;

/** Releasing ads that a new request replaces. */
public class Utils {

    // An ad on screen is left alone; its close releases it.
    public static void recycle(AdObject adObject) {
        // Null elements are skipped here, but a null collection passed to recycleAll throws.
        if (adObject != null && !adObject.shown) {
            adObject.destroy();
        }
    }

    public static void recycleAll(Collection<? extends AdObject> adObjects) {
        for (AdObject adObject : adObjects) {
            recycle(adObject);
        }
    }
}
