/*
 * Draws a small stroked check-like shape centred in the view, using one Paint built in the
 * constructor. Stroke width and the shape's largest size scale with screen density. The colour
 * follows the theme mode stored in ChatStore: "dark" and "light" are fixed choices, and any other
 * value falls back to the system night-mode flag. onDraw rebuilds the reused path from the current
 * width and height on each draw.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.cysarel.standalone.MainActivity;

import math.MathUtils;
import runtime.Checks;

public final class CheckmarkView extends View {
    public final float density;
    public final Path checkPath;
    public final Paint paint;


    public CheckmarkView(MainActivity mainActivity) {
        super(mainActivity);
        
        this.density = getResources().getDisplayMetrics().density;
        this.checkPath = new Path();
        
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, which smooths the rounded stroke.
        Paint localPaint = new Paint(1);
        localPaint.setStyle(Paint.Style.STROKE);
        localPaint.setStrokeCap(Paint.Cap.ROUND);
        localPaint.setStrokeJoin(Paint.Join.ROUND);
        localPaint.setStrokeWidth(1.25F * this.density);
        ChatStore chatStore = ChatStore.INSTANCE;
        String mode = ChatStore.getAppThemeMode(mainActivity);
        boolean alr3 = false;
        if(!mode.equals("dark")) {

            if(!mode.equals("light")) {
                // Follow the system night mode when no explicit theme is set
                if((mainActivity.getResources().getConfiguration().uiMode & 0x30) == 0x20) {
                    alr3 = true;
                }
            }
        } else {
            alr3 = true;
        }
        // Dark themes get the parsed hex colour; light themes get a packed ARGB int.
        localPaint.setColor(alr3 ?  Color.parseColor("#BFAEA8") :  -10193781);
        this.paint = localPaint;
        setClickable(true);
        setFocusable(true);
        setBackground(null);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Checks.checkNotNullParameter("canvas", canvas);
        float width = this.getWidth();
        float height = this.getHeight();
        // Before layout the size is zero, and drawing then would give a side of zero or less, so
        // nothing is drawn.
        if(width <= 0.0f || height <= 0.0f) {
            return;
        }
        float minDimension = Math.min(width, height) * 0.85f;
        float size = 10.5f * density;
        // The side is the smaller of 10.5 dp and 85% of the shorter edge; at density 2 in a 100 by
        // 40 view, side = min(21, 34) = 21, offsets 39.5 and 9.5.
        float side = MathUtils.min(size, minDimension);
        float offsetX = (width - side) * 0.5f;
        float offsetY = (height - side) * 0.5f;
        Path checkPath = this.checkPath;
        // The Path is a shared field, so the previous frame's segments must be cleared first.
        checkPath.reset();
        float segmentWidth =  offsetX + side * 0.14f;
        checkPath.moveTo(segmentWidth, offsetY + side * 0.86f);
        checkPath.lineTo(offsetX + side * 0.22f, offsetY + side * 0.6f);
        checkPath.lineTo(offsetX + side * 0.69f, offsetY + side * 0.13f);
        checkPath.lineTo(offsetX + side * 0.87f, offsetY + side * 0.31f);
        checkPath.lineTo(offsetX + side * 0.4f, offsetY + side * 0.78f);
        // Closes the first outline; the move after it starts a separate open segment drawn with
        // the same paint.
        checkPath.close();
        checkPath.moveTo(offsetX + side * 0.58f, offsetY + side * 0.24f);
        checkPath.lineTo(offsetX + side * 0.76f, offsetY + side * 0.42f);
        canvas.drawPath(checkPath, this.paint);
    }
}
