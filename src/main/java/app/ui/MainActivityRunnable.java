/*
 * Carries a MainActivity and two long values as a Runnable. Mode 0 reports a picked video as too
 * large, and any other mode calls the second oversized-file rejection.
 */
package app.ui;

import com.cysarel.standalone.MainActivity;

public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    /**
     * Both longs are passed through unchanged and in the same order; their meaning lies with the
     * MainActivity methods.
     */
    public final long first;
    public final long second;
    public final int mode;

    public MainActivityRunnable(MainActivity mainActivity, long first, long second, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.onPickedVideoTooLarge(this.activity, this.first, this.second);
                break;
            default:
                MainActivity.rejectOversizedPickedFile2(this.activity, this.first, this.second);
                break;
        }
    }
}
