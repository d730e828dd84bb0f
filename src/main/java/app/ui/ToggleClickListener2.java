/*
 * Click listener that flips a ToggleSwitchView2: it tries haptic feedback on the clicked view,
 * then sets the switch to the opposite of its checked field, passing true for both extra
 * setChecked flags.
 */
package app.ui;

import android.view.View;

import runtime.Checks;

public final class ToggleClickListener2 implements View.OnClickListener {
    public final int kind;
    public final ToggleSwitchView2 toggle;

    public ToggleClickListener2(ToggleSwitchView2 toggle, int kind) {
        this.kind = kind;
        this.toggle = toggle;
    }

    @Override
    public final void onClick(View view) {
        // Both branches do the same work; kind only changes the parameter name Checks reports if
        // the toggle is null.
        switch (kind) {
            case 0: {
                ToggleSwitchView2 toggleView = this.toggle;
                Checks.checkNotNullParameter("$sw", toggleView);
                // Any Throwable from the haptic call is swallowed, so the toggle still flips.
                try {
                    view.performHapticFeedback(3);
                } catch (Throwable ignored) {
                }
                toggleView.setChecked(!toggleView.checked, true, true);
                return;
            }
            default: {
                ToggleSwitchView2 toggleView = this.toggle;
                Checks.checkNotNullParameter("this$0", toggleView);
                try {
                    view.performHapticFeedback(3);
                } catch (Throwable ignored) {
                }
                toggleView.setChecked(!toggleView.checked, true, true);
                return;
            }
        }
    }
}
