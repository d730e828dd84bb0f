/*
 * Forwards a long press to AssistActivity.handleButtonLongClick together with the label, icon,
 * confirmation flag and shared holder captured at construction. The boolean that handler returns
 * becomes the long-click result, so that handler decides whether the press is consumed.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysarel.standalone.AssistActivity;
import runtime.BitmapHolder;

public final class AssistLongClickListener implements View.OnLongClickListener {
    public final TextView label;
    public final AssistActivity activity;
    public final ImageView icon;
    public final boolean confirmLong;
    public final BitmapHolder state;
    public AssistLongClickListener(TextView label, AssistActivity activity, ImageView icon, boolean confirmLong, BitmapHolder state) {
        this.label = label;
        this.activity = activity;
        this.icon = icon;
        this.confirmLong = confirmLong;
        this.state = state;
}

    public boolean onLongClick(View it) {
return AssistActivity.handleButtonLongClick(this.label, this.activity, this.icon, this.confirmLong, this.state, it);
    }
}
