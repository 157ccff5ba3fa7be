/*
 * Stand-in for the code-scanner library's scanner (not served; the camera is a device). The
 * camera's frame is the image file (PNG, JPEG) that setting "camera.image" names; startPreview
 * decodes it with zxing in the background and hands the code to the decode callback. Setting
 * "camera.available" false makes the camera unavailable: startPreview throws.
 */
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.Settings;

public class CodeScanner {

    private DecodeCallback decodeCallback;
    private Thread previewThread;

    /**
     * Context and view are ignored here; the library's scanner attaches itself to the given view.
     */
    public CodeScanner(Context context, CodeScannerView view) {
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void startPreview() {
        if (!Settings.getBoolean("camera.available", true)) {
            throw new IllegalStateException("camera not available");
        }
        final String image = Settings.get("camera.image", null);
        if (image == null) {
            return;
        }
        previewThread = new Thread(() -> {
            try {
                BufferedImage frame = ImageIO.read(new File(image));
                int[] pixels = frame.getRGB(0, 0, frame.getWidth(), frame.getHeight(), null, 0, frame.getWidth());
                Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), pixels))));
                if (decodeCallback != null && !Thread.currentThread().isInterrupted()) {
                    decodeCallback.onDecoded(result);
                }
            } catch (Exception e) {
                // No readable frame, or no code in it: nothing is decoded.
            }
        });
        previewThread.start();
    }

    /** Stops the preview: a frame still being decoded is not handed on. */
    public void releaseResources() {
        if (previewThread != null) {
            previewThread.interrupt();
            previewThread = null;
        }
    }
}
