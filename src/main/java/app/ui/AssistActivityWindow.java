/*
 * Static helpers that turn on an AssistActivity's show-when-locked and turn-screen-on window
 * flags, always passing true.
 */
package app.ui;

import com.cysarel.standalone.AssistActivity;

public abstract class AssistActivityWindow {
    public static void setShowWhenLocked(AssistActivity $this$showWhenLocked) {
        $this$showWhenLocked.setShowWhenLocked(true);
    }

    public static void setTurnScreenOn(AssistActivity $this$turnScreenOn) {
        $this$turnScreenOn.setTurnScreenOn(true);
    }
}
