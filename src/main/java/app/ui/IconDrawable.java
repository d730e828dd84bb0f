/*
 * Draws an icon as one filled shape: shapeOf maps each IconName to a shape code, and draw builds
 * that shape from the shorter side of the current bounds, centred in them. A single anti-aliased
 * fill Paint, set to the constructor's colour, draws every shape, so setAlpha and setColorFilter
 * change that paint and then invalidate the drawable. The Path and RectF are fields that each draw
 * call resets or overwrites.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * An icon drawn as one plain solid shape in the given colour, centred in the bounds. The shape
 * is picked by the icon's name; the intrinsic size is sizePx, so a host with ScaleType.CENTER
 * shows it at the size asked for. strokePx sets the thickness of the bar shapes.
 */
public final class IconDrawable extends Drawable {
    /**
     * Shape codes returned by shapeOf and switched on in draw; they are only compared with each
     * other.
     */
    public static final int CIRCLE = 0;
    public static final int SQUARE = 1;
    public static final int ROUNDED_SQUARE = 2;
    public static final int DIAMOND = 3;
    public static final int TRIANGLE_UP = 4;
    public static final int TRIANGLE_DOWN = 5;
    public static final int TRIANGLE_LEFT = 6;
    public static final int TRIANGLE_RIGHT = 7;
    public static final int BAR_HORIZONTAL = 8;
    public static final int BAR_VERTICAL = 9;
    public static final int PLUS = 10;
    public static final int OVAL = 11;

    public final IconName icon;
    public final int color;
    public final int sizePx;
    public final float strokePx;
    /**
     * Allocated once and reused by every draw call, so draw creates no objects.
     */
    public final Paint paint;
    public final Path path;
    public final RectF rect;
    /**
     * Last value passed to setAlpha, returned by getAlpha; it starts at 255, which leaves the
     * colour's own alpha as is.
     */
    public int alpha;

    public IconDrawable(IconName icon, int color, int sizePx, float strokePx) {
        this.icon = icon;
        this.color = color;
        this.sizePx = sizePx;
        this.strokePx = strokePx;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(color);
        this.path = new Path();
        this.rect = new RectF();
        this.alpha = 255;
    }

    /** The shape that stands for each icon. */
    public static int shapeOf(IconName icon) {
        // A null icon makes this switch throw NullPointerException; any constant not listed falls
        // to CIRCLE.
        switch (icon) {
            case CLOSE:
            case PIN:
                return DIAMOND;
            case CAMERA:
            case COPY:
            case FILE:
                return ROUNDED_SQUARE;
            case GALLERY:
            case TRASH:
            case CROP:
            case RECT_SHAPE:
            case SPEAKER_OFF:
                return SQUARE;
            case VIDEO:
            case PLAY_SMALL:
            case CHEVRON_RIGHT:
                return TRIANGLE_RIGHT;
            case MIC:
            case PEN:
                return BAR_VERTICAL;
            case ARROW_UP:
            case ARROW_DIAG:
                return TRIANGLE_UP;
            case BOLT:
            case DOWNLOAD:
                return TRIANGLE_DOWN;
            case SERVER:
            case MENU:
            case EYE_OFF:
                return BAR_HORIZONTAL;
            case SPEAKER:
            case REPLY:
            case ARROW_LEFT:
            case UNDO:
                return TRIANGLE_LEFT;
            case PLUS:
                return PLUS;
            case EYE:
                return OVAL;
            default:
                // SETTINGS, CHECK, REFRESH, POWER, ROTATE, CIRCLE_SHAPE, PIN_FILLED.
                return CIRCLE;
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Non-square bounds use the shorter side, so the shape keeps its proportions; empty or
        // inverted bounds draw nothing.
        float side = Math.min(bounds.width(), bounds.height());
        if (side <= 0.0f) {
            return;
        }
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // The shape fills about 80% of the square, leaving a small margin on every side.
        float r = side * 0.4f;
        // Bars are at least twice the stroke thick, and never thinner than a quarter of the size.
        float half = Math.max(this.strokePx, side * 0.125f);
        Paint paint = this.paint;
        Path path = this.path;
        RectF rect = this.rect;
        // The path is shared across calls, so it is cleared first; only the diamond and triangles
        // add points to it, and every other case draws directly and returns.
        path.reset();
        switch (shapeOf(this.icon)) {
            case SQUARE:
                // With 48 px bounds r is 19.2, so the square's half-side is 16.32 and it spans
                // about 32.6 px, inside the circle's 38.4 px diameter.
                rect.set(cx - r * 0.85f, cy - r * 0.85f, cx + r * 0.85f, cy + r * 0.85f);
                canvas.drawRect(rect, paint);
                return;
            case ROUNDED_SQUARE:
                rect.set(cx - r * 0.9f, cy - r * 0.9f, cx + r * 0.9f, cy + r * 0.9f);
                canvas.drawRoundRect(rect, r * 0.35f, r * 0.35f, paint);
                return;
            case DIAMOND:
                path.moveTo(cx, cy - r);
                path.lineTo(cx + r, cy);
                path.lineTo(cx, cy + r);
                path.lineTo(cx - r, cy);
                break;
            case TRIANGLE_UP:
                // Each triangle puts its tip r from the centre and its base 0.8r on the other
                // side, so it is 1.8r tall and 2r wide.
                path.moveTo(cx, cy - r);
                path.lineTo(cx + r, cy + r * 0.8f);
                path.lineTo(cx - r, cy + r * 0.8f);
                break;
            case TRIANGLE_DOWN:
                path.moveTo(cx - r, cy - r * 0.8f);
                path.lineTo(cx + r, cy - r * 0.8f);
                path.lineTo(cx, cy + r);
                break;
            case TRIANGLE_LEFT:
                path.moveTo(cx - r, cy);
                path.lineTo(cx + r * 0.8f, cy - r);
                path.lineTo(cx + r * 0.8f, cy + r);
                break;
            case TRIANGLE_RIGHT:
                path.moveTo(cx + r, cy);
                path.lineTo(cx - r * 0.8f, cy + r);
                path.lineTo(cx - r * 0.8f, cy - r);
                break;
            case BAR_HORIZONTAL:
                // Using half as the corner radius gives fully rounded ends; with 48 px bounds and
                // strokePx 2, half is 6, so the bar is 12 px thick and 38.4 px long.
                rect.set(cx - r, cy - half, cx + r, cy + half);
                canvas.drawRoundRect(rect, half, half, paint);
                return;
            case BAR_VERTICAL:
                rect.set(cx - half, cy - r, cx + half, cy + r);
                canvas.drawRoundRect(rect, half, half, paint);
                return;
            case PLUS:
                // The plus is the horizontal bar and then the vertical bar, drawn one after the
                // other through the same rect.
                rect.set(cx - r, cy - half, cx + r, cy + half);
                canvas.drawRoundRect(rect, half, half, paint);
                rect.set(cx - half, cy - r, cx + half, cy + r);
                canvas.drawRoundRect(rect, half, half, paint);
                return;
            case OVAL:
                rect.set(cx - r, cy - r * 0.6f, cx + r, cy + r * 0.6f);
                canvas.drawOval(rect, paint);
                return;
            default:
                canvas.drawCircle(cx, cy, r, paint);
                return;
        }
        // Only the path cases reach here by break; close adds the last edge back to the start
        // before filling.
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public final void setAlpha(int alpha) {
        // With a colour alpha of 128 and setAlpha(128), the paint gets 128*128/255 = 64 by integer
        // division.
        this.alpha = alpha;
        // The drawable alpha scales the colour's own alpha.
        this.paint.setAlpha(Color.alpha(this.color) * alpha / 255);
        invalidateSelf();
    }

    @Override
    public final int getAlpha() {
        return this.alpha;
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public final int getOpacity() {
        // Translucent because no shape covers the whole bounds, so margins and corners stay
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final int getIntrinsicWidth() {
        return this.sizePx;
    }

    @Override
    public final int getIntrinsicHeight() {
        return this.sizePx;
    }
}
