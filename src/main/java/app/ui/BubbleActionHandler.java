/*
 * Adapts one callback object to two roles chosen by mode. For modes 0 and 1 it receives the
 * touched View and passes the flag, activity and ChatMessage to MainActivity's edit trigger. It
 * returns TRUE so the long-press counts as consumed. Mode 2 is set by the JSON constructor; it
 * receives a DaniUiSnapshot and returns a changed copy. The fields are typed Object because each
 * constructor stores different kinds of value in them, so the casts in invoke rely on the mode
 * matching the constructor used.
 */
package app.ui;

import android.view.View;

import com.cysarel.standalone.MainActivity;

import org.json.JSONObject;

import functions.FloatListener;
import runtime.Checks;
import w.LambdaBase;

/** Bubble — long-press (mode 0, 1) và cập nhật trạng thái (mode 2). */
public final class BubbleActionHandler extends LambdaBase implements FloatListener {
    public final int mode;
    public final boolean isRemote;
    public final Object activity;
    public final Object target;
    public BubbleActionHandler(boolean isRemote, MainActivity activity, ChatMessage msg, int mode) {
        super();
        this.mode = mode;
        this.isRemote = isRemote;
        this.activity = activity;
        this.target = msg;
    }

    @Override
    public Object invoke(Object obj) {
        switch (mode) {
            case 0: {
                View view = (View) obj;
                Checks.checkParam("v", view);
                MainActivity.buildUserBubble$triggerEditWithHaptic(isRemote, (MainActivity) activity, (ChatMessage) target, view);
                return Boolean.TRUE;
            }
            case 1: {
                View v = (View) obj;
                Checks.checkParam("v", v);
                MainActivity.buildUserBubble$triggerEditWithHaptic(isRemote, (MainActivity) activity, (ChatMessage) target, v);
                return Boolean.TRUE;
            }
            default: {
                DaniUiSnapshot snap = (DaniUiSnapshot) obj;
                Checks.checkParam("it", snap);
                // The seventh flag given to copy is true exactly when activity (here the
                // JSONObject) is non-null. The text slot gets target only when isRemote is set,
                // and otherwise an empty string.
                return DaniUiSnapshot.copy(snap, false, false, false, false, false, activity != null, false,
                    null, false, false, 0, 0, null, null,
                    0.0f, 0, null, isRemote ? (String)target : "",
                    null, null, false, null, false, null, null, false, false,
                    false, null, null, false, null, null,
                    null, null, false, 0, null, 0,
                    null, null, null, null, -131105, 8191);
            }
        }
    }

    public BubbleActionHandler(JSONObject translation, boolean rtl, String text) {
        super();
        // Here activity holds the JSONObject, isRemote the rtl flag and target the text string,
        // which is the layout the default branch of invoke casts to.
        this.mode = 2;
        this.activity = translation;
        this.isRemote = rtl;
        this.target = text;
    }
}
