// Stand-in for the PC server the app pairs with (the "Dani" desktop companion: HTTP + the WebSocket
// /api/dani/ws on one base URL, default port 18788) and for the account, billing, licence,
// feedback and update endpoints reached through it. Spec: /work/shared/gaps/network.md section 2.
// It listens on 127.0.0.1 only. Start it with
//   mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=pcserver.PcServer -Dexec.args="--port 18788"
// (options: --token T, --ek <base64 AES key>|auto, --version V), or in-process from a test with
// PcServer.start(0) (returns the port) and PcServer.stop(). It prints the pairing data as JSON
// (keys name, lan, token, pc_id, ek) for the app's pairing QR.
package pcserver;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import io.javalin.Javalin;
import io.javalin.http.Context;
import jakarta.servlet.http.Part;
import org.json.JSONObject;

public final class PcServer {
    /** APK version offered by default: the app's own version, so no update banner. */
    public static final String APP_VERSION = "1.0.17";
    private static final String E2EE = "aes-256-gcm-v1";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static Javalin app;
    private static volatile String token, e2eeKey, pcId;
    private static volatile String offeredVersion = APP_VERSION;
    private static volatile JSONObject patchUi;
    private static volatile int patchSeq;
    private static Chats chats;
    private static Accounts accounts;
    private static VoiceChannel voice;

    private PcServer() {}

    /** A reply carrying its own HTTP status in "http_code". */
    static final class Refusal extends RuntimeException {
        final Json body;

        Refusal(Json body) {
            super(body.optString("error"), null, false, false);
            this.body = body;
        }
    }

    // ---- static API ---------------------------------------------------------------------------

    /** Starts on 127.0.0.1 (port 0 = any free port) with a random token and no E2EE key; returns the port. */
    public static synchronized int start(int port) {
        return start(port, null, null);
    }

    /** As start(port), with the pairing token and the E2EE key (Base64 of 16/24/32 bytes; null = none, "auto" = new). */
    public static synchronized int start(int port, String pairingToken, String e2eeKeyB64) {
        if (app != null) return app.port();
        if (System.getProperty("org.slf4j.simpleLogger.defaultLogLevel") == null) {
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        }
        token = pairingToken != null && !pairingToken.isEmpty() ? pairingToken : randomText(18);
        if ("auto".equals(e2eeKeyB64)) {
            byte[] k = new byte[32];
            RANDOM.nextBytes(k);
            e2eeKeyB64 = Base64.getEncoder().encodeToString(k);
        }
        e2eeKey = e2eeKeyB64 != null && decodeKey(e2eeKeyB64) != null ? e2eeKeyB64.trim() : null;
        pcId = "pc-" + randomText(6);
        chats = new Chats();
        accounts = new Accounts(pcId, "Dani PC");
        voice = new VoiceChannel(chats);
        Javalin a = Javalin.create(cfg -> {
            cfg.showJavalinBanner = false;
            cfg.startupWatcherEnabled = false;
            cfg.http.maxRequestSize = 256L * 1024 * 1024;
        });
        routes(a);
        a.start("127.0.0.1", port);
        app = a;
        return a.port();
    }

    public static synchronized void stop() {
        if (app == null) return;
        app.stop();
        chats.shutdown();
        app = null;
        Accounts.plan = "free";
        offeredVersion = APP_VERSION;
        patchUi = null;
        patchSeq = 0;
    }

    public static int port() {
        Javalin a = app;
        return a == null ? -1 : a.port();
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public static String token() {
        return token;
    }

    /** The E2EE key (Base64), or null when the server runs in plain JSON. */
    public static String e2eeKey() {
        return e2eeKey;
    }

    /** Pairing data for the app's QR: {"name","lan","token","pc_id","ek"}. */
    public static String pairingJson() {
        Json j = new Json().put("name", "Dani PC").put("lan", baseUrl()).put("token", token).put("pc_id", pcId);
        if (e2eeKey != null) j.put("ek", e2eeKey);
        return j.toString();
    }

    /** Tests only: the plan reported by account, device and sync replies ("free", "pro", "premium"). */
    public static void setPlan(String tier) {
        String t = tier == null ? "" : tier.trim().toLowerCase();
        Accounts.plan = t.equals("pro") || t.equals("premium") ? t : "free";
    }

    /** Tests only: the APK version the ping offers (higher than 1.0.17 shows the update banner). */
    public static void setOfferedVersion(String version) {
        offeredVersion = version == null ? APP_VERSION : version;
    }

    /** Tests only: publishes a live UI patch (keys of network.md 2.2.1 /api/patch); raises patch_seq. */
    public static void setPatch(JSONObject ui) {
        patchUi = ui;
        patchSeq++;
    }

    public static void main(String[] args) throws Exception {
        int port = 18788;
        String tok = null, ek = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--token": tok = args[i + 1]; break;
                case "--ek": ek = args[i + 1]; break;
                case "--version": offeredVersion = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        String version = offeredVersion;
        int p = start(port, tok, ek);
        offeredVersion = version;
        Runtime.getRuntime().addShutdownHook(new Thread(PcServer::stop));
        System.out.println("PC server stand-in on " + baseUrl() + " (port " + p + ")");
        System.out.println("Pairing (QR text): " + pairingJson());
        Thread.currentThread().join();
    }

    // ---- routes -------------------------------------------------------------------------------

    private static void routes(Javalin a) {
        a.exception(Refusal.class, (e, ctx) -> send(ctx, e.body));
        a.exception(Exception.class, (e, ctx) ->
                send(ctx, Chats.error("server_error").put("http_code", 500).put("detail", String.valueOf(e))));
        a.error(404, ctx -> {
            String r = ctx.result();
            if (r == null || !r.startsWith("{")) send(ctx, Chats.error("not_found").put("http_code", 404));
        });
        a.before(PcServer::checkToken);
        a.wsBeforeUpgrade("/api/dani/ws", PcServer::checkToken);
        a.ws("/api/dani/ws", ws -> {
            ws.onConnect(voice::open);
            ws.onMessage(ctx -> voice.text(ctx, ctx.message()));
            ws.onBinaryMessage(ctx -> voice.audio(ctx, ctx.data(), ctx.offset(), ctx.length()));
            ws.onClose(voice::close);
            ws.onError(voice::close);
        });

        a.get("/api/ping", ctx -> send(ctx, new Json().put("ok", true).put("version", offeredVersion)
                .put("cysarel_version", offeredVersion).put("pc_id", pcId).put("pc_name", "Dani PC")
                .put("lan_url", baseUrl()).put("e2ee", e2eeKey != null)));
        a.get("/api/dani/status", ctx -> send(ctx, chats.status()));
        a.get("/api/dani/state", ctx -> send(ctx, chats.state(intParam(ctx, "since", 0), intParam(ctx, "wait", 0),
                ctx.queryParam("cid"))));
        a.get("/api/dani/conversations", ctx -> send(ctx, chats.conversations(
                Math.max(1, Math.min(200, intParam(ctx, "limit", 60))))));
        a.post("/api/dani/pin", ctx -> send(ctx, chats.pin(body(ctx))));
        a.post("/api/dani/settings", ctx -> send(ctx, chats.settings(body(ctx))));
        a.post("/api/dani/send", ctx -> send(ctx, chats.send(body(ctx), "cysarel_app", null)));
        a.post("/api/dani/open_link", ctx -> {
            JSONObject b = withCid(ctx, body(ctx));
            send(ctx, chats.send(b, b.optString("source_app", "share"), null));
        });
        a.post("/api/dani/edit_message", ctx -> send(ctx, chats.edit(withCid(ctx, body(ctx)))));
        a.post("/api/dani/rename", ctx -> send(ctx, chats.rename(body(ctx))));
        a.post("/api/dani/rate", ctx -> send(ctx, chats.rate(body(ctx))));
        a.post("/api/dani/wake", ctx -> send(ctx, chats.wake(body(ctx))));
        a.post("/api/dani/cancel", ctx -> send(ctx, chats.cancel(body(ctx))));
        a.post("/api/mobile/tts_state", ctx -> send(ctx, chats.ttsState(body(ctx))));
        a.post("/api/dani/voice", PcServer::voiceUpload);
        a.post("/api/dani/upload/images", PcServer::imagesUpload);
        a.post("/api/dani/upload/video", PcServer::videoUpload);
        a.post("/api/dani/upload/file", PcServer::fileUpload);
        a.post("/api/dani/video/abort", ctx -> {
            String id = body(ctx).optString("upload_id", "");
            if (!id.isEmpty()) chats.abort(id);
            send(ctx, new Json().put("ok", true).put("upload_id", id));
        });
        a.get("/api/dani/image/{id}", ctx -> sendMedia(ctx, chats.media(ctx.pathParam("id"))));
        a.get("/api/dani/file/{id}", ctx -> sendMedia(ctx, chats.media(ctx.pathParam("id"))));
        a.get("/api/dani/video/{id}", ctx -> sendMedia(ctx, chats.media(ctx.pathParam("id"))));
        a.get("/api/dani/tts/{id}", ctx -> {
            byte[] wav = chats.ttsWav(intOf(ctx.pathParam("id")));
            if (wav == null) throw new Refusal(Chats.error("not_found").put("http_code", 404));
            ctx.contentType("audio/wav").result(wav);
        });

        a.get("/api/patch", ctx -> {
            Json out = new Json().put("ok", true).put("patch_seq", patchSeq);
            if (patchUi != null) out.put("ui", patchUi);
            send(ctx, out);
        });
        a.get("/download/cysarel", ctx -> send(ctx, Chats.error("not_found").put("http_code", 404)
                .put("detail", "no APK is offered by this server")));
        a.post("/api/feedback", ctx -> send(ctx, accounts.feedback(body(ctx))));
        a.post("/api/account/register", ctx -> send(ctx, accounts.register(body(ctx), deviceId(ctx))));
        a.post("/api/account/login", ctx -> send(ctx, accounts.login(body(ctx), deviceId(ctx))));
        a.post("/api/account/logout", ctx -> send(ctx, accounts.logout(body(ctx))));
        a.post("/api/account/sync", ctx -> send(ctx, accounts.sync(body(ctx), deviceId(ctx))));
        a.get("/api/devices", ctx -> send(ctx, accounts.devices(deviceId(ctx))));
        a.post("/api/devices/revoke", ctx -> send(ctx, accounts.revoke(body(ctx), deviceId(ctx))));
        a.post("/api/devices/register", ctx -> send(ctx, accounts.registerDevice(body(ctx), deviceId(ctx))));
        a.post("/api/billing/verify", ctx -> send(ctx, accounts.verify(body(ctx))));
    }

    /** Every /api path needs the pairing token, except the public patch; a ping without a token only answers "reachable". */
    private static void checkToken(Context ctx) {
        String path = ctx.path();
        if (!path.startsWith("/api/") || path.equals("/api/patch")) return;
        String given = ctx.header("X-Dani-Token");
        if (given == null || given.isEmpty()) given = ctx.header("X-Tjmas-Token");
        if (path.equals("/api/ping") && (given == null || given.isEmpty())) return;
        if (!token.equals(given)) {
            throw new Refusal(Chats.error("unauthorized").put("auth_error", true).put("http_code", 401));
        }
    }

    // ---- uploads ------------------------------------------------------------------------------

    /** One part of a multipart request, read whole. */
    private static final class Piece {
        final String name, fileName, mime;
        final byte[] bytes;

        Piece(Part p) throws Exception {
            name = p.getName() == null ? "" : p.getName();
            fileName = p.getSubmittedFileName();
            mime = p.getContentType() == null ? "" : p.getContentType();
            bytes = p.getInputStream().readAllBytes();
        }

        boolean isFile() {
            return fileName != null;
        }

        Chats.Media media() {
            return new Chats.Media(bytes, mime, fileName);
        }
    }

    /** The parts in request order; an upload the app aborted (X-Dani-Upload-Id) is refused. */
    private static List<Piece> pieces(Context ctx) throws Exception {
        List<Piece> out = new ArrayList<>();
        if (ctx.isMultipartFormData()) {
            ctx.uploadedFiles(); // applies the multipart config, then the parts keep request order
            for (Part p : ctx.req().getParts()) out.add(new Piece(p));
        }
        if (chats.isAborted(ctx.header("X-Dani-Upload-Id"))) {
            throw new Refusal(Chats.error("upload_aborted").put("http_code", 409));
        }
        return out;
    }

    /** Text fields of a multipart request (or the query), plus the fields of a JSON "meta" part. */
    private static JSONObject fields(Context ctx, List<Piece> pieces) {
        Json out = new Json();
        for (Map.Entry<String, List<String>> e : ctx.queryParamMap().entrySet()) {
            if (!e.getValue().isEmpty()) out.put(e.getKey(), e.getValue().get(0));
        }
        for (Piece p : pieces) {
            if (p.isFile()) continue;
            String v = new String(p.bytes, StandardCharsets.UTF_8);
            JSONObject meta = p.name.equals("meta") ? Json.parse(v) : null;
            if (meta != null) {
                meta = open(ctx, meta);
                for (java.util.Iterator<String> it = meta.keys(); it.hasNext(); ) {
                    String k = it.next();
                    out.put(k, meta.opt(k));
                }
            } else {
                out.put(p.name, v);
            }
        }
        return withCid(ctx, out);
    }

    private static Piece first(List<Piece> pieces, String name, String mimePrefix) {
        for (Piece p : pieces) if (p.isFile() && p.name.equals(name)) return p;
        for (Piece p : pieces) if (p.isFile() && mimePrefix != null && p.mime.startsWith(mimePrefix)) return p;
        return null;
    }

    private static void checkLimit(long bytes, String error) {
        long limit = Accounts.limitBytes();
        if (limit > 0 && bytes > limit) {
            throw new Refusal(Chats.error(error).put("http_code", 413).put("limit_bytes", limit)
                    .put("limit_mb", limit / 1048576).put("file_bytes", bytes));
        }
    }

    /** Caption, or the transcript of an attached voice question. */
    private static String caption(JSONObject f, Piece audio) {
        String c = f.optString("caption", f.optString("text", "")).trim();
        if (c.isEmpty() && audio != null) {
            Assistant.Speech sp = Assistant.analyze(Assistant.samples(audio.bytes));
            if (sp.heard()) c = sp.transcript(chats.lang());
        }
        return c;
    }

    private static void voiceUpload(Context ctx) throws Exception {
        List<Piece> pieces = pieces(ctx);
        JSONObject f = fields(ctx, pieces);
        Piece audio = first(pieces, "audio", "audio/");
        byte[] bytes = audio != null ? audio.bytes : ctx.isMultipartFormData() ? new byte[0] : ctx.bodyAsBytes();
        Assistant.Speech sp = Assistant.analyze(Assistant.samples(bytes));
        if ("wake".equals(f.optString("mode", "")) && !chats.isAwake()) {
            // Asleep: only the wake word gets through; it wakes the assistant and nothing is sent.
            if (!sp.wakeWord()) {
                send(ctx, new Json().put("ok", true).put("ignored_sleep", true).put("transcript", ""));
                return;
            }
            chats.wakeFor(Chats.AWAKE_MS);
            send(ctx, chats.status().put("woke", true).put("transcript", ""));
            return;
        }
        if (!sp.heard()) {
            send(ctx, chats.status().put("transcript", Assistant.NO_SPEECH));
            return;
        }
        String transcript = sp.transcript(chats.lang());
        send(ctx, chats.submit(f, "voice", transcript, null, null, null).put("transcript", transcript));
    }

    private static void imagesUpload(Context ctx) throws Exception {
        List<Piece> pieces = pieces(ctx);
        JSONObject f = fields(ctx, pieces);
        List<Piece> images = new ArrayList<>();
        for (Piece p : pieces) {
            if (p.isFile() && (p.name.startsWith("image") || p.mime.startsWith("image/"))) images.add(p);
        }
        if (images.isEmpty()) throw new Refusal(Chats.error("no_image").put("http_code", 400));
        org.json.JSONArray ids = new org.json.JSONArray();
        long total = 0;
        for (Piece p : images) {
            ids.put(chats.store("img_", p.media()));
            total += p.bytes.length;
        }
        String label = images.size() + (images.size() == 1 ? " image" : " images") + " (" + Assistant.sizeLabel(total) + ")";
        Json out = chats.submit(f, "cysarel_app", caption(f, first(pieces, "audio", "audio/")), label,
                m -> m.put("image_id", ids.opt(0)).put("image_ids", ids), null);
        send(ctx, out.put("image_ids", ids).put("image_id", ids.opt(0)));
    }

    private static void videoUpload(Context ctx) throws Exception {
        List<Piece> pieces = pieces(ctx);
        JSONObject f = fields(ctx, pieces);
        Piece video = first(pieces, "video", "video/");
        if (video == null) throw new Refusal(Chats.error("no_video").put("http_code", 400));
        checkLimit(video.bytes.length, "video_limit_exceeded");
        Piece thumb = first(pieces, "thumb", "image/");
        String mime = f.optString("mime", video.mime);
        String videoId = chats.store("vid_", new Chats.Media(video.bytes, mime, video.fileName));
        String thumbId = thumb != null ? chats.store("img_", thumb.media()) : "";
        Json out = chats.submit(f, "cysarel_app", caption(f, first(pieces, "audio", "audio/")),
                "a video (" + Assistant.sizeLabel(video.bytes.length) + ")",
                m -> {
                    m.put("video_id", videoId);
                    if (!thumbId.isEmpty()) m.put("image_id", thumbId);
                }, null);
        out.put("video_id", videoId);
        if (!thumbId.isEmpty()) out.put("image_id", thumbId);
        send(ctx, out);
    }

    private static void fileUpload(Context ctx) throws Exception {
        List<Piece> pieces = pieces(ctx);
        JSONObject f = fields(ctx, pieces);
        Piece file = first(pieces, "file", null);
        if (file == null) throw new Refusal(Chats.error("no_file").put("http_code", 400));
        checkLimit(file.bytes.length, "file_limit_exceeded");
        String name = f.optString("file_name", f.optString("filename", file.fileName == null ? "" : file.fileName));
        String mime = f.optString("mime", file.mime);
        String fileId = chats.store("file_", new Chats.Media(file.bytes, mime, name));
        long size = file.bytes.length;
        Json out = chats.submit(f, "cysarel_app", caption(f, first(pieces, "audio", "audio/")),
                "the file " + name + " (" + Assistant.sizeLabel(size) + ")",
                m -> m.put("file_id", fileId).put("file_name", name).put("file_size", size).put("file_mime", mime)
                        .put("files", new org.json.JSONArray().put(new Json().put("file_id", fileId)
                                .put("filename", name).put("size", size).put("mime", mime))), null);
        send(ctx, out.put("file_id", fileId));
    }

    private static void sendMedia(Context ctx, Chats.Media m) {
        if (m == null) throw new Refusal(Chats.error("not_found").put("http_code", 404));
        ctx.contentType(m.mime).result(m.bytes);
    }

    // ---- request / reply helpers --------------------------------------------------------------

    private static String deviceId(Context ctx) {
        String id = ctx.header("X-Dani-Device-Id");
        return id == null ? "" : id;
    }

    /** The X-Conversation-Id header fills a missing "cid". */
    private static JSONObject withCid(Context ctx, JSONObject b) {
        String h = ctx.header("X-Conversation-Id");
        if (h != null && !h.isEmpty() && b.optString("cid", "").isEmpty()) {
            Json copy = new Json();
            for (java.util.Iterator<String> it = b.keys(); it.hasNext(); ) {
                String k = it.next();
                copy.put(k, b.opt(k));
            }
            return copy.put("cid", h);
        }
        return b;
    }

    private static int intParam(Context ctx, String name, int def) {
        String v = ctx.queryParam(name);
        return v == null ? def : intOf(v);
    }

    private static int intOf(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The JSON body, opened when it is an E2EE envelope (the reply is then sealed too). */
    private static JSONObject body(Context ctx) {
        String raw = ctx.body();
        if (raw == null || raw.trim().isEmpty()) return new Json();
        JSONObject o = Json.parse(raw);
        if (o == null) throw new Refusal(Chats.error("bad_json").put("http_code", 400));
        return open(ctx, o);
    }

    private static JSONObject open(Context ctx, JSONObject o) {
        if (!E2EE.equals(o.optString("e2ee", ""))) return o;
        JSONObject plain = open(o);
        if (plain == null) throw new Refusal(Chats.error("e2ee_failed").put("http_code", 400));
        ctx.attribute("e2ee", Boolean.TRUE);
        return plain;
    }

    /** Sends `out` with the status in its "http_code" (200 without); sealed when the request was, or a GET announced E2EE. */
    private static void send(Context ctx, Json out) {
        int status = out.optInt("http_code", 200);
        boolean seal = e2eeKey != null && (ctx.attribute("e2ee") != null
                || ("GET".equals(ctx.method().name()) && ctx.header("X-Dani-E2EE") != null));
        ctx.status(status).contentType("application/json; charset=utf-8")
                .result((seal ? seal(out) : out).toString());
    }

    // ---- E2EE (the format of app/ui/E2eeCrypto.java) ------------------------------------------

    private static byte[] decodeKey(String b64) {
        String v = b64 == null ? "" : b64.trim();
        if (v.isEmpty()) return null;
        byte[] k;
        try {
            k = v.indexOf('-') >= 0 || v.indexOf('_') >= 0 ? Base64.getUrlDecoder().decode(v) : Base64.getMimeDecoder().decode(v);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return k.length == 16 || k.length == 24 || k.length == 32 ? k : null;
    }

    /** The plain object inside an envelope; non-envelopes unchanged; null when it cannot be opened. */
    static JSONObject open(JSONObject o) {
        if (!E2EE.equals(o.optString("e2ee", ""))) return o;
        byte[] key = decodeKey(e2eeKey);
        if (key == null) return null;
        try {
            byte[] iv = Base64.getMimeDecoder().decode(o.optString("iv", ""));
            byte[] ct = Base64.getMimeDecoder().decode(o.optString("ct", ""));
            if (iv.length != 12) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return Json.parse(new String(c.doFinal(ct), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** {"e2ee":"aes-256-gcm-v1","iv","ct"} around `plain`, or `plain` itself when no key is set. */
    static JSONObject seal(JSONObject plain) {
        byte[] key = decodeKey(e2eeKey);
        if (key == null) return plain;
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8));
            return new Json().put("e2ee", E2EE).put("iv", Base64.getEncoder().encodeToString(iv))
                    .put("ct", Base64.getEncoder().encodeToString(ct));
        } catch (Exception e) {
            return plain;
        }
    }

    private static String randomText(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
