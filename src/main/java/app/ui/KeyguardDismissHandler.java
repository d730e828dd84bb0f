/*
 * Runs the wrapped AssistAction when a keyguard dismiss request ends, the same way whether the
 * dismissal succeeded or failed.
 */
package app.ui;

import android.app.KeyguardManager;

public final class KeyguardDismissHandler extends KeyguardManager.KeyguardDismissCallback {

    public final AssistAction parent;

    public KeyguardDismissHandler(AssistAction assistAction) {
        super();
        this.parent = assistAction;
    }

    public final void onDismissError() {
        this.parent.execute();
    }

    public final void onDismissSucceeded() {
        this.parent.execute();
    }
}
