package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Views of one conversation row in the session drawer, made by SessionDrawer.ensureRowCount.
 * sessionId and displayTitle are written by bindSessionRow and read by the row's click and
 * long-click listeners, which were built with this entry; both start empty.
 */
public final class SessionEntry {
    public final LinearLayout root;
    public final TextView label;
    public final LinearLayout row;
    public final GradientDrawable rowBackground;
    public final TextView titleView;
    public final TextView statusView;
    public final TextView costView;
    public final View dotView;
    public final GradientDrawable dotBackground;
    public String sessionId;
    public String displayTitle;

    public SessionEntry(LinearLayout root, TextView label, LinearLayout row, GradientDrawable rowBackground, TextView titleView,
            TextView statusView, TextView costView, View dotView, GradientDrawable dotBackground) {
        this.root = root;
        this.label = label;
        this.row = row;
        this.rowBackground = rowBackground;
        this.titleView = titleView;
        this.statusView = statusView;
        this.costView = costView;
        this.dotView = dotView;
        this.dotBackground = dotBackground;
        this.sessionId = "";
        this.displayTitle = "";
    }
}
