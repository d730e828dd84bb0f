/*
 * Click handler for one payment amount chip. Each chip gets its own listener with its own fixed
 * amount. All of them share one selection IntRef, one chip map and one donate button. A tap writes
 * the amount into the shared IntRef, then AccountPlanDialog.updateAmountButtons restyles the chips
 * and the donate button.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.LinkedHashMap;

import runtime.Checks;
import runtime.IntRef;

public final class PaypalChipListener implements View.OnClickListener {
    public final Activity activity;
    public final int amount;
    public final LinkedHashMap chips;
    public final TextView donateButton;
    public final boolean dark;
    public final IntRef selected;

    public PaypalChipListener(IntRef intRef, int i, LinkedHashMap linkedHashMap, boolean z, TextView textView, Activity activity) {
        this.selected = intRef;
        this.amount = i;
        this.chips = linkedHashMap;
        this.dark = z;
        this.donateButton = textView;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        IntRef intRef = this.selected;
        Checks.checkNotNullParameter("$selectedPaypalUsd", intRef);
        LinkedHashMap linkedHashMap = this.chips;
        Checks.checkNotNullParameter("$paypalChips", linkedHashMap);
        TextView textView = this.donateButton;
        Checks.checkNotNullParameter("$btnDonatePaypal", textView);
        Activity activity = this.activity;
        Checks.checkNotNullParameter("$activity", activity);
        // A failing haptic call is swallowed so the selection still updates.
        try {
            view.performHapticFeedback(3);
        } catch (Throwable unused) {
        }
        // The selection is written before the restyle, because updateAmountButtons receives this
        // same IntRef and so sees the new amount.
        intRef.value = this.amount;
        AccountPlanDialog.updateAmountButtons(linkedHashMap, intRef, this.dark, textView, activity);
    }
}
