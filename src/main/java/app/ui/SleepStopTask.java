/*
 * Runs one of two jobs chosen by constructor: the Context form sends a "sleep" or "stop" request
 * through wakeDani and applies the reply, while the ResultCallback form passes sleep and
 * generation to that callback.
 */
package app.ui;

import android.content.Context;

import org.json.JSONObject;

import functions.ResultCallback;
import runtime.Checks;

public final class SleepStopTask implements Runnable {
    public final int variant;
    public final boolean sleep;
    /**
     * Holds a Context for variant 0 and a ResultCallback for variant 1.
     */
    public final Object context;
    public final int generation;

    @Override
    public final void run() {
        final Object obj = this.context;
        final int gen = this.generation;
        final boolean sleep = this.sleep;
        if (this.variant != 0) {
            ((ResultCallback) obj).onResult(Boolean.valueOf(sleep), Integer.valueOf(gen));
            return;
        }
        String mode = sleep ? "sleep" : "stop";
        DaniApiClient daniApiClient = DaniApiClient.INSTANCE;
        Context context = (Context) obj;
        Checks.checkNotNull(context);
        ChatStore connection = ChatStore.INSTANCE;
        JSONObject response = daniApiClient.wakeDani(context, mode, ChatStore.isPlayOnPc(context));
        // A stop reply is always applied when non-null; a sleep reply only while
        // AppState.sleepGeneration still equals the captured generation.
        if (response != null && (!sleep || AppState.sleepGeneration.get() == gen)) {
            AppState.applyResponse(context, response, false, false, false, 28);
        }
    }

    public SleepStopTask(Context context, int generation, boolean sleep) {
        this.variant = 0;
        this.sleep = sleep;
        this.context = context;
        this.generation = generation;
    }

    public SleepStopTask(ResultCallback resultCallback, boolean sleep, int generation) {
        this.variant = 1;
        this.context = resultCallback;
        this.sleep = sleep;
        this.generation = generation;
    }
}
