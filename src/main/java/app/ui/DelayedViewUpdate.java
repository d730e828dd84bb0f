/*
 * Runs one of three deferred UI steps on a SessionDrawer, chosen by mode. Modes 0 and 1 hide
 * settingsPage or mainPage, but only if settingsOpen still matches at run time, so a state that
 * flipped after posting leaves both views alone. Any other mode refreshes agentLabel from
 * ChatStore unless the activity is finishing.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import runtime.Checks;

public final class DelayedViewUpdate implements Runnable {
    public final int mode;
    public final SessionDrawer owner;

    public DelayedViewUpdate(SessionDrawer owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        SessionDrawer sessionDrawer;
        switch (this.mode) {
            case 0:
                sessionDrawer = this.owner;
                Checks.checkNotNullParameter("this$0", sessionDrawer);
                if (!sessionDrawer.settingsOpen) {
                    View view = sessionDrawer.settingsPage;
                    // 8 is View.GONE; the translation is reset so the page starts from its resting
                    // position when shown again.
                    view.setVisibility(8);
                    view.setTranslationX(0.00f);
                }
                return;
            case 1:
                sessionDrawer = this.owner;
                Checks.checkNotNullParameter("this$0", sessionDrawer);
                if (sessionDrawer.settingsOpen) {
                    View view = sessionDrawer.mainPage;
                    view.setVisibility(8);
                    view.setTranslationX(0.00f);
                }
                return;
            default:
                sessionDrawer = this.owner;
                Checks.checkNotNullParameter("this$0", sessionDrawer);
                Activity activity = sessionDrawer.activity;
                // Skipped while the activity is finishing, so no label update reaches a closing
                // screen.
                if (!activity.isFinishing()) {
                    TextView textView = sessionDrawer.agentLabel;
                    ChatStore chatStore = ChatStore.INSTANCE;
                    textView.setText(ChatStore.getAgentLabel(activity));
                }
                return;
        }
    }
}
