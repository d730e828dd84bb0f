/*
 * Draws a round color swatch that can be marked as selected. Light or dark styling is resolved
 * once, from the app theme mode at construction. The fill uses the given color. An unselected dot
 * gets a thin ring on its edge, while a selected dot is drawn larger with a thicker ring set apart
 * from it.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.cysarel.standalone.MainActivity;

import runtime.Checks;

public final class ThemeDotView extends View {
    public final int color;
    public final Paint fillPaint;
    public final Paint ringPaint;
    /**
     * Read only in onDraw; a change shows only after the view is invalidated.
     */
    public boolean selected;
    public final Paint selectedPaint;

    public ThemeDotView(MainActivity mainActivity, int color) {
        super(mainActivity);
        this.color = color;
        String appThemeMode = ChatStore.getAppThemeMode(mainActivity);
        // "dark" forces dark styling and "light" forces light styling.
        boolean dark;
        if (!appThemeMode.equals("dark")) {
            // "system" follows the night mode of the configuration
            dark = !appThemeMode.equals("light") && (mainActivity.getResources().getConfiguration().uiMode & 48) == 32;
        } else {
            dark = true;
        }
        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        this.fillPaint = paint;
        Paint paint2 = new Paint(1);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(CanvasToolUtils.dpToPxFloat(mainActivity, 1.8f));
        paint2.setColor(dark ? -460036 : -15788246);
        this.selectedPaint = paint2;
        Paint paint3 = new Paint(1);
        paint3.setStyle(Paint.Style.STROKE);
        paint3.setStrokeWidth(CanvasToolUtils.dpToPxFloat(mainActivity, 1.0f));
        paint3.setColor(Color.parseColor(dark ? "#38FFFFFF" : "#330F172A"));
        this.ringPaint = paint3;
        // Makes the view take taps and focus; the selected state is set from outside.
        setClickable(true);
        setFocusable(true);
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        Checks.checkNotNullParameter("canvas", canvas);
        super.onDraw(canvas);
        // Center of the view. The dot radius is in dp, so it does not grow with the view size.
        float width = getWidth() * 0.5f;
        float height = getHeight() * 0.5f;
        int[] iArr = CanvasToolUtils.TOOL_COLORS;
        Context context = getContext();
        Checks.checkNotNullExpressionValue("getContext(...)", context);
        // Selected dots use a radius of 8.8 dp instead of 7.6 dp.
        float dpToPxFloat = CanvasToolUtils.dpToPxFloat(context, this.selected ? 8.8f : 7.6f);
        canvas.drawCircle(width, height, dpToPxFloat, this.fillPaint);
        if (this.selected) {
            Context context2 = getContext();
            Checks.checkNotNullExpressionValue("getContext(...)", context2);
            // The selection ring sits 3 dp beyond the dot's edge, leaving a gap between the fill
            // and the ring.
            canvas.drawCircle(width, height, CanvasToolUtils.dpToPxFloat(context2, 3.0f) + dpToPxFloat, this.selectedPaint);
            return;
        }
        // Unselected dots get the thin ring drawn right on the fill's edge.
        canvas.drawCircle(width, height, dpToPxFloat, this.ringPaint);
    }
}
