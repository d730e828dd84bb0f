/*
 * Handles a tap on one pen color dot: after haptic feedback it stores this dot's colorIndex in the
 * shared selectedColor ref, copies it to the crop overlay's penColor and refreshes the dots'
 * selection marks.
 */
package app.ui;

import android.view.View;

import java.util.ArrayList;

import runtime.BitmapHolder;
import runtime.Checks;
import runtime.IntRef;

public final class ColorDotClickListener implements View.OnClickListener {
    public final IntRef selectedColor;
    public final int colorIndex;
    public final BitmapHolder cropCanvas;
    public final ArrayList<View> colorDotViews;

    public ColorDotClickListener(IntRef selectedColor, int colorIndex, BitmapHolder cropCanvas, ArrayList<View> colorDotViews) {
        this.selectedColor = selectedColor;
        this.colorIndex = colorIndex;
        this.cropCanvas = cropCanvas;
        this.colorDotViews = colorDotViews;
    }

    @Override
    public final void onClick(View view) {
        IntRef selectedColor = this.selectedColor;
        Checks.checkParameterNotNull("$selectedColor", selectedColor);
        BitmapHolder cropCanvas = this.cropCanvas;
        Checks.checkParameterNotNull("$cropCanvas", cropCanvas);
        ArrayList<View> colorDotViews = this.colorDotViews;
        Checks.checkParameterNotNull("$colorDotViews", colorDotViews);
        try {
            // A failed haptic call is swallowed so the color change still runs.
            view.performHapticFeedback(3);
        } catch (Throwable ignored) {
        }
        // Written before the overlay check, so the ref changes even when cropCanvas is unset and
        // the method then throws.
        selectedColor.value = this.colorIndex;
        CropOverlayView cropOverlayView = (CropOverlayView) cropCanvas.value;
        if (cropOverlayView != null) {
            cropOverlayView.penColor = selectedColor.value;
            CanvasToolUtils.updateToolSelection(colorDotViews, selectedColor);
        } else {
            // If throwUninitialized returns, throw null still ends this path with a
            // NullPointerException.
            Checks.throwUninitialized("cropCanvas");
            throw null;
        }
    }
}
