/*
 * A focus listener that sets a shared BooleanRef to true when its view gains focus. Losing focus
 * never clears the flag, so it records whether focus was ever received. Both kind paths behave the
 * same.
 */
package app.ui;

import android.view.View;
import runtime.BooleanRef;
import runtime.Checks;

public final class UserTouchFocusListener implements View.OnFocusChangeListener {
    public final int kind;

    public UserTouchFocusListener(BooleanRef userTouched, int kind) {
        this.kind = kind;
        this.brainUserTouched = userTouched;
    }

    public final BooleanRef brainUserTouched;

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.kind) {
            case 0: {
                BooleanRef brainUserTouched = this.brainUserTouched;
                Checks.checkNotNullParameter("$brainUserTouched", brainUserTouched);
                // Only a focus gain writes the flag, and a loss leaves it as it was.
                if (hasFocus) {
                    brainUserTouched.value = true;
                }
                return;
            }
        }
        BooleanRef brainUserTouched = this.brainUserTouched;
        Checks.checkNotNullParameter("$brainUserTouched", brainUserTouched);
        if (hasFocus) {
            brainUserTouched.value = true;
        }
    }
}
