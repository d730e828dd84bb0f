/*
 * One class serves as several callbacks, chosen by kind. Kinds 2 to 4 are state reducers: each
 * takes the previous snapshot and returns a changed copy, except that kind 4 returns the same
 * instance when nothing matched. Kinds 1, 5, 6 and the default perform side effects and return
 * Unit. The constructors set first and second once. Because each branch casts them without
 * checking, the caller must pair each kind with objects of the matching types.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.media3.common.SharedHelpers;
import collections.EmptyList;
import collections.ListUtils;
import collections.SetUtils;

import com.cysarel.standalone.AssistActivity;
import com.cysarel.standalone.DaniVoiceService;
import com.cysarel.standalone.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import runtime.BooleanRef;
import runtime.Checks;
import text.StringChecks;

import runtime.LambdaBase;

// Shared callback; `kind` selects the work: 1 sends a spoken turn, 2-4 update the chat state,
// 5 forwards a toggle change, 6 fades the inline composer bar, any other kind shows a bitmap in a dialog.
public final class ChatStateUpdater extends LambdaBase implements Function1, ToggleCallback {
    /**
     * Selects the branch in invoke and never changes after construction.
     */
    public final int kind;
    /**
     * Its type depends on kind: MainActivity for 6, ToggleSwitchView for 5, a String for 4, an
     * ActiveTaskItem for 3, a Set of conversation ids for 2, an AssistActivity for 1 and an
     * ImageView otherwise.
     */
    public final Object second;
    /**
     * Its type depends on kind: BlurEdgeLayout for 6, the toggle callback for 5, an upload or
     * conversation id String for 4 and 3, a List for 2, a BooleanRef for 1 and a Dialog otherwise.
     */
    public final Object first;
    /**
     * This is the kind 6 constructor; the activity goes into second and the layout into first.
     */
    public ChatStateUpdater(MainActivity activity, BlurEdgeLayout blur) {
        this.kind = 6;
        this.second = activity;
        this.first = blur;
    }
    /**
     * This is the general constructor; the caller supplies kind together with objects whose types
     * match that branch.
     */
    public ChatStateUpdater(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }
    /**
     * Kind 5: the callback is stored as first; it is the two-argument toggle callback.
     */
    public ChatStateUpdater(v.p_2 callback, ToggleSwitchView toggle) {
        this.kind = 5;
        this.first = callback;
        this.second = toggle;
    }
    @Override
    public Object invoke(Object input) {
        switch (kind) {
            case 6: {
                float f = ((Number) input).floatValue();
                MainActivity activity = (MainActivity) second;
                if (activity.inlineComposerBar != null) {
                    float alpha = SharedHelpers.clampedProgress(f, 0.2f, 0.8f, 0f, 1f);
                    View bar = activity.inlineComposerBar;
                    if (bar == null) {
                        Checks.throwUninitializedPropertyAccessException("inlineComposerBar");
                        throw null;
                    }
                    bar.setAlpha(alpha);
                    View bar2 = activity.inlineComposerBar;
                    if (bar2 == null) {
                        Checks.throwUninitializedPropertyAccessException("inlineComposerBar");
                        throw null;
                    }
                    // Here 0 is View.VISIBLE and 8 is View.GONE. The bar stays laid out once f
                    // passes 0.02 or while the composer is open, even if its alpha is still low.
                    bar2.setVisibility(f > 0.02f || activity.composerOpen ? 0 : 8);
                }
                ((BlurEdgeLayout) first).invalidate();
                return Unit.INSTANCE;
            }
            case 5: {
                Boolean checked = (Boolean) input;
                // A null input throws NullPointerException here, before the callback runs.
                checked.getClass();
                ((v.p_2) first).b((ToggleSwitchView) second, checked);
                return Unit.INSTANCE;
            }
            // Marks the upload whose localId equals first as failed, copying it with the "failed"
            // status value and second, then recomputes the busy flags. For example, with uploads a
            // and b both uploading and first equal to b, the result keeps a uploading, so an
            // active upload remains.
            case 4: {
                DaniUiSnapshot chatState = (DaniUiSnapshot) input;
                Checks.checkNotNullParameter("prev", chatState);
                Iterable newJavaClient = chatState.pendingUploads;
                String requestId = (String) first;
                String url = (String) second;
                // Sized like the source list, it keeps every upload in its original order, changed
                // or not.
                ArrayList downloadHttp = new ArrayList(ListUtils.collectionSizeOrDefault(newJavaClient));
                boolean matched = false;
                for (PendingMediaUpload pending : (Iterable<PendingMediaUpload>) newJavaClient) {
                    if (Checks.areEqual(pending.localId, requestId)) {
                        pending = PendingMediaUpload.copy(pending, null, 0L, 0, "failed", null, url, 33551871);
                        matched = true;
                    }
                    downloadHttp.add(pending);
                }
                // When no upload has that id, the snapshot is returned unchanged.
                if (!matched) {
                    return chatState;
                }
                boolean hasActiveUpload;
                hasActiveUpload = false;
                // This finds the first upload still uploading or processing; the upload just
                // marked failed no longer counts.
                if (!downloadHttp.isEmpty()) {
                    Iterator it = downloadHttp.iterator();
                    for (;;) {
                        if (it.hasNext()) {
                            PendingMediaUpload item = (PendingMediaUpload) it.next();
                            if (!Checks.areEqual(item.status, "uploading")) {
                                if (!Checks.areEqual(item.status, "processing")) {
                                    continue;
                                }
                            }
                            hasActiveUpload = true;
                        }
                        break;
                    }
                }
                // busy also holds while a send is pending or agRunning is set, and it goes into
                // the copy below.
                boolean busy = hasActiveUpload || AppState.pendingSend || chatState.agRunning;
                // The state is replaced, with "awake" or "idle" as AppState.isAwake decides, only
                // when nothing is busy and the state is still "thinking".
                boolean isImportResolving = !busy && Checks.areEqual(chatState.state, "thinking");
                // The task text is cleared only when no upload remains active and StringChecks.startsWith holds
                // for it against the upload status text; otherwise it is kept.
                if (!hasActiveUpload && StringChecks.startsWith(chatState.daniTask, "\u0110ang t\u1ea3i", false)) {
                    url = "";
                } else {
                    url = chatState.daniTask;
                }
                return DaniUiSnapshot.copy(chatState, false, false, false, false, false, false, false,
                    isImportResolving ? AppState.isAwake(AppState.INSTANCE) ? "awake" : "idle" : chatState.state,
                    false, false, 0, 0, null, null, 0f,
                    0, null, null, url,
                    null, false, null, false, null, null,
                    false, false, false, null, null, busy,
                    null, null, null, null, false, 0, null, 0, null, null,
                    downloadHttp, null, -1048705, 6142);
            }
            // Removes a finished task: it drops the task whose id equals second's and, when first
            // is non-empty, the matching "ag" tasks. It then rebuilds the status text, the busy
            // flag, the running conversation ids and the conversation items from what remains.
            case 3: {
                DaniUiSnapshot chatState = (DaniUiSnapshot) input;
                Checks.checkNotNullParameter("prev", chatState);
                Iterable requestUrl = chatState.activeTasks;
                ActiveTaskItem body = (ActiveTaskItem) second;
                String requestBody = (String) first;
                ArrayList fullUrl = new ArrayList();
                for (Object next : requestUrl) {
                    ActiveTaskItem filtered = (ActiveTaskItem) next;
                    if (Checks.areEqual(filtered.id, body.id)) {
                        continue;
                    }
                    // Drop "ag" tasks of the given conversation, including those without a conversation id.
                    if (requestBody.length() > 0) {
                        if (Checks.areEqual(filtered.kind, "ag")) {
                            if (Checks.areEqual(filtered.cid, requestBody) || filtered.cid.length() == 0) {
                                continue;
                            }
                        }
                    }
                    fullUrl.add(next);
                }
                // The remaining "ag" tasks, joined by newlines, become the status text, and their
                // presence sets isImportActive.
                ArrayList downloadPart = new ArrayList<>();
                for (Object next : fullUrl) {
                    if (Checks.areEqual(((ActiveTaskItem) next).kind, "ag")) {
                        downloadPart.add(next);
                    }
                }
                boolean downloadPartEmpty = downloadPart.isEmpty();
                String downloadStatus;
                boolean isImportActive;
                if (downloadPartEmpty) {
                    downloadStatus = "";
                    isImportActive = false;
                } else {
                    downloadStatus = ListUtils.joinToString(downloadPart, "\n", null, null, StateCallback.itemText, 30);
                    isImportActive = true;
                }
                // When AppState.activeCid is empty, the snapshot's activeConvTitle is used as the
                // active id.
                String activeId = AppState.activeCid;
                if (activeId.length() == 0) {
                    activeId = chatState.activeConvTitle;
                }
                List reportedChunk = chatState.pendingUploads;
                boolean activeSplit = false;
                // Looks for an uploading or processing upload. When an active id is known, uploads
                // with a different non-empty cid are skipped, while uploads with an empty cid
                // always count. For example, with active id c1, an upload for c2 is skipped, while
                // one with an empty cid that is processing sets activeSplit.
                if (!reportedChunk.isEmpty()) {
                    Iterator it = reportedChunk.iterator();
                    do {
                        if (!it.hasNext()) {
                            break;
                        }
                        PendingMediaUpload pending = (PendingMediaUpload) it.next();
                        if (activeId.length() != 0) {
                            if (pending.cid.length() != 0) {
                                if (!Checks.areEqual(pending.cid, activeId)) {
                                    continue;
                                }
                            }
                        }
                        if (Checks.areEqual(pending.status, "uploading")) {
                            activeSplit = true;
                            break;
                        }
                        if (Checks.areEqual(pending.status, "processing")) {
                            activeSplit = true;
                            break;
                        }
                    } while (true);
                }
                // This holds while an "ag" task remains, StringChecks.isBlank does not hold for the task text,
                // a matching upload is active, or a send is pending.
                boolean isImportResolving = isImportActive || !StringChecks.isBlank(chatState.daniTask) || activeSplit || AppState.pendingSend;
                // Only when no "ag" task is left and first is non-empty is that id removed from
                // runningCids; otherwise the same set is passed on.
                Set progress = downloadPartEmpty
                    && requestBody.length() > 0
                    ? SetUtils.minus(chatState.runningCids, requestBody)
                    : chatState.runningCids;
                List carats;
                // Under the same condition, the conversation whose id equals first is copied with
                // false, "" and 0 arguments, and the other conversations pass unchanged.
                if (downloadPartEmpty && requestBody.length() > 0) {
                    Iterable status = chatState.conversations;
                    String text = requestBody;
                    ArrayList conversations2 = new ArrayList(ListUtils.collectionSizeOrDefault(status));
                    for (DaniConversationItem ct : (Iterable<DaniConversationItem>) status) {
                        if (Checks.areEqual(ct.conversationId, text)) {
                            ct = DaniConversationItem.copy(ct, false, "", 0, false, false, 3903);
                        }
                        conversations2.add(ct);
                    }
                    carats = conversations2;
                } else {
                    carats = chatState.conversations;
                }
                return DaniUiSnapshot.copy(chatState, false, false, false, false, false, false, false,
                    null, false, false, 0, 0, null,
                    null, 0f, 0, null, null,
                    null, downloadStatus, isImportActive,
                    null, false, null, null, false,
                    false, false, null, null, isImportResolving,
                    null, null, carats, null, false,
                    0, progress, 0, null, fullUrl,
                    null, null, -6291457, 7030);
            }
            // Every conversation item is copied with a flag telling whether its id is in the set
            // second, and first is passed into the snapshot copy as a list.
            case 2: {
                DaniUiSnapshot chatState = (DaniUiSnapshot) input;
                Checks.checkNotNullParameter("prev", chatState);
                Iterable references = chatState.conversations;
                ArrayList conversations2 = new ArrayList(ListUtils.collectionSizeOrDefault(references));
                for (DaniConversationItem ct : (Iterable<DaniConversationItem>) references) {
                    String cid = ct.conversationId;
                    ct = DaniConversationItem.copy(ct, false,
                        null, 0, ((Set) second).contains(cid), false, 3071);
                    conversations2.add(ct);
                }
                return DaniUiSnapshot.copy(chatState, false, false, false, false, false, false, false,
                    null, false, false, 0, 0, null,
                    null, 0f, 0, null, null,
                    null, null, false, null,
                    false, null, null, false,
                    false, false, null, null, false,
                    null, null, conversations2, (List) first, false,
                    0, null, 0, null, null,
                    null, null, -1, 8167);
            }
            // Handles the text of a spoken turn: it sets the BooleanRef and the activity's
            // sawActiveTurn, then sends either the captured audio with the text or the text alone.
            case 1: {
                String context = (String) input;
                Checks.checkNotNullParameter("text", context);
                ((BooleanRef) first).value = true;
                AssistActivity caretLines = (AssistActivity) second;
                caretLines.sawActiveTurn = true;
                // A null result from takeAudio means no audio was captured, so only the text goes
                // out through VoiceControl.sendText.
                byte[] caretInfo = AppState.takeAudio();
                if (caretInfo != null) {
                    // The attach state is reset before the length check, so an empty recording
                    // clears it yet sends nothing.
                    AppState.resetAttachState();
                    AssistActivity sse = caretLines;
                    DaniVoiceService.Companion.getClass();
                    Checks.checkNotNullParameter("ctx", sse);
                    Context badgeVisible = sse.getApplicationContext();
                    Checks.checkNotNullExpressionValue("getApplicationContext(...)", badgeVisible);
                    if (caretInfo.length == 0) {
                        return Unit.INSTANCE;
                    }
                    byte[] bArr = caretInfo;
                    String str = context;
                    // The audio goes as a one-item list, together with the application context
                    // rather than the activity, and an empty list as the last argument.
                    AppState.INSTANCE.sendVoice(badgeVisible, Collections.singletonList(bArr), str, EmptyList.INSTANCE);
                } else {
                    AssistActivity sse = caretLines;
                    String str = context;
                    DaniVoiceService.Companion.getClass();
                    VoiceControl.sendText(sse, str);
                }
                return Unit.INSTANCE;
            }
            // The bitmap is set only while the dialog is still showing; a null or recycled bitmap
            // is ignored, and the ImageView keeps its current image.
            default: {
                Dialog dialog = (Dialog) first;
                Bitmap decodedBoard = (Bitmap) input;
                if (!dialog.isShowing()) {
                    return Unit.INSTANCE;
                }
                if (decodedBoard != null) {
                    if (!decodedBoard.isRecycled()) {
                        ((ImageView) second).setImageBitmap(decodedBoard);
                        return Unit.INSTANCE;
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
