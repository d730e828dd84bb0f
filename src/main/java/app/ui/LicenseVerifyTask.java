/*
 * Submit callback that reads the license key field and trims it. If the key has at least 6
 * characters, it shows a localized verifying message and starts a LicenseActivationTask on a new
 * thread, passing every captured view and value. Shorter or empty input only shows a localized
 * error. In both cases accept returns at once, so the outcome comes from the background task
 * through the views and holders it receives. Each call with a long enough key starts its own
 * thread.
 */
package app.ui;

import android.app.Activity;
import android.text.Editable;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import text.StringUtils;
import functions.AcceptCallback;
import kotlin.Unit;
import runtime.BitmapHolder;
import w.LambdaBase;

public final class LicenseVerifyTask extends LambdaBase implements AcceptCallback {
    public final EditText keyInput;
    public final Activity activity;
    public final TextView messageView;
    public final BitmapHolder onResult;
    public final TextView progressView;
    public final int stageCode;
    public final int slotIndex;
    public final boolean syncEnabled;
    public final ArrayList devices;
    public final BitmapHolder onDone;
    public final TextView verifyView;
    public LicenseVerifyTask(EditText keyInput, Activity activity, TextView messageView, BitmapHolder onResult,
                             TextView progressView, int stageCode, int slotIndex, boolean syncEnabled,
                             ArrayList devices, BitmapHolder onDone, TextView verifyView) {
        this.keyInput = keyInput;
        this.activity = activity;
        this.messageView = messageView;
        this.onResult = onResult;
        this.progressView = progressView;
        this.stageCode = stageCode;
        this.slotIndex = slotIndex;
        this.syncEnabled = syncEnabled;
        this.devices = devices;
        this.onDone = onDone;
        this.verifyView = verifyView;
    }

    @Override
    public Object accept() {
        Editable editable = keyInput.getText();
        String raw = editable != null ? editable.toString() : null;
        String trimmed = raw != null ? StringUtils.trim(raw).toString() : null;
        // Missing text becomes an empty string, which then falls into the too-short branch.
        String key = trimmed != null ? trimmed : "";
        if (key.length() < 6) {
            messageView.setText(Localizer.localize(activity,
                "Vui lòng nhập mã License Key hợp lệ.",
                "Please enter a valid License Key."));
            // 0 is View.VISIBLE, so the message is shown whether or not it was hidden before.
            messageView.setVisibility(0);
        } else {
            messageView.setText(Localizer.localize(activity, "Đang xác thực...", "Verifying..."));
            messageView.setVisibility(0);
            // The message view is passed along as well, so the background task can replace the
            // verifying text.
            LicenseActivationTask task = new LicenseActivationTask(activity, key, keyInput,
                onResult, progressView, stageCode, slotIndex, syncEnabled, devices, onDone,
                verifyView, messageView, 0);
            new Thread(task).start();
        }
        return Unit.INSTANCE;
    }
}
