// Stand-in for the PC server's assistant (the real PC runs a language model, speech recognition,
// speech synthesis and a "Hey Dani" wake-word detector; none of them can be had here). Every answer
// below is computed from its input by a plain rule: replies quote the message and count its words,
// a "transcript" describes the speech found in the audio, speech and the wake word are decided by
// loudness and length, and synthesized speech is 16 kHz mono 16-bit audio whose length follows the
// text.
package pcserver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class Assistant {
    static final int SAMPLE_RATE = 16000;
    /** One analysis window: 100 ms, the chunk size the app streams (DaniVoiceService.CHUNK_SAMPLES). */
    static final int WINDOW_SAMPLES = 1600;
    /** A window is speech when its RMS level reaches this (about -30 dBFS). */
    static final double SPEECH_RMS = 1000.0;
    /** Wake word: a burst of 3..15 speech windows (0.3-1.5 s) followed by 5 quiet windows. */
    static final int WAKE_MIN = 3, WAKE_MAX = 15, WAKE_QUIET = 5;
    /** An utterance ends after 8 quiet windows (0.8 s); shorter than 3 speech windows is noise. */
    static final int END_QUIET = 8, MIN_SPEECH = 3;
    /** Server phrase for "did not hear any speech" (UploadTask.java recognises it). */
    static final String NO_SPEECH = "Chưa nghe rõ giọng nói.";
    private static final int MS_PER_CHAR = 70;
    private static final int MAX_SPEECH_MS = 60000;

    private Assistant() {}

    static int countWords(String text) {
        String t = text == null ? "" : text.trim();
        return t.isEmpty() ? 0 : t.split("\\s+").length;
    }

    /** The reply: quotes the message (and names any attachment) and counts the words. */
    static String reply(String text, String attachment, String lang, boolean ide) {
        String t = text == null ? "" : text.trim();
        int words = countWords(t);
        boolean vi = "vi".equals(lang);
        String who = ide ? "Antigravity" : "Dani";
        StringBuilder sb = new StringBuilder(who);
        if (vi) {
            sb.append(" đã nhận");
            if (attachment != null && !attachment.isEmpty()) sb.append(' ').append(attachment);
            if (!t.isEmpty()) sb.append(": “").append(t).append("” — ").append(words).append(" từ");
        } else {
            sb.append(" received");
            if (attachment != null && !attachment.isEmpty()) sb.append(' ').append(attachment);
            if (!t.isEmpty()) {
                sb.append(": “").append(t).append("” — ").append(words).append(words == 1 ? " word" : " words");
            }
        }
        return sb.append('.').toString();
    }

    /** Time spent "thinking" before the reply appears: grows with the message, at most 2.5 s. */
    static long thinkMillis(String text) {
        return Math.min(2500L, 300L + 20L * countWords(text));
    }

    static String sizeLabel(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }

    // ---- audio analysis -------------------------------------------------------------------

    /** PCM samples of a voice upload: a WAV file (its data chunk) or raw 16-bit LE PCM. */
    static short[] samples(byte[] audio) {
        int off = 0, len = audio.length;
        if (len >= 12 && audio[0] == 'R' && audio[1] == 'I' && audio[2] == 'F' && audio[3] == 'F') {
            int p = 12;
            while (p + 8 <= len) {
                int size = ByteBuffer.wrap(audio, p + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (audio[p] == 'd' && audio[p + 1] == 'a' && audio[p + 2] == 't' && audio[p + 3] == 'a') {
                    off = p + 8;
                    len = Math.min(len - off, Math.max(size, 0));
                    break;
                }
                p += 8 + Math.max(size, 0) + (size & 1);
            }
            if (off == 0) len = 0;
        }
        short[] out = new short[len / 2];
        ByteBuffer.wrap(audio, off, out.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        return out;
    }

    static double rms(short[] s, int from, int count) {
        if (count <= 0) return 0;
        double sum = 0;
        for (int i = from; i < from + count; i++) sum += (double) s[i] * s[i];
        return Math.sqrt(sum / count);
    }

    /** Speech found in a whole recording, window by window. */
    static final class Speech {
        int windows, speechWindows, bursts, firstPhrase;

        boolean heard() {
            return speechWindows >= MIN_SPEECH;
        }

        /** The wake word by the plain rule: the first phrase (up to a 0.5 s pause) lasts 0.3-1.5 s. */
        boolean wakeWord() {
            return firstPhrase >= WAKE_MIN && firstPhrase <= WAKE_MAX;
        }

        /** Stand-in transcript: what was heard, described from the audio itself. */
        String transcript(String lang) {
            double seconds = speechWindows * WINDOW_SAMPLES / (double) SAMPLE_RATE;
            if ("vi".equals(lang)) {
                return String.format(Locale.ROOT, "giọng nói %d đoạn trong %.1f giây", bursts, seconds);
            }
            return String.format(Locale.ROOT, "voice with %d %s in %.1f seconds", bursts,
                    bursts == 1 ? "burst" : "bursts", seconds);
        }
    }

    /** Bursts are runs of speech windows split by at least 2 quiet windows (200 ms). */
    static Speech analyze(short[] s) {
        Speech sp = new Speech();
        boolean inBurst = false, phraseDone = false;
        int quiet = 0, phrase = 0, phraseQuiet = 0;
        for (int off = 0; off + WINDOW_SAMPLES <= s.length; off += WINDOW_SAMPLES) {
            sp.windows++;
            boolean loud = rms(s, off, WINDOW_SAMPLES) >= SPEECH_RMS;
            if (loud) {
                if (!inBurst) sp.bursts++;
                inBurst = true;
                quiet = 0;
                sp.speechWindows++;
            } else if (inBurst && ++quiet >= 2) {
                inBurst = false;
            }
            if (!phraseDone) {
                if (loud) {
                    phrase++;
                    phraseQuiet = 0;
                } else if (phrase > 0 && ++phraseQuiet >= WAKE_QUIET) {
                    phraseDone = true;
                }
            }
        }
        // The end of the recording also ends the first phrase.
        sp.firstPhrase = phrase;
        return sp;
    }

    // ---- speech synthesis -----------------------------------------------------------------

    /** 16-bit LE mono PCM at 16 kHz: one 70 ms tone per letter or digit (pitch from the character), silence otherwise. */
    public static byte[] speechPcm(String text) {
        String t = text == null ? "" : text;
        int perChar = SAMPLE_RATE * MS_PER_CHAR / 1000;
        int chars = Math.min(t.length(), MAX_SPEECH_MS / MS_PER_CHAR);
        ByteBuffer buf = ByteBuffer.allocate(Math.max(chars, 1) * perChar * 2).order(ByteOrder.LITTLE_ENDIAN);
        int fade = SAMPLE_RATE / 200;
        for (int c = 0; c < Math.max(chars, 1); c++) {
            char ch = c < chars ? t.charAt(c) : ' ';
            boolean voiced = Character.isLetterOrDigit(ch);
            double freq = 180.0 + (Character.toLowerCase(ch) % 32) * 22.0;
            for (int i = 0; i < perChar; i++) {
                double v = 0;
                if (voiced) {
                    double env = Math.min(1.0, Math.min(i, perChar - 1 - i) / (double) fade);
                    v = 0.3 * env * Math.sin(2 * Math.PI * freq * i / SAMPLE_RATE);
                }
                buf.putShort((short) Math.round(v * 32767));
            }
        }
        return buf.array();
    }

    /** The same audio as a WAV file (44-byte header). */
    static byte[] speechWav(String text) {
        byte[] pcm = speechPcm(text);
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + pcm.length);
        out.write(h.array(), 0, 44);
        out.write(pcm, 0, pcm.length);
        return out.toByteArray();
    }
}
