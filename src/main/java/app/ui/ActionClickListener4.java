/*
 * Routes a view click to one of three MainActivity handlers, chosen by the opCode fixed at
 * construction, and passes the stored activity, the stored image and the clicked view.
 */
package app.ui;

import android.view.View;

import com.cysarel.standalone.MainActivity;

public final class ActionClickListener4 implements View.OnClickListener {
    public final /* synthetic */ int opCode;
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ CapturedImage target;

    public /* synthetic */ ActionClickListener4(MainActivity mainActivity, CapturedImage capturedImage, int opCode) {
        this.opCode = opCode;
        this.activity = mainActivity;
        this.target = capturedImage;
    }

    public final void onClick(View view) {
        // Code 0 goes to the bubble-tap handler and 1 to the staged-photo view handler; 2 and any
        // other value fall to the default branch.
        switch (this.opCode) {
            case 0:
                MainActivity.onUserBubbleTap(this.activity, this.target, view);
                break;
            case 1:
                MainActivity.onStagedPhotoViewClick(this.activity, this.target, view);
                break;
            default:
                MainActivity.onStagedPhotoClick(this.activity, this.target, view);
                break;
        }
    }
}
