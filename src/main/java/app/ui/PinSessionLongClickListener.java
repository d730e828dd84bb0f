/*
 * Long-press handler for a SessionDrawer row. It sets the shared longPressState, shrinks the row,
 * tints its background and shows a toast whose text depends on whether the key is in
 * screen.knownKeys. PressScaleTouchListener reads the same flag and skips its release animation
 * once this handler has set it.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.media3.common.util.TaskRunnable;

import runtime.BooleanRef;
import runtime.Checks;
import text.StringChecks;

public final class PinSessionLongClickListener implements View.OnLongClickListener {

    public final SessionEntry host;
    public final BooleanRef longPressState;
    public final SessionDrawer screen;

    public PinSessionLongClickListener(SessionEntry sessionEntry, BooleanRef booleanRef, SessionDrawer sessionDrawer) {
        this.host = sessionEntry;
        this.longPressState = booleanRef;
        this.screen = sessionDrawer;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        SessionEntry hostEntry = this.host;
        BooleanRef longPressState = this.longPressState;
        SessionDrawer screen = this.screen;
        Checks.checkNotNullParameter("this$0", screen);
        String sessionKey = hostEntry.sessionId;
        // A blank id or the "new" placeholder returns false, which leaves the long press
        // unconsumed and the row untouched.
        if (StringChecks.isBlank(sessionKey) || sessionKey.equals("new")) {
            return false;
        }
        longPressState.value = true;
        try {
            // Haptic failures are ignored so the rest still runs.
            view.performHapticFeedback(0);
        } catch (Throwable th) {
        }
        boolean isPinned = screen.knownKeys.contains(sessionKey);
        int pressedColor = screen.isDark ? 587202559 : 370087722;
        hostEntry.rowBackground.setColor(pressedColor);
        view.animate().cancel();
        // This press is deeper than the touch listener's: scale 0.895 and a drop of 3.8 × density,
        // for example 11.4 px at density 3, over 115 ms.
        view.animate().scaleX(0.895f).scaleY(0.895f).translationY(3.8f * screen.density).setDuration(115L)
                .setInterpolator(InterpolatorUtils.PATH_EASE_OUT_SOFT).withEndAction(new TaskRunnable(view, screen, sessionKey, 7)).start();
        Toast toast = screen.toast;
        // Cancelling the previous toast keeps quick repeated presses from stacking messages.
        if (toast != null) {
            toast.cancel();
        }
        Context context = screen.getContext();
        String localizedText;
        // A key already in knownKeys gets the unpinned message. The English literal is used when
        // no app context is set.
        if (isPinned) {
            Context appContext = Localizer.appContext;
            localizedText = "Unpinned";
            if (appContext != null) {
                localizedText = Localizer.localize(appContext, "Đã bỏ ghim", "Unpinned");
            }
        } else {
            Context appContext = Localizer.appContext;
            localizedText = "Pinned session";
            if (appContext != null) {
                localizedText = Localizer.localize(appContext, "Đã ghim phiên", "Pinned session");
            }
        }
        Toast newToast = Toast.makeText(context, localizedText, 0);
        newToast.show();
        screen.toast = newToast;
        return true;
    }
}
