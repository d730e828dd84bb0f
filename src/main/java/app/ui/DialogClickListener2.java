/*
 * Routes a click inside a text-input dialog to MainActivity with the input field, the dialog and
 * the ChatMessage it concerns. Kind 0 submits the text as an image description, and any other kind
 * submits it as a reply to that message.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.cysarel.standalone.MainActivity;

public final class DialogClickListener2 implements View.OnClickListener {
    public final int kind;
    public final EditText input;
    public final MainActivity activity;
    public final Dialog dialog;
    public final ChatMessage callbackTarget;
    public DialogClickListener2(EditText input, MainActivity activity, Dialog dialog, ChatMessage hit, int kind) {
        this.kind = kind;
        this.input = input;
        this.activity = activity;
        this.dialog = dialog;
        this.callbackTarget = hit;
}

    public void onClick(View it) {
        // kind is fixed at construction, so one instance always performs the same action.
        switch (this.kind) {
            case 0:
                    MainActivity.submitImageDescription(this.input, this.activity, this.dialog, this.callbackTarget, it);
                break;
default:
                    MainActivity.submitMessageReply(this.input, this.activity, this.dialog, this.callbackTarget, it);
break;
}
    }
}
