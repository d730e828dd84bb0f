/*
 * Sends a click on a chat message view to a static MainActivity handler picked by the action code.
 * The activity, the message and the clicked view are passed along.
 */
package app.ui;

import android.view.View;

import com.cysarel.standalone.MainActivity;

public final class MainClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final ChatMessage item;

    public MainClickListener(final MainActivity activity, final ChatMessage item, int n) {
        this.action = n;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(final View view) {
        // Codes 0 to 5 are tap, open, select, toggle, expand and dismiss. Any other code, such as
        // 6 or -1, opens the item menu, so every value is handled.
        switch (this.action) {
            case 5: {
                MainActivity.onItemDismiss(this.activity, this.item, view);
                return;
            }
            case 4: {
                MainActivity.onItemExpand(this.activity, this.item, view);
                return;
            }
            case 3: {
                MainActivity.onItemToggle(this.activity, this.item, view);
                return;
            }
            case 2: {
                MainActivity.onItemSelect(this.activity, this.item, view);
                return;
            }
            case 1: {
                MainActivity.onItemOpen(this.activity, this.item, view);
                return;
            }
            case 0: {
                MainActivity.onItemTap(this.activity, this.item, view);
                return;
            }
            default: {
                MainActivity.onItemMenu(this.activity, this.item, view);
            }
        }
    }
}
