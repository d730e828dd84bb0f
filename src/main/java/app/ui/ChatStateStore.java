/*
 * Keeps the app-wide UI snapshot and a busy counter in static fields. updateState runs a transform
 * on the current snapshot under a lock and stores the result only if it differs. It then notifies
 * listeners directly on the main thread, or posts a DispatchTask from other threads. beginBusy and
 * endBusy count nested work and call stateListener only when that count leaves or returns to zero.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import collections.EmptyList;
import collections.EmptySets;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.jvm.functions.Function1;
import runtime.Checks;

public abstract class ChatStateStore {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final CopyOnWriteArraySet<StateListener> listeners = new CopyOnWriteArraySet<>();
    public static final Object lock = new Object();
    /**
     * Counts outstanding beginBusy calls and is kept at zero or above by endBusy.
     */
    public static final AtomicInteger activeCount = new AtomicInteger(0);
    public static volatile StateCallback stateListener;

    public static volatile DaniUiSnapshot currentState;

    static {
        EmptyList empty;
        currentState = new DaniUiSnapshot(false, true, true, false, false, false, false, "idle", false, false, 0, 0, "", "",
                0.0F, 0, "", "", false, 0, "", "", false, "Antigravity", true, "dani", "Dani", true, true, true, "system",
                "", false, "", "", empty = EmptyList.INSTANCE, empty, true, 0, EmptySets.EMPTY, 0, null, empty, empty, empty);
    }

    public static void addListener(StateListener listener) {
        Checks.checkNotNullParameter("listener", listener);
        listeners.add(listener);
        // A new listener gets the current snapshot at once instead of waiting for the next change.
        listener.onStateChanged(currentState);
    }

    public static boolean isBusy() {
        return activeCount.get() > 0;
    }

    public static void beginBusy() {
        // Only the step from 0 to 1 reports TRUE, so two nested begins fire the callback once.
        if (activeCount.incrementAndGet() == 1) {
            StateCallback callback = stateListener;
            if (callback != null) {
                callback.invoke(Boolean.TRUE);
            }
        }
    }

    public static void endBusy() {
        int prev;
        int next;
        // This is a compare-and-set loop that retries when another thread changed the count in
        // between. The decrement is clamped, so a call at 0 leaves 0 and still reports FALSE.
        do {
            prev = activeCount.get();
            next = prev - 1;
            if (next < 0) {
                next = 0;
            }
        } while (!activeCount.compareAndSet(prev, next));
        if (next == 0) {
            StateCallback callback = stateListener;
            if (callback != null) {
                callback.invoke(Boolean.FALSE);
            }
        }
    }

    public static void removeListener(StateListener listener) {
        Checks.checkNotNullParameter("listener", listener);
        listeners.remove(listener);
    }

    public static void updateState(Function1 transform) {
        Checks.checkNotNullParameter("transform", transform);
        Object msg;
        synchronized (lock) {
            DaniUiSnapshot prev = currentState;
            msg = transform.invoke(prev);
            // A transform that returns an equal snapshot causes no store and no notification.
            if (Checks.areEqual(msg, prev)) return;
            currentState = (DaniUiSnapshot) msg;
        }
        // Listeners are notified on the main thread only.
        if (Checks.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            Iterator<StateListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onStateChanged((DaniUiSnapshot) msg);
            }
        } else {
            // Off the main thread, listeners are not called here; a DispatchTask is posted to the
            // main handler instead.
            mainHandler.post(new DispatchTask(0));
        }
    }
}
