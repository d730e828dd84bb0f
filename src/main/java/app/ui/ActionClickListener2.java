/*
 * Routes a click on an attachment control to one of two static MainActivity handlers, picked by
 * the mode fixed at construction. The listener does no work of its own. It holds the shared flag
 * holder, the attachment controller, the activity, a text, a progress bar, a status view and a
 * label. It passes all of these, plus the clicked view, to the chosen handler, in the same order
 * for both.
 */
package app.ui;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysarel.standalone.MainActivity;

import runtime.BooleanRef;

public final class ActionClickListener2 implements View.OnClickListener {
    /**
     * Passed by reference, so the handlers can read and change one flag that persists across
     * clicks on this listener.
     */
    public final BooleanRef state;
    public final FileAttachment controller;
    public final MainActivity activity;
    public final String text;
    public final ProgressBar progressBar;
    public final TextView statusView;
    public final String label;
    public final int mode;

    public ActionClickListener2(BooleanRef booleanRef, FileAttachment attachmentController, MainActivity mainActivity, String text, ProgressBar progressBar, TextView textView, String label, int mode) {
        this.mode = mode;
        this.state = booleanRef;
        this.controller = attachmentController;
        this.activity = mainActivity;
        this.text = text;
        this.progressBar = progressBar;
        this.statusView = textView;
        this.label = label;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 goes to the primary handler; every other mode value, not only 1, goes to the
        // secondary one.
        switch (this.mode) {
            case 0:
                TextView textView = this.statusView;
                BooleanRef booleanRef = this.state;
                String text = this.text;
                ProgressBar progressBar = this.progressBar;
                MainActivity.onAttachmentPrimaryClick(booleanRef, this.controller, this.activity, text, progressBar, textView, this.label, view);
                break;
            default:
                TextView textView2 = this.statusView;
                BooleanRef booleanRef2 = this.state;
                String text2 = this.text;
                ProgressBar progressBar2 = this.progressBar;
                MainActivity.onAttachmentSecondaryClick(booleanRef2, this.controller, this.activity, text2, progressBar2, textView2, this.label, view);
                break;
        }
    }
}
