package app.ui;

import android.view.View;

import runtime.Checks;

/**
 * Posted task for a {@link CapsuleView}: mode 0 requests a new layout, any other mode runs its pending update.
 */
public final class LayoutRunnable implements Runnable {
    public final int mode;
    public final CapsuleView capsuleView;

    public LayoutRunnable(CapsuleView statusTopCapsuleView, int mode) {
        this.mode = mode;
        this.capsuleView = statusTopCapsuleView;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                View view = this.capsuleView;
                // Throws if the capsule view is null, instead of failing inside requestLayout.
                Checks.checkNotNullParameter("this$0", view);
                view.requestLayout();
                break;
            }
            default:
                CapsuleView.applyPendingUpdate(this.capsuleView);
                break;
        }
    }
}
