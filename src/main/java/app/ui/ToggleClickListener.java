package app.ui;

import android.view.View;

import runtime.Checks;

/**
 * Flips the owning ToggleSwitchView's checked state on each click, passing true as setChecked's
 * second argument.
 */
public final class ToggleClickListener implements View.OnClickListener {
    public final ToggleSwitchView owner;
    public final int kind;

    public ToggleClickListener(ToggleSwitchView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // Both kinds perform the same toggle; the default branch first asserts that the owner is
        // non-null.
        switch (this.kind) {
            case 0: {
                ToggleSwitchView toggleSwitchView = this.owner;
                toggleSwitchView.setChecked(!toggleSwitchView.checked, true);
                break;
            }
            default: {
                ToggleSwitchView toggleSwitchView = this.owner;
                Checks.parameterNotNull("this$0", toggleSwitchView);
                toggleSwitchView.setChecked(!toggleSwitchView.checked, true);
                break;
            }
        }
    }
}
