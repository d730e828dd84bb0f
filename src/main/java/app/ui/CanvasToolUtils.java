/*
 * Static helpers for the markup canvas toolbar: dp-to-pixel conversion, a fixed colour palette,
 * the list of tools, and three refresh routines. Callers pass shared mutable holders (IntRef,
 * BitmapHolder), and each refresh restyles its views from whatever value those holders hold at
 * call time. This lets the same routine run again after every selection change. updateUndoState
 * needs the canvas, undo button and clear button holders to be filled before it is called.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.SharedHelpers;

import com.cysarel.standalone.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import collections.ListUtils2;
import math.MathUtils;
import runtime.BitmapHolder;
import runtime.Checks;
import runtime.IntRef;

// Small standalone helpers for the markup canvas tools.
public abstract class CanvasToolUtils {

    /**
     * Multiplies by the display density and rounds to the nearest pixel; for example, 16.5 dp at
     * density 2.0 gives 33 px, and at density 1.5 gives 24.75, which rounds to 25.
     */
    public static int dpToPx(Context context, float dp) {
        return MathUtils.roundToInt(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Unrounded variant, used where fractional pixels are allowed, such as corner radii.
     */
    public static float dpToPxFloat(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Five palette entries. The last value, -1, is the ARGB int for opaque white.
     */
    public static final int[] TOOL_COLORS = {Color.parseColor("#F43F5E"), Color.parseColor("#FACC15"), Color.parseColor("#22C55E"), Color.parseColor("#38BDF8"), -1};

    // Labels fall back to English while no app context is available.
    public static final List TOOLS = ListUtils2.listOf(new ToolSpec[]{new ToolSpec(MarkupTool.CROP, IconName.CROP, Localizer.appContext != null ? Localizer.localize(Localizer.appContext, "Cắt", "Crop") : "Crop"), new ToolSpec(MarkupTool.PEN, IconName.PEN, Localizer.appContext != null ? Localizer.localize(Localizer.appContext, "Vẽ", "Draw") : "Draw"), new ToolSpec(MarkupTool.ARROW, IconName.ARROW_DIAG, Localizer.appContext != null ? Localizer.localize(Localizer.appContext, "Mũi tên", "Arrow") : "Arrow"), new ToolSpec(MarkupTool.RECT, IconName.RECT_SHAPE, Localizer.appContext != null ? Localizer.localize(Localizer.appContext, "Vuông", "Rect") : "Rect"), new ToolSpec(MarkupTool.CIRCLE, IconName.CIRCLE_SHAPE, Localizer.appContext != null ? Localizer.localize(Localizer.appContext, "Tròn", "Circle") : "Circle")});

    /**
     * Marks a dot as selected exactly when its colour equals selectedColor.value. Only dots whose
     * state actually changes are invalidated, so a repeated call with the same colour redraws
     * nothing.
     */
    public static final void updateToolSelection(ArrayList dots, IntRef selectedColor) {
        Iterator iterator = dots.iterator();
        while (iterator.hasNext()) {
            ThemeDotView dot = (ThemeDotView) iterator.next();
            boolean selected = dot.color == selectedColor.value;
            if (dot.selected != selected) {
                dot.selected = selected;
                dot.invalidate();
            }
        }
    }

    /**
     * Restyles every tool tab from the tool currently held in cropTool: icon colour, stroke
     * weight, label typeface and a highlighted background for the active tab only. It then shows
     * or hides the brush panel.
     */
    public static final void bindToolItems(ArrayList toolItems, BitmapHolder cropTool, boolean isDark, MainActivity activity, LinearLayout brushPanel) {
        Iterator iterator = toolItems.iterator();
        while (iterator.hasNext()) {
            ToolTabHolder tab = (ToolTabHolder) iterator.next();
            ToolSpec spec = tab.spec;
            // Kept as an int so that the same value can serve as the Typeface style: 1 is bold for
            // the active tab, and 0 is normal.
            int active = spec.tool == cropTool.value ? 1 : 0;
            int color;
            if (active != 0) {
                color = isDark ? -460036 : -15788246;
            } else {
                color = isDark ? -7035976 : -10193781;
            }
            float strokeDp = active != 0 ? 1.95f : 1.75f;
            // The icon size is rounded from 16.5 dp and floored at 1 px, so the drawable never
            // gets a zero size.
            int iconSize = MathUtils.roundToInt(16.5f * activity.getResources().getDisplayMetrics().density);
            if (iconSize < 1) {
                iconSize = 1;
            }
            // The stroke is 1.95 dp when active and 1.75 dp otherwise, converted to pixels and
            // kept at 1 px or more.
            tab.iconView.setImageDrawable(new IconDrawable(spec.icon, color, iconSize, MathUtils.coerceAtLeast(strokeDp * activity.getResources().getDisplayMetrics().density, 1.0f)));
            tab.labelView.setTextColor(color);
            tab.labelView.setTypeface(Typeface.create("sans-serif-medium", active));
            GradientDrawable background = null;
            if (active != 0) {
                // Inactive tabs keep a null background, which clears any highlight left over from
                // an earlier active state.
                background = SharedHelpers.newShapeDrawable(0);
                background.setCornerRadius(CanvasToolUtils.dpToPxFloat(activity, 12.0f));
                background.setColor(isDark ? Color.parseColor("#252029") : -1);
                int strokeWidth = CanvasToolUtils.dpToPx(activity, 1.0f);
                if (strokeWidth < 1) {
                    strokeWidth = 1;
                }
                // The border width is at least 1 px, so on low-density screens the 1 dp border
                // still shows.
                background.setStroke(strokeWidth, isDark ? Color.parseColor("#2EFFDEC6") : -1906448);
            }
            tab.container.setBackground(background);
        }
        // The brush panel is GONE (8) while the crop tool is active and VISIBLE (0) for every
        // drawing tool.
        brushPanel.setVisibility(cropTool.value == MarkupTool.CROP ? 8 : 0);
    }

    /**
     * Undo is enabled only when the crop canvas has completed strokes. Without strokes the undo
     * button is also dimmed to 0.28 alpha and the clear button is hidden. Each holder is read
     * before use; an unset one throws an exception that names it, so this must not run before the
     * views are created.
     */
    public static final void updateUndoState(BitmapHolder cropCanvas, BitmapHolder btnUndo, BitmapHolder btnClearStrokes) {
        Object value = cropCanvas.value;
        if (value == null) {
            Checks.throwUninitializedPropertyAccess("cropCanvas");
            throw null;
        }
        boolean z = !((CropOverlayView) value).completedStrokes.isEmpty();
        Object value2 = btnUndo.value;
        if (value2 == null) {
            Checks.throwUninitializedPropertyAccess("btnUndo");
            throw null;
        }
        ((ImageView) value2).setEnabled(z);
        Object value3 = btnUndo.value;
        if (value3 == null) {
            Checks.throwUninitializedPropertyAccess("btnUndo");
            throw null;
        }
        ((ImageView) value3).setAlpha(z ? 1.0f : 0.28f);
        Object value4 = btnClearStrokes.value;
        if (value4 == null) {
            Checks.throwUninitializedPropertyAccess("btnClearStrokes");
            throw null;
        }
        ((TextView) value4).setVisibility(z ? 0 : 8);
    }

}
