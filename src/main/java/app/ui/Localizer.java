package app.ui;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Every label of the app comes as a Vietnamese and English pair; the app language chooses
 * between them. The application context is set once the process starts (OtaApkProvider).
 */
public final class Localizer {
    public static volatile Context appContext;

    public static final List SUPPORTED_LANGS = Arrays.asList("vi", "en");

    public static final List languages = Arrays.asList(
            new LangSpec("vi", "VI", "Ti\u1ebfng Vi\u1ec7t"),
            new LangSpec("en", "EN", "English"));

    private Localizer() {
    }

    /** Maps any language tag ("vi-VN", "EN", ...) to a supported code, English otherwise. */
    public static String resolveLanguage(String tag) {
        String lower = tag == null ? "" : tag.trim().toLowerCase(Locale.ROOT);
        int cut = lower.indexOf('-') >= 0 ? lower.indexOf('-') : lower.indexOf('_');
        String base = cut >= 0 ? lower.substring(0, cut) : lower;
        return SUPPORTED_LANGS.contains(base) ? base : "en";
    }

    public static String localize(Context ctx, String vi, String en) {
        return ChatStore.getAppLanguage(ctx).equals("vi") ? vi : en;
    }

    /** The same as {@link #localize} with the stored application context; English without one. */
    public static String text(String vi, String en) {
        Context ctx = appContext;
        return ctx == null ? en : localize(ctx, vi, en);
    }

    /** Picks the text, then puts the argument in place of "{0}". */
    public static String format(String vi, String en, Object arg) {
        return text(vi, en).replace("{0}", String.valueOf(arg));
    }
}
