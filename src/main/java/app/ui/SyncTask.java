/*
 * Holds the views and retry flag that are handed on to UpdateStatusRunnable. startSync changes
 * statusView directly, so it must run on the UI thread.
 */
package app.ui;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import functions.AcceptCallback;
import kotlin.Unit;
import runtime.BackgroundTask;

/**
 * Shows a localized syncing status, then runs UpdateStatusRunnable on a new thread. startSync returns
 * without waiting for it.
 */
public final class SyncTask extends BackgroundTask implements AcceptCallback {
    public final TextView statusView;
    public final Activity activity;
    public final LinearLayout container;
    /**
     * Passed through unchanged to UpdateStatusRunnable.
     */
    public final boolean retry;

    public SyncTask(Activity activity, LinearLayout container, TextView statusView, boolean retry) {
        this.statusView = statusView;
        this.activity = activity;
        this.container = container;
        this.retry = retry;
    }

    @Override
    public final Object startSync() {
        List list = Localizer.languages;
        Activity activity = this.activity;
        // Localizer picks one of the two texts for this activity.
        String string = Localizer.localize(activity, "Đang đồng bộ...", "Syncing...");
        TextView textView = this.statusView;
        textView.setText(string);
        // 0 is View.VISIBLE, revealing the status view in case it was hidden.
        textView.setVisibility(0);
        new Thread(new UpdateStatusRunnable(activity, this.container, textView, this.retry)).start();
        // Unit.INSTANCE is returned because the task has no value to give back.
        return Unit.INSTANCE;
    }
}
