/*
 * Handles clicks for two dialog buttons, chosen by kind: confirming a photo crop, or submitting a
 * feedback form. Both paths share a BooleanRef busy flag that ignores repeat taps while work runs
 * and dims the button. Each path then hands its captured state to a background task:
 * ImageUploadTask on a daemon thread, or FeedbackTask on a one-shot single-thread executor. That
 * task also receives the flag, button and dialog. The crop path copies the overlay's rotation,
 * crop rectangle and stroke list before the thread starts, so later edits on the overlay do not
 * reach the task.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cysarel.standalone.MainActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import runtime.BitmapHolder;
import runtime.BooleanRef;
import runtime.Checks;
import text.StringUtils;

public final class ActionClickListener5 implements View.OnClickListener {
    // 0: confirm the crop, 1: send the feedback form
    public final int kind;
    /**
     * Guards against re-entry: a click while it is true does nothing. This class only ever sets it
     * to true, never back to false.
     */
    public final BooleanRef busy;
    // the source bitmap (kind 0) or the feedback input (kind 1)
    public final Object source;
    public final Activity activity;
    // the photo editor state (kind 0) or the details input (kind 1)
    public final Object extra;
    public final TextView button;
    /**
     * For kind 0 it holds the CropOverlayView, read as a property that must already be set; for
     * kind 1 it is only passed on to FeedbackTask.
     */
    public final BitmapHolder holder;
    public final Dialog dialog;

    /**
     * Builds the feedback-form variant (kind 1).
     */
    public ActionClickListener5(BooleanRef busy, EditText feedbackInput, Activity activity, EditText detailsInput, TextView button, BitmapHolder holder, Dialog dialog) {
        this.kind = 1;
        this.busy = busy;
        this.source = feedbackInput;
        this.activity = activity;
        this.extra = detailsInput;
        this.button = button;
        this.holder = holder;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        String raw;
        String details = null;
        int kind = this.kind;
        Dialog dialog = this.dialog;
        BooleanRef booleanRef = this.busy;
        TextView textView = this.button;
        Activity activity = this.activity;
        BitmapHolder bitmapHolder = this.holder;
        Object source = this.source;
        Object extra = this.extra;
        switch (kind) {
            case 0:
                Bitmap bitmap = (Bitmap) source;
                Checks.checkNotNullParameter("$sourceBitmap", bitmap);
                MainActivity mainActivity = (MainActivity) activity;
                AttachmentEditState chatStateUpdater = (AttachmentEditState) extra;
                // Ignore taps while an earlier crop encode is still running.
                if (booleanRef.value) {
                    return;
                }
                // Mark busy and dim the button before any other work, so a second tap sees the
                // flag.
                booleanRef.value = true;
                textView.setAlpha(0.6f);
                // Haptic feedback is best effort; any failure is swallowed so it cannot stop the
                // crop.
                try {
                    view.performHapticFeedback(3);
                } catch (Throwable unused) {
                }
                Object canvasValue = bitmapHolder.value;
                // The overlay must be set by the time the button is clickable; otherwise this
                // reports the uninitialized cropCanvas property and throws.
                if (canvasValue == null) {
                    Checks.throwUninitializedPropertyAccessException("cropCanvas");
                    throw null;
                }
                CropOverlayView cropOverlayView = (CropOverlayView) canvasValue;
                int rotation = cropOverlayView.rotation;
                // Copy the rectangle so later drags on the overlay do not change what the task
                // encodes.
                RectF rectF = new RectF(cropOverlayView.cropRect);
                Object strokesValue = bitmapHolder.value;
                if (strokesValue == null) {
                    Checks.throwUninitializedPropertyAccessException("cropCanvas");
                    throw null;
                }
                // Shallow copy of the stroke list, for the same reason as the rectangle copy.
                ArrayList arrayList = new ArrayList(((CropOverlayView) strokesValue).completedStrokes);
                Thread thread = new Thread(new ImageUploadTask(bitmap, rotation, rectF, arrayList, mainActivity, chatStateUpdater, dialog, booleanRef, textView), "CysaRel-CropEncode");
                // Daemon thread, so a pending encode does not keep the JVM alive on its own.
                thread.setDaemon(true);
                thread.start();
                return;
            default:
                EditText feedbackInput = (EditText) source;
                Checks.checkNotNullParameter("$activity", activity);
                EditText detailsInput = (EditText) extra;
                // Unlike the crop path, validation runs before the busy flag is set, so a rejected
                // submission leaves the form usable.
                if (booleanRef.value) {
                    return;
                }
                Editable text = feedbackInput.getText();
                // Null text ends up as an empty string and fails the length check; e.g. " a "
                // trims to "a" (length 1) and is rejected, while "ok" passes.
                String feedback = (text == null || (raw = text.toString()) == null) ? null : StringUtils.trim(raw).toString();
                if (feedback == null) {
                    feedback = "";
                }
                if (feedback.length() < 2) {
                    Context context = Localizer.appContext;
                    // Uses Localizer when an app context is set and falls back to the English text
                    // otherwise; focus then returns to the feedback field.
                    Toast.makeText(activity, context != null ? Localizer.localize(context, "Vui lòng nhập nội dung góp ý (ít nhất 2 ký tự)", "Please enter your feedback (at least 2 characters)") : "Please enter your feedback (at least 2 characters)", 0).show();
                    feedbackInput.requestFocus();
                    return;
                }
                // Details are optional: null or blank text becomes the empty string.
                Editable text2 = detailsInput.getText();
                String detailsRaw = text2 != null ? text2.toString() : null;
                if (detailsRaw != null) {
                    details = StringUtils.trim(detailsRaw).toString();
                }
                if (details == null) {
                    details = "";
                }
                // Only now lock the form: set busy, disable and dim the button, and show a sending
                // label.
                booleanRef.value = true;
                textView.setEnabled(false);
                textView.setAlpha(0.65f);
                Context context2 = Localizer.appContext;
                textView.setText(context2 != null ? Localizer.localize(context2, "Đang gửi...", "Sending...") : "Sending...");
                Context applicationContext = activity.getApplicationContext();
                // A fresh executor for each submission. shutdown in finally lets the queued task
                // finish, refuses new tasks, and lets the thread end afterwards.
                ExecutorService service = Executors.newSingleThreadExecutor();
                try {
                    service.execute(new FeedbackTask(applicationContext, details, bitmapHolder, feedback, activity, booleanRef, textView, dialog));
                } finally {
                    service.shutdown();
                }
                return;
        }
    }

    /**
     * Builds the crop-confirm variant (kind 0).
     */
    public ActionClickListener5(BooleanRef busy, TextView button, BitmapHolder holder, Bitmap sourceBitmap, MainActivity activity, AttachmentEditState chatStateUpdater, Dialog dialog) {
        this.kind = 0;
        this.busy = busy;
        this.button = button;
        this.holder = holder;
        this.source = sourceBitmap;
        this.activity = activity;
        this.extra = chatStateUpdater;
        this.dialog = dialog;
    }
}
