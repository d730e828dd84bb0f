/*
 * Runs one of four jobs chosen by mode. Mode 0 forwards a load-error event with its IOException.
 * Mode 1 rebuilds a device list inside a LinearLayout, adding a revoke button for each other
 * device. Mode 2 posts a revoke request and then redraws that list on the UI thread. The default
 * mode posts a login request, stores the account fields from the response and hands the result to
 * the UI thread. The five Object fields are cast differently in each mode, so callers must put the
 * right types in the right slots.
 */
package androidx.media3.exoplayer.source;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.SharedHelpers;

import java.io.IOException;

import app.ui.AccountPlanDialog;
import app.ui.DaniApiClient;
import app.ui.AuthResultTask;
import app.ui.ChatStore;
import app.ui.DeviceListRunnable;
import app.ui.DialogActionClickListener;
import app.ui.Localizer;

import org.json.JSONArray;
import org.json.JSONObject;

import runtime.Checks;

import text.StringChecks;
import text.StringUtils;

public final class g_2 implements Runnable {
    public final int a;
    public final Object c;
    public final Object d;
    public final Object e;
    /**
     * b is passed on as the boolean argument of every branch; mode 1 uses it to choose between two
     * text colours.
     */
    public final boolean b;
    public final Object f;
    public final Object g;

    /**
     * Arguments land in c to g in the order given, so their types must follow the slot layout that
     * the chosen mode reads in run().
     */
    public g_2(Object activity, Object data, Object extra, Object payload, Object value, boolean flag, int mode) {
        this.a = mode;
        this.c = activity;
        this.d = data;
        this.e = extra;
        this.f = payload;
        this.g = value;
        this.b = flag;
    }

    /**
     * This constructor fixes mode 2 and swaps two slots: the device id goes to d and the container
     * to e, matching the casts in case 2.
     */
    public g_2(Activity activity, LinearLayout data, String extra, String payload, String value, boolean flag) {
        this.a = 2;
        this.c = activity;
        this.d = extra;
        this.e = data;
        this.f = payload;
        this.g = value;
        this.b = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The catch covers every branch and nothing is wrapped. An exception from a network or
        // JSON call ends the run before the UI-thread post is reached.
        try {
            Object first = this.c;
            Object second = this.d;
            Object third = this.e;
            Object fourth = this.f;
            Object fifth = this.g;
            boolean flag = this.b;
            switch (this.a) {
                case 0:
                    MediaSourceEventListener.EventDispatcher.f((MediaSourceEventListener.EventDispatcher) first, (MediaSourceEventListener) second, (LoadEventInfo) third, (MediaLoadData) fourth, (IOException) fifth, flag);
                    return;
                case 1: {
                    Activity activity = (Activity) first;
                    Checks.checkNotNullParameter("$activity", activity);
                    final LinearLayout container = (LinearLayout) second;
                    JSONObject devicesPayload = (JSONObject) third;
                    String currentDeviceId = (String) fourth;
                    final String currentDeviceName = (String) fifth;
                    // The Activity may have closed while the payload was loading. Adding views
                    // then would touch a dead window, so the run is dropped.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    // Clearing first means each refresh replaces the old rows rather than
                    // appending to them.
                    container.removeAllViews();
                    JSONArray devices = devicesPayload.optJSONArray("devices");
                    boolean darkMode = this.b;
                    // A missing or empty devices array shows only the current device, built from
                    // the passed name and id, with no revoke button.
                    if (devices == null || devices.length() == 0) {
                        TextView textView = new TextView(activity);
                        textView.setText(currentDeviceName + " (" + StringUtils.takeLast(8, currentDeviceId) + ')');
                        textView.setTextSize(12.6f);
                        textView.setTextColor(darkMode ? -3418655 : -13418155);
                        container.addView(textView);
                        return;
                    }
                    int length = devices.length();
                    int i = 0;
                    while (i < length) {
                        JSONObject device = devices.optJSONObject(i);
                        // Entries that are not JSON objects are skipped, but i still advances.
                        if (device != null) {
                            String deviceId = SharedHelpers.optString(device, "device_id", "", "optString(...)");
                            String deviceName = SharedHelpers.optStringOrAlt(device, "name", "Device", "device_name", "optString(...)");
                            // isCurrentDevice decides both the label suffix and whether a revoke
                            // button appears.
                            boolean isCurrentDevice = Checks.areEqual(deviceId, currentDeviceId);
                            LinearLayout row = new LinearLayout(activity);
                            // Orientation 0 is horizontal and gravity 16 centres vertically, so
                            // the label and the button sit side by side on one line.
                            row.setOrientation(0);
                            row.setGravity(16);
                            row.setPadding(AccountPlanDialog.dpToPixels(activity, 2.0f), AccountPlanDialog.dpToPixels(activity, 8.0f), AccountPlanDialog.dpToPixels(activity, 2.0f), AccountPlanDialog.dpToPixels(activity, 8.0f));
                            TextView label = new TextView(activity);
                            StringBuilder sb = new StringBuilder();
                            sb.append(deviceName);
                            sb.append(" (");
                            sb.append(isCurrentDevice ? Localizer.localize(activity, "Thiết bị này", "This device") : StringUtils.takeLast(8, deviceId));
                            sb.append(')');
                            label.setText(sb.toString());
                            label.setTextSize(12.8f);
                            label.setTextColor(darkMode ? -460036 : -15788246);
                            // Width 0 with weight 1 lets the label take all the space the button
                            // leaves, while its height wraps the text.
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                            layoutParams.setMarginEnd(AccountPlanDialog.dpToPixels(activity, 8.0f));
                            row.addView(label, layoutParams);
                            // A revoke button appears only for other devices with a non-empty id.
                            // The current device cannot revoke itself, and an empty id would give
                            // nothing to send.
                            if (deviceId.length() > 0 && !isCurrentDevice) {
                                TextView revokeButton = new TextView(activity);
                                revokeButton.setText(Localizer.localize(activity, "Thu hồi", "Revoke"));
                                revokeButton.setTextSize(11.8f);
                                revokeButton.setTypeface(revokeButton.getTypeface(), 1);
                                revokeButton.setTextColor(Color.parseColor("#FCA5A5"));
                                GradientDrawable gradientDrawable = SharedHelpers.padAndNewDrawable(revokeButton, AccountPlanDialog.dpToPixels(activity, 10.0f), AccountPlanDialog.dpToPixels(activity, 5.0f), AccountPlanDialog.dpToPixels(activity, 10.0f), AccountPlanDialog.dpToPixels(activity, 5.0f));
                                gradientDrawable.setShape(0);
                                gradientDrawable.setCornerRadius(AccountPlanDialog.dpToPxFloat(activity, 9.0f));
                                gradientDrawable.setColor(Color.parseColor("#2A1519"));
                                revokeButton.setBackground(gradientDrawable);
                                revokeButton.setClickable(true);
                                revokeButton.setFocusable(true);
                                // The listener receives the container and the current device's id
                                // and name, which are the same inputs this branch needs to draw
                                // the list again.
                                revokeButton.setOnClickListener(new DialogActionClickListener(activity, container, deviceId, currentDeviceId, currentDeviceName, darkMode));
                                row.addView(revokeButton);
                            }
                            container.addView(row);
                            // Dividers go only between rows, never after index length - 1.
                            // Example: three devices give row, divider, row, divider, row.
                            if (i < devices.length() - 1) {
                                container.addView(AccountPlanDialog.createDivider(activity, 4.0f, 4.0f));
                            }
                        }
                        i++;
                    }
                    return;
                }
                case 2: {
                    final Activity activity = (Activity) first;
                    Checks.checkNotNullParameter("$activity", activity);
                    String deviceId = (String) second;
                    Checks.checkNotNullParameter("$id", deviceId);
                    final LinearLayout container = (LinearLayout) third;
                    final String currentDeviceId = (String) fourth;
                    final String currentDeviceName = (String) fifth;
                    // The id is trimmed before it is sent. The request runs on the thread
                    // executing this Runnable, and only the redraw is posted with runOnUiThread.
                    final JSONObject response = DaniApiClient.requestWithFallback(DaniApiClient.INSTANCE, activity, "POST", "/api/devices/revoke", new JSONObject().put("device_id", StringUtils.trimmed(deviceId).toString()));
                    // Only an ok response updates the stored subscription data.
                    if (response.optBoolean("ok", false)) {
                        ChatStore chatStore = ChatStore.INSTANCE;
                        ChatStore.applySubscriptionPayload(activity, response);
                    }
                    // The redraw is posted whether or not the revoke succeeded.
                    activity.runOnUiThread(new DeviceListRunnable(activity, container, flag, currentDeviceId, currentDeviceName));
                    return;
                }
                default: {
                    Activity activity = (Activity) first;
                    Checks.checkNotNullParameter("$activity", activity);
                    String email = (String) second;
                    String password = (String) third;
                    final TextView statusView = (TextView) fourth;
                    final LinearLayout root = (LinearLayout) fifth;
                    Checks.checkNotNullParameter("$root", root);
                    // The login body carries the trimmed email, the password as typed, the
                    // platform name, and this device's persistent id and name.
                    final JSONObject response = DaniApiClient.requestWithFallback(DaniApiClient.INSTANCE, activity, "POST", "/api/account/login", new JSONObject().put("email", StringUtils.trimmed(email).toString()).put("password", password).put("platform", "android").put("device_id", ChatStore.INSTANCE.getPersistentDeviceId(activity)).put("device_name", ChatStore.getDeviceName()));
                    // On failure nothing is saved, but the response still reaches AuthResultTask
                    // below.
                    if (response.optBoolean("ok", false)) {
                        final JSONObject account = response.optJSONObject("account");
                        String accountEmail = StringUtils.trimmed(email).toString();
                        String storedEmail = account != null ? account.optString("email", "") : null;
                        // The double negation reduces to isBlank, so a blank account email counts
                        // as absent.
                        if (storedEmail == null || !(!StringChecks.isBlank(storedEmail))) {
                            storedEmail = null;
                        }
                        if (storedEmail != null) {
                            accountEmail = storedEmail;
                        } else {
                            String responseEmail = response.optString("email", accountEmail);
                            Checks.checkNotNullExpressionValue("optString(...)", responseEmail);
                            accountEmail = StringUtils.trimmed(responseEmail).toString();
                        }
                        // The email's part before @ is only the fallback; it is used when neither
                        // the account nor the top level supplies a display_name.
                        String displayName = StringUtils.substringBefore(accountEmail, "@");
                        String storedDisplayName = account != null ? account.optString("display_name", "") : null;
                        if (storedDisplayName == null || !(!StringChecks.isBlank(storedDisplayName))) {
                            storedDisplayName = null;
                        }
                        if (storedDisplayName != null) {
                            displayName = storedDisplayName;
                        } else {
                            String responseDisplayName = response.optString("display_name", displayName);
                            Checks.checkNotNullExpressionValue("optString(...)", responseDisplayName);
                            displayName = StringUtils.trimmed(responseDisplayName).toString();
                        }
                        // Token and tier read the top level first and fall back to the account
                        // object only when that value is blank. This is the reverse of the order
                        // used for email and display name.
                        String sessionToken = response.optString("session_token", "");
                        if (StringChecks.isBlank(sessionToken)) {
                            String accountSessionToken = account != null ? account.optString("session_token", "") : null;
                            sessionToken = accountSessionToken == null ? "" : accountSessionToken;
                        }
                        String trimmedToken = StringUtils.trimmed(sessionToken).toString();
                        String tier = response.optString("tier", "");
                        if (StringChecks.isBlank(tier)) {
                            String accountTier = account != null ? account.optString("tier", "") : null;
                            tier = accountTier != null ? accountTier : "";
                        }
                        String trimmedTier = StringUtils.trimmed(tier).toString();
                        // A blank tier becomes null. Example: "" at the top level and " pro " in
                        // the account give pro, while blank in both gives null.
                        if (trimmedTier.length() == 0) {
                            trimmedTier = null;
                        }
                        ChatStore.saveAccount(activity, accountEmail, displayName, trimmedToken, trimmedTier);
                        ChatStore.applySubscriptionPayload(activity, response);
                    }
                    // AuthResultTask receives kind 2 and runs on the UI thread after both success
                    // and failure.
                    activity.runOnUiThread(new AuthResultTask(activity, response, statusView, root, flag, 2));
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
