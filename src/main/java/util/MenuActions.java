package util;

import android.app.Activity;

import common.ThemeColors;

/** The two system settings pages of the menu, the same pages the drawer rows open. */
public abstract class MenuActions {

    /** The default-assistant (power button) page: see common.ThemeColors.showPrimaryTheme. */
    public static void showPrimaryPage(Activity activity) {
        ThemeColors.showPrimaryTheme(activity);
    }

    /** The background-running page: see common.ThemeColors.showSecondaryTheme. */
    public static void showSecondaryPage(Activity activity) {
        ThemeColors.showSecondaryTheme(activity);
    }
}
