/*
 * Forwards a click to one of four static MainActivity handlers chosen by the action code, passing
 * the stored activity, string argument and BitmapHolder along with the clicked view.
 */
package app.ui;

import android.view.View;

import com.cysarel.standalone.MainActivity;

import runtime.BitmapHolder;

public final class MainActivityClickListener2 implements View.OnClickListener {
    // Selects which MainActivity handler this listener forwards to.
    public final int action;
    public final MainActivity activity;
    public final String argument;
    public final BitmapHolder target;

    public MainActivityClickListener2(final MainActivity mainActivity, final String str, final BitmapHolder bitmapHolder, final int action) {
        this.action = action;
        this.activity = mainActivity;
        this.argument = str;
        this.target = bitmapHolder;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.action) {
            case 0:
                MainActivity.onPrimaryActionClick(this.activity, this.argument, this.target, view);
                return;
            case 1:
                MainActivity.onSecondaryActionClick(this.activity, this.argument, this.target, view);
                return;
            case 2:
                MainActivity.onTertiaryActionClick(this.activity, this.argument, this.target, view);
                return;
            // Any action other than 0, 1 or 2, including negative values, goes to the fallback
            // handler.
            default:
                MainActivity.onFallbackActionClick(this.activity, this.argument, this.target, view);
                return;
        }
    }
}
