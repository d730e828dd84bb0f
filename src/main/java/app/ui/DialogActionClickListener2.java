/*
 * Shared click handler for dialog buttons, where actionId picks the behaviour. Ids 0 and 1 give
 * haptic feedback and dismiss the dialog, and ids 2 to 5 only dismiss it. Ids 6 to 10 pass the
 * dialog and the clicked view to MainActivity's edit, copy, share, delete and pin handlers, and
 * any other id goes to MainActivity.onDefaultDialogClick.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.cysarel.standalone.MainActivity;

import runtime.Checks;

public final class DialogActionClickListener2 implements View.OnClickListener {
    public final int actionId;
    public final Dialog dialog;

    public DialogActionClickListener2(Dialog dialog, int n) {
        this.actionId = n;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        Dialog dialogArg = this.dialog;
        switch (this.actionId) {
            case 0:
                Checks.checkNotNullParameter("$dialog", dialogArg);
                // A haptic failure is ignored so that the dialog is still dismissed.
                try {
                    view.performHapticFeedback(3);
                } catch (Throwable ignored) {}
                dialogArg.dismiss();
                return;
            case 1:
                Checks.checkNotNullParameter("$dialog", dialogArg);
                try {
                    view.performHapticFeedback(3);
                } catch (Throwable ignored) {}
                dialogArg.dismiss();
                return;
            case 2:
                Checks.checkNotNullParameter("$dialog", dialogArg);
                dialogArg.dismiss();
                return;
            case 3:
                Checks.checkNotNullParameter("$dialog", dialogArg);
                dialogArg.dismiss();
                return;
            case 4:
                Checks.checkNotNullParameter("$dialog", dialogArg);
                dialogArg.dismiss();
                return;
            case 5:
                Checks.checkNotNullParameter("$dialog", dialogArg);
                dialogArg.dismiss();
                return;
            // For these ids this method neither null-checks nor dismisses the dialog; it only
            // passes the dialog and the view on.
            case 6:
                MainActivity.onEditDialogClick(dialogArg, view);
                return;
            case 7:
                MainActivity.onCopyDialogClick(dialogArg, view);
                return;
            case 8:
                MainActivity.onShareDialogClick(dialogArg, view);
                return;
            case 9:
                MainActivity.onDeleteDialogClick(dialogArg, view);
                return;
            case 10:
                MainActivity.onPinDialogClick(dialogArg, view);
                return;
            default:
                MainActivity.onDefaultDialogClick(dialogArg, view);
                return;
        }
    }
}
