// Stand-in for AndroidX Media3 (media3-transformer), which this build cannot fetch. Only the
// members the app calls are here, under their Media3 names and signatures.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

import java.util.Collections;

/** A media item together with the effects to apply to it. */
public final class EditedMediaItem {
    public final MediaItem mediaItem;
    public final Effects effects;

    private EditedMediaItem(MediaItem mediaItem, Effects effects) {
        this.mediaItem = mediaItem;
        this.effects = effects;
    }

    public static final class Builder {
        private final MediaItem mediaItem;
        // No effects until setEffects is called.
        private Effects effects = new Effects(Collections.emptyList(), Collections.emptyList());

        public Builder(MediaItem mediaItem) {
            this.mediaItem = mediaItem;
        }

        public Builder setEffects(Effects effects) {
            this.effects = effects;
            return this;
        }

        public EditedMediaItem build() {
            return new EditedMediaItem(mediaItem, effects);
        }
    }
}
