/*
 * Stand-in for the code-scanner library's preview view (not served; the camera is a device): a
 * plain dark frame where the camera picture would be.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {

    /**
     * Library view attributes in attrs are ignored here.
     */
    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }
}
