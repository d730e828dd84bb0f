/*
 * Runs one action from an account dialog. The caller builds the callback with the open dialog, the
 * host activity and a numeric id, and run() switches on the id. Depending on the id it opens a
 * legal text, the QR pairing flow, an image picker, a patch fetch, another account screen or a
 * device-lock sheet, mostly through static helpers on AccountPlanDialog. The activity is the only
 * shared state. It is the context for every new view, permission check and started intent. Several
 * ids open the same screen, and unknown ids fall back to the upgrade dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.SharedHelpers;

import functions.AcceptCallback;
import text.StringUtils;
import common.ThemeColors;
import kotlin.Unit;
import runtime.CallbackBase;
import runtime.Checks;

/**
 * Runs one account-dialog action chosen by actionId. Every branch dismisses the originating dialog
 * before opening anything else, and every branch returns Unit.INSTANCE.
 */
public final class DialogAction extends CallbackBase implements AcceptCallback {
    /**
     * Host activity for every branch: it is the context for each new view and dialog, it receives
     * the permission request and the started intent, and it is the argument of each
     * AccountPlanDialog helper.
     */
    public final Activity $activity;
    public final Dialog $dialog;
    /**
     * Selects the branch in run(); ids 0 to 12 have their own cases and any other value reaches
     * the default.
     */
    public final int actionId;

    public DialogAction(Dialog dialog, Activity activity, int actionId) {
        this.actionId = actionId;
        this.$dialog = dialog;
        this.$activity = activity;
    }

    @Override
    public final Object run() {
        // Ids 0 and 8 both open the third-party licences, 1 and 10 the privacy policy, and 2 and
        // 12 the terms of service; 9 and every unlisted id open the upgrade dialog, so renumbering
        // one id of a pair leaves the other in place.
        switch (actionId) {
            case 0:
                $dialog.dismiss();
                AccountPlanDialog.showThirdPartyLicenses(this.$activity);
                return Unit.INSTANCE;
            case 1:
                $dialog.dismiss();
                AccountPlanDialog.showPrivacyPolicy(this.$activity);
                return Unit.INSTANCE;
            case 2:
                $dialog.dismiss();
                AccountPlanDialog.showTermsOfService(this.$activity);
                return Unit.INSTANCE;
            case 3: {
                $dialog.dismiss();
                Activity activity = this.$activity;
                Checks.checkNotNullParameter("activity", activity);
                // A finishing activity gets nothing new, but the dialog has already been dismissed
                // above, so the action ends silently.
                if (!activity.isFinishing()) {
                    // The static instance field is cleared on both the permission-request path and
                    // the QR path.
                    AccountPlanDialog.instance = null;
                    // 0 is PackageManager.PERMISSION_GRANTED, so any other result means camera
                    // access is not yet granted.
                    if (activity.checkSelfPermission("android.permission.CAMERA") != 0) {
                        // The QR dialog is not opened on this path; the user's answer reaches the
                        // activity's onRequestPermissionsResult under request code 4321.
                        activity.requestPermissions(new String[]{"android.permission.CAMERA"}, 4321);
                    } else {
                        AccountPlanDialog.showPairingQrDialog(activity);
                    }
                }
                return Unit.INSTANCE;
            }
            case 4: {
                $dialog.dismiss();
                Activity activity = this.$activity;
                Checks.checkNotNullParameter("activity", activity);
                try {
                    Intent getContentIntent = new Intent("android.intent.action.GET_CONTENT");
                    getContentIntent.setType("image/*");
                    getContentIntent.addCategory("android.intent.category.OPENABLE");
                    // A chosen image comes back through the activity's onActivityResult under
                    // request code 4322.
                    activity.startActivityForResult(getContentIntent, 4322);
                } catch (Throwable th) {
                    Toast.makeText(activity, th.getMessage() != null ? th.getMessage() : "Unable to open gallery", 0).show();
                }
                return Unit.INSTANCE;
            }
            case 5: {
                $dialog.dismiss();
                Activity activity = this.$activity;
                // The activity is passed to fetchPatch and also into the SettingToggleAction with
                // kind 4 that fetchPatch receives as its callback.
                LivePatchManager.fetchPatch(activity, true, new SettingToggleAction(activity, 4));
                return Unit.INSTANCE;
            }
            case 6:
                $dialog.dismiss();
                AccountPlanDialog.showAccountDialog(this.$activity);
                return Unit.INSTANCE;
            case 7:
                $dialog.dismiss();
                AccountPlanDialog.showSupportDialog(this.$activity);
                return Unit.INSTANCE;
            case 8:
                $dialog.dismiss();
                AccountPlanDialog.showThirdPartyLicenses(this.$activity);
                return Unit.INSTANCE;
            case 9:
                $dialog.dismiss();
                AccountPlanDialog.INSTANCE.showUpgradeDialog(this.$activity);
                return Unit.INSTANCE;
            case 10:
                $dialog.dismiss();
                AccountPlanDialog.showPrivacyPolicy(this.$activity);
                return Unit.INSTANCE;
            case 11: {
                $dialog.dismiss();
                Activity activity = this.$activity;
                Checks.checkNotNullParameter("activity", activity);
                // Unlike case 3, this also skips a destroyed activity; in either state the sheet
                // is never built.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // The theme is read once, and the same isDark flag colours every view and is
                    // handed to the switch listener and the device-list loader, so the sheet does
                    // not follow a theme change while it is open.
                    boolean isDark = ThemeColors.isDarkTheme(activity);
                    Dialog deviceDialog = new Dialog(activity);
                    // Feature 1 is Window.FEATURE_NO_TITLE, so the sheet's own header row is its
                    // only title.
                    deviceDialog.requestWindowFeature(1);
                    deviceDialog.setCanceledOnTouchOutside(true);
                    LinearLayout panel = AccountPlanDialog.buildTopRoundedPanel(activity, 0.0f, 0.0f);
                    LinearLayout headerLayout = SharedHelpers.newLinearLayout(activity, 1);
                    // The 18dp side padding matches contentLayout below, which keeps the header
                    // and body edges aligned.
                    headerLayout.setPadding(AccountPlanDialog.dpToPixels(activity, 18.0f), 0, AccountPlanDialog.dpToPixels(activity, 18.0f), AccountPlanDialog.dpToPixels(activity, 10.0f));
                    AccountPlanDialog.addDragHandle(activity, headerLayout, 12.0f);
                    LinearLayout headerRow = new LinearLayout(activity);
                    headerRow.setOrientation(0);
                    headerRow.setGravity(16);
                    TextView titleView = new TextView(activity);
                    // Localizer.localize receives a Vietnamese text and an English text; every
                    // label in this sheet is built the same way.
                    titleView.setText(Localizer.localize(activity, "Khóa thiết bị & Bảo mật (AES-256-GCM)", "Device Lock & Security (AES-256-GCM)"));
                    titleView.setTextSize(16.5f);
                    titleView.setTypeface(titleView.getTypeface(), 1);
                    titleView.setTextColor(ThemeColors.primaryTextColor(isDark));
                    titleView.setSingleLine(true);
                    titleView.setEllipsize(TextUtils.TruncateAt.END);
                    // Width 0 with weight 1 gives the title all the space left after the 34dp
                    // close button. The single-line ellipsis cuts a long translated title instead
                    // of pushing the button off the row.
                    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                    titleParams.setMarginEnd(AccountPlanDialog.dpToPixels(activity, 8.0f));
                    headerRow.addView(titleView, titleParams);
                    // The close button is bound to deviceDialog, the new sheet, not to the already
                    // dismissed $dialog.
                    headerRow.addView(AccountPlanDialog.createCloseButton(activity, deviceDialog), new LinearLayout.LayoutParams(AccountPlanDialog.dpToPixels(activity, 34.0f), AccountPlanDialog.dpToPixels(activity, 34.0f)));
                    headerLayout.addView(headerRow);
                    panel.addView(headerLayout);
                    LinearLayout contentLayout = new LinearLayout(activity);
                    contentLayout.setOrientation(1);
                    contentLayout.setPadding(AccountPlanDialog.dpToPixels(activity, 18.0f), AccountPlanDialog.dpToPixels(activity, 2.0f), AccountPlanDialog.dpToPixels(activity, 18.0f), AccountPlanDialog.dpToPixels(activity, 20.0f));
                    // Key state, paired PC id, persistent id and device name are read once when
                    // the sheet opens; the text below does not update if they change later.
                    ChatStore settingsObj = ChatStore.INSTANCE;
                    boolean hasKey = ChatStore.hasE2eeKey(activity);
                    String pairedPc = ChatStore.getPairedPcId(activity);
                    String persistentId = settingsObj.getPersistentDeviceId(activity);
                    String deviceName = ChatStore.getDeviceName();
                    ViewGroup statusCard = AccountPlanDialog.buildTransparentRow(activity, 14.0f);
                    TextView statusTitle = new TextView(activity);
                    statusTitle.setText(hasKey ? Localizer.localize(activity, "AES-256-GCM E2EE Đang hoạt động", "AES-256-GCM E2EE Active") : Localizer.localize(activity, "Chưa có khóa AES-256-GCM (Quét lại QR v2 để bật)", "No AES-256-GCM key yet (Scan QR v2 to enable)"));
                    statusTitle.setTextSize(13.8f);
                    statusTitle.setTypeface(statusTitle.getTypeface(), 1);
                    // With a key, the title uses one of two fixed colours picked by isDark;
                    // without a key, it uses the ordinary primary text colour like the other
                    // titles.
                    statusTitle.setTextColor(hasKey ? (isDark ? -13315175 : -16411031) : ThemeColors.primaryTextColor(isDark));
                    statusCard.addView(statusTitle);
                    TextView statusDesc = new TextView(activity);
                    StringBuilder descBuilder = new StringBuilder();
                    descBuilder.append(deviceName);
                    descBuilder.append(" · ");
                    // Only the firstChars(8, ...) form of the persistent id is displayed; the full
                    // id goes to the switch listener and the device-list loader.
                    descBuilder.append(StringUtils.firstChars(8, persistentId));
                    // An empty paired id drops the whole pc_id segment. With name N the text is "N
                    // · " plus the short id, and with a paired id P it gains " · pc_id: P".
                    if (pairedPc.length() > 0) {
                        descBuilder.append(" · pc_id: ");
                        descBuilder.append(pairedPc);
                    }
                    String descString = descBuilder.toString();
                    Checks.checkNotNullExpressionValue("toString(...)", descString);
                    statusDesc.setText(descString);
                    statusDesc.setTextSize(12.0f);
                    statusDesc.setTextColor(ThemeColors.secondaryTextColor(isDark));
                    LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(-1, -2);
                    descParams.topMargin = AccountPlanDialog.dpToPixels(activity, 4.0f);
                    statusCard.addView(statusDesc, descParams);
                    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
                    cardParams.bottomMargin = AccountPlanDialog.dpToPixels(activity, 10.0f);
                    contentLayout.addView(statusCard, cardParams);
                    ViewGroup lockCard = AccountPlanDialog.buildTransparentRow(activity, 14.0f);
                    LinearLayout lockSwitchRow = new LinearLayout(activity);
                    lockSwitchRow.setOrientation(0);
                    lockSwitchRow.setGravity(16);
                    lockSwitchRow.setPadding(AccountPlanDialog.dpToPixels(activity, 4.0f), AccountPlanDialog.dpToPixels(activity, 4.0f), AccountPlanDialog.dpToPixels(activity, 4.0f), AccountPlanDialog.dpToPixels(activity, 4.0f));
                    LinearLayout lockTextContent = SharedHelpers.newLinearLayout(activity, 1);
                    TextView lockTitle = new TextView(activity);
                    lockTitle.setText(Localizer.localize(activity, "Khóa thiết bị (Premium)", "Device Lock (Premium)"));
                    lockTitle.setTextSize(13.8f);
                    lockTitle.setTypeface(Typeface.create("sans-serif-medium", 0));
                    lockTitle.setTextColor(ThemeColors.primaryTextColor(isDark));
                    lockTextContent.addView(lockTitle);
                    TextView lockDesc = new TextView(activity);
                    lockDesc.setText(Localizer.localize(activity, "Chỉ cho phép thiết bị đã đăng ký gửi lệnh điều khiển.", "Restrict PC control commands to registered devices only."));
                    lockDesc.setTextSize(11.8f);
                    lockDesc.setTextColor(ThemeColors.secondaryTextColor(isDark));
                    lockTextContent.addView(lockDesc);
                    LinearLayout.LayoutParams lockTextParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                    lockTextParams.setMarginEnd(AccountPlanDialog.dpToPixels(activity, 8.0f));
                    lockSwitchRow.addView(lockTextContent, lockTextParams);
                    Switch deviceLockSwitch = new Switch(activity);
                    // The saved lock state is set before the listener is attached further down, so
                    // this initial setChecked does not trigger it.
                    deviceLockSwitch.setChecked(ChatStore.isDeviceLocked(activity));
                    lockSwitchRow.addView(deviceLockSwitch);
                    lockCard.addView(lockSwitchRow);
                    LinearLayout.LayoutParams lockCardParams = new LinearLayout.LayoutParams(-1, -2);
                    lockCardParams.bottomMargin = AccountPlanDialog.dpToPixels(activity, 12.0f);
                    contentLayout.addView(lockCard, lockCardParams);
                    // This card gets no children in this method; it is passed both to the switch
                    // listener and to loadDeviceList.
                    LinearLayout deviceListContainer = AccountPlanDialog.buildTransparentRow(activity, 14.0f);
                    TextView listHeader = new TextView(activity);
                    listHeader.setText(Localizer.localize(activity, "Thiết bị đã kết nối", "Connected Devices"));
                    listHeader.setTextSize(13.0f);
                    listHeader.setTypeface(listHeader.getTypeface(), 1);
                    listHeader.setTextColor(ThemeColors.secondaryTextColor(isDark));
                    LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, -2);
                    headerParams.bottomMargin = AccountPlanDialog.dpToPixels(activity, 6.0f);
                    // The list header is added straight to contentLayout, above the card, not
                    // inside it.
                    contentLayout.addView(listHeader, headerParams);
                    contentLayout.addView(deviceListContainer, new LinearLayout.LayoutParams(-1, -2));
                    // The listener receives the same switch, container, theme flag, full
                    // persistent id and device name that the initial load below uses.
                    deviceLockSwitch.setOnCheckedChangeListener(new DeviceLockSwitchListener(activity, deviceLockSwitch, deviceListContainer, isDark, persistentId, deviceName));
                    AccountPlanDialog.loadDeviceList(activity, deviceListContainer, persistentId, deviceName, isDark);
                    AccountPlanDialog.showSheet(activity, deviceDialog, panel, contentLayout);
                }
                return Unit.INSTANCE;
            }
            case 12:
                $dialog.dismiss();
                AccountPlanDialog.showTermsOfService(this.$activity);
                return Unit.INSTANCE;
            // Any id outside 0 to 12, negative ids included, ends here.
            default:
                $dialog.dismiss();
                AccountPlanDialog.INSTANCE.showUpgradeDialog(this.$activity);
                return Unit.INSTANCE;
        }
    }
}
