package C;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import common.ThemeColors;

/** The dark-theme test under a short name. */
public abstract class a_2 {

    /** Whether the app shows its dark theme: see common.ThemeColors.isDark. */
    public static boolean P(Context context) {
        return ThemeColors.isDark(context);
    }

    /** The staged screenshot as the one-image list that AppState.sendVoice sends with the question. */
    public static List S(byte[] bytes) {
        return Collections.singletonList(bytes);
    }
}
