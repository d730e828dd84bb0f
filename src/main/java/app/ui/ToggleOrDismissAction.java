/*
 * Runs one of two actions chosen by kind: kind 0 runs the wrapped SessionResetTask, and any other
 * kind toggles a LinearLayout's visibility. onEvent is untyped, so its object must match the kind,
 * or the cast fails.
 */
package app.ui;

import android.widget.LinearLayout;

import functions.AcceptCallback;
import kotlin.Unit;
import runtime.FunctionBase;

public final class ToggleOrDismissAction extends FunctionBase implements AcceptCallback {
    public final int kind;
    public final Object onEvent;

    public ToggleOrDismissAction(Object obj, int i) {
        this.kind = i;
        this.onEvent = obj;
    }

    @Override
    public final Object execute() {
        switch (this.kind) {
            case 0:
                ((SessionResetTask) this.onEvent).execute();
                return Unit.INSTANCE;
            default:
                LinearLayout linearLayout = (LinearLayout) this.onEvent;
                // VISIBLE (0) becomes GONE (8), and any other state, including INVISIBLE, becomes
                // VISIBLE.
                linearLayout.setVisibility(linearLayout.getVisibility() == 0 ? 8 : 0);
                return Unit.INSTANCE;
        }
    }
}
