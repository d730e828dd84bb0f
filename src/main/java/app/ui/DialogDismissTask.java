/*
 * Runnable bound to a SlidingSheetLayout: variant 0 dismisses the sheet's dialog, any other
 * variant sets the dialog window's dim to the sheet's maxDimAmount.
 */
package app.ui;

import android.app.Dialog;
import android.view.Window;

import runtime.Checks;

public final class DialogDismissTask implements Runnable {
    public final int variant;
    public final SlidingSheetLayout sheet;

    @Override
    public final void run() {
        switch (this.variant) {
            case 0:
                SlidingSheetLayout slidingSheetLayout = this.sheet;
                Checks.checkParameterNotNull("this$0", slidingSheetLayout);
                Dialog dialog = slidingSheetLayout.dialog;
                // Skips the dismiss when the dialog is already hidden or its activity is
                // finishing.
                if (dialog.isShowing() && !slidingSheetLayout.activity.isFinishing()) {
                    dialog.dismiss();
                    return;
                }
                return;
            default:
                SlidingSheetLayout otherLayout = this.sheet;
                Checks.checkParameterNotNull("this$0", otherLayout);
                Window window = otherLayout.dialog.getWindow();
                // A null window leaves the dim unchanged.
                if (window != null) {
                    window.setDimAmount(otherLayout.maxDimAmount);
                }
                return;
        }
    }

    public DialogDismissTask(SlidingSheetLayout slidingSheetLayout, int variant) {
        this.variant = variant;
        this.sheet = slidingSheetLayout;
    }
}
