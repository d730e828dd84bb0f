// Stand-in for the PC server's conversation store (the desktop companion keeps the chats, pins,
// settings, uploaded media and spoken replies the app syncs with). Kept in memory: it stores what
// the app sends, lists it back, applies pins and edits, and answers each turn after a short
// "thinking" delay with the computed reply of Assistant. A global state sequence drives the app's
// long poll (GET /api/dani/state?since=&wait=).
package pcserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each reply is the fixed text of Assistant.reply, added by a single daemon scheduler thread after
 * Assistant.thinkMillis. Its tts id is voiced by ttsWav only when the app asks for it. Nothing is
 * written to disk. The payload always reports ag_running false and an empty ag_task, and the
 * conversation list always reports an empty workspace and subagent_count 0.
 */
final class Chats {
    static final long AWAKE_MS = 45000L;
    private static final int MESSAGES_IN_STATE = 100;
    private static final long RECENT_TTS_MS = 60000L;

    static final class Media {
        final byte[] bytes;
        final String mime, name;

        Media(byte[] bytes, String mime, String name) {
            this.bytes = bytes;
            this.mime = mime == null || mime.isEmpty() ? "application/octet-stream" : mime;
            this.name = name == null ? "" : name;
        }
    }

    static final class Conv {
        final String cid;
        String title = "";
        double updatedTs;
        int unread;
        final List<Json> messages = new ArrayList<>();
        final List<ScheduledFuture<?>> jobs = new ArrayList<>();
        String task = "";
        /** tts ids of replies meant for the phone, with the time they were made. */
        final LinkedHashMap<Integer, Long> phoneTts = new LinkedHashMap<>();

        Conv(String cid) {
            this.cid = cid;
        }
    }

    final Object lock = new Object();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pcserver-assistant");
        t.setDaemon(true);
        return t;
    });
    private final LinkedHashMap<String, Conv> convs = new LinkedHashMap<>();
    private final List<String> pinned = new ArrayList<>();
    private final Json settings = new Json();
    private final Map<String, Media> media = new HashMap<>();
    private final Map<Integer, String> ttsText = new HashMap<>();
    private final List<JSONObject> ttsReports = new ArrayList<>();
    private final Set<String> aborted = new HashSet<>();
    private int seq = 1, sessionsSeq = 1, nextMsgId = 1, nextTtsId = 1, nextConv = 1, nextMedia = 1;
    private String activeCid = "";
    /** The conversation a send to "new" created, until the app polls it by its own id. */
    private String promotedFromNew = "";
    private long awakeUntil, speakingUntil;
    private int listeners;

    void shutdown() {
        worker.shutdownNow();
    }

    // ---- state --------------------------------------------------------------------------------

    private void changed(boolean sessions) {
        seq++;
        if (sessions) sessionsSeq++;
        lock.notifyAll();
    }

    private static double now() {
        return System.currentTimeMillis() / 1000.0;
    }

    String lang() {
        synchronized (lock) {
            return settings.optString("lang", "en");
        }
    }

    boolean isAwake() {
        synchronized (lock) {
            return System.currentTimeMillis() < awakeUntil;
        }
    }

    private String voiceState() {
        long now = System.currentTimeMillis();
        for (Conv c : convs.values()) if (!c.jobs.isEmpty()) return "thinking";
        if (now < speakingUntil) return "speaking";
        if (listeners > 0) return "listening";
        return now < awakeUntil ? "awake" : "idle";
    }

    /** Long poll: holds while `since` is the current sequence, up to `wait` seconds. */
    Json state(int since, int wait, String cid) throws InterruptedException {
        synchronized (lock) {
            long deadline = System.currentTimeMillis() + Math.max(0, Math.min(wait, 60)) * 1000L;
            while (since > 0 && since == seq) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) break;
                lock.wait(left);
            }
            if (since > 0 && since == seq) {
                return obj().put("ok", true).put("same", true).put("seq", seq).put("sessions_seq", sessionsSeq);
            }
            String c = cid == null ? "" : cid.trim();
            boolean promoted = false;
            if (c.equals("new") && !promotedFromNew.isEmpty()) {
                c = promotedFromNew;
                promoted = true;
            } else if (c.isEmpty() || c.equals("*")) {
                c = activeCid;
            }
            if (!promoted && c.equals(promotedFromNew)) promotedFromNew = "";
            Conv conv = convs.get(c);
            if (conv != null) {
                conv.unread = 0;
                activeCid = c;
            }
            Json out = payload(c.isEmpty() ? "new" : c);
            if (promoted) out.put("promoted_from_new", true);
            return out;
        }
    }

    /** The conversation reply for `cid` (no long poll, no side effects). */
    Json snapshot(String cid) {
        synchronized (lock) {
            return payload(cid.isEmpty() ? (activeCid.isEmpty() ? "new" : activeCid) : cid);
        }
    }

    /** The state / conversation reply (network.md 2.4.1) for one conversation. */
    private Json payload(String cid) {
        Conv conv = convs.get(cid);
        JSONArray messages = new JSONArray();
        JSONArray tts = new JSONArray();
        String task = "";
        boolean running = false;
        if (conv != null) {
            int from = Math.max(0, conv.messages.size() - MESSAGES_IN_STATE);
            for (int i = from; i < conv.messages.size(); i++) messages.put(conv.messages.get(i));
            long now = System.currentTimeMillis();
            for (Map.Entry<Integer, Long> e : conv.phoneTts.entrySet()) {
                if (now - e.getValue() <= RECENT_TTS_MS) tts.put(e.getKey());
            }
            task = conv.task;
            running = !conv.jobs.isEmpty();
        }
        int unreadTotal = 0;
        for (Conv c : convs.values()) unreadTotal += c.unread;
        return obj().put("ok", true).put("seq", seq).put("sessions_seq", sessionsSeq)
                .put("active_cid", cid).put("cid", cid)
                .put("title", conv != null ? conv.title : "")
                .put("messages", messages).put("recent_tts_ids", tts)
                .put("state", voiceState()).put("awake", System.currentTimeMillis() < awakeUntil)
                .put("dani_task", task).put("can_cancel", running)
                .put("ag_running", false).put("ag_task", "")
                .put("pinned_cids", new JSONArray(pinned)).put("unread_total", unreadTotal);
    }

    // ---- conversation list, pins, settings -----------------------------------------------------

    Json conversations(int limit) {
        synchronized (lock) {
            List<Conv> list = new ArrayList<>(convs.values());
            list.sort((a, b) -> Double.compare(b.updatedTs, a.updatedTs));
            JSONArray arr = new JSONArray();
            int unreadTotal = 0;
            for (Conv c : list) {
                unreadTotal += c.unread;
                if (arr.length() >= limit) continue;
                String preview = "";
                if (!c.messages.isEmpty()) preview = clip(c.messages.get(c.messages.size() - 1).optString("text", ""), 80);
                arr.put(obj().put("cid", c.cid).put("title", c.title).put("preview", preview)
                        .put("workspace", "").put("updated_ts", c.updatedTs).put("step_count", c.messages.size())
                        .put("running", !c.jobs.isEmpty()).put("task_text", c.task).put("subagent_count", 0)
                        .put("unread_count", c.unread).put("pinned", pinned.contains(c.cid))
                        .put("is_active", c.cid.equals(activeCid)));
            }
            Conv active = convs.get(activeCid);
            return obj().put("ok", true).put("conversations", arr).put("sessions_seq", sessionsSeq)
                    .put("pinned_cids", new JSONArray(pinned))
                    .put("auto_route_pinned", settings.optBoolean("auto_route_pinned", false))
                    .put("active_cid", activeCid).put("active_conv_title", active != null ? active.title : "")
                    .put("unread_total", unreadTotal);
        }
    }

    /** Takes the app's full pinned list, then applies the toggled cid. */
    Json pin(JSONObject req) {
        synchronized (lock) {
            JSONArray list = req.optJSONArray("pinned_cids");
            if (list != null) {
                pinned.clear();
                for (int i = 0; i < list.length(); i++) {
                    String id = list.optString(i, "").trim();
                    if (!id.isEmpty() && !pinned.contains(id)) pinned.add(id);
                }
            }
            String cid = req.optString("cid", "").trim();
            if (!cid.isEmpty() && req.has("pinned")) {
                if (req.optBoolean("pinned", false)) {
                    if (!pinned.contains(cid)) pinned.add(cid);
                } else {
                    pinned.remove(cid);
                }
            }
            changed(true);
            return obj().put("ok", true).put("pinned_cids", new JSONArray(pinned));
        }
    }

    /** Stores every key of a set_settings request; the API key is kept but only reported masked. */
    Json settings(JSONObject req) {
        synchronized (lock) {
            if ("set_settings".equals(req.optString("action", "set_settings"))) {
                for (Iterator<String> it = req.keys(); it.hasNext(); ) {
                    String k = it.next();
                    if (!k.equals("action")) settings.put(k, req.opt(k));
                }
            }
            return config();
        }
    }

    Json status() {
        synchronized (lock) {
            return config().put("state", voiceState()).put("awake", System.currentTimeMillis() < awakeUntil)
                    .put("seq", seq).put("active_cid", activeCid);
        }
    }

    /** Brain configuration (stored settings, API key masked as "***") both under "settings" and at the top level. */
    private Json config() {
        Json echo = new Json();
        for (Iterator<String> it = settings.keys(); it.hasNext(); ) {
            String k = it.next();
            echo.put(k, settings.opt(k));
        }
        boolean keySet = settings.optString("dani_api_key", "").length() > 0;
        echo.put("dani_brain_source", settings.optString("dani_brain_source", "agent"))
                .put("dani_api_provider", settings.optString("dani_api_provider", "gemini"))
                .put("dani_api_model", settings.optString("dani_api_model", ""))
                .put("dani_api_key", keySet ? "***" : "").put("dani_api_key_set", keySet)
                .put("lang", settings.optString("lang", "en"));
        Json out = obj().put("ok", true);
        for (Iterator<String> it = echo.keys(); it.hasNext(); ) {
            String k = it.next();
            out.put(k, echo.opt(k));
        }
        return out.put("settings", echo);
    }

    // ---- turns --------------------------------------------------------------------------------

    private static final class Route {
        Conv conv;
        boolean promoted, autoRouted;
    }

    /** "" / "*" = active conversation; "new" = a new one (or the first pin when auto-routing is on). */
    private Route route(String requested) {
        Route r = new Route();
        String cid = requested == null ? "" : requested.trim();
        if (cid.isEmpty() || cid.equals("*")) cid = activeCid.isEmpty() ? "new" : activeCid;
        if (cid.equals("new")) {
            if (settings.optBoolean("auto_route_pinned", false) && !pinned.isEmpty()) {
                cid = pinned.get(0);
                r.autoRouted = true;
            } else {
                cid = "c" + Long.toString(System.currentTimeMillis(), 36) + (nextConv++);
                r.promoted = true;
                promotedFromNew = cid;
            }
        }
        r.conv = convs.computeIfAbsent(cid, Conv::new);
        activeCid = cid;
        return r;
    }

    private Json message(Conv conv, String role, String source, String text) {
        conv.updatedTs = now();
        return obj().put("id", nextMsgId++).put("ts", conv.updatedTs).put("role", role).put("source", source)
                .put("text", text == null ? "" : text).put("cid", conv.cid);
    }

    private static void copyReplyTo(JSONObject req, Json msg) {
        for (String k : new String[]{"reply_to_id", "reply_to_sender", "reply_to_text", "reply_to_is_ide"}) {
            if (req.has(k)) msg.put(k, req.opt(k));
        }
    }

    private boolean ide(JSONObject req) {
        return "ide".equals(req.optString("target_mode", settings.optString("target_mode", "dani")));
    }

    private boolean playOnPc(JSONObject req) {
        return req.optBoolean("play_on_pc", settings.optBoolean("play_on_pc", false));
    }

    /** The phone speaks the reply (it is listed in recent_tts_ids) unless told otherwise or it plays on the PC. */
    private boolean playOnPhone(JSONObject req) {
        if (!req.optBoolean("speak", true)) return false;
        if (req.has("play_on_phone")) return req.optBoolean("play_on_phone", true);
        return settings.has("play_on_phone") ? settings.optBoolean("play_on_phone", true) : !playOnPc(req);
    }

    /**
     * Stores the user's message (built by `fill`), answers it after the thinking delay and returns
     * the conversation reply. `onReply` (may be null) gets the stored reply message.
     */
    Json submit(JSONObject req, String source, String text, String attachment,
                Consumer<Json> fill, Consumer<JSONObject> onReply) {
        synchronized (lock) {
            Route r = route(req.optString("cid", ""));
            Conv conv = r.conv;
            Json msg = message(conv, "user", source, text);
            copyReplyTo(req, msg);
            if (fill != null) fill.accept(msg);
            conv.messages.add(msg);
            if (conv.title.isEmpty()) {
                conv.title = clip(text != null && !text.trim().isEmpty() ? text.trim()
                        : attachment != null ? attachment : "", 48);
            }
            scheduleReply(conv, text, attachment, ide(req), playOnPc(req), playOnPhone(req), onReply);
            if (System.currentTimeMillis() < awakeUntil) wakeFor(AWAKE_MS);
            changed(true);
            Json out = payload(conv.cid).put("message_id", msg.optInt("id"));
            if (r.promoted) out.put("promoted_from_new", true);
            if (r.autoRouted) out.put("auto_routed", true);
            return out;
        }
    }

    private void scheduleReply(Conv conv, String text, String attachment, boolean ide, boolean playOnPc,
                               boolean playOnPhone, Consumer<JSONObject> onReply) {
        String answer = Assistant.reply(text, attachment, settings.optString("lang", "en"), ide);
        conv.task = clip(text != null && !text.isEmpty() ? text : attachment != null ? attachment : "", 80);
        ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        self[0] = worker.schedule(() -> {
            Json reply;
            synchronized (lock) {
                if (!conv.jobs.remove(self[0])) return;
                reply = message(conv, ide ? "ide" : "dani", ide ? "ide" : "dani", answer);
                int ttsId = nextTtsId++;
                reply.put("tts_id", ttsId).put("sender_name", ide ? "Antigravity" : "Dani");
                ttsText.put(ttsId, answer);
                conv.messages.add(reply);
                conv.unread++;
                if (conv.jobs.isEmpty()) conv.task = "";
                if (playOnPc) {
                    // Spoken on the PC: "speaking" for the length of the synthesized audio.
                    long ms = Assistant.speechPcm(answer).length / 32L;
                    speakingUntil = System.currentTimeMillis() + ms;
                    worker.schedule(() -> {
                        synchronized (lock) {
                            changed(false);
                        }
                    }, ms + 5, TimeUnit.MILLISECONDS);
                }
                if (playOnPhone) conv.phoneTts.put(ttsId, System.currentTimeMillis());
                changed(true);
            }
            if (onReply != null) onReply.accept(reply);
        }, Assistant.thinkMillis(text), TimeUnit.MILLISECONDS);
        synchronized (lock) {
            conv.jobs.add(self[0]);
        }
    }

    Json send(JSONObject req, String source, Consumer<JSONObject> onReply) {
        String text = req.optString("text", "");
        if (text.trim().isEmpty()) return error("empty_text");
        return submit(req, source, text, null, null, onReply);
    }

    /** Edits one message (keeping the first original text); with redispatch the later turn is answered again. */
    Json edit(JSONObject req) {
        synchronized (lock) {
            int id = req.optInt("msg_id", 0);
            String text = req.optString("text", "");
            String want = req.optString("cid", "");
            for (Conv conv : convs.values()) {
                if (!want.isEmpty() && !want.equals(conv.cid)) continue;
                for (int i = 0; i < conv.messages.size(); i++) {
                    Json m = conv.messages.get(i);
                    if (m.optInt("id") != id) continue;
                    if (!m.has("original_text")) m.put("original_text", m.optString("text", ""));
                    m.put("text", text).put("user_edited", true);
                    conv.updatedTs = now();
                    activeCid = conv.cid;
                    if (req.optBoolean("redispatch", false)) {
                        while (conv.messages.size() > i + 1) conv.messages.remove(conv.messages.size() - 1);
                        for (ScheduledFuture<?> f : conv.jobs) f.cancel(false);
                        conv.jobs.clear();
                        scheduleReply(conv, text, null, ide(req), playOnPc(req), playOnPhone(req), null);
                    }
                    changed(true);
                    return payload(conv.cid);
                }
            }
            return error("message_not_found").put("http_code", 404);
        }
    }

    Json rename(JSONObject req) {
        synchronized (lock) {
            Conv conv = convs.get(req.optString("cid", ""));
            if (conv == null) return error("conversation_not_found").put("http_code", 404);
            conv.title = clip(req.optString("title", "").trim(), 120);
            changed(true);
            return obj().put("ok", true).put("cid", conv.cid).put("title", conv.title);
        }
    }

    /** Stores a 1..5 rating on a message (by msg_id, else tts_id, else the last reply of the conversation). */
    Json rate(JSONObject req) {
        synchronized (lock) {
            int rating = req.optInt("rating", 0);
            if (rating < 1 || rating > 5) return error("invalid_rating");
            int id = req.optInt("msg_id", 0), tts = req.optInt("tts_id", 0);
            String want = req.optString("cid", activeCid);
            Json target = null;
            for (Conv conv : convs.values()) {
                for (Json m : conv.messages) {
                    boolean match = id > 0 ? m.optInt("id") == id
                            : tts > 0 ? m.optInt("tts_id") == tts
                            : conv.cid.equals(want) && !"user".equals(m.optString("role"));
                    if (match) target = m;
                }
            }
            if (target == null) return error("message_not_found").put("http_code", 404);
            target.put("rating", rating);
            changed(false);
            return obj().put("ok", true).put("msg_id", target.optInt("id")).put("rating", rating);
        }
    }

    /** wake: awake for 45 s; sleep: not awake; stop: not awake and pending replies dropped. */
    Json wake(JSONObject req) {
        synchronized (lock) {
            String mode = req.optString("mode", "wake");
            if (mode.equals("wake")) {
                wakeFor(AWAKE_MS);
            } else {
                awakeUntil = 0;
                if (mode.equals("stop")) {
                    for (Conv c : convs.values()) dropJobs(c);
                    speakingUntil = 0;
                }
            }
            changed(false);
            return payload(activeCid.isEmpty() ? "new" : activeCid).put("mode", mode);
        }
    }

    void wakeFor(long ms) {
        synchronized (lock) {
            awakeUntil = System.currentTimeMillis() + ms;
            worker.schedule(() -> {
                synchronized (lock) {
                    if (System.currentTimeMillis() >= awakeUntil) changed(false);
                }
            }, ms + 5, TimeUnit.MILLISECONDS);
        }
    }

    void setListening(boolean on) {
        synchronized (lock) {
            listeners = Math.max(0, listeners + (on ? 1 : -1));
            changed(false);
        }
    }

    private int dropJobs(Conv c) {
        int n = c.jobs.size();
        for (ScheduledFuture<?> f : c.jobs) f.cancel(false);
        c.jobs.clear();
        c.task = "";
        return n;
    }

    /** target dani / all: drops the pending replies (of `cid`, or of all conversations); the IDE agent never runs here. */
    Json cancel(JSONObject req) {
        synchronized (lock) {
            String target = req.optString("target", "all");
            String cid = req.optString("cid", "").trim();
            int dropped = 0;
            if (!target.equals("ag")) {
                for (Conv c : convs.values()) {
                    if (cid.isEmpty() || cid.equals("new") || cid.equals(c.cid)) dropped += dropJobs(c);
                }
            }
            if (dropped > 0) changed(true);
            String shown = cid.isEmpty() ? (activeCid.isEmpty() ? "new" : activeCid) : cid;
            return payload(shown).put("cancelled", dropped).put("reason", req.optString("reason", ""));
        }
    }

    /** Phone playback report (POST /api/mobile/tts_state): kept, last 50. */
    Json ttsState(JSONObject req) {
        synchronized (lock) {
            ttsReports.add(req);
            if (ttsReports.size() > 50) ttsReports.remove(0);
            return obj().put("ok", true);
        }
    }

    /** An upload the app cancelled (POST /api/dani/video/abort); its request is then not stored. */
    void abort(String uploadId) {
        synchronized (lock) {
            if (aborted.size() > 200) aborted.clear();
            aborted.add(uploadId);
        }
    }

    boolean isAborted(String uploadId) {
        synchronized (lock) {
            return uploadId != null && aborted.contains(uploadId);
        }
    }

    // ---- media --------------------------------------------------------------------------------

    String store(String prefix, Media m) {
        synchronized (lock) {
            String id = prefix + (nextMedia++);
            media.put(id, m);
            return id;
        }
    }

    Media media(String id) {
        synchronized (lock) {
            return media.get(id);
        }
    }

    /** The spoken reply as WAV, or null for an unknown id. */
    byte[] ttsWav(int id) {
        String text;
        synchronized (lock) {
            text = ttsText.get(id);
        }
        return text == null ? null : Assistant.speechWav(text);
    }

    // ---- helpers ------------------------------------------------------------------------------

    static Json obj() {
        return new Json();
    }

    static Json error(String code) {
        return obj().put("ok", false).put("error", code);
    }

    static String clip(String s, int max) {
        String t = s == null ? "" : s.replace('\n', ' ').trim();
        return t.length() <= max ? t : t.substring(0, max - 1) + "…";
    }
}
