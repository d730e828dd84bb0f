/*
 * Callback for the assist overlay, chosen by mode: mode 0 hands off to the full assist screen, and
 * any other mode starts voice or falls back to that screen. Mode 0 reads the shared chat snapshot
 * to decide whether voice stays active. It then moves any pending screenshot bytes into AppState,
 * launches AssistActivity with open_prompt set and hides the owning overlay session. The other
 * branch depends only on the microphone permission, and accept() always returns Unit.INSTANCE.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.cysarel.standalone.AssistActivity;
import com.cysarel.standalone.DaniVoiceService;

import functions.AcceptCallback;
import kotlin.Unit;
import runtime.Checks;
import runtime.LambdaBase;

public final class AssistLauncher extends LambdaBase implements AcceptCallback {
    public final int mode;
    public final AssistantOverlaySession owner;
    public final CapsuleView host;

    public AssistLauncher(AssistantOverlaySession ctx, CapsuleView view, int mode) {
        super();
        this.mode = mode;
        this.owner = ctx;
        this.host = view;
    }

    @Override
    public final Object accept() {
        switch (this.mode) {
            case 0:
                AssistantOverlaySession assistantOverlaySession = this.owner;
                // Set before hide() runs at the end of this branch, so the flag is already in
                // place when the session hides.
                assistantOverlaySession.suppressVoiceStop = true;
                AppState appState = AppState.instance;
                byte[] takePendingBytes = AppState.pendingBytes();
                Handler handler = ChatStateStore.mainHandler;
                DaniUiSnapshot current = ChatStateStore.currentState;
                // Voice is marked active when the current snapshot is awake, in the "listening"
                // state or speaking; otherwise the voice flag is left as it was.
                if (current.isAwake || Checks.equal(current.state, "listening") || current.isSpeaking) {
                    Context context = this.host.getContext();
                    Checks.checkValue("getContext(...)", context);
                    appState.setVoiceActive(context, true);
                }
                if (takePendingBytes != null) {
                    AppState.storeScreenshot(takePendingBytes);
                }
                // A failed launch is swallowed so the overlay still hides below.
                try {
                    Intent putExtra = new Intent(this.host.getContext(), AssistActivity.class).addFlags(268435456).putExtra("open_prompt", true);
                    this.host.getContext().startActivity(putExtra);
                } catch (Throwable th) {
                }
                assistantOverlaySession.hide();
                return Unit.INSTANCE;
            default:
                AssistantOverlaySession ov = this.owner;
                // A result of 0 is PackageManager.PERMISSION_GRANTED. With the microphone allowed,
                // voice is woken in place; without it the assist activity opens instead.
                if (ov.getContext().checkSelfPermission("android.permission.RECORD_AUDIO") == 0) {
                    DaniVoiceService.Companion voiceControl = DaniVoiceService.Companion;
                    Context context2 = this.host.getContext();
                    Checks.checkValue("getContext(...)", context2);
                    voiceControl.getClass();
                    VoiceControl.wakeIfNeeded(context2);
                } else {
                    ov.openAssistActivity();
                }
                return Unit.INSTANCE;
        }
    }
}
