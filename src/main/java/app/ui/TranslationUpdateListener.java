/*
 * Recomputes the sheet's dim amount on each animation frame from the sheet container's current
 * translationY.
 */
package app.ui;

import android.animation.ValueAnimator;

import runtime.Checks;

public final class TranslationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int variant;
    public final SlidingSheetLayout sheet;

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        switch (this.variant) {
            case 0:
                SlidingSheetLayout slidingSheetLayout = this.sheet;
                Checks.checkParameterNotNull("this$0", slidingSheetLayout);
                Checks.checkParameterNotNull("it", animator);
                // Reads translationY from the view rather than the animator's value, so the dim
                // follows the sheet's actual position.
                slidingSheetLayout.updateDimAmount(slidingSheetLayout.sheetContainer.getTranslationY());
                return;
            // Same body as case 0, so the variant does not change behavior.
            default:
                SlidingSheetLayout otherLayout = this.sheet;
                Checks.checkParameterNotNull("this$0", otherLayout);
                Checks.checkParameterNotNull("it", animator);
                otherLayout.updateDimAmount(otherLayout.sheetContainer.getTranslationY());
                return;
        }
    }

    public TranslationUpdateListener(SlidingSheetLayout slidingSheetLayout, int variant) {
        this.variant = variant;
        this.sheet = slidingSheetLayout;
    }
}
