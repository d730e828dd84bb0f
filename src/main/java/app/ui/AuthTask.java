/*
 * Runs account work in two modes, and the constructor used fixes the mode. Mode 0 handles the JSON
 * result of a device-lock change: on failure it resets the lock switch to the stored state and
 * shows a toast, and on success it reloads the device list. Mode 1 registers an account through
 * the API and saves the returned email, name, token and tier when the response is ok. Either way
 * it then posts an AuthResultTask to the UI thread. Checked exceptions from building JSON escape
 * run() unwrapped.
 */
package app.ui;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import runtime.Checks;
import text.StringChecks;
import text.StringUtils;

public final class AuthTask implements Runnable {
    public final int mode;
    public final Activity activity;
    public final String email;
    public final String password;
    /**
     * Holds a JSONObject in mode 0 and a String in mode 1. Each constructor sets the matching
     * mode, so the cast in run() always fits the constructor used.
     */
    public final Object payload;
    public final TextView control;
    public final LinearLayout root;
    /**
     * Not read here. It is forwarded to loadDeviceList in mode 0 and to AuthResultTask in mode 1.
     */
    public final boolean locked;

    /**
     * Mode 0 constructor. The payload is the server reply to a lock update, and the Switch is the
     * toggle that gets reset when that reply is not ok.
     */
    public AuthTask(final Activity activity, final JSONObject payload, final Switch control, final LinearLayout root, final boolean locked, final String email, final String password) {
        this.mode = 0;
        this.activity = activity;
        this.payload = payload;
        this.control = control;
        this.root = root;
        this.locked = locked;
        this.email = email;
        this.password = password;
    }
    /**
     * Mode 1 constructor. The payload is the display name the user typed, and the TextView is only
     * handed on to AuthResultTask.
     */
    public AuthTask(final Activity activity, final String email, final String password, final String payload, final TextView control, final LinearLayout root, final boolean locked) {
        this.mode = 1;
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.payload = payload;
        this.control = control;
        this.root = root;
        this.locked = locked;
    }

    @Override
    public final void run() {
        try {
            final Object payload = this.payload;
            final String email = this.email;
            final String password = this.password;
            final int mode = this.mode;
            // Mode 0 touches a Switch directly, so it has to run on the thread that owns that
            // view. Mode 1 posts its UI step through runOnUiThread, so it can run off the UI
            // thread.
            switch (mode) {
                case 0: {
                    final Activity activity = this.activity;
                    Checks.checkParameterNotNull("$activity", activity);
                    final JSONObject jsonObject = (JSONObject) payload;
                    final TextView control = this.control;
                    final LinearLayout root = this.root;
                    // When the activity is finishing or destroyed, the reply is dropped with no
                    // toast and no reload.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    // A missing ok field counts as failure. The toast shows the reply's message,
                    // else its error, else a localized default text.
                    if (!jsonObject.optBoolean("ok", false)) {
                        final ChatStore instance = ChatStore.INSTANCE;
                        ((Switch) control).setChecked(ChatStore.isDeviceLocked(activity));
                        Toast.makeText(activity, jsonObject.optString("message", jsonObject.optString("error", Localizer.localize(activity, "Không thể cập nhật khóa thiết bị.", "Unable to update device lock."))), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Success reloads the device list with the same email, password and locked
                    // flag that this task was given.
                    AccountPlanDialog.loadDeviceList(activity, root, email, password, this.locked);
                    return;
                }
                default: {
                    final Activity activity = this.activity;
                    Checks.checkParameterNotNull("$activity", activity);
                    final String displayNameInput = (String) payload;
                    final TextView messageView = this.control;
                    final LinearLayout root = this.root;
                    // Mode 1 requires root but not messageView. Both are only forwarded to the UI
                    // step at the end.
                    Checks.checkParameterNotNull("$root", root);
                    final DaniApiClient daniApiClient = DaniApiClient.INSTANCE;
                    // Email and display name are trimmed before they are sent. The password goes
                    // exactly as typed.
                    final JSONObject body = new JSONObject().put("email", StringUtils.trim(email).toString()).put("password", password).put("display_name", StringUtils.trim(displayNameInput).toString()).put("platform", "android");
                    // The persistent device id and the device name are added to the same body
                    // before the POST.
                    final JSONObject response = DaniApiClient.requestWithFallback(daniApiClient, activity, "POST", "/api/account/register", body.put("device_id", ChatStore.INSTANCE.getPersistentDeviceId(activity)).put("device_name", ChatStore.getDeviceName()));
                    // Only an ok reply saves anything locally. A failed reply still reaches
                    // AuthResultTask below.
                    if (response.optBoolean("ok", false)) {
                        final JSONObject account = response.optJSONObject("account");
                        // Values inside "account" win; blank ones fall back to the top level of the response.
                        String accountEmail;
                        // For the email, the last fallback is the trimmed input. For example, a
                        // blank account email and no top-level email store the typed address,
                        // trimmed.
                        if (account != null && (accountEmail = account.optString("email", "")) != null) {
                            if (StringChecks.isBlank(accountEmail)) {
                                accountEmail = null;
                            }
                            if (accountEmail == null) {
                                accountEmail = response.optString("email", StringUtils.trim(email).toString());
                                Checks.checkValueNotNull("optString(...)", accountEmail);
                                accountEmail = StringUtils.trim(accountEmail).toString();
                            }
                        }
                        else {
                            accountEmail = response.optString("email", StringUtils.trim(email).toString());
                            Checks.checkValueNotNull("optString(...)", accountEmail);
                            accountEmail = StringUtils.trim(accountEmail).toString();
                        }
                        String displayName;
                        if (account != null && (displayName = account.optString("display_name", "")) != null) {
                            if (StringChecks.isBlank(displayName)) {
                                displayName = null;
                            }
                            if (displayName == null) {
                                String fallbackName = displayNameInput;
                                if (StringChecks.isBlank(displayNameInput)) {
                                    fallbackName = StringUtils.substringBefore(accountEmail, "@");
                                }
                                displayName = response.optString("display_name", fallbackName);
                                Checks.checkValueNotNull("optString(...)", displayName);
                            }
                        }
                        else {
                            String fallbackName = displayNameInput;
                            if (StringChecks.isBlank(displayNameInput)) {
                                fallbackName = StringUtils.substringBefore(accountEmail, "@");
                            }
                            displayName = response.optString("display_name", fallbackName);
                            Checks.checkValueNotNull("optString(...)", displayName);
                        }
                        // Token and tier use the opposite order. The top-level value comes first,
                        // then the one inside account, then an empty string.
                        final String responseToken = response.optString("session_token", "");
                        String tokenValue = responseToken;
                        if (StringChecks.isBlank(responseToken)) {
                            if (account != null) {
                                tokenValue = account.optString("session_token", "");
                            }
                            else {
                                tokenValue = null;
                            }
                            if (tokenValue == null) {
                                tokenValue = "";
                            }
                        }
                        // The token is trimmed, so a whitespace-only token is saved as an empty
                        // string.
                        final String sessionToken = StringUtils.trim(tokenValue).toString();
                        String responseTier = response.optString("tier", "");
                        String tierValue = responseTier;
                        if (StringChecks.isBlank(responseTier)) {
                            if (account != null) {
                                tierValue = account.optString("tier", "");
                            }
                            else {
                                tierValue = null;
                            }
                            if (tierValue == null) {
                                tierValue = "";
                            }
                        }
                        final String tier = StringUtils.trim(tierValue).toString();
                        // An empty tier is saved as null, not as "".
                        ChatStore.saveAccount(activity, accountEmail, displayName, sessionToken, tier.length() != 0 ? tier : null);
                        ChatStore.applyAccountResponse(activity, response);
                    }
                    // This runs whether or not the reply was ok, so the UI step always gets the
                    // response to report.
                    activity.runOnUiThread(new AuthResultTask(activity, response, messageView, root, this.locked, 0));
                    return;
                }
            }
        } catch (final Throwable thrown) {
            // Any throwable, including a checked JSONException from put, leaves run() as is,
            // without a wrapper.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) unchanged.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
