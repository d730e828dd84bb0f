// Stand-in for the PC server's live voice channel, the WebSocket at /api/dani/ws (client:
// app/ui/WebSocketClient.kt, protocol as written in app/ui/VoiceSession.kt). The real PC runs a
// wake-word detector, speech recognition and speech synthesis on the streamed microphone audio;
// here each 100 ms window of the 16 kHz 16-bit PCM is "speech" when it is loud enough, the wake
// word is a short burst followed by a pause, a question ends after 0.8 s of quiet, its transcript
// describes the speech found, and the reply's audio (length following the reply's text) is
// streamed back as binary frames.
//
// Client -> server text frames (JSON; an E2EE envelope is opened when a key is set):
//   {"type":"ping"} -> {"type":"pong"}
//   {"type":"hello","hotword","lang","target","play_on_phone","play_on_pc","sample_rate"}
//   {"type":"hotword","enabled"}: binary audio outside a turn is hotword audio
//   {"type":"listen_start","turn","cid","target","play_on_phone","play_on_pc","lang","follow_up",
//     "media",...}: the binary audio that follows is the question of that turn, until
//   {"type":"listen_end","turn"} (answer what was heard) or {"type":"listen_cancel","turn"} (drop it)
// Server -> client text frames:
//   {"type":"wake"}                                the wake word was heard in hotword audio
//   {"type":"speech_start","turn"}                 speech is heard in the turn
//   {"type":"transcript","turn","text"}            live transcript, after each burst of speech
//   {"type":"thinking","turn","transcript"}        the question ended and is being answered (with
//                                                  "media" the phone uploads it with its media)
//   {"type":"no_speech","turn"}                    the turn ended without speech
//   {"type":"reply","turn","tts_id","tts_stream", + the conversation's state payload}
//   {"type":"tts_start","tts_id","sample_rate":16000,"follow_up":true}, binary frames of 16-bit
//     LE mono PCM (at most 16000 bytes each), {"type":"tts_end","tts_id"} (when the phone plays)
package pcserver;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.javalin.websocket.WsContext;
import org.json.JSONObject;

final class VoiceChannel {
    private static final int AUDIO_FRAME_BYTES = 16000;

    private static final class Session {
        final WsContext ctx;
        final boolean e2ee;
        // context from "hello" / "listen_start"
        String lang = "", target = "";
        boolean hotword, playOnPhone = true, playOnPc;
        // PCM assembly
        final short[] window = new short[Assistant.WINDOW_SAMPLES];
        int fill, pendingByte = -1;
        // hotword detection
        int wakeRun, wakeQuiet;
        // the open turn (0 = none)
        int turn;
        String cid = "";
        boolean followUp, heard, burstOn, media;
        int speech, quiet, bursts;

        Session(WsContext ctx, boolean e2ee) {
            this.ctx = ctx;
            this.e2ee = e2ee;
        }
    }

    private final Chats chats;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    VoiceChannel(Chats chats) {
        this.chats = chats;
    }

    void open(WsContext ctx) {
        ctx.session.setIdleTimeout(java.time.Duration.ofSeconds(70));
        sessions.put(ctx.sessionId(), new Session(ctx, PcServer.e2eeKey() != null && ctx.header("X-Dani-E2EE") != null));
    }

    void close(WsContext ctx) {
        Session s = sessions.remove(ctx.sessionId());
        if (s != null) {
            synchronized (s) {
                endTurn(s);
            }
        }
    }

    void text(WsContext ctx, String message) {
        Session s = sessions.get(ctx.sessionId());
        JSONObject m = Json.parse(message);
        if (s == null || m == null) return;
        m = PcServer.open(m);
        if (m == null) return;
        synchronized (s) {
            switch (m.optString("type", "")) {
                case "ping":
                    send(s, new Json().put("type", "pong"));
                    break;
                case "hello":
                    context(s, m);
                    s.hotword = m.optBoolean("hotword", false);
                    break;
                case "hotword":
                    s.hotword = m.optBoolean("enabled", false);
                    s.wakeRun = 0;
                    s.wakeQuiet = 0;
                    break;
                case "listen_start":
                    endTurn(s);
                    context(s, m);
                    s.turn = Math.max(1, m.optInt("turn", 1));
                    s.cid = m.optString("cid", "");
                    s.followUp = m.optBoolean("follow_up", false);
                    s.media = m.optBoolean("media", false);
                    s.heard = false;
                    s.speech = 0;
                    s.quiet = 0;
                    s.bursts = 0;
                    s.burstOn = false;
                    chats.setListening(true);
                    break;
                case "listen_end":
                    if (s.turn != 0 && m.optInt("turn", s.turn) == s.turn) {
                        if (s.speech >= Assistant.MIN_SPEECH) {
                            answer(s);
                        } else {
                            send(s, event(s, "no_speech"));
                            endTurn(s);
                        }
                    }
                    break;
                case "listen_cancel":
                    if (m.optInt("turn", s.turn) == s.turn) endTurn(s);
                    break;
                default:
                    break;
            }
        }
    }

    private static void context(Session s, JSONObject m) {
        if (m.has("lang")) s.lang = m.optString("lang", "");
        if (m.has("target")) s.target = m.optString("target", "");
        if (m.has("play_on_phone")) s.playOnPhone = m.optBoolean("play_on_phone", true);
        if (m.has("play_on_pc")) s.playOnPc = m.optBoolean("play_on_pc", false);
    }

    private void endTurn(Session s) {
        if (s.turn == 0) return;
        s.turn = 0;
        chats.setListening(false);
    }

    private static Json event(Session s, String type) {
        return new Json().put("type", type).put("turn", s.turn);
    }

    void audio(WsContext ctx, byte[] data, int offset, int length) {
        Session s = sessions.get(ctx.sessionId());
        if (s == null) return;
        synchronized (s) {
            for (int i = offset; i < offset + length; i++) {
                int b = data[i] & 0xff;
                if (s.pendingByte < 0) {
                    s.pendingByte = b;
                    continue;
                }
                s.window[s.fill++] = (short) (s.pendingByte | (b << 8));
                s.pendingByte = -1;
                if (s.fill == s.window.length) {
                    s.fill = 0;
                    onWindow(s, Assistant.rms(s.window, 0, s.window.length) >= Assistant.SPEECH_RMS);
                }
            }
        }
    }

    private void onWindow(Session s, boolean loud) {
        if (s.turn == 0) {
            // Hotword audio: the wake word is a burst of 0.3-1.5 s followed by 0.5 s of quiet.
            if (!s.hotword) return;
            if (loud) {
                s.wakeRun++;
                s.wakeQuiet = 0;
            } else if (s.wakeRun > 0 && ++s.wakeQuiet >= Assistant.WAKE_QUIET) {
                boolean wake = s.wakeRun >= Assistant.WAKE_MIN && s.wakeRun <= Assistant.WAKE_MAX;
                s.wakeRun = 0;
                s.wakeQuiet = 0;
                if (wake) send(s, new Json().put("type", "wake"));
            }
            return;
        }
        if (loud) {
            if (!s.heard) send(s, event(s, "speech_start"));
            s.heard = true;
            if (!s.burstOn) s.bursts++;
            s.burstOn = true;
            s.speech++;
            s.quiet = 0;
            return;
        }
        if (!s.heard) return;
        if (++s.quiet == 2 && s.burstOn) {
            s.burstOn = false;
            send(s, event(s, "transcript").put("text", transcript(s)));
        }
        if (s.quiet < Assistant.END_QUIET) return;
        if (s.speech >= Assistant.MIN_SPEECH) {
            answer(s);
        } else {
            // Too short to be a question: noise; listening goes on.
            s.heard = false;
            s.speech = 0;
            s.bursts = 0;
        }
    }

    private String transcript(Session s) {
        Assistant.Speech sp = new Assistant.Speech();
        sp.speechWindows = s.speech;
        sp.bursts = s.bursts;
        return sp.transcript(s.lang.isEmpty() ? chats.lang() : s.lang);
    }

    /** The question ended: "thinking", then the turn is stored and answered like a sent message. */
    private void answer(Session s) {
        String transcript = transcript(s);
        int turn = s.turn;
        boolean stream = s.playOnPhone;
        send(s, event(s, "thinking").put("transcript", transcript));
        endTurn(s);
        if (s.media) return;
        Json req = new Json().put("cid", s.cid).put("play_on_pc", s.playOnPc)
                // a streamed reply is not listed again in recent_tts_ids
                .put("play_on_phone", false);
        if (!s.target.isEmpty()) req.put("target_mode", s.target);
        chats.submit(req, "voice", transcript, null, null, reply -> onReply(s, turn, stream, reply));
    }

    private void onReply(Session s, int turn, boolean stream, JSONObject reply) {
        String text = reply.optString("text", "");
        int ttsId = reply.optInt("tts_id", 0);
        Json ev = chats.snapshot(reply.optString("cid", ""));
        ev.put("type", "reply").put("turn", turn).put("tts_id", ttsId).put("tts_stream", stream);
        synchronized (s) {
            send(s, ev);
            if (!stream) return;
            byte[] pcm = Assistant.speechPcm(text);
            send(s, new Json().put("type", "tts_start").put("tts_id", ttsId)
                    .put("sample_rate", Assistant.SAMPLE_RATE).put("follow_up", true));
            for (int off = 0; off < pcm.length; off += AUDIO_FRAME_BYTES) {
                sendBinary(s, ByteBuffer.wrap(pcm, off, Math.min(AUDIO_FRAME_BYTES, pcm.length - off)));
            }
            send(s, new Json().put("type", "tts_end").put("tts_id", ttsId));
        }
    }

    private void send(Session s, Json event) {
        synchronized (s) {
            try {
                s.ctx.send((s.e2ee ? PcServer.seal(event) : event).toString());
            } catch (Exception ignored) {
                // the connection is gone; close() cleans up
            }
        }
    }

    private void sendBinary(Session s, ByteBuffer data) {
        synchronized (s) {
            try {
                s.ctx.send(data);
            } catch (Exception ignored) {
            }
        }
    }
}
