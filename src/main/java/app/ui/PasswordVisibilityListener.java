/*
 * A click listener with two behaviours, fixed by the constructor that is used. Kind 0 toggles
 * whether a password field shows its text, keeps the cursor in place and relabels a Show/Hide
 * toggle. Kind 1 passes the field, the dialog and the updater to AccountPlanDialog.submitInput.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import runtime.BooleanRef;

public final class PasswordVisibilityListener implements View.OnClickListener {
    public final int kind;

    public PasswordVisibilityListener(BooleanRef visibleRef, EditText passwordField, TextView toggleLabel) {
        this.kind = 0;
        this.stateOrDialog = visibleRef;
        this.passwordField = passwordField;
        this.labelOrUpdater = toggleLabel;
    }

    public final EditText passwordField;
    /**
     * Holds the visibility BooleanRef for kind 0 and the Dialog for kind 1. labelOrUpdater
     * likewise holds the TextView or the ChatStateUpdater.
     */
    public final Object stateOrDialog;
    public final Object labelOrUpdater;

    public PasswordVisibilityListener(EditText passwordField, Dialog dialog, ChatStateUpdater refresh) {
        this.kind = 1;
        this.passwordField = passwordField;
        this.stateOrDialog = dialog;
        this.labelOrUpdater = refresh;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (this.kind) {
            case 0: {
                BooleanRef visibleRef = (BooleanRef) this.stateOrDialog;
                EditText passwordField = this.passwordField;
                TextView toggleLabel = (TextView) this.labelOrUpdater;
                visibleRef.value = !visibleRef.value;
                // The selection end is read before the transformation method is swapped and is
                // restored afterwards. A value of -1, meaning no selection, becomes 0.
                int cursor = passwordField.getSelectionEnd();
                if (cursor < 0) {
                    cursor = 0;
                }
                passwordField.setTransformationMethod(visibleRef.value ? (android.text.method.HideReturnsTransformationMethod.getInstance()) : (android.text.method.PasswordTransformationMethod.getInstance()));
                CharSequence text = passwordField.getText();
                int length = (text != null) ? text.length() : 0;
                // The cursor is clamped to the text length, so cursor 10 on a 6-character text
                // becomes 6.
                passwordField.setSelection((cursor > length) ? length : cursor);
                String tLabel;
                // The label names the next action: visible text shows "Hide" and hidden text shows
                // "Show". Each is localized when an app context exists.
                if (visibleRef.value) {
                    Context context = Localizer.appContext;
                    tLabel = "Hide";
                    if (context != null) {
                        tLabel = Localizer.localize(context, "Ẩn", "Hide");
                    }
                } else {
                    Context context = Localizer.appContext;
                    tLabel = "Show";
                    if (context != null) {
                        tLabel = Localizer.localize(context, "Hiện", "Show");
                    }
                }
                toggleLabel.setText(tLabel);
                return;
            }
            default: {
                AccountPlanDialog.submitInput(this.passwordField, (Dialog) this.stateOrDialog, (ChatStateUpdater) this.labelOrUpdater);
                return;
            }
        }
    }
}
