/*
 * Transforms that register a newly started upload. Both kinds put the upload at the end of
 * pendingUploads and switch the snapshot to "thinking". A task label that is already set is kept;
 * a blank one gets a localized default. Kind 0 uses a file-upload label and any other kind a
 * video-upload label, and the two branches differ only in that text.
 */
package app.ui;

import android.content.Context;
import collections.ListUtils;
import kotlin.jvm.functions.Function1;
import runtime.Checks;
import text.StringChecks;

import runtime.LambdaBase;

public final class UploadStartTransform extends LambdaBase implements Function1 {
    public final int kind;
    public final PendingMediaUpload upload;

    public UploadStartTransform(PendingMediaUpload upload, int kind) {
        super();
        this.kind = kind;
        this.upload = upload;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0: {
                DaniUiSnapshot prev = (DaniUiSnapshot) value;
                Checks.checkNotNullParameter("prev", prev);
                String task = prev.daniTask;
                // An existing task label, for example from work already running, is kept rather
                // than overwritten. Without an app context the English text is used.
                if (StringChecks.isBlank(task)) {
                    Context context = Localizer.appContext;
                    task = (context != null) ? Localizer.localize(context, "Đang tải tệp lên Dani...", "Uploading file to Dani...") : "Uploading file to Dani...";
                }
                // The new upload is appended after any uploads already pending, and the state is
                // set to "thinking" together with the task label.
                return DaniUiSnapshot.copy(prev, false, false, false, false, false, false, false, "thinking", false, false, 0, 0, null, null, 0.0F, 0, null, null, task, null, false, null, false, null, null, false, false, false, null, null, true, null, null, null, null, false, 0, null, 0, null, null, ListUtils.append((prev.pendingUploads), this.upload), null, -1048705, 5630);
            }
            // This branch handles every kind other than 0.
            default: {
                DaniUiSnapshot prev = (DaniUiSnapshot) value;
                Checks.checkNotNullParameter("prev", prev);
                String task = prev.daniTask;
                if (StringChecks.isBlank(task)) {
                    Context context = Localizer.appContext;
                    task = (context != null) ? Localizer.localize(context, "Đang tải video lên Dani...", "Uploading video to Dani...") : "Uploading video to Dani...";
                }
                return DaniUiSnapshot.copy(prev, false, false, false, false, false, false, false, "thinking", false, false, 0, 0, null, null, 0.0F, 0, null, null, task, null, false, null, false, null, null, false, false, false, null, null, true, null, null, null, null, false, 0, null, 0, null, null, ListUtils.append((prev.pendingUploads), this.upload), null, -1048705, 5630);
            }
        }
    }
}
