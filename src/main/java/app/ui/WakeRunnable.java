/*
 * Sends a wake request with the play-on-PC flag. The reply is applied only if it is non-null and
 * AppState.wakeGeneration still equals the generation captured at creation, so replies from a
 * superseded wake are dropped.
 */
package app.ui;

import android.content.Context;

import org.json.JSONObject;

public final class WakeRunnable implements Runnable {
    public final Context context;
    public final int generation;
    public WakeRunnable(Context context, int generation) {
        this.context = context;
        this.generation = generation;
}

    public void run() {
Context $context = this.context;
int $generation = this.generation;
        JSONObject wake_2 = DaniApiClient.INSTANCE.wakeDani($context, "wake", ChatStore.isPlayOnPc($context));
        if (wake_2 != null && AppState.wakeGeneration.get() == $generation) {
            AppState.applyResponse($context, wake_2, true, false, false, 24);
        }
    }
}
