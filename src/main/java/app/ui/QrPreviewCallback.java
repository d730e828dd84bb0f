/*
 * Camera preview callback that decodes frames with ZXing and hands the first decoded text to
 * AccountPlanDialog.handlePairingQr. The lastFrame timestamp throttles decoding, and the scanned
 * flag stops all work once a code has been delivered.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.concurrent.atomic.AtomicBoolean;

import runtime.LongRef;
import runtime.Checks;

public final class QrPreviewCallback implements Camera.PreviewCallback {
    /**
     * Set once through compareAndSet; while true, every later frame is ignored.
     */
    public final AtomicBoolean scanned;
    public final LongRef lastFrame;
    public final MultiFormatReader reader;
    public final Activity activity;
    public final Dialog dialog;

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        AtomicBoolean scanned = this.scanned;
        LongRef boolRef = this.lastFrame;
        MultiFormatReader multiFormatReader = this.reader;
        Activity activity = this.activity;
        Dialog dialog = this.dialog;
        if (!scanned.get() && data != null) {
            long currentTimeMillis = System.currentTimeMillis();
            // Decode at most one frame every 130 ms
            if (currentTimeMillis - boolRef.value >= 130) {
                // Stored before decoding, so a slow or failing decode still uses up its 130 ms
                // window.
                boolRef.value = currentTimeMillis;
                try {
                    Camera.Size previewSize = camera.getParameters().getPreviewSize();
                    if (previewSize != null) {
                        int width = previewSize.width;
                        int height = previewSize.height;
                        // Treats the whole frame as the luminance source, with no crop and no
                        // horizontal flip; a frame without a code makes ZXing throw, which the
                        // catch below swallows.
                        Result decodeWithState = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
                        // compareAndSet lets at most one decoded result through even if two frames
                        // decode at once.
                        if (decodeWithState != null && scanned.compareAndSet(false, true)) {
                            String text = decodeWithState.getText();
                            Checks.checkExpressionNotNull("getText(...)", text);
                            AccountPlanDialog.handlePairingQr(activity, dialog, text);
                        }
                    }
                } catch (Throwable ignored) {
                }
                // Runs after success and failure alike, clearing the reader before the next frame.
                multiFormatReader.reset();
            }
        }
    }

    public QrPreviewCallback(AtomicBoolean atomicBoolean, LongRef boolRef, MultiFormatReader multiFormatReader, Activity activity, Dialog dialog) {
        this.scanned = atomicBoolean;
        this.lastFrame = boolRef;
        this.reader = multiFormatReader;
        this.activity = activity;
        this.dialog = dialog;
    }
}
