/*
 * Update flow helpers: a background check, a confirmation dialog and a browser download of a
 * release. startBackgroundCheck runs the check on a daemon thread with the application context.
 * promptUpdate shows the dialog, whose Update button calls launchUpdateDownload with the same
 * version. launchUpdateDownload sanitizes the tag, shows a toast and hands off to another daemon
 * thread. isNewerVersion compares a remote version string numerically against the built-in current
 * version 1.0.17, and two handlers are shared statically, one on the main looper and one on a
 * background looper started when the class loads.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.Toast;

import androidx.media3.common.util.TaskRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import collections.ListUtils2;
import runtime.Checks;
import strings.NumberParsing;
import text.StringChecks;
import text.StringUtils;
import common.ThemeColors;

/**
 * Background update check and browser OTA download.
 */
public final class UpdateChecker {
    /**
     * Handler for posting work back to the UI thread.
     */
    public static final Handler mainHandler =
            new Handler(Looper.getMainLooper());

    /**
     * Handler on a background looper, for update work that must stay off the UI thread.
     */
    public static final Handler backgroundExecutor;

    static {
        HandlerThread thread = new HandlerThread("CysaRel-Update");
        // A daemon, so the looper never keeps the process alive.
        thread.setDaemon(true);
        thread.start();
        backgroundExecutor = new Handler(thread.getLooper());
    }

    /**
     * The "update available" dialog for version; Update starts the browser download, Later only
     * closes it.
     */
    public static void promptUpdate(Activity activity, String version) {
        Checks.checkParam("activity", activity);
        Checks.checkParam("version", version);
        new AlertDialog.Builder(activity)
                .setTitle(Localizer.localize(activity, "C\u00f3 b\u1ea3n c\u1eadp nh\u1eadt m\u1edbi", "Update available"))
                .setMessage(Localizer.format("Phi\u00ean b\u1ea3n v{0} \u0111\u00e3 s\u1eb5n s\u00e0ng \u0111\u1ec3 c\u00e0i \u0111\u1eb7t.", "Version v{0} is ready to install.", version))
                .setPositiveButton(Localizer.localize(activity, "C\u1eadp nh\u1eadt", "Update"), (dialog, which) -> launchUpdateDownload(activity, version))
                .setNegativeButton(Localizer.localize(activity, "\u0110\u1ec3 sau", "Later"), (dialog, which) -> dialog.dismiss())
                .show();
    }

    public static void startBackgroundCheck(Context ctx, boolean announceNoUpdate, Activity activity) {
        Checks.checkParam("ctx", ctx);
        // Only the application context and the activity reach the worker; ctx itself is not kept.
        Context app = ctx.getApplicationContext();
        Thread thread = new Thread(new MultiActionTask(app, activity, announceNoUpdate, 8));
        // A daemon thread, so an unfinished check never keeps the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    public static void launchUpdateDownload(Activity activity, String versionTag) {
        Checks.checkParam("activity", activity);
        Checks.checkParam("versionTag", versionTag);
        // A blank tag falls back to "latest". The regex then strips everything except letters,
        // digits, dot, underscore, plus and hyphen, so "v1.0.18 beta!" becomes "v1.0.18beta".
        String tag = StringChecks.isBlankTag(versionTag) ? "latest" : versionTag;
        Pattern compile = Pattern.compile("[^0-9A-Za-z._+-]");
        Checks.checkValue("compile(...)", compile);
        String safeTag = compile.matcher(tag).replaceAll("");
        Checks.checkValue("replaceAll(...)", safeTag);
        Context app2 = activity.getApplicationContext();
        List languages = Localizer.languages;
        Context appContext = Localizer.appContext;
        // The localized message needs Localizer.appContext; without it the English text is shown.
        Toast.makeText(activity,
                appContext != null
                        ? Localizer.localize(appContext,
                        "\u0110ang t\u1ea3i b\u1ea3n c\u1eadp nh\u1eadt qua tr\u00ecnh duy\u1ec7t an to\u00e0n \u2013 t\u1ea3i xong b\u1ea1n ch\u1ea1m M\u1edf \u0111\u1ec3 c\u1eadp nh\u1eadt nh\u00e9",
                        "Downloading update in browser \u2013 tap Open when finished to install")
                        : "Downloading update in browser \u2013 tap Open when finished to install",
                Toast.LENGTH_LONG).show();
        // The download handoff runs off the UI thread, on a named daemon thread given the
        // sanitized tag.
        Thread thread = new Thread(new TaskRunnable(app2, safeTag, activity, 13), "CysaRel-OtaLaunch");
        thread.setDaemon(true);
        thread.start();
    }

    public static boolean isNewerVersion(String remoteVer) {
        Checks.checkParam("remoteVer", remoteVer);
        // Both sides are normalized and lose a leading v and then a leading V, so "v1.0.17" and
        // "1.0.17" compare equal.
        String current = StringUtils.removePrefix(StringUtils.removePrefix(StringUtils.normalize("1.0.17").toString(), "v"), "V");
        String remote = StringUtils.removePrefix(StringUtils.removePrefix(StringUtils.normalize(remoteVer).toString(), "v"), "V");
        // An empty remote string, or one exactly equal to the current version, is never newer.
        if (remote.length() == 0 || remote.equals(current)) return false;
        // Split both versions on non-digit runs and compare the numeric parts in order
        Pattern splitter = Pattern.compile("[^0-9]+");
        Checks.checkValue("compile(...)", splitter);
        StringUtils.resetCounter(0);
        Matcher m1 = splitter.matcher(current);
        Iterable<String> cParts;
        // Without any separator the text goes through ThemeColors.splitEach; otherwise it is cut
        // at each non-digit run, so "1.0.17" gives 1, 0 and 17.
        if (!m1.find()) {
            cParts = ThemeColors.splitEach(current.toString());
        } else {
            ArrayList<String> tokens = new ArrayList<>(10);
            int last = 0;
            do {
                tokens.add(current.subSequence(last, m1.start()).toString());
                last = m1.end();
            } while (m1.find());
            tokens.add(current.subSequence(last, current.length()).toString());
            cParts = tokens;
        }
        ArrayList<Integer> cList = new ArrayList<>();
        for (String part : cParts) {
            // Parts that do not parse as integers are dropped.
            Integer n = NumberParsing.parseIntOrNull(part);
            if (n != null) cList.add(n);
        }
        Pattern splitter2 = Pattern.compile("[^0-9]+");
        Checks.checkValue("compile(...)", splitter2);
        StringUtils.resetCounter(0);
        Matcher m2 = splitter2.matcher(remote);
        Iterable<String> rParts;
        if (!m2.find()) {
            rParts = ThemeColors.splitEach(remote.toString());
        } else {
            ArrayList<String> tokens = new ArrayList<>(10);
            int last = 0;
            do {
                tokens.add(remote.subSequence(last, m2.start()).toString());
                last = m2.end();
            } while (m2.find());
            tokens.add(remote.subSequence(last, remote.length()).toString());
            rParts = tokens;
        }
        ArrayList<Integer> rList = new ArrayList<>();
        for (String part : rParts) {
            Integer n = NumberParsing.parseIntOrNull(part);
            if (n != null) rList.add(n);
        }
        // If either side yields no numbers, any difference between the strings counts as newer.
        if (cList.isEmpty() || rList.isEmpty()) return !remote.equals(current);
        int len = Math.max(cList.size(), rList.size());
        for (int i = 0; i < len; i++) {
            int a = (i < 0 || i > ListUtils2.lastIndex(cList)) ? 0 : cList.get(i);
            int b = (i < 0 || i > ListUtils2.lastIndex(rList)) ? 0 : rList.get(i);
            if (b > a) return true;
            if (b < a) return false;
        }
        return false;
    }
}
