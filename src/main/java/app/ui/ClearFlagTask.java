/*
 * Shared no-argument callback that clears ScreenWakeHelper.wakeOverlayPending and returns Unit. A
 * later wakeScreenIfIdle call can then show the overlay again once 900 ms have passed.
 */
package app.ui;

import runtime.TaskBase;

import functions.AcceptCallback;
import kotlin.Unit;

public final class ClearFlagTask extends TaskBase implements AcceptCallback {
    public static final ClearFlagTask INSTANCE = new ClearFlagTask();

    @Override
    public final Object invoke() {
        ScreenWakeHelper.wakeOverlayPending = false;
        return Unit.INSTANCE;
    }
}
