/*
 * Reduces a previous DaniUiSnapshot into a new one by combining it with the values captured in the
 * constructor. invoke first merges the message list held in $stateHolder with the snapshot's
 * messages. It borrows reply fields for user messages and appends recent snapshot user messages
 * that are not yet present, then writes the reply-merged list into $state when that list changed.
 * It then drops pending uploads that those messages already represent and derives the running,
 * task and cancel flags from the $flags keys and the captured values. Finally it rebuilds the
 * conversation list, unread count, running conversation ids and title through AppState, and
 * returns everything from one DaniUiSnapshot.copy call.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import collections.EmptyItems;
import collections.ListUtils;
import collections.ListUtils3;
import collections.SetHelper;
import functions.UnaryFunction;
import math.MathUtils;
import runtime.Checks;
import runtime.CompositionState;
import runtime.LambdaBase;
import text.StringChecks;

/**
 * State reduction: captured overrides win, otherwise the previous [DaniUiSnapshot] fields are kept.
 */
public final class ChatListState extends LambdaBase implements UnaryFunction {
    /**
     * Its value is read as the incoming list of ChatMessage; when it is null, the snapshot's
     * messages pass through unchanged and nothing is written to $state.
     */
    public final CompositionState $stateHolder;
    /**
     * Receives the reply-merged list only when it differs from $stateHolder's value; the snapshot
     * messages appended afterwards are not part of what is written here.
     */
    public final CompositionState $state;
    /**
     * Only its keys are consulted: having dani_task, ag_running, ag_task, can_cancel or
     * pinned_cids decides whether the captured value or the snapshot's value is used.
     */
    public final JSONObject $flags;
    public final String $daniText;
    public final boolean $isActive;
    public final String $status;
    public final boolean $agRunning;
    public final String $agText;
    public final ArrayList $tools;
    public final boolean $canCancel;
    /**
     * Used as the current conversation id; an empty value matches every conversation, and the
     * value "new" selects special handling for running ids and the title.
     */
    public final String $query;
    public final JSONObject $extras;
    /**
     * When null, the running conversation ids are derived from the snapshot and $query instead.
     */
    public final LinkedHashSet $cids;
    public final String $sessionId;
    public final boolean $sessionFlag;
    public final int $pageSize;
    public final int $limit;
    public final boolean $useTime;
    public final long $startTime;
    public final boolean $isLoading;
    public final boolean $isError;
    public final String $phase;
    public final String $stateText;
    public final int $maxItems;
    public final boolean $hasTitle;
    public final String $title;
    public final String $appName;
    public final boolean $hasAppName;
    public final boolean $defaultAppFlag;
    public final Set $pinnedIds;
    public final boolean $hasIndex;
    public final int $indexValue;
    public final boolean $hasCount;
    public final int $countValue;
    public final String $fallbackTitle;
    public final String $fallbackSubtitle;
    public final boolean $isNew;
    public final boolean $isDone;
    public final boolean $isPinned;
    public final String $fallbackIds;
    public final String $fallbackText;
    /**
     * Declared as Object but given the constructor's List argument and cast back to List when
     * passed to DaniUiSnapshot.copy.
     */
    public final Object $payload;
    public final boolean $hasPayload;
    public final double $anchorX;

    public ChatListState(CompositionState compositionState, CompositionState compositionState2, JSONObject jSONObject, String str, boolean z, String str2, boolean z2, String str3, ArrayList arrayList, boolean z3, String str4, JSONObject jSONObject2, LinkedHashSet linkedHashSet, String str5, boolean z4, int i, int i2, boolean z5, long j, boolean z6, boolean z7, String str6, String str7, int i3, boolean z8, String str8, String str9, boolean z9, boolean z10, Set set, boolean z11, int i4, boolean z12, int i5, String str10, String str11, boolean z13, boolean z14, boolean z15, String str12, String str13, List list, boolean z16, double d) {
        this.$stateHolder = compositionState;
        this.$state = compositionState2;
        this.$flags = jSONObject;
        this.$daniText = str;
        this.$isActive = z;
        this.$status = str2;
        this.$agRunning = z2;
        this.$agText = str3;
        this.$tools = arrayList;
        this.$canCancel = z3;
        this.$query = str4;
        this.$extras = jSONObject2;
        this.$cids = linkedHashSet;
        this.$sessionId = str5;
        this.$sessionFlag = z4;
        this.$pageSize = i;
        this.$limit = i2;
        this.$useTime = z5;
        this.$startTime = j;
        this.$isLoading = z6;
        this.$isError = z7;
        this.$phase = str6;
        this.$stateText = str7;
        this.$maxItems = i3;
        this.$hasTitle = z8;
        this.$title = str8;
        this.$appName = str9;
        this.$hasAppName = z9;
        this.$defaultAppFlag = z10;
        this.$pinnedIds = set;
        this.$hasIndex = z11;
        this.$indexValue = i4;
        this.$hasCount = z12;
        this.$countValue = i5;
        this.$fallbackTitle = str10;
        this.$fallbackSubtitle = str11;
        this.$isNew = z13;
        this.$isDone = z14;
        this.$isPinned = z15;
        this.$fallbackIds = str12;
        this.$fallbackText = str13;
        this.$payload = list;
        this.$hasPayload = z16;
        this.$anchorX = d;
    }

    @Override
    public final Object invoke(Object obj) {
        DaniUiSnapshot daniUiSnapshot = (DaniUiSnapshot) obj;
        List list2;
        Object obj2 = this.$stateHolder.value;
        if (obj2 != null) {
            Iterable iterable = (Iterable) obj2;
            String str = this.$query;
            ArrayList arrayList = new ArrayList(ListUtils3.sizeHint(iterable));
            for (ChatMessage chatMessage : (Iterable<ChatMessage>) iterable) {
                // Only user messages with no reply text of their own look for a counterpart; all
                // others are added unchanged.
                if (chatMessage.replyToText.length() <= 0 && StringChecks.equalsIgnoreCase(chatMessage.role, "user")) {
                    // Borrow the reply fields from a matching message of the previous snapshot.
                    Iterator it = daniUiSnapshot.messages.iterator();
                    Object obj3;
                    ChatMessage chatMessage2;
                    // A previous message matches when its conversation fits (empty query or empty
                    // cid also fit), it has reply text, its role is user, and it has the same
                    // messageId or the same text with timestamps under 12 apart. For example,
                    // incoming id 40 "hi" at 100.0 matches previous id 0 "hi" at 108.5, since 8.5
                    // < 12.
                    do {
                        if (!it.hasNext()) {
                            obj3 = null;
                            break;
                        }
                        obj3 = it.next();
                        chatMessage2 = (ChatMessage) obj3;
                    } while (str.length() != 0 && chatMessage2.cid.length() != 0 && !Checks.areEqual(chatMessage2.cid, str)
                            || chatMessage2.replyToText.length() <= 0
                            || !StringChecks.equalsIgnoreCase(chatMessage2.role, "user")
                            || chatMessage2.messageId != chatMessage.messageId && (!Checks.areEqual(chatMessage2.text, chatMessage.text) || !(Math.abs(chatMessage2.timestamp - chatMessage.timestamp) < 12.0)));
                    // The first match in snapshot order wins; obj3 stays null when the iterator
                    // runs out.
                    ChatMessage chatMessage3 = (ChatMessage) obj3;
                    if (chatMessage3 != null) {
                        // The copy keeps the incoming message and takes only the four reply fields
                        // from the match.
                        chatMessage = ChatMessage.copy(chatMessage, null, null, null, false, chatMessage3.replyToId, chatMessage3.replyToSender, chatMessage3.replyToText, chatMessage3.replyToIsIde, 524287);
                    }
                }
                arrayList.add(chatMessage);
            }
            Integer numValueOf;
            Iterator it2 = arrayList.iterator();
            if (!it2.hasNext()) {
                numValueOf = null;
            } else {
                numValueOf = ((ChatMessage) it2.next()).messageId;
                while (it2.hasNext()) {
                    Integer numValueOf2 = ((ChatMessage) it2.next()).messageId;
                    if (numValueOf.compareTo(numValueOf2) < 0) {
                        numValueOf = numValueOf2;
                    }
                }
            }
            int iIntValue = numValueOf != null ? numValueOf.intValue() : 0;
            Iterable iterable2 = daniUiSnapshot.messages;
            String str2 = this.$query;
            double d = this.$anchorX;
            ArrayList arrayList2 = new ArrayList();
            candidates:
            for (Object obj4 : iterable2) {
                ChatMessage chatMessage4 = (ChatMessage) obj4;
                // A snapshot message is a candidate only when it fits the conversation, has an id
                // above every merged id, has the user role and lies under 6 away from $anchorX.
                // For example, with max id 57 and anchor 200.0, id 58 at 203.0 qualifies but id 57
                // does not.
                if ((str2.length() == 0 || chatMessage4.cid.length() == 0 || Checks.areEqual(chatMessage4.cid, str2)) && chatMessage4.messageId > iIntValue && StringChecks.equalsIgnoreCase(chatMessage4.role, "user") && Math.abs(d - chatMessage4.timestamp) < 6.0) {
                    if (!arrayList.isEmpty()) {
                        for (ChatMessage chatMessage5 : (ArrayList<ChatMessage>) arrayList) {
                            // A candidate is a duplicate when a merged message has the same
                            // non-empty videoId, or the same imageId when the candidate has no
                            // video.
                            if (chatMessage4.videoId.length() > 0 && Checks.areEqual(chatMessage5.videoId, chatMessage4.videoId)
                                    || chatMessage4.imageId.length() > 0 && chatMessage4.videoId.length() == 0 && Checks.areEqual(chatMessage5.imageId, chatMessage4.imageId)) {
                                continue candidates;
                            }
                            // A text-only candidate is a duplicate when a merged user message has
                            // the same text within 12 of its timestamp.
                            if (chatMessage4.videoId.length() == 0 && chatMessage4.imageId.length() == 0 && StringChecks.equalsIgnoreCase(chatMessage5.role, "user") && Checks.areEqual(chatMessage5.text, chatMessage4.text)
                                    && Math.abs(chatMessage5.timestamp - chatMessage4.timestamp) < 12.0) {
                                continue candidates;
                            }
                        }
                    }
                    arrayList2.add(obj4);
                }
            }
            // Without candidates, the merged list itself becomes the result, avoiding a copy.
            if (arrayList2.isEmpty()) {
                list2 = arrayList;
            } else {
                // Merged messages come first and the appended candidates keep their snapshot
                // order.
                ArrayList arrayList4 = new ArrayList(arrayList.size() + arrayList2.size());
                list2 = arrayList4;
                arrayList4.addAll(arrayList);
                arrayList4.addAll(arrayList2);
            }
            Object obj5 = this.$stateHolder.value;
            // The reference check short-circuits the element-wise equals when both refer to the
            // same list.
            if (arrayList != obj5 && !arrayList.equals(obj5)) {
                this.$state.value = arrayList;
            }
        } else {
            list2 = daniUiSnapshot.messages;
        }
        List list3;
        if (daniUiSnapshot.pendingUploads.isEmpty()) {
            list3 = daniUiSnapshot.pendingUploads;
        } else {
            Iterable iterable3 = daniUiSnapshot.pendingUploads;
            String str3 = this.$query;
            ArrayList arrayList5 = new ArrayList();
            // Drops uploads of the current conversation that already appear as messages.
            uploads:
            for (Object obj6 : iterable3) {
                PendingMediaUpload pendingMediaUpload = (PendingMediaUpload) obj6;
                // Uploads belonging to another conversation skip every check below and are always
                // kept.
                if (str3.length() == 0 || pendingMediaUpload.cid.length() == 0 || Checks.areEqual(pendingMediaUpload.cid, str3)) {
                    // An upload is dropped once a message carries its server message id; ids of
                    // zero or below are not compared.
                    if (pendingMediaUpload.serverMsgId > 0 && (list2 == null || !list2.isEmpty())) {
                        Iterator it4 = list2.iterator();
                        while (it4.hasNext()) {
                            if (((ChatMessage) it4.next()).messageId == pendingMediaUpload.serverMsgId) {
                                continue uploads;
                            }
                        }
                    }
                    // A file upload is dropped when a message's fileId, or the id of any of its
                    // attachments, equals the upload's server file id.
                    if (pendingMediaUpload.serverFileId.length() > 0 && (list2 == null || !list2.isEmpty())) {
                        for (ChatMessage chatMessage7 : (List<ChatMessage>) list2) {
                            if (!Checks.areEqual(chatMessage7.fileId, pendingMediaUpload.serverFileId)) {
                                List list4 = chatMessage7.files;
                                if (list4 != null && list4.isEmpty()) {
                                    continue;
                                }
                                Iterator it6 = list4.iterator();
                                while (it6.hasNext()) {
                                    if (Checks.areEqual(((FileAttachment) it6.next()).id, pendingMediaUpload.serverFileId)) {
                                        continue uploads;
                                    }
                                }
                                continue;
                            }
                            continue uploads;
                        }
                    }
                    if (pendingMediaUpload.serverVideoId.length() > 0 && (list2 == null || !list2.isEmpty())) {
                        Iterator it8 = list2.iterator();
                        while (it8.hasNext()) {
                            if (Checks.areEqual(((ChatMessage) it8.next()).videoId, pendingMediaUpload.serverVideoId)) {
                                continue uploads;
                            }
                        }
                    }
                    // Image ids are compared only for uploads flagged as neither video nor file.
                    if (pendingMediaUpload.serverImageId.length() > 0 && !pendingMediaUpload.isVideo && !pendingMediaUpload.isFile && (list2 == null || !list2.isEmpty())) {
                        Iterator it9 = list2.iterator();
                        while (it9.hasNext()) {
                            if (Checks.areEqual(((ChatMessage) it9.next()).imageId, pendingMediaUpload.serverImageId)) {
                                continue uploads;
                            }
                        }
                    }
                }
                // Reached only when no check above found the upload among the messages.
                arrayList5.add(obj6);
            }
            list3 = arrayList5;
        }
        List list6 = list3;
        String str4 = this.$query;
        boolean z = false;
        // z becomes true when any upload of the current conversation still has status "uploading"
        // or "processing"; it keeps the task text and the busy flag alive.
        if (list3 == null || !list3.isEmpty()) {
            Iterator it10 = list6.iterator();
            while (it10.hasNext()) {
                PendingMediaUpload pendingMediaUpload2 = (PendingMediaUpload) it10.next();
                if ((str4.length() == 0 || pendingMediaUpload2.cid.length() == 0 || Checks.areEqual(pendingMediaUpload2.cid, str4)) && (Checks.areEqual(pendingMediaUpload2.status, "uploading") || Checks.areEqual(pendingMediaUpload2.status, "processing"))) {
                    z = true;
                    break;
                }
            }
        }
        String str5 = this.$daniText;
        // Without a dani_task override, the task text is cleared when the state is active, the
        // status is "idle" and no upload is in progress; otherwise the snapshot's text is kept.
        if (!this.$flags.has("dani_task")) {
            str5 = (this.$isActive && this.$status.equals("idle") && !z) ? "" : daniUiSnapshot.daniTask;
        }
        String str6 = str5;
        List list7 = list2;
        // An ag_running key or an active state makes the captured flag win over the snapshot's.
        boolean z2 = this.$flags.has("ag_running") || this.$isActive ? this.$agRunning : daniUiSnapshot.agRunning;
        String str7 = this.$agText;
        if (!this.$flags.has("ag_task")) {
            str7 = (this.$isActive && !z2) ? "" : daniUiSnapshot.agTask;
        }
        String str8 = str7;
        List list8 = this.$tools;
        // A null tool list is derived: empty when active, not running, task text blank and status
        // not "thinking", otherwise the snapshot's activeTasks.
        if (list8 == null) {
            list8 = (this.$isActive && !z2 && StringChecks.isBlank(str6) && !this.$status.equals("thinking")) ? EmptyItems.INSTANCE : daniUiSnapshot.activeTasks;
        }
        // Each branch gives true only when ag is running, the task text is not blank, or the
        // tool list is not empty; the override branch also requires $canCancel.
        boolean z3 = this.$flags.has("can_cancel") || this.$isActive
                ? this.$canCancel && (z2 || !StringChecks.isBlank(str6) || !list8.isEmpty())
                : z2 || !StringChecks.isBlank(str6) || !list8.isEmpty();
        // Busy also covers an in-progress upload and AppState.pendingSend, even when nothing can
        // be cancelled.
        boolean z4 = z3 || z || AppState.pendingSend;
        AppState appState = AppState.INSTANCE;
        List listB = AppState.buildConversations(daniUiSnapshot.conversations, this.$query, this.$extras, this.$cids, z2, str8);
        // The unread count is computed from the rebuilt conversation list, so it must come after
        // buildConversations.
        int iA = AppState.unreadCount(this.$query, this.$sessionId, this.$sessionFlag, this.$pageSize, this.$extras, listB, daniUiSnapshot.unreadTotal);
        Set linkedHashSet = this.$cids;
        // Example: with running ids {a, b}, query c and ag running, the result is {a, b, c}; with
        // query a and ag not running, the query id is removed, giving {b}.
        if (linkedHashSet == null) {
            if (this.$query.length() <= 0 || Checks.areEqual(this.$query, "new")) {
                linkedHashSet = daniUiSnapshot.runningCids;
            } else if (z2) {
                Set set = daniUiSnapshot.runningCids;
                String str9 = this.$query;
                // Sized for one more element than the snapshot set, since the query id is added
                // after the copy.
                linkedHashSet = new LinkedHashSet(ListUtils.capacityFor(set.size() + 1));
                linkedHashSet.addAll(set);
                linkedHashSet.add(str9);
            } else {
                linkedHashSet = SetHelper.minus(daniUiSnapshot.runningCids, this.$query);
            }
        }
        // Title precedence: AppState.activeTitle, then the snapshot's activeConvTitle, then a
        // fixed string for "new", then the title of the conversation whose id equals the query,
        // else the empty string.
        String str10 = AppState.activeTitle;
        String str11 = this.$query;
        if (str10.length() == 0) {
            str10 = daniUiSnapshot.activeConvTitle;
            if (str10.length() == 0) {
                if (Checks.areEqual(str11, "new")) {
                    str10 = "Cu\u1ed9c tr\u00f2 chuy\u1ec7n m\u1edbi";
                } else {
                    Iterator it11 = listB.iterator();
                    while (true) {
                        if (!it11.hasNext()) {
                            obj = null;
                            break;
                        }
                        obj = it11.next();
                        if (Checks.areEqual(((DaniConversationItem) obj).conversationId, str11)) {
                            break;
                        }
                    }
                    DaniConversationItem daniConversationItem = (DaniConversationItem) obj;
                    String str12 = daniConversationItem != null ? daniConversationItem.title : null;
                    str10 = str12 == null ? "" : str12;
                }
            }
        }
        int iClamp = this.$limit;
        // A non-positive $limit is replaced by whole elapsed seconds when $useTime is set. For
        // example, 4500 ms gives 4500 / 1000 = 4, which is passed to MathUtils.clamp with bounds 1
        // and 12; otherwise it becomes 0.
        if (iClamp <= 0) {
            iClamp = this.$useTime ? MathUtils.clamp((int) ((AppState.nowMillis - this.$startTime) / 1000L), 1, 12) : 0;
        }
        // The captured state text is suppressed while loading, on error, and in the phases
        // "speaking", "awake" and "idle".
        String str13 = (this.$isLoading || this.$isError || this.$phase.equals("speaking") || this.$phase.equals("awake") || this.$phase.equals("idle")) ? "" : this.$stateText;
        int i = this.$maxItems;
        // A non-positive $maxItems falls back to the snapshot's speechSeq.
        if (i <= 0) {
            i = daniUiSnapshot.speechSeq;
        }
        String str14 = this.$title;
        // The snapshot's title is used when $hasTitle is unset or $title is empty.
        if (!this.$hasTitle || str14.length() == 0) {
            str14 = daniUiSnapshot.speechText;
        }
        String str15 = this.$appName;
        // A blank captured name falls back to the snapshot's agentName, and a blank agentName
        // falls back to a fixed default.
        if (StringChecks.isBlank(str15)) {
            String str16 = daniUiSnapshot.agentName;
            if (StringChecks.isBlank(str16)) {
                str16 = "Antigravity";
            }
            str15 = str16;
        }
        boolean z5 = this.$hasAppName ? this.$defaultAppFlag : daniUiSnapshot.ideConnected;
        String str17 = this.$query;
        // An empty query means the snapshot's activeCid stays the active conversation.
        if (str17.length() == 0) {
            str17 = daniUiSnapshot.activeCid;
        }
        String str18 = str17;
        List listB2 = listB;
        // Pins are reapplied when the captured set is non-empty or the pinned_cids key is present,
        // so an explicit empty set with that key unpins every conversation.
        if (!this.$pinnedIds.isEmpty() || this.$flags.has("pinned_cids")) {
            Set set2 = this.$pinnedIds;
            ArrayList arrayList7 = new ArrayList(ListUtils3.sizeHint(listB));
            Iterator it12 = listB.iterator();
            while (it12.hasNext()) {
                DaniConversationItem daniConversationItem2 = (DaniConversationItem) it12.next();
                arrayList7.add(DaniConversationItem.copy(daniConversationItem2, false, null, 0, set2.contains(daniConversationItem2.conversationId), false, 3071));
            }
            listB2 = arrayList7;
        }
        // The captured index is used only when it is flagged and non-negative; otherwise the
        // snapshot's sessionsSeq is kept.
        int i2 = (!this.$hasIndex || this.$indexValue < 0) ? daniUiSnapshot.sessionsSeq : this.$indexValue;
        boolean z6 = this.$hasCount;
        String str19 = this.$phase;
        boolean z8 = this.$useTime;
        boolean z9 = this.$isError;
        int i3 = this.$countValue;
        String str20 = this.$fallbackTitle;
        // Arguments are positional and must line up with DaniUiSnapshot.copy's parameters; the two
        // trailing int values are passed as they stand and are not derived here.
        return DaniUiSnapshot.copy(daniUiSnapshot, false, false, z6, false, false, true, true, str19, z8, z9, i3, iClamp, str20, str13, 0.0F, i, str14, null, str6, str8, z2, str15, z5, this.$fallbackSubtitle, "Dani", this.$isNew, this.$isDone, this.$isPinned, this.$fallbackIds, this.$fallbackText, z4, str18, str10, listB2, (List) this.$payload, this.$hasPayload, iA, linkedHashSet, i2, null, list8, list6, list7, 933915, 512);
    }
}
