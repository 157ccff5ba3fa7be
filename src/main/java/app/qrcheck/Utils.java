/*
 * Static helpers for the QR screen, grouped under AppHelper: choosing a cross-promoted package by
 * asking the package manager what is installed, reading the device and app names, making dialog
 * builders, and drawing a code as a QR bitmap with ZXing. None of them keep state, so they can be
 * called in any order.
 */
package app.qrcheck;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Helpers of the QR screen. */
public class Utils {

    public static class AppHelper {

        /**
         * The cross-promoted package: of a comma-separated list, the first that is not installed
         * (else the first); null when none is configured.
         */
        public static String resolveInstalledPackage(String packages, PackageManager pm) {
            if (packages == null || packages.trim().isEmpty()) {
                return null;
            }
            // Each name is trimmed before the check and again on return, so "a, b" behaves like
            // "a,b". For example, with "x,y" where only x is installed, y is returned; with both
            // installed, x is returned.
            String[] names = packages.split(",");
            for (String name : names) {
                if (!isPackageInstalled(name.trim(), pm)) {
                    return name.trim();
                }
            }
            return names[0].trim();
        }

        public static boolean isPackageInstalled(String packageName, PackageManager pm) {
            try {
                // Flags 0 only test that the package exists; a missing package throws
                // NameNotFoundException, which becomes false.
                pm.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                return false;
            }
        }

        public static String getDeviceModel() {
            return Build.MANUFACTURER + " " + Build.MODEL;
        }

        public static String getAppName(Context context) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public static AlertDialog.Builder createAlertBuilder(Context context) {
            return new AlertDialog.Builder(context);
        }

        /** The code as a black-on-white QR image, or null when it cannot be encoded. */
        public static Bitmap generateQrBitmap(String code) {
            try {
                // The matrix size is read back rather than assumed to be 512. Each module becomes
                // one ARGB pixel in row-major order at index y * width + x. Both exception types
                // end in a null bitmap.
                BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 512, 512);
                int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
                for (int y = 0; y < matrix.getHeight(); y++) {
                    for (int x = 0; x < matrix.getWidth(); x++) {
                        pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }
                return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            } catch (WriterException | IllegalArgumentException e) {
                return null;
            }
        }
    }
}
