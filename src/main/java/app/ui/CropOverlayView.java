/*
 * Shows a bitmap fitted and rotated inside the view, with a movable crop box over it and freehand
 * or two-point markup drawn on top. The crop box and the markup points created here are kept as
 * fractions of the displayed, rotated image, so they do not depend on the view's pixel size.
 * updateImageBounds turns those fractions into view pixels. It runs at the start of both onDraw
 * and onTouchEvent, before anything reads imageBounds or screenCropRect. Touches follow one of two
 * paths by mode. In CROP mode they pick a handle through findHandle and resize or move cropRect.
 * Otherwise they build currentPoints and, on release, append a MarkupItem to completedStrokes and
 * call listener.execute.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.media3.common.SharedHelpers;

import com.cysarel.standalone.MainActivity;

import java.util.ArrayList;
import java.util.List;

import collections.ListUtils2;
import collect.Lists;
import math.MathUtils;
import runtime.Checks;

public final class CropOverlayView extends View {
    public final Bitmap sourceBitmap;
    /**
     * Called through execute() each time a finished markup stroke is appended; crop changes never
     * call it.
     */
    public final LatchedAction listener;
    /**
     * Crop box as fractions 0..1 of the displayed image's width and height, edited in place by
     * crop drags.
     */
    public final RectF cropRect;
    /**
     * Finished MarkupItem entries; strokes added by this view hold points produced by
     * toImagePoint.
     */
    public final ArrayList completedStrokes;
    /**
     * Points of the stroke being drawn; for shape tools index 0 is the start and index 1 the
     * moving end.
     */
    public final ArrayList currentPoints;
    /**
     * Maps bitmap pixels to view pixels, rebuilt by updateImageBounds.
     */
    public final Matrix imageMatrix;
    /**
     * View-pixel rectangle the rotated bitmap occupies; it is empty when there is nothing to show,
     * which makes onDraw and onTouchEvent bail out.
     */
    public final RectF imageBounds;
    /**
     * cropRect converted to view pixels, used both for drawing and for hit testing.
     */
    public final RectF screenCropRect;
    public final Paint bitmapPaint;
    public final Paint dimPaint;
    public final Paint borderPaint;
    public final Paint penPaint;
    public final Paint gridPaint;
    public final Paint cornerPaint;
    /**
     * Which crop handle the current drag moves; NONE when no crop drag is active.
     */
    public CropMode dragHandle;
    public MarkupTool mode;
    /**
     * Last touch position in view pixels; in PEN mode it only advances when a point is kept, so
     * spacing is measured from the last kept point.
     */
    public float lastX;
    public float lastY;
    /**
     * Normalized by the constructor into 0..359.
     */
    public int rotation;
    public int penColor;
    /**
     * True between an accepted markup ACTION_DOWN and its UP or CANCEL; onDraw only shows
     * currentPoints while it is set.
     */
    public boolean touching;

    public CropOverlayView(MainActivity activity, Bitmap sourceBitmap, int rotation, RectF cropRect, List initialTools, LatchedAction listener) {
        super(activity);
        Checks.checkNotNullParameter("sourceBitmap", sourceBitmap);
        this.sourceBitmap = sourceBitmap;
        this.listener = listener;
        // Java's % keeps the sign, so -90 stays -90 here and the next step turns it into 270; 450
        // becomes 90.
        this.rotation = rotation % 360;
        if (this.rotation < 0) {
            this.rotation += 360;
        }
        // A null cropRect leaves the crop covering the whole image.
        RectF defaultCrop = new RectF(0.00f, 0.00f, 1.00f, 1.00f);
        if (cropRect != null) {
            // Keep the initial crop inside the image and at least 6% wide and tall.
            float cropLeft = MathUtils.coerceIn(cropRect.left, 0.00f, 1.00f - 0.06f);
            float cropTop = MathUtils.coerceIn(cropRect.top, 0.00f, 1.00f - 0.06f);
            // For example a left of 0.98 becomes 0.94, and a right of 0.5 is then raised to 1.00
            // so the box stays 6% wide.
            defaultCrop.set(cropLeft, cropTop, MathUtils.coerceIn(cropRect.right, cropLeft + 0.06f, 1.00f), MathUtils.coerceIn(cropRect.bottom, cropTop + 0.06f, 1.00f));
        }
        this.cropRect = defaultCrop;
        this.mode = MarkupTool.CROP;
        this.penColor = CanvasToolUtils.TOOL_COLORS[0];
        // Copies initialTools into a new list, so strokes added later do not change the caller's
        // list.
        this.completedStrokes = new ArrayList(initialTools);
        this.currentPoints = new ArrayList();
        this.imageMatrix = new Matrix();
        this.imageBounds = new RectF();
        this.screenCropRect = new RectF();
        this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.dimPaint = dimPaintInit(new Paint());
        this.borderPaint = borderPaintInit(activity, new Paint(Paint.ANTI_ALIAS_FLAG));
        this.penPaint = penPaintInit(activity, new Paint(Paint.ANTI_ALIAS_FLAG));
        this.gridPaint = gridPaintInit(activity, new Paint(Paint.ANTI_ALIAS_FLAG));
        this.cornerPaint = cornerPaintInit(activity, new Paint(Paint.ANTI_ALIAS_FLAG));
        this.dragHandle = CropMode.NONE;
    }

    /**
     * Fits the bitmap, after rotation, centered inside the view minus 20dp side and 14dp top and
     * bottom padding, keeping its aspect ratio. Example with paddings of 40 and 28 px: a 1000x800
     * view leaves 920x744; a 400x300 bitmap at 90 degrees counts as 300x400, the scale is
     * min(3.07, 1.86) = 1.86, and the bounds become 221,28 to 779,772.
     */
    public final void updateImageBounds() {
        float w = getWidth();
        float h = getHeight();
        if (w > 0.00f && h > 0.00f && !sourceBitmap.isRecycled()) {
            float pad_h = CanvasToolUtils.dpToPxFloat(getContext(), 20.00f);
            float pad_v = CanvasToolUtils.dpToPxFloat(getContext(), 14.00f);
            float fitWidth = Math.max(1.00f, w - pad_h * 2.00f);
            float fitHeight = Math.max(1.00f, h - pad_v * 2.00f);
            // Only 90 and 270 swap the displayed width and height.
            boolean rotated = rotation == 90 || rotation == 270;
            // Sizes are floored at 1 so the scale division never divides by zero.
            float rotW = MathUtils.coerceAtLeast(rotated ? (float) sourceBitmap.getHeight() : (float) sourceBitmap.getWidth(), 1.00f);
            float rotH = MathUtils.coerceAtLeast(rotated ? (float) sourceBitmap.getWidth() : (float) sourceBitmap.getHeight(), 1.00f);
            float scale = Math.min(fitWidth / rotW, fitHeight / rotH);
            float centerX = w * 0.50f;
            float centerY = h * 0.50f;
            float halfW = rotW * scale * 0.50f;
            float halfH = rotH * scale * 0.50f;
            imageBounds.set(centerX - halfW, centerY - halfH, halfW + centerX, halfH + centerY);
            imageMatrix.reset();
            // Post-operations apply in sequence: the bitmap's center moves to the origin, rotates
            // about it, is scaled, then moves to the view center; rotating before this translate
            // would pivot around the bitmap's top-left corner instead.
            imageMatrix.postTranslate(-sourceBitmap.getWidth() * 0.50f, -sourceBitmap.getHeight() * 0.50f);
            if (rotation != 0) {
                imageMatrix.postRotate(rotation);
            }
            imageMatrix.postScale(scale, scale);
            imageMatrix.postTranslate(centerX, centerY);
            // Crop fractions become view pixels; e.g. a left of 0.25 on bounds 221..779 gives 221
            // + 558 * 0.25 = 360.5.
            float leftPx = imageBounds.width() * cropRect.left + imageBounds.left;
            float topPx = imageBounds.height() * cropRect.top + imageBounds.top;
            float rightPx = imageBounds.width() * cropRect.right + imageBounds.left;
            float bottomPx = imageBounds.height() * cropRect.bottom + imageBounds.top;
            screenCropRect.set(leftPx, topPx, rightPx, bottomPx);
        }
        else {
            // A zero-size view or a recycled bitmap empties both rects, which callers treat as
            // nothing to show.
            imageBounds.setEmpty();
            screenCropRect.setEmpty();
        }
    }

    // Maps a view coordinate to a point normalized to the displayed image.
    public final NormPoint toImagePoint(float x, float y) {
        // Floored at 1 px so a collapsed image never hands a zero span to clampedProgress.
        float width = MathUtils.coerceAtLeast(imageBounds.width(), 1.00f);
        float height = MathUtils.coerceAtLeast(imageBounds.height(), 1.00f);
        float cx = SharedHelpers.clampedProgress(x, imageBounds.left, width, 0.00f, 1.00f);
        float cy = SharedHelpers.clampedProgress(y, imageBounds.top, height, 0.00f, 1.00f);
        return new NormPoint(cx, cy);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Checks.checkNotNullParameter("canvas", canvas);
        super.onDraw(canvas);
        // A recycled bitmap cannot be drawn, so the frame stays blank.
        if (sourceBitmap.isRecycled()) {
            return;
        }
        // Recomputed every frame so the geometry follows the current view size and cropRect.
        updateImageBounds();
        if (imageBounds.isEmpty()) {
            return;
        }
        canvas.drawBitmap(sourceBitmap, imageMatrix, bitmapPaint);
        if (!completedStrokes.isEmpty() || (touching && !currentPoints.isEmpty())) {
            // Strokes are clipped to the image; the saved state is restored before the dim
            // overlay, which must reach the whole view.
            int saveCount = canvas.save();
            canvas.clipRect(imageBounds);
            float baseSize = MathUtils.coerceAtLeast(Math.max(imageBounds.width(), imageBounds.height()), 1.00f);
            // Brush width scales with the image: 0.52% of its longer side, but at least 2.4dp; a
            // 1000 px side gives 5.2 px.
            float brushDp = MathUtils.coerceAtLeast(baseSize * 0.00520f, CanvasToolUtils.dpToPxFloat(getContext(), 2.40f));
            float w = imageBounds.width();
            float h = imageBounds.height();
            float left = imageBounds.left;
            float top = imageBounds.top;
            if (!completedStrokes.isEmpty()) {
                ChatMediaCache.drawChatStrokes(canvas, completedStrokes, brushDp, new LinearScale2(left, w, 0), new LinearScale2(top, h, 1));
            }
            if (touching && !currentPoints.isEmpty()) {
                // The live stroke wraps currentPoints itself with the current tool and color; it
                // is only stored at ACTION_UP.
                MarkupItem activeStroke = new MarkupItem(mode, penColor, currentPoints);
                ChatMediaCache.drawChatStrokes(canvas, Lists.listOf(activeStroke), brushDp, new LinearScale2(left, w, 2), new LinearScale2(top, h, 3));
            }
            canvas.restoreToCount(saveCount);
        }
        float w = getWidth();
        float h = getHeight();
        float left = screenCropRect.left;
        float top = screenCropRect.top;
        float right = screenCropRect.right;
        float bottom = screenCropRect.bottom;
        // Four bands dim everything outside the crop box. Top and bottom span the full width,
        // while left and right cover only the box's height, so no area is filled twice and
        // darkened more. A band is skipped when the box touches that view edge.
        if (top > 0.00f) {
            canvas.drawRect(0.00f, 0.00f, w, top, dimPaint);
        }
        if (bottom < h) {
            canvas.drawRect(0.00f, bottom, w, h, dimPaint);
        }
        if (left > 0.00f) {
            canvas.drawRect(0.00f, top, left, bottom, dimPaint);
        }
        if (right < w) {
            canvas.drawRect(right, top, w, bottom, dimPaint);
        }
        // With a markup tool active the crop box is only outlined, without grid or handles.
        if (mode != MarkupTool.CROP) {
            canvas.drawRect(screenCropRect, penPaint);
            return;
        }
        // The thirds grid brightens while a handle is being dragged.
        gridPaint.setColor(dragHandle != CropMode.NONE ? 0x44ffffff : 0x1effffff);
        float boxW = screenCropRect.width();
        float boxH = screenCropRect.height();
        // Grid lines only appear when the box exceeds 32dp both ways, so small boxes are not
        // crowded.
        if (boxW > CanvasToolUtils.dpToPxFloat(getContext(), 32.00f) && boxH > CanvasToolUtils.dpToPxFloat(getContext(), 32.00f)) {
            float v1 = left + boxW / 3.00f;
            float v2 = left + boxW * 2.00f / 3.00f;
            float h1 = top + boxH / 3.00f;
            float h2 = top + boxH * 2.00f / 3.00f;
            canvas.drawLine(v1, top, v1, bottom, gridPaint);
            canvas.drawLine(v2, top, v2, bottom, gridPaint);
            canvas.drawLine(left, h1, right, h1, gridPaint);
            canvas.drawLine(left, h2, right, h2, gridPaint);
        }
        canvas.drawRect(screenCropRect, borderPaint);
        // Corner marks are 16dp long, shortened to 32% of the shorter side on small boxes; a 40 px
        // side gives 12.8 px.
        float cornerLen = Math.min(CanvasToolUtils.dpToPxFloat(getContext(), 16.00f), Math.min(boxW, boxH) * 0.32f);
        canvas.drawLine(left, top, left + cornerLen, top, cornerPaint);
        canvas.drawLine(left, top, left, top + cornerLen, cornerPaint);
        canvas.drawLine(right - cornerLen, top, right, top, cornerPaint);
        canvas.drawLine(right, top, right, top + cornerLen, cornerPaint);
        canvas.drawLine(left, bottom - cornerLen, left, bottom, cornerPaint);
        canvas.drawLine(left, bottom, left + cornerLen, bottom, cornerPaint);
        canvas.drawLine(right - cornerLen, bottom, right, bottom, cornerPaint);
        canvas.drawLine(right, bottom - cornerLen, right, bottom, cornerPaint);
        float edgeLen = CanvasToolUtils.dpToPxFloat(getContext(), 7.00f);
        // Mid-edge ticks reach 7dp to each side of the midpoint and appear only on sides longer
        // than 68dp.
        if (boxW > CanvasToolUtils.dpToPxFloat(getContext(), 68.00f)) {
            float mid_x = (left + right) * 0.50f;
            canvas.drawLine(mid_x - edgeLen, top, mid_x + edgeLen, top, cornerPaint);
            canvas.drawLine(mid_x - edgeLen, bottom, mid_x + edgeLen, bottom, cornerPaint);
        }
        if (boxH > CanvasToolUtils.dpToPxFloat(getContext(), 68.00f)) {
            float mid_y = (top + bottom) * 0.50f;
            canvas.drawLine(left, mid_y - edgeLen, left, mid_y + edgeLen, cornerPaint);
            canvas.drawLine(right, mid_y - edgeLen, right, mid_y + edgeLen, cornerPaint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        Checks.checkNotNullParameter("event", event);
        // Recomputed so hit tests use the same geometry onDraw uses.
        updateImageBounds();
        // Before layout the gesture is left unconsumed.
        if (imageBounds.isEmpty()) {
            return false;
        }
        if (mode != MarkupTool.CROP) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                float pad = CanvasToolUtils.dpToPxFloat(getContext(), 10.00f);
                // A down more than 10dp outside the image is refused; returning false on
                // ACTION_DOWN means this view gets no further events of that gesture.
                if (event.getX() < imageBounds.left - pad || event.getX() > imageBounds.right + pad || event.getY() < imageBounds.top - pad || event.getY() > imageBounds.bottom + pad) {
                    return false;
                }
                touching = true;
                // Points left over from an earlier gesture are dropped.
                currentPoints.clear();
                NormPoint pt = toImagePoint(event.getX(), event.getY());
                currentPoints.add(pt);
                // Shape tools keep a start and an end point; the end follows the finger.
                if (mode != MarkupTool.PEN) {
                    currentPoints.add(pt);
                }
                lastX = event.getX();
                lastY = event.getY();
                // Keeps a parent, such as a scrolling container, from taking over the gesture
                // mid-stroke.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                return true;
            }
            else if (action == MotionEvent.ACTION_MOVE) {
                // A move without an accepted down is ignored.
                if (!touching || currentPoints.isEmpty()) {
                    return false;
                }
                NormPoint pt = toImagePoint(event.getX(), event.getY());
                if (mode == MarkupTool.PEN) {
                    // Pen points are kept only once the finger has moved 2.2dp from the last kept
                    // point, which limits the point count on slow drags.
                    float distance = (float) Math.hypot(event.getX() - lastX, event.getY() - lastY);
                    if (distance >= CanvasToolUtils.dpToPxFloat(getContext(), 2.20f)) {
                        currentPoints.add(pt);
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                }
                else if (currentPoints.size() >= 2) {
                    // Shape tools replace the end point instead of growing the list.
                    currentPoints.set(1, pt);
                }
                else {
                    // Adds the end point if the list holds only the start.
                    currentPoints.add(pt);
                }
                invalidate();
                return true;
            }
            else if (action == MotionEvent.ACTION_UP) {
                if (!touching) {
                    return false;
                }
                touching = false;
                NormPoint pt = toImagePoint(event.getX(), event.getY());
                if (mode == MarkupTool.PEN) {
                    // A pen touch that never moved 2.2dp still has only its down point. A second
                    // point is added if the finger drifted at least 1.5dp since the down;
                    // otherwise the single-point stroke is saved as is.
                    if (currentPoints.size() == 1) {
                        float distance = (float) Math.hypot(event.getX() - lastX, event.getY() - lastY);
                        if (distance >= CanvasToolUtils.dpToPxFloat(getContext(), 1.50f)) {
                            currentPoints.add(pt);
                        }
                    }
                    if (!currentPoints.isEmpty()) {
                        // The points are copied because currentPoints is cleared below.
                        completedStrokes.add(new MarkupItem(mode, penColor, new ArrayList(currentPoints)));
                        listener.execute();
                    }
                }
                else if (currentPoints.size() >= 2) {
                    currentPoints.set(1, pt);
                    NormPoint start = (NormPoint) currentPoints.get(0);
                    // Shape length is measured in view pixels by scaling the normalized delta back
                    // up; e.g. a 0.01 change on a 500 px wide image is 5 px. Shapes under 4dp are
                    // dropped without calling the listener.
                    float dx = (pt.x - start.x) * imageBounds.width();
                    float dy = (pt.y - start.y) * imageBounds.height();
                    float distance = (float) Math.hypot(dx, dy);
                    if (distance >= CanvasToolUtils.dpToPxFloat(getContext(), 4.00f)) {
                        completedStrokes.add(new MarkupItem(mode, penColor, ListUtils2.asList(new NormPoint[]{start, pt})));
                        listener.execute();
                    }
                }
                currentPoints.clear();
                invalidate();
                return true;
            }
            else if (action == MotionEvent.ACTION_CANCEL) {
                if (!touching) {
                    return false;
                }
                touching = false;
                // Cancel drops the stroke without saving it or calling the listener.
                currentPoints.clear();
                invalidate();
                return true;
            }
            // Other actions, such as extra pointers, go unhandled in markup mode.
            return false;
        }
        else {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // A down away from every handle and outside the box is refused, so the gesture
                // goes elsewhere.
                CropMode found = findHandle(event.getX(), event.getY());
                if (found == CropMode.NONE) {
                    return false;
                }
                dragHandle = found;
                lastX = event.getX();
                lastY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                return true;
            }
            else if (action == MotionEvent.ACTION_MOVE) {
                if (dragHandle == CropMode.NONE) {
                    return false;
                }
                float w = MathUtils.coerceAtLeast(imageBounds.width(), 1.00f);
                float h = MathUtils.coerceAtLeast(imageBounds.height(), 1.00f);
                // Movement is converted to fractions of the image to match cropRect. lastX and
                // lastY advance on every move, so each step applies only the change since the
                // previous event.
                float dx = (event.getX() - lastX) / w;
                float dy = (event.getY() - lastY) / h;
                lastX = event.getX();
                lastY = event.getY();
                float minSize = CanvasToolUtils.dpToPxFloat(getContext(), 36.00f);
                // The 36dp minimum box is expressed as a fraction of the image and clamped to
                // 5%..90%. For example, 90 px on a 600 px wide image gives 0.15.
                // A box already smaller than that keeps its current size as the minimum.
                float minNormW = Math.min(MathUtils.coerceIn(minSize / w, 0.05f, 0.90f), cropRect.width());
                float minNormH = Math.min(MathUtils.coerceIn(minSize / h, 0.05f, 0.90f), cropRect.height());
                if (dragHandle == CropMode.PAN) {
                    float cw = cropRect.width();
                    float ch = cropRect.height();
                    // Panning keeps the size and clamps the top-left so the whole box stays within
                    // 0..1; e.g. a width of 0.5 at left 0.45 moved by 0.1 stops at 0.5.
                    float nl = MathUtils.coerceIn(cropRect.left + dx, 0.00f, 1.00f - cw);
                    float nt = MathUtils.coerceIn(cropRect.top + dy, 0.00f, 1.00f - ch);
                    cropRect.set(nl, nt, nl + cw, nt + ch);
                }
                else if (dragHandle == CropMode.TL) {
                    // Each dragged edge is clamped between the image border and the opposite edge
                    // minus the minimum size. The minimum never exceeds the current width or
                    // height, so the lower bound never passes the upper one. The other handles
                    // below apply the same rule to their own edges.
                    cropRect.left = MathUtils.coerceIn(cropRect.left + dx, 0.00f, cropRect.right - minNormW);
                    cropRect.top = MathUtils.coerceIn(cropRect.top + dy, 0.00f, cropRect.bottom - minNormH);
                }
                else if (dragHandle == CropMode.TR) {
                    cropRect.right = MathUtils.coerceIn(cropRect.right + dx, cropRect.left + minNormW, 1.00f);
                    cropRect.top = MathUtils.coerceIn(cropRect.top + dy, 0.00f, cropRect.bottom - minNormH);
                }
                else if (dragHandle == CropMode.BL) {
                    cropRect.left = MathUtils.coerceIn(cropRect.left + dx, 0.00f, cropRect.right - minNormW);
                    cropRect.bottom = MathUtils.coerceIn(cropRect.bottom + dy, cropRect.top + minNormH, 1.00f);
                }
                else if (dragHandle == CropMode.BR) {
                    cropRect.right = MathUtils.coerceIn(cropRect.right + dx, cropRect.left + minNormW, 1.00f);
                    cropRect.bottom = MathUtils.coerceIn(cropRect.bottom + dy, cropRect.top + minNormH, 1.00f);
                }
                else if (dragHandle == CropMode.TOP) {
                    cropRect.top = MathUtils.coerceIn(cropRect.top + dy, 0.00f, cropRect.bottom - minNormH);
                }
                else if (dragHandle == CropMode.BOTTOM) {
                    cropRect.bottom = MathUtils.coerceIn(cropRect.bottom + dy, cropRect.top + minNormH, 1.00f);
                }
                else if (dragHandle == CropMode.LEFT) {
                    cropRect.left = MathUtils.coerceIn(cropRect.left + dx, 0.00f, cropRect.right - minNormW);
                }
                else if (dragHandle == CropMode.RIGHT) {
                    cropRect.right = MathUtils.coerceIn(cropRect.right + dx, cropRect.left + minNormW, 1.00f);
                }
                invalidate();
                return true;
            }
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (dragHandle == CropMode.NONE) {
                    // Up or cancel with no drag in progress falls back to the default View
                    // handling.
                    return super.onTouchEvent(event);
                }
                // Ending the drag dims the grid again on the next frame.
                dragHandle = CropMode.NONE;
                invalidate();
                return true;
            }
            else {
                return super.onTouchEvent(event);
            }
        }
    }

    // Corners win over edges, edges over the inside of the crop box.
    private CropMode findHandle(float x, float y) {
        // Corners are hit within 28dp. When several are in range the nearest wins, and ties go to
        // TL, TR, BL, BR in that order. On a 36dp square box even the center is about 25.5dp from
        // every corner, so it grabs a corner instead of panning.
        float hitPx = CanvasToolUtils.dpToPxFloat(getContext(), 28.00f);
        float left = screenCropRect.left;
        float top = screenCropRect.top;
        float right = screenCropRect.right;
        float bottom = screenCropRect.bottom;
        float dTL = (float) Math.hypot(x - left, y - top);
        float dTR = (float) Math.hypot(x - right, y - top);
        float dBL = (float) Math.hypot(x - left, y - bottom);
        float dBR = (float) Math.hypot(x - right, y - bottom);
        float cornerFound = Math.min(Math.min(dTL, dTR), Math.min(dBL, dBR));
        if (cornerFound <= hitPx) {
            return cornerFound == dTL ? CropMode.TL
            : cornerFound == dTR ? CropMode.TR
            : cornerFound == dBL ? CropMode.BL
            : CropMode.BR;
        }
        // Edges use a 22dp band that also extends 22dp past the box ends; left and right are
        // tested before top and bottom.
        float edgeHitPx = CanvasToolUtils.dpToPxFloat(getContext(), 22.00f);
        if (y >= top - edgeHitPx && y <= bottom + edgeHitPx) {
            if (Math.abs(x - left) <= edgeHitPx) {
                return CropMode.LEFT;
            }
            if (Math.abs(x - right) <= edgeHitPx) {
                return CropMode.RIGHT;
            }
        }
        if (x >= left - edgeHitPx && x <= right + edgeHitPx) {
            if (Math.abs(y - top) <= edgeHitPx) {
                return CropMode.TOP;
            }
            if (Math.abs(y - bottom) <= edgeHitPx) {
                return CropMode.BOTTOM;
            }
        }
        // Only points inside the box itself move the whole box.
        if (x >= left && x <= right && y >= top && y <= bottom) {
            return CropMode.PAN;
        }
        return CropMode.NONE;
    }

    /**
     * Outline of the crop box in CROP mode, 1.2dp wide.
     */
    private static Paint borderPaintInit(Context context, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(CanvasToolUtils.dpToPxFloat(context, 1.20f));
        paint.setColor(0xfff3efef);
        return paint;
    }

    /**
     * Outlines the crop box while a markup tool is active.
     */
    private static Paint penPaintInit(Context context, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(CanvasToolUtils.dpToPxFloat(context, 1.00f));
        paint.setColor(0x52f3ece7);
        return paint;
    }

    /**
     * Thirds grid, 0.8dp wide; onDraw sets its color again from the drag state.
     */
    private static Paint gridPaintInit(Context context, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(CanvasToolUtils.dpToPxFloat(context, 0.80f));
        paint.setColor(0x38ffffff);
        return paint;
    }

    private static Paint cornerPaintInit(Context context, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        // Round caps and joins soften the ends of the corner and mid-edge marks.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(CanvasToolUtils.dpToPxFloat(context, 2.60f));
        paint.setColor(0xffffffff);
        return paint;
    }

    /**
     * Fill for the four bands outside the crop box.
     */
    private static Paint dimPaintInit(Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xaa000000);
        return paint;
    }
}
