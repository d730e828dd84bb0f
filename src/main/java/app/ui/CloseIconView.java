/*
 * Draws a small X-shaped close glyph with anti-aliased, round-capped strokes sized from the screen
 * density. The theme is resolved once in the constructor: an explicit "dark" or "light" setting
 * wins, otherwise the system night mode decides. In dark mode a thicker shadow cross is drawn
 * first, under the colored accent cross. The view is clickable and focusable but has no
 * background, so only the lines are visible.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.cysarel.standalone.MainActivity;

import math.MathUtils;

public final class CloseIconView extends View {
	public final boolean darkMode;
	public final float density;
	public final Paint shadowPaint;
	public final Paint accentPaint;

	public CloseIconView(MainActivity activity) {
		super(activity);
		String themeMode = ChatStore.getAppThemeMode(activity);
		boolean dark;
		// Same rule as elsewhere: anything other than "dark" or "light" falls back to the uiMode
		// night bits (mask 48 equal to 32).
		if (!themeMode.equals("dark")) {
			dark = !themeMode.equals("light")
					&& (activity.getResources().getConfiguration().uiMode & 48) == 32;
		} else {
			dark = true;
		}

		this.darkMode = dark;
		float density = getResources().getDisplayMetrics().density;
		this.density = density;
		Paint shadow = new Paint(1);
		shadow.setStyle(Paint.Style.STROKE);
		shadow.setStrokeCap(Paint.Cap.ROUND);
		shadow.setStrokeWidth(2.6F * density);
		shadow.setColor(-1207959552);
		this.shadowPaint = shadow;
		Paint accent = new Paint(1);
		accent.setStyle(Paint.Style.STROKE);
		accent.setStrokeCap(Paint.Cap.ROUND);
		accent.setStrokeWidth(1.55F * density);
		accent.setColor(dark ? Color.parseColor("#FDA4AF") : -2024120);
		this.accentPaint = accent;
		this.setClickable(true);
		this.setFocusable(true);
		this.setBackground((android.graphics.drawable.Drawable) null);
	}

	@Override
	public final void onDraw(Canvas canvas) {
		float width = (float) this.getWidth();
		float height = (float) this.getHeight();
		if (!(width <= 0.0F) && !(height <= 0.0F)) {
			float density = this.density;
			// Half the arm length comes from MathUtils.min of 4.75 dp and 36% of the shorter side.
			// For example, density 2 in a 20x20 px view gives min(9.5, 7.2) = 7.2 px.
			float half = MathUtils.min(9.5F * density * 0.5F, Math.min(width, height) * 0.36F);
			float cx = 0.5F * width;
			float cy = 0.5F * height;
			if (this.darkMode) {
				// Shadow stroke drawn slightly lower behind the cross
				float offset = density * 0.6F;
				float left = cx - half;
				float right = cx + half;
				float top = cy - half + offset;
				float bottom = offset + (cy + half);
				Paint shadow = this.shadowPaint;
				canvas.drawLine(left, top, right, bottom, shadow);
				canvas.drawLine(right, top, left, bottom, shadow);
			}

			// The accent cross is drawn last, so in dark mode it sits on top of the shadow
			// strokes.
			canvas.drawLine(cx - half, cy - half, cx + half, cy + half, this.accentPaint);
			canvas.drawLine(cx + half, cy - half, cx - half, cy + half, this.accentPaint);
		}
	}
}
