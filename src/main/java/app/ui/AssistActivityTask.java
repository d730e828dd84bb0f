/*
 * Runs one of four static AssistActivity actions on the stored activity, selected by the opCode
 * set at construction.
 */
package app.ui;

import com.cysarel.standalone.AssistActivity;

public final class AssistActivityTask implements Runnable {
    public final /* synthetic */ int opCode;
    public final /* synthetic */ AssistActivity activity;

    public /* synthetic */ AssistActivityTask(AssistActivity assistActivity, int i) {
        this.opCode = i;
        this.activity = assistActivity;
    }

    @Override
    public final void run() {
        // Codes 0 to 2 map to launch, finish and voice; 3 and any other unlisted value dismiss the
        // overlay.
        switch (this.opCode) {
            case 0:
                AssistActivity.launchSession(this.activity);
                return;
            case 1:
                AssistActivity.finishSession(this.activity);
                return;
            case 2:
                AssistActivity.startVoice(this.activity);
                return;
            default:
                AssistActivity.dismissOverlay(this.activity);
                return;
        }
    }
}
