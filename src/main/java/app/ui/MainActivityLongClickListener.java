/*
 * Long-click listener that passes the flag, the activity, the chat message and the pressed view to
 * one of three static MainActivity handlers chosen by kind. It returns that handler's result as
 * whether the long click was consumed.
 */
package app.ui;

import android.view.View;

import com.cysarel.standalone.MainActivity;

public final class MainActivityLongClickListener implements View.OnLongClickListener {
    /**
     * 0 selects onUserBubbleLongPress, 1 selects onUserBubbleLongClick, and any other value
     * selects onUserBubbleLongClick2.
     */
    public final int kind;
    public final boolean flag;
    public final MainActivity activity;
    public final ChatMessage holder;

    public MainActivityLongClickListener(boolean flag, MainActivity activity, ChatMessage holder, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.activity = activity;
        this.holder = holder;
    }

    @Override
    public final boolean onLongClick(View view) {
        MainActivity thisRef = this.activity;
        ChatMessage card = this.holder;
        switch (this.kind) {
            case 0:
                return MainActivity.onUserBubbleLongPress(this.flag, thisRef, card, view);
            case 1:
                return MainActivity.onUserBubbleLongClick(this.flag, thisRef, card, view);
            default:
                return MainActivity.onUserBubbleLongClick2(this.flag, thisRef, card, view);
        }
    }
}
