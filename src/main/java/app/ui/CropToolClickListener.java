/*
 * Dispatches clicks by variant. Variant 0 turns the crop overlay a quarter turn: it adds 90 to
 * rotation, maps the crop rectangle into the turned frame and rewrites every stroke point the same
 * way. Variant 1 runs a ToggleOrDismissAction and any other variant a DialogAction, each taken
 * from the one target field.
 */
package app.ui;

import android.graphics.RectF;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;

import collections.IterableUtils;
import math.MathUtils;
import runtime.BitmapHolder;
import runtime.Checks;

public final class CropToolClickListener implements View.OnClickListener {
    public final int variant;
    /**
     * Holds a different type per variant: a BitmapHolder for 0, a ToggleOrDismissAction for 1, a
     * DialogAction otherwise; a mismatched pair fails with ClassCastException.
     */
    public final Serializable target;

    @Override
    public final void onClick(View view) {
        switch (this.variant) {
            case 0:
                BitmapHolder bitmapHolder = (BitmapHolder) this.target;
                try {
                    view.performHapticFeedback(3);
                } catch (Throwable ignored) {
                }
                CropOverlayView cropOverlayView = (CropOverlayView) bitmapHolder.value;
                if (cropOverlayView != null) {
                    RectF cropRect = cropOverlayView.cropRect;
                    float left = cropRect.left;
                    float top = cropRect.top;
                    float right = cropRect.right;
                    float bottom = cropRect.bottom;
                    // Wraps past 270 back to 0, so rotation stays one of 0, 90, 180 and 270 when
                    // it starts at one of them.
                    cropOverlayView.rotation = (cropOverlayView.rotation + 90) % 360;
                    // New left is 1 - bottom, top is left, right is 1 - top, bottom is right;
                    // (0.1, 0.2, 0.5, 0.6) becomes (0.4, 0.1, 0.8, 0.5). The clamps keep left and
                    // top at or below 0.95 and right and bottom at or above 0.05.
                    cropRect.set(MathUtils.clamp(1.0f - bottom, 0.0f, 0.95f), MathUtils.clamp(left, 0.0f, 0.95f), MathUtils.clamp(1.0f - top, 0.05f, 1.0f), MathUtils.clamp(right, 0.05f, 1.0f));
                    ArrayList<MarkupItem> strokes = cropOverlayView.completedStrokes;
                    if (!strokes.isEmpty()) {
                        int size = strokes.size();
                        for (int i = 0; i < size; i++) {
                            MarkupItem markupItem = strokes.get(i);
                            Checks.checkExpressionNotNull("get(...)", markupItem);
                            Iterable points = markupItem.points;
                            ArrayList rotated = new ArrayList(IterableUtils.sizeHint(points));
                            // Rotate each stroke point by 90 degrees inside the unit square
                            for (NormPoint normPoint : (Iterable<NormPoint>) points) {
                                // Maps (x, y) to (1 - y, x), the same turn as the rectangle, so
                                // point (0, 0) moves to (1, 0).
                                rotated.add(new NormPoint(MathUtils.clamp(1.0f - normPoint.y, 0.0f, 1.0f), MathUtils.clamp(normPoint.x, 0.0f, 1.0f)));
                            }
                            MarkupTool markupTool = markupItem.tool;
                            Checks.checkParameterNotNull("tool", markupTool);
                            // Replaced by index inside a counted loop, so the list is never
                            // structurally changed while iterated; tool and color carry over.
                            strokes.set(i, new MarkupItem(markupTool, markupItem.color, rotated));
                        }
                    }
                    cropOverlayView.invalidate();
                    return;
                }
                Checks.throwUninitialized("cropCanvas");
                throw null;
            case 1:
                ((ToggleOrDismissAction) this.target).execute();
                return;
            default:
                ((DialogAction) this.target).run();
                return;
        }
    }

    public CropToolClickListener(Serializable serializable, int variant) {
        this.variant = variant;
        this.target = serializable;
    }
}
