/*
 * No-argument callback that runs the idle wake check with its stored context and the current
 * ChatStateStore snapshot, then returns Unit.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;

import runtime.TaskBase;

import functions.AcceptCallback;
import kotlin.Unit;

public final class ServiceStartTask extends TaskBase implements AcceptCallback {
    public final int mode;
    public final Context context;

    public ServiceStartTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        // Every mode value leads to the same wake check.
        switch (this.mode) {
            case 0:
                Handler handler = ScreenWakeHelper.mainHandler;
                // The snapshot is read when invoke runs, not when the task is created, so it
                // reflects the latest state.
                ScreenWakeHelper.wakeScreenIfIdle(this.context, ChatStateStore.currentState);
                break;
            default:
                Handler handler2 = ScreenWakeHelper.mainHandler;
                ScreenWakeHelper.wakeScreenIfIdle(this.context, ChatStateStore.currentState);
                break;
        }
        // The result is always Unit.INSTANCE.
        return Unit.INSTANCE;
    }
}
