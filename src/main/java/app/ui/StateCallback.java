/*
 * Provides twenty-nine shared function objects, each fixed to one label, whose invoke switches on
 * that label to run one small transformation. Most labels take a DaniUiSnapshot and return either
 * the same instance or a copy built through copy$default. AppState globals, such as the active
 * conversation id, the awake check and the pending-send flag, feed the new values. Other labels
 * turn a chat message or task item into text, score camera sizes, build colon-separated strings
 * from upload entries, or stop voice-related work.
 */
package app.ui;

import android.content.Context;
import android.hardware.Camera;

import com.cysarel.standalone.DaniVoiceService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import collections.UnitHolder;
import functions.FloatListener;
import kotlin.Unit;
import runtime.Checks;
import runtime.FunctionBase;
import text.StringTrim;
import text.StringUtils;

public final class StateCallback extends FunctionBase implements FloatListener {
    /**
     * Each static instance below is shared and holds no state but its label, from 0 to 28, which
     * alone selects the branch of invoke that runs.
     */
    public static final StateCallback resultText = new StateCallback(0);
    public static final StateCallback stopServices = new StateCallback(1);
    public static final StateCallback markProcessing = new StateCallback(2);
    public static final StateCallback setIdleIfFree = new StateCallback(3);
    public static final StateCallback filterUserItems = new StateCallback(4);
    public static final StateCallback itemText = new StateCallback(5);
    public static final StateCallback clearTranscript = new StateCallback(6);
    public static final StateCallback clearSession = new StateCallback(7);
    public static final StateCallback clearError = new StateCallback(8);
    public static final StateCallback startRecognizing = new StateCallback(9);
    public static final StateCallback resetIdleText = new StateCallback(10);
    public static final StateCallback syncListening = new StateCallback(11);
    public static final StateCallback setSpeaking = new StateCallback(12);
    public static final StateCallback updateUploadFlag = new StateCallback(13);
    public static final StateCallback setListening = new StateCallback(14);
    public static final StateCallback setThinking = new StateCallback(15);
    public static final StateCallback wakeIfIdle = new StateCallback(16);
    public static final StateCallback setIdleUnlessThinking = new StateCallback(17);
    public static final StateCallback clearFlags = new StateCallback(18);
    public static final StateCallback clearAll = new StateCallback(19);
    public static final StateCallback resetWithText = new StateCallback(20);
    public static final StateCallback clearPending = new StateCallback(21);
    public static final StateCallback setAwakeListening = new StateCallback(22);
    public static final StateCallback preferredSizeBucket = new StateCallback(23);
    public static final StateCallback sizeDistance = new StateCallback(24);
    public static final StateCallback clearCounters = new StateCallback(25);
    public static final StateCallback resetLambda = new StateCallback(26);
    public static final StateCallback describeEntryLambda = new StateCallback(27);
    public static final StateCallback describeFull = new StateCallback(28);
    /**
     * Selects the branch in invoke. Labels above 27 all reach the default branch, which describes
     * an upload in full.
     */
    public final int label;

    public StateCallback(int i) {
        label = i;
    }

    /**
     * Handles label 26: returns a copy made with every value argument at its default, passing only
     * the two masks.
     */
    private Object resetState(Object obj) {
        DaniUiSnapshot it = (DaniUiSnapshot) obj;
        Checks.requireParam("it", it);
        return DaniUiSnapshot.copy$default(it, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -12, 8191);
    }

    private Object describeEntry(Object obj) {
        PendingMediaUpload it = (PendingMediaUpload) obj;
        Checks.requireParam("it", it);
        // Joins localId, progressPct, status, totalBytes and the hash of errorText with colons. A
        // change in progress from 40 to 41 gives a different string, while the error text adds
        // only its hash code.
        return it.localId + ":" + it.progressPct + ":" + it.status + ":" + it.totalBytes + ":" + it.errorText.hashCode();
    }

    @Override // functions.FloatListener
    public final Object invoke(Object obj) {
        // str and str2 are the idle and awake state names reused by several branches. z starts
        // false on every call and marks whether the current branch found a blocking condition.
        String str = "idle";
        boolean z = false;
        String str2 = "awake";
        switch (this.label) {
            case 0:
                ChatMessage it = (ChatMessage) obj;
                Checks.requireParam("it", it);
                // Normalizes the message text through StringTrim and returns it as a plain String.
                return StringTrim.normalize(it.text).toString();
            case 1:
                // The Boolean argument decides only whether pending work is flushed at the end;
                // the release and service steps run either way.
                boolean onGround = ((Boolean) obj).booleanValue();
                Context context = AppState.activeContext;
                if (context != null) {
                    // The active context is released only when one is set, and the service task is
                    // posted only when ScreenWakeHelper has an app context.
                    AppState.releaseContext(context);
                }
                Context appContext = ScreenWakeHelper.appContext;
                if (appContext != null) {
                    ScreenWakeHelper.runOnMainThread(new ServiceStartTask(appContext, 1));
                }
                // Calling getClass on the companion throws if that reference is null, before
                // checkTempSession runs.
                DaniVoiceService.Companion.getClass();
                VoiceControl.checkTempSession();
                if (onGround) {
                    AppState.flushPending();
                }
                return Unit.INSTANCE;
            case 2:
                DaniUiSnapshot prev = (DaniUiSnapshot) obj;
                Checks.requireParam("prev", prev);
                // The target conversation is AppState's active id. When that id is empty, the
                // snapshot's own id is used instead.
                String targeted2 = AppState.activeCid;
                if (targeted2.length() == 0) {
                    targeted2 = prev.activeCid;
                }
                // Looks for an upload of the targeted conversation that is still in flight
                List<PendingMediaUpload> pendingUploads = prev.pendingUploads;
                if (pendingUploads == null || !pendingUploads.isEmpty()) {
                    Iterator<PendingMediaUpload> it2 = pendingUploads.iterator();
                    while (true) {
                        if (!it2.hasNext()) {
                            break;
                        }
                        PendingMediaUpload it3 = it2.next();
                        // An upload counts as in flight when its status is "uploading" or
                        // "processing" and either id is empty or both ids match. With target "c1",
                        // an upload for "c2" is skipped, while one with an empty cid counts.
                        if ((targeted2.length() == 0 || it3.cid.length() == 0 || Checks.equal(it3.cid, targeted2)) && (Checks.equal(it3.status, "uploading") || Checks.equal(it3.status, "processing"))) {
                            z = true;
                            break;
                        }
                    }
                }
                // The state becomes speaking while AppState reports a spoken reply, and idle
                // otherwise. The copy also takes true in an earlier slot, the awake check, two
                // empty strings, and the combined in-flight or pendingSend value.
                String str3 = AppState.isSpeakingReply ? "speaking" : str;
                boolean isServiceAwake = AppState.isAwake(AppState.INSTANCE);
                UnitHolder unitHolder = UnitHolder.INSTANCE;
                return DaniUiSnapshot.copy$default(prev, false, false, false, false, false, true, false, str3, isServiceAwake, false, 0, 0, null, null, 0.0F, 0, null, null, "", "", false, null, false, null, null, false, false, false, null, null, z || AppState.pendingSend, null, null, null, null, false, 0, null, 0, null, unitHolder, null, null, -7340513, 7166);
            case 3:
                DaniUiSnapshot it4 = (DaniUiSnapshot) obj;
                Checks.requireParam("it", it4);
                if (!it4.isSpeaking && !Checks.equal(it4.state, "thinking")) {
                    return DaniUiSnapshot.copy$default(it4, false, false, false, false, false, false, false, "idle", false, false, 0, 0, null, "", 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -27009, 8191);
                }
                return it4;
            case 4:
                DaniUiSnapshot prev2 = (DaniUiSnapshot) obj;
                Checks.requireParam("prev", prev2);
                // Keeps every active task whose kind differs from the literal below, in its
                // original order, and drops the rest.
                Iterable $this$filterNot$iv = prev2.activeTasks;
                Collection destination$iv$iv = new ArrayList();
                for (Object element$iv$iv : $this$filterNot$iv) {
                    ActiveTaskItem it5 = (ActiveTaskItem) element$iv$iv;
                    if (!Checks.equal(it5.kind, "dani")) {
                        destination$iv$iv.add(element$iv$iv);
                    }
                }
                List animated = (List) destination$iv$iv;
                String targeted3 = AppState.activeCid;
                if (targeted3.length() == 0) {
                    targeted3 = prev2.activeCid;
                }
                List<PendingMediaUpload> pendingUploads2 = prev2.pendingUploads;
                if (pendingUploads2 == null || !pendingUploads2.isEmpty()) {
                    Iterator<PendingMediaUpload> it6 = pendingUploads2.iterator();
                    while (true) {
                        if (!it6.hasNext()) {
                            break;
                        }
                        PendingMediaUpload it7 = it6.next();
                        if ((targeted3.length() == 0 || it7.cid.length() == 0 || Checks.equal(it7.cid, targeted3)) && (Checks.equal(it7.status, "uploading") || Checks.equal(it7.status, "processing"))) {
                            z = true;
                            break;
                        }
                    }
                }
                // Pending stays true while an upload is in flight, agRunning is set, or any task
                // is left. For example, with no uploads and one remaining task of another kind, it
                // is still true.
                boolean pending = z || prev2.agRunning || (true ^ animated.isEmpty());
                String newState;
                // A thinking state is left only when no upload is in flight, and it moves to awake
                // or idle according to AppState's awake check. Every other state is kept.
                if (!z && Checks.equal(prev2.state, "thinking")) {
                    newState = AppState.isAwake(AppState.INSTANCE) ? str2 : str;
                } else {
                    newState = prev2.state;
                }
                // The copy carries the new state, an empty string in the task slot, the pending
                // flag and the filtered task list.
                return DaniUiSnapshot.copy$default(prev2, false, false, false, false, false, false, false, newState, false, false, 0, 0, null, null, 0.0F, 0, null, null, "", null, false, null, false, null, null, false, false, false, null, null, pending, null, null, null, null, false, 0, null, 0, null, animated, null, null, -1048705, 7166);
            case 5:
                ActiveTaskItem it8 = (ActiveTaskItem) obj;
                Checks.requireParam("it", it8);
                // Returns the task's text unchanged.
                return it8.text;
            case 6:
                DaniUiSnapshot it9 = (DaniUiSnapshot) obj;
                Checks.requireParam("it", it9);
                // Labels 6, 7 and 8 make the same copy call with the same arguments, so they give
                // equal results for equal snapshots.
                return DaniUiSnapshot.copy$default(it9, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -1, 7679);
            case 7:
                DaniUiSnapshot it10 = (DaniUiSnapshot) obj;
                Checks.requireParam("it", it10);
                return DaniUiSnapshot.copy$default(it10, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -1, 7679);
            case 8:
                DaniUiSnapshot it11 = (DaniUiSnapshot) obj;
                Checks.requireParam("it", it11);
                return DaniUiSnapshot.copy$default(it11, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -1, 7679);
            case 9:
                DaniUiSnapshot it12 = (DaniUiSnapshot) obj;
                Checks.requireParam("it", it12);
                String thinkingTask = it12.daniTask;
                // A blank task is replaced by the localized recognizing text, or by the English
                // text when Localizer has no app context. A task that is not blank is kept as is.
                if (StringUtils.isBlank(thinkingTask)) {
                    Context localeContext = Localizer.appContext;
                    if (localeContext != null) {
                        thinkingTask = Localizer.localize(localeContext, "Đang nhận diện giọng nói...", "Recognizing speech...");
                    } else {
                        thinkingTask = "Recognizing speech...";
                    }
                }
                // Moves to thinking with the chosen task text, and puts true in the same slot that
                // label 11 fills with canCancel.
                return DaniUiSnapshot.copy$default(it12, false, false, false, false, false, false, false, "thinking", false, false, 0, 0, null, null, 0.0F, 0, null, null, thinkingTask, null, false, null, false, null, null, false, false, false, null, null, true, null, null, null, null, false, 0, null, 0, null, null, null, null, -1065089, 8190);
            case 10:
                DaniUiSnapshot it13 = (DaniUiSnapshot) obj;
                Checks.requireParam("it", it13);
                // A speaking snapshot is returned untouched.
                if (it13.isSpeaking) {
                    return it13;
                }
                // The state follows AppState's awake check. Only the exact Vietnamese recognizing
                // text is cleared from the task; any other text, including the English form, is
                // kept.
                return DaniUiSnapshot.copy$default(it13, false, false, false, false, false, false, false, AppState.isAwake(AppState.INSTANCE) ? "awake" : "idle", false, false, 0, 0, null, null, 0.0F, 0, null, null, Checks.equal(it13.daniTask, "Đang nhận diện giọng nói...") ? "" : it13.daniTask, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -1048705, 8191);
            case 11:
                DaniUiSnapshot prev3 = (DaniUiSnapshot) obj;
                Checks.requireParam("prev", prev3);
                String targeted4 = AppState.activeCid;
                if (targeted4.length() == 0) {
                    targeted4 = prev3.activeCid;
                }
                // canCancel becomes true on the first of these: agRunning, a task that is not
                // blank, any active task, or an in-flight upload for the target conversation. The
                // upload scan runs only when all the others are false.
                if (prev3.agRunning || !StringUtils.isBlank(prev3.daniTask) || (!prev3.activeTasks.isEmpty())) {
                    z = true;
                } else {
                    List<PendingMediaUpload> pendingUploads3 = prev3.pendingUploads;
                    if (pendingUploads3 == null || !pendingUploads3.isEmpty()) {
                        Iterator<PendingMediaUpload> it14 = pendingUploads3.iterator();
                        while (true) {
                            if (!it14.hasNext()) {
                                break;
                            }
                            PendingMediaUpload it15 = it14.next();
                            if ((targeted4.length() == 0 || it15.cid.length() == 0 || Checks.equal(it15.cid, targeted4)) && (Checks.equal(it15.status, "uploading") || Checks.equal(it15.status, "processing"))) {
                                z = true;
                                break;
                            }
                        }
                    }
                }
                boolean canCancel = z;
                // The same instance comes back when canCancel is unchanged, so a copy is built
                // only when the value actually changes.
                return prev3.canCancel != canCancel ? DaniUiSnapshot.copy$default(prev3, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, canCancel, null, null, null, null, false, 0, null, 0, null, null, null, null, -1, 8190) : prev3;
            case 12:
                DaniUiSnapshot it16 = (DaniUiSnapshot) obj;
                Checks.requireParam("it", it16);
                // The tts id being spoken is read from AppState at the moment of the call.
                return DaniUiSnapshot.copy$default(it16, false, false, false, false, false, false, false, "speaking", false, true, AppState.activeItemId, 0, null, "", 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -9857, 8191);
            case 13:
                DaniUiSnapshot prev4 = (DaniUiSnapshot) obj;
                Checks.requireParam("prev", prev4);
                // A snapshot that is neither speaking nor holding a tts id is returned as is.
                // Otherwise the cancel flag is recomputed.
                if (!prev4.isSpeaking && prev4.speakingTtsId == 0) {
                    return prev4;
                }
                if (prev4.agRunning || !StringUtils.isBlank(prev4.daniTask)) {
                    z = true;
                } else {
                    List<PendingMediaUpload> pendingUploads4 = prev4.pendingUploads;
                    if (pendingUploads4 == null || !pendingUploads4.isEmpty()) {
                        Iterator<PendingMediaUpload> it17 = pendingUploads4.iterator();
                        while (true) {
                            if (!it17.hasNext()) {
                                break;
                            }
                            PendingMediaUpload it18 = it17.next();
                            // Unlike labels 2, 4 and 11, this scan ignores conversation ids, so an
                            // in-flight upload for any conversation counts.
                            if (Checks.equal(it18.status, "uploading") || Checks.equal(it18.status, "processing")) {
                                z = true;
                                break;
                            }
                        }
                    }
                    if (!z) {
                        // AppState.pendingSend is consulted only when nothing else has set the
                        // flag.
                        z = AppState.pendingSend;
                    }
                }
                return DaniUiSnapshot.copy$default(prev4, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, z, null, null, null, null, false, 0, null, 0, null, null, null, null, -17921, 8190);
            case 14:
                DaniUiSnapshot it19 = (DaniUiSnapshot) obj;
                Checks.requireParam("it", it19);
                // Sets the state to listening and puts true in the slot that label 2 fills from
                // the awake check.
                return DaniUiSnapshot.copy$default(it19, false, false, false, false, false, false, false, "listening", true, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -385, 8191);
            case 15:
                DaniUiSnapshot it20 = (DaniUiSnapshot) obj;
                Checks.requireParam("it", it20);
                // Sets the state to thinking. The masks match those of label 16.
                return DaniUiSnapshot.copy$default(it20, false, false, false, false, false, false, false, "thinking", false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -16513, 8191);
            case 16:
                DaniUiSnapshot it21 = (DaniUiSnapshot) obj;
                Checks.requireParam("it", it21);
                // A speaking snapshot passes through unchanged; any other becomes awake.
                if (it21.isSpeaking) {
                    return it21;
                }
                return DaniUiSnapshot.copy$default(it21, false, false, false, false, false, false, false, "awake", false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -16513, 8191);
            case 17:
                DaniUiSnapshot it22 = (DaniUiSnapshot) obj;
                Checks.requireParam("it", it22);
                // Applies the same rule, arguments and masks as label 3: speaking or thinking
                // snapshots pass through, and any other becomes idle.
                if (it22.isSpeaking || Checks.equal(it22.state, "thinking")) {
                    return it22;
                }
                return DaniUiSnapshot.copy$default(it22, false, false, false, false, false, false, false, "idle", false, false, 0, 0, null, "", 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -27009, 8191);
            case 18:
                DaniUiSnapshot it23 = (DaniUiSnapshot) obj;
                Checks.requireParam("it", it23);
                // A copy is made only while the screen is hibernating or the battery is paused;
                // otherwise the same instance is returned.
                return (it23.screenHibernating || it23.batteryPaused) ? DaniUiSnapshot.copy$default(it23, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -25, 8191) : it23;
            case 19:
                DaniUiSnapshot it24 = (DaniUiSnapshot) obj;
                Checks.requireParam("it", it24);
                return DaniUiSnapshot.copy$default(it24, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -97, 8191);
            case 20:
                DaniUiSnapshot it25 = (DaniUiSnapshot) obj;
                Checks.requireParam("it", it25);
                // Reads the task text once for the checks below. The copy also sets idle and
                // passes empty strings in the two text slots just before the task slot.
                String it26 = it25.daniTask;
                // The task text is blanked if it is the Vietnamese recognizing text or if
                // AppState treats it as placeholder text.
                return DaniUiSnapshot.copy$default(it25, false, false, false, false, false, false, false, "idle", false, false, 0, 0, "", "", 0.0F, 0, null, null, Checks.equal(it26, "Đang nhận diện giọng nói...") ? "" : AppState.isPlaceholderText(it26) ? "" : it26, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -1081217, 8191);
            case 21:
                DaniUiSnapshot it27 = (DaniUiSnapshot) obj;
                Checks.requireParam("it", it27);
                return DaniUiSnapshot.copy$default(it27, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -1537, 8191);
            case 22:
                DaniUiSnapshot it28 = (DaniUiSnapshot) obj;
                Checks.requireParam("it", it28);
                // Sets awake with true in the awake slot, the number 11 and two empty strings.
                // Unlike label 16, it does not check isSpeaking first.
                return DaniUiSnapshot.copy$default(it28, false, false, false, false, false, false, false, "awake", true, false, 0, 11, "", "", 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -16265, 8191);
            case 23:
                Camera.Size it29 = (Camera.Size) obj;
                Checks.requireParam("it", it29);
                int maxDim = Math.max(it29.width, it29.height);
                // Returns 0 when the longer side lies from 720 to 1280 inclusive, and 1 otherwise.
                // For example, 1280x720 gives 0 and 1920x1080 gives 1.
                return (720 > maxDim || maxDim >= 1281) ? 1 : 0;
            case 24:
                Camera.Size it30 = (Camera.Size) obj;
                Checks.requireParam("it", it30);
                // Returns how far the longer side is from 1080. For example, 1920x1080 gives 840
                // and 1280x720 gives 200.
                return Integer.valueOf(Math.abs(Math.max(it30.width, it30.height) - 1080));
            case 25:
                DaniUiSnapshot it31 = (DaniUiSnapshot) obj;
                Checks.requireParam("it", it31);
                // Copies with every value argument at its default. Only the masks set it apart
                // from labels 6, 7, 8, 19, 21 and 26, which pass defaults too.
                return DaniUiSnapshot.copy$default(it31, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, -10, 8191);
            case 26:
                return resetState(obj);
            case 27:
                return describeEntry(obj);
            default:
                PendingMediaUpload it32 = (PendingMediaUpload) obj;
                Checks.requireParam("it", it32);
                // Builds a longer string than label 27, covering the two media flags, the file
                // name hash, the preview count, the caption hash, the reply id and the reply text
                // hash. A change in any of these changes the string, apart from hash collisions.
                return it32.localId + ":" + it32.isVideo + ":" + it32.isFile + ":" + it32.fileName.hashCode() + ":" + it32.previewBitmaps.size() + ":" + it32.captionText.hashCode() + ":" + it32.replyToId + ":" + it32.replyToText.hashCode();
        }
    }
}
