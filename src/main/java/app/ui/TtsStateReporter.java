/*
 * Reports whether speech is playing, together with the given tts id, by posting to
 * /api/mobile/tts_state through DaniApiClient, unless the report belongs to a session that is no
 * longer active.
 */
package app.ui;

import android.content.Context;

import org.json.JSONObject;

public final class TtsStateReporter implements Runnable {
    public final boolean playing;
    public final int sessionId;
    public final Context context;
    public final int ttsId;

    public TtsStateReporter(boolean playing, int sessionId, Context context, int ttsId) {
        this.playing = playing;
        this.sessionId = sessionId;
        this.context = context;
        this.ttsId = ttsId;
    }

    @Override
    public void run() {
        boolean localPlaying = playing;
        int localSessionId = sessionId;
        Context localContext = context;
        int localTtsId = ttsId;
        try {
            // A playing report is sent only when TTS is enabled and this session is still active.
            if (localPlaying && (!AppState.ttsEnabled || AppState.activeTtsId.get() != localSessionId)) return;
            // A stopped report is dropped only when TTS is enabled and another session is active;
            // with TTS disabled it is always sent.
            if (!localPlaying && AppState.ttsEnabled && AppState.activeTtsId.get() != localSessionId) return;
            DaniApiClient api = DaniApiClient.INSTANCE;
            JSONObject payload = new JSONObject().put("playing", localPlaying).put("tts_id", localTtsId);
            // Any failure in building or sending the report is ignored.
            DaniApiClient.postJson$default(api, localContext, "POST", "/api/mobile/tts_state", payload, true, 2500, 2500, null, null, 384);
        } catch (Throwable ignored) {
        }
    }
}
