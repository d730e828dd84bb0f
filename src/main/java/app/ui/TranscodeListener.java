/*
 * Receives the end of a media3 Transformer export and reports it to a waiting thread through
 * shared atomics and a latch. Whichever of onCompleted or onError arrives first records success or
 * failure and counts the latch down. Later callbacks change nothing, so the latch is released once
 * and the result is not overwritten.
 */
package app.ui;

import android.util.Log;

import androidx.media3.transformer.Composition;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import runtime.Checks;

public final class TranscodeListener implements Transformer.Listener {
    /**
     * Set by the first end callback; compareAndSet makes sure only one callback reports a result.
     */
    public final AtomicBoolean compositionStarted;
    public final AtomicBoolean succeeded;
    public final CountDownLatch finishedLatch;

    public TranscodeListener(AtomicBoolean atomicBoolean, AtomicBoolean atomicBoolean2, CountDownLatch countDownLatch) {
        
        this.compositionStarted = atomicBoolean;
        this.succeeded = atomicBoolean2;
        this.finishedLatch = countDownLatch;
    }

    @Override
    public final void onCompleted(Composition composition, ExportResult exportResult) {
        Checks.checkNotNullParameter("composition", composition);
        Checks.checkNotNullParameter("exportResult", exportResult);
        // The result is stored before countDown, so a thread returning from await reads the final
        // value.
        if(this.compositionStarted.compareAndSet(false, true)) {
            this.succeeded.set(true);
            this.finishedLatch.countDown();
        }
    }

    @Override
    public final void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
        Checks.checkNotNullParameter("composition", composition);
        Checks.checkNotNullParameter("exportResult", exportResult);
        Checks.checkNotNullParameter("exportException", exportException);
        // The error is logged even when a result was already reported.
        Log.w("DaniVideoCompressor", "Transcode fallback: " + exportException.getMessage());
        if(this.compositionStarted.compareAndSet(false, true)) {
            this.succeeded.set(false);
            this.finishedLatch.countDown();
        }
    }
}
