/*
 * Click handler that reads two URL fields and one extra field, trims each, and turns a missing
 * text into an empty string. If both URLs end up empty, it shows a short toast asking for at least
 * one server URL. Otherwise it hands the three values and the dialog to ConnectionTestAction
 * through ActivityTasks.run. This handler does not close the dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import runtime.Checks;
import text.StringOps;

public final class ServerUrlClickListener implements View.OnClickListener {
    public final EditText primaryUrlInput;
    public final EditText secondaryUrlInput;
    public final EditText extraInput;
    public final Activity activity;
    public final Dialog dialog;

    public ServerUrlClickListener(EditText primaryUrlInput, EditText secondaryUrlInput, EditText extraInput, Activity activity, Dialog dialog) {
        this.primaryUrlInput = primaryUrlInput;
        this.secondaryUrlInput = secondaryUrlInput;
        this.extraInput = extraInput;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        EditText primaryUrlInput = this.primaryUrlInput;
        EditText secondaryUrlInput = this.secondaryUrlInput;
        EditText extraInput = this.extraInput;
        Activity activity = this.activity;
        Checks.checkNotNullParameter("$activity", activity);
        Dialog dialog = this.dialog;
        Editable primaryText = primaryUrlInput.getText();
        String extra = null;
        String primaryRaw;
        String primaryUrl;
        // Example: "  abc  " becomes "abc", and a null Editable becomes "".
        if (primaryText != null && (primaryRaw = primaryText.toString()) != null) {
            primaryUrl = StringOps.trim(primaryRaw).toString();
        } else {
            primaryUrl = null;
        }
        if (primaryUrl == null) {
            primaryUrl = "";
        }
        Editable secondaryText = secondaryUrlInput.getText();
        String secondaryRaw;
        String secondaryUrl;
        if (secondaryText != null && (secondaryRaw = secondaryText.toString()) != null) {
            secondaryUrl = StringOps.trim(secondaryRaw).toString();
        } else {
            secondaryUrl = null;
        }
        if (secondaryUrl == null) {
            secondaryUrl = "";
        }
        Editable extraText = extraInput.getText();
        if (extraText != null) {
            String extraRaw = extraText.toString();
            if (extraRaw != null) {
                extra = StringOps.trim(extraRaw).toString();
            }
        }
        String extraValue = extra == null ? "" : extra;
        // Trimming runs first, so whitespace-only input counts as empty: "   " in both URL fields
        // shows the toast.
        if (primaryUrl.length() == 0 && secondaryUrl.length() == 0) {
            // Duration 0 is Toast.LENGTH_SHORT; the message is localized from a Vietnamese text
            // and an English text.
            Toast.makeText(activity,
                    Localizer.localize(activity, "Vui l\u00f2ng nh\u1eadp \u00edt nh\u1ea5t 1 \u0111\u1ecba ch\u1ec9 m\u00e1y ch\u1ee7",
                    "Enter at least one server URL"), 0).show();
        } else {
            // The extra value may be empty; only one of the two URLs is required.
            ActivityTasks.run(activity, new ConnectionTestAction(activity, primaryUrl, secondaryUrl, extraValue, dialog));
        }
    }
}
