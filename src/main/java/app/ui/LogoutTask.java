/*
 * Runnable with two kinds. Kind 0 signs the account out on the calling thread; any other kind
 * redraws the account section. Kind 0 sends a POST to the logout endpoint with the device id and
 * session token. It then clears the stored account fields, sets the tier to free, and queues a
 * kind 1 task on the UI thread with the same activity, root and compact flag.
 */
package app.ui;

import android.app.Activity;
import android.widget.LinearLayout;

import org.json.JSONObject;

import runtime.Checks;

public final class LogoutTask implements Runnable {

    public final int kind;
    public final Activity activity;
    public final LinearLayout root;
    public final boolean compact;

    public LogoutTask(Activity activity, LinearLayout linearLayout, boolean z, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.root = linearLayout;
        this.compact = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        if (kind != 0) {
            try {
                Activity activity = this.activity;
                Checks.checkNotNullParameter("$activity", activity);
                LinearLayout root = this.root;
                Checks.checkNotNullParameter("$root", root);
                // A finishing or destroyed activity gets no rebuild, since the task may arrive
                // after the screen is gone.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                AccountPlanDialog.buildAccountSection(activity, root, this.compact);
                return;
            } catch (Throwable error) {
                throw rethrowUnchecked(error);
            }
        }
        try {
            Activity activity2 = this.activity;
            Checks.checkNotNullParameter("$activity", activity2);
            LinearLayout root = this.root;
            Checks.checkNotNullParameter("$root", root);
            DaniApiClient daniApiClient = DaniApiClient.INSTANCE;
            // The request reads the session token before the preferences below remove it, so this
            // order matters.
            DaniApiClient.requestWithFallback(daniApiClient, activity2, "POST", "/api/account/logout", new JSONObject().put("device_id", ChatStore.INSTANCE.getPersistentDeviceId(activity2)).put("session_token", ChatStore.getAccountSessionToken(activity2)));
            // The account keys are removed and the tier is reset in one editor batch; apply writes
            // it asynchronously.
            ChatStore.getPrefs(activity2).edit().remove("account_email").remove("account_display_name").remove("account_session_token").remove("linked_pcs_json").remove("device_locked").putString("subscription_tier", "free").apply();
            activity2.runOnUiThread(new LogoutTask(activity2, root, this.compact, 1));
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    // Rethrows any throwable without having to declare checked exceptions
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
