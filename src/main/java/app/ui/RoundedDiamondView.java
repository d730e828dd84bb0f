/*
 * Fills a diamond whose four sides bow inward as quadratic curves, using the single color given at
 * construction and no background. The Path object is reused and rebuilt on every draw.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.cysarel.standalone.MainActivity;

public final class RoundedDiamondView extends View {
	public final Path path;
	public final Paint fillPaint;

	public RoundedDiamondView(MainActivity activity,
            int color) {
		super(activity);
		this.path = new Path();
		Paint paint = new Paint(1);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		this.fillPaint = paint;
		this.setBackground((android.graphics.drawable.Drawable) null);
	}

	@Override
	public final void onDraw(Canvas canvas) {
		float width = (float) this.getWidth();
		float height = (float) this.getHeight();
		if (width <= 0.0F || height <= 0.0F) {
			return;
		}
		float cx = 0.5F * width;
		float cy = 0.5F * height;
		// For a 100x100 view, radius is 46 and bend is 7.36. The top point (50,4) curves through
		// control (57.36,42.64) to (96,50). Because the control point lies near the center, each
		// side dips inward.
		float radius = Math.min(width, height) * 0.46F;
		float bend = radius * 0.16F;

		Path path = this.path;
		// The shared path must be cleared, or each draw would append another outline.
		path.reset();
		path.moveTo(cx, cy - radius);
		path.quadTo(cx + bend, cy - bend, cx + radius, cy);
		path.quadTo(cx + bend, cy + bend, cx, cy + radius);
		path.quadTo(cx - bend, cy + bend, cx - radius, cy);
		path.quadTo(cx - bend, cy - bend, cx, cy - radius);
		path.close();
		canvas.drawPath(path, this.fillPaint);
	}
}
