/*
 * Runnable that focuses the inline composer when mode is 0 and otherwise hides the keyboard,
 * calling MainActivity's static helpers with the captured input manager and activity.
 */
package app.ui;

import android.view.inputmethod.InputMethodManager;

import com.cysarel.standalone.MainActivity;

public final class KeyboardToggleTask implements Runnable {
    public final int mode;
    public final InputMethodManager inputManager;
    public final MainActivity activity;

    public KeyboardToggleTask(InputMethodManager inputManager, MainActivity activity, int mode) {
        this.mode = mode;
        this.inputManager = inputManager;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                MainActivity.focusInlineComposer(inputManager, activity);
                break;
            // Every mode other than 0 ends up here.
            default:
                MainActivity.hideKeyboard(inputManager, activity);
                break;
        }
    }
}
