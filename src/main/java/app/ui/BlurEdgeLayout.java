/*
 * FrameLayout that softens its top and bottom bands while drawing its children. On API 31 and
 * later with a hardware canvas, it records the children into a content RenderNode and records a
 * blurred copy into a second node. It then draws the middle sharp and, in each band, layers the
 * blurred and sharp copies through DST_IN gradient masks. Otherwise, or if that path throws, it
 * draws the children once in an offscreen layer and fades the bands with alpha gradients.
 * onSizeChanged must have set the edges and mask shaders before any band is drawn.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RecordingCanvas;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.os.Build;
import android.widget.FrameLayout;

import androidx.media3.common.SharedHelpers;

import com.cysarel.standalone.MainActivity;

import math.MathUtils;
import core.BitmapTarget;
import runtime.Checks;

public final class BlurEdgeLayout extends FrameLayout {
    public final Paint blurBotMaskPaint;
    public final PorterDuffXfermode clearXfermode;
    /**
     * Read on every dispatchDraw; false skips all masking and draws the children plainly.
     */
    public final SessionCallback blurEnabled;
    public final Paint blurTopMaskPaint;
    public final Paint bottomFadePaint;
    public final float density;

    /**
     * first holds the content node and second the blurred node; both are null below API 31 or when
     * building them throws, which forces the fade path.
     */
    public final BitmapTarget renderNodes;

    /**
     * Band heights in pixels, 104 dp and 150 dp at construction; updateMaskSizes caps them at 30%
     * and 42% of the height, and a new value takes effect only on the next size change.
     */
    public float topBlurHeight;

    public float bottomBlurHeight;

    /**
     * Pixel row where the top band ends and row where the bottom band starts; both stay 0 until
     * the first size change with positive dimensions.
     */
    public int topEdge;

    public int bottomEdge;

    public final Paint sharpTopMaskPaint;

    public final Paint sharpBotMaskPaint;

    public final Paint topFadePaint;

    public BlurEdgeLayout(MainActivity activity, SessionCallback blurEnabled) {
        super(activity);
        this.blurEnabled = blurEnabled;
        this.density = getResources().getDisplayMetrics().density;
        this.clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        this.blurTopMaskPaint = createMaskPaint();
        this.sharpTopMaskPaint = createMaskPaint();
        this.blurBotMaskPaint = createMaskPaint();
        this.sharpBotMaskPaint = createMaskPaint();
        this.topFadePaint = createMaskPaint();
        this.bottomFadePaint = createMaskPaint();
        // Radius scales with density but has a floor of 5 px: density 2 gives 19 px, while density
        // 0.5 gives 4.75 and so becomes 5.
        float blurRadius = MathUtils.max(this.density * 9.5f, 5.0f);
        BitmapTarget edge;
        if (Build.VERSION.SDK_INT < 31) {
            edge = new BitmapTarget(null, null);
        } else {
            try {
                androidx.media3.exoplayer.source.mediaparser.a_2.l();
                RenderNode contentNode = androidx.media3.exoplayer.source.mediaparser.a_2.g();
                androidx.media3.exoplayer.source.mediaparser.a_2.l();
                RenderNode blurNode = androidx.media3.exoplayer.source.mediaparser.a_2.y();
                androidx.media3.exoplayer.audio.a_2.l(blurNode,
                        RenderEffect.createBlurEffect(blurRadius, blurRadius, Shader.TileMode.CLAMP));
                edge = new BitmapTarget(contentNode, blurNode);
            } catch (Throwable th) {
                edge = new BitmapTarget(null, null);
            }
        }
        this.renderNodes = edge;
        this.topBlurHeight = this.density * 104.0f;
        this.bottomBlurHeight = this.density * 150.0f;
    }

    /**
     * Every mask paint shares the DST_IN mode, so drawing a rect with it keeps the layer's
     * existing pixels scaled by the paint's alpha; the paint's RGB does not matter.
     */
    public final Paint createMaskPaint() {
        Paint paint = new Paint(5);
        paint.setDither(true);
        paint.setXfermode(this.clearXfermode);
        return paint;
    }

    /**
     * Only the height matters, because all gradients run vertically along x = 0 and CLAMP spreads
     * them across any width.
     */
    public final void updateMaskSizes(int h) {
        int topMax = MathUtils.roundToInt(0.3f * ((float) h));
        int botMax = MathUtils.roundToInt(0.42f * ((float) h));
        // Example with h = 2000 and density 2.625: the top band is 273 px (cap 600), the bottom
        // band rounds to 394 px (cap 840), so bottomEdge is 1606.
        this.topEdge = MathUtils.clampInt(MathUtils.roundToInt(this.topBlurHeight), 0, topMax);
        int bottomHeight = MathUtils.clampInt(MathUtils.roundToInt(this.bottomBlurHeight), 0, botMax);
        // Clamping to at least topEdge keeps the bands from overlapping on short views: with h =
        // 500, topEdge is 150 and bottomEdge is 290.
        this.bottomEdge = MathUtils.clampInt(h - bottomHeight, this.topEdge, h);
        float topEnd = MathUtils.max((float) this.topEdge, 1.0f);
        // The top band is reversed so its strongest weights sit at y = 0, the screen edge,
        // mirroring the bottom band, whose strongest weights sit at y = h.
        BitmapTarget topGradients = buildMaskGradients(0.0f, topEnd, true);
        LinearGradient topBlurGradient = (LinearGradient) topGradients.first;
        LinearGradient topSharpGradient = (LinearGradient) topGradients.second;
        this.blurTopMaskPaint.setShader(topBlurGradient);
        this.sharpTopMaskPaint.setShader(topSharpGradient);
        float botTop = (float) this.bottomEdge;
        BitmapTarget botGradients = buildMaskGradients(botTop, MathUtils.max((float) h, botTop + 1.0f), false);
        LinearGradient botBlurGradient = (LinearGradient) botGradients.first;
        LinearGradient botSharpGradient = (LinearGradient) botGradients.second;
        this.blurBotMaskPaint.setShader(botBlurGradient);
        this.sharpBotMaskPaint.setShader(botSharpGradient);
        Paint paint = this.topFadePaint;
        float[] fadeStops = {0.0f, 0.36f, 0.74f, 1.0f};
        // The last top color and the first bottom color are -1, with every bit set and so alpha
        // 255, which leaves the content fully visible at each band's inner edge.
        int[] fadeColors = {16777215, 788529151, -1761607681, -1};
        Shader.TileMode tileMode = Shader.TileMode.CLAMP;
        paint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, topEnd, fadeColors, fadeStops, tileMode));
        this.bottomFadePaint.setShader(new LinearGradient(0.0f, botTop, 0.0f, MathUtils.max((float) h, botTop + 1.0f), new int[]{-1, -1795162113, 754974719, 16777215}, new float[]{0.0f, 0.26f, 0.66f, 1.0f}, tileMode));
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        Checks.checkParam("canvas", canvas);
        int w = getWidth();
        int h = getHeight();
        // A zero size or a disabled blur draws the children unmasked.
        if (w <= 0 || h <= 0 || !((Boolean) this.blurEnabled.get()).booleanValue()) {
            super.dispatchDraw(canvas);
            return;
        }
        BitmapTarget layers = this.renderNodes;
        Object first = layers.first;
        int topEnd = this.topEdge;
        int bottomStart = this.bottomEdge;
        RenderNode contentNode = null;
        // The RenderNode path needs API 31 and a hardware-accelerated canvas; a software canvas
        // falls to the fade path even when the nodes exist.
        if (Build.VERSION.SDK_INT >= 31 && canvas.isHardwareAccelerated() && first instanceof RenderNode) {
            contentNode = (RenderNode) first;
        }
        if (contentNode != null) {
            Object second = layers.second;
            RenderNode blurNode = null;
            if (second instanceof RenderNode) {
                blurNode = (RenderNode) second;
            }
            if (blurNode != null) {
                // Record the children, draw a blurred copy and mask both at the top and bottom edges.
                try {
                    androidx.media3.exoplayer.source.mediaparser.a_2.r(contentNode, w, h);
                    RecordingCanvas layer = contentNode.beginRecording(w, h);
                    Checks.checkValue("beginRecording(...)", layer);
                    // endRecording runs in finally so a throwing child never leaves the node stuck
                    // recording before the fallback draws.
                    try {
                        super.dispatchDraw(layer);
                    } finally {
                        contentNode.endRecording();
                    }
                    androidx.media3.exoplayer.source.mediaparser.a_2.r(blurNode, w, h);
                    RecordingCanvas blurred = blurNode.beginRecording(w, h);
                    Checks.checkValue("beginRecording(...)", blurred);
                    try {
                        // Replaying the content node inside blurNode applies the blur effect that
                        // the constructor set on blurNode.
                        blurred.drawRenderNode(contentNode);
                    } finally {
                        blurNode.endRecording();
                    }
                    float right = (float) w;
                    float bottom = (float) h;
                    // Only the region between the bands is drawn sharp directly; each band is
                    // built below from two masked layers.
                    if (bottomStart > topEnd) {
                        canvas.save();
                        canvas.clipRect(0, topEnd, w, bottomStart);
                        canvas.drawRenderNode(contentNode);
                        canvas.restore();
                    }
                    if (topEnd > 2) {
                        float topY = (float) topEnd;
                        // Each copy gets its own offscreen layer so the DST_IN mask trims only
                        // that copy and not what is already on the canvas; the sharp layer then
                        // composites over the blurred one, and bands of 2 px or less are skipped.
                        int blurSave = canvas.saveLayer(0.0f, 0.0f, right, topY, null);
                        canvas.drawRenderNode(blurNode);
                        canvas.drawRect(0.0f, 0.0f, right, topY, this.blurTopMaskPaint);
                        canvas.restoreToCount(blurSave);
                        int sharpSave = canvas.saveLayer(0.0f, 0.0f, right, topY, null);
                        canvas.drawRenderNode(contentNode);
                        canvas.drawRect(0.0f, 0.0f, right, topY, this.sharpTopMaskPaint);
                        canvas.restoreToCount(sharpSave);
                    }
                    if (h - bottomStart > 2) {
                        float bottomY = (float) bottomStart;
                        int blurSave = canvas.saveLayer(0.0f, bottomY, right, bottom, null);
                        canvas.drawRenderNode(blurNode);
                        canvas.drawRect(0.0f, bottomY, right, bottom, this.blurBotMaskPaint);
                        canvas.restoreToCount(blurSave);
                        int sharpSave = canvas.saveLayer(0.0f, bottomY, right, bottom, null);
                        canvas.drawRenderNode(contentNode);
                        canvas.drawRect(0.0f, bottomY, right, bottom, this.sharpBotMaskPaint);
                        canvas.restoreToCount(sharpSave);
                    }
                    return;
                } catch (Throwable th) {
                    // Fall back to the plain alpha fade below.
                }
            }
        }
        float right = (float) w;
        float bottom = (float) h;
        float topY = (float) this.topEdge;
        float bottomY = (float) this.bottomEdge;
        // One layer covers the whole view so the DST_IN fades erase only what the children drew,
        // leaving whatever lies beneath this view untouched.
        int save = canvas.saveLayer(0.0f, 0.0f, right, bottom, null);
        super.dispatchDraw(canvas);
        if (this.topEdge > 2) {
            canvas.drawRect(0.0f, 0.0f, right, topY, this.topFadePaint);
        }
        if (h - this.bottomEdge > 2) {
            canvas.drawRect(0.0f, bottomY, right, bottom, this.bottomFadePaint);
        }
        canvas.restoreToCount(save);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            updateMaskSizes(h);
        }
    }

    /**
     * Builds two 25-stop gradients over [top, bottom]: first masks the blurred copy and second
     * masks the sharp copy. After the optional flip, raw runs from 0 to 1 toward the screen edge.
     * blurWeight reaches 1 from raw 0.58 onward, and clearWeight is forced to 0 at raw 0.999 and
     * above, so the outermost stop of both masks is transparent.
     */
    public static BitmapTarget buildMaskGradients(float top, float bottom, boolean reverse) {
        int[] blurColors = new int[25];
        int[] clearColors = new int[25];
        float[] positions = new float[25];
        for (int i = 0; i < 25; i++) {
            float raw = ((float) i) / 24.0f;
            positions[i] = raw;
            if (reverse) {
                raw = 1.0f - raw;
            }
            float blurNorm = MathUtils.clampFloat(raw / 0.58f, 0.0f, 1.0f);
            // Smoothstep 3t² − 2t³: t = 0.5 (raw 0.29) gives 0.5, and t = 1 gives 1.
            float blurWeight = (3.0f - blurNorm * 2.0f) * (blurNorm * blurNorm);
            float clearNorm = SharedHelpers.clampedProgress(raw, 0.18f, 0.82f, 0.0f, 1.0f);
            float clearWeight;
            if (raw < 0.999f) {
                clearWeight = MathUtils.clampFloat(1.0f - (3.0f - clearNorm * 2.0f) * (clearNorm * clearNorm), 0.0f, 1.0f);
            } else {
                clearWeight = 0.0f;
            }
            // The blurred copy's alpha is clearWeight × blurWeight scaled to at most 72%, so with
            // both weights at 1, round(183.6) gives 184; the sharp copy takes the (1 − blurWeight)
            // share, so where blurWeight is 1 only the blur shows.
            int blurAlpha = MathUtils.clampInt(MathUtils.roundToInt(clearWeight * blurWeight * 0.72f * 255.0f), 0, 255);
            blurColors[i] = (blurAlpha << 24) | 16777215;
            clearColors[i] = (MathUtils.clampInt(MathUtils.roundToInt((1.0f - blurWeight) * clearWeight * 255.0f), 0, 255) << 24) | 16777215;
        }
        Shader.TileMode tileMode = Shader.TileMode.CLAMP;
        return new BitmapTarget(new LinearGradient(0.0f, top, 0.0f, MathUtils.max(bottom, top + 1.0f), blurColors, positions, tileMode), new LinearGradient(0.0f, top, 0.0f, MathUtils.max(bottom, top + 1.0f), clearColors, positions, tileMode));
    }
}
