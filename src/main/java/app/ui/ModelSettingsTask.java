/*
 * Reloads the model-provider settings from preferences into shared holders and views, then
 * restyles the section and notifies an optional follow-up callback. Nothing is refreshed while the
 * guard flag is set. The brain source and provider go into the two BitmapHolder slots, which are
 * then passed to applyProviderStyles together with the views.
 */
package app.ui;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

import functions.AcceptCallback;
import kotlin.Unit;
import runtime.BaseTask;
import runtime.BitmapHolder;
import runtime.BooleanRef;
import text.StringUtils;

/**
 * Refreshes the model-provider section from stored preferences. It always returns
 * Unit.INSTANCE, even when the guard suppresses the refresh.
 */
public final class ModelSettingsTask extends BaseTask implements AcceptCallback {
    public final TextView action;
    public final Activity activity;
    public final AcceptCallback callback;
    /**
     * While true the refresh is skipped; this class only reads it.
     */
    public final BooleanRef guard;
    public final EditText input;
    public final LinearLayout panel;
    public TextView plan;
    public final EditText publicKey;
    /**
     * Receives ChatStore.getDaniApiProvider on each refresh.
     */
    public final BitmapHolder publicKeyHint;
    public final boolean safetyEnabled;
    public final TextView safetyTitle;
    public final LinkedHashMap schemes;
    public final TextView summary;
    /**
     * Receives ChatStore.getBrainSource on each refresh.
     */
    public final BitmapHolder summaryText;

    public ModelSettingsTask(BooleanRef guard, BitmapHolder summaryText, Activity activity, BitmapHolder publicKeyHint, EditText input, AcceptCallback callback, boolean safetyEnabled, TextView safetyTitle, TextView action, LinearLayout panel, LinkedHashMap schemes, TextView summary, EditText publicKey) {
        this.guard = guard;
        this.summaryText = summaryText;
        this.activity = activity;
        this.publicKeyHint = publicKeyHint;
        this.input = input;
        this.callback = callback;
        this.safetyEnabled = safetyEnabled;
        this.safetyTitle = safetyTitle;
        this.action = action;
        this.panel = panel;
        this.schemes = schemes;
        this.summary = summary;
        this.publicKey = publicKey;
    }

    @Override // callbacks.AcceptCallback
    public final Object accept() {
        if (!this.guard.value) {
            this.summaryText.value = ChatStore.getBrainSource(this.activity);
            this.publicKeyHint.value = ChatStore.getDaniApiProvider(this.activity);
            EditText editText = this.input;
            // Leave the model field alone while it has focus, so a refresh does not overwrite what
            // the user is typing.
            if (!editText.hasFocus()) {
                // A null stored value becomes empty, and the value is trimmed before display.
                String string = ChatStore.getPrefs(this.activity).getString("dani_api_model", "");
                if (string == null) {
                    string = "";
                }
                editText.setText(StringUtils.trim(string).toString());
            }
            // Runs after both holders are updated, so it receives the fresh values.
            ClientEvents.applyProviderStyles(this.summaryText, this.safetyEnabled, this.safetyTitle, this.action, this.panel, this.schemes, this.publicKeyHint, this.activity, this.summary, this.publicKey, editText);
            AcceptCallback acceptCallback = this.callback;
            // The callback is optional and runs last; its return value is ignored.
            if (acceptCallback != null) {
                acceptCallback.accept();
            }
        }
        return Unit.INSTANCE;
    }
}
