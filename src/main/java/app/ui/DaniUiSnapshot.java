/*
 * Immutable value holding the whole UI state: service flags, speech and transcript data, task
 * text, conversations, pending uploads and messages. Updates never mutate an instance. Instead,
 * copy builds a new one where each field comes either from an argument or, when its mask bit is
 * set, from the existing snapshot. State-update functions such as DaniSnapshotReducer return
 * snapshots built this way. equals, hashCode and toString all cover every field in the same order,
 * so two snapshots built from the same values compare equal and hash alike.
 */
package app.ui;

import androidx.media3.common.SharedHelpers;

import java.util.List;
import java.util.Set;

import runtime.Checks;

public final class DaniUiSnapshot {
    /**
     * Read by DaniSnapshotReducer as one of the reasons cancelling is still possible.
     */
    public final boolean agRunning;
    public final String agTask;
    public final String activeCid;
    public final String activeConvTitle;
    public final List activeTasks;
    public final boolean autoRoutePinned;
    public final boolean autoSpeakEnabled;
    public final boolean batteryPaused;
    public final String chatTargetMode;
    public final int countdownSec;
    public final List pinnedCids;
    /**
     * Free task text; the reducer clears it when it starts with the uploading prefix and no upload
     * is active.
     */
    public final String daniTask;
    public final String agentName;
    public final String appLang;
    /**
     * Recomputed by the reducer as true while an in-scope upload is uploading or processing, a
     * send is pending, or agRunning is set.
     */
    public final boolean canCancel;
    public final String latestApkVersion;
    /**
     * Holds DaniConversationItem entries; cancelling copies the ones whose conversationId matches.
     */
    public final List conversations;
    public final List messages;
    public final boolean ideConnected;
    public final boolean isAwake;
    public final boolean isSpeaking;
    public final int sessionsSeq;
    public final String liveTranscript;
    public final boolean narrateIdeTasks;
    public final boolean passiveHotwordEnabled;
    /**
     * copy has no arguments for this field or otaProgressPct, so it always carries them over; only
     * the constructor can change them.
     */
    public final boolean otaDownloading;
    public final int otaProgressPct;
    /**
     * Holds PendingMediaUpload entries, which the reducer matches by cid when cancelling and by
     * localId when removing one.
     */
    public final List pendingUploads;
    public final boolean pcOnline;
    public final boolean playOnPc;
    /**
     * Conversation ids with running work; cancelling a cid removes it, and cancelling with an
     * empty cid empties the set.
     */
    public final Set runningCids;
    public final int unreadTotal;
    public final boolean screenHibernating;
    public final String speakerId;
    public final int speakingTtsId;
    public final String speechText;
    public final int speechSeq;
    public final boolean serverReachable;
    public final boolean serviceEnabled;
    public final boolean serviceRunning;
    /**
     * The reducer writes "idle" or "awake" here and treats "thinking" specially when nothing is
     * left to cancel.
     */
    public final String state;
    public final String subtitle;
    public final String uiTheme;
    /**
     * The only reference field without a not-null check; hashCode counts null as 0.
     */
    public final QuotedReply quotedReply;
    /**
     * Compared with Float.compare in equals, so NaN equals NaN and 0.0f differs from -0.0f.
     */
    public final float voiceLevel;

    /**
     * otaDownloading and otaProgressPct sit between latestApkVersion and daniTask here, a position
     * where copy takes no arguments.
     */
    public DaniUiSnapshot(boolean serviceRunning, boolean serviceEnabled, boolean autoSpeakEnabled, boolean screenHibernating, boolean batteryPaused, boolean serverReachable, boolean pcOnline, String state, boolean isAwake, boolean isSpeaking, int speakingTtsId, int countdownSec, String subtitle, String liveTranscript, float voiceLevel, int speechSeq, String speechText, String latestApkVersion, boolean otaDownloading, int otaProgressPct, String daniTask, String agTask, boolean agRunning, String agentName, boolean ideConnected, String chatTargetMode, String speakerId, boolean narrateIdeTasks, boolean passiveHotwordEnabled, boolean playOnPc, String uiTheme, String appLang, boolean canCancel, String activeCid, String activeConvTitle, List conversations, List pinnedCids, boolean autoRoutePinned, int unreadTotal, Set runningCids, int sessionsSeq, QuotedReply quotedReply, List activeTasks, List pendingUploads, List messages) {
        // Every reference except quotedReply goes through this check before any field is assigned.
        Checks.checkNotNullParameter("state", state);
        Checks.checkNotNullParameter("subtitle", subtitle);
        Checks.checkNotNullParameter("liveTranscript", liveTranscript);
        Checks.checkNotNullParameter("speechText", speechText);
        Checks.checkNotNullParameter("latestApkVersion", latestApkVersion);
        Checks.checkNotNullParameter("daniTask", daniTask);
        Checks.checkNotNullParameter("agTask", agTask);
        Checks.checkNotNullParameter("agentName", agentName);
        Checks.checkNotNullParameter("chatTargetMode", chatTargetMode);
        Checks.checkNotNullParameter("speakerId", speakerId);
        Checks.checkNotNullParameter("uiTheme", uiTheme);
        Checks.checkNotNullParameter("appLang", appLang);
        Checks.checkNotNullParameter("activeCid", activeCid);
        Checks.checkNotNullParameter("activeConvTitle", activeConvTitle);
        Checks.checkNotNullParameter("conversations", conversations);
        Checks.checkNotNullParameter("pinnedCids", pinnedCids);
        Checks.checkNotNullParameter("runningCids", runningCids);
        Checks.checkNotNullParameter("activeTasks", activeTasks);
        Checks.checkNotNullParameter("pendingUploads", pendingUploads);
        Checks.checkNotNullParameter("messages", messages);
        // Fields keep the passed objects as they are, so lists and sets are shared with the caller
        // rather than copied.
        this.serviceRunning = serviceRunning;
        this.serviceEnabled = serviceEnabled;
        this.autoSpeakEnabled = autoSpeakEnabled;
        this.screenHibernating = screenHibernating;
        this.batteryPaused = batteryPaused;
        this.serverReachable = serverReachable;
        this.pcOnline = pcOnline;
        this.state = state;
        this.isAwake = isAwake;
        this.isSpeaking = isSpeaking;
        this.speakingTtsId = speakingTtsId;
        this.countdownSec = countdownSec;
        this.subtitle = subtitle;
        this.liveTranscript = liveTranscript;
        this.voiceLevel = voiceLevel;
        this.speechSeq = speechSeq;
        this.speechText = speechText;
        this.latestApkVersion = latestApkVersion;
        this.otaDownloading = otaDownloading;
        this.otaProgressPct = otaProgressPct;
        this.daniTask = daniTask;
        this.agTask = agTask;
        this.agRunning = agRunning;
        this.agentName = agentName;
        this.ideConnected = ideConnected;
        this.chatTargetMode = chatTargetMode;
        this.speakerId = speakerId;
        this.narrateIdeTasks = narrateIdeTasks;
        this.passiveHotwordEnabled = passiveHotwordEnabled;
        this.playOnPc = playOnPc;
        this.uiTheme = uiTheme;
        this.appLang = appLang;
        this.canCancel = canCancel;
        this.activeCid = activeCid;
        this.activeConvTitle = activeConvTitle;
        this.conversations = conversations;
        this.pinnedCids = pinnedCids;
        this.autoRoutePinned = autoRoutePinned;
        this.unreadTotal = unreadTotal;
        this.runningCids = runningCids;
        this.sessionsSeq = sessionsSeq;
        this.quotedReply = quotedReply;
        this.activeTasks = activeTasks;
        this.pendingUploads = pendingUploads;
        this.messages = messages;
    }

    // A set bit in lowMask/highMask keeps the snapshot's current value instead of the argument
    public static DaniUiSnapshot copy(DaniUiSnapshot snapshot, boolean serviceRunning, boolean serviceEnabled, boolean autoSpeakEnabled, boolean screenHibernating, boolean batteryPaused, boolean serverReachable, boolean pcOnline, String state, boolean isAwake, boolean isSpeaking, int speakingTtsId, int countdownSec, String subtitle, String liveTranscript, float voiceLevel, int speechSeq, String speechText, String latestApkVersion, String daniTask, String agTask, boolean agRunning, String agentName, boolean ideConnected, String chatTargetMode, String speakerId, boolean narrateIdeTasks, boolean passiveHotwordEnabled, boolean playOnPc, String uiTheme, String appLang, boolean canCancel, String activeCid, String activeConvTitle, List conversations, List pinnedCids, boolean autoRoutePinned, int unreadTotal, Set runningCids, int sessionsSeq, QuotedReply quotedReply, List activeTasks, List pendingUploads, List messages, int lowMask, int highMask) {
        // lowMask bits 1 to 131072 follow the parameters serviceRunning to latestApkVersion. Bits
        // 262144 and 524288 are never tested. Bits 1048576 up to Integer.MIN_VALUE cover daniTask
        // to appLang. highMask bits 1 to 4096 cover canCancel to messages.
        serviceRunning = (lowMask & 1) != 0 ? snapshot.serviceRunning : serviceRunning;
        serviceEnabled = (lowMask & 2) != 0 ? snapshot.serviceEnabled : serviceEnabled;
        autoSpeakEnabled = (lowMask & 4) != 0 ? snapshot.autoSpeakEnabled : autoSpeakEnabled;
        screenHibernating = (lowMask & 8) != 0 ? snapshot.screenHibernating : screenHibernating;
        batteryPaused = (lowMask & 16) != 0 ? snapshot.batteryPaused : batteryPaused;
        serverReachable = (lowMask & 32) != 0 ? snapshot.serverReachable : serverReachable;
        pcOnline = (lowMask & 64) != 0 ? snapshot.pcOnline : pcOnline;
        // Example: lowMask = -129 (every bit but 128) and highMask = 8191 (bits 1 to 4096) keep
        // every field except state, so passing "idle" returns the old values with only state set
        // to "idle".
        state = (lowMask & 128) != 0 ? snapshot.state : state;
        isAwake = (lowMask & 256) != 0 ? snapshot.isAwake : isAwake;
        isSpeaking = (lowMask & 512) != 0 ? snapshot.isSpeaking : isSpeaking;
        speakingTtsId = (lowMask & 1024) != 0 ? snapshot.speakingTtsId : speakingTtsId;
        countdownSec = (lowMask & 2048) != 0 ? snapshot.countdownSec : countdownSec;
        subtitle = (lowMask & 4096) != 0 ? snapshot.subtitle : subtitle;
        liveTranscript = (lowMask & 8192) != 0 ? snapshot.liveTranscript : liveTranscript;
        voiceLevel = (lowMask & 16384) != 0 ? snapshot.voiceLevel : voiceLevel;
        speechSeq = (32768 & lowMask) != 0 ? snapshot.speechSeq : speechSeq;
        speechText = (65536 & lowMask) != 0 ? snapshot.speechText : speechText;
        latestApkVersion = (131072 & lowMask) != 0 ? snapshot.latestApkVersion : latestApkVersion;
        // Always taken from the snapshot, which also makes a null snapshot fail here whatever the
        // masks are.
        boolean otaDownloading = snapshot.otaDownloading;
        int otaProgressPct = snapshot.otaProgressPct;
        daniTask = (1048576 & lowMask) != 0 ? snapshot.daniTask : daniTask;
        agTask = (2097152 & lowMask) != 0 ? snapshot.agTask : agTask;
        agRunning = (lowMask & 4194304) != 0 ? snapshot.agRunning : agRunning;
        agentName = (lowMask & 8388608) != 0 ? snapshot.agentName : agentName;
        ideConnected = (16777216 & lowMask) != 0 ? snapshot.ideConnected : ideConnected;
        chatTargetMode = (33554432 & lowMask) != 0 ? snapshot.chatTargetMode : chatTargetMode;
        speakerId = (67108864 & lowMask) != 0 ? snapshot.speakerId : speakerId;
        narrateIdeTasks = (134217728 & lowMask) != 0 ? snapshot.narrateIdeTasks : narrateIdeTasks;
        passiveHotwordEnabled = (268435456 & lowMask) != 0 ? snapshot.passiveHotwordEnabled : passiveHotwordEnabled;
        playOnPc = (536870912 & lowMask) != 0 ? snapshot.playOnPc : playOnPc;
        uiTheme = (1073741824 & lowMask) != 0 ? snapshot.uiTheme : uiTheme;
        appLang = (lowMask & Integer.MIN_VALUE) != 0 ? snapshot.appLang : appLang;
        // highMask starts again at bit 1 because lowMask has no bits left after appLang.
        canCancel = (highMask & 1) != 0 ? snapshot.canCancel : canCancel;
        activeCid = (highMask & 2) != 0 ? snapshot.activeCid : activeCid;
        activeConvTitle = (highMask & 4) != 0 ? snapshot.activeConvTitle : activeConvTitle;
        conversations = (highMask & 8) != 0 ? snapshot.conversations : conversations;
        pinnedCids = (highMask & 16) != 0 ? snapshot.pinnedCids : pinnedCids;
        autoRoutePinned = (highMask & 32) != 0 ? snapshot.autoRoutePinned : autoRoutePinned;
        unreadTotal = (highMask & 64) != 0 ? snapshot.unreadTotal : unreadTotal;
        runningCids = (highMask & 128) != 0 ? snapshot.runningCids : runningCids;
        sessionsSeq = (highMask & 256) != 0 ? snapshot.sessionsSeq : sessionsSeq;
        quotedReply = (highMask & 512) != 0 ? snapshot.quotedReply : quotedReply;
        activeTasks = (highMask & 1024) != 0 ? snapshot.activeTasks : activeTasks;
        pendingUploads = (highMask & 2048) != 0 ? snapshot.pendingUploads : pendingUploads;
        messages = (highMask & 4096) != 0 ? snapshot.messages : messages;
        snapshot.getClass();
        // The checks run after merging, so a null argument is accepted when its mask bit is set,
        // as the reducer does with speechText. A null is caught only when it would end up in the
        // new snapshot.
        Checks.checkNotNullParameter("state", state);
        Checks.checkNotNullParameter("subtitle", subtitle);
        Checks.checkNotNullParameter("liveTranscript", liveTranscript);
        Checks.checkNotNullParameter("speechText", speechText);
        Checks.checkNotNullParameter("latestApkVersion", latestApkVersion);
        Checks.checkNotNullParameter("daniTask", daniTask);
        Checks.checkNotNullParameter("agTask", agTask);
        Checks.checkNotNullParameter("agentName", agentName);
        Checks.checkNotNullParameter("chatTargetMode", chatTargetMode);
        Checks.checkNotNullParameter("speakerId", speakerId);
        Checks.checkNotNullParameter("uiTheme", uiTheme);
        Checks.checkNotNullParameter("appLang", appLang);
        Checks.checkNotNullParameter("activeCid", activeCid);
        Checks.checkNotNullParameter("activeConvTitle", activeConvTitle);
        Checks.checkNotNullParameter("conversations", conversations);
        Checks.checkNotNullParameter("pinnedCids", pinnedCids);
        Checks.checkNotNullParameter("runningCids", runningCids);
        Checks.checkNotNullParameter("activeTasks", activeTasks);
        Checks.checkNotNullParameter("pendingUploads", pendingUploads);
        Checks.checkNotNullParameter("messages", messages);
        // The old snapshot is left untouched; lists and sets that were kept are the same objects
        // in both.
        return new DaniUiSnapshot(serviceRunning, serviceEnabled, autoSpeakEnabled, screenHibernating, batteryPaused, serverReachable, pcOnline, state, isAwake, isSpeaking, speakingTtsId, countdownSec, subtitle, liveTranscript, voiceLevel, speechSeq, speechText, latestApkVersion, otaDownloading, otaProgressPct, daniTask, agTask, agRunning, agentName, ideConnected, chatTargetMode, speakerId, narrateIdeTasks, passiveHotwordEnabled, playOnPc, uiTheme, appLang, canCancel, activeCid, activeConvTitle, conversations, pinnedCids, autoRoutePinned, unreadTotal, runningCids, sessionsSeq, quotedReply, activeTasks, pendingUploads, messages);
    }

    // The name compiled Kotlin callers use for copy with default arguments; the masks work as in copy.
    public static DaniUiSnapshot copy$default(DaniUiSnapshot snapshot, boolean serviceRunning, boolean serviceEnabled, boolean autoSpeakEnabled, boolean screenHibernating, boolean batteryPaused, boolean serverReachable, boolean pcOnline, String state, boolean isAwake, boolean isSpeaking, int speakingTtsId, int countdownSec, String subtitle, String liveTranscript, float voiceLevel, int speechSeq, String speechText, String latestApkVersion, String daniTask, String agTask, boolean agRunning, String agentName, boolean ideConnected, String chatTargetMode, String speakerId, boolean narrateIdeTasks, boolean passiveHotwordEnabled, boolean playOnPc, String uiTheme, String appLang, boolean canCancel, String activeCid, String activeConvTitle, List conversations, List pinnedCids, boolean autoRoutePinned, int unreadTotal, Set runningCids, int sessionsSeq, QuotedReply quotedReply, List activeTasks, List pendingUploads, List messages, int lowMask, int highMask) {
        // Delegates with identical arguments, so both entry points merge fields the same way.
        return copy(snapshot, serviceRunning, serviceEnabled, autoSpeakEnabled, screenHibernating, batteryPaused, serverReachable, pcOnline, state, isAwake, isSpeaking, speakingTtsId, countdownSec, subtitle, liveTranscript, voiceLevel, speechSeq, speechText, latestApkVersion, daniTask, agTask, agRunning, agentName, ideConnected, chatTargetMode, speakerId, narrateIdeTasks, passiveHotwordEnabled, playOnPc, uiTheme, appLang, canCancel, activeCid, activeConvTitle, conversations, pinnedCids, autoRoutePinned, unreadTotal, runningCids, sessionsSeq, quotedReply, activeTasks, pendingUploads, messages, lowMask, highMask);
    }

    /**
     * Returns the stored list object itself.
     */
    public final List getMessages() {
        return this.messages;
    }

    /**
     * Compares every field, so two separately built snapshots with equal contents are equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DaniUiSnapshot)) {
            return false;
        }
        DaniUiSnapshot other = (DaniUiSnapshot) obj;
        // Fields are checked in constructor order and the first difference ends the check.
        // Strings, lists, sets and quotedReply go through Checks.areEqual; primitives use ==,
        // except voiceLevel.
        if (this.serviceRunning != other.serviceRunning || this.serviceEnabled != other.serviceEnabled || this.autoSpeakEnabled != other.autoSpeakEnabled || this.screenHibernating != other.screenHibernating || this.batteryPaused != other.batteryPaused || this.serverReachable != other.serverReachable || this.pcOnline != other.pcOnline || !Checks.areEqual(this.state, other.state) || this.isAwake != other.isAwake || this.isSpeaking != other.isSpeaking || this.speakingTtsId != other.speakingTtsId || this.countdownSec != other.countdownSec || !Checks.areEqual(this.subtitle, other.subtitle) || !Checks.areEqual(this.liveTranscript, other.liveTranscript) || Float.compare(this.voiceLevel, other.voiceLevel) != 0 || this.speechSeq != other.speechSeq || !Checks.areEqual(this.speechText, other.speechText) || !Checks.areEqual(this.latestApkVersion, other.latestApkVersion) || this.otaDownloading != other.otaDownloading || this.otaProgressPct != other.otaProgressPct || !Checks.areEqual(this.daniTask, other.daniTask) || !Checks.areEqual(this.agTask, other.agTask) || this.agRunning != other.agRunning || !Checks.areEqual(this.agentName, other.agentName) || this.ideConnected != other.ideConnected || !Checks.areEqual(this.chatTargetMode, other.chatTargetMode) || !Checks.areEqual(this.speakerId, other.speakerId) || this.narrateIdeTasks != other.narrateIdeTasks || this.passiveHotwordEnabled != other.passiveHotwordEnabled || this.playOnPc != other.playOnPc || !Checks.areEqual(this.uiTheme, other.uiTheme) || !Checks.areEqual(this.appLang, other.appLang) || this.canCancel != other.canCancel || !Checks.areEqual(this.activeCid, other.activeCid) || !Checks.areEqual(this.activeConvTitle, other.activeConvTitle) || !Checks.areEqual(this.conversations, other.conversations) || !Checks.areEqual(this.pinnedCids, other.pinnedCids) || this.autoRoutePinned != other.autoRoutePinned || this.unreadTotal != other.unreadTotal || !Checks.areEqual(this.runningCids, other.runningCids) || this.sessionsSeq != other.sessionsSeq || !Checks.areEqual(this.quotedReply, other.quotedReply) || !Checks.areEqual(this.activeTasks, other.activeTasks) || !Checks.areEqual(this.pendingUploads, other.pendingUploads) || !Checks.areEqual(this.messages, other.messages)) {
            return false;
        }
        return true;
    }

    /**
     * Folds every field in the same order as equals, so any field added to equals must also be
     * added here to keep equal snapshots hashing alike.
     */
    @Override
    public final int hashCode() {
        // Seeds the fold with the first field times 31; for example, serviceRunning true gives
        // Boolean.hashCode 1231, times 31, or 38161.
        int result = Boolean.hashCode(this.serviceRunning) * 31;
        result = SharedHelpers.hashBooleanStep(this.serviceEnabled, result, 31);
        result = SharedHelpers.hashBooleanStep(this.autoSpeakEnabled, result, 31);
        result = SharedHelpers.hashBooleanStep(this.screenHibernating, result, 31);
        result = SharedHelpers.hashBooleanStep(this.batteryPaused, result, 31);
        result = SharedHelpers.hashBooleanStep(this.serverReachable, result, 31);
        result = SharedHelpers.hashStringStep(SharedHelpers.hashBooleanStep(this.pcOnline, result, 31), 31, this.state);
        result = SharedHelpers.hashBooleanStep(this.isAwake, result, 31);
        result = SharedHelpers.hashBooleanStep(this.isSpeaking, result, 31);
        // Numeric fields use the pattern (hash + result) * 31, so each step shifts the earlier
        // fields' contribution by one more factor of 31.
        result = (Integer.hashCode(this.speakingTtsId) + result) * 31;
        result = SharedHelpers.hashStringStep(SharedHelpers.hashStringStep((Integer.hashCode(this.countdownSec) + result) * 31, 31, this.subtitle), 31, this.liveTranscript);
        // Float.hashCode is based on the float's bits, matching the Float.compare test in equals.
        result = (Float.hashCode(this.voiceLevel) + result) * 31;
        result = SharedHelpers.hashStringStep(SharedHelpers.hashStringStep((Integer.hashCode(this.speechSeq) + result) * 31, 31, this.speechText), 31, this.latestApkVersion);
        result = SharedHelpers.hashBooleanStep(this.otaDownloading, result, 31);
        result = SharedHelpers.hashStringStep(SharedHelpers.hashStringStep((Integer.hashCode(this.otaProgressPct) + result) * 31, 31, this.daniTask), 31, this.agTask);
        result = SharedHelpers.hashStringStep(SharedHelpers.hashBooleanStep(this.agRunning, result, 31), 31, this.agentName);
        result = SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(SharedHelpers.hashBooleanStep(this.ideConnected, result, 31), 31, this.chatTargetMode), 31, this.speakerId);
        result = SharedHelpers.hashBooleanStep(this.narrateIdeTasks, result, 31);
        result = SharedHelpers.hashBooleanStep(this.passiveHotwordEnabled, result, 31);
        result = SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(SharedHelpers.hashBooleanStep(this.playOnPc, result, 31), 31, this.uiTheme), 31, this.appLang);
        result = SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(SharedHelpers.hashBooleanStep(this.canCancel, result, 31), 31, this.activeCid), 31, this.activeConvTitle);
        result = (this.conversations.hashCode() + result) * 31;
        result = (this.pinnedCids.hashCode() + result) * 31;
        result = SharedHelpers.hashBooleanStep(this.autoRoutePinned, result, 31);
        result = (Integer.hashCode(this.unreadTotal) + result) * 31;
        result = (this.runningCids.hashCode() + result) * 31;
        result = (Integer.hashCode(this.sessionsSeq) + result) * 31;
        QuotedReply requestParams = this.quotedReply;
        // A null quotedReply contributes 0 before the multiply.
        result = (result + (requestParams == null ? 0 : requestParams.hashCode())) * 31;
        result = (this.activeTasks.hashCode() + result) * 31;
        result = (this.pendingUploads.hashCode() + result) * 31;
        // The last field is added without a trailing multiply by 31.
        return this.messages.hashCode() + result;
    }

    /**
     * Prints every field in constructor order, including the full lists, so the text grows with
     * the number of messages and conversations.
     */
    @Override
    public final String toString() {
        return "DaniUiSnapshot(serviceRunning=" + this.serviceRunning + ", serviceEnabled=" + this.serviceEnabled + ", autoSpeakEnabled=" + this.autoSpeakEnabled + ", screenHibernating=" + this.screenHibernating + ", batteryPaused=" + this.batteryPaused + ", serverReachable=" + this.serverReachable + ", pcOnline=" + this.pcOnline + ", state=" + this.state + ", isAwake=" + this.isAwake + ", isSpeaking=" + this.isSpeaking + ", speakingTtsId=" + this.speakingTtsId + ", countdownSec=" + this.countdownSec + ", subtitle=" + this.subtitle + ", liveTranscript=" + this.liveTranscript + ", voiceLevel=" + this.voiceLevel + ", speechSeq=" + this.speechSeq + ", speechText=" + this.speechText + ", latestApkVersion=" + this.latestApkVersion + ", otaDownloading=" + this.otaDownloading + ", otaProgressPct=" + this.otaProgressPct + ", daniTask=" + this.daniTask + ", agTask=" + this.agTask + ", agRunning=" + this.agRunning + ", agentName=" + this.agentName + ", ideConnected=" + this.ideConnected + ", chatTargetMode=" + this.chatTargetMode + ", speakerId=" + this.speakerId + ", narrateIdeTasks=" + this.narrateIdeTasks + ", passiveHotwordEnabled=" + this.passiveHotwordEnabled + ", playOnPc=" + this.playOnPc + ", uiTheme=" + this.uiTheme + ", appLang=" + this.appLang + ", canCancel=" + this.canCancel + ", activeCid=" + this.activeCid + ", activeConvTitle=" + this.activeConvTitle + ", conversations=" + this.conversations + ", pinnedCids=" + this.pinnedCids + ", autoRoutePinned=" + this.autoRoutePinned + ", unreadTotal=" + this.unreadTotal + ", runningCids=" + this.runningCids + ", sessionsSeq=" + this.sessionsSeq + ", quotedReply=" + this.quotedReply + ", activeTasks=" + this.activeTasks + ", pendingUploads=" + this.pendingUploads + ", messages=" + this.messages + ")";
    }
}
