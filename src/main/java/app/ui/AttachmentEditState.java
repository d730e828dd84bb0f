package app.ui;

import com.cysarel.standalone.MainActivity;

/**
 * State of the photo editor: the staged photo being edited and the activity whose staged strip
 * shows it. ImageUploadTask mode 2 writes the edit result into pendingImage.
 */
public final class AttachmentEditState {
    public final CapturedImage pendingImage;
    public final MainActivity activity;

    public AttachmentEditState(CapturedImage pendingImage, MainActivity activity) {
        this.pendingImage = pendingImage;
        this.activity = activity;
    }
}
