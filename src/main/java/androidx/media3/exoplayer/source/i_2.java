/*
 * Groups small callbacks behind three interfaces in one class, with the kind given at construction
 * choosing the branch in accept and apply.
 */
package androidx.media3.exoplayer.source;

import android.os.Bundle;

import androidx.media3.common.TrackGroup;
import androidx.media3.common.util.Consumer;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.extractor.Extractor;

import functional.Mapper;

public final class i_2 implements Mapper, Consumer, ProgressiveMediaExtractor.Factory {
    public final int a;

    public i_2(int kind) {
        this.a = kind;
    }

    @Override // androidx.media3.common.util.Consumer
    public void accept(Object obj) {
        // In accept only kind 1 reaches SampleQueue; every other kind goes to SpannedData.
        switch (a) {
            case 1:
                SampleQueue.a((SampleQueue.SharedSampleMetadata) obj);
                return;
            default:
                SpannedData.a(obj);
                return;
        }
    }

    @Override // functional.Mapper
    public Object apply(Object obj) {
        switch (a) {
            case 0: return MergingMediaPeriod.a((MediaPeriod) obj);
            case 3: return BundledExtractorsAdapter.a((Extractor) obj);
            case 5: return TrackGroupArray.a((TrackGroup) obj);
            // Kind 6 turns a TrackGroup into a Bundle, and the default turns a Bundle back into a
            // TrackGroup. A kind that does not match the object passed fails the cast.
            case 6: return ((TrackGroup) obj).toBundle();
            default: return TrackGroup.fromBundle((Bundle) obj);
        }
    }

    @Override // ProgressiveMediaExtractor.Factory
    public ProgressiveMediaExtractor createProgressiveMediaExtractor(PlayerId playerId) {
        // The extractor factory ignores kind.
        return MediaParserExtractorAdapter.a(playerId);
    }
}
