/*
 * Turns a keyboard confirm in a dialog's text field into a call to AccountPlanDialog.submitInput,
 * passing the field, the dialog and the callback.
 */
package app.ui;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final EditText editText;
    public final Dialog dialog;
    public final ChatStateUpdater callback;

    public EditorActionListener(EditText editText, Dialog dialog, ChatStateUpdater callback) {
        this.editText = editText;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        boolean handled;
        // Handles the IME send action (4) or an Enter key (66) press-down (0).
        if (actionId != 4 && (event == null || event.getKeyCode() != 66 || event.getAction() != 0)) {
            // Returning false lets the text view go on with its default key handling.
            handled = false;
        } else {
            // Because an Enter key only counts on its down event, one press submits once rather
            // than on both down and up.
            AccountPlanDialog.submitInput(this.editText, this.dialog, this.callback);
            handled = true;
        }
        return handled;
    }
}
