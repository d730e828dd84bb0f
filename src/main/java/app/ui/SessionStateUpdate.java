/*
 * State transforms handed to ChatStateStore.updateState. Each returns either a new DaniUiSnapshot
 * or the same one when nothing changes. Mode 0, which CountdownTicker uses, marks the UI awake
 * with the remaining seconds unless it is speaking or thinking. The other modes set one flag and
 * store countdownSec as sessionsSeq.
 */
package app.ui;

import runtime.Checks;
import w.LambdaBase;
import functions.FloatListener;

public final class SessionStateUpdate extends LambdaBase implements FloatListener {
    public final int mode;
    public final int countdownSec;

    public SessionStateUpdate(int countdownSec, int mode) {
        super();
        this.mode = mode;
        this.countdownSec = countdownSec;
    }

    @Override
    public Object invoke(Object obj) {
        switch (mode) {
            case 0: {
                DaniUiSnapshot s1 = (DaniUiSnapshot) obj;
                Checks.checkParam("it", s1);
                // Speaking or thinking states pass through untouched, so a countdown tick cannot
                // override them.
                if (s1.isSpeaking) return s1;
                String state = s1.state;
                if (Checks.areEqual(state, "thinking")) return s1;
                // The state stays "listening" if it already is; every other state becomes "awake".
                String str2 = Checks.areEqual(state, "listening") ? "listening" : "awake";
                // Returning the same instance avoids a needless copy. For example, an awake
                // snapshot in "awake" with countdown 5 and countdownSec 5 comes back unchanged.
                if (s1.isAwake && s1.countdownSec == countdownSec && Checks.areEqual(state, str2)) return s1;
                return DaniUiSnapshot.copy(s1, false, false, false, false, false, false, false,
                    /*state*/ str2, /*isAwake*/ true, /*isSpeaking*/ false, 0,
                    /*countdownSec*/ countdownSec, null, null, 0.0f, 0, null, null,
                    null, null, false, null, false,
                    null, null, false, false, false, null, null, false,
                    null, null, null, null, false, 0, null, 0,
                    null, null, null, null, -2433, 8191);
            }
            // Any other mode reuses countdownSec as the selected index. A negative value keeps
            // prev.sessionsSeq.
            default: {
                DaniUiSnapshot prev = (DaniUiSnapshot) obj;
                Checks.checkParam("prev", prev);
                return DaniUiSnapshot.copy(prev, false, false, false, false, false, true, false,
                    null, false, false, 0, 0, null, null,
                    0.0f, 0, null, null, null, null, false, null, false, null, null, false, false, false, null,
                    null, false, null, null, null, null, false, 0, null,
                    countdownSec < 0 ? prev.sessionsSeq : countdownSec, null, null, null,
                    null, -33, 7935);
            }
        }
    }
}
