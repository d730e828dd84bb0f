/*
 * Applies the JSON result of an account request to the UI for one of three flows chosen by kind:
 * register, sync or sign in. All three branches run the same steps and differ only in the fallback
 * error text. Nothing happens if the activity is finishing or destroyed. If the result has ok set
 * to true, the account section is rebuilt through AccountPlanDialog; otherwise an error message is
 * shown in errorView.
 */
package app.ui;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import runtime.Checks;

public final class AuthResultTask implements Runnable {
    // 0: register, 1: sync, otherwise sign in
    public final int kind;
    /**
     * Passed unchanged to buildAccountSection, which decides its meaning.
     */
    public final boolean flag;
    public final LinearLayout root;
    public final Activity activity;
    /**
     * Reply object; only ok, message and error are read from it.
     */
    public final JSONObject result;
    public final TextView errorView;

    public AuthResultTask(Activity activity, JSONObject result, TextView errorView, LinearLayout root, boolean flag, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.result = result;
        this.errorView = errorView;
        this.root = root;
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        Activity activity = this.activity;
        JSONObject jSONObject = this.result;
        TextView textView = this.errorView;
        boolean z = this.flag;
        LinearLayout linearLayout = this.root;
        switch (i) {
            case 0:
                Checks.checkNotNullParameter("$activity", activity);
                Checks.checkNotNullParameter("$root", linearLayout);
                // Skip the work for an activity that is finishing or destroyed, so its views are
                // not touched.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // optBoolean defaults to false here, so a reply without ok counts as failure.
                if (jSONObject.optBoolean("ok", false)) {
                    AccountPlanDialog.buildAccountSection(activity, linearLayout, z);
                    return;
                }
                // The message falls back in order: message, then error, then a localized default.
                // For example, {"ok":false,"error":"taken"} shows "taken".
                textView.setText(jSONObject.optString("message", jSONObject.optString("error", Localizer.localize(activity, "Đăng ký thất bại.", "Registration failed."))));
                // Make the error view visible; the success path returns before reaching this line.
                textView.setVisibility(0);
                return;
            // Same steps as registration, with the sync fallback text.
            case 1:
                Checks.checkNotNullParameter("$activity", activity);
                Checks.checkNotNullParameter("$root", linearLayout);
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                if (jSONObject.optBoolean("ok", false)) {
                    AccountPlanDialog.buildAccountSection(activity, linearLayout, z);
                    return;
                }
                textView.setText(jSONObject.optString("message", jSONObject.optString("error", Localizer.localize(activity, "Đồng bộ không thành công.", "Sync failed."))));
                textView.setVisibility(0);
                return;
            // Any kind other than 0 or 1 is handled as sign-in.
            default:
                Checks.checkNotNullParameter("$activity", activity);
                Checks.checkNotNullParameter("$root", linearLayout);
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                if (jSONObject.optBoolean("ok", false)) {
                    AccountPlanDialog.buildAccountSection(activity, linearLayout, z);
                    return;
                }
                textView.setText(jSONObject.optString("message", jSONObject.optString("error", Localizer.localize(activity, "Đăng nhập thất bại.", "Sign in failed."))));
                textView.setVisibility(0);
                return;
        }
    }
}
