/*
 * Answers two checks: whether an activity's window is full screen, and whether a permission is
 * granted. A null context or activity always answers false.
 */
package com.appodeal.ads.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import com.appodeal.ads.Appodeal;

/** Activity and permission checks. */
public class ActivityUtils {

    public static boolean isFullScreen(Activity activity) {
        // A null activity or window counts as not full screen; otherwise the FLAG_FULLSCREEN bit
        // of the window attributes decides.
        return activity != null && activity.getWindow() != null
                && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    // With the facade's storage check turned off, storage counts as allowed.
    public static boolean isStorageAllowed(Context context) {
        return !Appodeal.storagePermissionCheck || isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean isGranted(Context context, String permission) {
        // checkCallingOrSelfPermission also accepts a permission held by this app's own process.
        return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
