/*
 * Stand-in for the camera QR scanner library (com.budiyev.android.codescanner), which no registry
 * here serves. There is no camera: while the preview runs, each frame given to the scanner view is
 * decoded with zxing, and a QR code found stops the preview and goes to the decode callback.
 */
package com.budiyev.android.codescanner;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class CodeScanner {
    private DecodeCallback decodeCallback;
    boolean previewActive;

    public CodeScanner(@NonNull Context context, @NonNull CodeScannerView view) {
        view.scanner = this;
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void startPreview() {
        previewActive = true;
    }

    public void releaseResources() {
        previewActive = false;
    }

    void decode(byte[] frame, int width, int height) {
        if (!previewActive) {
            return;
        }
        Result result;
        try {
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false))));
        } catch (ReaderException e) {
            return;
        }
        previewActive = false;
        if (decodeCallback != null) {
            decodeCallback.onDecoded(result);
        }
    }
}
