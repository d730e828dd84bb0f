// Stand-in for AndroidX Media3 (media3-exoplayer), which this build cannot fetch. Only the members the
// project's androidx.media3 files call are here; no app path reaches them.
package androidx.media3.exoplayer.audio;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;

/** Hears audio renderer events. */
public interface AudioRendererEventListener {
    default void onAudioInputFormatChanged(Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
    }

    /** Delivers events to one listener, which may be null. */
    final class EventDispatcher {
        public final AudioRendererEventListener listener;

        public EventDispatcher(AudioRendererEventListener listener) {
            this.listener = listener;
        }

        public static void dispatchInputFormatChanged(EventDispatcher dispatcher, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
            if (dispatcher.listener != null) {
                dispatcher.listener.onAudioInputFormatChanged(format, decoderReuseEvaluation);
            }
        }
    }
}
