/*
 * One click listener for four behaviours chosen by kind, using four Object fields whose meaning
 * depends on it. Kind 0 opens a checkout page for a selected plan and shows a notice. Kind 1
 * toggles a manual-config section. Kind 2 records terms acceptance and runs a callback. The
 * default kind opens a photo viewer. The four-argument constructors fix the kind and field layout;
 * the five-argument one takes the kind directly.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cysarel.standalone.MainActivity;

import java.util.List;

import functions.AcceptCallback;
import runtime.BitmapHolder;
import runtime.BooleanRef;
import runtime.Checks;
import runtime.FunctionBase;

public final class ViewClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object state;
    public final Object dialog;
    public final Object activity;
    public final Object view;


    /**
     * For kind 0, state and dialog are BitmapHolders, activity is an Activity and view a TextView.
     * For the default kind, state is the MainActivity, dialog a ChatMessage, activity a String and
     * view an ImageView.
     */
    public ViewClickHandler(Object state, Object dialog, Object activity, View view, int i) {
        this.kind = i;
        this.state = state;
        this.dialog = dialog;
        this.activity = activity;
        this.view = view;
    }

    /**
     * Fixes kind 2; the callback is stored in view and cast back before it is invoked.
     */
    public ViewClickHandler(BooleanRef expandedRef, Activity activity, Dialog localDialog, AcceptCallback acceptCallback) {
        this.kind = 2;
        this.state = expandedRef;
        this.activity = activity;
        this.dialog = localDialog;
        this.view = (FunctionBase) acceptCallback;
    }

    /**
     * Fixes kind 1; the section is stored in dialog and the toggle label in view.
     */
    public ViewClickHandler(BooleanRef expandedRef, LinearLayout manualConfigSection, TextView manualConfigToggle, Activity activity) {
        this.kind = 1;
        this.state = expandedRef;
        this.dialog = manualConfigSection;
        this.view = manualConfigToggle;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.kind;
        switch (i) {
            case 0: {
                final BitmapHolder planHolder = (BitmapHolder) this.state;
                final BitmapHolder displayBillingPlan = (BitmapHolder) this.dialog;
                final Activity activity = (Activity) this.activity;
                Checks.checkNotNullParameter("$activity", activity);
                TextView billingBadge = (TextView) this.view;
                // Clicking the plan that is already current does nothing.
                if(!Checks.areEqual(planHolder.value, displayBillingPlan.value)) {
                    try {
                        // A failure of haptic feedback is ignored, so the checkout still opens.
                        view.performHapticFeedback(3);

                    } catch(Throwable ignored) {
                    }
                    String planLabel;
                    // Any value other than "pro", null included, is labelled Premium.
                    if(Checks.areEqual(displayBillingPlan.value, "pro")) {
                        planLabel = "Pro";
                    } else {
                        planLabel = "Premium";
                    }
                    // Localizer.format picks the Vietnamese or English text and puts the plan
                    // label into {0}.
                    billingBadge.setText(Localizer.format("Đang mở cổng thanh toán an toàn cho gói {0}. Gói sẽ tự động đồng bộ sau khi hoàn tất.", "Opening secure checkout for {0}. Your plan will sync automatically after checkout.", planLabel));
                    billingBadge.setVisibility(View.VISIBLE);
                    try {
                        // The plan value goes into the query string without encoding.
                        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://billing.example/?plan=" + displayBillingPlan.value + "#plans")));
                    } catch(Throwable ignored2) {
                        List entries = Localizer.languages;
                        Context appContext = Localizer.appContext;
                        // When no activity can handle the intent, a short toast is shown; without
                        // an app context in Localizer, the English text is used.
                        Toast.makeText(activity, appContext != null ? Localizer.localize(appContext, "Không thể mở trình duyệt", "Could not open browser") : "Could not open browser", 0).show();
                    }
                }
                return;
            }
            case 1: {
                BooleanRef expandedRef = (BooleanRef) this.state;
                LinearLayout manualConfigSection = (LinearLayout) this.dialog;
                TextView manualConfigToggle = (TextView) this.view;
                Activity activity = (Activity) this.activity;
                Checks.checkNotNullParameter("$activity", activity);
                boolean expanded = expandedRef.value;
                expandedRef.value = !expanded;
                // expanded is the value before toggling: a shown section becomes GONE (8) and a
                // hidden one becomes VISIBLE (0).
                if(expanded) {
                    i = 8;
                } else {
                    i = 0;
                }
                manualConfigSection.setVisibility(i);
                List entries = Localizer.languages;
                boolean nowExpanded = expandedRef.value;
                // The label is based on the new value, so it names the action the next click
                // performs.
                manualConfigToggle.setText(Localizer.localize(activity, nowExpanded ? "Ẩn tự cấu hình" : "Tự cấu hình (Manual Config)", nowExpanded ? "Hide manual config" : "Manual Config"));
                return;
            }
            case 2: {
                BooleanRef termsChecked = (BooleanRef) this.state;
                Activity activity = (Activity) this.activity;
                Checks.checkNotNullParameter("$activity", activity);
                Dialog dialog = (Dialog) this.dialog;
                FunctionBase filled = (FunctionBase) this.view;
                // Without the box ticked, the click does nothing and the dialog stays open.
                if(termsChecked.value) {
                    ChatStore chatStore = ChatStore.INSTANCE;
                    // apply writes in the background; the dialog is dismissed and the callback
                    // runs without waiting for it.
                    ChatStore.getPrefs(activity).edit().putBoolean("legal_terms_accepted_v1", true).apply();
                    dialog.dismiss();
                    ((AcceptCallback) filled).invoke();
                }
                return;
            }
            default: {
                String saveBase = (String) this.activity;

                ImageView image = (ImageView) this.view;
                // The clicked view is passed on along with the captured image view and save base.
                MainActivity.openPhotoViewer((MainActivity) this.state, (ChatMessage) this.dialog, saveBase, image, view);
                return;
            }
        }
    }

}
