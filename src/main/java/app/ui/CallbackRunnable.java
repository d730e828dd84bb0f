/*
 * Runs an AcceptCallback as a Runnable in one of two modes chosen by kind. Kind 0 follows the
 * callback with AppState.resetState and releaseResources and swallows any Throwable, so a failing
 * callback also skips the reset. Other kinds only run the callback and let its exceptions
 * propagate.
 */
package app.ui;

import functions.AcceptCallback;

public final class CallbackRunnable implements Runnable {
    // 0: run the callback and then reset the app state
    public final int kind;
    public final AcceptCallback task;

    public CallbackRunnable(AcceptCallback acceptCallback, int i) {
        this.kind = i;
        this.task = acceptCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AcceptCallback baseTask = this.task;
        switch (this.kind) {
            case 0:
                try {
                    ((AcceptCallback) baseTask).accept();
                    AppState.resetState();
                    AppState.releaseResources();
                    return;
                } catch (Throwable unused) {
                    return;
                }
            default:
                ((AcceptCallback) baseTask).accept();
                return;
        }
    }
}
