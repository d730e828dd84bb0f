package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import com.cysarel.standalone.MainActivity;

import common.ThemeColors;

/**
 * The calm orb of the main screen's launch intro: a breathing halo around a bright core with a few
 * particles circling it. Halo strength, particle speed and drift follow the live patch. It redraws
 * every animation frame while shown.
 */
public final class SereneOrbView extends View {
    public final boolean dark;
    public final float density;
    public final Paint haloPaint;
    public final Paint corePaint;
    public final Paint particlePaint;
    public final long startTime;

    public SereneOrbView(MainActivity activity) {
        super(activity);
        this.dark = ThemeColors.isDark(activity);
        this.density = getResources().getDisplayMetrics().density;
        this.haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.corePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.particlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.particlePaint.setColor(dark ? 0xCCBAE6FD : 0xCC0284C7);
        this.startTime = SystemClock.uptimeMillis();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }
        OrbState patch = LivePatchManager.currentPatch;
        float halo = patch != null ? patch.haloIntensity : 1.0f;
        float speed = patch != null ? patch.particleSpeed : 1.0f;
        float drift = patch != null ? patch.particleDriftScale : 1.0f;
        float t = (SystemClock.uptimeMillis() - startTime) / 1000.0f;
        float cx = width * 0.5f;
        float cy = height * 0.5f;
        float radius = Math.min(width, height) * 0.5f;
        // The halo breathes with a 3.2 s period between 78% and 100% of the view radius.
        float breath = (float) (Math.sin(t * Math.PI * 2.0 / 3.2) * 0.5 + 0.5);
        float haloRadius = radius * (0.78f + 0.22f * breath);
        int haloAlpha = Math.max(0, Math.min(255, Math.round((70 + 60 * breath) * Math.min(halo, 2.0f))));
        int haloColor = dark ? 0x38BDF8 : 0x0284C7;
        haloPaint.setShader(new RadialGradient(cx, cy, Math.max(haloRadius, 1.0f),
                new int[]{(haloAlpha << 24) | haloColor, haloColor & 0x00FFFFFF},
                null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, haloRadius, haloPaint);
        float coreRadius = radius * 0.32f;
        corePaint.setShader(new RadialGradient(cx - coreRadius * 0.3f, cy - coreRadius * 0.3f, Math.max(coreRadius * 1.3f, 1.0f),
                new int[]{dark ? 0xFFF0F9FF : 0xFFFFFFFF, dark ? 0xFF38BDF8 : 0xFF0EA5E9},
                null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, coreRadius, corePaint);
        // Six particles circle the core; the patch scales their angular speed and how far they
        // drift from their orbit.
        for (int i = 0; i < 6; i++) {
            double angle = t * speed * (0.6 + i * 0.12) + i * (Math.PI / 3.0);
            float orbit = radius * (0.48f + 0.07f * (i % 3)) + (float) Math.sin(t * 1.3 + i) * 4.0f * density * drift;
            float px = cx + (float) Math.cos(angle) * orbit;
            float py = cy + (float) Math.sin(angle) * orbit;
            canvas.drawCircle(px, py, (1.6f + 0.5f * (i % 2)) * density, particlePaint);
        }
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public final void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        if (visibility == VISIBLE && isAttachedToWindow()) {
            postInvalidateOnAnimation();
        }
    }
}
