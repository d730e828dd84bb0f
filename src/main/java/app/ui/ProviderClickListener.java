/*
 * Switches the selected API provider when a provider option is clicked. It raises the shared busy
 * flag, stores provId in the shared provRef holder and through ChatStore, and replaces the key
 * field's text when it still shows the old provider's default model. It then refreshes the panel
 * styling with ClientEvents.applyProviderStyles and calls onSaved if one was given.
 */
package app.ui;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

import functions.AcceptCallback;
import runtime.BitmapHolder;
import runtime.BooleanRef;
import runtime.Checks;
import text.StringUtils;

public final class ProviderClickListener implements View.OnClickListener {
    public final BooleanRef isBusy;
    public final BitmapHolder provRef;
    public final String provId;
    public final Activity activity;
    public final EditText keyInput;
    public final AcceptCallback onSaved;
    public final BitmapHolder providerRef;
    public final boolean styleFlag;
    public final TextView actionButton;
    public final TextView statusView;
    public final LinearLayout panel;
    public final LinkedHashMap sliders;
    public final TextView hintView;
    public final EditText endpointInput;

    public ProviderClickListener(
            BooleanRef isBusy,
            BitmapHolder provRef,
            String provId,
            Activity activity,
            EditText keyInput,
            AcceptCallback onSaved,
            BitmapHolder providerRef,
            boolean styleFlag,
            TextView actionButton,
            TextView statusView,
            LinearLayout panel,
            LinkedHashMap sliders,
            TextView hintView,
            EditText endpointInput) {
        this.isBusy = isBusy;
        this.provRef = provRef;
        this.provId = provId;
        this.activity = activity;
        this.keyInput = keyInput;
        this.onSaved = onSaved;
        this.providerRef = providerRef;
        this.styleFlag = styleFlag;
        this.actionButton = actionButton;
        this.statusView = statusView;
        this.panel = panel;
        this.sliders = sliders;
        this.hintView = hintView;
        this.endpointInput = endpointInput;
    }

    @Override
    public void onClick(View view) {
        BooleanRef isBusy = this.isBusy;
        BitmapHolder provRef = this.provRef;
        String provId = this.provId;
        // provId and activity are checked before any state changes, so a null fails without
        // touching the busy flag.
        Checks.checkNotNullParameter("$provId", provId);
        Activity activity = this.activity;
        Checks.checkNotNullParameter("$activity", activity);
        EditText keyInput = this.keyInput;
        BitmapHolder providerRef = this.providerRef;
        TextView actionButton = this.actionButton;
        TextView statusView = this.statusView;
        LinearLayout panel = this.panel;
        LinkedHashMap sliders = this.sliders;
        TextView hintView = this.hintView;
        EditText endpointInput = this.endpointInput;
        // Set first and never cleared in this class.
        isBusy.value = true;
        try {
            // Any Throwable from haptic feedback is ignored, so the switch always proceeds.
            view.performHapticFeedback(3);
        } catch (Throwable th) {}

        // Read before provRef is overwritten below; afterwards it would give the new provider's
        // default instead.
        String oldDefaultModel = ChatStore.defaultModelFor((String) provRef.value);
        provRef.value = provId;
        ChatStore.setDaniApiProvider(activity, provId);
        Editable text = keyInput.getText();
        // Trimmed, and empty when the field has no text, so null never reaches equals.
        String currentText = text != null ? StringUtils.trim(text.toString()).toString() : null;
        if (currentText == null) currentText = "";
        // Only an untouched default is swapped: e.g. old default "m1" with field text " m1 "
        // becomes the new provider's default, while a custom value such as "m2" stays.
        if (currentText.equals(oldDefaultModel)) {
            keyInput.setText(ChatStore.defaultModelFor(provId));
        }
        ClientEvents.applyProviderStyles(
                providerRef, this.styleFlag, actionButton, statusView, panel, sliders,
                provRef, activity, hintView,
                endpointInput, keyInput);
        // onSaved runs last, after the styles already reflect the new provider.
        AcceptCallback callback = this.onSaved;
        if (callback != null) {
            callback.invoke();
        }
    }
}
