/*
 * Gives a view a rounded-rectangle outline spanning its full width and height with the stored
 * corner radius. The variant chooses how a view without size is handled.
 */
package app.ui;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import runtime.Checks;

public final class RoundedOutlineProvider extends ViewOutlineProvider {
    public final float radius;
    public final int variant;

    public RoundedOutlineProvider(float radius, int variant) {
        this.variant = variant;
        this.radius = radius;
    }

    @Override // android.view.ViewOutlineProvider
    public final void getOutline(View view, Outline outline) {
        switch (this.variant) {
            case 0:
                Checks.checkNotNullParameter("v", view);
                Checks.checkNotNullParameter("outline", outline);
                // Variant 0 leaves the outline untouched while the view has zero width or height,
                // so nothing is set before layout.
                if (view.getWidth() > 0 && view.getHeight() > 0) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), this.radius);
                    break;
                }
                break;
            // Any other variant always sets the rectangle, even at zero size.
            default:
                Checks.checkNotNullParameter("view", view);
                Checks.checkNotNullParameter("outline", outline);
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), this.radius);
                break;
        }
    }
}
