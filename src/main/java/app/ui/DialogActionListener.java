/*
 * Handles clicks for many dialog buttons, and the action code set at construction picks the
 * behavior. Codes 0 to 8 pick an image, open settings, fetch a live patch, start an update
 * download, apply a light, dark or system theme, or open one of two theme-color screens. Any other
 * code forgets the paired PC. Most branches dismiss the dialog first, while the three theme
 * branches keep it open and pass it to applyTheme.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import runtime.Checks;

public final class DialogActionListener implements View.OnClickListener {
    public final int action;
    public final Activity activity;
    public final Dialog dialog;

    /**
     * The two constructors differ only in argument order and store the same three fields.
     */
    public DialogActionListener(final Activity activity, final Dialog dialog, final int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
    }

    public DialogActionListener(final Dialog dialog, final Activity activity, final int action) {
        this.action = action;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.action) {
            case 0: {
                final Dialog dialog = this.dialog;
                Checks.checkParameterNotNull("$dialog", dialog);
                final Activity activity = this.activity;
                Checks.checkParameterNotNull("$activity", activity);
                dialog.dismiss();
                try {
                    final Intent intent = new Intent("android.intent.action.GET_CONTENT");
                    intent.setType("image/*");
                    intent.addCategory("android.intent.category.OPENABLE");
                    activity.startActivityForResult(intent, 4322);
                } catch (final Throwable e) {
                    final String message = e.getMessage();
                    Toast.makeText(activity, message == null ? "Unable to open gallery" : message, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 1: {
                final Dialog dialog = this.dialog;
                final Activity activity = this.activity;
                Checks.checkParameterNotNull("$activity", activity);
                dialog.dismiss();
                SettingsUi.openFromMenu(activity);
                return;
            }
            case 2: {
                final Dialog dialog = this.dialog;
                final Activity activity = this.activity;
                Checks.checkParameterNotNull("$activity", activity);
                dialog.dismiss();
                LivePatchManager.fetchPatch(activity, true, new SettingToggleAction(activity, 4));
                return;
            }
            case 3: {
                final Dialog dialog = this.dialog;
                final Activity activity = this.activity;
                Checks.checkParameterNotNull("$activity", activity);
                final Handler mainHandler = ChatStateStore.mainHandler;
                String version = ChatStateStore.currentState.latestApkVersion;
                // An empty latest version in the chat state becomes "latest" before the download
                // is launched.
                if (version.length() == 0) {
                    version = "latest";
                }
                dialog.dismiss();
                final Handler mainHandler2 = UpdateChecker.mainHandler;
                UpdateChecker.launchUpdateDownload(activity, version);
                return;
            }
            case 4: {
                final Activity activity = this.activity;
                Checks.checkParameterNotNull("$activity", activity);
                final Dialog dialog = this.dialog;
                Checks.checkParameterNotNull("$dialog", dialog);
                try {
                    // Haptic feedback is best effort. Any failure is ignored and the theme is
                    // still applied.
                    view.performHapticFeedback(3);
                } catch (final Throwable ignored) {
                }
                // The dialog is passed to applyTheme without being dismissed.
                SettingsUi.applyTheme(activity, dialog, "light");
                return;
            }
            case 5: {
                final Activity activity = this.activity;
                Checks.checkParameterNotNull("$activity", activity);
                final Dialog dialog = this.dialog;
                Checks.checkParameterNotNull("$dialog", dialog);
                try {
                    view.performHapticFeedback(3);
                } catch (final Throwable ignored) {
                }
                SettingsUi.applyTheme(activity, dialog, "dark");
                return;
            }
            case 6: {
                final Activity activity = this.activity;
                Checks.checkParameterNotNull("$activity", activity);
                final Dialog dialog = this.dialog;
                Checks.checkParameterNotNull("$dialog", dialog);
                try {
                    view.performHapticFeedback(3);
                } catch (final Throwable ignored) {
                }
                SettingsUi.applyTheme(activity, dialog, "system");
                return;
            }
            case 7: {
                final Dialog dialog = this.dialog;
                final Activity activity = this.activity;
                Checks.checkParameterNotNull("$activity", activity);
                dialog.dismiss();
                TextUtils2.ThemeColors.showPrimaryTheme(activity);
                return;
            }
            case 8: {
                final Dialog dialog = this.dialog;
                final Activity activity = this.activity;
                Checks.checkParameterNotNull("$activity", activity);
                dialog.dismiss();
                TextUtils2.ThemeColors.showSecondaryTheme(activity);
                return;
            }
            default: {
                final Activity activity = this.activity;
                Checks.checkParameterNotNull("$activity", activity);
                final Dialog dialog = this.dialog;
                final ChatStore instance = ChatStore.INSTANCE;
                // Forget the paired PC: stored endpoints, token, id and end-to-end key.
                ChatStore.getPrefs(activity).edit().remove("paired_pc_name").remove("primary_url").remove("discovered_direct_url")
                        .remove("discovered_wan_url").remove("discovered_lan_url").remove("discovered_ts_url")
                        .remove("discovered_ext_url").remove("auth_token").remove("paired_pc_id")
                        .remove("e2ee_key_b64").apply();
                final DaniApiClient daniApiClient = DaniApiClient.INSTANCE;
                // The cached route and key are cleared and their timestamps set to 0, so no cached
                // value from the removed pairing is kept.
                DaniApiClient.cachedRoute = null;
                DaniApiClient.cachedKey = null;
                DaniApiClient.cachedRouteAt = 0L;
                DaniApiClient.cachedKeyAt = 0L;
                // Voice control is stopped after the stored pairing is wiped.
                VoiceControl.stop(activity);
                Toast.makeText(activity,
                        Localizer.localize(activity, "\u0110\u00e3 xo\u00e1 c\u1ea5u h\u00ecnh gh\u00e9p \u0111\u00f4i",
                        "Pairing cleared"), Toast.LENGTH_SHORT).show();
                // The dialog is dismissed last, after the toast is shown.
                dialog.dismiss();
                return;
            }
        }
    }
}
