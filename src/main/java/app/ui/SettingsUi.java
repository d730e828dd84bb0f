package app.ui;

import android.app.Activity;
import android.app.Dialog;

import common.ThemeColors;

/** The settings actions of the main menu (DialogActionListener). */
public final class SettingsUi {

    private SettingsUi() {
    }

    /** Opens the settings sheet; the menu has no callbacks of its own to pass. */
    public static void openFromMenu(Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        AccountPlanDialog.showSettings(activity, null, null, null, null, null, null);
    }

    /**
     * Closes the menu and, when the mode changes, stores and applies it and recreates the
     * activity, as the drawer's theme buttons do.
     */
    public static void applyTheme(Activity activity, Dialog dialog, String mode) {
        dialog.dismiss();
        if (ChatStore.getAppThemeMode(activity).equals(mode)) {
            return;
        }
        ChatStore.setAppThemeMode(activity, mode);
        ThemeColors.applyNightMode(activity);
        activity.recreate();
    }
}
