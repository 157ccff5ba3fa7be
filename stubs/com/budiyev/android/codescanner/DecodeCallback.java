/* Stand-in for the code-scanner library (not served): what a decoded code is handed to. */
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
