/*
 * Starts the QR screen's scanner once the camera may be used. If the permission is already
 * granted, request starts the scanner at once; otherwise it asks the system. The fragment passes
 * the system's answer to handleResult, which starts the scanner only on a grant under this request
 * code.
 */
package app.qrcheck;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/** Asks for the camera, then starts the QR screen's scanner. */
public class CameraPermissions {

    public static final int REQUEST_CODE = 100;

    public static void request(CheckQrFragment fragment) {
        if (ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            fragment.initScanner();
        } else {
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
        }
    }

    public static void handleResult(CheckQrFragment fragment, int requestCode, int[] grantResults) {
        // An empty grantResults array counts as a refusal, so the scanner is not started.
        if (requestCode == REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            fragment.initScanner();
        }
    }
}
