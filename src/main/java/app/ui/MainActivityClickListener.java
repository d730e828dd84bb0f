/*
 * Routes a click to one of eight static MainActivity handlers, chosen by the type fixed at
 * construction, so one listener class can serve several buttons. Types 0 through 6 map in order to
 * the first through seventh action handlers, and each handler receives the activity and the
 * clicked view.
 */
package app.ui;

import android.view.View;

import com.cysarel.standalone.MainActivity;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int type;
    public final MainActivity mainActivity;


    public MainActivityClickListener(MainActivity mainActivity, int type) {
        this.type = type;
        this.mainActivity = mainActivity;
    }


    @Override
    public void onClick(View v) {
        switch (this.type) {
            case 0:
                MainActivity.onFirstActionClick(this.mainActivity, v);
                break;
            case 1:
                MainActivity.onSecondActionClick(this.mainActivity, v);
                break;
            case 2:
                MainActivity.onThirdActionClick(this.mainActivity, v);
                break;
            case 3:
                MainActivity.onFourthActionClick(this.mainActivity, v);
                break;
            case 4:
                MainActivity.onFifthActionClick(this.mainActivity, v);
                break;
            case 5:
                MainActivity.onSixthActionClick(this.mainActivity, v);
                break;
            case 6:
                MainActivity.onSeventhActionClick(this.mainActivity, v);
                break;
            // Any other type value, including negative ones, goes to the inline composer bar
            // handler.
            default:
                MainActivity.onInlineComposerBarClick2(this.mainActivity, v);
                break;
        }
    }
}
