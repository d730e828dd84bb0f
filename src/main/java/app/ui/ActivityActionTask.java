/*
 * Runs one of three activity-bound jobs, chosen by kind, on whatever thread executes it. Kind 0
 * pings and discovers the peer, and only if the reply has ok=true does it register the device and
 * sync the account. It then posts a MultiActionTask of kind 6 to the UI thread with the outcome
 * and the pc name. Kind 1 opens target as a URL in a browser, and any other kind hands target to
 * UpdateChecker.promptUpdate as the version.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

import runtime.Checks;

public final class ActivityActionTask implements Runnable {
    /**
     * Picks the branch in run(): 0 pairs, 1 opens a URL, and any other value shows the update
     * prompt.
     */
    public final int kind;
    public final Activity activity;
    /**
     * Holds the pc name, the URL or the version string, depending on kind.
     */
    public final String target;

    public ActivityActionTask(Activity activity, String versionTag, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = versionTag;
    }

    @Override
    public void run() {
        boolean success;
        switch (this.kind) {
            case 0: {
                Activity act = this.activity;
                Checks.checkNotNullParameter("$activity", act);
                String pcName = this.target;
                Checks.checkNotNullParameter("$pcName", pcName);
                DaniApiClient client = DaniApiClient.INSTANCE;
                JSONObject pingRes = client.pingAndDiscover(act);
                // A null reply, or one without ok=true, counts as failure, so registration and
                // sync are both skipped.
                if (pingRes != null && pingRes.optBoolean("ok", false)) {
                    success = true;
                } else {
                    success = false;
                }
                if (success) {
                    // Registration and sync failures are each swallowed on their own. A failed
                    // register still tries the sync, and neither failure changes success.
                    try {
                        client.registerDevice(act, null);
                    } catch (Throwable ignored) {}
                    try {
                        DaniApiClient.INSTANCE.syncAccount(act);
                    } catch (Throwable ignored) {}
                }
                // The result toast and callback must run on the UI thread, and MultiActionTask
                // kind 6 rechecks there that the activity is still alive.
                act.runOnUiThread(new MultiActionTask(act, success, pcName, 6));
                return;
            }
            case 1: {
                Activity activityRef = this.activity;
                Checks.checkNotNullParameter("$activity", activityRef);
                String urlPathToOpen = this.target;
                Checks.checkNotNullParameter("$url", urlPathToOpen);
                // Starting a view intent from a finishing or destroyed activity is skipped without
                // any message.
                if (activityRef.isFinishing() || activityRef.isDestroyed()) {
                    return;
                }
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(urlPathToOpen));
                    intent.addFlags(268435456);
                    activityRef.startActivity(intent);
                    return;
                } catch (Throwable th) {
                    Context localeContext = Localizer.appContext;
                    Toast.makeText(
                            activityRef,
                            localeContext != null
                                    ? Localizer.localize(
                                            localeContext,
                                            "Không mở được trình duyệt để tải bản cập nhật",
                                            "Cannot open browser to download update")
                                    : "Cannot open browser to download update",
                            0).show();
                    return;
                }
            }
            default: {
                String urlPathToOpen = this.target;
                Activity activityRef = this.activity;
                // Only isFinishing is checked here, unlike kind 1, which also checks isDestroyed.
                if (activityRef.isFinishing()) {
                    return;
                }
                UpdateChecker.promptUpdate(activityRef, urlPathToOpen);
                return;
            }
        }
    }
}
