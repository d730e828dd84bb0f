/*
 * Paints a panel background as a vertical two-colour gradient with a divider line along the right
 * edge. The colours depend on the drawer's dark flag. The gradient shader is cached between draws
 * and rebuilt only when the bounds' top or height changes. Alpha and colour filters are applied to
 * both paints, so the fill and the line fade together.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import runtime.Checks;

// Panel background: a vertical gradient fill with a thin divider line along the right edge.
public final class GradientStrokeDrawable extends Drawable {
    public final Paint strokePaint;
    public int lastHeight;
    public final SessionDrawer state;
    public final Paint fillPaint;
    private int lastTop;

    public GradientStrokeDrawable(SessionDrawer drawer) {
        this.state = drawer;
        // Flags 5 combine ANTI_ALIAS_FLAG (1) and DITHER_FLAG (4); dithering smooths banding in
        // the gradient.
        Paint fill = new Paint(5);
        this.fillPaint = fill;
        Paint stroke = new Paint(1);
        stroke.setStyle(Paint.Style.STROKE);
        // One dp wide, but never thinner than 1 px.
        stroke.setStrokeWidth(Math.max(1.0f, drawer.density));
        stroke.setColor(drawer.isDark ? 574143992 : 336533290);
        this.strokePaint = stroke;
        // Any height that gets drawn is greater than 0, so -1 guarantees that the first draw
        // builds the shader.
        this.lastHeight = -1;
    }

    @Override
    public final void draw(Canvas canvas) {
        Checks.checkNotNullParameter("canvas", canvas);
        Rect bounds = getBounds();
        Checks.checkNotNullExpressionValue("getBounds(...)", bounds);
        int width = bounds.width();
        int height = bounds.height();
        // Empty bounds draw nothing and leave the cached shader as it is.
        if (width > 0) {
            if (height > 0) {
                // The gradient depends on the top and the height, so rebuild it when either changes.
                if (height != this.lastHeight || bounds.top != this.lastTop) {
                    this.lastHeight = height;
                    this.lastTop = bounds.top;
                    LinearGradient shader = new LinearGradient(0.0f, (float) bounds.top, 0.0f, (float) bounds.bottom, this.state.isDark ? -99938796 : -50331649, this.state.isDark ? -66648051 : -50791684, Shader.TileMode.CLAMP);
                    this.fillPaint.setShader(shader);
                }
                canvas.drawRect(bounds, this.fillPaint);
                Paint stroke = this.strokePaint;
                // The line is inset by half the stroke width so the whole stroke lands inside the
                // bounds; for example, with right = 300 and a 3 px stroke, it is drawn at x =
                // 298.5 and covers 297 to 300.
                float rightX = bounds.right - stroke.getStrokeWidth() * 0.5f;
                canvas.drawLine(rightX, bounds.top, rightX, bounds.bottom, stroke);
            }
        }
    }

    @Override
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, matching the gradient colours and the alpha that setAlpha
        // can apply.
        return -3;
    }

    @Override
    public final void setAlpha(int alpha) {
        this.fillPaint.setAlpha(alpha);
        this.strokePaint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        this.fillPaint.setColorFilter(colorFilter);
        this.strokePaint.setColorFilter(colorFilter);
    }
}
