/*
 * Keeps the app's settings, PC pairing data, account and subscription state in one private
 * SharedPreferences file, and caches conversation lists and per-conversation chat history as JSON
 * files in the app's files directory. Most conversation data is scoped by the key from
 * getPairedPcKey, so each paired PC has its own pinned list, active conversation and conversation
 * cache. Older unscoped keys and files are read only while at most one PC is saved. Cache writes
 * are skipped when a hash of the content matches the last one written, rechecked under a lock, and
 * go through a temporary file. publishState copies these stored values and caches into
 * ChatStateStore.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import androidx.media3.common.SharedHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import collections.ArrayUtils;
import collections.EmptyLists;
import collections.ListUtils;
import collections.ListUtils2;
import collections.ListUtils3;
import runtime.BitmapHolder;
import runtime.Checks;
import math.MathUtils;
import text.StringChecks;
import text.StringUtils;
import text.TextFiles;

public final class ChatStore {
    /**
     * The single instance is used only as the monitor for the synchronized getPersistentDeviceId,
     * so concurrent first calls cannot each generate a different id.
     */
    public static final ChatStore INSTANCE = new ChatStore();

    /**
     * Name of the private preferences file that getPrefs opens; every setting in this class lives
     * in this one file.
     */
    public static final String PREFS = "cysarel_standalone_prefs";

    /**
     * Maps a trimmed conversation id to the hash last written for its chat_cache file.
     * saveChatHistory skips a write when the hash matches, and entries are dropped when pruning
     * deletes the file.
     */
    public static final ConcurrentHashMap conversationHashes = new ConcurrentHashMap<>();
    /**
     * Hash of the last write to the unscoped chat_history_cache.json; empty means no write is
     * known, so the next save always writes. savePairedPc clears it when the PC key changes.
     */
    public static volatile String lastLegacyHash = "";
    /**
     * Hash of the last conversation list written by saveConversationsCache. It starts with the PC
     * key, so a list saved under another PC never matches.
     */
    public static volatile String lastSavedHash = "";
    /**
     * Guards reads and writes of chat history files and the conversationHashes bookkeeping;
     * conversationsLock separately guards the conversation list cache.
     */
    public static final Object chatFileLock = new Object();
    public static final Object conversationsLock = new Object();

    public static SharedPreferences getPrefs(Context ctx) {
        // Uses the application context so the same preferences are returned whether an Activity or
        // a Service is passed.
        Context appCtx = ctx.getApplicationContext();
        SharedPreferences sp = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return sp;
    }

    public static String getDeviceName() {
        // Joins the trimmed manufacturer and model with a space, dropping empty parts and
        // duplicates. For example "Google" and "Pixel 7" give "Google Pixel 7", and the same value
        // in both fields appears once.
        String mfr = Build.MANUFACTURER;
        String mfrStr = mfr != null ? mfr : "";
        String mfrTrim = StringUtils.trim(mfrStr).toString();
        String model = Build.MODEL;
        String modelStr = model != null ? model : "";
        String modelTrim = StringUtils.trim(modelStr).toString();
        Iterable parts = ListUtils2.listOf(new String[]{mfrTrim, modelTrim});
        ArrayList nonEmpty = new ArrayList<>();
        for (Object obj : parts) {
            String s = (String) obj;
            if (s.length() > 0) {
                nonEmpty.add(obj);
            }
        }
        String joined = ListUtils.joinToString(
                ListUtils.distinct(nonEmpty), " ", null, null, null, 62);
        String t = StringUtils.trim(joined).toString();
        // Both fields null or blank leave an empty join, which falls back to the fixed name
        // "Android Device".
        return t.length() == 0 ? "Android Device" : t;
    }

    public static String getAuthToken(Context ctx) {
        String v = SharedHelpers.prefString(ctx, "ctx", ctx, "auth_token", "");
        v = v != null ? v : "";
        return StringUtils.trim(v).toString();
    }

    public final synchronized String getPersistentDeviceId(Context ctx) {
        // The id is created lazily: the first call stores a random UUID and later calls return it.
        // apply() updates the in-memory preferences at once, so a call right after sees the new id
        // even before it is written to disk.
        SharedPreferences p = getPrefs(ctx);
        String v = p.getString("persistent_device_id", "");
        v = v != null ? v : "";
        String id = StringUtils.trim(v).toString();
        if (id.length() > 0) return id;
        String newId = UUID.randomUUID().toString();
        getPrefs(ctx).edit().putString("persistent_device_id", newId).apply();
        return newId;
    }

    public static boolean hasDaniApiKey(Context ctx) {
        // True when the server has reported a key or a non-blank key is stored locally; either one
        // is enough.
        return getPrefs(ctx).getBoolean("dani_api_key_set_remote", false)
                || getDaniApiKey(ctx).length() > 0;
    }

    public static boolean isVoiceNotifyServiceEnabled(Context ctx) {
        return getPrefs(ctx).getBoolean("voice_notify_service_v2", true);
    }

    public static boolean isPassiveHotwordEnabled(Context ctx) {
        // On the first call ever, the one-shot flag is stored and the feature is switched on,
        // whatever passive_hotword_v2 held before. After that the stored switch is returned,
        // defaulting to on.
        SharedPreferences p = getPrefs(ctx);
        boolean oneShotDone = p.getBoolean("passive_hotword_auto_on_v17", false);
        if (!oneShotDone) {
            p.edit()
                    .putBoolean("passive_hotword_auto_on_v17", true)
                    .putBoolean("passive_hotword_v2", true)
                    .apply();
            return true;
        }
        return p.getBoolean("passive_hotword_v2", true);
    }

    public static boolean isPlayOnPhone(Context ctx) {
        return getPrefs(ctx).getBoolean("play_on_phone", true);
    }

    public static boolean isPlayOnPc(Context ctx) {
        return getPrefs(ctx).getBoolean("play_on_pc", true);
    }

    public static boolean isNarrateIdeTasks(Context ctx) {
        return getPrefs(ctx).getBoolean("narrate_ide_tasks", true);
    }

    public static boolean isIdeTargetMode(Context ctx) {
        // getChatTargetMode returns only "ide" or "dani", so an exact comparison is enough.
        return getChatTargetMode(ctx).equals("ide");
    }

    public static boolean isDeviceLocked(Context ctx) {
        return getPrefs(ctx).getBoolean("device_locked", false);
    }

    public static String getDiscoveredTsUrl(Context ctx) {
        String v = SharedHelpers.prefString(ctx, "ctx", ctx, "discovered_ts_url", "");
        v = v != null ? v : "";
        return normalizeUrl(v);
    }

    public static String getDiscoveredExtUrl(Context ctx) {
        String v = SharedHelpers.prefString(ctx, "ctx", ctx, "discovered_ext_url", "");
        v = v != null ? v : "";
        return normalizeUrl(v);
    }

    public static String getDiscoveredDirectUrl(Context ctx) {
        String v = SharedHelpers.prefString(ctx, "ctx", ctx, "discovered_direct_url", "");
        v = v != null ? v : "";
        return normalizeUrl(v);
    }

    public static String getDiscoveredWanUrl(Context ctx) {
        String v = SharedHelpers.prefString(ctx, "ctx", ctx, "discovered_wan_url", "");
        v = v != null ? v : "";
        return normalizeUrl(v);
    }

    public static String getE2eeKey(Context ctx) {
        String v = SharedHelpers.prefString(ctx, "ctx", ctx, "e2ee_key_b64", "");
        v = v != null ? v : "";
        return StringUtils.trim(v).toString();
    }

    public static String getPairedPcId(Context ctx) {
        String v = SharedHelpers.prefString(ctx, "ctx", ctx, "paired_pc_id", "");
        v = v != null ? v : "";
        return StringUtils.trim(v).toString();
    }

    public static String getPairedPcName(Context ctx) {
        String v = SharedHelpers.prefString(ctx, "ctx", ctx, "paired_pc_name", "");
        v = v != null ? v : "";
        return StringUtils.trim(v).toString();
    }

    public static String getPairedPcLabel(Context ctx) {
        // When unpaired, returns the localized unpaired label from Localizer. Otherwise it returns
        // the stored name, then the primary URL without its scheme, then the fixed default PC
        // name.
        if (!isPaired(ctx)) {
            return Localizer.localize(ctx, "Chưa ghép đôi", "Unpaired");
        }
        String name = getPairedPcName(ctx);
        if (name.length() == 0) {
            String primary = getPrimaryUrl(ctx);
            String s = StringUtils.removePrefix(primary, "https://");
            String stripped = StringUtils.removePrefix(s, "http://");
            name = stripped.length() == 0 ? "CysaRel-PC" : stripped;
        }
        return name;
    }

    public static boolean hasE2eeKey(Context ctx) {
        return getE2eeKey(ctx).length() > 0;
    }

    public static boolean isPaired(Context ctx) {
        // Pairing needs a non-blank auth token and at least one of the LAN, ts, ext or primary
        // URLs. A token alone, or URLs alone, count as unpaired.
        if (getAuthToken(ctx).length() == 0) return false;
        return getDiscoveredLanUrl(ctx).length() > 0
                || getDiscoveredTsUrl(ctx).length() > 0
                || getDiscoveredExtUrl(ctx).length() > 0
                || getPrimaryUrl(ctx).length() > 0;
    }

    public static boolean hasPairing(Activity ctx) {
        // Checks only the account session token and email; a PC pairing is not consulted.
        return getAccountSessionToken(ctx).length() > 0
                || getAccountEmail(ctx).length() > 0;
    }

    public static String getPairedPcKey(Context ctx) {
        // The key that scopes pinned ids, the active conversation and the conversation cache file.
        // Priority: stored PC id, lowercased name, primary URL without its scheme, then "default".
        // For example, with no id and the name "Office PC", the key is "office_pc".
        String id = getPairedPcId(ctx);
        if (id.length() > 0) return sanitizeKey(id);
        String name = getPairedPcName(ctx);
        if (name.length() > 0) {
            String lower = name.toLowerCase(Locale.ROOT);
            return sanitizeKey(lower);
        }
        String primary = getPrimaryUrl(ctx);
        if (primary.length() > 0) {
            String s = StringUtils.removePrefix(primary, "https://");
            return sanitizeKey(StringUtils.removePrefix(s, "http://"));
        }
        return "default";
    }

    public static ArrayList getPairedPcs(Context ctx) {
        // The saved list is a JSON array of objects with pc_id, name, lan, ts, ext, token, ek and
        // last_seen. Rows without a pc_id are skipped, and a repeated pc_id keeps only its first
        // row.
        String raw = SharedHelpers.prefString(ctx, "ctx", ctx, "saved_paired_pcs_json", "");
        String rawTrim = StringUtils.trim(raw != null ? raw : "").toString();

        ArrayList result = new ArrayList<>();
        HashSet seen = new HashSet<>();

        if (StringChecks.startsWith(rawTrim, "[", false)) {
            try {
                JSONArray arr = new JSONArray(rawTrim);
                int count = arr.length();
                for (int i = 0; i < count; i++) {
                    JSONObject row = arr.optJSONObject(i);
                    if (row == null) continue;
                    String pcId = row.optString("pc_id", "");
                    pcId = StringUtils.trim(pcId).toString();
                    String name = row.optString("name", "");
                    name = StringUtils.trim(name).toString();
                    if (pcId.length() != 0 && seen.add(pcId)) {
                        String displayName = name.length() == 0 ? "CysaRel-PC" : name;
                        String lan = normalizeUrl(row.optString("lan", ""));
                        String ts = normalizeUrl(row.optString("ts", ""));
                        String ext = normalizeUrl(row.optString("ext", ""));
                        String token = StringUtils.trim(row.optString("token", "")).toString();
                        String e2ee = StringUtils.trim(row.optString("ek", "")).toString();
                        long lastSeen = row.optLong("last_seen", 0L);
                        result.add(new SavedPcProfile(pcId, displayName, lan, ts, ext, token, e2ee, lastSeen));
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // The current pairing, held in the individual preference keys, is added at the front when
        // its id is not in the saved list. When no id is stored, the id is derived from the label
        // as in getFallbackPcId. Its last-seen time is the time of this call.
        if (isPaired(ctx)) {
            String pcId = getPairedPcId(ctx);
            if (pcId.length() == 0) {
                String label = getPairedPcLabel(ctx);
                String s = label.toLowerCase(Locale.ROOT);
                pcId = sanitizeKey(s);
            }
            if (pcId.length() > 0 && !seen.contains(pcId)) {
                SavedPcProfile legacy = new SavedPcProfile(
                        pcId,
                        getPairedPcLabel(ctx),
                        getDiscoveredLanUrl(ctx),
                        getDiscoveredTsUrl(ctx),
                        getDiscoveredExtUrl(ctx),
                        getAuthToken(ctx),
                        getE2eeKey(ctx),
                        System.currentTimeMillis());
                result.add(0, legacy);
            }
        }
        return result;
    }

    // The id getPairedPcs gives the current pairing when no pc id is stored.
    public static String getFallbackPcId(Context ctx) {
        // Returns empty when unpaired, so callers can tell that there is no current pairing apart
        // from a real id.
        if (!isPaired(ctx)) return "";
        return sanitizeKey(getPairedPcLabel(ctx).toLowerCase(Locale.ROOT));
    }

    public static void savePairedPc(
            Context ctx,
            String pcName,
            String lanUrl,
            String tailscaleUrl,
            String extUrl,
            String token,
            String pcId,
            String e2eeKey) {
        try {
            // The key is captured before any write, so the end of this method can tell whether the
            // pairing moved to a different scope.
            String oldKey = getPairedPcKey(ctx);
            String lan = normalizeUrl(lanUrl);
            String ts = normalizeUrl(tailscaleUrl);
            String ext = normalizeUrl(extUrl);
            String primary = lan;
            if (primary.length() == 0) {
                primary = ts.length() == 0 ? ext : ts;
            }
            String cleanName = StringUtils.trim(pcName).toString();
            if (cleanName.length() == 0) cleanName = "CysaRel-PC";
            String cleanToken = StringUtils.trim(token).toString();
            String cleanId = pcId != null ? StringUtils.trim(pcId).toString() : "";
            String cleanE2ee = e2eeKey != null ? StringUtils.trim(e2eeKey).toString() : "";

            SharedPreferences.Editor editor = getPrefs(ctx).edit();
            editor.putString("paired_pc_name", cleanName);
            editor.putString("discovered_lan_url", lan);
            editor.putString("discovered_ts_url", ts);
            editor.putString("discovered_ext_url", ext);
            // The direct URL prefers ext and falls back to ts, while the primary URL prefers LAN
            // first.
            editor.putString("discovered_direct_url", ext.length() == 0 ? ts : ext);
            editor.putString("primary_url", primary);
            editor.putString("auth_token", cleanToken);
            // A null pcId or e2eeKey leaves the stored value untouched; a blank one removes it.
            // Only a non-blank value replaces it.
            if (pcId != null) {
                if (cleanId.length() > 0) editor.putString("paired_pc_id", cleanId);
                else editor.remove("paired_pc_id");
            }
            if (e2eeKey != null) {
                if (cleanE2ee.length() > 0) editor.putString("e2ee_key_b64", cleanE2ee);
                else editor.remove("e2ee_key_b64");
            }
            editor.apply();
            // The client's cached route and key belong to the previous pairing (switching PC).
            DaniApiClient.cachedRoute = null;
            DaniApiClient.cachedKey = null;

            // The preferences from the apply() above are already visible in memory, so a null or
            // blank pcId falls back to the id that is still stored. If none is stored, the id is
            // the sanitized lowercase name.
            String effectiveId = cleanId.length() == 0 ? getPairedPcId(ctx) : cleanId;
            if (effectiveId.length() == 0) {
                String s = cleanName.toLowerCase(Locale.ROOT);
                effectiveId = sanitizeKey(s);
            }
            String effectiveE2ee = cleanE2ee.length() == 0 ? getE2eeKey(ctx) : cleanE2ee;
            SavedPcProfile profile = new SavedPcProfile(
                    effectiveId,
                    cleanName,
                    lan,
                    ts,
                    ext,
                    cleanToken,
                    effectiveE2ee,
                    System.currentTimeMillis());
            // Any saved entry with the same id is replaced by the new profile, which goes to the
            // front. Only the 10 most recent entries are kept, so an eleventh PC drops the last
            // one.
            ArrayList current = getPairedPcs(ctx);
            ArrayList others = new ArrayList<>();
            for (Object obj : current) {
                SavedPcProfile p = (SavedPcProfile) obj;
                if (!Checks.areEqual(p.pcId, profile.pcId)) {
                    others.add(obj);
                }
            }
            ArrayList merged = ListUtils.toMutableList(others);
            merged.add(0, profile);
            List kept = ListUtils.take(merged, 10);

            JSONArray arr = new JSONArray();
            for (Object obj : kept) {
                SavedPcProfile p = (SavedPcProfile) obj;
                arr.put(new JSONObject()
                        .put("pc_id", p.pcId)
                        .put("name", p.name)
                        .put("lan", p.lanUrl)
                        .put("ts", p.tsUrl)
                        .put("ext", p.extUrl)
                        .put("token", p.token)
                        .put("ek", p.e2eeKey)
                        .put("last_seen", p.lastSeenMs));
            }
            getPrefs(ctx).edit().putString("saved_paired_pcs_json", arr.toString()).apply();

            // A different scope key means the dedupe hashes belong to another PC's files. Clearing
            // them makes the next save write even if its content matches.
            if (!oldKey.equals(getPairedPcKey(ctx))) {
                lastSavedHash = "";
                lastLegacyHash = "";
            }
        } catch (Throwable thrown) {
            // JSONObject.put declares JSONException; it is rethrown unchanged rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    public static void saveAccount(
            Context ctx,
            String email,
            String displayName,
            String sessionToken,
            String tier) {
        // Email, display name and session token are always overwritten, even with blanks. The tier
        // is written only when it is non-blank, so a missing tier keeps the stored plan.
        SharedPreferences.Editor editor = getPrefs(ctx).edit()
                .putString("account_email", StringUtils.trim(email).toString())
                .putString("account_display_name", StringUtils.trim(displayName).toString())
                .putString("account_session_token", StringUtils.trim(sessionToken).toString());
        if (tier != null && !StringChecks.isBlank(tier)) {
            editor.putString("subscription_tier", normalizeTier(tier));
        }
        editor.apply();
    }

    public static void setActiveConversation(Context ctx, String cid, String title) {
        // The conversation id is stored under the current PC's scoped key. A null title leaves the
        // stored title as it is, while a blank title clears it.
        SharedPreferences.Editor editor = getPrefs(ctx).edit()
                .putString(
                        "active_conversation_id__" + getPairedPcKey(ctx),
                        StringUtils.trim(cid).toString());
        if (title != null) {
            editor.putString(
                    "active_conversation_title__" + getPairedPcKey(ctx),
                    StringUtils.trim(title).toString());
        }
        editor.apply();
    }

    public static List getPinnedConversationIds(Context ctx) {
        String scopedKey = "pinned_conversation_ids__" + getPairedPcKey(ctx);
        // A scoped key that exists is used even when it is empty, so a cleared pin list stays
        // empty. Without it, the unscoped key is read only when at most one PC is saved, so one
        // list is not shared across several PCs.
        String raw;
        if (getPrefs(ctx).contains(scopedKey)) {
            raw = getPrefs(ctx).getString(scopedKey, "");
            raw = StringUtils.trim(raw != null ? raw : "").toString();
        } else {
            int linkedCount = getPairedPcs(ctx).size();
            if (linkedCount <= 1) {
                raw = getPrefs(ctx).getString("pinned_conversation_ids", "");
                raw = StringUtils.trim(raw != null ? raw : "").toString();
            } else {
                raw = "";
            }
        }
        if (raw.length() == 0) return EmptyLists.INSTANCE;
        ArrayList out = new ArrayList<>();
        HashSet seen = new HashSet<>();
        // Accepts a JSON array or comma- and newline-separated text. Blanks, the placeholder "new"
        // and repeats are dropped in first-seen order. For example, "a, b\nnew,a" gives [a, b].
        // Invalid JSON falls through to the text split.
        if (StringChecks.startsWith(raw, "[", false)) {
            try {
                JSONArray arr = new JSONArray(raw);
                int len = arr.length();
                for (int i = 0; i < len; i++) {
                    String text = arr.optString(i, "");
                    String trimmed = StringUtils.trim(text).toString();
                    if (trimmed.length() > 0 && !trimmed.equals("new") && seen.add(trimmed)) {
                        out.add(trimmed);
                    }
                }
                return out;
            } catch (Throwable ignored) {
                // fall through
            }
        }
        List parts = StringUtils.split(raw, new char[]{',', '\n'});
        for (Object part : parts) {
            String trimmed = StringUtils.trim((String) part).toString();
            if (trimmed.length() > 0 && !trimmed.equals("new") && seen.add(trimmed)) {
                out.add(trimmed);
            }
        }
        return out;
    }

    public static void savePinnedConversationIds(Context ctx, List cids) {
        // Applies the same filtering as the reader and always writes the scoped key, so later
        // reads no longer consult the unscoped list.
        JSONArray arr = new JSONArray();
        HashSet seen = new HashSet<>();
        for (Object obj : cids) {
            String cid = StringUtils.trim((String) obj).toString();
            if (cid.length() > 0 && !cid.equals("new") && seen.add(cid)) {
                arr.put(cid);
            }
        }
        getPrefs(ctx).edit()
                .putString("pinned_conversation_ids__" + getPairedPcKey(ctx), arr.toString())
                .apply();
    }

    public static boolean isAutoRoutePinned(Context ctx) {
        return getPrefs(ctx).getBoolean("auto_route_pinned", true);
    }

    public static void setAutoRoutePinned(Context ctx, boolean v) {
        getPrefs(ctx).edit().putBoolean("auto_route_pinned", v).apply();
    }

    public static boolean isPinnedSyncDirty(Context ctx) {
        return getPrefs(ctx).getBoolean("pinned_sync_dirty", false);
    }

    public static void setPinnedSyncDirty(Context ctx, boolean v) {
        getPrefs(ctx).edit().putBoolean("pinned_sync_dirty", v).apply();
    }

    public static void resetSpeakerId(Context ctx) {
        // Overwrites any stored speaker with "Dani", the value publishState treats as current.
        getPrefs(ctx).edit().putString("speaker_id", "Dani").apply();
    }

    public static String sanitizeKey(String input) {
        String s = StringUtils.trim(input != null ? input : "").toString();
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9._-]");
        String replaced = pattern.matcher(s).replaceAll("_");
        String truncated = StringUtils.take(48, replaced);
        return truncated.length() == 0 ? "default" : truncated;
    }

    public static void applySubscriptionPayload(Context ctx, JSONObject payload) {
        JSONObject tierInfoObj = payload.optJSONObject("tier_info");

        // The tier info JSON is rewritten only when the reply carries a tier_info object or one of
        // these limit keys at the top level. A reply with only "tier" leaves the stored info
        // alone.
        boolean hasTierKey = payload.has("file_max_mb")
                || payload.has("file_limit_bytes")
                || payload.has("video_max_mb")
                || payload.has("video_limit_bytes")
                || payload.has("live_dubbing_enabled")
                || payload.has("max_pcs");

        if (tierInfoObj != null || hasTierKey) {
            JSONObject tierInfo;
            try {
                // The copy goes through toString so that the puts below do not change the caller's
                // payload object.
                tierInfo = tierInfoObj != null ? new JSONObject(tierInfoObj.toString()) : new JSONObject();
            } catch (Exception ignored) {
                tierInfo = new JSONObject();
            }
            List keys = ListUtils2.listOf(new String[]{
                    "file_max_mb", "file_limit_bytes", "video_max_mb", "video_limit_bytes",
                    "live_dubbing_enabled", "max_pcs", "tier"});
            // Top-level values fill only keys that tier_info lacks, so tier_info wins. For
            // example, tier_info {max_pcs:3} with top-level max_pcs 5 and file_max_mb 50 stores
            // {max_pcs:3, file_max_mb:50}.
            for (Object k : keys) {
                String key = (String) k;
                if (!tierInfo.has(key) && payload.has(key)) {
                    try {
                        tierInfo.put(key, payload.get(key));
                    } catch (Exception ignored) {
                    }
                }
            }
            SharedPreferences.Editor editor = getPrefs(ctx).edit();
            editor.putString("subscription_tier_info_json", tierInfo.toString());
            editor.apply();
        }

        String tier = SharedHelpers.optString(payload, "tier", "", "optString(...)");
        // A top-level tier is preferred; tier_info's tier is used only when the top-level one is
        // empty.
        if (tier.length() == 0 && tierInfoObj != null) {
            String t = tierInfoObj.optString("tier", "");
            tier = t != null ? StringUtils.trim(t).toString() : null;
            if (tier == null) tier = "";
        }
        if (tier.length() > 0) {
            getPrefs(ctx).edit().putString("subscription_tier", normalizeTier(tier)).apply();
        }

        // device_locked is changed only when the key is present, so replies without it keep the
        // stored lock state.
        if (payload.has("device_locked")) {
            boolean locked = payload.optBoolean("device_locked", false);
            getPrefs(ctx).edit().putBoolean("device_locked", locked).apply();
        }

        String pcId = SharedHelpers.optString(payload, "pc_id", "", "optString(...)");
        if (pcId.length() > 0) {
            String cleanId = StringUtils.trim(pcId).toString();
            SharedPreferences.Editor editor = getPrefs(ctx).edit();
            if (cleanId.length() > 0) editor.putString("paired_pc_id", cleanId);
            else editor.remove("paired_pc_id");
            editor.apply();
        }

        // The linked PC list is stored as returned by the server; countLinkedPcs and
        // getLinkedPcsJson read it back.
        JSONArray linkedArr = payload.optJSONArray("linked_pcs");
        if (linkedArr != null) {
            String s = linkedArr.toString();
            String raw = StringUtils.trim(s != null ? s : "[]").toString();
            String json = raw.length() == 0 ? "[]" : raw;
            getPrefs(ctx).edit().putString("linked_pcs_json", json).apply();
        }

        JSONObject account = payload.optJSONObject("account");
        if (account != null) {
            String accountEmail = SharedHelpers.optString(account, "email", "", "optString(...)");
            String accountName = SharedHelpers.optString(account, "display_name", "", "optString(...)");
            String sessionToken = SharedHelpers.optString(account, "session_token", "", "optString(...)");
            // Account data is saved only when an email or a session token arrived. Fields the
            // reply lacks keep their stored values instead of being blanked by saveAccount.
            if (accountEmail.length() > 0 || sessionToken.length() > 0) {
                saveAccount(
                        ctx,
                        accountEmail.length() == 0 ? getAccountEmail(ctx) : accountEmail,
                        accountName.length() == 0 ? getAccountDisplayName(ctx) : accountName,
                        sessionToken.length() == 0 ? getAccountSessionToken(ctx) : sessionToken,
                        tier.length() == 0 ? null : tier);
            }
        }
    }

    // A register or login reply: its tier info, device lock, linked PCs and account.
    public static void applyAccountResponse(Activity ctx, JSONObject response) {
        applySubscriptionPayload(ctx, response);
    }

    // A licence the server verified: the reply carries the plan it grants.
    public static void applyVerification(Activity ctx, JSONObject reply) {
        applySubscriptionPayload(ctx, reply);
    }

    public static String normalizeTier(String tier) {
        // Null, blank and unknown names all map to "free", so every reader sees one of three
        // values.
        String t = StringUtils.trim(tier != null ? tier : "").toString();
        String lower = t.toLowerCase(Locale.ROOT);
        switch (lower) {
            case "premium":
                return "premium";
            case "pro":
                return "pro";
            case "free":
            default:
                return "free";
        }
    }

    public static String formatTierLabel(String tier) {
        String normalized = normalizeTier(tier);
        return normalized.equals("pro")
                ? "Pro"
                : normalized.equals("premium") ? "Premium" : "Free";
    }

    // The stored plan as a level: 0 free, 1 pro, 2 premium.
    public static int planLevel(Activity ctx) {
        String tier = getSubscriptionTier(ctx);
        // Based on normalizeTier, so an unknown stored tier counts as level 0.
        return tier.equals("premium") ? 2 : tier.equals("pro") ? 1 : 0;
    }

    public static String planName(int level) {
        // Any level of 2 or more is Premium, 1 is Pro, and 0 or a negative level is Free.
        return formatTierLabel(level >= 2 ? "premium" : level == 1 ? "pro" : "free");
    }

    public static long getFileSizeLimit(Context ctx) {
        // Premium returns -1 instead of a byte count. Otherwise the stored byte limit wins, then
        // the MiB value. For example, 2.5 MiB gives 2621440 bytes. Without either, the video limit
        // applies.
        if (getSubscriptionTier(ctx).equals("premium")) return -1L;
        JSONObject tierInfo = getSubscriptionTierInfo(ctx);
        if (tierInfo != null) {
            long limit = tierInfo.optLong("file_limit_bytes", -1L);
            if (limit > 0L) return limit;
            double maxMb = tierInfo.optDouble("file_max_mb", -1.0);
            if (maxMb > 0.0) return (long) (maxMb * 1024.0 * 1024.0);
        }
        return getVideoSizeLimit(ctx);
    }

    public static long getVideoSizeLimit(Context ctx) {
        String tier = getSubscriptionTier(ctx);
        if (tier.equals("premium")) return -1L;
        JSONObject tierInfo = getSubscriptionTierInfo(ctx);
        if (tierInfo != null) {
            long limit = tierInfo.optLong("video_limit_bytes", -1L);
            if (limit > 0L) return limit;
            double maxMb = tierInfo.optDouble("video_max_mb", -1.0);
            if (maxMb > 0.0) return (long) (maxMb * 1024.0 * 1024.0);
        }
        // The built-in defaults are 20 MiB (20971520 bytes) for pro and 5 MiB (5242880 bytes) for
        // any other non-premium tier.
        return tier.equals("pro") ? 20971520L : 5242880L;
    }

    public static int getMaxPcs(Activity ctx) {
        String tier = getSubscriptionTier(ctx);
        JSONObject tierInfo = getSubscriptionTierInfo(ctx);
        // A positive max_pcs from the server overrides the built-in defaults of 5, 2 and 1; zero
        // or a missing value falls back to them.
        int fromInfo = tierInfo != null ? tierInfo.optInt("max_pcs", 0) : 0;
        if (fromInfo > 0) return fromInfo;
        return tier.equals("premium")
                ? 5
                : tier.equals("pro") ? 2 : 1;
    }

    public static String getSubscriptionTier(Context ctx) {
        SharedPreferences p = getPrefs(ctx);
        String v = p.getString("subscription_tier", "free");
        return normalizeTier(v);
    }

    public static JSONObject getSubscriptionTierInfo(Context ctx) {
        String json = SharedHelpers.prefString(ctx, "ctx", ctx, "subscription_tier_info_json", "");
        json = StringUtils.trim(json != null ? json : "").toString();
        // A missing, blank or unparsable JSON string gives null, so callers fall back to the
        // per-tier defaults.
        if (json.length() == 0) return null;
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAppLanguage(Context ctx) {
        String v = SharedHelpers.prefString(ctx, "ctx", ctx, "app_lang", "");
        String lang = StringUtils.trim(v != null ? v : "").toString();
        String lower = lang.toLowerCase(Locale.ROOT);
        // A stored code is used only if Localizer lists it after lowercasing; otherwise the
        // device's default language goes through Localizer.resolveLanguage.
        if (Localizer.SUPPORTED_LANGS.contains(lower)) {
            return lower;
        }
        String sys = Locale.getDefault().getLanguage();
        return Localizer.resolveLanguage(sys);
    }

    public static void setAppLanguage(Context ctx, String lang) {
        // The stored code is Localizer's resolved form, so getAppLanguage can read it back
        // directly.
        String canonical = Localizer.resolveLanguage(lang);
        getPrefs(ctx).edit().putString("app_lang", canonical).apply();
    }

    public static String getAppThemeMode(Context ctx) {
        String v = SharedHelpers.prefString(ctx, "ctx", ctx, "app_theme_mode", "system");
        String mode = v != null
                ? StringUtils.trim(v).toString().toLowerCase(Locale.ROOT)
                : "system";
        // Only "dark", "light" and "system" are ever returned; anything else stored reads as
        // "system".
        switch (mode) {
            case "dark":
                return "dark";
            case "light":
                return "light";
            default:
                return "system";
        }
    }

    public static void setAppThemeMode(Context ctx, String mode) {
        String trimmed = StringUtils.trim(mode).toString();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        String newMode = "system";
        // Any value other than dark or light is stored as "system", so the stored key always holds
        // one of the three values the reader accepts.
        switch (lower) {
            case "dark":
                newMode = "dark";
                break;
            case "light":
                newMode = "light";
                break;
            default:
                newMode = "system";
        }
        getPrefs(ctx).edit().putString("app_theme_mode", newMode).apply();
    }

    // ===== Account / Subscription =====

    public static String getAccountEmail(Context ctx) {
        String v = SharedHelpers.prefString(ctx, "ctx", ctx, "account_email", "");
        v = v != null ? v : "";
        return StringUtils.trim(v).toString();
    }

    public static String getAccountDisplayName(Context ctx) {
        String v = SharedHelpers.prefString(ctx, "ctx", ctx, "account_display_name", "");
        v = v != null ? v : "";
        return StringUtils.trim(v).toString();
    }

    public static String getAccountSessionToken(Context ctx) {
        String v = SharedHelpers.prefString(ctx, "ctx", ctx, "account_session_token", "");
        v = v != null ? v : "";
        return StringUtils.trim(v).toString();
    }

    public static boolean isSignedIn(Context ctx) {
        return getAccountSessionToken(ctx).length() > 0;
    }

    public static String getBrainSource(Context ctx) {
        SharedPreferences p = getPrefs(ctx);
        // A missing key defaults to "agent"; normalizeBrainSource maps everything except "api" to
        // "agent".
        String v = p.getString("dani_brain_source", "agent");
        return normalizeBrainSource(v);
    }

    // Chat target "Direct with Agent" (the drawer's chat mode), not the brain source.
    public static boolean isDirectAgentMode(Context ctx) {
        return isIdeTargetMode(ctx);
    }

    public static void setBrainSource(Context ctx, String source) {
        getPrefs(ctx).edit().putString("dani_brain_source", normalizeBrainSource(source)).apply();
    }

    public static String getAgentLabel(Activity ctx) {
        String label;
        // In API mode the label names the provider, with anthropic shown as Claude and any other
        // provider as Gemini. In agent mode it uses the localized label, or the fixed English one
        // while Localizer has no app context.
        if (getBrainSource(ctx).equals("api")) {
            String provider = normalizeProvider(getDaniApiProvider(ctx));
            label = "API · " + (provider.equals("openai")
                    ? "OpenAI"
                    : provider.equals("anthropic") ? "Claude" : "Gemini");
        } else {
            List supportedLangs = Localizer.SUPPORTED_LANGS;
            Context appContext = Localizer.appContext;
            label = appContext == null
                    ? "Direct Agent"
                    : Localizer.localize(appContext, "Agent trực tiếp", "Direct Agent");
        }
        return label;
    }

    public static String getDaniApiProvider(Context ctx) {
        SharedPreferences p = getPrefs(ctx);
        String v = p.getString("dani_api_provider", "gemini");
        return normalizeProvider(v);
    }

    public static void setDaniApiProvider(Context ctx, String provider) {
        getPrefs(ctx).edit().putString("dani_api_provider", normalizeProvider(provider)).apply();
    }

    //  Chat Target Mode

    public static String getChatTargetMode(Context ctx) {
        String v = SharedHelpers.prefString(ctx, "ctx", ctx, "chat_target_mode", "dani");
        String s = v != null ? v : "dani";
        String t = StringUtils.trim(s).toString();
        String lower = t.toLowerCase(Locale.ROOT);
        // Only "ide" is kept; any other stored text, or a null value, reads as "dani".
        return lower.equals("ide") ? "ide" : "dani";
    }

    public static void setChatTargetMode(Context ctx, String mode) {
        String trimmed = StringUtils.trim(mode).toString();
        // The mode is stored and also pushed into ChatStateStore, so the UI state follows without
        // waiting for publishState.
        String newMode = StringChecks.equalsIgnoreCase(trimmed, "ide") ? "ide" : "dani";
        getPrefs(ctx).edit().putString("chat_target_mode", newMode).apply();
        ChatStateStore.updateState(new UiStateReducer(newMode, 14));
    }

    //  Dani API key

    public static String getDaniApiKey(Context ctx) {
        String v = SharedHelpers.prefString(ctx, "ctx", ctx, "dani_api_key", "");
        v = v != null ? v : "";
        return StringUtils.trim(v).toString();
    }

    // The server reports that it holds an API key (it never sends the key back).
    public static boolean isDaniApiKeySetRemote(Context ctx) {
        return getPrefs(ctx).getBoolean("dani_api_key_set_remote", false);
    }

    public static void setDaniApiModel(Context ctx, String model) {
        getPrefs(ctx).edit().putString("dani_api_model", StringUtils.trim(model).toString()).apply();
    }

    public static void touchBrainConfigModified(Context ctx) {
        // Stores the current wall-clock time in milliseconds under the brain config key.
        getPrefs(ctx).edit().putLong("dani_brain_cfg_modified_ms", System.currentTimeMillis()).apply();
    }

    public static String normalizeBrainSource(String source) {
        String trimmed = source != null ? StringUtils.trim(source).toString() : null;
        String lower = trimmed != null ? trimmed.toLowerCase(Locale.ROOT) : null;
        // Only a trimmed, case-insensitive "api" gives "api"; null and every other value give
        // "agent".
        return Checks.areEqual(lower, "api") ? "api" : "agent";
    }

    public static String defaultModelFor(String provider) {
        String normalized = normalizeProvider(provider);
        // The provider is normalized first, so "claude" and unknown providers fall through to the
        // matching default model.
        if (normalized.equals("openai")) return "gpt-4o-mini";
        if (normalized.equals("anthropic")) return "claude-3-5-sonnet-latest";
        return "gemini-2.5-flash";
    }

    public static String normalizeProvider(String provider) {
        String trimmed = provider != null ? StringUtils.trim(provider).toString() : null;
        String lower = trimmed != null ? trimmed.toLowerCase(Locale.ROOT) : null;
        // "claude" is an alias for "anthropic". Null, blank and unknown names map to "gemini", the
        // same default as getDaniApiProvider.
        if (Checks.areEqual(lower, "openai")) return "openai";
        if (Checks.areEqual(lower, "anthropic")) return "anthropic";
        if (Checks.areEqual(lower, "claude")) return "anthropic";
        return "gemini";
    }

    //  Conversations

    public static List loadConversationsCache(Context ctx) {
        synchronized (conversationsLock) {
            try {
                File cacheDir = ctx.getApplicationContext().getFilesDir();
                String fileName = getConversationsCacheFileName(ctx);
                File cacheFile = new File(cacheDir, fileName);
                // The unscoped cache file is read only when the PC's own file is missing and at
                // most one PC is saved, so several PCs never share one list.
                if (!cacheFile.exists() && getPairedPcs(ctx).size() <= 1) {
                    File legacy = new File(ctx.getApplicationContext().getFilesDir(), "conversations_cache.json");
                    cacheFile = legacy;
                }
                // A file of two bytes or less, such as "[]", counts as empty without being parsed.
                if (!cacheFile.exists() || cacheFile.length() <= 2L) {
                    return EmptyLists.INSTANCE;
                }
                Charset utf8 = StandardCharsets.UTF_8;
                String raw = TextFiles.readText(cacheFile, utf8);
                JSONArray arr = new JSONArray(raw);
                int len = arr.length();
                List out = new ArrayList<>(len);
                int count = arr.length();
                for (int i = 0; i < count; i++) {
                    JSONObject row = arr.optJSONObject(i);
                    if (row == null) continue;
                    String cidTrim = StringUtils.trim(row.optString("cid", "")).toString();
                    if (cidTrim.length() == 0) continue;
                    String title = StringUtils.trim(row.optString("title", "")).toString();
                    String preview = StringUtils.trim(row.optString("preview", "")).toString();
                    String workspace = StringUtils.trim(row.optString("workspace", "")).toString();
                    double updatedTs = row.optDouble("updated_ts", 0.0);
                    int stepCount = row.optInt("step_count", 0);
                    int unreadCount = row.optInt("unread_count", 0);
                    // Rows without a cid are skipped and a negative unread count becomes 0. The
                    // running, task text and subagent fields always start as false, "" and 0.
                    int unreadSafe = unreadCount >= 0 ? unreadCount : 0;
                    boolean pinned = row.optBoolean("pinned", false);
                    boolean isActive = row.optBoolean("is_active", false);
                    out.add(new DaniConversationItem(
                            cidTrim, title, preview, workspace, updatedTs, stepCount,
                            false, "", 0, unreadSafe, pinned, isActive));
                }
                return out;
            } catch (Throwable ignored) {
                return EmptyLists.INSTANCE;
            }
        }
    }

    public static void saveConversationsCache(Context ctx, List items) {
        int listLen = items.size();
        // Only the first 80 items are saved. The hash covers id, title, preview, workspace,
        // whole-second timestamp, unread count, pinned and active flags. The step count is not
        // hashed, so a list that differs only in step counts is not rewritten.
        List trimmed = listLen > 80 ? ListUtils.take(items, 80) : items;
        int hash = trimmed.size();
        for (Object elem : trimmed) {
            DaniConversationItem item = (DaniConversationItem) elem;
            hash = (((SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(hash * 31, 31, item.conversationId), 31, item.title),
                    31, item.preview), 31, item.workspace) + (int) (long) item.updatedTs) * 31
                    + item.unreadCount) * 31 + (item.pinned ? 1 : 0)) * 31 + (item.isActive ? 1 : 0);
        }
        String newHash = getPairedPcKey(ctx) + ":" + trimmed.size() + ":" + hash;
        // Checked once without the lock for the common unchanged case, then again under the lock
        // because another thread may have written the same content meanwhile.
        if (Checks.areEqual(newHash, lastSavedHash)) return;
        synchronized (conversationsLock) {
            if (Checks.areEqual(newHash, lastSavedHash)) return;
            try {
                JSONArray arr = new JSONArray();
                for (Object elem : trimmed) {
                    DaniConversationItem item = (DaniConversationItem) elem;
                    arr.put(new JSONObject()
                            .put("cid", item.conversationId)
                            .put("title", item.title)
                            .put("preview", item.preview)
                            .put("workspace", item.workspace)
                            .put("updated_ts", item.updatedTs)
                            .put("step_count", item.stepCount)
                            .put("running", false)
                            .put("task_text", "")
                            .put("subagent_count", 0)
                            .put("unread_count", item.unreadCount)
                            .put("pinned", item.pinned)
                            .put("is_active", item.isActive));
                }
                File cacheDir = ctx.getApplicationContext().getFilesDir();
                File cacheFile = new File(cacheDir, getConversationsCacheFileName(ctx));
                String raw = arr.toString();
                writeFileAtomically(cacheFile, raw);
                // The hash is recorded only after a successful write, so a failed write is retried
                // on the next call.
                lastSavedHash = newHash;
            } catch (Throwable ignored) {
            }
        }
    }

    public static String getConversationsCacheFileName(Context ctx) {
        String key = getPairedPcKey(ctx);
        // The "default" key keeps the unscoped file name. Other keys add a suffix: key "office_pc"
        // gives "conversations_cache_office_pc.json".
        return key.equals("default") ? "conversations_cache.json" : "conversations_cache_" + key + ".json";
    }

    // Pushes the stored preferences (and, on an empty state, the cached conversations and messages)
    // into the shared chat state.
    public static void publishState(ContextWrapper ctx) {
        String chatTargetMode = getChatTargetMode(ctx);
        boolean narrateIde = isNarrateIdeTasks(ctx);
        boolean autoRoutePinned = isAutoRoutePinned(ctx);
        // The holder lets the pinned id list be replaced below while the same object goes to the
        // state updaters.
        BitmapHolder pinnedLive = new BitmapHolder(0);
        pinnedLive.value = getPinnedConversationIds(ctx);
        String activeCid = getActiveConversationId(ctx);
        String activeTitle = getActiveConversationTitle(ctx);
        boolean pinnedSyncDirty = isPinnedSyncDirty(ctx);
        Handler mainHandler = ChatStateStore.mainHandler;

        DaniUiSnapshot s = ChatStateStore.currentState;
        boolean emptyState = s.messages.isEmpty();
        boolean pinnedChanged = true;

        // A state with no messages and no active id is treated as a cold start and is rebuilt from
        // the cached conversations and the stored history.
        if (emptyState && s.activeCid.length() <= 0) {
            List cachedConversations = loadConversationsCache(ctx);
            // The cache's own pinned flags are used only when no pin list is stored for this
            // scope, the unscoped list does not apply, the stored list is empty and the cache has
            // items.
            boolean pinnedMissing = !getPrefs(ctx).contains("pinned_conversation_ids__" + getPairedPcKey(ctx))
                    && (getPairedPcs(ctx).size() > 1 || !getPrefs(ctx).contains("pinned_conversation_ids"))
                    && ((List) pinnedLive.value).isEmpty()
                    && !cachedConversations.isEmpty();
            if (pinnedMissing) {
                boolean anyPinned = false;
                for (Object o : cachedConversations) {
                    DaniConversationItem itemX = (DaniConversationItem) o;
                    if (itemX.pinned) {
                        anyPinned = true;
                        break;
                    }
                }
                if (anyPinned) {
                    ArrayList pinnedItems = new ArrayList<>();
                    for (Object o : cachedConversations) {
                        DaniConversationItem itemX = (DaniConversationItem) o;
                        if (itemX.pinned) pinnedItems.add(o);
                    }
                    ArrayList pinIds = new ArrayList<>(ListUtils3.sizeOrDefault(pinnedItems));
                    for (Object o : pinnedItems) {
                        DaniConversationItem itemX = (DaniConversationItem) o;
                        pinIds.add(itemX.conversationId);
                    }
                    pinnedLive.value = pinIds;
                }
            }

            // Each cached item gets its pinned flag from the resolved pin list, so the stored list
            // overrides the flags saved in the cache.
            Set pinnedSet = ListUtils.toSet((Iterable) pinnedLive.value);
            ArrayList fromCache = new ArrayList<>(ListUtils3.sizeOrDefault(cachedConversations));
            for (Object o : cachedConversations) {
                DaniConversationItem itemX = (DaniConversationItem) o;
                boolean p = pinnedSet.contains(itemX.conversationId);
                fromCache.add(DaniConversationItem.copy(
                        itemX, false, null, 0, p, false, 3071));
            }

            List ensuredMessages = loadChatHistory(ctx, activeCid);

            // A missing title comes from the cached item with the active id; for the "new"
            // placeholder it is the localized new-conversation label.
            if (activeTitle.length() == 0) {
                if (!activeCid.equals("new")) {
                    DaniConversationItem found = null;
                    for (Object o : fromCache) {
                        DaniConversationItem itemX = (DaniConversationItem) o;
                        if (Checks.areEqual(itemX.conversationId, activeCid)) {
                            found = itemX;
                            break;
                        }
                    }
                    activeTitle = found != null ? found.title : null;
                    if (activeTitle == null) activeTitle = "";
                } else {
                    List supportedLangs = Localizer.SUPPORTED_LANGS;
                    Context appContext = Localizer.appContext;
                    activeTitle = "New conversation";
                    if (appContext != null) {
                        activeTitle = Localizer.localize(
                                appContext, "Cu\u1ed9c tr\u00f2 chuy\u1ec7n m\u1edbi", "New conversation");
                    }
                }
            }

            // The badge total skips the active conversation and treats negative counts as 0. For
            // example, counts 3 on the active one, 2 and -1 on others give 2.
            int unreadCount = 0;
            for (Object o : fromCache) {
                DaniConversationItem itemX = (DaniConversationItem) o;
                int u = Checks.areEqual(itemX.conversationId, activeCid)
                        ? 0
                        : (itemX.unreadCount >= 0 ? itemX.unreadCount : 0);
                unreadCount += u;
            }

            ChatStateStore.updateState(new StateMergeUpdater(
                    ensuredMessages, fromCache, pinnedLive, unreadCount,
                    chatTargetMode, narrateIde, autoRoutePinned,
                    activeCid, activeTitle));
            return;
        }

        // Pins count as changed when the state has none but storage has some (first fill), or when
        // a pin sync is pending and the two lists differ.
        if ((!s.pinnedCids.isEmpty() || ((Collection) pinnedLive.value).isEmpty())
                && (!pinnedSyncDirty || Checks.areEqual(s.pinnedCids, pinnedLive.value))) {
            pinnedChanged = false;
        }

        // The state is updated only when at least one stored setting differs from it, which avoids
        // publishing an unchanged state.
        if (!Checks.areEqual(s.chatTargetMode, chatTargetMode)
                || !Checks.areEqual(s.speakerId, "Dani")
                || s.narrateIdeTasks != narrateIde
                || s.autoRoutePinned != autoRoutePinned
                || pinnedChanged) {
            ChatStateStore.updateState(new ListStateUpdater(
                    pinnedSyncDirty, pinnedLive, pinnedChanged,
                    chatTargetMode, narrateIde, autoRoutePinned));
        }
    }

    // ===== Chat History =====

    public static List loadChatHistory(Context ctx, String cid) {
        String trimmedCid = StringUtils.trim(cid).toString();
        // The "new" placeholder never has stored history.
        if (Checks.areEqual(trimmedCid, "new")) {
            return EmptyLists.INSTANCE;
        }
        // A blank id reads the single unscoped history file; its messages without a cid get an
        // empty one.
        if (trimmedCid.length() == 0) {
            List out;
            synchronized (chatFileLock) {
                try {
                    File cacheFile =
                            new File(ctx.getApplicationContext().getFilesDir(), "chat_history_cache.json");
                    if (cacheFile.exists() && cacheFile.length() > 2L) {
                        Charset utf8 = StandardCharsets.UTF_8;
                        out = parseChatHistory(TextFiles.readText(cacheFile, utf8), "");
                    } else {
                        out = EmptyLists.INSTANCE;
                    }
                } catch (Throwable ignored) {
                    out = EmptyLists.INSTANCE;
                }
            }
            return out;
        }
        synchronized (chatFileLock) {
            try {
                File cacheFile = getChatCacheFile(ctx, trimmedCid);
                // A null file means no valid file name could be built from the id.
                if (cacheFile == null) return EmptyLists.INSTANCE;
                if (!cacheFile.exists() || cacheFile.length() <= 2L) {
                    return EmptyLists.INSTANCE;
                }
                Charset utf8 = StandardCharsets.UTF_8;
                return parseChatHistory(TextFiles.readText(cacheFile, utf8), trimmedCid);
            } catch (Throwable ignored) {
                return EmptyLists.INSTANCE;
            }
        }
    }

    public static ArrayList parseChatHistory(String raw, String fallbackCid) throws JSONException {
        // Throws JSONException when the text is not a JSON array; callers catch it and return an
        // empty list.
        JSONArray arr = new JSONArray(raw);
        int rawLen = arr.length();
        ArrayList out = new ArrayList<>(rawLen);
        int count = arr.length();
        for (int i = 0; i < count; i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String text = SharedHelpers.optString(o, "text", "", "optString(...)");
            // Image ids are trimmed and de-duplicated in order. A singular image_id is added only
            // when the list is empty, and an empty image_id takes the first list entry.
            ArrayList imageIds = new ArrayList<>();
            JSONArray imageIdsArr = o.optJSONArray("image_ids");
            if (imageIdsArr != null) {
                int n = imageIdsArr.length();
                for (int j = 0; j < n; j++) {
                    String id = StringUtils.trim(imageIdsArr.optString(j, "")).toString();
                    if (id.length() > 0 && !imageIds.contains(id)) {
                        imageIds.add(id);
                    }
                }
            }
            String imageId = SharedHelpers.optString(o, "image_id", "", "optString(...)");
            if (imageId.length() > 0 && imageIds.isEmpty()) {
                imageIds.add(imageId);
            }
            if (imageId.length() == 0) {
                imageId = (String) ListUtils.firstOrNull(imageIds);
                if (imageId == null) imageId = "";
            }
            String videoId = SharedHelpers.optString(o, "video_id", "", "optString(...)");
            // Attachments come from the "files" array, then the "file" object, then the top-level
            // file_id fields, in that order. Duplicate ids are kept once. Missing names fall back
            // to the id, negative sizes become 0 and a blank MIME type becomes
            // application/octet-stream.
            ArrayList files = new ArrayList<>();
            JSONArray filesArr = o.optJSONArray("files");
            if (filesArr != null) {
                int n = filesArr.length();
                for (int j = 0; j < n; j++) {
                    JSONObject fileObj = filesArr.optJSONObject(j);
                    if (fileObj == null) continue;
                    String id = SharedHelpers.optStringOrAlt(fileObj, "file_id", "", "id", "optString(...)");
                    if (id.length() == 0) continue;
                    boolean duplicate = false;
                    for (Object fa : files) {
                        FileAttachment f2 = (FileAttachment) fa;
                        if (Checks.areEqual(f2.id, id)) {
                            duplicate = true;
                            break;
                        }
                    }
                    if (duplicate) continue;
                    String name = SharedHelpers.optStringOrAlt(fileObj, "filename", id, "name", "optString(...)");
                    if (name.length() == 0) name = id;
                    long size = MathUtils.coerceAtLeast(fileObj.optLong("size", 0L), 0L);
                    String mime = SharedHelpers.optString(fileObj, "mime", "application/octet-stream", "optString(...)");
                    if (mime.length() == 0) mime = "application/octet-stream";
                    files.add(new FileAttachment(id, name, size, mime));
                }
            }
            JSONObject singularFile = o.optJSONObject("file");
            if (singularFile != null) {
                String id = SharedHelpers.optStringOrAlt(singularFile, "file_id", "", "id", "optString(...)");
                if (id.length() > 0) {
                    boolean dup = false;
                    for (Object fa : files) {
                        FileAttachment f2 = (FileAttachment) fa;
                        if (Checks.areEqual(f2.id, id)) {
                            dup = true;
                            break;
                        }
                    }
                    if (!dup) {
                        String name = SharedHelpers.optStringOrAlt(singularFile, "filename", id, "name", "optString(...)");
                        if (name.length() == 0) name = id;
                        long size = MathUtils.coerceAtLeast(singularFile.optLong("size", 0L), 0L);
                        String mime = SharedHelpers.optString(singularFile, "mime", "application/octet-stream", "optString(...)");
                        if (mime.length() == 0) mime = "application/octet-stream";
                        files.add(new FileAttachment(id, name, size, mime));
                    }
                }
            }
            String fileId = SharedHelpers.optString(o, "file_id", "", "optString(...)");
            String fileName = SharedHelpers.optString(o, "file_name", "", "optString(...)");
            long fileSize = MathUtils.coerceAtLeast(o.optLong("file_size", 0L), 0L);
            String fileMime = SharedHelpers.optString(o, "file_mime", "", "optString(...)");
            if (fileId.length() > 0) {
                boolean dup = false;
                for (Object fa : files) {
                    FileAttachment f2 = (FileAttachment) fa;
                    if (Checks.areEqual(f2.id, fileId)) {
                        dup = true;
                        break;
                    }
                }
                if (!dup) {
                    String name = fileName.length() == 0 ? fileId : fileName;
                    String mime = fileMime.length() == 0 ? "application/octet-stream" : fileMime;
                    files.add(new FileAttachment(fileId, name, fileSize, mime));
                }
            }
            FileAttachment firstFile = (FileAttachment) ListUtils.firstOrNull(files);
            // The top-level file fields prefer their explicit values and otherwise copy the first
            // attachment, so messages stored with either layout read the same.
            String resolvedFileId = fileId.length() != 0
                    ? fileId
                    : (firstFile != null ? firstFile.id : null);
            if (resolvedFileId == null) resolvedFileId = "";
            String resolvedFileName = fileName.length() != 0
                    ? fileName
                    : (firstFile != null ? firstFile.name : null);
            if (resolvedFileName == null) resolvedFileName = "";
            long resolvedFileSize = fileSize > 0L
                    ? fileSize
                    : (firstFile != null ? firstFile.size : 0L);
            String resolvedFileMime = fileMime.length() != 0
                    ? fileMime
                    : (firstFile != null ? firstFile.mime : null);
            if (resolvedFileMime == null) resolvedFileMime = "";

            String replyToText = SharedHelpers.optString(o, "reply_to_text", "", "optString(...)");
            // A message with no text, media, file or quoted reply is dropped.
            if (text.length() == 0
                    && imageId.length() == 0
                    && imageIds.isEmpty()
                    && videoId.length() == 0
                    && resolvedFileId.length() == 0
                    && files.isEmpty()
                    && replyToText.length() == 0) {
                continue;
            }

            // A missing id becomes the row's position plus one, so the first row without an id
            // gets 1. A missing cid becomes fallbackCid.
            int id = o.optInt("id", i + 1);
            double ts = o.optDouble("ts", 0.0);
            String role = o.optString("role", "dani");
            String source = o.optString("source", "");
            String cid = SharedHelpers.optString(o, "cid", fallbackCid, "optString(...)");
            int ttsId = o.optInt("tts_id", 0);
            String originalText = SharedHelpers.optString(o, "original_text", "", "optString(...)");
            boolean autoCorrected = o.optBoolean("auto_corrected", false);
            boolean userEdited = o.optBoolean("user_edited", false);
            String agentName = SharedHelpers.optStringOrAlt(o, "sender_name", "", "agent_name", "optString(...)");
            int replyToId = o.optInt("reply_to_id", 0);
            String replyToSender = SharedHelpers.optString(o, "reply_to_sender", "", "optString(...)");
            boolean replyToIsIde = o.optBoolean("reply_to_is_ide", false);
            out.add(new ChatMessage(id, ts, role, source, text, cid, ttsId, imageId, imageIds, videoId,
                    resolvedFileId, resolvedFileName, resolvedFileSize, resolvedFileMime, files,
                    originalText, autoCorrected, userEdited, agentName, replyToId, replyToSender,
                    replyToText, replyToIsIde));
        }
        return out;
    }

    public static String computeMessagesHash(String cacheKey, List messages) {
        // An ordinary 31-multiplier hash over the fields that serializeMessages writes; integer
        // overflow simply wraps. The count and the first and last ids are added to the key, so
        // appending a message always changes it.
        int hash = messages.size();
        for (Object o : messages) {
            ChatMessage m = (ChatMessage) o;
            int head = SharedHelpers.hashStringStep(((SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(SharedHelpers.hashStringStep((hash * 31 + m.messageId) * 31, 31, m.cid), 31, m.text),
                    31, m.originalText) + (m.autoCorrected ? 1 : 0)) * 31 + (m.userEdited ? 1 : 0)) * 31,
                    31, m.imageId);
            int middle = SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(SharedHelpers.hashStringStep((m.imageIds.hashCode() + head) * 31, 31, m.videoId), 31, m.fileId),
                    31, m.fileName);
            int withSize = (Long.hashCode(m.fileSize) + middle) * 31;
            hash = SharedHelpers.hashStringStep(SharedHelpers.hashStringStep((SharedHelpers.hashStringStep((m.files.hashCode() + withSize) * 31, 31, m.agentName) + m.replyToId) * 31,
                    31, m.replyToSender), 31, m.replyToText) + (m.replyToIsIde ? 1 : 0);
        }
        // ListUtils.first and last are called on the list; saveChatHistory calls this only after
        // returning early on an empty list.
        return cacheKey + ":" + messages.size() + ":"
               + ((ChatMessage) ListUtils.first(messages)).messageId + ":"
               + ((ChatMessage) ListUtils.last(messages)).messageId + ":" + hash;
    }

    public static void saveChatHistory(Context ctx, String cid, List messages) {
        String trimmedCid = StringUtils.trim(cid).toString();
        // Nothing is saved for the "new" placeholder or for an empty message list, so existing
        // files are never overwritten with nothing.
        if (Checks.areEqual(trimmedCid, "new")) return;
        if (messages.isEmpty()) return;

        if (trimmedCid.length() == 0) {
            if (messages.isEmpty()) return;
            // A blank id also saves under the active conversation when one is set, then writes the
            // unscoped file, keeping at most the last 120 messages.
            String activeCid = getActiveConversationId(ctx);
            String target = activeCid.length() > 0 ? activeCid : "";
            if (target.length() > 0 && !target.equals("new")) {
                saveChatHistory(ctx, target, messages);
            }
            List fromCache = messages;
            if (messages.size() > 120) {
                fromCache = ListUtils.takeLast(messages, 120);
            }
            String hash = computeMessagesHash("legacy", fromCache);
            if (Checks.areEqual(hash, lastLegacyHash)) return;
            synchronized (chatFileLock) {
                if (Checks.areEqual(hash, lastLegacyHash)) return;
                try {
                    File cacheFile =
                            new File(ctx.getApplicationContext().getFilesDir(), "chat_history_cache.json");
                    String serialized = serializeMessages(target, fromCache);
                    writeFileAtomically(cacheFile, serialized);
                    lastLegacyHash = hash;
                } catch (Throwable ignored) {
                }
            }
            return;
        }

        List messagesList = messages;
        if (messages.size() > 120) {
            messagesList = ListUtils.takeLast(messages, 120);
        }

        String hash = computeMessagesHash(trimmedCid, messagesList);
        ConcurrentHashMap hashes = conversationHashes;
        // Only the last 120 messages are stored. The hash check runs once without the lock and
        // again inside it, and the hash is recorded after the write succeeds.
        if (Checks.areEqual(hashes.get(trimmedCid), hash)) return;

        synchronized (chatFileLock) {
            if (Checks.areEqual(hashes.get(trimmedCid), hash)) return;
            try {
                File cacheFile = getChatCacheFile(ctx, trimmedCid);
                if (cacheFile == null) return;
                String text = serializeMessages(trimmedCid, messagesList);
                writeFileAtomically(cacheFile, text);
                hashes.put(trimmedCid, hash);
                File cacheDir = ctx.getApplicationContext().getFilesDir();
                // Forget hashes of conversations whose files pruning removed, so their next save
                // writes again.
                if (pruneOldCacheFiles(cacheDir, cacheFile)) {
                    for (Object key : hashes.keySet()) {
                        File f = getChatCacheFile(ctx, (String) key);
                        if (f == null || !f.exists()) hashes.remove(key);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public static File getChatCacheFile(Context ctx, String input) {
        // The id is trimmed; blank and "new" give null.
        String s1 = StringUtils.trim(input).toString();
        if (s1.length() == 0 || s1.equals("new")) {
            return null;
        }
        String input2 = StringUtils.trim(s1).toString();
        String raw;
        if (input2.length() != 0) {
            int buf = input2.length();
            StringBuilder sb = new StringBuilder(buf > 72 ? 72 : buf);
            for (int i = 0; i < input2.length(); i++) {
                char ch = input2.charAt(i);
                if (sb.length() >= 72) break;
                // Only ASCII letters, digits, "_" and "-" are kept; every other character,
                // including ".", becomes "_" and the result is cut to 72 characters. For example,
                // "abc.def/1" gives chat_cache_abc_def_1.json.
                boolean isLetter = (97 <= (int) ch && (int) ch < 123)
                        || (65 <= (int) ch && (int) ch < 91)
                        || (48 <= (int) ch && (int) ch < 58)
                        || ch == '_'
                        || ch == '-';
                sb.append(isLetter ? ch : '_');
            }
            raw = sb.toString();
        } else {
            raw = "";
        }
        return raw.length() == 0
                ? null
                : new File(ctx.getApplicationContext().getFilesDir(), "chat_cache_" + raw + ".json");
    }

    /**
     * Keeps at most 20 files accepted by the filter in the directory. `deleteCount` is how many
     * must go, and `i` counts only deletions that succeeded. A skipped keep file or a failed
     * delete therefore moves on to the next candidate in comparator order. For example, 25 files
     * give deleteCount 5; if the keep file sorts among the first five, the sixth candidate is
     * deleted in its place. Every error is swallowed, because pruning is best effort. Returns
     * whether any file was deleted.
     */
    public static boolean pruneOldCacheFiles(File cacheDir, File keepFile) {
        try {
            File[] files = cacheDir.listFiles(new CacheFileFilter(1));
            // listFiles returns null when the directory cannot be read; that case and 20 or fewer
            // files both leave everything in place.
            if (files == null || files.length <= 20) return false;

            List sorted = ArrayUtils.sortedCopy(files, new FileSortComparator(1));
            int deleteCount = files.length - 20;
            int i = 0;
            for (Object o : sorted) {
                File f = (File) o;
                if (i < deleteCount) {
                    boolean isKeepFile = Checks.areEqual(f.getName(), keepFile.getName());
                    if (!isKeepFile && f.delete()) {
                        i++;
                    }
                } else {
                    break;
                }
            }
            return i > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static String serializeMessages(String cid, List messages) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Object o : messages) {
            ChatMessage m = (ChatMessage) o;
            List imageIds = m.getImageIds();
            JSONArray imageIdsArr = new JSONArray();
            for (Object imgId : imageIds) {
                imageIdsArr.put((String) imgId);
            }

            List files = m.getFiles();
            JSONArray filesArr = new JSONArray();
            for (Object f : files) {
                FileAttachment file = (FileAttachment) f;
                filesArr.put(new JSONObject()
                        .put("id", file.id)
                        .put("name", file.name)
                        .put("size", file.size)
                        .put("mime", file.mime));
            }

            FileAttachment firstFile = (FileAttachment) ListUtils.firstOrNull(files);
            // A message with an empty cid is saved with the conversation's cid, so reading it back
            // does not depend on fallbackCid.
            String messageCid = m.cid.length() == 0 ? cid : m.cid;
            String imageId = m.imageId;
            if (imageId.length() == 0) {
                imageId = (String) ListUtils.firstOrNull(imageIds);
                if (imageId == null) imageId = "";
            }
            // The singular file fields are filled from the first attachment when empty, so readers
            // that only know the single-file layout still find a file.
            String fileId = m.fileId.length() == 0
                    ? (firstFile != null ? firstFile.id : null)
                    : m.fileId;
            String fileName = m.fileName.length() == 0
                    ? (firstFile != null ? firstFile.name : null)
                    : m.fileName;
            long fileSize = m.fileSize > 0L
                    ? m.fileSize
                    : (firstFile != null ? firstFile.size : 0L);
            String fileMime = m.fileMime.length() == 0
                    ? (firstFile != null ? firstFile.mime : null)
                    : m.fileMime;
            JSONObject obj = new JSONObject()
                    .put("id", m.messageId)
                    .put("ts", m.timestamp)
                    .put("role", m.role)
                    .put("source", m.source)
                    .put("text", m.text)
                    .put("cid", messageCid)
                    .put("tts_id", m.ttsId)
                    .put("image_id", imageId)
                    .put("image_ids", imageIdsArr)
                    .put("video_id", m.videoId)
                    .put("file_id", fileId == null ? "" : fileId)
                    .put("file_name", fileName == null ? "" : fileName)
                    .put("file_size", fileSize)
                    .put("file_mime", fileMime == null ? "" : fileMime);
            arr.put(obj
                    .put("files", filesArr)
                    .put("original_text", m.originalText)
                    .put("auto_corrected", m.autoCorrected)
                    .put("user_edited", m.userEdited)
                    .put("agent_name", m.agentName)
                    .put("reply_to_id", m.replyToId)
                    .put("reply_to_sender", m.replyToSender)
                    .put("reply_to_text", m.replyToText)
                    .put("reply_to_is_ide", m.replyToIsIde));
        }
        String result = arr.toString();
        return result;
    }

    public static void writeFileAtomically(File target, String text)
            throws IOException, IllegalAccessException, InvocationTargetException {
        // Writing a sibling ".tmp" file and renaming it leaves the target either whole or
        // unchanged when the rename succeeds. If renameTo fails, the text is written straight to
        // the target and the temporary file is removed.
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        Charset utf8 = StandardCharsets.UTF_8;
        TextFiles.writeText(tmp, text, utf8);
        boolean renamed = tmp.renameTo(target);
        if (!renamed) {
            TextFiles.writeText(target, text, utf8);
            tmp.delete();
        }
    }

    // ===== URL helpers =====

    public static String normalizeUrl(String raw) {
        String s = StringUtils.trim(raw).toString();
        while (StringChecks.endsWith(s, "/", false)) {
            int idx = s.length() - 1;
            int clamped = idx >= 0 ? idx : 0;
            s = StringUtils.take(clamped, s);
        }
        if (s.length() == 0) return "";
        if (StringChecks.startsWith(s, "http://", true)
                || StringChecks.startsWith(s, "https://", true)) {
            return s;
        }
        String hostPart = StringUtils.substringBefore(s, "/");
        String pathPart = "";
        if (StringUtils.contains(s, "/", false)) {
            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append("/");
            // Drop up to and including the first '/'
            int slashIdx = StringUtils.indexOf(0, 6, s, "/", false);
            String tail = s;
            if (slashIdx != -1) {
                tail = s.substring(slashIdx + 1, s.length());
            }
            pathBuilder.append(tail);
            pathPart = pathBuilder.toString();
        }
        String result;
        if (StringUtils.contains(hostPart, ":", false)) {
            result = "http://" + hostPart + pathPart;
        } else {
            result = "http://" + hostPart + ":18788" + pathPart;
        }
        return result;
    }

    public static String getPrimaryUrl(Context ctx) {
        String v = SharedHelpers.prefString(ctx, "ctx", ctx, "primary_url", "");
        v = v != null ? v : "";
        String trimmed = StringUtils.trim(v).toString();
        return normalizeUrl(trimmed);
    }

    public static String getDiscoveredLanUrl(Context ctx) {
        String v = SharedHelpers.prefString(ctx, "ctx", ctx, "discovered_lan_url", "");
        v = v != null ? v : "";
        return normalizeUrl(v);
    }

    // ===== Active conversation id / title =====

    public static String getActiveConversationId(Context ctx) {
        SharedPreferences p = getPrefs(ctx);
        // Reads in order: the scoped value; an empty result if the scoped key exists; the unscoped
        // value while at most one PC is saved; otherwise empty.
        String key = "active_conversation_id__" + getPairedPcKey(ctx);
        String v = p.getString(key, "");
        String raw = StringUtils.trim(v != null ? v : "").toString();
        if (raw.length() > 0) return raw;
        if (getPrefs(ctx).contains("active_conversation_id__" + getPairedPcKey(ctx))) {
            return raw;
        }
        int linked = getPairedPcs(ctx).size();
        if (linked <= 1) {
            String legacy = getPrefs(ctx).getString("active_conversation_id", "");
            legacy = legacy != null ? legacy : "";
            return StringUtils.trim(legacy).toString();
        }
        return "";
    }

    public static String getActiveConversationTitle(Context ctx) {
        SharedPreferences p = getPrefs(ctx);
        String key = "active_conversation_title__" + getPairedPcKey(ctx);
        // Uses the same fallback order as getActiveConversationId, so the id and the title come
        // from the same scope.
        String v = p.getString(key, "");
        String raw = StringUtils.trim(v != null ? v : "").toString();
        if (raw.length() > 0) return raw;
        if (getPrefs(ctx).contains("active_conversation_title__" + getPairedPcKey(ctx))) {
            return raw;
        }
        int linked = getPairedPcs(ctx).size();
        if (linked <= 1) {
            String legacy = getPrefs(ctx).getString("active_conversation_title", "");
            legacy = legacy != null ? legacy : "";
            return StringUtils.trim(legacy).toString();
        }
        return "";
    }

    // ===== Paired PC helpers =====

    public static String getLinkedPcsJson(Activity ctx) {
        SharedPreferences p = getPrefs(ctx);
        String raw = p.getString("linked_pcs_json", "[]");
        // A missing or blank value reads as "[]", so the result is always text that can be parsed.
        String trimmed = StringUtils.trim(raw != null ? raw : "[]").toString();
        return trimmed.length() == 0 ? "[]" : trimmed;
    }

    public static int countLinkedPcs(Activity ctx) {
        String raw = getLinkedPcsJson(ctx);
        try {
            // Unparsable JSON counts the current pairing as one PC, or none when unpaired.
            return new JSONArray(raw).length();
        } catch (Exception ignored) {
            return isPaired(ctx) ? 1 : 0;
        }
    }

    // Rethrows a checked exception (such as JSONException) without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast is unchecked and does nothing at run time, so the original
        // throwable is thrown unchanged. At the call site T is inferred as RuntimeException, and
        // writing "throw sneakyThrow(t)" lets the compiler treat it as a throw.
        throw (T) thrown;
    }
}
