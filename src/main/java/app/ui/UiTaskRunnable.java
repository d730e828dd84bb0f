/*
 * Refreshes account data in two steps. Kind 0 calls pingAndDiscover and then syncAccountInfo on
 * the calling thread, then posts a copy of itself with kind 1 through runOnUiThread. Kind 1 passes
 * the captured holders, views, indices and flag to AccountPlanDialog.bindPlanState, unless the
 * activity is finishing or destroyed. All values are captured in the constructor and handed
 * unchanged from the first step to the second.
 */
package app.ui;

import android.app.Activity;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;

import runtime.BitmapHolder;
import runtime.Checks;

public final class UiTaskRunnable implements Runnable {
    public final int kind;
    public final Activity activity;
    public final BitmapHolder state;
    /**
     * Filled from the constructor's isDebug argument and passed as the sixth argument of
     * bindPlanState.
     */
    public final boolean bannerDismissed;
    public final int index;
    public final int secondIndex;
    public final TextView statusText;
    public final ArrayList mainState;
    public final BitmapHolder syncPlanUi;
    public final TextView dismiss;

    /**
     * Arguments and fields are not in the same order: textView2 becomes dismiss and the last
     * argument becomes kind.
     */
    public UiTaskRunnable(Activity activity, BitmapHolder activateUnlockState, TextView textView, int i, int i2, boolean isDebug, ArrayList arrayList, BitmapHolder syncPlanUi, TextView textView2, int i3) {
        
        this.kind = i3;
        this.activity = activity;
        this.state = activateUnlockState;
        this.statusText = textView;
        this.index = i;
        this.secondIndex = i2;
        this.bannerDismissed = isDebug;
        this.mainState = arrayList;
        this.syncPlanUi = syncPlanUi;
        this.dismiss = textView2;
    }

    @Override
    public final void run() {
        int i = this.kind;
        switch (i) {
            case 0: {
                Activity activity = this.activity;
                boolean isUnlocked = this.bannerDismissed;
                Checks.checkNotNullParameter("$activity", activity);
                BitmapHolder activateUnlockAfterRefreshInProgress = this.state;
                TextView statusText = this.statusText;
                ArrayList mainViews = this.mainState;
                BitmapHolder syncPlanUi = this.syncPlanUi;
                TextView subscriptionBanner = this.dismiss;
                // The UI step is posted whether or not both calls return. A failure is logged.
                try {
                    DaniApiClient client = DaniApiClient.instance;
                    // Ping and discovery run before the account sync; if the ping throws, the sync
                    // is skipped, but the UI step is still posted.
                    client.pingAndDiscover(activity);
                    client.syncAccountInfo(activity);
                } catch(Throwable t) {
                    Log.w("UiTaskRunnable", "Account refresh failed", t);
                }
                // Kind 1 is chosen here, so the UI step never repeats the refresh.
                activity.runOnUiThread(new UiTaskRunnable(activity, activateUnlockAfterRefreshInProgress, statusText, index, secondIndex, isUnlocked, mainViews, syncPlanUi, subscriptionBanner, 1));
                return;
            }
            default: {
                Activity activity2 = this.activity;
                Checks.checkNotNullParameter("$activity", activity2);
                BitmapHolder activateUnlockAfterRefreshInProgress2 = this.state;
                TextView statusText2 = this.statusText;
                ArrayList mainState3 = this.mainState;
                BitmapHolder syncPlanUi2 = this.syncPlanUi;
                TextView subscriptionBanner2 = this.dismiss;
                // The activity may close while the refresh runs; binding views then is skipped.
                if(!activity2.isFinishing() && !activity2.isDestroyed()) {
                    AccountPlanDialog.bindPlanState(
                            activateUnlockAfterRefreshInProgress2,
                            activity2,
                            statusText2,
                            index,
                            secondIndex,
                            bannerDismissed,
                            mainState3,
                            syncPlanUi2,
                            subscriptionBanner2);
                }
                return;
            }
        }
    }
}
