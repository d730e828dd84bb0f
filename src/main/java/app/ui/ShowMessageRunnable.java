/*
 * Reports a limit to the user. On a live activity it opens AccountPlanDialog.showLimitDialog with
 * startId, endId and enabled; otherwise it shows message in a toast.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import runtime.Checks;

public final class ShowMessageRunnable implements Runnable {
    public final Activity activity;
    public final long startId;
    public final long endId;
    public final boolean enabled;
    public final Context context;
    public final String message;

    public ShowMessageRunnable(Activity activity, long startId, long endId, boolean enabled, Context context, String message) {
        this.activity = activity;
        this.startId = startId;
        this.endId = endId;
        this.enabled = enabled;
        this.context = context;
        this.message = message;
    }

    @Override
    public final void run() {
        Context context = this.context;
        Checks.checkNotNullParameter("$ctx", context);
        // message is only used by the toast fallback, which uses the application context and
        // duration 1, Toast.LENGTH_LONG.
        String message = this.message;
        Activity activity = this.activity;
        // A finishing or destroyed activity cannot host a dialog window, hence the check.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            AccountPlanDialog.showLimitDialog(activity, this.startId, this.endId, this.enabled);
            return;
        }
        // Without a usable activity, fall back to a plain toast.
        Toast.makeText(context.getApplicationContext(), message, 1).show();
    }
}
