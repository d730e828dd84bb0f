/*
 * Sends one voice clip, prepared video or image, file, or image batch as a Runnable; the branch is
 * chosen by whether source, file or batch is set, in that order. Each branch yields a JSONObject
 * from the API client, a locally built 413-style object when a size limit is exceeded, or null
 * when the send was cancelled or a newer chat generation began. The result is then checked again
 * against the cancel token and the generation before any state is touched. On success, media is
 * cached under the server ids, the response is applied to AppState, the sleep deadline is pushed,
 * and conversation state may be fetched for the resolved cid. The finally block removes the upload
 * entry, deletes temp files, clears the send flags and finishes the session on every path.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import collections.ListUtils;
import math.MathUtils;
import runtime.BitmapHolder;
import runtime.LongRef;
import runtime.Checks;
import runtime.IntRef;
import text.StringChecks;
import text.StringUtils;

/**
 * Background task that sends an audio recording, image batch, file, or video to the backend.
 *
 * <p>All outcome paths converge in {@code finally}, which clears temp files and finishes the
 * session.
 */
public final class UploadTask implements Runnable {

    /**
     * Prepared video or image upload; when non-null it takes priority over file and batch, and its
     * temp file is deleted in finally.
     */
    public final PreparedVideo source;
    /**
     * Holder whose value is the upload tag string; the video, file and batch branches require it
     * non-null, and it keys the activeUploads removal in finally.
     */
    public final BitmapHolder tag;
    public final Context context;
    /**
     * Holder whose value is cast to the connection canceller; its cancelled flag is polled before
     * and after the request, and it is passed to each upload call.
     */
    public final BitmapHolder callback;
    /**
     * Chat generation captured for this send; any mismatch with AppState.chatGeneration means a
     * newer chat started, so the result is dropped.
     */
    public final int generation;
    /**
     * Recorded audio, sent with the voice request and also with every media upload.
     */
    public final byte[] audioBytes;
    public final QuotedReply params;
    public final String targetCid;
    public final PreparedFile file;
    public final boolean batch;
    public final List items;
    public final String mode;
    /**
     * Parameters for the voice path and for handleTranscript, while params goes with the media
     * uploads.
     */
    public final QuotedReply extraParams;
    public final BitmapHolder bitmaps;
    /**
     * When false, a voice send that fails or returns nothing clears sleepUntilMs instead of
     * updating the idle or awake UI.
     */
    public final boolean notify;

    /**
     * Stores every argument as-is with no validation, so a null tag or callback value only
     * surfaces when a branch reads it.
     */
    public UploadTask(PreparedVideo source, BitmapHolder tag, Context context, BitmapHolder callback,
                      int generation, byte[] audioBytes, QuotedReply params, String targetCid,
                      PreparedFile file, boolean batch, List items, String mode,
                      QuotedReply extraParams, BitmapHolder bitmaps, boolean notify) {
        this.source = source;
        this.tag = tag;
        this.context = context;
        this.callback = callback;
        this.generation = generation;
        this.audioBytes = audioBytes;
        this.params = params;
        this.targetCid = targetCid;
        this.file = file;
        this.batch = batch;
        this.items = items;
        this.mode = mode;
        this.extraParams = extraParams;
        this.bitmaps = bitmaps;
        this.notify = notify;
    }

    @Override
    public final void run() {
        Context ctx = this.context;
        PreparedVideo preparedUpload = this.source;
        PreparedFile localFile = this.file;

        // The progress callbacks share these refs: intRef ends up at -1, and bitmapHolder also
        // receives the compressed temp file so finally can delete it.
        IntRef intRef = new IntRef(0);
        intRef.value = -1;
        LongRef boolRef = new LongRef();
        BitmapHolder bitmapHolder = new BitmapHolder(0);
        // Starts as the original temp file and is replaced by the prepared file once preparation
        // returns, so later size fallbacks and the cache move use the file that was actually sent.
        File updatedFileRef = preparedUpload != null ? preparedUpload.tempFile : null;
        // Captured before the try so finally can post this state callback whatever the outcome.
        StateCallback afterSend = StateCallback.syncListening;
        AppState controller = AppState.INSTANCE;

        try {
            JSONObject jsonObject;
            if (preparedUpload != null) {
                Object tagValue = this.tag.value;
                Checks.checkNotNull(tagValue);
                String uploadTag = (String) tagValue;
                // Preparation may replace the file and mime, may produce a compressed temp copy,
                // and reports when the result exceeds the tier limit.
                PreparedVideoUploadResult uploadPrep = AppState.prepareVideoForUpload(ctx, uploadTag, preparedUpload.tempFile,
                        preparedUpload.mime, (DaniConnectionCanceller) this.callback.value);
                updatedFileRef = uploadPrep.file;
                String finalMime = uploadPrep.mime;
                bitmapHolder.value = uploadPrep.compressedTemp;

                DaniConnectionCanceller cancelToken = (DaniConnectionCanceller) this.callback.value;
                AtomicBoolean cancelled = cancelToken != null ? cancelToken.getCancelled() : null;
                // Checked after the possibly slow preparation, so a cancel or new chat during it
                // skips the network call entirely.
                if ((cancelled != null && cancelled.get())
                        || AppState.chatGeneration.get() != this.generation) {
                    jsonObject = null;
                } else if (uploadPrep.limitExceededBytes > 0L) {
                    jsonObject = new JSONObject()
                            .put("ok", false)
                            .put("http_code", 413)
                            .put("error", "video_limit_exceeded")
                            .put("limit_bytes", uploadPrep.tierLimitBytes)
                            .put("file_bytes", uploadPrep.limitExceededBytes);
                } else {
                    jsonObject = DaniApiClient.INSTANCE.uploadImage(
                            ctx,
                            updatedFileRef,
                            finalMime,
                            preparedUpload.thumbJpegBytes,
                            "",
                            this.audioBytes,
                            ChatStore.isPlayOnPc(ctx),
                            this.params,
                            this.targetCid,
                            (DaniConnectionCanceller) this.callback.value,
                            new StateReducer(bitmapHolder, intRef, boolRef, uploadTag, 0));
                }
            } else if (localFile != null) {
                Object tagValue = this.tag.value;
                Checks.checkNotNull(tagValue);
                String uploadTag = (String) tagValue;
                long fileBytes = MathUtils.atLeast(
                        MathUtils.atLeast(localFile.getTempFile().length(), localFile.sizeBytes), 0L);
                long fileLimit = ChatStore.getFileSizeLimit(ctx);

                DaniConnectionCanceller cancelToken = (DaniConnectionCanceller) this.callback.value;
                AtomicBoolean cancelled = cancelToken != null ? cancelToken.getCancelled() : null;
                if ((cancelled != null && cancelled.get())
                        || AppState.chatGeneration.get() != this.generation) {
                    jsonObject = null;
                } else if (fileLimit <= 0L || fileBytes <= fileLimit) {
                    jsonObject = DaniApiClient.INSTANCE.uploadFile(
                            ctx, localFile.getTempFile(), localFile.fileName, localFile.mime, "", this.audioBytes,
                            ChatStore.isPlayOnPc(ctx),
                            this.params, this.targetCid,
                            (DaniConnectionCanceller) this.callback.value,
                            new ProgressUpdater(intRef, boolRef, uploadTag, 0));
                } else {
                    jsonObject = new JSONObject()
                            .put("ok", false)
                            .put("http_code", 413)
                            .put("error", "file_limit_exceeded")
                            .put("limit_bytes", fileLimit)
                            .put("file_bytes", fileBytes);
                }
            } else if (this.batch) {
                Object tagValue = this.tag.value;
                Checks.checkNotNull(tagValue);
                String uploadTag = (String) tagValue;
                jsonObject = DaniApiClient.uploadImageBatch(
                        ctx,
                        this.items,
                        "",
                        this.audioBytes,
                        ChatStore.isPlayOnPc(ctx),
                        this.params,
                        this.targetCid,
                        (DaniConnectionCanceller) this.callback.value,
                        new ProgressUpdater(intRef, boolRef, uploadTag, 1));
            } else {
                // Voice sends pass mode, extraParams and AppState.voiceRef in place of params, the
                // callback token and a progress callback.
                jsonObject = DaniApiClient.INSTANCE.sendVoice(ctx,
                        this.audioBytes,
                        this.mode,
                        ChatStore.isPlayOnPc(ctx),
                        this.extraParams,
                        this.targetCid,
                        AppState.voiceRef);
            }

            // Cancelled or superseded by a newer session: drop the pending upload entry.
            DaniConnectionCanceller cancelToken = (DaniConnectionCanceller) this.callback.value;
            AtomicBoolean cancelled = cancelToken != null ? cancelToken.getCancelled() : null;
            if ((cancelled != null && cancelled.get())
                    || AppState.chatGeneration.get() != this.generation) {
                // Only media sends carry a tag, so only they post a ChatStateReducer; returning
                // here still runs finally.
                if (this.tag.value != null) {
                    ChatStateStore.updateState(new ChatStateReducer(this.tag, 0));
                }
                return;
            }

            // A null that gets past the cancel check counts as a failed send: tagged uploads are
            // marked failed, and a voice send either clears sleepUntilMs when notify is false or
            // resets the idle text.
            if (jsonObject == null) {
                Object tagValue = this.tag.value;
                if (tagValue != null) {
                    AppState.markUploadFailed(
                            (String) tagValue,
                            Localizer.text("Gửi thất bại — Chạm để xóa",
                                    "Upload failed — Tap to remove"));
                    return;
                }
                if (!this.notify) {
                    AppState.sleepUntilMs = 0L;
                    return;
                }
                // Skips the idle reset while a different conversation is open; an empty activeCid
                // counts as a match.
                if (AppState.activeCid.length() != 0
                        && !Checks.areEqual(AppState.activeCid, this.targetCid)) {
                    return;
                }
                ChatStateStore.updateState(StateCallback.resetIdleText);
                return;
            }

            // Missing keys default to false, so a response lacking ok, or one carrying auth_error,
            // counts as a failure.
            boolean ignoredSleep = jsonObject.optBoolean("ignored_sleep", false);
            boolean success = jsonObject.optBoolean("ok", false)
                    && !jsonObject.optBoolean("auth_error", false);
            // Starts as the requested cid and is replaced by the cid returned from
            // applyUploadResponse or handleVoiceResult, which later decides whether conversation
            // state is fetched.
            String resolvedCid = this.targetCid;

            if (preparedUpload != null) {
                if (!success) {
                    if (AppState.isTierLimitResponse(jsonObject)) {
                        // The limit is taken from a positive limit_bytes first, then limit_mb
                        // times 1048576, then the local video limit; for example, limit_mb 50 with
                        // no limit_bytes gives 52428800 bytes.
                        long limitMb = jsonObject.optLong("limit_mb", -1L);
                        long limitBytes;
                        if (jsonObject.optLong("limit_bytes", -1L) > 0L) {
                            limitBytes = jsonObject.optLong("limit_bytes");
                        } else if (limitMb > 0L) {
                            limitBytes = limitMb * 1048576L;
                        } else {
                            limitBytes = ChatStore.getVideoSizeLimit(ctx);
                        }
                        // Falls back to the length of the file actually sent when the response has
                        // no file_bytes.
                        long fileBytes = jsonObject.optLong("file_bytes",
                                (updatedFileRef == null ? preparedUpload.getTempFile() : updatedFileRef).length());
                        Object tagValue = this.tag.value;
                        Checks.checkNotNull(tagValue);
                        AppState.markUploadTooLarge(ctx, (String) tagValue, fileBytes, limitBytes, false);
                    } else {
                        Object tagValue = this.tag.value;
                        Checks.checkNotNull(tagValue);
                        AppState.markUploadFailed(
                                (String) tagValue,
                                Localizer.text("Gửi thất bại — Chạm để xóa",
                                        "Upload failed — Tap to remove"));
                    }
                } else {
                    // The thumbnail JPEG is cached under image_id only when both the id and the
                    // bytes are present.
                    String imageId = StringUtils.trim(jsonObject.optString("image_id", "")).toString();
                    if (imageId.length() > 0) {
                        byte[] imageBytes = preparedUpload.thumbJpegBytes;
                        if (imageBytes != null) {
                            ChatMediaCache.storeImage(ctx, imageId, imageBytes, preparedUpload.previewBitmap);
                        }
                    }

                    String videoId = StringUtils.trim(jsonObject.optString("video_id", "")).toString();
                    if (videoId.length() > 0) {
                        ChatMediaCache.moveVideoIntoCache(ctx, videoId,
                                updatedFileRef == null ? preparedUpload.getTempFile() : updatedFileRef);
                    }

                    Object tagValue = this.tag.value;
                    Checks.checkNotNull(tagValue);
                    resolvedCid = AppState.applyUploadResponse(ctx, (String) tagValue, this.targetCid, true,
                            "", jsonObject, this.params);
                }
            } else if (localFile == null) {
                if (this.batch) {
                    if (success) {
                        // Trimmed ids are collected in first-seen order, skipping blanks and
                        // duplicates; for example, [" a", "a", "", "b"] gives [a, b].
                        ArrayList<String> imageIds = new ArrayList<>();
                        JSONArray idArray = jsonObject.optJSONArray("image_ids");
                        if (idArray != null) {
                            int count = idArray.length();
                            for (int i = 0; i < count; i++) {
                                String trimmed = StringUtils.trim(idArray.optString(i, "")).toString();
                                if (trimmed.length() > 0 && !imageIds.contains(trimmed)) {
                                    imageIds.add(trimmed);
                                }
                            }
                        }

                        String trimmedSingle = StringUtils.trim(jsonObject.optString("image_id", "")).toString();
                        // A single image_id is used only when the array produced no ids.
                        if (trimmedSingle.length() > 0 && imageIds.isEmpty()) {
                            imageIds.add(trimmedSingle);
                        }

                        // Ids are matched to the uploaded items by position.
                        int index = 0;
                        for (String imageId : imageIds) {
                            // An id whose item lookup yields null is not cached, but index still
                            // advances, so later ids stay aligned with their items.
                            byte[] bitmapBytes = (byte[]) ListUtils.getOrNull(this.items, index);
                            if (bitmapBytes != null) {
                                Bitmap bitmap = (Bitmap) ListUtils.getOrNull((List) this.bitmaps.value, index);
                                ChatMediaCache.storeImage(ctx, imageId, bitmapBytes, bitmap);
                            }
                            index++;
                        }

                        Object tagValue = this.tag.value;
                        Checks.checkNotNull(tagValue);
                        resolvedCid = AppState.applyUploadResponse(ctx, (String) tagValue, this.targetCid,
                                false, "", jsonObject, this.params);
                    } else {
                        Object tagValue = this.tag.value;
                        Checks.checkNotNull(tagValue);
                        AppState.markUploadFailed(
                                (String) tagValue,
                                Localizer.text("Gửi thất bại — Chạm để xóa",
                                        "Upload failed — Tap to remove"));
                    }
                } else if (!ignoredSleep && success) {
                    resolvedCid = AppState.handleVoiceResult(ctx, this.targetCid, jsonObject);
                }
            } else {
                // Recomputed after the send, so the temp file's length is read at this point.
                long fileBytes = MathUtils.atLeast(
                        MathUtils.atLeast(localFile.getTempFile().length(), localFile.sizeBytes), 0L);
                if (success) {
                    String fileId = StringUtils.trim(jsonObject.optString("file_id", "")).toString();
                    if (fileId.length() > 0) {
                        ChatMediaCache.moveFileIntoCache(ctx, fileId, localFile.fileName, localFile.getTempFile());
                    }
                    Object tagValue = this.tag.value;
                    Checks.checkNotNull(tagValue);
                    resolvedCid = AppState.applyUploadResponse(ctx, (String) tagValue, this.targetCid, false,
                            "", jsonObject, this.params, true, localFile.fileName, fileBytes, localFile.mime);
                } else if (AppState.isTierLimitResponse(jsonObject)) {
                    // Resolves the limit the same way as the video branch, except that it falls
                    // back to the local file limit.
                    long limitMb = jsonObject.optLong("limit_mb", -1L);
                    long limitBytes;
                    if (jsonObject.optLong("limit_bytes", -1L) > 0L) {
                        limitBytes = jsonObject.optLong("limit_bytes");
                    } else if (limitMb > 0L) {
                        limitBytes = limitMb * 1048576L;
                    } else {
                        limitBytes = ChatStore.getFileSizeLimit(ctx);
                    }
                    long reportedBytes = jsonObject.optLong("file_bytes", fileBytes);
                    Object tagValue = this.tag.value;
                    Checks.checkNotNull(tagValue);
                    AppState.markUploadTooLarge(ctx, (String) tagValue, reportedBytes, limitBytes, true);
                } else {
                    Object tagValue = this.tag.value;
                    Checks.checkNotNull(tagValue);
                    AppState.markUploadFailed(
                            (String) tagValue,
                            Localizer.text("Gửi thất bại — Chạm để xóa",
                                    "Upload failed — Tap to remove"));
                }
            }

            // Post-success handling is shared by every kind of send once the response is ok and
            // not flagged ignored_sleep.
            if (!ignoredSleep && success) {
                String transcript = StringUtils.trim(jsonObject.optString("transcript", "")).toString();
                // A transcript containing the fixed phrase checked here is not passed to
                // handleTranscript.
                if (transcript.length() > 0 && !StringChecks.containsText(transcript,
                        "Chưa nghe rõ giọng nói")) {
                    AppState.handleTranscript(this.extraParams);
                }
                // Any media upload extends the deadline even without a transcript; only a voice
                // send with an empty transcript leaves it unchanged.
                if (transcript.length() > 0 || this.batch || preparedUpload != null || localFile != null) {
                    // Push the sleep deadline at least 45 s past this activity.
                    long now = AppState.lastActivityAt = SystemClock.elapsedRealtime();
                    // For example, now 100000 and sleepUntilMs 120000 give 145000, while a later
                    // existing deadline such as 200000 is kept.
                    AppState.sleepUntilMs = Math.max(AppState.sleepUntilMs, now + 45000L);
                }

                // hasMessages sets the fourth argument of the first apply and decides whether the
                // response is applied again when no conversation state comes back.
                boolean hasMessages = jsonObject.has("messages") || jsonObject.has("recent_tts_ids");
                AppState.applyResponse(ctx, jsonObject, false, !hasMessages, false, 20);
                AppState.scheduleSleep();

                // Conversation state is fetched only when no conversation is active or the active
                // one matches resolvedCid.
                if (AppState.activeCid.length() == 0
                        || Checks.areEqual(AppState.activeCid, resolvedCid)) {
                    JSONObject conversationState = DaniApiClient.fetchConversationState(ctx, resolvedCid);
                    // Each later apply also requires an unchanged generation, since the fetch is
                    // another network round trip during which a new chat may start.
                    if (conversationState != null
                            && AppState.chatGeneration.get() == this.generation) {
                        AppState.applyResponse(ctx, conversationState, false, false, false, 28);
                    } else if (!hasMessages
                            && AppState.chatGeneration.get() == this.generation) {
                        AppState.applyResponse(ctx, jsonObject, false, false, false, 20);
                    }
                }
            } else if (preparedUpload == null && localFile == null && !this.batch) {
                if (!this.notify) {
                    AppState.sleepUntilMs = 0L;
                } else if (AppState.activeCid.length() == 0
                        || Checks.areEqual(AppState.activeCid, this.targetCid)) {
                    boolean sessionAwake = AppState.isAwake(controller);
                    ChatStateStore.updateState(new AwakeStateReducer(sessionAwake, 0));
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as JSONException propagate unchanged; finally still runs.
            throw rethrow(thrown);
        } finally {
            // The two-argument remove drops the entry only if the tag still maps to this task's
            // token, so a newer upload that reuses the tag keeps its entry.
            Object tagValue = this.tag.value;
            if (tagValue != null) {
                Object cancelToken = this.callback.value;
                if (cancelToken != null) {
                    AppState.activeUploads.remove(tagValue, cancelToken);
                }
            }

            // Deletes the original temp file and any compressed copy; each deletion is wrapped
            // separately so that one failing still lets the rest of the cleanup run.
            if (preparedUpload != null) {
                try {
                    if (preparedUpload.getTempFile().exists()) {
                        preparedUpload.getTempFile().delete();
                    }
                } catch (Throwable ignored) {
                    // best-effort cleanup
                }
                try {
                    File compressedTemp = (File) bitmapHolder.value;
                    if (compressedTemp != null && compressedTemp.exists()) {
                        compressedTemp.delete();
                    }
                } catch (Throwable ignored) {
                    // best-effort cleanup
                }
            }

            // Deletes the file upload's temp copy, using the same best-effort pattern.
            if (localFile != null) {
                try {
                    if (localFile.getTempFile().exists()) {
                        localFile.getTempFile().delete();
                    }
                } catch (Throwable ignored) {
                    // best-effort cleanup
                }
            }

            // These flags are cleared and afterSend is posted before finishSession on every path,
            // including the early returns and a rethrown exception.
            AppState.pendingSend = false;
            AppState.stopping = false;
            ChatStateStore.updateState(afterSend);
            controller.updateState(ctx);
            VoiceControl.checkTempSession();
            AppState.finishSession();
        }
    }

    // Rethrows any throwable unwrapped, since run() cannot declare checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at run time, so the original throwable is thrown
        // as-is; the RuntimeException return type lets callers write throw rethrow(...) so the
        // compiler sees that the path ends.
        throw (T) thrown;
    }
}
