package app.ui;

import android.content.Context;
import collections.ListUtils;
import kotlin.jvm.functions.Function1;
import runtime.Checks;
import text.StringChecks;

import runtime.LambdaBase;

// Chat state update when an upload starts: mode 0 shows video upload status, mode 1 file upload status,
// any other mode switches to "thinking" with the given text as fallback task.
public final class StatusUpdateLambda extends LambdaBase implements Function1 {
    public final int mode;
    public final String query;
    public final PendingMediaUpload uploadMessage;
    public StatusUpdateLambda(String query, PendingMediaUpload uploadMessage, int mode) {
        this.mode = mode;
        this.query = query;
        this.uploadMessage = uploadMessage;
    }
    /**
     * This form always uses mode 2, the branch that ignores the session key.
     */
    public StatusUpdateLambda(PendingMediaUpload uploadMessage, String query) {
        this.mode = 2;
        this.uploadMessage = uploadMessage;
        this.query = query;
    }
    @Override
    public Object invoke(Object state) {
        DaniUiSnapshot prev;
        switch (mode) {
            case 0: // video upload status
                prev = (DaniUiSnapshot) state;
                Checks.checkNotNullParameter("prev", prev);
                // The update is active when no session is set or the session key equals query; an
                // inactive one keeps state, voice level, cancel flag, quoted reply and task text.
                boolean activeV = AppState.activeCid.length() == 0 || Checks.areEqual(AppState.activeCid, query);
                String videoTask = prev.daniTask;
                // The existing task is replaced only when the update is active and StringChecks.isBlank holds
                // for it.
                if (activeV && StringChecks.isBlank(videoTask)) {
                    Context videoContext = Localizer.appContext;
                    // Without an app context the English text is used directly.
                    if (videoContext == null) {
                        videoTask = "Uploading video & voice to Dani...";
                    } else {
                        videoTask = Localizer.localize(videoContext, "\u0110ang t\u1ea3i video & gi\u1ecdng n\u00f3i l\u00ean Dani...",
                            "Uploading video & voice to Dani...");
                    }
                }
                // In every mode prev.pendingUploads and uploadMessage go through ListUtils.append, so the
                // upload is passed on even when the status is left alone.
                prev = DaniUiSnapshot.copy(prev, false, false, false, false, false, false,
                    false, activeV ? "thinking" : prev.state, false, false, 0, 0, null,
                    null, activeV ? 0.0f : prev.voiceLevel, 0, null, null,
                    videoTask,
                    null,
                    false, null, false, null, null,
                    false, false, false, null, null, activeV ? true : prev.canCancel, null, null, null, null,
                    false, 0, null, 0,
                    activeV ? null : prev.quotedReply,
                    null, ListUtils.append(prev.pendingUploads, uploadMessage), null, -1065089, 5630);
                return prev;
            case 1: // file upload status
                prev = (DaniUiSnapshot) state;
                Checks.checkNotNullParameter("prev", prev);
                boolean active = AppState.activeCid.length() == 0 || Checks.areEqual(AppState.activeCid, query);
                String fileTask = prev.daniTask;
                if (active && StringChecks.isBlank(fileTask)) {
                    Context fileContext = Localizer.appContext;
                    if (fileContext == null) {
                        fileTask = "Uploading file & voice to Dani...";
                    } else {
                        fileTask = Localizer.localize(fileContext, "\u0110ang t\u1ea3i t\u1ec7p & gi\u1ecdng n\u00f3i l\u00ean Dani...",
                            "Uploading file & voice to Dani...");
                    }
                }
                prev = DaniUiSnapshot.copy(prev, false, false, false, false, false, false,
                    false, active ? "thinking" : prev.state, false, false, 0, 0, null,
                    null, active ? 0.0f : prev.voiceLevel, 0, null, null,
                    fileTask,
                    null,
                    false, null, false, null, null,
                    false, false, false, null, null, active ? true : prev.canCancel, null, null, null, null,
                    false, 0, null, 0,
                    active ? null : prev.quotedReply,
                    null, ListUtils.append(prev.pendingUploads, uploadMessage), null, -1065089, 5630);
                return prev;
            default: // thinking status, the given text replaces a blank task
                prev = (DaniUiSnapshot) state;
                Checks.checkNotNullParameter("prev", prev);
                String task = prev.daniTask;
                // Unlike modes 0 and 1 this branch always sets "thinking", voice level 0 and the
                // cancel flag; query replaces the task only where StringChecks.isBlank holds for it.
                prev = DaniUiSnapshot.copy(prev, false, false, false, false, false, false,
                    false, "thinking", false, false, 0, 0, null,
                    null, 0.0f, 0, null, null,
                    StringChecks.isBlank(task) ? query : task,
                    null,
                    false, null, false, null, null, false, false, false, null, null,
                    true, null, null, null, null, false, 0, null, 0, null, null,
                    ListUtils.append(prev.pendingUploads, uploadMessage),
                    null, -1048705, 5630);
                return prev;
        }
    }
}
