/*
 * Bundles the assist screen's reactions into one callback type, with the branch fixed by actionId
 * at construction, so one class can be handed to buttons, dialogs and KeyguardDismissHandler.
 * Branches read and write shared fields on the held AssistActivity, such as isSheetOrDialogOpen,
 * mainHandler and autoFoldRunnable, and case 0 also reads the global ChatStateStore snapshot.
 * Cases 1 and 0 work as a pair: 1 cancels any pending auto-fold and marks a sheet open, and 0
 * clears that mark and may post the auto-fold again.
 */
package app.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.cysarel.standalone.AssistActivity;
import com.cysarel.standalone.DaniVoiceService;
import com.cysarel.standalone.MainActivity;

import functions.AcceptCallback;
import kotlin.Unit;
import runtime.Checks;
import runtime.LambdaBase;

/**
 * Runs one of several activity actions chosen by actionId; every branch returns
 * Unit.INSTANCE. Case 1 passes a case-0 instance to the settings sheet, so case 0 is what
 * runs when that sheet closes.
 */
public final class AssistAction extends LambdaBase implements AcceptCallback {
    public final int actionId;
    public final AssistActivity activity;

    public AssistAction(AssistActivity assistActivity, int i2) {
        super();
        this.actionId = i2;
        this.activity = assistActivity;
    }

    @Override // functions.AcceptCallback
    public final Object execute() {
        AssistActivity assistActivity;
        Unit copyResult2 = Unit.INSTANCE;
        int i2 = this.actionId;
        AssistActivity assistActivity2 = this.activity;
        switch (i2) {
            case 0:
                assistActivity2.isSheetOrDialogOpen = false;
                assistActivity2.syncAssistTargetModeUi();
                assistActivity2.showStartUptimeMs = SystemClock.uptimeMillis();
                // The auto-fold is posted again only if a turn was seen and the shared snapshot is
                // fully idle: not awake, not speaking, and state equal to "idle". It then fires
                // 650 ms later on the activity's handler.
                if (assistActivity2.sawActiveTurn) {
                    Handler handler = ChatStateStore.mainHandler;
                    DaniUiSnapshot daniUiSnapshot = ChatStateStore.currentState;
                    if (!daniUiSnapshot.isAwake && !daniUiSnapshot.isSpeaking && Checks.areEqual(daniUiSnapshot.state, "idle")) {
                        assistActivity2.mainHandler.postDelayed(assistActivity2.autoFoldRunnable, 650L);
                    }
                }
                return copyResult2;
            case 1:
                assistActivity = assistActivity2;
                // Removing the pending autoFoldRunnable first keeps the screen from folding while
                // the settings sheet is up.
                assistActivity.mainHandler.removeCallbacks(assistActivity.autoFoldRunnable);
                assistActivity.isSheetOrDialogOpen = true;
                // AssistCallback with id 0 goes along too, so a Boolean from the sheet reaches
                // VoiceControl.setVoiceNotify.
                AccountPlanDialog.INSTANCE.showSettings(assistActivity, null, null, null, null, new AssistAction(assistActivity, 0), new AssistCallback(assistActivity, 0));
                return copyResult2;
            case 2:
                assistActivity2.openPromptDialogWithOptionalStagedImage();
                return copyResult2;
            case 3:
                assistActivity = assistActivity2;
                if (!assistActivity.hasMicPerm()) {
                    // Without microphone permission this branch only requests it under request
                    // code 3001 and starts nothing now.
                    assistActivity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 3001);
                } else {
                    AppState appState = AppState.INSTANCE;
                    AppState.prepareVoiceInput(assistActivity);
                    DaniVoiceService.Companion.getClass();
                    VoiceControl.startVoiceSession(assistActivity);
                }
                return copyResult2;
            case 4:
                assistActivity2.dismissWithAnimation(true);
                return copyResult2;
            case 5:
                assistActivity = assistActivity2;
                assistActivity.finish();
                // On API 34 and above the helper call is used in place of
                // overridePendingTransition(0, 0), which turns off the exit animation on older
                // levels.
                if (Build.VERSION.SDK_INT >= 34) {
                    androidx.media3.effect.g_2.g(assistActivity);
                } else {
                    assistActivity.overridePendingTransition(0, 0);
                }
                return copyResult2;
            // Any actionId outside 0 to 5 lands here, opening MainActivity and then finishing the
            // same way as case 5.
            default:
                assistActivity = assistActivity2;
                // A failure to start MainActivity is swallowed, so the assist screen still
                // finishes.
                try {
                    Intent intent = new Intent(assistActivity, (Class<?>) MainActivity.class);
                    intent.setFlags(872415232);
                    assistActivity.startActivity(intent);
                } catch (Throwable th) {
                }
                assistActivity.finish();
                if (Build.VERSION.SDK_INT >= 34) {
                    androidx.media3.effect.g_2.g(assistActivity);
                } else {
                    assistActivity.overridePendingTransition(0, 0);
                }
                return copyResult2;
        }
    }
}
