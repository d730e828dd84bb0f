/*
 * Handles three canvas buttons chosen by variant: 0 undoes the newest completed markup stroke, 1
 * clears all strokes, and any other value resets rotation, crop rectangle and strokes. Each reads
 * the CropOverlayView from the shared cropCanvas holder, invalidates it after a change, and calls
 * updateUndoState with the undo and clear-button holders so their state follows the stroke list. A
 * missing overlay ends in throwUninitialized.
 */
package app.ui;

import android.view.View;

import java.util.ArrayList;

import collections.ListUtils2;
import runtime.BitmapHolder;
import runtime.Checks;

public final class CropCanvasClickListener implements View.OnClickListener {
    /**
     * Selects the action in onClick: 0 undo, 1 clear, anything else reset.
     */
    public final int variant;
    public final BitmapHolder cropCanvas;
    public final BitmapHolder btnUndo;
    public final BitmapHolder btnClearStrokes;

    @Override
    public final void onClick(View view) {
        switch (this.variant) {
            case 0:
                BitmapHolder cropCanvas = this.cropCanvas;
                BitmapHolder btnUndo = this.btnUndo;
                BitmapHolder btnClearStrokes = this.btnClearStrokes;
                CropOverlayView overlay = (CropOverlayView) cropCanvas.value;
                if (overlay != null) {
                    // An empty stroke list returns silently: no haptic, no redraw and no button
                    // update.
                    if (!overlay.completedStrokes.isEmpty()) {
                        try {
                            view.performHapticFeedback(3);
                        } catch (Throwable ignored) {
                        }
                        // The holder is read again after the haptic call and checked for null
                        // again.
                        CropOverlayView current = (CropOverlayView) cropCanvas.value;
                        if (current != null) {
                            ArrayList<MarkupItem> strokes = current.completedStrokes;
                            if (!strokes.isEmpty()) {
                                // Removes only the stroke at lastIndex, the end of the list, so
                                // repeated taps undo strokes newest first.
                                strokes.remove(ListUtils2.lastIndex(strokes));
                                current.invalidate();
                            }
                            // Runs after the removal so the buttons reflect the shorter list.
                            CanvasToolUtils.updateUndoState(cropCanvas, btnUndo, btnClearStrokes);
                            return;
                        }
                        Checks.throwUninitialized("cropCanvas");
                        throw null;
                    }
                    return;
                }
                Checks.throwUninitialized("cropCanvas");
                throw null;
            case 1:
                BitmapHolder clearCanvas = this.cropCanvas;
                Checks.checkParameterNotNull("$cropCanvas", clearCanvas);
                BitmapHolder clearUndo = this.btnUndo;
                Checks.checkParameterNotNull("$btnUndo", clearUndo);
                BitmapHolder clearButton = this.btnClearStrokes;
                Checks.checkParameterNotNull("$btnClearStrokes", clearButton);
                try {
                    view.performHapticFeedback(3);
                } catch (Throwable ignored) {
                }
                CropOverlayView clearOverlay = (CropOverlayView) clearCanvas.value;
                if (clearOverlay != null) {
                    ArrayList<MarkupItem> clearStrokes = clearOverlay.completedStrokes;
                    // Unlike undo, clear gives haptic feedback and updates the buttons even when
                    // there is nothing to remove.
                    if (!clearStrokes.isEmpty()) {
                        clearStrokes.clear();
                        clearOverlay.invalidate();
                    }
                    CanvasToolUtils.updateUndoState(clearCanvas, clearUndo, clearButton);
                    return;
                }
                Checks.throwUninitialized("cropCanvas");
                throw null;
            default:
                BitmapHolder resetCanvas = this.cropCanvas;
                Checks.checkParameterNotNull("$cropCanvas", resetCanvas);
                BitmapHolder resetUndo = this.btnUndo;
                Checks.checkParameterNotNull("$btnUndo", resetUndo);
                BitmapHolder resetClear = this.btnClearStrokes;
                Checks.checkParameterNotNull("$btnClearStrokes", resetClear);
                try {
                    view.performHapticFeedback(3);
                } catch (Throwable ignored) {
                }
                CropOverlayView resetOverlay = (CropOverlayView) resetCanvas.value;
                if (resetOverlay != null) {
                    resetOverlay.rotation = 0;
                    // The crop rectangle is kept in unit coordinates, so (0,0)-(1,1) covers the
                    // whole area.
                    resetOverlay.cropRect.set(0.0f, 0.0f, 1.0f, 1.0f);
                    resetOverlay.completedStrokes.clear();
                    // Drops the stroke being drawn as well, and clearing touching keeps a
                    // still-active touch from continuing it.
                    resetOverlay.currentPoints.clear();
                    resetOverlay.touching = false;
                    resetOverlay.invalidate();
                    CanvasToolUtils.updateUndoState(resetCanvas, resetUndo, resetClear);
                    return;
                }
                Checks.throwUninitialized("cropCanvas");
                throw null;
        }
    }

    /**
     * Takes variant as the last argument, unlike the field order.
     */
    public CropCanvasClickListener(BitmapHolder cropCanvas, BitmapHolder btnUndo, BitmapHolder btnClearStrokes, int variant) {
        this.variant = variant;
        this.cropCanvas = cropCanvas;
        this.btnUndo = btnUndo;
        this.btnClearStrokes = btnClearStrokes;
    }
}
