package C;

import android.content.Context;

import common.ThemeColors;

/** The dark-theme test under a short name. */
public abstract class a_2 {

    /** Whether the app shows its dark theme: see common.ThemeColors.isDark. */
    public static boolean P(Context context) {
        return ThemeColors.isDark(context);
    }
}
