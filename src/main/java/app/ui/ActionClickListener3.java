/*
 * Routes a click on a pending media upload to one of two MainActivity handlers chosen by kind:
 * kind 0 runs the bubble-click handler, and every other kind value runs the remove handler.
 */
package app.ui;

import android.view.View;

import com.cysarel.standalone.MainActivity;

public final class ActionClickListener3 implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final PendingMediaUpload item;
    public ActionClickListener3(MainActivity activity, PendingMediaUpload item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
}

    public void onClick(View it) {
        switch (this.kind) {
            case 0:
MainActivity.handlePendingUploadBubbleClick(this.activity, this.item, it);
break;
default:
MainActivity.handlePendingUploadRemoveClick(this.activity, this.item, it);
}
    }
}
