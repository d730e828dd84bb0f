/*
 * Small circular indicator that pulses while it is shown. The theme is fixed at construction, and
 * the mutable active flag picks one of two colours for that theme. Each draw takes a phase from
 * the uptime clock, paints a translucent outer disc sized by that phase and a solid inner dot,
 * then schedules the next frame. Attaching or becoming visible restarts this loop.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import androidx.media3.common.SharedHelpers;

import com.cysarel.standalone.MainActivity;

import math.MathUtils;
import runtime.Checks;

public final class PulseView extends View {
    public boolean active;
    public final boolean dark;
    public final float density;
    public final Paint outerPaint;
    public final Paint innerPaint;

    public PulseView(MainActivity activity) {
        super(activity);
        boolean z;
        ChatStore chatStore = ChatStore.INSTANCE;
        String appThemeMode = ChatStore.getAppThemeMode(activity);
        if (appThemeMode.equals("dark")) {
            z = true;
        } else if (appThemeMode.equals("light")) {
            z = false;
        } else {
            // When neither "dark" nor "light" is stored, the system night-mode bits of uiMode
            // decide (mask 48, night value 32).
            z = (activity.getResources().getConfiguration().uiMode & 48) == 32;
        }
        this.dark = z;
        this.density = getResources().getDisplayMetrics().density;
        Paint paint = new Paint(1);
        Paint.Style style = Paint.Style.FILL;
        paint.setStyle(style);
        this.outerPaint = paint;
        Paint paint2 = new Paint(1);
        paint2.setStyle(style);
        this.innerPaint = paint2;
    }

    @Override // android.view.View
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        Checks.checkNotNullParameter("canvas", canvas);
        float width = getWidth();
        float height = getHeight();
        // Before layout gives the view a size, nothing is drawn and no next frame is scheduled, so
        // the loop resumes only through attach or a visibility change.
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }
        // Pulse phase in [0, 1] with a 1.4 s period
        double uptimeMillis = SystemClock.uptimeMillis() % 1400;
        // Example: 350 ms into the period sin is 1, so f is 1; at 1050 ms f is 0.
        float f = MathUtils.clamp((float) ((Math.sin(uptimeMillis / 1400.0d * Math.PI * 2.0d) * 0.5d) + 0.5d), 0.0f, 1.0f);
        Paint paint = this.outerPaint;
        Paint paint2 = this.innerPaint;
        // The base colours use only the low 24 bits, which leaves the top byte free for the alpha
        // ORed in below.
        int color = this.dark ? this.active ? 8490232 : 3718648 : this.active ? 7153881 : 165063;
        int alpha = SharedHelpers.clampedScaled(f, 82.0f, 46.0f, 0, 255);
        paint.setColor(color | (alpha << 24));
        paint2.setColor(color | (-16777216));
        float f2 = width * 0.5f;
        float f3 = height * 0.5f;
        float min = MathUtils.atLeast(Math.min(width, height) * 0.5f, 2.0f);
        // The outer radius swings from 62% of r at f = 0 up to the full r at f = 1; with r = 12
        // that is 7.44 to 12.
        float outerRadius = MathUtils.atMost((0.62f + (0.38f * f)) * min, min);
        // The dot is 2.3 dp but never wider than the smallest outer disc; at density 2 and r = 12
        // it is min(4.6, 7.44) = 4.6.
        float innerRadius = MathUtils.atMost(2.3f * this.density, 0.62f * min);
        canvas.drawCircle(f2, f3, outerRadius, paint);
        canvas.drawCircle(f2, f3, innerRadius, paint2);
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }

    @Override // android.view.View
    public final void onVisibilityChanged(View view, int i) {
        Checks.checkNotNullParameter("changedView", view);
        super.onVisibilityChanged(view, i);
        if (i == 0 && isAttachedToWindow()) {
            postInvalidateOnAnimation();
        }
    }
}
