/*
 * Self-rescheduling tick for a session countdown, whose deadline is stored in
 * AppState.countdownEndMs on the elapsedRealtime clock. While paused or held, it keeps pushing the
 * deadline forward and rechecks every 300 ms. Once the deadline passes, it clears it, stops
 * recognition and speech, resets chat state and ends the session. Otherwise it publishes the
 * remaining seconds and reschedules after 250 ms. A zero or negative deadline ends the loop
 * without rescheduling.
 */
package app.ui;

import android.content.Context;
import android.os.SystemClock;

import math.MathUtils;
import runtime.Checks;

public final class CountdownTicker implements Runnable {
    @Override
    public void run() {
        long deadline = AppState.countdownEndMs;
        if (deadline <= 0) return;
        long now = SystemClock.elapsedRealtime();

        if (AppState.pausedByUser || AppState.holdActive) {
            // Math.max keeps a later deadline and otherwise sets one 10.2 s ahead, so the session
            // cannot expire during a pause and has at least that long left when it resumes.
            AppState.countdownEndMs = Math.max(deadline, now + 10200);
            AppState instance = AppState.instance;
            instance.refreshNotification(AppState.appContext);
            AppState.handler.postDelayed(this, 300);
            return;
        }

        if (now >= deadline) {
            AppState.countdownEndMs = 0L;
            // The pending grace value is cleared only once the grace window has passed and the
            // chat is not in the "thinking" state.
            if (now >= AppState.graceUntilMs && !Checks.areEqual(ChatStateStore.currentState.state, "thinking")) {
                AppState.pendingGraceMs = 0L;
            }
            AppState.wakePending = false;
            AppState instance2 = AppState.instance;
            AppState.pendingUtterance = null;
            AppState.stopRecognizer(true);
            AppState.stopTts(true);
            ChatStateStore.updateState(StateCallback.resetWithText);
            instance2.refreshNotification(AppState.appContext);
            VoiceControl.checkTempSession();
            Context ctx = AppState.appContext;
            if (ctx != null) {
                instance2.endSession(ctx);
            }
            AppState.finishCountdown();
            return;
        }

        // Rounds up to whole seconds, then clamps to 1..15. For example, 1,200 ms left gives
        // (1200+999)/1000 = 2, and 20,000 ms gives 20, which is clamped to 15.
        int remain = MathUtils.clampInt(
            (int) ((deadline - now + 999) / 1000L),
            1, 15
        );
        ChatStateStore.updateState(new SessionStateUpdate(remain, 0));
        AppState.handler.postDelayed(this, 250);
    }
}
