package androidx.media3.common;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.Locale;

import app.ui.ChatStore;
import runtime.Checks;

/**
 * Small static helpers shared by many app files: interpolation and clamping, data-class hash
 * steps, view and drawable setup, preference and JSON string reads.
 */
public final class SharedHelpers {
    /** Linear interpolation: (end - start) * t + base. */
    public static float lerp(float end, float start, float t, float base) {
        return (end - start) * t + base;
    }

    /** Progress of x within the window [offset, offset + span], clamped to min..max. */
    public static float clampedProgress(float x, float offset, float span, float min, float max) {
        float value = (x - offset) / span;
        return value < min ? min : value > max ? max : value;
    }

    /** (int) (a * b + c), clamped to min..max. */
    public static int clampedScaled(float a, float b, float c, int min, int max) {
        int value = (int) (a * b + c);
        return value < min ? min : value > max ? max : value;
    }

    /** One data-class hash step for a String field; a null string contributes 0. */
    public static int hashStringStep(int acc, int mul, String s) {
        return (acc + (s == null ? 0 : s.hashCode())) * mul;
    }

    /** One data-class hash step for a boolean field. */
    public static int hashBooleanStep(boolean v, int acc, int mul) {
        return (acc + Boolean.hashCode(v)) * mul;
    }

    /** A new GradientDrawable with the given shape (0 rectangle, 1 oval). */
    public static GradientDrawable newShapeDrawable(int shape) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        return drawable;
    }

    /** Sets the padding and returns a new GradientDrawable; the caller styles and attaches it. */
    public static GradientDrawable padAndNewDrawable(LinearLayout v, int l, int t, int r, int b) {
        v.setPadding(l, t, r, b);
        return new GradientDrawable();
    }

    /** Same as padAndNewDrawable for a LinearLayout, for a TextView. */
    public static GradientDrawable padAndNewDrawable(TextView v, int l, int t, int r, int b) {
        v.setPadding(l, t, r, b);
        return new GradientDrawable();
    }

    public static LinearLayout newLinearLayout(Context c, int orientation) {
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(orientation);
        return layout;
    }

    /** Reads a string preference; may return null. */
    public static String prefString(Context ctx, String paramName, Context ctx2, String key, String def) {
        Checks.checkNotNullParameter(paramName, ctx);
        return ChatStore.getPrefs(ctx2).getString(key, def);
    }

    /** s.toLowerCase(loc2), with the locale and the result null-checked. */
    public static String lowercase(Locale loc, String locName, String s, Locale loc2, String exprName) {
        Checks.checkNotNullExpressionValue(locName, loc);
        String lower = s.toLowerCase(loc2);
        Checks.checkNotNullExpressionValue(exprName, lower);
        return lower;
    }

    public static String optString(JSONObject o, String key, String def, String exprName) {
        String value = o.optString(key, def);
        Checks.checkNotNullExpressionValue(exprName, value);
        return value;
    }

    /** o.optString(key), falling back to o.optString(altKey, def) when key is absent. */
    public static String optStringOrAlt(JSONObject o, String key, String def, String altKey, String exprName) {
        String value = o.optString(key, o.optString(altKey, def));
        Checks.checkNotNullExpressionValue(exprName, value);
        return value;
    }

    /** Sets the paint alpha to (int) (v * scale), clamped to min..max. */
    public static void setClampedAlpha(float v, float scale, int min, int max, Paint p) {
        int alpha = (int) (v * scale);
        p.setAlpha(alpha < min ? min : alpha > max ? max : alpha);
    }

    /** Sets the shape and a corner radius given in dp. */
    public static void setShapeAndCornerRadius(GradientDrawable d, int shape, Context c, float radiusDp) {
        d.setShape(shape);
        d.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusDp,
                c.getResources().getDisplayMetrics()));
    }

    /** Sets the text, the size in sp and the typeface of family and style. */
    public static void setTextSizeAndFont(TextView tv, CharSequence text, float sizeSp, String family, int style) {
        tv.setText(text);
        tv.setTextSize(sizeSp);
        tv.setTypeface(Typeface.create(family, style));
    }
}
