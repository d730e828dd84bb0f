/*
 * Runs either the request step or the display step of a license key activation, chosen by type.
 * Type 0 sends the trimmed key and the device id to the billing verify endpoint and applies the
 * response through ChatStore when it reports ok. It then posts a new instance to runOnUiThread
 * with type 1, the response as payload and the same views and states. Type 1 shows the outcome: on
 * success it clears the input, rebinds the plan views and reports the plan name; otherwise it
 * shows a server message, detail, or a text mapped from the error code and HTTP status.
 */
package app.ui;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.common.SharedHelpers;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import runtime.CompositionState;
import text.StringChecks;
import text.StringUtils;

public final class LicenseActivationTask implements Runnable {
    /**
     * 0 selects the request step; any other value selects the display step.
     */
    public final int type;
    public final Activity activity;
    /**
     * Holds the entered key as a String for type 0 and the verify response as a JSONObject for any
     * other type; each branch casts it accordingly.
     */
    public final Object payload;
    public final EditText licenseInput;
    public final CompositionState planState;
    public final TextView planView;
    public final int textColor;
    public final int accentColor;
    public final boolean darkMode;
    public final ArrayList planRows;
    public final CompositionState selectedPlan;
    public final TextView summaryView;
    public final TextView statusView;

    public LicenseActivationTask(Activity activity, Object payload, EditText licenseInput, CompositionState planState, TextView planView, int textColor, int accentColor, boolean darkMode, ArrayList planRows, CompositionState selectedPlan, TextView summaryView, TextView statusView, int type) {
        this.type = type;
        this.activity = activity;
        this.payload = payload;
        this.licenseInput = licenseInput;
        this.planState = planState;
        this.planView = planView;
        this.textColor = textColor;
        this.accentColor = accentColor;
        this.darkMode = darkMode;
        this.planRows = planRows;
        this.selectedPlan = selectedPlan;
        this.summaryView = summaryView;
        this.statusView = statusView;
    }

    @Override
    public final void run() {
        try {
            switch (type) {
                case 0:
                    Activity activity = this.activity;
                    String str = (String) this.payload;
                    EditText editText = this.licenseInput;
                    CompositionState compositionState = this.planState;
                    TextView textView = this.planView;
                    ArrayList arrayList = this.planRows;
                    CompositionState compositionState1 = this.selectedPlan;
                    TextView textView2 = this.summaryView;
                    TextView textView3 = this.statusView;
                    // Key text is trimmed before it is sent, so surrounding spaces from the input
                    // never reach the server.
                    JSONObject jSONObjectPut = new JSONObject()
                                    .put("provider", StringUtils.trim("license_key").toString())
                                    .put("credential", StringUtils.trim(str).toString())
                                    .put("device_id", ChatStore.INSTANCE.getPersistentDeviceId(activity));
                    // The same trimmed key is also sent under license_key, next to credential.
                    JSONObject jSONObjectPut2 = jSONObjectPut.put("license_key", StringUtils.trim(str).toString());
                    if (!StringChecks.isBlank(""))
                        jSONObjectPut2.put("plan_id", StringUtils.trim("").toString());
                    JSONObject jSONObjectS = DaniApiClient.request(DaniApiClient.INSTANCE, activity, "POST", "/api/billing/verify", jSONObjectPut2);
                    // Only an ok response is applied locally, but the response is forwarded to the
                    // display step either way.
                    if (jSONObjectS.optBoolean("ok", false))
                        ChatStore.applyVerification(activity, jSONObjectS);
                    int i = this.accentColor;
                    boolean z = this.darkMode;
                    // The new instance reuses every view and state and passes textColor, so the
                    // display step updates the same screen that started the request.
                    activity.runOnUiThread(new LicenseActivationTask(activity, jSONObjectS, editText, compositionState, textView, textColor, i, z, arrayList, compositionState1, textView2, textView3, 1));
                    break;
                default:
                    Activity activity2 = this.activity;
                    JSONObject jSONObject = (JSONObject) this.payload;
                    // The EditText is held as a TextView here, since the display step only needs
                    // setText on it.
                    TextView textView5 = this.licenseInput;
                    CompositionState compositionState2 = this.planState;
                    TextView textView6 = this.planView;
                    ArrayList arrayList2 = this.planRows;
                    CompositionState compositionState3 = this.selectedPlan;
                    TextView textView7 = this.summaryView;
                    TextView textView9 = this.statusView;
                    // View updates are skipped when the activity is finishing or destroyed, so a
                    // late response does not touch a screen that is gone.
                    if (!activity2.isFinishing() && !activity2.isDestroyed()) {
                        if (jSONObject.optBoolean("ok", false)) {
                            textView5.setText("");
                            int i6 = this.accentColor;
                            boolean z2 = this.darkMode;
                            // Plan views are rebound before the status text, so the plan name read
                            // next comes from ChatStore's current plan level.
                            AccountPlanDialog.bindPlanState(compositionState2, activity2, textView6, textColor, i6, z2, arrayList2, compositionState3, textView7);
                            int iG = ChatStore.planLevel(activity2);
                            textView9.setText(Localizer.format("\u0110\u00e3 k\u00edch ho\u1ea1t g\u00f3i {0} th\u00e0nh c\u00f4ng.", "Activated {0} plan successfully.", ChatStore.planName(iG)));
                            // 0 is View.VISIBLE, making the status line appear.
                            textView9.setVisibility(0);
                        } else {
                            String strM = SharedHelpers.optString(jSONObject, "message", "", "optString(...)");
                            // An empty value or the literal text "null" counts as absent, which
                            // moves on to the next field.
                            if (strM.length() <= 0 || strM.equalsIgnoreCase("null"))
                                strM = null;
                            if (strM == null) {
                                String strM2 = SharedHelpers.optString(jSONObject, "detail", "", "optString(...)");
                                if (strM2.length() <= 0 || strM2.equalsIgnoreCase("null"))
                                    strM2 = null;
                                if (strM2 == null) {
                                    String strM3 = SharedHelpers.optString(jSONObject, "error", "", "optString(...)");
                                    Locale locale = Locale.ROOT;
                                    // The error code is normalized with Locale.ROOT before the
                                    // comparisons, so they do not depend on the device locale.
                                    String strL = SharedHelpers.lowercase(locale, "ROOT", strM3, locale, "toLowerCase(...)");
                                    int iOptInt = jSONObject.optInt("http_code", 0);
                                    if (strL.equals("license_key_empty")) {
                                        strM = Localizer.localize(activity2, "Vui l\u00f2ng nh\u1eadp m\u00e3 License Key.", "Please enter a License Key.");
                                    } else if (strL.equals("invalid_license_signature")) {
                                        strM = Localizer.localize(activity2, "M\u00e3 k\u00edch ho\u1ea1t kh\u00f4ng h\u1ee3p l\u1ec7 ho\u1eb7c sai ch\u1eef k\u00fd.", "Invalid license key or signature.");
                                    } else if (strL.equals("temp_license_expired")) {
                                        strM = Localizer.localize(activity2, "M\u00e3 k\u00edch ho\u1ea1t t\u1ea1m th\u1eddi \u0111\u00e3 h\u1ebft h\u1ea1n.", "Temporary license key has expired.");
                                    } else if (strL.equals("license_hmac_secret_unconfigured")) {
                                        strM = Localizer.localize(activity2, "M\u00e1y ch\u1ee7 ch\u01b0a c\u1ea5u h\u00ecnh kh\u00f3a x\u00e1c th\u1ef1c License.", "Server license verification key is not configured.");
                                    } else if (strL.equals("rate_limited") || iOptInt == 429) {
                                        strM = Localizer.localize(activity2, "B\u1ea1n th\u1eed qu\u00e1 nhi\u1ec1u l\u1ea7n. Vui l\u00f2ng \u0111\u1ee3i gi\u00e2y l\u00e1t r\u1ed3i th\u1eed l\u1ea1i.", "Too many attempts. Please wait a moment and try again.");
                                    } else if (iOptInt == 404 || iOptInt == 501 || strL.equals("unknown_endpoint") || strL.equals("not_found")) {
                                        strM = Localizer.localize(activity2, "M\u00e1y ch\u1ee7 hi\u1ec7n kh\u00f4ng h\u1ed7 tr\u1ee3 x\u00e1c th\u1ef1c m\u00e3 n\u00e0y.", "License verification endpoint is unavailable on this server.");
                                    } else if (jSONObject.optBoolean("network_error", false)) {
                                        strM = Localizer.localize(activity2, "Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i m\u00e1y ch\u1ee7 x\u00e1c th\u1ef1c. Ki\u1ec3m tra l\u1ea1i m\u1ea1ng.", "Unable to reach verification server. Please check your connection.");
                                    } else {
                                        strM = Localizer.localize(activity2, "Kh\u00f4ng th\u1ec3 x\u00e1c th\u1ef1c m\u00e3 k\u00edch ho\u1ea1t.", "Unable to verify license key.");
                                    }
                                } else {
                                    strM = strM2;
                                }
                            }
                            // strM is never null here, since every path above assigns a message.
                            textView9.setText(strM);
                            textView9.setVisibility(0);
                        }
                    }
                    break;
            }
        } catch (Throwable thrown) {
            // rethrow always throws, so this throw is never reached; it only lets the catch block
            // end abruptly.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions from the JSON calls without wrapping them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
