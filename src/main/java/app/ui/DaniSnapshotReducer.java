/*
 * Produces the next DaniUiSnapshot from a previous one, with variant choosing one of two update
 * rules. Each rule also reports files through resultHolder. Variant 0 cancels work for the
 * conversation in cid, or for all conversations when cid is empty. It drops the matching pending
 * uploads, collects their local files, removes the cid from runningCids and resets the matching
 * conversation items. It then returns an idle snapshot with a cancellation subtitle. Any other
 * variant removes the upload whose localId equals cid, stores one of its files, and recomputes
 * canCancel, state and daniTask from the remaining uploads and AppState.
 */
package app.ui;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import collections.EmptyLists;
import collections.EmptySets;
import collections.ListUtils3;
import collections.SetUtils;
import functions.FloatListener;
import runtime.BitmapHolder;
import runtime.Checks;
import runtime.LambdaBase;
import text.StringChecks;

public final class DaniSnapshotReducer extends LambdaBase implements FloatListener {
    /**
     * 0 selects the cancel rule; any other value selects the upload-removal rule.
     */
    public final int variant;
    /**
     * Receives a second result next to the returned snapshot: a list of Files in variant 0,
     * otherwise a single File or null.
     */
    public final BitmapHolder resultHolder;
    /**
     * In variant 0 this is a conversation id, and an empty value means every conversation;
     * otherwise it is compared with each upload's localId.
     */
    public final String cid;

    public DaniSnapshotReducer(BitmapHolder resultHolder, String cid, int variant) {
        super();
        this.variant = variant;
        this.resultHolder = resultHolder;
        this.cid = cid;
    }

    /**
     * Only reads the previous snapshot and its lists; every change lands in new lists passed to
     * DaniUiSnapshot.copy.
     */
    @Override // functions.FloatListener
    public final Object invoke(Object obj) {
        PendingMediaUpload removed;
        switch (this.variant) {
            case 0:
                DaniUiSnapshot snapshot = (DaniUiSnapshot) obj;
                Checks.checkNotNullParameter("prev", snapshot);
                // One pass splits the uploads into those to cancel and those to keep, preserving
                // their order.
                ArrayList cancelledUploads = new ArrayList();
                ArrayList kept = new ArrayList();
                Iterator it = snapshot.pendingUploads.iterator();
                while (true) {
                    boolean hasNext = it.hasNext();
                    String cid = this.cid;
                    if (hasNext) {
                        Object next = it.next();
                        PendingMediaUpload upload = (PendingMediaUpload) next;
                        // An upload is cancelled when the target cid is empty, when the upload has
                        // no cid, or when the cids match. For example, target "c1" with uploads
                        // "c1", "", "c2" cancels the first two and keeps "c2".
                        if (cid.length() == 0 || upload.cid.length() == 0 || Checks.areEqual(upload.cid, cid)) {
                            cancelledUploads.add(next);
                        } else {
                            kept.add(next);
                        }
                    } else {
                        // Takes the video file, then the local file, of each cancelled upload and
                        // skips nulls, so each upload adds zero to two files.
                        ArrayList files = new ArrayList();
                        Iterator uploads = cancelledUploads.iterator();
                        while (uploads.hasNext()) {
                            PendingMediaUpload upload = (PendingMediaUpload) uploads.next();
                            File[] pair = {upload.localVideoFile, upload.localFile};
                            ArrayList present = new ArrayList();
                            for (int i = 0; i < 2; i++) {
                                File file = pair[i];
                                if (file != null) {
                                    present.add(file);
                                }
                            }
                            files.addAll(present);
                        }
                        // Written before the snapshot is built, replacing whatever the holder
                        // held.
                        this.resultHolder.value = files;
                        // With an empty cid every running conversation counts as cancelled, so the
                        // set becomes empty; otherwise only cid is removed.
                        Set running = EmptySets.EMPTY;
                        if (cid.length() > 0) {
                            running = SetUtils.minus(snapshot.runningCids, cid);
                        }
                        ArrayList updated = new ArrayList(ListUtils3.sizeHint(snapshot.conversations));
                        Iterator conversations = snapshot.conversations.iterator();
                        while (conversations.hasNext()) {
                            DaniConversationItem item = (DaniConversationItem) conversations.next();
                            // Matching items are replaced through DaniConversationItem.copy with
                            // fixed arguments; the others stay unchanged in their original
                            // positions.
                            if (cid.length() == 0 || Checks.areEqual(item.conversationId, cid)) {
                                item = DaniConversationItem.copy(item, false, "", 0, false, false, 3903);
                            }
                            updated.add(item);
                        }
                        List entries = Localizer.languages;
                        Context context = Localizer.appContext;
                        // Uses the English text when Localizer has no context. The low mask
                        // replaces state, isAwake, isSpeaking, speakingTtsId, countdownSec,
                        // subtitle, liveTranscript, voiceLevel, daniTask, agTask and agRunning.
                        // The high mask replaces canCancel, conversations, runningCids,
                        // activeTasks and pendingUploads. Every other field keeps its previous
                        // value.
                        return DaniUiSnapshot.copy(snapshot, false, false, false, false, false, false, false, "idle", false, false, 0, 0, context == null ? "\ud83d\uded1 Task cancelled" : Localizer.localize(context, "\ud83d\uded1 Đã hủy tác vụ", "\ud83d\uded1 Task cancelled"), "", 0.0f, 0, null, null, "", "", false, null, false, null, null, false, false, false, null, null, false, null, null, updated, null, false, 0, running, 0, null, EmptyLists.EMPTY, kept, null, -7372673, 4982);
                    }
                }
            // Removes uploads by localId rather than by conversation id.
            default:
                DaniUiSnapshot previous = (DaniUiSnapshot) obj;
                Checks.checkNotNullParameter("prev", previous);
                // Finds the first upload whose localId equals cid; removed stays null when none
                // matches.
                Iterator uploadIt = previous.pendingUploads.iterator();
                while (true) {
                    if (!uploadIt.hasNext()) {
                        removed = null;
                        break;
                    }
                    Object candidate = uploadIt.next();
                    if (Checks.areEqual(((PendingMediaUpload) candidate).localId, this.cid)) {
                        removed = (PendingMediaUpload) candidate;
                        break;
                    }
                }
                BitmapHolder holder = this.resultHolder;
                // Prefers the video file, falls back to the plain local file, and stores null when
                // no upload matched.
                if ((removed != null ? removed.localVideoFile : null) != null) {
                    holder.value = removed != null ? removed.localVideoFile : null;
                } else {
                    holder.value = removed != null ? removed.localFile : null;
                }
                // Drops every upload with that localId, not only the first one found.
                Iterator remainingIt = previous.pendingUploads.iterator();
                ArrayList remaining = new ArrayList();
                while (remainingIt.hasNext()) {
                    Object item = remainingIt.next();
                    if (!Checks.areEqual(((PendingMediaUpload) item).localId, this.cid)) {
                        remaining.add(item);
                    }
                }
                // Scope for the active-upload check: AppState's active cid, or the snapshot's own
                // when AppState's is empty.
                String activeCid = AppState.activeCid;
                if (activeCid.length() == 0) {
                    activeCid = previous.activeCid;
                }
                boolean uploadActive = false;
                Iterator remainingUploads = remaining.iterator();
                while (remainingUploads.hasNext()) {
                    PendingMediaUpload upload = (PendingMediaUpload) remainingUploads.next();
                    // Same scope rule as the cancel branch: an empty scope, or an upload without a
                    // cid, counts as in scope.
                    if (activeCid.length() == 0 || upload.cid.length() == 0 || Checks.areEqual(upload.cid, activeCid)) {
                        if (Checks.areEqual(upload.status, "uploading") || Checks.areEqual(upload.status, "processing")) {
                            uploadActive = true;
                            break;
                        }
                    }
                }
                boolean canCancel;
                // canCancel stays true while an in-scope upload is uploading or processing, a send
                // is pending, or agRunning is set.
                if ((!uploadActive) && !AppState.pendingSend && !previous.agRunning) {
                    canCancel = false;
                } else {
                    canCancel = true;
                }
                String daniTask = previous.daniTask;
                // A task line starting with "Đang tải" is cleared once no in-scope upload is
                // active; any other task text is kept.
                if (!uploadActive && StringChecks.startsWith(daniTask, "Đang tải", false)) {
                    daniTask = "";
                }
                // Only a "thinking" state with nothing left to cancel changes, to "awake" or
                // "idle" according to AppState.isAwake. For example, "thinking" with no active
                // upload, no pending send and agRunning false gives canCancel false and a new
                // state. The masks replace just state, daniTask, canCancel and pendingUploads.
                return DaniUiSnapshot.copy(previous, false, false, false, false, false, false, false, (canCancel || !Checks.areEqual(previous.state, "thinking")) ? previous.state : AppState.isAwake(AppState.currentState) ? "awake" : "idle", false, false, 0, 0, null, null, 0.0f, 0, null, null, daniTask, null, false, null, false, null, null, false, false, false, null, null, canCancel, null, null, null, null, false, 0, null, 0, null, null, remaining, null, -1048705, 6142);
        }
    }
}
