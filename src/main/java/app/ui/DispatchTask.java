/*
 * Runnable whose integer task code picks one of three notifications: it pushes the current chat
 * snapshot to the state listeners, signals an app state change, or fires the live-patch callbacks.
 */
package app.ui;

import java.util.concurrent.CopyOnWriteArraySet;

import functions.AcceptCallback;

public final class DispatchTask implements Runnable {
    public final int task;

    public DispatchTask(int i) {
        this.task = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.task) {
            case 0:
                // The snapshot is read once, so every listener in this pass gets the same snapshot
                // even if the store changes meanwhile.
                DaniUiSnapshot daniUiSnapshot = ChatStateStore.currentState;
                for (StateListener listener : (CopyOnWriteArraySet<StateListener>) ChatStateStore.listeners) {
                    listener.onStateChanged(daniUiSnapshot);
                }
                return;
            case 1:
                AppState appState = AppState.instance;
                AppState.notifyStateChanged();
                return;
            default:
                for (AcceptCallback callback : (CopyOnWriteArraySet<AcceptCallback>) LivePatchManager.listeners) {
                    // Throwables are swallowed so one failing callback cannot stop the rest from
                    // running.
                    try {
                        callback.accept();
                    } catch (Throwable unused) {
                    }
                }
                return;
        }
    }
}
