package app.ui;

import android.app.Activity;

import functions.AcceptCallback;

/**
 * Runs a task for an activity on its UI thread; the tasks show Toasts and touch dialogs.
 */
public final class ActivityTasks {
    private ActivityTasks() {
    }

    public static void run(Activity activity, AcceptCallback task) {
        activity.runOnUiThread(task::invoke);
    }
}
