/*
 * Periodically reads a Transformer's export progress and reports it as a step from 1 to 5. After
 * each run it reposts itself on VideoTranscoder.mainHandler with a 140 ms delay until cancelled.
 * It stops without reposting when its own flag or the previous canceller's flag is set, or when
 * the holder has no transformer.
 */
package app.ui;

import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import java.util.concurrent.atomic.AtomicBoolean;

import math.MathUtils;
import runtime.BitmapHolder;

public final class TranscodeProgressPoller implements Runnable {
    public final AtomicBoolean cancelled;
    public final DaniConnectionCanceller previous;
    public final BitmapHolder transformerHolder;
    public final ProgressHolder progressHolder;
    public final UiStateReducer onProgress;

    public TranscodeProgressPoller(AtomicBoolean atomicBoolean, DaniConnectionCanceller daniConnectionCanceller, BitmapHolder bitmapHolder, ProgressHolder progressHolder, UiStateReducer function1) {
        
        this.cancelled = atomicBoolean;
        this.previous = daniConnectionCanceller;
        this.transformerHolder = bitmapHolder;
        this.progressHolder = progressHolder;
        this.onProgress = function1;
    }

    @Override
    public final void run() {
        ProgressHolder progressHolder = this.progressHolder;
        AtomicBoolean cancelled = this.cancelled;
        if(!cancelled.get()) {
            DaniConnectionCanceller previous = this.previous;
            if(previous != null) {
                AtomicBoolean previousCancelled = previous.cancelled;
                if(previousCancelled != null && previousCancelled.get()) {
                    // Returning here ends the chain, because only the end of run reposts.
                    return;
                }
            }
            Transformer transformer = (Transformer) this.transformerHolder.value;
            if(transformer == null) {
                // A null transformer ends the loop rather than waiting for one to appear.
                return;
            }
            try {
                // State 2 means a progress value is available
                if(transformer.getProgress(progressHolder) == 2) {
                    // Maps percent to steps: 0 and 24 give 1, 25 gives 2, 99 gives 4 and 100 gives
                    // 5. The clamp holds the result in 1 to 5.
                    int step = MathUtils.clamp(progressHolder.progress * 4 / 100 + 1, 1, 5);
                    this.onProgress.invoke(step);
                }
            } catch (Throwable ignored) {
            }
            // Errors from getProgress or the callback are swallowed above so polling continues;
            // this recheck stops the repost if a cancel came during the run.
            if(!cancelled.get()) {
                VideoTranscoder.mainHandler.postDelayed(this, 140L);
            }
        }
    }

}
