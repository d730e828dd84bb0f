/*
 * Restores the AI config form after a save attempt. It releases the busy flag, restores the save
 * button, re-applies provider styling through ClientEvents.applyProviderStyles, runs the optional
 * callback and shows a toast. The toast shows the supplied message only when the response reports
 * ok; otherwise it shows a fixed saved-locally notice. Nothing happens if the activity is already
 * finishing.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;

import org.json.JSONObject;
import runtime.BooleanRef;
import runtime.Checks;

public final class SaveConfigRunnable implements Runnable {
    public final Activity activity;
    public final BooleanRef busy;
    public final TextView saveButton;
    public final v.a_2 callback;
    public final JSONObject response;
    public final String message;
    public final runtime.BitmapHolder formState;
    public final boolean forceReload;
    public final TextView statusView;
    public final TextView hintView;
    public final LinearLayout container;
    public final LinkedHashMap fieldMap;
    public final runtime.BitmapHolder secondState;
    public final TextView label;
    public final EditText urlInput;
    public final EditText keyInput;
    public SaveConfigRunnable(Activity activity, BooleanRef busy, TextView saveButton, v.a_2 callback, JSONObject response, String message, runtime.BitmapHolder formState, boolean forceReload, TextView statusView, TextView hintView, LinearLayout container, LinkedHashMap fieldMap, runtime.BitmapHolder secondState, TextView label, EditText urlInput, EditText keyInput) {
        this.activity = activity;
        this.busy = busy;
        this.saveButton = saveButton;
        this.callback = callback;
        this.response = response;
        this.message = message;
        this.formState = formState;
        this.forceReload = forceReload;
        this.statusView = statusView;
        this.hintView = hintView;
        this.container = container;
        this.fieldMap = fieldMap;
        this.secondState = secondState;
        this.label = label;
        this.urlInput = urlInput;
        this.keyInput = keyInput;
}

    /**
     * Only the activity is null-checked; the views and holders read here must be non-null.
     */
    public void run() {
Activity $activity = this.activity;
Checks.checkNotNullParameter("$activity", $activity);
BooleanRef $busy = this.busy;
TextView $saveButton = this.saveButton;
String $message = this.message;
runtime.BitmapHolder $state = this.formState;
TextView $status = this.statusView;
TextView $modelHint = this.hintView;
LinearLayout $row = this.container;
LinkedHashMap $fields = this.fieldMap;
runtime.BitmapHolder $parserState = this.secondState;
TextView $dynamicLabel = this.label;
EditText $baseUrl = this.urlInput;
EditText $apiKey = this.keyInput;
        // When the activity is finishing, no views are touched and the busy flag stays set.
        if (!$activity.isFinishing()) {
            // Clearing busy and re-enabling the button at full opacity makes saving possible
            // again.
            $busy.value = false;
            $saveButton.setEnabled(true);
            $saveButton.setAlpha(1.0f);
            Context localeContext = Localizer.appContext;
            // Localizer picks between the two texts; without an app context the English label is
            // used directly.
            $saveButton.setText(localeContext != null ? Localizer.localize(localeContext, "Lưu cấu hình AI", "Save AI Config") : "Save AI Config");
            // Restyles the status, hint, row and fields from both holders and the forceReload flag
            // before the callback runs.
            ClientEvents.applyProviderStyles($state, this.forceReload, $status, $modelHint, $row, $fields, $parserState, $activity, $dynamicLabel, $baseUrl, $apiKey);
            v.a_2 acceptCallback = this.callback;
            // The callback is optional; a null one is skipped.
            if (acceptCallback != null) {
                acceptCallback.a();
            }
            JSONObject update4 = this.response;
            // A null response, or one whose ok is absent or false, replaces the caller's message
            // with the saved-locally notice; only an explicit ok of true keeps the message.
            if (update4 == null || !update4.optBoolean("ok", false)) {
                Context offlineContext = Localizer.appContext;
                $message = offlineContext == null ? "Saved locally (server offline – will apply when connected)" : Localizer.localize(offlineContext, "Đã lưu cục bộ (máy chủ ngoại tuyến – sẽ áp dụng khi kết nối)", "Saved locally (server offline – will apply when connected)");
            }
            // Duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText($activity, $message, 0).show();
        }
    }
}
