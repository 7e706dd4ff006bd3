/*
 * Stand-in for the camera QR scanner library (com.budiyev.android.codescanner), which no registry
 * here serves: the callback that gets each decoded code.
 */
package com.budiyev.android.codescanner;

import androidx.annotation.NonNull;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(@NonNull Result result);
}
