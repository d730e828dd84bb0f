/*
 * Handles a click on a tier card. It first tries haptic feedback, ignoring any failure, then
 * writes the card's tierId into the shared pending holder. It then calls
 * AccountPlanDialog.bindPlanState with the views, ids, flag and list captured when the listener
 * was built, so the dialog redraws around the new selection. All fields are fixed at construction
 * and read again on each click.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import runtime.BitmapHolder;
import runtime.Checks;

// Click on a tier card: stores the selected tier and refreshes the plan dialog.
public final class ActionClickListener implements View.OnClickListener {
    public final BitmapHolder         pendingValue;
    public final TierCardUi    source;
    public final BitmapHolder         resultHolder;
    public final Activity      activity;
    public final TextView      labelView;
    public final int           styleId;
    public final int           colorId;
    public final boolean       enabled;
    public final ArrayList     items;
    public final TextView      countView;
    public ActionClickListener(BitmapHolder pending, TierCardUi src, BitmapHolder active, Activity activity, TextView label, int style, int color, boolean enabled, ArrayList items, TextView count) {
        this.pendingValue = pending;
        this.source = src;
        this.resultHolder = active;
        this.activity = activity;
        this.labelView = label;
        this.styleId = style;
        this.colorId = color;
        this.enabled = enabled;
        this.items = items;
        this.countView = count;
    }
    @Override public void onClick(View v) {
        BitmapHolder pending = pendingValue;
        TierCardUi src = source;
        BitmapHolder active = resultHolder;
        Activity activity = this.activity;
        Checks.checkNotNullParameter("$activity", activity);
        TextView labelView = this.labelView;
        ArrayList items = this.items;
        TextView countView = this.countView;
        try {
            // A haptic failure is swallowed so that the selection below still happens.
            v.performHapticFeedback(3);
        } catch (Throwable ignored) {
        }
        // This must be set before bindPlanState, which receives the same pending holder and reads
        // the new tier from it.
        pending.value = src.tierId;
        int colorId = this.colorId;
        boolean enabled = this.enabled;
        AccountPlanDialog.bindPlanState(active, activity, labelView, styleId, colorId, enabled, items, pending, countView);
    }
}
