/*
 * Stand-in for the camera QR scanner library (com.budiyev.android.codescanner), which no registry
 * here serves: the view that would show the camera preview. In place of the camera it takes
 * grey-scale frames through previewFrame.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {
    CodeScanner scanner;

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A camera preview frame: width * height luminance bytes, as a camera's preview gives them.
     */
    public void previewFrame(byte[] frame, int width, int height) {
        scanner.decode(frame, width, height);
    }

    public boolean isPreviewActive() {
        return scanner != null && scanner.previewActive;
    }
}
