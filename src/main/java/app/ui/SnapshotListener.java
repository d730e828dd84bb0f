/*
 * Routes each DaniUiSnapshot to its owner by variant: 0 to AssistActivity, 2 to DaniVoiceService,
 * any other value above 1 to MainActivity. Variant 1 handles an AssistantOverlaySession inline: it
 * binds the snapshot to the overlay view and keeps its auto-dismiss runnable pending or cancelled
 * from the voice state.
 */
package app.ui;

import android.content.ComponentCallbacks2;
import android.os.Handler;
import android.os.SystemClock;

import com.cysarel.standalone.AssistActivity;
import com.cysarel.standalone.DaniVoiceService;
import com.cysarel.standalone.MainActivity;

import runtime.Checks;

public final class SnapshotListener implements StateListener {
    public final int variant;
    public final ComponentCallbacks2 owner;

    @Override
    public final void onStateChanged(DaniUiSnapshot d) {
        switch (this.variant) {
            case 0:
                AssistActivity.onSnapshot((AssistActivity) this.owner, d);
                return;
            case 1:
                AssistantOverlaySession assistantOverlaySession = (AssistantOverlaySession) this.owner;
                Checks.checkParameterNotNull("this$0", assistantOverlaySession);
                Checks.checkParameterNotNull("snap", d);
                CapsuleView capsuleView = assistantOverlaySession.overlayView;
                if (capsuleView != null) {
                    capsuleView.bindState(d);
                }
                boolean awake = d.isAwake;
                Handler handler = assistantOverlaySession.mainHandler;
                OverlayTask overlayTask = assistantOverlaySession.dismissRunnable;
                // Any active state marks voice as started and cancels a pending dismissal, so the
                // overlay stays up while the assistant works.
                if (awake || d.isSpeaking || Checks.areEqual(d.state, "listening") || Checks.areEqual(d.state, "thinking")) {
                    assistantOverlaySession.voiceStarted = true;
                    handler.removeCallbacks(overlayTask);
                    return;
                } else {
                    // Dismissal is scheduled only after voice started, while not already
                    // dismissing and in the "idle" state.
                    if (assistantOverlaySession.voiceStarted && !assistantOverlaySession.dismissing && Checks.areEqual(d.state, "idle")) {
                        // Idle snapshots within 850 ms of showing are ignored; shown at 1000 and
                        // idle at 1500 gives 500, so nothing is posted.
                        if (SystemClock.uptimeMillis() - assistantOverlaySession.showTimeMillis > 850) {
                            // Removing first keeps one pending dismissal, re-armed to 350 ms by
                            // each idle snapshot.
                            handler.removeCallbacks(overlayTask);
                            handler.postDelayed(overlayTask, 350);
                            return;
                        }
                        return;
                    }
                    return;
                }
            case 2:
                DaniVoiceService.onBusSnapshot((DaniVoiceService) this.owner, d);
                return;
            default:
                MainActivity.handleUiEvent((MainActivity) this.owner, d);
                return;
        }
    }

    public SnapshotListener(ComponentCallbacks2 componentCallbacks2, int variant) {
        this.variant = variant;
        this.owner = componentCallbacks2;
    }
}
