/*
 * Drives three settings buttons, with the constructor used deciding the mode: the first gives mode
 * 0, switching the brain source to "agent"; the second gives mode 1, switching it to "api"; the
 * third gives mode 2, validating and saving the typed key and model under "api". The BooleanRef
 * flags and BitmapHolder values are shared with the code that built the listeners, so a change
 * made by one is seen by the others. Each path that changes something writes ChatStore, restyles
 * via ClientEvents.applyProviderStyles, calls onSaved if present and, except when mode 1 finds no
 * key, hands off to ClientEvents.runAsync with a localized status message.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;

import functions.AcceptCallback;
import runtime.BitmapHolder;
import runtime.BooleanRef;
import runtime.Checks;
import text.StringUtils;

public final class SettingsClickListener implements View.OnClickListener {
    /** 0: switch to agent, 1: switch to custom API, 2: save API config. */
    public final int mode;
    /**
     * Shared busy flag: modes 0 and 1 set it on every click, and mode 2 does nothing while it is
     * set.
     */
    public final BooleanRef isBusy;
    /**
     * Shared flag raised at the start of a mode 2 click, even when validation then stops that
     * click; modes 0 and 1 only pass it on to runAsync.
     */
    public final BooleanRef pending;
    public final EditText keyInput;
    public final EditText endpointInput;
    public final Activity activity;
    public final TextView actionButton;
    public final BitmapHolder providerRef;
    public final BitmapHolder apiKeyRef;
    public final AcceptCallback onSaved;
    public final boolean styleFlag;
    public final TextView statusView;
    public final TextView hintView;
    public final LinearLayout panel;
    public final LinkedHashMap viewMap;
    public final TextView messageView;

    /**
     * Mode 0 constructor. The three constructors take overlapping parameter types in different
     * orders, so swapped EditText or TextView arguments still compile; match each order exactly.
     */
    public SettingsClickListener(BooleanRef isBusy, BitmapHolder providerRef, Activity activity,
            AcceptCallback onSaved, EditText keyInput, BitmapHolder apiKeyRef, boolean styleFlag,
            TextView actionButton, TextView statusView, LinearLayout panel,
            LinkedHashMap viewMap, TextView hintView, EditText endpointInput,
            BooleanRef pending, TextView messageView) {
        this.mode = 0;
        this.isBusy = isBusy;
        this.providerRef = providerRef;
        this.activity = activity;
        this.onSaved = onSaved;
        this.keyInput = keyInput;
        this.apiKeyRef = apiKeyRef;
        this.styleFlag = styleFlag;
        this.actionButton = actionButton;
        this.statusView = statusView;
        this.panel = panel;
        this.viewMap = viewMap;
        this.hintView = hintView;
        this.endpointInput = endpointInput;
        this.pending = pending;
        this.messageView = messageView;
    }

    /**
     * Mode 1 constructor: the same fields as mode 0, taken in a different argument order.
     */
    public SettingsClickListener(BooleanRef isBusy, BitmapHolder providerRef, Activity activity,
            AcceptCallback onSaved, EditText keyInput, EditText endpointInput,
            BitmapHolder apiKeyRef, boolean styleFlag, TextView actionButton, TextView statusView,
            LinearLayout panel, LinkedHashMap viewMap, TextView hintView,
            BooleanRef pending, TextView messageView) {
        this.mode = 1;
        this.isBusy = isBusy;
        this.providerRef = providerRef;
        this.activity = activity;
        this.onSaved = onSaved;
        this.keyInput = keyInput;
        this.endpointInput = endpointInput;
        this.apiKeyRef = apiKeyRef;
        this.styleFlag = styleFlag;
        this.actionButton = actionButton;
        this.statusView = statusView;
        this.panel = panel;
        this.viewMap = viewMap;
        this.hintView = hintView;
        this.pending = pending;
        this.messageView = messageView;
    }

    /**
     * Mode 2 constructor.
     */
    public SettingsClickListener(BooleanRef isBusy, BooleanRef pending, EditText keyInput, EditText endpointInput,
            Activity activity, TextView actionButton, BitmapHolder providerRef, BitmapHolder apiKeyRef,
            AcceptCallback onSaved, boolean styleFlag, TextView statusView, TextView hintView,
            LinearLayout panel, LinkedHashMap viewMap, TextView messageView) {
        this.mode = 2;
        this.isBusy = isBusy;
        this.pending = pending;
        this.keyInput = keyInput;
        this.endpointInput = endpointInput;
        this.activity = activity;
        this.actionButton = actionButton;
        this.providerRef = providerRef;
        this.apiKeyRef = apiKeyRef;
        this.onSaved = onSaved;
        this.styleFlag = styleFlag;
        this.statusView = statusView;
        this.hintView = hintView;
        this.panel = panel;
        this.viewMap = viewMap;
        this.messageView = messageView;
    }

    @Override
    public void onClick(View view) {
        BooleanRef isBusy = this.isBusy;
        BitmapHolder providerRef = this.providerRef;
        Activity activity = this.activity;
        // Checked for every mode before the switch, so a null activity fails even on paths that
        // would return early.
        Checks.checkNotNullParameter("$activity", activity);
        EditText keyInput = this.keyInput;
        BitmapHolder apiKeyRef = this.apiKeyRef;
        TextView actionButton = this.actionButton;
        TextView statusView = this.statusView;
        LinearLayout panel = this.panel;
        LinkedHashMap viewMap = this.viewMap;
        TextView hintView = this.hintView;
        EditText endpointInput = this.endpointInput;
        BooleanRef pending = this.pending;
        TextView messageView = this.messageView;
        switch (this.mode) {
            case 0: {
                // Set before the no-change check, so even a tap on the already active source marks
                // the panel busy.
                isBusy.value = true;
                try {
                    // Any Throwable from haptic feedback is swallowed, so it cannot abort the
                    // switch.
                    view.performHapticFeedback(3);
                } catch (Throwable th) {
                }
                String provId = "agent";
                // Only a real change is stored, restyled and synced; tapping "agent" while it is
                // already selected stops here.
                if (!Checks.areEqual(providerRef.value, provId)) {
                    providerRef.value = provId;
                    ChatStore.setBrainSource(activity, provId);
                    ChatStore.touchBrainConfigModified(activity);
                    ClientEvents.applyProviderStyles(
                            providerRef, this.styleFlag, actionButton, statusView, panel, viewMap, apiKeyRef,
                            activity, hintView, endpointInput, keyInput);
                    AcceptCallback onSaved = this.onSaved;
                    if (onSaved != null) {
                        onSaved.invoke();
                    }
                    // The trimmed key field is read after onSaved runs, so it reflects any change
                    // that callback makes to the field.
                    Editable text = keyInput.getText();
                    String key = text != null ?
                            StringUtils.trim(text.toString()).toString() :
                            null;
                    if (key == null) {
                        key = "";
                    }
                    // appKey is whatever apiKeyRef currently holds, passed through unchanged.
                    String appKey = (String) apiKeyRef.value;
                    Context context = Localizer.appContext;
                    String msg;
                    if (context == null) {
                        msg = "Switched to Direct at Agent";
                    } else {
                        msg = Localizer.localize(context,
                                "\u0110\u00e3 chuy\u1ec3n v\u1ec1 x\u1eed l\u00fd tr\u1ef1c ti\u1ebfp t\u1ea1i Agent",
                                "Switched to Direct at Agent");
                    }
                    // The fourth string argument is null here, where mode 1 passes its resolved
                    // key.
                    ClientEvents.runAsync(activity, pending, messageView,
                            onSaved, providerRef, this.styleFlag, actionButton, statusView,
                            panel, viewMap, apiKeyRef, hintView, endpointInput, keyInput,
                            provId, appKey, key, null, msg);
                }
                return;
            }
            case 1: {
                isBusy.value = true;
                try {
                    view.performHapticFeedback(3);
                } catch (Throwable th) {
                }
                // As in mode 0, when "api" is already selected nothing happens beyond the busy
                // flag and haptics.
                if (!Checks.areEqual(providerRef.value, "api")) {
                    providerRef.value = "api";
                    ChatStore.setBrainSource(activity, "api");
                    ChatStore.touchBrainConfigModified(activity);
                    ClientEvents.applyProviderStyles(
                            providerRef, this.styleFlag, actionButton, statusView, panel, viewMap, apiKeyRef,
                            activity, hintView, endpointInput, keyInput);
                    AcceptCallback onSaved = this.onSaved;
                    if (onSaved != null) {
                        onSaved.invoke();
                    }
                    Editable text = keyInput.getText();
                    String key = text != null ?
                            StringUtils.trim(text.toString()).toString() :
                            null;
                    if (key == null) {
                        key = "";
                    }
                    // The endpointInput text serves as the key here; when it is blank, the stored
                    // key from ChatStore.getDaniApiKey is used.
                    Editable endpointText = endpointInput.getText();
                    String apiKey = endpointText != null ?
                            StringUtils.trim(endpointText.toString()).toString() :
                            null;
                    if (apiKey == null) {
                        apiKey = "";
                    }
                    if (apiKey.length() == 0) {
                        apiKey = ChatStore.getDaniApiKey(activity);
                    }
                    // With no remote key flag and no key from either source, only focus moves to
                    // endpointInput and runAsync is skipped; the switch to "api" above is already
                    // stored and onSaved already called.
                    if (!ChatStore.isDaniApiKeySetRemote(activity) && apiKey.length() <= 0) {
                        endpointInput.requestFocus();
                    } else {
                        String appKey = (String) apiKeyRef.value;
                        // A blank key becomes null; e.g. with the remote flag set and nothing
                        // typed or stored, remoteKey is null.
                        String remoteKey = apiKey.length() == 0 ? null : apiKey;
                        Context context = Localizer.appContext;
                        ClientEvents.runAsync(activity, pending, messageView,
                                onSaved, providerRef, this.styleFlag, actionButton, statusView,
                                panel, viewMap, apiKeyRef, hintView, endpointInput, keyInput,
                                "api", appKey, key, remoteKey,
                                context == null ? "Switched to Custom API mode"
                                : Localizer.localize(context,
                                "\u0110\u00e3 chuy\u1ec3n sang ch\u1ebf \u0111\u1ed9 API ri\u00eang",
                                "Switched to Custom API mode"));
                    }
                }
                return;
            }
            default: {
                // Ignored while isBusy is set, and this class never sets that flag back to false.
                if (!isBusy.value) {
                    pending.value = true;
                    try {
                        view.performHapticFeedback(3);
                    } catch (Throwable th) {
                    }
                    Editable text = keyInput.getText();
                    String key = text != null ?
                            StringUtils.trim(text.toString()).toString() :
                            null;
                    if (key == null) {
                        key = "";
                    }
                    Editable endpointText = endpointInput.getText();
                    String endpoint = endpointText != null ?
                            StringUtils.trim(endpointText.toString()).toString() :
                            null;
                    if (endpoint == null) {
                        endpoint = "";
                    }
                    // A blank key is accepted only when ChatStore reports a key already set
                    // remotely; otherwise a short toast asks for one and the method returns before
                    // isBusy is raised or any setting is written, so the user can retry.
                    if (key.length() == 0) {
                        if (!ChatStore.isDaniApiKeySetRemote(activity)) {
                            Context context = Localizer.appContext;
                            Toast.makeText(activity,
                                    context != null
                                    ? Localizer.localize(context, "Vui l\u00f2ng nh\u1eadp API Key", "Please enter an API Key")
                                    : "Please enter an API Key", 0).show();
                            keyInput.requestFocus();
                            return;
                        }
                    }
                    // From here the button is locked and shows the saving text.
                    isBusy.value = true;
                    actionButton.setEnabled(false);
                    actionButton.setAlpha(0.65F);
                    Context context = Localizer.appContext;
                    String savingText = "Saving...";
                    if (context != null) {
                        savingText = Localizer.localize(context, "\u0110ang l\u01b0u...", "Saving...");
                    }
                    actionButton.setText(savingText);
                    providerRef.value = "api";
                    ChatStore.setBrainSource(activity, "api");
                    // The value held in apiKeyRef is stored as the provider, and the endpointInput
                    // text as the model.
                    ChatStore.setDaniApiProvider(activity, (String) apiKeyRef.value);
                    ChatStore.setDaniApiModel(activity, endpoint);
                    // A new key is written to prefs only when one was typed, together with the
                    // remote flag, in a single apply; a blank field leaves the stored key
                    // untouched.
                    if (key.length() > 0) {
                        String trimmedKey = StringUtils.trim(key).toString();
                        SharedPreferences.Editor editor = ChatStore.getPrefs(activity).edit().putString("dani_api_key", trimmedKey);
                        if (trimmedKey.length() > 0) {
                            editor.putBoolean("dani_api_key_set_remote", true);
                        }
                        editor.apply();
                    }
                    ChatStore.touchBrainConfigModified(activity);
                    ClientEvents.applyProviderStyles(
                            providerRef, this.styleFlag, statusView, hintView, panel, viewMap, apiKeyRef,
                            activity, messageView, keyInput, endpointInput);
                    AcceptCallback onSaved = this.onSaved;
                    if (onSaved != null) {
                        onSaved.invoke();
                    }
                    String appKey = (String) apiKeyRef.value;
                    // For runAsync, a blank typed key falls back to the stored one and then to
                    // null; e.g. an empty field and an empty stored key give null.
                    if (key.length() == 0) {
                        key = ChatStore.getDaniApiKey(activity);
                        if (key.length() == 0) {
                            key = null;
                        }
                    }
                    Context savedContext = Localizer.appContext;
                    ClientEvents.runAsync(activity, isBusy, actionButton,
                            onSaved, providerRef, this.styleFlag, statusView, hintView,
                            panel, viewMap, apiKeyRef, messageView, keyInput, endpointInput,
                            "api", appKey, endpoint, key,
                            savedContext == null ? "Saved & synced AI brain config to server"
                            : Localizer.localize(savedContext,
                            "\u0110\u00e3 l\u01b0u v\u00e0 \u0111\u1ed3ng b\u1ed9 c\u1ea5u h\u00ecnh AI l\u00ean m\u00e1y ch\u1ee7",
                            "Saved & synced AI brain config to server"));
                }
                return;
            }
        }
    }
}
