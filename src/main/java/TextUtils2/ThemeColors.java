package TextUtils2;

/**
 * Kept under this name for the callers that write TextUtils2.ThemeColors in full; barColor,
 * applyBarColors, showPrimaryTheme and showSecondaryTheme are inherited from common.ThemeColors.
 */
public abstract class ThemeColors extends common.ThemeColors {
}
