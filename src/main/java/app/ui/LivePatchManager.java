/*
 * Holds the current UI patch, an OrbState of scale factors and hint texts, in a volatile static
 * that starts from built-in defaults. loadSavedPatch replaces it at most once per process with a
 * patch parsed from shared preferences. fetchPatch makes sure that load has been tried, then
 * starts at most one background fetch at a time on a daemon thread. parsePatch turns a JSON
 * payload into an OrbState, accepting sequence and UI fields at several nesting levels and
 * bounding each scale value.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.SharedHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import functions.ResultCallback;
import runtime.Checks;
import text.StringStringChecks;
import math.MathUtils;

public final class LivePatchManager {
    private static final float MIN_SCALE = 0.2f;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet<>();
    /**
     * Set by the first loadSavedPatch call and never cleared here, so the saved patch is read at
     * most once, even when reading it fails.
     */
    public static final AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * Only set here, never cleared; while it stays set, later fetchPatch calls are refused.
     */
    public static final AtomicBoolean fetchInFlight = new AtomicBoolean(false);
    /**
     * Volatile so that a patch assigned on the loader or fetch thread is seen by readers of
     * getPatch on other threads.
     */
    public static volatile OrbState currentPatch;

    static {
        List localeEntries = Localizer.languages;
        Context appContext = Localizer.appContext;
        // Without an application context the English hint is used instead of a localized one.
        String defaultHint = appContext == null ? "Ask Dani" : Localizer.localize(appContext, "Hỏi Dani", "Ask Dani");
        currentPatch = new OrbState(0, 1.0f, 1.0f, 1.0f, defaultHint, "", "", "");
    }

    // Missing or non-finite values fall back to 1.0; others are clamped to [MIN_SCALE, max].
    public static float readFloat(JSONObject json, String key, float max) {
        // Example with max 3.0: an absent key gives 1.0, 5.0 gives 3.0, 0.05 gives 0.2, and 1.7 is
        // kept as is.
        if (!json.has(key)) return 1.0f;
        double value = json.optDouble(key, 1.0f);
        if (Double.isNaN(value) || Double.isInfinite(value)) return 1.0f;
        return MathUtils.coerceIn((float) value, MIN_SCALE, max);
    }

    public static OrbState parsePatch(JSONObject payload) {
        JSONObject child = payload.optJSONObject("patch");
        int seq;
        // Lookup order is payload patch_seq, then patch.patch_seq, then payload seq, then
        // patch.seq. The first key present wins even if its value is not a number, in which case
        // optInt yields 0.
        if (payload.has("patch_seq")) {
            seq = payload.optInt("patch_seq", 0);
        } else if (child != null && child.has("patch_seq")) {
            seq = child.optInt("patch_seq", 0);
        } else if (payload.has("seq")) {
            seq = payload.optInt("seq", 0);
        } else if (child != null && child.has("seq")) {
            seq = child.optInt("seq", 0);
        } else {
            seq = 0;
        }
        // Negative sequences become 0, so {"seq": -3} yields sequence 0.
        int cleanSeq = seq < 0 ? 0 : seq;
        // UI values come from "ui", else "patch.ui", else "patch", else the payload itself.
        JSONObject ui = payload.optJSONObject("ui");
        if (ui == null && child != null) {
            ui = child.optJSONObject("ui");
        }
        JSONObject src = ui != null ? ui : (child != null ? child : payload);
        float particleSpeed = readFloat(src, "particle_speed", 3.0f);
        float particleDrift = readFloat(src, "particle_drift_scale", 2.5f);
        float halo = readFloat(src, "halo_intensity", 2.0f);
        String idleHint = SharedHelpers.optString(src, "capsule_idle_hint", "", "optString(...)");
        // An absent or empty idle hint falls back to the same default hint that the static
        // initializer uses.
        if (idleHint.length() == 0) {
            List localeEntries = Localizer.languages;
            Context ctx = Localizer.appContext;
            idleHint = ctx != null ? Localizer.localize(ctx, "Hỏi Dani", "Ask Dani") : "Ask Dani";
        }
        String emptyTitle = SharedHelpers.optString(src, "empty_title", "", "optString(...)");
        String emptySubtitle = SharedHelpers.optString(src, "empty_subtitle", "", "optString(...)");
        String banner = SharedHelpers.optString(src, "banner", "", "optString(...)");
        return new OrbState(cleanSeq, particleSpeed, particleDrift, halo, idleHint, emptyTitle, emptySubtitle, banner);
    }

    public static void loadSavedPatch(Context ctx) {
        Checks.checkNotNullParameter("ctx", ctx);
        if (!initStarted.compareAndSet(false, true)) return;
        try {
            Context app = ctx.getApplicationContext();
            String raw = app.getSharedPreferences("cysarel_live_patch", 0).getString("raw_patch_json", null);
            // Missing or whitespace-only saved JSON leaves the current patch unchanged; parse
            // errors are swallowed with the same result.
            if (raw == null || StringStringChecks.isBlank(raw)) return;
            currentPatch = parsePatch(new JSONObject(raw));
        } catch (Throwable th2) {
        }
    }

    public static OrbState getPatch() {
        return currentPatch;
    }

    public static void fetchPatch(Context ctx, boolean force, final ResultCallback onDone) {
        Checks.checkNotNullParameter("ctx", ctx);
        loadSavedPatch(ctx);
        final Context app = ctx.getApplicationContext();
        // A call made while a fetch is running is not queued: it only posts onDone to the main
        // thread and returns.
        if (!fetchInFlight.compareAndSet(false, true)) {
            if (onDone != null) {
                mainHandler.post(new androidx.media3.exoplayer.analytics.v_2(onDone, 5));
            }
            return;
        }
        Thread thread = new Thread(new MultiActionTask(app, force, onDone, 5), "CysaRel-LivePatch");
        // A daemon thread does not keep the JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
    }
}
