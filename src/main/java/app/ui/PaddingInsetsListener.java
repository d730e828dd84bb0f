/*
 * Pads a top bar and a bottom bar so their content clears the system window insets. The top inset
 * is added to the top bar's top padding and the bottom inset to the bottom bar's bottom padding,
 * each on top of fixed dp spacing.
 */
package app.ui;

import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.cysarel.standalone.MainActivity;
import runtime.Checks;

public final class PaddingInsetsListener implements View.OnApplyWindowInsetsListener {
    public final /* synthetic */ LinearLayout topBar;
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ LinearLayout bottomBar;

    public /* synthetic */ PaddingInsetsListener(LinearLayout topBar, MainActivity activity, LinearLayout bottomBar) {
        this.topBar = topBar;
        this.activity = activity;
        this.bottomBar = bottomBar;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        LinearLayout topBar = this.topBar;
        MainActivity activity = this.activity;
        LinearLayout bottomBar = this.bottomBar;
        Checks.checkNotNullParameter("<anonymous parameter 0>", view);
        Checks.checkNotNullParameter("insets", windowInsets);
        // Only the top and bottom insets are read; left and right insets are ignored.
        int systemWindowInsetTop = windowInsets.getSystemWindowInsetTop();
        int systemWindowInsetBottom = windowInsets.getSystemWindowInsetBottom();
        // Padding is set in full on every call, so repeated inset dispatches replace the inset
        // rather than stacking it.
        topBar.setPadding(CanvasToolUtils.dpToPx(activity, 8.0f), systemWindowInsetTop + CanvasToolUtils.dpToPx(activity, 8.0f), CanvasToolUtils.dpToPx(activity, 10.0f), CanvasToolUtils.dpToPx(activity, 6.0f));
        bottomBar.setPadding(CanvasToolUtils.dpToPx(activity, 12.0f), CanvasToolUtils.dpToPx(activity, 6.0f), CanvasToolUtils.dpToPx(activity, 12.0f), systemWindowInsetBottom + CanvasToolUtils.dpToPx(activity, 12.0f));
        // The insets are returned unconsumed, so they are still available after this listener.
        return windowInsets;
    }
}
