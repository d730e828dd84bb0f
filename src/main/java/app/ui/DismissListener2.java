/*
 * Runs cleanup when a dialog is dismissed, reading the shared target field by kind. Kind 0 treats
 * it as a BitmapHolder carrying a Camera and releases that camera, kind 1 invokes a
 * SessionResetTask, and other kinds invoke a MainUiTask. A target of the wrong type for its kind
 * fails with ClassCastException.
 */
package app.ui;

import android.content.DialogInterface;
import android.hardware.Camera;

import java.io.Serializable;
import runtime.BitmapHolder;
import runtime.Checks;

public final class DismissListener2 implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Serializable target;
    public DismissListener2(Serializable camera, int kind) {
        this.kind = kind;
        this.target = camera;
}

    public void onDismiss(DialogInterface it) {
        switch (this.kind) {
            case 0: {
BitmapHolder $camera = (BitmapHolder) this.target;
                    Checks.checkNotNullParameter("$camera", $camera);
                    // The holder is re-read before each step, and each call is null-checked. Any
                    // failure is swallowed, and the holder is still nulled afterwards.
                    try {
                        Camera front_2 = (Camera) $camera.value;
                        if (front_2 != null) {
                            front_2.setPreviewCallback(null);
                        }
                        Camera front_1 = (Camera) $camera.value;
                        if (front_1 != null) {
                            front_1.stopPreview();
                        }
                        Camera front = (Camera) $camera.value;
                        if (front != null) {
                            front.release();
                        }
                    } catch (Throwable th) {
                    }
                    $camera.value = null;
                break;
            }
case 1:
((SessionResetTask) this.target).invoke();
break;
default:
((MainUiTask) this.target).invoke();
break;
}
    }
}
