/*
 * Insets listener with three modes chosen by opCode. Code 0 delegates to
 * AssistActivity.handleInsets, and any code other than 0 or 1 delegates to
 * MainActivity.applyEdgeToEdgeInsets. Code 1 lifts an AssistantOverlaySession's overlay and attach
 * button above the bottom inset, then consumes the insets. Mode 1 stores the last bottom inset in
 * the session's pendingTheme field, so layout params change only when that inset changes.
 */
package app.ui;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.cysarel.standalone.AssistActivity;
import com.cysarel.standalone.MainActivity;
import runtime.Checks;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final /* synthetic */ int opCode;
    /**
     * The owner is cast according to opCode: AssistActivity for 0, AssistantOverlaySession for 1,
     * MainActivity otherwise; a mismatched owner makes the cast throw ClassCastException.
     */
    public final /* synthetic */ Object owner;

    public /* synthetic */ WindowInsetsListener(Object owner, int opCode) {
        this.opCode = opCode;
        this.owner = owner;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        int bottom;
        Insets windows;
        switch (this.opCode) {
            case 0:
                return AssistActivity.handleInsets((AssistActivity) this.owner, view, windowInsets);
            case 1:
                AssistantOverlaySession assistantOverlaySession = (AssistantOverlaySession) this.owner;
                Checks.checkNotNullParameter("this$0", assistantOverlaySession);
                Checks.checkNotNullParameter("dView", view);
                Checks.checkNotNullParameter("insets", windowInsets);
                // API 30 and above read the navigation bar insets by type; older versions fall
                // back to the system window bottom inset.
                if (Build.VERSION.SDK_INT >= 30) {
                    windows = windowInsets.getInsets(WindowInsets.Type.navigationBars());
                    bottom = windows.bottom;
                } else {
                    bottom = windowInsets.getSystemWindowInsetBottom();
                }
                // Negative values are clamped to 0 before they are used.
                if (bottom < 0) {
                    bottom = 0;
                }
                // pendingTheme holds the last applied bottom inset, so an equal inset skips
                // relayout and setLayoutParams runs only on a real change.
                if (bottom != assistantOverlaySession.pendingTheme) {
                    assistantOverlaySession.pendingTheme = bottom;
                    View overlayView = assistantOverlaySession.overlayView;
                    if (overlayView != null) {
                        ViewGroup.LayoutParams overlayParams = overlayView.getLayoutParams();
                        // Margins are set only when the view carries FrameLayout params; any other
                        // params are left untouched.
                        FrameLayout.LayoutParams overlayFrameParams = overlayParams instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) overlayParams : null;
                        if (overlayFrameParams != null) {
                            // The overlay sits 12 dp above the inset. For example, a 48 px bar and
                            // a dpToPx(12) of 24 give a 72 px margin.
                            overlayFrameParams.bottomMargin = assistantOverlaySession.dpToPx(12.0f) + bottom;
                            overlayView.setLayoutParams(overlayFrameParams);
                        }
                    }
                    View attachButton = assistantOverlaySession.attachButton;
                    if (attachButton != null) {
                        ViewGroup.LayoutParams buttonParams = attachButton.getLayoutParams();
                        FrameLayout.LayoutParams buttonFrameParams = buttonParams instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) buttonParams : null;
                        if (buttonFrameParams != null) {
                            // The attach button gets 134 dp plus the same bottom inset.
                            buttonFrameParams.bottomMargin = assistantOverlaySession.dpToPx(134.0f) + bottom;
                            attachButton.setLayoutParams(buttonFrameParams);
                        }
                    }
                }
                // clearInsets runs on every dispatch, even when the margins were left unchanged.
                AssistantOverlaySession.clearInsets(assistantOverlaySession.overlayRoot, view);
                // The insets are consumed here. API 30 and above return the CONSUMED constant, and
                // older versions use consumeSystemWindowInsets.
                return Build.VERSION.SDK_INT >= 30 ? WindowInsets.CONSUMED : windowInsets.consumeSystemWindowInsets();
            default:
                return MainActivity.applyEdgeToEdgeInsets((MainActivity) this.owner, view, windowInsets);
        }
    }
}
