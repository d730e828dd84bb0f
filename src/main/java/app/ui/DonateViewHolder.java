/*
 * Holds the views of one row: a container, a pulse indicator, a title and a close icon. It also
 * has two mutable public slots that start out null.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class DonateViewHolder {
    public Boolean attached;
    public final LinearLayout container;
    public final PulseView pulseView;
    public ActiveTaskItem sheet;
    public final CloseIconView stateHolder;
    public final TextView titleView;

    public DonateViewHolder(LinearLayout linearLayout, PulseView pulseView, TextView textView, CloseIconView closeIconView) {
        this.container = linearLayout;
        this.pulseView = pulseView;
        this.titleView = textView;
        this.stateHolder = closeIconView;
    }
}
