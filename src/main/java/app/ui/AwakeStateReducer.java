/*
 * Maps a UI snapshot to an updated copy as a one-argument function, with the branch fixed by a
 * variant number and the written value fixed by one boolean. Each branch casts the input, rejects
 * null, and builds the result through DaniUiSnapshot.copy$default. In most branches the boolean
 * fills one argument position, or chooses between "awake" and "idle". Variants 0 and 1 return the
 * snapshot unchanged while isSpeaking is set. Variant 2 always writes and also recomputes a busy
 * flag from the running agent, the task text, the pending uploads and AppState.pendingSend. Both
 * fields are final, so one instance gives the same mapping on every call.
 */
package app.ui;

import java.util.List;

import text.StringChecks;
import functions.FloatListener;
import runtime.Checks;
import runtime.FunctionBase;

public final class AwakeStateReducer extends FunctionBase implements FloatListener {

    /**
     * Selects the branch in invoke: 0 to 7 have their own cases, and any other value takes the
     * default branch.
     */
    public final int kind;

    /**
     * The single input every branch applies, either as is or as the choice of status string.
     */
    public final boolean awake;

    public AwakeStateReducer(boolean z, int i) {
        
        this.kind = i;
        this.awake = z;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                DaniUiSnapshot it = (DaniUiSnapshot) obj;
                Checks.checkNotNullParameter("it", it);
                // While speaking, the status is left alone so the speaking state is not replaced
                // by awake or idle.
                if(!it.isSpeaking) {
                    String statusName = this.awake ? "awake" : "idle";
                    String task = it.daniTask;
                    // The task text is cleared only when it equals the speech-recognition
                    // placeholder; any other text, including an empty one, passes through.
                    // Example: awake false with the placeholder as task gives status "idle" and
                    // task "".
                    it = DaniUiSnapshot.copy$default(it, false, false, false, false, false, false, false, statusName, false, false, 0, 0, null, null, 0.0f, 0, null, null, Checks.areEqual(task, "Đang nhận diện giọng nói...") ? "" : task, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -1048705, 8191);
                }
                return it;
            }
            case 1: {
                DaniUiSnapshot it2 = (DaniUiSnapshot) obj;
                Checks.checkNotNullParameter("it", it2);

                if(!it2.isSpeaking) {
                    // Same speaking guard as variant 0, but the task position is not given a value
                    // here.
                    return DaniUiSnapshot.copy$default(it2, false, false, false, false, false, false, false, this.awake ? "awake" : "idle", false, false, 0, 0, null, null, 0.0f, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false,
                            null, null, null, null, false, 0, null, 0, null, null, null, null, -16513, 8191);
                } else {
                    return it2;
                }
            }
            case 2: {
                DaniUiSnapshot prev = (DaniUiSnapshot) obj;
                Checks.checkNotNullParameter("prev", prev);
                // busy stays true if agRunning is set, daniTask has text, or any pending upload
                // is uploading or processing. Otherwise it takes AppState.pendingSend.
                boolean busy = true;
                // Short-circuits: a running agent or a task with text keeps busy true without
                // scanning the uploads.
                if(!prev.agRunning && !StringChecks.hasText(prev.daniTask)) {
                    List messages = prev.pendingUploads;
                    boolean uploading = false;
                    // An empty upload list counts as nothing in flight.
                    if(!messages.isEmpty()) {
                        // Stops at the first upload whose status is "uploading" or "processing";
                        // any other status value does not count as in flight.
                        for(Object element : messages) {
                            PendingMediaUpload pmu = (PendingMediaUpload) element;

                            if(Checks.areEqual(pmu.status, "uploading") || Checks.areEqual(pmu.status, "processing")) {
                                uploading = true;
                                break;
                            }
                        }
                    }
                    if(!uploading) {
                        // Reached only when nothing else marks work in flight, so a queued send
                        // alone can still make busy true.
                        busy = AppState.pendingSend;
                    }
                }
                boolean booleanValue3 = this.awake;
                // Unlike variants 0 and 1 this ignores isSpeaking. The boolean also fills the flag
                // after the status, one numeric position gets 10 when awake and 0 otherwise, and
                // one string position is set to "". Example: awake true gives "awake", true and
                // 10.
                return DaniUiSnapshot.copy$default(prev, false, false, false, false, false, false, false, booleanValue3 ? "awake" : "idle", booleanValue3, false, 0, booleanValue3 ? 10 : 0, null, "", 0.0f, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, busy, null, null, null,
                        null, false, 0, null, 0, null, null, null, null, -28545, 8190);
            }
            case 3: {
                DaniUiSnapshot it4 = (DaniUiSnapshot) obj;
                Checks.checkNotNullParameter("it", it4);
                // Variants 3 to 7 and the default differ only in which single argument position
                // receives this.awake; no other value is derived.
                return DaniUiSnapshot.copy$default(it4, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0f, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, this.awake, 0, null, 0, null, null, null, null, -1, 8159);
            }
            case 4: {
                DaniUiSnapshot it5 = (DaniUiSnapshot) obj;
                Checks.checkNotNullParameter("it", it5);
                return DaniUiSnapshot.copy$default(it5, false, false, this.awake, false, false, false, false, null, false, false, 0, 0, null, null, 0.0f, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -5, 8191);
            }
            case 5: {
                DaniUiSnapshot it6 = (DaniUiSnapshot) obj;
                Checks.checkNotNullParameter("it", it6);
                return DaniUiSnapshot.copy$default(it6, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0f, 0, null, null, null, null, false, null, false, null, null, this.awake, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -134217729, 8191);
            }
            case 6: {
                DaniUiSnapshot it7 = (DaniUiSnapshot) obj;
                Checks.checkNotNullParameter("it", it7);
                return DaniUiSnapshot.copy$default(it7, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0f, 0, null, null, null, null, false, null, false, null, null, false, this.awake, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -268435457, 8191);
            }
            case 7: {
                DaniUiSnapshot it8 = (DaniUiSnapshot) obj;
                Checks.checkNotNullParameter("it", it8);
                return DaniUiSnapshot.copy$default(it8, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0f, 0, null, null, null, null, false, null, false, null, null, false, false, this.awake, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -536870913, 8191);
            }
            default: {
                DaniUiSnapshot it9 = (DaniUiSnapshot) obj;
                Checks.checkNotNullParameter("it", it9);
                // Reached for kind 0 to 7 only through their own cases, so every other kind writes
                // the boolean into this second position.
                return DaniUiSnapshot.copy$default(it9, false, this.awake, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0f, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -3, 8191);
            }
        }
    }
}
