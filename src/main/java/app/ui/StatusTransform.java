/*
 * Snapshot transforms chosen by kind. Kind 0 moves the state to "listening" or "awake", based on a
 * BooleanRef payload, and passes along a progress value. It leaves the snapshot untouched while
 * Dani is speaking or thinking. Other kinds treat the payload as an upload's local id and raise
 * that pending upload's progress and status. They return the same snapshot instance when nothing
 * changed, so ChatStateStore.updateState skips notifying.
 */
package app.ui;

import collections.ListUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kotlin.jvm.functions.Function1;
import runtime.BooleanRef;
import runtime.Checks;

import runtime.LambdaBase;

public final class StatusTransform extends LambdaBase implements Function1 {
    public final int kind;

    public StatusTransform(Serializable payload, int progress, int kind) {
        super();
        this.kind = kind;
        this.payload = payload;
        this.progress = progress;
    }

    /**
     * Holds a BooleanRef for kind 0 and a String local id for other kinds.
     */
    public final Serializable payload;
    public final int progress;

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0: {
                DaniUiSnapshot it = (DaniUiSnapshot) value;
                Checks.checkNotNullParameter("it", it);
                // While speaking or in "thinking" the same object is returned, which updateState
                // treats as no change.
                return (!it.isSpeaking && !Checks.areEqual(it.state, "thinking")) ? DaniUiSnapshot.copy(it, false, false, false, false, false, false, false, (((BooleanRef) this.payload).value ? "listening" : "awake"), true, false, 0, this.progress, null, null, 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -2433, 8191) : it;
            }
        }
        DaniUiSnapshot prev = (DaniUiSnapshot) value;
        Checks.checkNotNullParameter("prev", prev);
        Iterable<PendingMediaUpload> uploads = prev.pendingUploads;
        boolean changed = false;
        // The list is rebuilt in the same order and only entries whose localId matches are
        // replaced, every such entry if ids repeat.
        ArrayList<PendingMediaUpload> updated = new ArrayList<>(ListUtils.collectionSizeOrDefault(uploads));
        Iterator<PendingMediaUpload> iterator = uploads.iterator();
        while (iterator.hasNext()) {
            PendingMediaUpload item = iterator.next();
            PendingMediaUpload m = item;
            if (Checks.areEqual(m.localId, (String) this.payload)) {
                // Progress never goes backwards: a stored value of 80 with a report of 60 stays
                // 80.
                int nextProgress = Math.max(m.progressPct, this.progress);
                // A failed upload keeps its status; otherwise it switches to processing near completion.
                String nextStatus = Checks.areEqual(m.status, "failed") ? m.status : (nextProgress >= 96) ? "processing" : ("uploading");
                // From 90 "uploading", a report of 97 gives 97 "processing" and a copy. A report
                // of 50 keeps 90 "uploading", so no copy is made.
                if (nextProgress != m.progressPct || !nextStatus.equals(m.status)) {
                    m = PendingMediaUpload.copy(m, null, 0L, nextProgress, nextStatus, null, null, 33553663);
                    changed = true;
                }
                item = m;
            }
            updated.add(item);
        }
        List<PendingMediaUpload> next = updated;
        // Only a real change produces a new snapshot with the rebuilt upload list.
        return changed ? DaniUiSnapshot.copy(prev, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, true, null, null, null, null, false, 0, null, 0, null, null, next, null, -1, 6142) : prev;
    }
}
