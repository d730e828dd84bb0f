/*
 * Snapshot transform that passes the given reduce-motion and mute flags to DaniUiSnapshot.copy.
 */
package app.ui;

import kotlin.jvm.functions.Function1;
import runtime.Checks;
import runtime.LambdaBase;

public final class ToggleFlagsTransform extends LambdaBase implements Function1 {
    public final boolean reduceMotion;
    public final boolean muted;

    public ToggleFlagsTransform(boolean reduceMotion, boolean muted) {
        super();
        this.reduceMotion = reduceMotion;
        this.muted = muted;
    }

    @Override
    public final Object invoke(Object value) {
        DaniUiSnapshot it = (DaniUiSnapshot) value;
        Checks.checkNotNullParameter("it", it);
        // The current voice level is passed only while speaking, and 0 is passed otherwise.
        return DaniUiSnapshot.copy(it, false, false, false, this.reduceMotion, this.muted, false, false, null, false, false, 0, 0, null, null, it.isSpeaking ? it.voiceLevel : 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -16409, 8191);
    }
}
