package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import kotlin.jvm.functions.Function1;

/**
 * Views of one pending-upload bubble in the chat list. onCancel receives the upload's localId when
 * its cancel control is tapped.
 */
public final class PendingUploadHolder {
    public final LinearLayout root;
    public final ImageView preview;
    public final ProgressRingView ring;
    public final TextView statusView;
    public final View cancelButton;
    public Function1 onCancel;

    public PendingUploadHolder(LinearLayout root, ImageView preview, ProgressRingView ring, TextView statusView, View cancelButton) {
        this.root = root;
        this.preview = preview;
        this.ring = ring;
        this.statusView = statusView;
        this.cancelButton = cancelButton;
    }
}
