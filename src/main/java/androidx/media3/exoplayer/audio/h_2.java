package androidx.media3.exoplayer.audio;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.AssistantOverlaySession;
import app.ui.IconDrawable;
import app.ui.IconName;
import app.ui.InterpolatorUtils;

import math.MathUtils;

/**
 * Main-thread task chosen by kind (the kind comes first in the constructor). Kind 1: target is an
 * AssistantOverlaySession that has just stored a screenshot, and flag is the dark theme; the
 * "Attach current screen" chip is restyled in that theme and shown.
 */
public final class h_2 implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public h_2(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1: {
                AssistantOverlaySession session = (AssistantOverlaySession) this.target;
                boolean dark = this.flag;
                LinearLayout chip = session.attachButton;
                // Nothing to offer once a dismiss has started or the screenshot is gone again.
                if (chip == null || session.dismissing || session.screenshot == null) {
                    return;
                }
                chip.setBackground(session.createBackground(session.screenshotProcessed));
                View first = chip.getChildAt(0);
                if (first instanceof ImageView) {
                    // Same icon, sizes and colours as onCreateContentView builds.
                    float density = session.getContext().getResources().getDisplayMetrics().density;
                    int iconSize = MathUtils.roundToInt(16.0f * density);
                    ((ImageView) first).setImageDrawable(new IconDrawable(IconName.CAMERA, dark ? -287144 : -1419252,
                            iconSize < 1 ? 1 : iconSize, MathUtils.atLeast(1.8f * density, 1.0f)));
                }
                TextView label = session.attachLabel;
                // An attached or attaching chip keeps the colour its own state gave the label.
                if (label != null && !session.screenshotProcessed && !session.hasScreenshot) {
                    label.setTextColor(dark ? -460036 : -15788246);
                }
                if (chip.getVisibility() != View.VISIBLE) {
                    // Rises 10 dp while fading in, the reverse of the fade in dismiss.
                    chip.animate().cancel();
                    chip.setAlpha(0.0f);
                    chip.setTranslationY(session.dpToPx(10.0f));
                    chip.setVisibility(View.VISIBLE);
                    chip.animate().alpha(1.0f).translationY(0.0f).setDuration(180L)
                            .setInterpolator(InterpolatorUtils.PATH_EASE_OUT).start();
                }
                return;
            }
            default:
                return;
        }
    }
}
