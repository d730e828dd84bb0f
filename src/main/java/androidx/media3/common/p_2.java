package androidx.media3.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import org.json.JSONObject;

import app.ui.AppState;
import app.ui.ChatStateUpdater;
import app.ui.DaniApiClient;
import app.ui.DelayedViewUpdate;
import app.ui.Localizer;
import app.ui.SessionDrawer;
import functions.FloatListener;
import runtime.BitmapHolder;
import runtime.IntRef;

/**
 * Runnable whose kind selects one of several small jobs; the two fields change meaning with the
 * kind, and mismatched objects fail with ClassCastException when run.
 */
public final class p_2 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public p_2(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /** Kind 0: hands the bitmap in the holder (possibly null) to the callback. */
    public p_2(FloatListener callback, BitmapHolder bitmapRef) {
        this.kind = 0;
        this.first = callback;
        this.second = bitmapRef;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((FloatListener) this.first).invoke(((BitmapHolder) this.second).value);
                return;
            case 7: {
                // Result of sharing a link or text to Dani; a null response means no server answered.
                JSONObject response = (JSONObject) this.first;
                Context context = (Context) this.second;
                String message;
                if (response == null) {
                    message = Localizer.localize(context, "Không kết nối được máy chủ Hey Dani.", "Couldn't reach the Hey Dani server.");
                } else if (response.optBoolean("ok", false) && !response.optBoolean("auth_error", false)) {
                    message = Localizer.localize(context, "Đã gửi cho Dani.", "Sent to Dani.");
                } else {
                    message = Localizer.localize(context, "Dani chưa nhận được nội dung này.", "Dani couldn't take this.");
                }
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                return;
            }
            case 10:
                ((ChatStateUpdater) this.first).invoke((Bitmap) this.second);
                return;
            case 11: {
                // A newer live patch was applied; second holds its sequence number.
                Context context = (Context) this.first;
                int seq = ((IntRef) this.second).value;
                Toast.makeText(context, Localizer.format("Đã áp dụng bản cập nhật giao diện #{0}", "Live update #{0} applied", Integer.valueOf(seq)), Toast.LENGTH_SHORT).show();
                return;
            }
            case 13: {
                // Settings page opened while paired: refresh the brain config from the server, then
                // the agent label.
                Context context = (Context) this.first;
                SessionDrawer drawer = (SessionDrawer) this.second;
                JSONObject status = DaniApiClient.fetchStatus(context);
                if (status != null && !status.optBoolean("auth_error", false)) {
                    drawer.activity.runOnUiThread(new DelayedViewUpdate(drawer, 2));
                }
                return;
            }
            default: {
                // Connection test for newly saved server details: forget the cached pairing, ping,
                // and report on the UI thread.
                Activity activity = (Activity) this.first;
                Dialog dialog = (Dialog) this.second;
                DaniApiClient.cachedRoute = null;
                DaniApiClient.cachedKey = null;
                DaniApiClient.cachedRouteAt = 0L;
                DaniApiClient.cachedKeyAt = 0L;
                JSONObject response = DaniApiClient.pingAndDiscover(activity);
                // Paired now: the poll loop, waiting while unpaired, moves to this PC at once.
                if (response != null && response.optBoolean("ok", false)) AppState.startSession(activity, true);
                activity.runOnUiThread(new androidx.media3.common.util.TaskRunnable(activity, response, dialog, 10));
                return;
            }
        }
    }
}
