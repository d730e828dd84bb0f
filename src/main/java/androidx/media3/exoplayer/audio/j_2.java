/*
 * Each kind reads the same five untyped fields, a to e, and casts them to different types inside
 * run. The constructor's argument order must therefore match the casts of the branch that kind
 * selects, or run fails with a ClassCastException. Kind 1 does network clean-up and does not touch
 * any view. The default branch updates a feedback sheet's views and shows toasts, so it has to be
 * posted to the activity's UI thread. Kind is final, so one instance always runs the same branch.
 */
package androidx.media3.exoplayer.audio;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

import app.ui.DaniApiClient;
import app.ui.Localizer;
import runtime.BooleanRef;

/**
 * Runnable whose kind selects the job: 1 closes the connections of a cancelled upload and asks the
 * server to drop it, any other kind reports the result of sending feedback.
 */
public final class j_2 implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;
    public final Object c;
    public final Object d;
    public final Object e;

    public j_2(Object a, Object b, Object c, Object d, Object e, int kind) {
        this.kind = kind;
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1: {
                List connections = (List) this.a;
                String taskId = (String) this.b;
                String token = (String) this.c;
                String baseUrl = (String) this.d;
                String abortPath = (String) this.e;
                // Each connection is disconnected on its own, and a failure on one is swallowed.
                // That way every remaining connection is still closed and the abort request below
                // is still sent. An empty list skips straight to the check.
                for (Object conn : connections) {
                    try {
                        ((HttpURLConnection) conn).disconnect();
                    } catch (Throwable ignored) {
                    }
                }
                // Only an upload that got an id and a server can be aborted there.
                if (taskId != null && taskId.length() > 0 && baseUrl != null && baseUrl.length() > 0) {
                    // A missing token is sent as an empty string rather than null. abortPath is
                    // passed on unchanged and may be null here.
                    DaniApiClient.sendAbortUpload(baseUrl, token == null ? "" : token, taskId, abortPath);
                }
                return;
            }
            default: {
                Activity activity = (Activity) this.a;
                BooleanRef busy = (BooleanRef) this.b;
                TextView sendButton = (TextView) this.c;
                JSONObject result = (JSONObject) this.d;
                Dialog dialog = (Dialog) this.e;
                // The activity may have finished while the feedback request was running. In that
                // case no toast is shown and its views are left alone.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // Only a reply whose ok flag is true counts as success. A null reply (no answer)
                // or ok false takes the retry path below. On success the dialog is dismissed only
                // if it is still showing.
                if (result != null && result.optBoolean("ok", false)) {
                    Toast.makeText(activity, Localizer.localize(activity, "Cảm ơn bạn đã góp ý!", "Thanks for your feedback!"), Toast.LENGTH_SHORT).show();
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    return;
                }
                // The sheet stays open with its text, so the user can send again.
                busy.value = false;
                // The button gets back its full opacity and its Send label, which undoes the busy
                // look set for the request. The long toast then explains the failure.
                sendButton.setEnabled(true);
                sendButton.setAlpha(1.0f);
                sendButton.setText(Localizer.localize(activity, "Gửi", "Send"));
                Toast.makeText(activity, Localizer.localize(activity, "Chưa gửi được góp ý. Vui lòng thử lại.", "Couldn't send your feedback. Please try again."), Toast.LENGTH_LONG).show();
                return;
            }
        }
    }
}
