/*
 * Turns a click into a call to one of AssistActivity's static handlers. The action code fixed at
 * construction picks the handler. The captured activity and the clicked view are passed through
 * unchanged.
 */
package app.ui;

import android.view.View;

import com.cysarel.standalone.AssistActivity;

public final class AssistClickListener implements View.OnClickListener {
    public final int action;
    public final AssistActivity activity;

    public AssistClickListener(final AssistActivity assistActivity, final int action) {
        this.action = action;
        this.activity = assistActivity;
    }

    @Override
    public final void onClick(final View view) {
        final int action = this.action;
        final AssistActivity activity = this.activity;
        // Codes 0 to 3 map to close, send, mic and open-app. Any other value, such as 4 or -1,
        // falls to the settings handler, so an out-of-range code never throws.
        switch (action) {
            default: {
                AssistActivity.onSettingsClick(activity, view);
                return;
            }
            case 3: {
                AssistActivity.onOpenAppClick(activity, view);
                return;
            }
            case 2: {
                AssistActivity.onMicClick(activity, view);
                return;
            }
            case 1: {
                AssistActivity.onSendClick(activity, view);
                return;
            }
            case 0: {
                AssistActivity.onCloseClick(activity, view);
                return;
            }
        }
    }
}
