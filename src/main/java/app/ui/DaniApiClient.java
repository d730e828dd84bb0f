package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import core.BitmapTarget;
import kotlin.jvm.functions.Function1;
import runtime.IntRef;
import text.StringUtils;

/**
 * HTTP client for the paired PC server. Every member is static: Java callers reach them through
 * {@link #INSTANCE} (some in the compiled-Kotlin shape with the instance first and a trailing
 * default mask), Kotlin callers call them on the class.
 *
 * <p>Requests try the base URLs of {@link #buildBaseUrlOrder} in turn and move on only when a URL
 * cannot be connected to; once a non-GET request has been sent it is not repeated elsewhere.
 * Calls to the paired PC return null on failure. Account, device and billing calls never return
 * null: {@code {"ok":false,"network_error":true}} when no server answered, or the server's reply
 * with {@code ok:false} and {@code http_code} on an HTTP error.
 */
public final class DaniApiClient {
    public static final DaniApiClient INSTANCE = new DaniApiClient();
    public static final DaniApiClient instance = INSTANCE;

    /** Base URL that last answered; read by the download-link logic. */
    public static volatile String activeBaseUrl;
    /** URL the try order starts with, and when it was (re)chosen (elapsedRealtime). */
    public static volatile String preferredBaseUrl;
    public static volatile long preferredUrlSetMs;
    /** After a sweep over all URLs failed, only the first URL is tried until this time. */
    public static volatile long retryAfterMs;
    /** LAN URL confirmed by the last quick ping, and when (elapsedRealtime). */
    public static volatile String lastLanUrl;
    public static volatile long lastLanCheckAt;
    /** Base URLs and E2EE key read from the pairing, kept for a short time. */
    public static volatile List<String> cachedRoute;
    public static volatile String cachedKey;
    public static volatile long cachedRouteAt;
    public static volatile long cachedKeyAt;

    static final long PAIRING_CACHE_MS = 1500L;
    // On Wi-Fi the LAN URL is tried before a non-LAN route again once that route is this old.
    static final long LAN_RETRY_AFTER_MS = 600000L;
    static final long RETRY_BACKOFF_MS = 4000L;
    static final int DEFAULT_CONNECT_TIMEOUT_MS = 6000;
    static final int DEFAULT_READ_TIMEOUT_MS = 15000;
    static final int UPLOAD_CONNECT_TIMEOUT_MS = 8000;
    static final int UPLOAD_READ_TIMEOUT_MS = 120000;
    static final int MAX_JSON_BYTES = 16 * 1024 * 1024;
    static final int MAX_MEDIA_BYTES = 64 * 1024 * 1024;
    static final String DEFAULT_ABORT_PATH = "/api/dani/video/abort";

    private DaniApiClient() {
    }

    // ===== Routing =====

    /**
     * Candidate base URLs in try order, without trailing slash: the preferred URL first (on Wi-Fi
     * the LAN URL goes before a non-LAN route chosen more than 10 minutes ago), then on Wi-Fi the
     * LAN URL, then Tailscale, external, direct, WAN, primary and LAN. Empty when not paired.
     */
    public static List<String> buildBaseUrlOrder(Context ctx) {
        List<String> urls = pairingUrls(ctx);
        ArrayList<String> order = new ArrayList<>(urls.size() + 1);
        if (urls.isEmpty()) {
            return order;
        }
        String lan = trimUrl(ChatStore.getDiscoveredLanUrl(ctx));
        boolean wifi = isWifiConnected(ctx);
        String preferred = trimUrl(preferredBaseUrl);
        if (preferred.length() > 0 && urls.contains(preferred)) {
            // A stored LAN URL replaces a preferred URL on the LAN, as in the download link.
            if (lan.length() > 0 && isLanHost(preferred)) {
                preferred = lan;
            }
            if (wifi && lan.length() > 0 && !preferred.equals(lan)
                    && SystemClock.elapsedRealtime() - preferredUrlSetMs > LAN_RETRY_AFTER_MS) {
                addUrl(order, lan);
            }
            addUrl(order, preferred);
        }
        if (wifi) {
            addUrl(order, lan);
        }
        for (String url : urls) {
            addUrl(order, url);
        }
        return order;
    }

    /** Records the base URL that just answered; the next requests start with it. */
    public static void rememberActiveBaseUrl(String baseUrl) {
        String url = trimUrl(baseUrl);
        if (url.length() == 0) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        activeBaseUrl = url;
        preferredBaseUrl = url;
        preferredUrlSetMs = now;
        retryAfterMs = 0L;
        if (isLanHost(url)) {
            lastLanUrl = url;
            lastLanCheckAt = now;
        }
    }

    /**
     * True for a private IPv4 host (10/8, 172.16/12, 192.168/16, 169.254/16), an IPv6 link-local
     * or unique-local host, or a ".local" name. Tailscale's 100.64/10 is not a LAN.
     */
    public static boolean isLanHost(String url) {
        String s = url == null ? "" : StringUtils.trim(url).toString();
        if (s.length() == 0) {
            return false;
        }
        String host;
        try {
            host = new URI(s.contains("://") ? s : "http://" + s).getHost();
        } catch (Throwable ignored) {
            return false;
        }
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        if (host.endsWith(".local")) {
            return true;
        }
        if (host.contains(":")) {
            return host.startsWith("fe8") || host.startsWith("fe9") || host.startsWith("fea") || host.startsWith("feb")
                    || host.startsWith("fc") || host.startsWith("fd");
        }
        String[] parts = host.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            try {
                octets[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return false;
            }
            if (octets[i] < 0 || octets[i] > 255) {
                return false;
            }
        }
        return octets[0] == 10
                || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                || (octets[0] == 192 && octets[1] == 168)
                || (octets[0] == 169 && octets[1] == 254);
    }

    public static boolean isWifiConnected(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Quick reachability probe of one base URL: true when GET /api/ping gets any HTTP status
     * within the timeout. The token is sent when given.
     */
    public static boolean ping(String baseUrl, String token, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(trimUrl(baseUrl) + "/api/ping").openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setUseCaches(false);
            if (token != null && token.length() > 0) {
                conn.setRequestProperty("X-Dani-Token", token);
                conn.setRequestProperty("X-Tjmas-Token", token);
            }
            return conn.getResponseCode() > 0;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Probes every candidate URL (ignoring the back-off) with GET /api/ping and returns the first
     * JSON reply, or null when nothing answered. Addresses the server reports (lan_url, ts_url,
     * ext_url, wan_url) fill only pairing slots that are still empty.
     */
    public static JSONObject pingAndDiscover(Context ctx) {
        String key = e2eeKey(ctx);
        HttpReply reply = exchange(ctx, "GET", "/api/ping", null, null, true, 3000, 5000, null, null, null, MAX_JSON_BYTES, true);
        if (reply == null) {
            return null;
        }
        JSONObject json = parseJson(reply.body, key);
        if (json == null) {
            return null;
        }
        if (json.optBoolean("ok", false)) {
            SharedPreferences prefs = ChatStore.getPrefs(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            boolean changed = false;
            String[][] slots = {
                    {"lan_url", "discovered_lan_url"},
                    {"ts_url", "discovered_ts_url"},
                    {"ext_url", "discovered_ext_url"},
                    {"wan_url", "discovered_wan_url"}};
            for (String[] slot : slots) {
                String reported = ChatStore.normalizeUrl(json.optString(slot[0], ""));
                String stored = prefs.getString(slot[1], "");
                if (reported.length() > 0 && (stored == null || StringUtils.trim(stored).length() == 0)) {
                    editor.putString(slot[1], reported);
                    changed = true;
                }
            }
            if (changed) {
                editor.apply();
                cachedRoute = null;
                cachedRouteAt = 0L;
            }
        }
        return json;
    }

    /** Reads the stream to its end, but at most maxBytes bytes. */
    public static byte[] readCapped(InputStream stream, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(maxBytes, 8192));
        byte[] buf = new byte[8192];
        int total = 0;
        while (total < maxBytes) {
            int n = stream.read(buf, 0, Math.min(buf.length, maxBytes - total));
            if (n < 0) {
                break;
            }
            out.write(buf, 0, n);
            total += n;
        }
        return out.toByteArray();
    }

    // ===== Requests to the paired PC (null on failure) =====

    /**
     * Kotlin shape. {@code e2ee} wraps the body in an E2EE envelope when a key is stored; replies
     * are decrypted whenever they are envelopes.
     */
    public static JSONObject requestJson(Context ctx, String method, String path, JSONObject body, boolean e2ee,
                                         int connectTimeoutMs, int readTimeoutMs) {
        return pcRequest(ctx, method, path, body, e2ee, connectTimeoutMs, readTimeoutMs, null, null);
    }

    /**
     * Compiled-Kotlin shape: bit i of mask set means parameter i (ctx = 0) was left out and takes
     * its default (body null, e2ee true, timeouts 6000/15000 ms, no headers, no connection ref).
     * Header pairs are (name, value).
     */
    public static JSONObject requestJson(DaniApiClient self, Context ctx, String method, String path, JSONObject body,
                                         boolean e2ee, int connectTimeoutMs, int readTimeoutMs, List headers,
                                         AtomicReference connRef, int mask) {
        return pcRequest(ctx, method, path,
                (mask & 8) != 0 ? null : body,
                (mask & 16) != 0 || e2ee,
                (mask & 32) != 0 ? DEFAULT_CONNECT_TIMEOUT_MS : connectTimeoutMs,
                (mask & 64) != 0 ? DEFAULT_READ_TIMEOUT_MS : readTimeoutMs,
                (mask & 128) != 0 ? null : headers,
                (mask & 256) != 0 ? null : connRef);
    }

    public static JSONObject request(DaniApiClient self, Context ctx, String method, String path, JSONObject body,
                                     boolean e2ee, int connectTimeoutMs, int readTimeoutMs, List headers,
                                     AtomicReference connRef, int mask) {
        return requestJson(self, ctx, method, path, body, e2ee, connectTimeoutMs, readTimeoutMs, headers, connRef, mask);
    }

    public static JSONObject postJson$default(DaniApiClient self, Context ctx, String method, String path, JSONObject body,
                                              boolean e2ee, int connectTimeoutMs, int readTimeoutMs, List headers,
                                              AtomicReference connRef, int mask) {
        return requestJson(self, ctx, method, path, body, e2ee, connectTimeoutMs, readTimeoutMs, headers, connRef, mask);
    }

    public static JSONObject request$default(DaniApiClient self, Context ctx, String method, String path, JSONObject body,
                                             boolean e2ee, int connectTimeoutMs, int readTimeoutMs, List headers,
                                             AtomicReference connRef, int mask) {
        return requestJson(self, ctx, method, path, body, e2ee, connectTimeoutMs, readTimeoutMs, headers, connRef, mask);
    }

    static JSONObject pcRequest(Context ctx, String method, String path, JSONObject body, boolean e2ee,
                                int connectTimeoutMs, int readTimeoutMs, List headers, AtomicReference connRef) {
        String key = e2eeKey(ctx);
        Body payload = body == null ? null : jsonBody(body, e2ee ? key : "");
        HttpReply reply = exchange(ctx, method, path, payload, headers, e2ee, connectTimeoutMs, readTimeoutMs,
                connRef, null, null, MAX_JSON_BYTES, false);
        if (reply == null) {
            return null;
        }
        JSONObject json = parseJson(reply.body, key);
        if (json != null && reply.code >= 400 && !json.has("http_code")) {
            put(json, "http_code", reply.code);
        }
        return json;
    }

    // ===== Account, device and billing requests (never null) =====

    public static JSONObject requestWithFallback(DaniApiClient self, Context ctx, String method, String path, JSONObject body) {
        return accountRequest(ctx, method, path, body);
    }

    public static JSONObject request(DaniApiClient self, Context ctx, String method, String path, JSONObject body) {
        return accountRequest(ctx, method, path, body);
    }

    /**
     * A body starting with '{' is the reply even on an error status (ok set false and http_code
     * added when missing); otherwise 2xx gives {"ok":true} and any other status {"ok":false,
     * "http_code":N}.
     */
    static JSONObject accountRequest(Context ctx, String method, String path, JSONObject body) {
        String key = e2eeKey(ctx);
        HttpReply reply = exchange(ctx, method, path, body == null ? null : jsonBody(body, key), null, true,
                8000, 20000, null, null, null, MAX_JSON_BYTES, false);
        JSONObject result = new JSONObject();
        if (reply == null) {
            put(result, "ok", false);
            put(result, "network_error", true);
            return result;
        }
        JSONObject json = parseJson(reply.body, key);
        boolean success = reply.code >= 200 && reply.code < 300;
        if (json != null) {
            if (!success) {
                if (!json.has("ok")) {
                    put(json, "ok", false);
                }
                if (!json.has("http_code")) {
                    put(json, "http_code", reply.code);
                }
            }
            return json;
        }
        put(result, "ok", success);
        if (!success) {
            put(result, "http_code", reply.code);
        }
        return result;
    }

    /** Registers this device with the account; locked null leaves the device lock unchanged. */
    public static JSONObject registerDevice(Context ctx, Boolean locked) {
        JSONObject body = new JSONObject();
        put(body, "device_id", ChatStore.INSTANCE.getPersistentDeviceId(ctx));
        put(body, "device_name", ChatStore.getDeviceName());
        put(body, "platform", "android");
        if (locked != null) {
            put(body, "locked", locked.booleanValue());
        }
        JSONObject reply = accountRequest(ctx, "POST", "/api/devices/register", body);
        if (reply.optBoolean("ok", false)) {
            ChatStore.applySubscriptionPayload(ctx, reply);
        }
        return reply;
    }

    /** Fetches account and plan from the server and stores them on success. */
    public static JSONObject syncAccountInfo(Context ctx) {
        JSONObject body = new JSONObject();
        put(body, "device_id", ChatStore.INSTANCE.getPersistentDeviceId(ctx));
        put(body, "session_token", ChatStore.getAccountSessionToken(ctx));
        JSONObject reply = accountRequest(ctx, "POST", "/api/account/sync", body);
        if (reply.optBoolean("ok", false)) {
            ChatStore.applySubscriptionPayload(ctx, reply);
        }
        return reply;
    }

    public static JSONObject syncAccount(Context ctx) {
        return syncAccountInfo(ctx);
    }

    // ===== State, conversations, pins, settings =====

    /**
     * Long poll of the conversation state: since = last seen seq (0 = full snapshot), the server
     * holds the request up to waitSec seconds for a change. Null on failure.
     */
    public static JSONObject pollState(Context ctx, int sinceSeq, int waitSec, String cid, AtomicReference connRef) {
        StringBuilder path = new StringBuilder("/api/dani/state?since=").append(sinceSeq).append("&wait=").append(waitSec);
        String c = cid == null ? "" : StringUtils.trim(cid).toString();
        if (c.length() > 0) {
            path.append("&cid=").append(Uri.encode(c));
        }
        int readTimeout = Math.max(waitSec, 0) * 1000 + 15000;
        return pcRequest(ctx, "GET", path.toString(), null, true, 5500, readTimeout, null, connRef);
    }

    public static JSONObject fetchMessages(Context ctx, int sinceSeq, int waitSec, String cid, AtomicReference connRef) {
        return pollState(ctx, sinceSeq, waitSec, cid, connRef);
    }

    public static JSONObject fetchConversationState(Context ctx, String cid) {
        return pollState(ctx, 0, 0, cid, null);
    }

    /** Conversation items of a list reply ("conversations" array); never null. */
    public static List<DaniConversationItem> parseConversations(JSONObject reply) {
        JSONArray arr = reply.optJSONArray("conversations");
        int count = arr == null ? 0 : arr.length();
        ArrayList<DaniConversationItem> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            JSONObject row = arr.optJSONObject(i);
            if (row == null) {
                continue;
            }
            String cid = StringUtils.trim(row.optString("cid", "")).toString();
            if (cid.length() == 0) {
                continue;
            }
            int unread = row.optInt("unread_count", 0);
            out.add(new DaniConversationItem(
                    cid,
                    StringUtils.trim(row.optString("title", "")).toString(),
                    StringUtils.trim(row.optString("preview", "")).toString(),
                    StringUtils.trim(row.optString("workspace", "")).toString(),
                    row.optDouble("updated_ts", 0.0),
                    row.optInt("step_count", 0),
                    row.optBoolean("running", false),
                    StringUtils.trim(row.optString("task_text", "")).toString(),
                    row.optInt("subagent_count", 0),
                    unread >= 0 ? unread : 0,
                    row.optBoolean("pinned", false),
                    row.optBoolean("is_active", false)));
        }
        return out;
    }

    /** The trimmed non-empty ids of "pinned_cids" in order, or null when the reply has no such array. */
    public static List<String> parsePinnedCids(JSONObject reply) {
        JSONArray arr = reply.optJSONArray("pinned_cids");
        if (arr == null) {
            return null;
        }
        ArrayList<String> out = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            String cid = StringUtils.trim(arr.optString(i, "")).toString();
            if (cid.length() > 0) {
                out.add(cid);
            }
        }
        return out;
    }

    /** Sends a pin change: the toggled cid, its new state and the whole pinned list. */
    public static JSONObject pinConversations(Context ctx, List pinnedCids, String cid, boolean pinned, int mask) {
        JSONObject body = new JSONObject();
        put(body, "cid", cid);
        put(body, "pinned", pinned);
        put(body, "pinned_cids", new JSONArray(pinnedCids));
        return pcRequest(ctx, "POST", "/api/dani/pin", body, true, 5000, 10000, null, null);
    }

    /**
     * Pushes the one changed synced setting (only non-null slots are sent): auto-route to pinned,
     * chat target mode, passive hotword, play on PC, play on phone, theme, app language. Failures
     * are swallowed.
     */
    public static void pushSettings(Context ctx, Object unused, Boolean autoRoutePinned, String targetMode,
                                    Boolean passiveHotword, Boolean playOnPc, Boolean playOnPhone, String theme,
                                    String lang, int mask) {
        try {
            JSONObject body = new JSONObject();
            if (autoRoutePinned != null) {
                body.put("auto_route_pinned", autoRoutePinned.booleanValue());
            }
            if (targetMode != null) {
                body.put("target_mode", targetMode);
            }
            if (passiveHotword != null) {
                body.put("passive_hotword", passiveHotword.booleanValue());
            }
            if (playOnPc != null) {
                body.put("play_on_pc", playOnPc.booleanValue());
            }
            if (playOnPhone != null) {
                body.put("play_on_phone", playOnPhone.booleanValue());
            }
            if (theme != null) {
                body.put("theme", theme);
            }
            if (lang != null) {
                body.put("lang", lang);
            }
            if (body.length() == 0) {
                return;
            }
            body.put("action", "set_settings");
            pcRequest(ctx, "POST", "/api/dani/settings", body, true, 5000, 10000, null, null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stores the server's brain configuration (source, provider, model, whether a key is set; read
     * from "settings" or the top level). With onlyIfUntouched, nothing is stored while the local
     * configuration was changed in the last 15 s, since that change may not have reached the server.
     */
    public static void applyRemoteConfig(Context ctx, JSONObject reply, boolean onlyIfUntouched) {
        JSONObject cfg = reply.optJSONObject("settings");
        if (cfg == null) {
            cfg = reply;
        }
        SharedPreferences prefs = ChatStore.getPrefs(ctx);
        if (onlyIfUntouched) {
            long modified = prefs.getLong("dani_brain_cfg_modified_ms", 0L);
            long age = System.currentTimeMillis() - modified;
            if (modified > 0L && age >= 0L && age < 15000L) {
                return;
            }
        }
        String source = StringUtils.trim(cfg.optString("dani_brain_source", "")).toString();
        if (source.length() > 0) {
            ChatStore.setBrainSource(ctx, source);
        }
        String provider = StringUtils.trim(cfg.optString("dani_api_provider", "")).toString();
        if (provider.length() > 0) {
            ChatStore.setDaniApiProvider(ctx, provider);
        }
        if (cfg.has("dani_api_model")) {
            ChatStore.setDaniApiModel(ctx, cfg.optString("dani_api_model", ""));
        }
        if (cfg.has("dani_api_key_set")) {
            prefs.edit().putBoolean("dani_api_key_set_remote", cfg.optBoolean("dani_api_key_set", false)).apply();
        } else if (cfg.has("dani_api_key")) {
            // The server masks a stored key as "***"; only whether one is set is kept.
            prefs.edit().putBoolean("dani_api_key_set_remote", StringUtils.trim(cfg.optString("dani_api_key", "")).length() > 0).apply();
        }
    }

    /** Server status with the brain configuration, applied unless edited locally just now. */
    public static JSONObject fetchStatus(Context ctx) {
        JSONObject reply = pcRequest(ctx, "GET", "/api/dani/status", null, true, 5000, 10000, null, null);
        if (reply != null && reply.optBoolean("ok", false) && !reply.optBoolean("auth_error", false)) {
            applyRemoteConfig(ctx, reply, true);
        }
        return reply;
    }

    // ===== Conversation actions =====

    /** mode "wake", "sleep" or "stop". */
    public static JSONObject wakeDani(Context ctx, String mode, boolean playOnPc) {
        JSONObject body = new JSONObject();
        put(body, "mode", mode);
        put(body, "play_on_pc", playOnPc);
        return pcRequest(ctx, "POST", "/api/dani/wake", body, true, 5000, 12000, null, null);
    }

    /** target "dani", "ag" or "all"; a blank cid is not sent. */
    public static JSONObject cancelRequest(Context ctx, String target, String cid, String reason) {
        JSONObject body = new JSONObject();
        put(body, "target", target);
        String c = cid == null ? "" : StringUtils.trim(cid).toString();
        if (c.length() > 0) {
            put(body, "cid", c);
        }
        put(body, "reason", reason);
        return pcRequest(ctx, "POST", "/api/dani/cancel", body, true, 5000, 10000, null, null);
    }

    /** Sends a recorded utterance; the connection is published in connRef so it can be aborted. */
    public static JSONObject sendVoice(Context ctx, byte[] audio, String mode, boolean playOnPc, QuotedReply reply,
                                       String targetCid, AtomicReference connRef) {
        JSONObject meta = uploadMeta("", playOnPc, reply, targetCid);
        put(meta, "mode", mode);
        Multipart body = new Multipart(meta, e2eeKey(ctx));
        addAudio(body, audio);
        return upload(ctx, "/api/dani/voice", body, connRef, null, null);
    }

    // ===== Uploads =====

    public static JSONObject uploadImages(Context ctx, List jpegs, String caption, byte[] audio, boolean playOnPc,
                                         QuotedReply reply, String targetCid, DaniConnectionCanceller cancel,
                                         Function1 progress) {
        Multipart body = new Multipart(uploadMeta(caption, playOnPc, reply, targetCid), e2eeKey(ctx));
        int index = 0;
        for (Object jpeg : jpegs) {
            body.addBytes("image", "image_" + index + ".jpg", "image/jpeg", (byte[]) jpeg);
            index++;
        }
        addAudio(body, audio);
        return upload(ctx, "/api/dani/upload/images", body, null, cancel, progress);
    }

    public static JSONObject uploadImageBatch(Context ctx, List jpegs, String caption, byte[] audio, boolean playOnPc,
                                             QuotedReply reply, String targetCid, DaniConnectionCanceller cancel,
                                             Function1 progress) {
        return uploadImages(ctx, jpegs, caption, audio, playOnPc, reply, targetCid, cancel, progress);
    }

    public static JSONObject uploadVideo(Context ctx, File file, String mime, byte[] thumbJpeg, String caption,
                                         byte[] audio, boolean playOnPc, QuotedReply reply, String targetCid,
                                         DaniConnectionCanceller cancel, Function1 progress) {
        JSONObject meta = uploadMeta(caption, playOnPc, reply, targetCid);
        put(meta, "mime", mime);
        Multipart body = new Multipart(meta, e2eeKey(ctx));
        body.addFile("video", file.getName(), mime, file);
        if (thumbJpeg != null) {
            body.addBytes("thumb", "thumb.jpg", "image/jpeg", thumbJpeg);
        }
        addAudio(body, audio);
        IntRef emitted = new IntRef(0);
        emitted.value = -1;
        return upload(ctx, "/api/dani/upload/video", body, null, cancel,
                progress == null ? null : new MonotonicEmitLambda(new Object(), emitted, progress, 1));
    }

    public static JSONObject uploadImage(Context ctx, File file, String mime, byte[] thumbJpeg, String caption,
                                         byte[] audio, boolean playOnPc, QuotedReply reply, String targetCid,
                                         DaniConnectionCanceller cancel, Function1 progress) {
        return uploadVideo(ctx, file, mime, thumbJpeg, caption, audio, playOnPc, reply, targetCid, cancel, progress);
    }

    public static JSONObject uploadFile(Context ctx, File file, String fileName, String mime, String caption,
                                        byte[] audio, boolean playOnPc, QuotedReply reply, String targetCid,
                                        DaniConnectionCanceller cancel, Function1 progress) {
        JSONObject meta = uploadMeta(caption, playOnPc, reply, targetCid);
        put(meta, "file_name", fileName);
        put(meta, "mime", mime);
        Multipart body = new Multipart(meta, e2eeKey(ctx));
        body.addFile("file", fileName, mime, file);
        addAudio(body, audio);
        IntRef emitted = new IntRef(0);
        emitted.value = -1;
        return upload(ctx, "/api/dani/upload/file", body, null, cancel,
                progress == null ? null : new MonotonicEmitLambda(new Object(), emitted, progress, 0));
    }

    /** Forwards pct to progress only when it is above the last value passed on. */
    public static void advanceProgressFile(Object lock, runtime.IntRef lastEmitted, Function1 progress, int pct) {
        synchronized (lock) {
            if (pct <= lastEmitted.value) {
                return;
            }
            lastEmitted.value = pct;
            progress.invoke(Integer.valueOf(pct));
        }
    }

    public static void advanceProgressVideo(Object lock, runtime.IntRef lastEmitted, Function1 progress, int pct) {
        advanceProgressFile(lock, lastEmitted, progress, pct);
    }

    /**
     * Tells the server to drop a partial upload (POST {"upload_id"} to path, by default
     * /api/dani/video/abort). Errors are ignored.
     */
    public static void sendAbortUpload(String baseUrl, String token, String uploadId, String path) {
        HttpURLConnection conn = null;
        try {
            String p = path == null || StringUtils.trim(path).length() == 0 ? DEFAULT_ABORT_PATH : StringUtils.trim(path).toString();
            JSONObject body = new JSONObject();
            if (uploadId != null) {
                body.put("upload_id", uploadId);
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) new URL(trimUrl(baseUrl) + p).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(6000);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (token != null && token.length() > 0) {
                conn.setRequestProperty("X-Dani-Token", token);
                conn.setRequestProperty("X-Tjmas-Token", token);
            }
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            conn.getResponseCode();
        } catch (Throwable ignored) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    static JSONObject uploadMeta(String caption, boolean playOnPc, QuotedReply reply, String targetCid) {
        JSONObject meta = new JSONObject();
        put(meta, "caption", caption == null ? "" : caption);
        put(meta, "play_on_pc", playOnPc);
        String cid = targetCid == null ? "" : StringUtils.trim(targetCid).toString();
        if (cid.length() > 0) {
            put(meta, "cid", cid);
        }
        if (reply != null) {
            put(meta, "reply_to_id", reply.msgId);
            put(meta, "reply_to_sender", reply.senderName);
            put(meta, "reply_to_text", reply.text);
            put(meta, "reply_to_is_ide", reply.isIde);
        }
        return meta;
    }

    // A RIFF header marks WAV; anything else is sent as 16 kHz mono 16-bit PCM.
    static void addAudio(Multipart body, byte[] audio) {
        if (audio != null && audio.length > 0) {
            boolean wav = audio.length >= 12 && audio[0] == 'R' && audio[1] == 'I' && audio[2] == 'F' && audio[3] == 'F';
            body.addBytes("audio", wav ? "voice.wav" : "voice.pcm", wav ? "audio/wav" : "audio/L16; rate=16000; channels=1", audio);
        }
    }

    /**
     * Posts a multipart upload under a fresh upload id (header X-Dani-Upload-Id), which the
     * canceller passes to sendAbortUpload when the user cancels. Null on failure or cancel.
     */
    static JSONObject upload(Context ctx, String path, Multipart body, AtomicReference connRef,
                             DaniConnectionCanceller cancel, Function1 progress) {
        String key = e2eeKey(ctx);
        String uploadId = UUID.randomUUID().toString();
        body.progress = progress;
        ArrayList<BitmapTarget> headers = new ArrayList<>(1);
        headers.add(new BitmapTarget("X-Dani-Upload-Id", uploadId));
        HttpReply reply = exchange(ctx, "POST", path, body, headers, true, UPLOAD_CONNECT_TIMEOUT_MS,
                UPLOAD_READ_TIMEOUT_MS, connRef, cancel, uploadId, MAX_JSON_BYTES, false);
        if (cancel != null) {
            // The server has answered (or never will): there is nothing left to abort.
            cancel.cancelTaskId = "";
        }
        if (reply == null || (cancel != null && cancel.getCancelled().get())) {
            return null;
        }
        JSONObject json = parseJson(reply.body, key);
        if (json != null && reply.code >= 400 && !json.has("http_code")) {
            put(json, "http_code", reply.code);
        }
        return json;
    }

    // ===== Media =====

    /** Raw bytes of a chat image, or null. */
    public static byte[] fetchImage(Context ctx, String imageId) {
        return fetchBytes(ctx, "/api/dani/image/" + Uri.encode(StringUtils.trim(imageId).toString()), null);
    }

    /** WAV bytes of a spoken reply, or null; the connection is published in connRef before reading. */
    public static byte[] fetchTtsAudio(Context ctx, int ttsId, AtomicReference connRef) {
        return fetchBytes(ctx, "/api/dani/tts/" + ttsId, connRef);
    }

    /** Saves a file attached to a message into dest, reporting 0..100 to onProgress; false on failure. */
    public static boolean downloadFile(Context ctx, String fileId, File dest, Function1 onProgress) {
        return download(ctx, "/api/dani/file/" + Uri.encode(StringUtils.trim(fileId).toString()), dest, onProgress);
    }

    /** Saves a chat video into dest, reporting 0..100 to onProgress; false on failure. */
    public static boolean downloadVideo(Context ctx, String videoId, File dest, Function1 onProgress) {
        return download(ctx, "/api/dani/video/" + Uri.encode(StringUtils.trim(videoId).toString()), dest, onProgress);
    }

    // Streams the body to dest from the first base URL that answers, so the progress follows the
    // bytes read against Content-Length.
    static boolean download(Context ctx, String path, File dest, Function1 onProgress) {
        String token = ChatStore.getAuthToken(ctx);
        String deviceId = ChatStore.INSTANCE.getPersistentDeviceId(ctx);
        String deviceName = asciiHeader(ChatStore.getDeviceName());
        for (String base : buildBaseUrlOrder(ctx)) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(base + path).openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(30000);
                setIdentityHeaders(conn, token, deviceId, deviceName, false);
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    return false;
                }
                long total = conn.getContentLengthLong();
                long done = 0;
                int lastPct = -1;
                byte[] buf = new byte[16 * 1024];
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        int pct = total > 0 ? (int) (done * 100 / total) : 0;
                        if (onProgress != null && pct != lastPct) {
                            lastPct = pct;
                            onProgress.invoke(pct);
                        }
                    }
                }
                if (onProgress != null && lastPct != 100) {
                    onProgress.invoke(100);
                }
                return true;
            } catch (Throwable t) {
                dest.delete();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return false;
    }

    static void setIdentityHeaders(HttpURLConnection conn, String token, String deviceId, String deviceName, boolean e2ee) {
        conn.setRequestProperty("X-Dani-Token", token);
        conn.setRequestProperty("X-Tjmas-Token", token);
        if (deviceId.length() > 0) {
            conn.setRequestProperty("X-Dani-Device-Id", deviceId);
        }
        if (deviceName.length() > 0) {
            conn.setRequestProperty("X-Dani-Device-Name", deviceName);
        }
        if (e2ee) {
            conn.setRequestProperty("X-Dani-E2EE", "aes-256-gcm-v1");
        }
    }

    static byte[] fetchBytes(Context ctx, String path, AtomicReference connRef) {
        HttpReply reply = exchange(ctx, "GET", path, null, null, false, 6000, 30000, connRef, null, null, MAX_MEDIA_BYTES, false);
        if (reply == null || reply.code < 200 || reply.code >= 300) {
            return null;
        }
        return reply.body;
    }

    // ===== Transport =====

    static final class HttpReply {
        final int code;
        final byte[] body;

        HttpReply(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }
    }

    /** Request body with a known length; written in pieces so progress and cancel can act. */
    abstract static class Body {
        Function1 progress;

        abstract String contentType();

        abstract long length();

        abstract void writeTo(OutputStream out, DaniConnectionCanceller cancel) throws IOException;
    }

    static final class BytesBody extends Body {
        final byte[] bytes;

        BytesBody(byte[] bytes) {
            this.bytes = bytes;
        }

        String contentType() {
            return "application/json; charset=utf-8";
        }

        long length() {
            return bytes.length;
        }

        void writeTo(OutputStream out, DaniConnectionCanceller cancel) throws IOException {
            out.write(bytes);
        }
    }

    /**
     * multipart/form-data: a "meta" part with the request fields as JSON (an E2EE envelope when a
     * key is stored), then the binary parts as given.
     */
    static final class Multipart extends Body {
        final String boundary = "CysaRel" + UUID.randomUUID().toString().replace("-", "");
        final ArrayList<byte[]> heads = new ArrayList<>();
        final ArrayList<Object> contents = new ArrayList<>();

        Multipart(JSONObject meta, String key) {
            JSONObject wrapped = meta;
            try {
                wrapped = E2eeCrypto.encryptPayload(meta, key);
            } catch (JSONException ignored) {
            }
            add("Content-Disposition: form-data; name=\"meta\"\r\nContent-Type: application/json; charset=utf-8\r\n\r\n",
                    wrapped.toString().getBytes(StandardCharsets.UTF_8));
        }

        void addBytes(String name, String fileName, String mime, byte[] bytes) {
            add(fileHead(name, fileName, mime), bytes);
        }

        void addFile(String name, String fileName, String mime, File file) {
            add(fileHead(name, fileName, mime), file);
        }

        static String fileHead(String name, String fileName, String mime) {
            String safeName = (fileName == null ? "" : fileName).replace('"', '_').replace('\r', '_').replace('\n', '_');
            String type = mime == null || mime.length() == 0 ? "application/octet-stream" : mime;
            return "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + safeName + "\"\r\nContent-Type: " + type + "\r\n\r\n";
        }

        void add(String head, Object content) {
            heads.add(("--" + boundary + "\r\n" + head).getBytes(StandardCharsets.UTF_8));
            contents.add(content);
        }

        byte[] tail() {
            return ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        }

        String contentType() {
            return "multipart/form-data; boundary=" + boundary;
        }

        long length() {
            long total = tail().length;
            for (int i = 0; i < heads.size(); i++) {
                Object content = contents.get(i);
                total += heads.get(i).length + 2L
                        + (content instanceof File ? ((File) content).length() : ((byte[]) content).length);
            }
            return total;
        }

        void writeTo(OutputStream out, DaniConnectionCanceller cancel) throws IOException {
            long total = length();
            long[] sent = {0L};
            int[] lastPct = {-1};
            byte[] crlf = {'\r', '\n'};
            for (int i = 0; i < heads.size(); i++) {
                byte[] head = heads.get(i);
                write(out, head, 0, head.length, total, sent, lastPct, cancel);
                Object content = contents.get(i);
                if (content instanceof File) {
                    InputStream in = new FileInputStream((File) content);
                    try {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            write(out, buf, 0, n, total, sent, lastPct, cancel);
                        }
                    } finally {
                        in.close();
                    }
                } else {
                    byte[] bytes = (byte[]) content;
                    for (int off = 0; off < bytes.length; off += 65536) {
                        write(out, bytes, off, Math.min(65536, bytes.length - off), total, sent, lastPct, cancel);
                    }
                }
                write(out, crlf, 0, crlf.length, total, sent, lastPct, cancel);
            }
            byte[] end = tail();
            write(out, end, 0, end.length, total, sent, lastPct, cancel);
        }

        // Writes one piece, stops when cancelled, and reports the percentage of bytes sent.
        void write(OutputStream out, byte[] buf, int off, int len, long total, long[] sent, int[] lastPct,
                   DaniConnectionCanceller cancel) throws IOException {
            if (cancel != null && cancel.getCancelled().get()) {
                throw new IOException("Upload cancelled");
            }
            out.write(buf, off, len);
            sent[0] += len;
            int pct = total <= 0L ? 100 : (int) Math.min(100L, sent[0] * 100L / total);
            if (progress != null && pct > lastPct[0]) {
                lastPct[0] = pct;
                progress.invoke(Integer.valueOf(pct));
            }
        }
    }

    static Body jsonBody(JSONObject body, String key) {
        JSONObject wrapped = body;
        try {
            wrapped = E2eeCrypto.encryptPayload(body, key);
        } catch (JSONException ignored) {
        }
        return new BytesBody(wrapped.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends one request, trying the base URLs in order until one can be connected to. A failure
     * after a non-GET request was sent, or an abort (connection taken from connRef, canceller
     * cancelled), ends the attempt. Returns null when no server answered. During the back-off
     * after a failed sweep only the first URL is tried, unless probeAll.
     */
    static HttpReply exchange(Context ctx, String method, String path, Body body, List headers, boolean e2ee,
                              int connectTimeoutMs, int readTimeoutMs, AtomicReference connRef,
                              DaniConnectionCanceller cancel, String uploadId, int maxBytes, boolean probeAll) {
        List<String> order = buildBaseUrlOrder(ctx);
        if (order.isEmpty()) {
            return null;
        }
        boolean backingOff = !probeAll && SystemClock.elapsedRealtime() < retryAfterMs;
        int attempts = backingOff ? 1 : order.size();
        String token = ChatStore.getAuthToken(ctx);
        String deviceId = ChatStore.INSTANCE.getPersistentDeviceId(ctx);
        String deviceName = asciiHeader(ChatStore.getDeviceName());
        boolean announceE2ee = e2ee && e2eeKey(ctx).length() > 0;
        for (int i = 0; i < attempts; i++) {
            String base = order.get(i);
            HttpURLConnection conn = null;
            boolean sent = false;
            try {
                conn = (HttpURLConnection) new URL(base + path).openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(connectTimeoutMs);
                conn.setReadTimeout(readTimeoutMs);
                conn.setUseCaches(false);
                if (maxBytes == MAX_JSON_BYTES) {
                    conn.setRequestProperty("Accept", "application/json");
                }
                setIdentityHeaders(conn, token, deviceId, deviceName, announceE2ee);
                if (headers != null) {
                    for (Object h : headers) {
                        BitmapTarget pair = (BitmapTarget) h;
                        conn.setRequestProperty(String.valueOf(pair.first), String.valueOf(pair.second));
                    }
                }
                if (body != null) {
                    conn.setDoOutput(true);
                    // Uploads are streamed for progress; small JSON bodies are left buffered, so
                    // a 401 reply keeps its body on every HttpURLConnection implementation.
                    if (body instanceof Multipart) {
                        conn.setFixedLengthStreamingMode(body.length());
                    }
                    conn.setRequestProperty("Content-Type", body.contentType());
                }
                if (connRef != null) {
                    connRef.set(conn);
                }
                if (cancel != null) {
                    cancel.addConnection(conn);
                    cancel.cancelBaseUrl = base;
                    cancel.cancelAuth = token;
                    cancel.cancelTaskId = uploadId == null ? "" : uploadId;
                    if (cancel.getCancelled().get()) {
                        return null;
                    }
                }
                conn.connect();
                sent = true;
                if (body != null) {
                    OutputStream out = conn.getOutputStream();
                    body.writeTo(out, cancel);
                    out.close();
                }
                int code = conn.getResponseCode();
                InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                byte[] data;
                if (in == null) {
                    data = new byte[0];
                } else {
                    try {
                        data = readCapped(in, maxBytes);
                    } finally {
                        in.close();
                    }
                }
                if (i > 0 || !base.equals(preferredBaseUrl)) {
                    rememberActiveBaseUrl(base);
                } else {
                    activeBaseUrl = base;
                    retryAfterMs = 0L;
                }
                return new HttpReply(code, data);
            } catch (Throwable t) {
                boolean aborted = (cancel != null && cancel.getCancelled().get())
                        || (connRef != null && conn != null && connRef.get() != conn);
                if (aborted || (sent && !"GET".equals(method))) {
                    return null;
                }
            } finally {
                if (conn != null) {
                    if (cancel != null) {
                        cancel.removeConnection(conn);
                    }
                    if (connRef != null) {
                        connRef.compareAndSet(conn, null);
                    }
                    conn.disconnect();
                }
            }
        }
        if (!backingOff) {
            retryAfterMs = SystemClock.elapsedRealtime() + RETRY_BACKOFF_MS;
        }
        return null;
    }

    /** JSON object of a reply body (decrypted when it is an E2EE envelope), or null. */
    static JSONObject parseJson(byte[] data, String key) {
        try {
            String text = StringUtils.trim(new String(data, StandardCharsets.UTF_8)).toString();
            if (!text.startsWith("{")) {
                return null;
            }
            return E2eeCrypto.decryptPayload(new JSONObject(text), key);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ===== Pairing data =====

    /** Pairing URLs: Tailscale, external, direct, WAN, primary, LAN; empty when not paired. */
    static List<String> pairingUrls(Context ctx) {
        long now = SystemClock.elapsedRealtime();
        List<String> cached = cachedRoute;
        if (cached != null && now - cachedRouteAt >= 0L && now - cachedRouteAt < PAIRING_CACHE_MS) {
            return cached;
        }
        ArrayList<String> urls = new ArrayList<>(6);
        if (ChatStore.isPaired(ctx)) {
            addUrl(urls, ChatStore.getDiscoveredTsUrl(ctx));
            addUrl(urls, ChatStore.getDiscoveredExtUrl(ctx));
            addUrl(urls, ChatStore.getDiscoveredDirectUrl(ctx));
            addUrl(urls, ChatStore.getDiscoveredWanUrl(ctx));
            addUrl(urls, ChatStore.getPrimaryUrl(ctx));
            addUrl(urls, ChatStore.getDiscoveredLanUrl(ctx));
        }
        List<String> route = Collections.unmodifiableList(urls);
        cachedRoute = route;
        cachedRouteAt = now;
        return route;
    }

    /** Stored E2EE key (Base64), "" when none. */
    static String e2eeKey(Context ctx) {
        long now = SystemClock.elapsedRealtime();
        String cached = cachedKey;
        if (cached != null && now - cachedKeyAt >= 0L && now - cachedKeyAt < PAIRING_CACHE_MS) {
            return cached;
        }
        String key = ChatStore.getE2eeKey(ctx);
        cachedKey = key;
        cachedKeyAt = now;
        return key;
    }

    static void addUrl(List<String> urls, String url) {
        String u = trimUrl(url);
        if (u.length() > 0 && !urls.contains(u)) {
            urls.add(u);
        }
    }

    static String trimUrl(String url) {
        return url == null ? "" : StringUtils.trimEnd(StringUtils.trim(url).toString(), '/');
    }

    // Header values must be ASCII; other characters are sent as '?'.
    static String asciiHeader(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            sb.append(c >= 0x20 && c < 0x7f ? c : '?');
        }
        return sb.toString();
    }

    static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
