package app.ui;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Audio of one reply streamed over the voice WebSocket: 16-bit little-endian mono PCM at
 * sampleRate, announced by a "tts_start" event. WebSocketClient offers each binary frame to
 * chunks while VoiceController.canPlayAudio(sessionId, generation) holds; "tts_end" sets ended.
 * A ModeConfig whose options are null has no stream, and its audio is fetched as WAV by id.
 */
public final class AudioQueue {
    public final int sessionId;
    public final int generation;
    public final int sampleRate;
    public final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
    public volatile boolean ended;

    public AudioQueue(int sessionId, int generation, int sampleRate) {
        this.sessionId = sessionId;
        this.generation = generation;
        this.sampleRate = sampleRate;
    }
}
