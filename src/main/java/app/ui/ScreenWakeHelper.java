/*
 * Decides, from a DaniUiSnapshot, whether to launch the voice wake overlay, and runs callbacks on
 * the main thread. The static fields are shared process-wide. wakeOverlayPending and lastWakeAt
 * throttle overlay launches. The pending flag is cleared by ClearFlagTask or by a snapshot that is
 * neither awake, listening nor thinking.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.cysarel.standalone.DaniVoiceInteractionService;

import functions.AcceptCallback;

import runtime.Checks;

public final class ScreenWakeHelper {
    public static volatile Context appContext;
    /**
     * uptimeMillis of the last overlay launch, used only for the 900 ms gap check.
     */
    public static long lastWakeAt;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static boolean wakeOverlayPending;

    public static final void wakeScreenIfIdle(Context context, DaniUiSnapshot state) {
        if (context == null) {
            return;
        }
        // A wake is considered only while the snapshot is awake or in the listening or thinking
        // state; any other state clears the pending flag so a later wake can launch again.
        if (state.isAwake || Checks.areEqual(state.state, "listening") || Checks.areEqual(state.state, "thinking")) {
            ChatStore store = ChatStore.INSTANCE;
            if (ChatStore.isPassiveHotwordEnabled(context)) {
                // The screen counts as on when the power service is unavailable.
                Boolean screenOn = true;
                try {
                    Object service = context.getSystemService("power");
                    if (service instanceof PowerManager) {
                        PowerManager powerManager = (PowerManager) service;
                        screenOn = Boolean.valueOf(powerManager.isInteractive());
                    }
                } catch (Throwable ignored) {
                }
                // All four must hold: service running, service enabled, screen interactive, and
                // the chat state store not busy.
                if (state.serviceRunning && state.serviceEnabled && screenOn.booleanValue() && !ChatStateStore.isBusy()) {
                    // uptimeMillis is not moved by wall-clock changes, so the gap below cannot be
                    // skewed by the user changing the time.
                    long now = SystemClock.uptimeMillis();
                    // At most one wake overlay per 900 ms.
                    if (!wakeOverlayPending && now - lastWakeAt > 900) {
                        // Setting pending blocks further launches even after 900 ms. For example,
                        // calls at 1000 and 1500 ms launch once. A call at 2000 ms launches again
                        // only if the flag was cleared in between.
                        wakeOverlayPending = true;
                        lastWakeAt = now;
                        DaniVoiceInteractionService.Companion companion = DaniVoiceInteractionService.Companion;
                        VoiceOverlayLauncher.showWakeOverlay(false);
                    }
                }
            }
        } else {
            wakeOverlayPending = false;
        }
    }

    public static void runOnMainThread(AcceptCallback callback) {
        // On the main thread the callback runs at once, before this method returns; otherwise it
        // is posted to the main looper and runs later.
        if (Checks.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            callback.invoke();
        } else {
            mainHandler.post(new CallbackRunnable(callback, 1));
        }
    }
}
