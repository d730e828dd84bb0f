package pcserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Smoke test of the PC server stand-in alone (no app code): HTTP, long poll, E2EE and the voice WebSocket. */
public class PcServerSmokeTest {
    private static final String KEY = Base64.getEncoder().encodeToString(new byte[32]);
    private static int port;

    @BeforeClass
    public static void startServer() {
        port = PcServer.start(0, "smoke-token", KEY);
    }

    @AfterClass
    public static void stopServer() {
        PcServer.stop();
    }

    private static Object[] call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("X-Dani-Token", token);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return new Object[]{code, in.readAllBytes()};
    }

    private static JSONObject json(String method, String path, String body) throws Exception {
        return new JSONObject(new String((byte[]) call(method, path, "smoke-token", body)[1], StandardCharsets.UTF_8));
    }

    @Test
    public void tokenIsCheckedAndPlanIsFree() throws Exception {
        Object[] r = call("GET", "/api/dani/state", null, null);
        assertEquals(401, r[0]);
        assertTrue(new JSONObject(new String((byte[]) r[1], StandardCharsets.UTF_8)).optBoolean("auth_error"));
        assertEquals("1.0.17", json("GET", "/api/ping", null).optString("version"));
        JSONObject verify = json("POST", "/api/billing/verify", "{\"license_key\":\"ABCDEF-123\"}");
        assertFalse(verify.optBoolean("ok", true));
        assertEquals("free", json("POST", "/api/account/sync", "{}").optString("tier"));
    }

    @Test
    public void textTurnIsAnsweredThroughTheLongPoll() throws Exception {
        JSONObject sent = json("POST", "/api/dani/send", "{\"text\":\"one two three\",\"cid\":\"new\"}");
        assertTrue(sent.optBoolean("promoted_from_new"));
        String cid = sent.getString("active_cid");
        int seq = sent.getInt("seq");
        JSONObject reply = null;
        for (int i = 0; i < 10 && reply == null; i++) {
            JSONObject st = json("GET", "/api/dani/state?since=" + seq + "&wait=5&cid=" + cid, null);
            seq = st.getInt("seq");
            JSONArray msgs = st.optJSONArray("messages");
            for (int j = 0; msgs != null && j < msgs.length(); j++) {
                if ("dani".equals(msgs.getJSONObject(j).optString("role"))) reply = msgs.getJSONObject(j);
            }
        }
        assertTrue(reply.getString("text").contains("“one two three” — 3 words"));
        byte[] wav = (byte[]) call("GET", "/api/dani/tts/" + reply.getInt("tts_id"), "smoke-token", null)[1];
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(44 + reply.getString("text").length() * 70 * 16 * 2, wav.length);
    }

    @Test
    public void e2eeEnvelopeIsOpenedAndTheReplySealed() throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] iv = new byte[12];
        iv[0] = 7;
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[32], "AES"), new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal("{\"cid\":\"c9\",\"pinned\":true,\"pinned_cids\":[]}".getBytes(StandardCharsets.UTF_8));
        JSONObject env = new JSONObject().put("e2ee", "aes-256-gcm-v1")
                .put("iv", Base64.getEncoder().encodeToString(iv)).put("ct", Base64.getEncoder().encodeToString(ct));
        JSONObject sealed = json("POST", "/api/dani/pin", env.toString());
        assertEquals("aes-256-gcm-v1", sealed.optString("e2ee"));
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new byte[32], "AES"),
                new GCMParameterSpec(128, Base64.getDecoder().decode(sealed.getString("iv"))));
        JSONObject plain = new JSONObject(new String(c.doFinal(Base64.getDecoder().decode(sealed.getString("ct"))), StandardCharsets.UTF_8));
        assertEquals("c9", plain.getJSONArray("pinned_cids").getString(0));
    }

    @Test
    public void voiceChannelWakesTranscribesAndSpeaks() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        AtomicLong audio = new AtomicLong();
        CountDownLatch done = new CountDownLatch(1);
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().header("X-Dani-Token", "smoke-token")
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/api/dani/ws"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                        events.add(data.toString());
                        if (data.toString().contains("tts_end")) done.countDown();
                        w.request(1);
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onBinary(WebSocket w, ByteBuffer data, boolean last) {
                        audio.addAndGet(data.remaining());
                        w.request(1);
                        return null;
                    }
                }).join();
        ws.sendText("{\"type\":\"ping\"}", true).join();
        ws.sendText("{\"type\":\"hello\",\"hotword\":true,\"play_on_phone\":true}", true).join();
        pcm(ws, 4, 0);
        pcm(ws, 8, 6000); // hotword audio: a 0.8 s burst, then a pause
        pcm(ws, 15, 0);
        ws.sendText("{\"type\":\"listen_start\",\"turn\":1,\"cid\":\"\"}", true).join();
        pcm(ws, 4, 0);
        pcm(ws, 12, 6000); // the question
        pcm(ws, 10, 0);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        String all = String.join("\n", events);
        for (String type : new String[]{"pong", "wake", "speech_start", "transcript", "thinking", "reply", "tts_start"}) {
            assertTrue(type + " in " + all, all.contains("\"type\":\"" + type + "\""));
        }
        JSONObject reply = null;
        for (String e : events) if (e.contains("\"reply\"")) reply = new JSONObject(e);
        assertTrue(reply.getJSONArray("messages").length() > 0);
        Thread.sleep(200);
        String text = reply.getJSONArray("messages").getJSONObject(reply.getJSONArray("messages").length() - 1).getString("text");
        assertEquals(text.length() * 70 * 16 * 2, audio.get());
        ws.abort();
    }

    /** `windows` chunks of 100 ms of 16 kHz PCM with the given amplitude. */
    private static void pcm(WebSocket ws, int windows, int amplitude) {
        for (int w = 0; w < windows; w++) {
            ByteBuffer b = ByteBuffer.allocate(3200).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 1600; i++) b.putShort((short) (amplitude * Math.sin(i * 0.3)));
            b.flip();
            ws.sendBinary(b, true).join();
        }
    }
}
