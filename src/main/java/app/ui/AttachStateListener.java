/*
 * Forwards a view's window attach and detach events to one of two targets, chosen by the kind
 * value fixed at construction. For kind 0, attaching reapplies the overlay session's window flags
 * and clears insets against its dialog's decor view, and detaching does nothing. Any other kind
 * drives a gradient border animation: attaching resumes its frames while it is still active or in
 * progress, and detaching stops them.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.view.Window;

import runtime.Checks;

public final class AttachStateListener implements View.OnAttachStateChangeListener {
    // 0: target is an AssistantOverlaySession; otherwise a GradientBorderDrawable.
    public final int kind;
    /**
     * Cast on every callback to the type that kind selects, so a mismatched pair fails with
     * ClassCastException at the first event.
     */
    public final Object target;

    public AttachStateListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        switch (this.kind) {
            case 0:
                Checks.checkNotNullParameter("v", view);
                AssistantOverlaySession assistantOverlaySession = (AssistantOverlaySession) this.target;
                assistantOverlaySession.applyWindowFlags();
                View decorView = null;
                // Failures while reaching the decor view are swallowed, so clearInsets still runs,
                // with a null decor view.
                try {
                    Dialog window = assistantOverlaySession.getWindow();
                    if (window != null) {
                        Window window2 = window.getWindow();
                        if (window2 != null) {
                            decorView = window2.getDecorView();
                        }
                    }
                } catch (Throwable th) {
                }
                AssistantOverlaySession.clearInsets(view, decorView);
                break;
            default:
                Checks.checkNotNullParameter("v", view);
                GradientBorderDrawable bottomSheetState = (GradientBorderDrawable) this.target;
                // A progress of 0.002 or less counts as settled, so an inactive border that has
                // finished is not redrawn after reattaching.
                if (bottomSheetState.active || bottomSheetState.progress > 0.002f) {
                    bottomSheetState.scheduleFrame();
                    break;
                }
                break;
        }
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        switch (this.kind) {
            case 0:
                Checks.checkNotNullParameter("v", view);
                break;
            default:
                Checks.checkNotNullParameter("v", view);
                ((GradientBorderDrawable) this.target).stopFrames();
                break;
        }
    }
}
