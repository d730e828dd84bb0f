/*
 * Sends the assistant's brain and API provider settings to the server, then hands the outcome to
 * the UI thread. The body carries the normalized brain source, the app language, the normalized
 * provider, the trimmed model and, when present, the trimmed API key. An ok reply is applied as
 * remote config. The reply, which may be null, goes to SaveConfigRunnable with the views and state
 * captured here.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

import org.json.JSONObject;

import functions.AcceptCallback;
import runtime.BitmapHolder;
import runtime.BooleanRef;
import runtime.Checks;
import text.StringUtils;

public final class SaveSettingsTask implements Runnable {
    public final Context context;
    public final String brainSource;
    public final String provider;
    public final String model;
    public final String apiKey;
    public final Activity activity;
    public final BooleanRef callback;
    public final TextView statusView;
    public final AcceptCallback adapter;
    public final String label;
    public final BitmapHolder selector;
    public final boolean keepOpen;
    public final TextView hintView;
    public final TextView errorView;
    public final LinearLayout root;
    public final LinkedHashMap values;
    public final BitmapHolder picker;
    public final TextView messageView;
    public final EditText nameInput;
    public final EditText passwordInput;

    /**
     * Parameters are mapped by position, not by name. The third argument becomes provider and the
     * fifth becomes apiKey.
     */
    public SaveSettingsTask(final Context context, final String brainSource, final String apiKey, final String model, final String value, final Activity activity, final BooleanRef booleanRef, final TextView text, final AcceptCallback handler, final String prompt, final BitmapHolder selected, final boolean newState, final TextView text2, final TextView text3, final LinearLayout parentView, final LinkedHashMap prefs, final BitmapHolder brush, final TextView messageView, final EditText nameInput, final EditText passwordInput) {
        this.context = context;
        this.brainSource = brainSource;
        this.provider = apiKey;
        this.model = model;
        this.apiKey = value;
        this.activity = activity;
        this.callback = booleanRef;
        this.statusView = text;
        this.adapter = handler;
        this.label = prompt;
        this.selector = selected;
        this.keepOpen = newState;
        this.hintView = text2;
        this.errorView = text3;
        this.root = parentView;
        this.values = prefs;
        this.picker = brush;
        this.messageView = messageView;
        this.nameInput = nameInput;
        this.passwordInput = passwordInput;
    }

    @Override
    public final void run() {
        try {
            // provider and activity are required, and context is checked separately below.
            Checks.checkParameterNotNull("$provider", this.provider);
            Checks.checkParameterNotNull("$activity", this.activity);
            final DaniApiClient daniApiClient = DaniApiClient.INSTANCE;
            final Context context = this.context;
            Checks.checkNotNull(context);
            final JSONObject put = new JSONObject().put("action", "set_settings");
            final ChatStore instance = ChatStore.INSTANCE;
            final JSONObject put2 = put.put("dani_brain_source", ChatStore.normalizeBrainSource(this.brainSource)).put("lang", ChatStore.getAppLanguage(context));
            put2.put("dani_api_provider", ChatStore.normalizeProvider(this.provider));
            put2.put("dani_api_model", StringUtils.trim(this.model).toString());
            String s;
            // A null key and a key that trims to empty are both left out. For example, "  " trims
            // to "" and is not sent.
            if (this.apiKey != null) {
                s = StringUtils.trim(this.apiKey).toString();
            } else {
                s = null;
            }
            if (s == null) {
                s = "";
            }
            // A masked key ("***") is not sent back.
            if (s.length() > 0 && !s.equals("***")) {
                put2.put("dani_api_key", s);
            }
            // The code allows a null result from this call, which is checked below.
            final JSONObject r = DaniApiClient.request(daniApiClient, context, "POST", "/api/dani/settings", put2, true, 5000, 10000, null, null, 384);
            // Remote config is applied only when ok is true. A false or missing ok leaves config
            // untouched here.
            if (r != null && r.optBoolean("ok", false)) {
                DaniApiClient.applyRemoteConfig(context, r, false);
            }
            // The UI step runs for every outcome, a null reply included, so the screen can show
            // success or failure.
            this.activity.runOnUiThread(new SaveConfigRunnable(this.activity, this.callback, this.statusView, this.adapter, r, this.label, this.selector, this.keepOpen, this.hintView, this.errorView, this.root, this.values, this.picker, this.messageView, this.nameInput, this.passwordInput));
        } catch (final Throwable thrown) {
            // Any throwable, including a checked JSONException from put, escapes run() unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) unchanged.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
