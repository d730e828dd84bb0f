/*
 * Click handler for buttons inside a dialog: every click first dismisses the captured dialog, then
 * opens one AccountPlanDialog screen for the captured MainActivity. Kind 0 opens the upgrade
 * dialog through the INSTANCE object, kind 1 the plans dialog and any other kind the account
 * dialog, the last two through static calls.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.cysarel.standalone.MainActivity;
import runtime.Checks;

public final class DialogClickListener implements View.OnClickListener {
    /**
     * Fixed at construction; only 0 and 1 are matched explicitly, so unexpected values fall
     * through to the account dialog.
     */
    public final int kind;
    public final Dialog dialog;
    public final MainActivity activity;

    public DialogClickListener(Dialog dialog, MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                {
                    Dialog dialog = this.dialog;
                    MainActivity activity = this.activity;
                    Checks.checkNotNullParameter("$activity", activity);
                    // Dismissal precedes the new dialog in all three branches.
                    dialog.dismiss();
                    AccountPlanDialog.INSTANCE.showUpgradeDialog(activity);
                    return;
                }
            case 1:
                {
                    Dialog dialog = this.dialog;
                    MainActivity activity = this.activity;
                    Checks.checkNotNullParameter("$activity", activity);
                    dialog.dismiss();
                    AccountPlanDialog.showPlansDialog(activity);
                    return;
                }
            default:
                {
                    Dialog dialog = this.dialog;
                    MainActivity activity = this.activity;
                    Checks.checkNotNullParameter("$activity", activity);
                    dialog.dismiss();
                    AccountPlanDialog.showAccountDialog(activity);
                    return;
                }
        }
    }
}
