/*
 * Handles clicks without state by action code. 1 goes to AssistActivity's panel handler, 0 to its
 * background handler, and any other code to MainActivity's overlay handler. Each handler gets only
 * the clicked view.
 */
package app.ui;

import android.view.View;

import com.cysarel.standalone.AssistActivity;
import com.cysarel.standalone.MainActivity;

public final class ViewClickListener implements View.OnClickListener {
    public final int action;

    public ViewClickListener(int action) {
        this.action = action;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.action) {
            case 1: {
                AssistActivity.onPanelClick(view);
                return;
            }
            case 0: {
                AssistActivity.onBackgroundClick(view);
                return;
            }
            default: {
                MainActivity.onOverlayClick(view);
            }
        }
    }
}
