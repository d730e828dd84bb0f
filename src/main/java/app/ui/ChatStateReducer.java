/*
 * Bundles several small state updates behind one class, with the branch chosen by a fixed variant
 * number and a captured target whose cast differs per branch. The one-argument invoke returns an
 * updated snapshot copy: pending uploads dropped by id, active conversation id, title and list
 * filled in, the speaking state entered with a mode, a quoted reply set, or settings loaded from
 * ChatStore. The default branch instead returns whether a captured image has the same timestamp as
 * the target. The two-argument invoke forwards a toggle's checked value to an AssistCallback. The
 * target must match the cast the chosen branch uses, or a ClassCastException follows.
 */
package app.ui;

import com.cysarel.standalone.DaniVoiceService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import functions.FloatListener;
import functions.ResultCallback;
import kotlin.Unit;
import runtime.BitmapHolder;
import runtime.Checks;
import runtime.FunctionBase;

public final class ChatStateReducer extends FunctionBase implements FloatListener, ResultCallback {
    /**
     * Chooses the branch of the one-argument invoke; variant 4 has no case and so runs the default
     * image-timestamp test.
     */
    public final int kind;
    /**
     * Type depends on kind: a BitmapHolder, an iterable list of conversation items, a ModeConfig,
     * a QuotedReply, a DaniVoiceService or a CapturedImage; the two-argument invoke casts it to
     * AssistCallback.
     */
    public final Object target;

    public ChatStateReducer(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The toggle view is only null-checked; the checked value is passed on, so a null Boolean
        // would fail at unboxing.
        ToggleSwitchView touchedView = (ToggleSwitchView) obj;
        Boolean checked = (Boolean) obj2;
        Checks.checkNotNullParameter("<anonymous parameter 0>", touchedView);
        ((AssistCallback) this.target).invoke(Boolean.valueOf(checked.booleanValue()));
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                DaniUiSnapshot prev = (DaniUiSnapshot) obj;
                Checks.checkNotNullParameter("prev", prev);
                // Keeps every pending upload whose localId differs from the held value, so all
                // matching entries are dropped, not only the first. With no match, the result is a
                // new list with the same contents.
                ArrayList arrayList = new ArrayList<>();
                for (Object element : prev.pendingUploads) {
                    if (!Checks.areEqual(((PendingMediaUpload) element).localId, ((BitmapHolder) this.target).value)) {
                        arrayList.add(element);
                    }
                }
                return DaniUiSnapshot.copy$default(prev, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0f, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, arrayList, null, -1, 6143);
            }
            case 1: {
                DaniUiSnapshot prev = (DaniUiSnapshot) obj;
                Checks.checkNotNullParameter("prev", prev);
                String cid = prev.activeCid;
                // An empty id in the snapshot falls back to the global AppState value, which may
                // itself be empty.
                if (cid.length() == 0) {
                    cid = AppState.activeCid;
                }
                String title = prev.activeConvTitle;
                // Title order: snapshot title, then AppState.activeTitle, then a fixed
                // new-conversation label for the id "new", else the title of the first target item
                // whose conversationId matches, else "".
                if (title.length() == 0) {
                    title = AppState.activeTitle;
                    if (title.length() == 0) {
                        if (!Checks.areEqual(cid, "new")) {
                            DaniConversationItem match = null;
                            // Only the first match is used; a title of null on that item is also
                            // turned into "".
                            for (Object element : (Iterable) this.target) {
                                if (Checks.areEqual(((DaniConversationItem) element).conversationId, cid)) {
                                    match = (DaniConversationItem) element;
                                    break;
                                }
                            }
                            title = match != null ? match.title : null;
                            if (title == null) {
                                title = "";
                            }
                        } else {
                            title = "Cuộc trò chuyện mới";
                        }
                    }
                }
                // The captured list replaces the snapshot's conversations only when the snapshot
                // list is empty and the captured one is not; a snapshot with three entries keeps
                // its own list.
                return DaniUiSnapshot.copy$default(prev, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0f, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, cid, title, (!prev.conversations.isEmpty() || ((Collection) this.target).isEmpty()) ? prev.conversations : (List) this.target, null, false, 0, null, 0, null, null, null, null, -1, 8177);
            }
            case 2: {
                DaniUiSnapshot it2 = (DaniUiSnapshot) obj;
                Checks.checkNotNullParameter("it", it2);
                // Sets the status to "speaking", passes true into the next flag position, copies
                // the target's mode and blanks one string position.
                return DaniUiSnapshot.copy$default(it2, false, false, false, false, false, false, false, "speaking", false, true, ((ModeConfig) this.target).mode, 0, null, "", 0.0f, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -9857, 8191);
            }
            case 3: {
                DaniUiSnapshot it3 = (DaniUiSnapshot) obj;
                Checks.checkNotNullParameter("it", it3);
                return DaniUiSnapshot.copy$default(it3, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0f, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, (QuotedReply) this.target, null, null, null, -1, 7679);
            }
            case 5: {
                DaniUiSnapshot it5 = (DaniUiSnapshot) obj;
                Checks.checkNotNullParameter("it", it5);
                ChatStore chatStore = ChatStore.INSTANCE;
                DaniVoiceService service = (DaniVoiceService) this.target;
                // The first position is true, two flags are read from ChatStore for the captured
                // service, and a fixed name string fills another position.
                return DaniUiSnapshot.copy$default(it5, true, ChatStore.isNarrateIdeTasks(service), false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0f, 0, null, null, null, null, false, null, false, null, "Dani", ChatStore.isVoiceNotifyServiceEnabled(service), false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -201326596, 8191);
            }
            default: {
                CapturedImage it = (CapturedImage) obj;
                Checks.checkNotNullParameter("it", it);
                // Returns a Boolean, not a snapshot: two different images with equal timestamps
                // count as a match.
                long timestamp = ((CapturedImage) this.target).timestamp;
                return Boolean.valueOf(it.timestamp == timestamp);
            }
        }
    }
}
