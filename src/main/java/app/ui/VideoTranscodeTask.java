/*
 * Starts one video transcode on a worker thread and hands progress tracking to the main thread.
 * The task aborts at once if the job or the shared flag is already cancelled. Otherwise it builds
 * the encoder settings, an optional frame drop effect, a height resize, decoders and an H.264
 * Transformer, then starts it toward outputFile. The cancelled flag, finished flag, latch and
 * transformer holder are shared with TranscodeListener and TranscodeProgressPoller, which carry on
 * after run returns; run itself counts down the latch only on early cancel or startup failure.
 */
package app.ui;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Clock;
import androidx.media3.effect.FrameDropEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.DefaultDecoderFactory;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExoPlayerAssetLoader;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;
import collections.EmptyList;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import runtime.BitmapHolder;
import runtime.Checks;
import runtime.IntRef;

// Transcodes the input video with Media3 Transformer and polls its progress on the main handler.
// Cancellation or a failure marks the task as cancelled and releases the latch.
public final class VideoTranscodeTask implements Runnable {
    public final DaniConnectionCanceller job;
    public final AtomicBoolean cancelled;
    /**
     * Waiters block on this latch; run counts it down only on early cancel or startup failure, and
     * the listener receives it for the other outcomes.
     */
    public final CountDownLatch doneSignal;
    /**
     * Its value is read as the requested video bitrate when run starts.
     */
    public final IntRef encoderConfig;
    public final Context context;
    public final float maxFrameRate;
    public final int requestedWidth;
    public final int requestedHeight;
    public final int sourceWidth;
    public final int sourceHeight;
    public final File inputFile;
    /**
     * Receives the Transformer so that the progress poller sharing this holder can reach it.
     */
    public final BitmapHolder transformerRef;
    public final File outputFile;
    public final UiStateReducer finishCallback;
    /**
     * Set to false when startup fails; it is also passed to TranscodeListener.
     */
    public final AtomicBoolean finished;
    public VideoTranscodeTask(DaniConnectionCanceller job, AtomicBoolean cancelled, CountDownLatch doneSignal, IntRef encoderConfig, Context context, float maxFrameRate, int requestedWidth, int requestedHeight, int sourceWidth, int sourceHeight, File inputFile, BitmapHolder transformerRef, File outputFile, UiStateReducer finishCallback, AtomicBoolean finished) {
        this.job = job;
        this.cancelled = cancelled;
        this.doneSignal = doneSignal;
        this.encoderConfig = encoderConfig;
        this.context = context;
        this.maxFrameRate = maxFrameRate;
        this.requestedWidth = requestedWidth;
        this.requestedHeight = requestedHeight;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.inputFile = inputFile;
        this.transformerRef = transformerRef;
        this.outputFile = outputFile;
        this.finishCallback = finishCallback;
        this.finished = finished;
    }

    @Override
    public void run() {
        File input = inputFile;
        Checks.checkNotNullParameter("$inputFile", input);
        DaniConnectionCanceller canceller = job;
        // Either cancel source aborts before any work, and the shared flag is then set so that
        // waiters on the latch see a cancel.
        if ((canceller != null && canceller.cancelled != null && canceller.cancelled.get()) || cancelled.get()) {
            cancelled.set(true);
            doneSignal.countDown();
            return;
        }
        try {
            // Bitrate comes from encoderConfig.value; with fallback enabled the factory may pick other
            // settings when the device encoder cannot meet this request.
            VideoEncoderSettings target = new VideoEncoderSettings.Builder().setBitrate(encoderConfig.value).build();
            Checks.checkNotNullExpressionValue("build(...)", target);
            DefaultEncoderFactory encoderFactory = new DefaultEncoderFactory.Builder(context).setRequestedVideoEncoderSettings(target).setEnableFallback(true).build();
            Checks.checkNotNullExpressionValue("build(...)", encoderFactory);
            ArrayList<Effect> effects = new ArrayList<>(2);
            // Sources above 36 fps get a frame drop effect targeting 30 fps, so 60 fps input drops
            // toward 30 while 30 fps input is left alone.
            if (maxFrameRate > 36.0f) {
                effects.add(FrameDropEffect.createDefaultFrameDropEffect(30.0f));
            }
            // localConnector holds the requested width, and outputHeight starts as the requested
            // height.
            int localConnector = requestedWidth;
            int outputHeight = requestedHeight;
            // Resize unless the current size already fits; portrait sources get an even height that keeps their ratio.
            if (localConnector <= 0 || localConnector > outputHeight) {
                if (sourceWidth > 0 && sourceHeight > 0 && sourceWidth < sourceHeight) {
                    // Scales the height by the source ratio, adds 1 and clears the low bit to make
                    // it even. For example, a 1080x1920 source with height 720 gives 1920*720/1080
                    // = 1280, then 1281, then 1280.
                    int scaledHeight = ((int) ((double) sourceHeight * outputHeight / sourceWidth) + 1) & ~1;
                    if (scaledHeight >= outputHeight) {
                        outputHeight = scaledHeight;
                    }
                }

                // Presentation.createForHeight keeps the aspect ratio; landscape sources and
                // unknown source sizes use the requested height as is.
                effects.add(Presentation.createForHeight(outputHeight));
            }

            // The first Effects argument is an empty list, so only video effects are applied and
            // audio passes without effects.
            EditedMediaItem importOutput = new EditedMediaItem.Builder(
                MediaItem.fromUri(Uri.fromFile(input)))
                .setEffects(new Effects(EmptyList.INSTANCE, effects))
                .build();
            Checks.checkNotNullExpressionValue("build(...)", importOutput);
            // The listener receives the same cancelled flag, finished flag and latch, so outcomes
            // after start are signalled from there.
            TranscodeListener importErr = new TranscodeListener(cancelled, finished, doneSignal);
            DefaultDecoderFactory decoderFactory = new DefaultDecoderFactory.Builder(context).setEnableDecoderFallback(true).build();
            Checks.checkNotNullExpressionValue("build(...)", decoderFactory);
            ExoPlayerAssetLoader.Factory assetLoaderFactory = new ExoPlayerAssetLoader.Factory(context, decoderFactory, Clock.DEFAULT);
            // Output video is H.264, and both the encoder and the decoder factories allow
            // fallback.
            Transformer transformer = new Transformer.Builder(context)
                .setAssetLoaderFactory(assetLoaderFactory)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setEncoderFactory(encoderFactory)
                .addListener(importErr)
                .build();
            Checks.checkNotNullExpressionValue("build(...)", transformer);
            // Stored before start, so the poller created below can read the running instance.
            transformerRef.value = transformer;
            // Transformer.start returns without waiting; progress is then read by
            // TranscodeProgressPoller, first posted to the main handler after 140 ms.
            transformer.start(importOutput, outputFile.getAbsolutePath());
            UiStateReducer outputPreview = finishCallback;
            ProgressHolder previewFrames = new ProgressHolder();
            TranscodeProgressPoller publishLocalPreview = new TranscodeProgressPoller(cancelled, job, transformerRef, previewFrames, outputPreview);
            UiHandlers.mainHandler.postDelayed(publishLocalPreview, 140L);
        } catch (Throwable error) {
            // compareAndSet lets only the first cancel or failure count down the latch and clear
            // finished; a failure after an earlier cancel leaves both alone.
            if (cancelled.compareAndSet(false, true)) {
                finished.set(false);
                doneSignal.countDown();
            }
        }
    }
}
