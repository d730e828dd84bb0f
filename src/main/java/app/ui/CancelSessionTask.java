/*
 * Cancels a server session for one scope, then refreshes shared app state. The scope code picks
 * the target string given to cancelRequest: 0 sends "dani", 1 sends "ag" and any other value sends
 * "all", each with the same reason string. A non-null reply is applied to AppState before the
 * refresh and the change notice. Only the "all" scope also clears active tasks.
 */
package app.ui;

import android.content.Context;

import org.json.JSONObject;

import runtime.Checks;

public final class CancelSessionTask implements Runnable {
    public final int scope;
    public final Context context;
    public final String targetCid;

    public CancelSessionTask(final int scope, final Context context, final String targetCid) {
        this.scope = scope;
        this.context = context;
        this.targetCid = targetCid;
    }

    @Override
    public final void run() {
        final String targetCid = this.targetCid;
        switch (this.scope) {
            case 0: {
                // Every scope requires a non-null targetCid, and this check throws before any
                // request is made.
                Checks.checkParameterNotNull("$targetCid", targetCid);
                final DaniApiClient daniApiClient = DaniApiClient.INSTANCE;
                final Context context = this.context;
                Checks.checkNotNull(context);
                final JSONObject cancelRequest = DaniApiClient.INSTANCE.cancelRequest(context, "dani", targetCid, "mobile_user_cancel");
                final AppState instance = AppState.INSTANCE;
                // A null reply skips applyResponse, but the refresh and the notice below still
                // run.
                if (cancelRequest != null) {
                    AppState.applyResponse(context, cancelRequest, false, false, false, 28);
                }
                // Every path refreshes first and then notifies, in that order.
                AppState.refreshState();
                AppState.notifyStateChanged();
                return;
            }
            case 1: {
                Checks.checkParameterNotNull("$targetCid", targetCid);
                final DaniApiClient daniApiClient2 = DaniApiClient.INSTANCE;
                final Context context2 = this.context;
                Checks.checkNotNull(context2);
                final JSONObject cancelRequest2 = DaniApiClient.INSTANCE.cancelRequest(context2, "ag", targetCid, "mobile_user_cancel");
                final AppState instance2 = AppState.INSTANCE;
                if (cancelRequest2 != null) {
                    AppState.applyResponse(context2, cancelRequest2, false, false, false, 28);
                }
                AppState.refreshState();
                AppState.notifyStateChanged();
                return;
            }
            default: {
                Checks.checkParameterNotNull("$targetCid", targetCid);
                final DaniApiClient daniApiClient3 = DaniApiClient.INSTANCE;
                final Context context3 = this.context;
                Checks.checkNotNull(context3);
                final JSONObject cancelRequest3 = daniApiClient3.cancelRequest(context3, "all", targetCid, "mobile_user_cancel");
                final AppState instance3 = AppState.INSTANCE;
                if (cancelRequest3 != null) {
                    AppState.applyResponse(context3, cancelRequest3, false, false, false, 28);
                }
                // Clearing active tasks happens in the "all" scope whether or not a cancel reply
                // came back.
                AppState.clearActiveTasks(context3, true);
                AppState.refreshState();
                AppState.notifyStateChanged();
                return;
            }
        }
    }
}
