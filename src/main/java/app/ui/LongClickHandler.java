/*
 * Forwards a long press to MainActivity: mode 0 goes to the bubble handler and any other mode to
 * the multi-image bubble handler, each getting the stored float listener and the view.
 */
package app.ui;

import android.view.View;

import com.cysarel.standalone.MainActivity;

import functions.FloatListener;

public final class LongClickHandler implements View.OnLongClickListener {
    public final FloatListener target;
    public final int mode;

    public LongClickHandler(FloatListener target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onLongClick(View v) {
        switch (this.mode) {
            case 0:
                // The handler's boolean is returned unchanged and decides whether the long press
                // is consumed.
                return MainActivity.onBubbleLongClick(this.target, v);
            default:
                return MainActivity.onMultiImageBubbleLongClick(this.target, v);
        }
    }
}
