/*
 * Carries two jobs, selected by label, which each constructor sets. Label 0 fetches account info
 * for an activity and passes the result, message view, root layout and manual flag to an
 * AuthResultTask on the UI thread. Label 1 shows a toast describing an update check result. The
 * three Object fields hold different types for each label.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import runtime.Checks;

public final class UpdateStatusRunnable implements Runnable {
    public final int label;
    public final Object tmpDir;
    public final Object versionInfo;
    public final Object host;
    public final boolean manual;

    public UpdateStatusRunnable(Activity tmpDir, LinearLayout host, TextView versionInfo, boolean manual) {
        this.label = 0;
        this.tmpDir = tmpDir;
        this.versionInfo = versionInfo;
        this.host = host;
        this.manual = manual;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.label) {
            case 0:
                Activity $activity = (Activity) this.tmpDir;
                Checks.requireParam("$activity", $activity);
                TextView $tvMsg = (TextView) this.versionInfo;
                Checks.requireParam("$tvMsg", $tvMsg);
                LinearLayout $root = (LinearLayout) this.host;
                Checks.requireParam("$root", $root);
                // syncAccountInfo runs on whichever thread runs this; only the follow-up task is
                // handed to the UI thread through runOnUiThread.
                JSONObject accountInfo = DaniApiClient.INSTANCE.syncAccountInfo($activity);
                $activity.runOnUiThread(new AuthResultTask($activity, accountInfo, $tvMsg, $root, this.manual, 1));
                return;
            default:
                JSONObject info = (JSONObject) this.tmpDir;
                String current = (String) this.versionInfo;
                // A null info gives the no-connection message. Otherwise a manual check shows the
                // new-version text with current, and any other check shows the latest-version text
                // with a fixed version string.
                String msg = info == null ? "Chưa kết nối được máy chủ cập nhật" : this.manual ? Localizer.format("Đã có bản Hey Dani v{0} mới!", "Hey Dani v{0} is available!", current) : Localizer.format("Bạn đang dùng bản mới nhất (v{0})", "You're on the latest version (v{0})", "1.0.17");
                // host must be a Context for this label, and duration 0 is the short toast length.
                Toast.makeText((Context) this.host, msg, 0).show();
                return;
        }
    }

    public UpdateStatusRunnable(JSONObject tmpDir, boolean manual, String versionInfo, Context host) {
        this.label = 1;
        this.tmpDir = tmpDir;
        this.manual = manual;
        this.versionInfo = versionInfo;
        this.host = host;
    }
}
