package common;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import TextUtils2.Comparisons;
import app.ui.ChatStore;
import collections.ListUtils;

/**
 * Base class of the API results (Success, LimitExceeded, AuthError and the ChoiceOption
 * singletons). The same name also holds static helpers: the app's theme colours and theme
 * actions, and a few Kotlin-stdlib functions.
 *
 * Dark mode follows the stored theme mode: "dark" is dark, "light" is light, and any other value
 * follows the system night mode. Every colour comes as a readable pair, light on dark and dark on
 * light.
 */
public abstract class ThemeColors {

    public ThemeColors() {
    }

    /** Whether the app shows its dark theme, by the stored theme mode or else the system. */
    public static boolean isDark(Context context) {
        String mode = ChatStore.getAppThemeMode(context);
        if (mode.equals("dark")) {
            return true;
        }
        if (mode.equals("light")) {
            return false;
        }
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** The same as isDark. */
    public static boolean isDarkTheme(Activity activity) {
        return isDark(activity);
    }

    /** Titles and main text. */
    public static int primaryText(boolean dark) {
        return dark ? 0xFFF8FAFC : 0xFF0F172A;
    }

    /** Hints, captions and section headers. */
    public static int secondaryText(boolean dark) {
        return dark ? 0xFF94A3B8 : 0xFF64748B;
    }

    /** The same as primaryText. */
    public static int primaryTextColor(boolean dark) {
        return primaryText(dark);
    }

    /** The same as secondaryText. */
    public static int secondaryTextColor(boolean dark) {
        return secondaryText(dark);
    }

    /** The same as primaryText. */
    public static int titleColor(boolean dark) {
        return primaryText(dark);
    }

    /** The same as secondaryText. */
    public static int subtitleColor(boolean dark) {
        return secondaryText(dark);
    }

    /** Small field labels, between primary and secondary text. */
    public static int labelColor(boolean dark) {
        return dark ? 0xFFCBD5E1 : 0xFF334155;
    }

    /** The translucent layer behind an open panel; its view alpha fades it in. */
    public static int scrimColor(boolean dark) {
        return dark ? 0x9907080D : 0x660F172A;
    }

    /** Outlines of segmented controls and cards. */
    public static int borderColor(boolean dark) {
        return dark ? 0x24FFFFFF : 0xFFE2E8F0;
    }

    /** Background of segmented controls. */
    public static int segmentColor(boolean dark) {
        return dark ? 0x12FFFFFF : 0xFFF1F5F9;
    }

    /** Toolbar and row icons. */
    public static int iconColor(boolean dark) {
        return dark ? 0xFFB8B0B4 : 0xFF334155;
    }

    /** The system-bar colour of the assistant overlay window. */
    public static int barColor(Context context) {
        return isDark(context) ? 0xFF07080D : 0xFFFFFFFF;
    }

    /**
     * Sets the window's navigation-bar, status-bar and navigation-bar divider colours (the divider
     * from API 28). On a light navigation bar the navigation icons are drawn dark (API 26+).
     */
    public static void applyBarColors(Window window, int navigationBarColor, int statusBarColor, int dividerColor) {
        window.setNavigationBarColor(navigationBarColor);
        window.setStatusBarColor(statusBarColor);
        if (Build.VERSION.SDK_INT >= 28) {
            window.setNavigationBarDividerColor(dividerColor);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            if (Color.alpha(navigationBarColor) != 0 && Color.luminance(navigationBarColor) > 0.5f) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }

    /**
     * Applies the stored theme mode to the app's configuration. From API 31 the system keeps the
     * app's night mode ("system" follows the device); below that the colours come from isDark
     * alone, which reads the stored mode, so recreating the activity is enough.
     */
    public static void applyNightMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= 31) {
            String mode = ChatStore.getAppThemeMode(activity);
            int nightMode;
            if (mode.equals("dark")) {
                nightMode = UiModeManager.MODE_NIGHT_YES;
            } else if (mode.equals("light")) {
                nightMode = UiModeManager.MODE_NIGHT_NO;
            } else {
                nightMode = UiModeManager.MODE_NIGHT_AUTO;
            }
            UiModeManager manager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
            manager.setApplicationNightMode(nightMode);
        }
    }

    /**
     * Whether the power-button assistant is set up: this app is the device's assistant, that is
     * the secure setting "assistant" or "voice_interaction_service" names this package.
     */
    public static boolean isPowerButtonReady(Activity activity) {
        ContentResolver resolver = activity.getContentResolver();
        String packageName = activity.getPackageName();
        String assistant = Settings.Secure.getString(resolver, "assistant");
        String service = Settings.Secure.getString(resolver, "voice_interaction_service");
        return (assistant != null && assistant.contains(packageName))
                || (service != null && service.contains(packageName));
    }

    /** Opens the system page where the default assistant (power-button hold) is chosen. */
    public static void showPrimaryTheme(Activity activity) {
        openSettingsPage(activity, new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS));
    }

    /** Opens the system page where background running (battery optimisation) is allowed. */
    public static void showSecondaryTheme(Activity activity) {
        openSettingsPage(activity, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    /** Starts the settings page; where the device has none, opens this app's details page. */
    private static void openSettingsPage(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        }
    }

    /** Kotlin listOf(element): see collections.ListUtils.listOf. */
    public static <T> List<T> listOf(T element) {
        return ListUtils.listOf(element);
    }

    /** Kotlin listOf(element): see collections.ListUtils.listOf. */
    public static <T> List<T> singletonList(T element) {
        return ListUtils.listOf(element);
    }

    /** Kotlin listOf(element), the no-match result of Regex.split: see collections.ListUtils.listOf. */
    public static <T> List<T> splitEach(T element) {
        return ListUtils.listOf(element);
    }

    /** Kotlin compareValues: see TextUtils2.Comparisons.compareValues. */
    public static int compareValues(Comparable a, Comparable b) {
        return Comparisons.compareValues(a, b);
    }

    /**
     * Kotlin closeFinally: closes the resource. With a cause, a failure to close is added to the
     * cause as suppressed; without one, it is thrown.
     */
    public static void closeSafely(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeException) {
            cause.addSuppressed(closeException);
        }
    }
}
