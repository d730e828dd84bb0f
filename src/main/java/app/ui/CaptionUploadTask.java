/*
 * Uploads one prepared video on a worker thread and folds the server reply into app state. It asks
 * AppState.prepareVideoForUpload for the file and mime to send, then checks the cancel token and
 * the chat generation. It sends the file through DaniApiClient.uploadVideo and checks both again.
 * On success it caches the thumbnail and video, applies the reply and may poll the conversation.
 * Abandoned runs post UiStateReducer code 9 before the network call and 10 after it, and apply
 * nothing.
 */
package app.ui;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

import runtime.BitmapHolder;
import runtime.LongRef;
import runtime.Checks;
import runtime.IntRef;
import text.TextUtils;

/**
 * Runs one video upload for a single request. Every exit path removes this task's entry from
 * activeUploads and deletes both the temp file and any compressed copy.
 */
public final class CaptionUploadTask implements Runnable {
    public final Context context;
    public final String requestId;
    public final PreparedVideo prepared;
    public final DaniConnectionCanceller cancelToken;
    /**
     * Compared with AppState.chatGeneration after preparation, after the upload and before a poll
     * result is applied; any mismatch drops the upload's results.
     */
    public final int generation;
    public final String captionText;
    public final QuotedReply listener;
    /**
     * Passed to uploadVideo and to applyUploadResponse, whose returned id decides whether a poll
     * follows.
     */
    public final String targetCid;

    public CaptionUploadTask(Context context, String requestId, PreparedVideo prepared, DaniConnectionCanceller cancelToken, int generation, String captionText, QuotedReply listener, String targetCid) {
        this.context = context;
        this.requestId = requestId;
        this.prepared = prepared;
        this.cancelToken = cancelToken;
        this.generation = generation;
        this.captionText = captionText;
        this.listener = listener;
        this.targetCid = targetCid;
    }

    @Override
    public final void run() {
        Context ctx = this.context;
        String reqId = this.requestId;
        PreparedVideo vid = this.prepared;
        DaniConnectionCanceller token = this.cancelToken;
        int gen = this.generation;
        String caption = this.captionText;
        QuotedReply cb = this.listener;
        String targetCid = this.targetCid;
        // Starts at -1 through a second assignment; this ref and compressionApplied are only
        // handed to the StateReducer, and run() never reads them back.
        IntRef lastVideoStage = new IntRef(0);
        lastVideoStage.value = -1;
        LongRef compressionApplied = new LongRef();
        // Shared by the StateReducer given to uploadVideo and by every cleanup block; cleanup
        // checks it for null, which covers a failure before it is filled.
        BitmapHolder compressedFile = new BitmapHolder(0);
        try {
            // Returns the file and mime to send, an optional compressed temp copy, and the
            // size-limit fields read below.
            PreparedVideoUploadResult videoResult = AppState.prepareVideoForUpload(ctx, reqId, vid.tempFile, vid.mime, token);
            File fileToUpload = videoResult.file;
            String mimeToUpload = videoResult.mime;
            File compressedTemp = videoResult.compressedTemp;
            compressedFile.value = compressedTemp;
            // Checked after preparation and before any network traffic, so a cancel seen here
            // never reaches the upload.
            if (token.cancelled.get()) {
                ChatStateStore.updateState(new UiStateReducer(reqId, 9));
                AppState.activeUploads.remove(reqId, token);
                try {
                    File temp = vid.tempFile;
                    if (temp.exists()) {
                        temp.delete();
                    }
                } catch (Throwable ignored) { }
                try {
                    File compressed = (File) compressedFile.value;
                    if (compressed != null && compressed.exists()) {
                        compressed.delete();
                    }
                } catch (Throwable ignored) { }
            } else if (AppState.chatGeneration.get() != gen) {
                ChatStateStore.updateState(new UiStateReducer(reqId, 9));
                AppState.activeUploads.remove(reqId, token);
                try {
                    File temp = vid.tempFile;
                    if (temp.exists()) {
                        temp.delete();
                    }
                } catch (Throwable ignored) { }
                try {
                    File compressed = (File) compressedFile.value;
                    if (compressed != null && compressed.exists()) {
                        compressed.delete();
                    }
                } catch (Throwable ignored) { }
            } else {
                long limitExceededBytes = videoResult.limitExceededBytes;
                // This path returns from inside the try, which skips the onUploadFinished call at
                // the bottom. It therefore ends the session and notifies listeners itself.
                if (limitExceededBytes > 0) {
                    // limitExceededBytes goes in the slot where the server-side tier path passes
                    // the file size, with tierLimitBytes as the limit.
                    AppState.markUploadTooLarge(ctx, reqId, limitExceededBytes, videoResult.tierLimitBytes, false);
                    AppState.activeUploads.remove(reqId, token);
                    try {
                        File temp = vid.tempFile;
                        if (temp.exists()) {
                            temp.delete();
                        }
                    } catch (Throwable ignored) { }
                    try {
                        File compressed = (File) compressedFile.value;
                        if (compressed != null && compressed.exists()) {
                            compressed.delete();
                        }
                    } catch (Throwable ignored) { }
                    AppState.INSTANCE.onUploadFinished(ctx);
                    AppState.notifyStateChanged();
                    return;
                }
                DaniApiClient dani = DaniApiClient.INSTANCE;

                byte[] thumbJpegBytes = vid.thumbJpegBytes;
                ChatStore connection = ChatStore.INSTANCE;
                // Blocking call that returns the reply JSON or null; a null reply ends in the
                // failure branch. The StateReducer built with variant 1 gets the same
                // compressedFile, lastVideoStage and compressionApplied refs as this method.
                JSONObject uploadResult = dani.uploadVideo(ctx, fileToUpload, mimeToUpload, thumbJpegBytes, caption, null, ChatStore.isPlayOnPc(ctx), cb, targetCid, token, new StateReducer(compressedFile, lastVideoStage, compressionApplied, reqId, 1));
                // The cancel and generation checks repeat because either can change during the
                // network call; these exits post code 10 instead of 9.
                if (token.cancelled.get()) {
                    ChatStateStore.updateState(new UiStateReducer(reqId, 10));
                    AppState.activeUploads.remove(reqId, token);
                    try {
                        File temp = vid.tempFile;
                        if (temp.exists()) {
                            temp.delete();
                        }
                    } catch (Throwable ignored) { }
                    try {
                        File compressed = (File) compressedFile.value;
                        if (compressed != null && compressed.exists()) {
                            compressed.delete();
                        }
                    } catch (Throwable ignored) { }
                } else if (AppState.chatGeneration.get() != gen) {
                    ChatStateStore.updateState(new UiStateReducer(reqId, 10));
                    AppState.activeUploads.remove(reqId, token);
                    try {
                        File temp = vid.tempFile;
                        if (temp.exists()) {
                            temp.delete();
                        }
                    } catch (Throwable ignored) { }
                    try {
                        File compressed = (File) compressedFile.value;
                        if (compressed != null && compressed.exists()) {
                            compressed.delete();
                        }
                    } catch (Throwable ignored) { }
                } else if (uploadResult != null && (uploadResult.optBoolean("ok", true) && !uploadResult.optBoolean("auth_error", false))) {
                    String imageId = TextUtils.trim(uploadResult.optString("image_id", "")).toString();
                    // The thumbnail is cached only when a non-blank image id and thumbnail bytes
                    // both exist.
                    if (imageId.length() > 0 && vid.thumbJpegBytes != null) {
                        ChatMediaCache.storeImage(ctx, imageId, vid.thumbJpegBytes, vid.previewBitmap);
                    }
                    String videoId = TextUtils.trim(uploadResult.optString("video_id", "")).toString();
                    if (videoId.length() > 0) {
                        // Hands over the file actually uploaded, which may be the compressed copy;
                        // the exists() checks in cleanup skip any file no longer on disk.
                        ChatMediaCache.moveVideoIntoCache(ctx, videoId, fileToUpload);
                    }
                    String resolvedCid = AppState.applyUploadResponse(ctx, reqId, targetCid, true, caption, uploadResult, cb);
                    // If the reply already carries "messages" or "recent_tts_ids", the fourth
                    // applyResponse flag is false; otherwise it is true and the reply may be
                    // applied again after the poll.
                    boolean hadMessages = uploadResult.has("messages") || uploadResult.has("recent_tts_ids");
                    AppState.applyResponse(ctx, uploadResult, false, !hadMessages, false, 20);
                    AppState.refreshState();
                    AppState.notifyStateChanged();
                    // Polls only when no conversation is active or the active one equals the
                    // resolved id.
                    if (AppState.activeCid.length() == 0 || Checks.areEqual(AppState.activeCid, resolvedCid)) {
                        JSONObject uploadPolled = dani.pollState(ctx, 0, 0, resolvedCid, null);
                        // Poll results apply only if the generation is unchanged; when the poll
                        // returns null and the upload reply had no messages, that reply is applied
                        // a second time with all flags false.
                        if (uploadPolled != null && AppState.chatGeneration.get() == gen) {
                            AppState.applyResponse(ctx, uploadPolled, false, false, false, 28);
                        } else if (!hadMessages && AppState.chatGeneration.get() == gen) {
                            AppState.applyResponse(ctx, uploadResult, false, false, false, 20);
                        }
                    }
                    AppState.activeUploads.remove(reqId, token);
                    try {
                        File temp = vid.tempFile;
                        if (temp.exists()) {
                            temp.delete();
                        }
                    } catch (Throwable ignored) { }
                    try {
                        File compressed = (File) compressedFile.value;
                        if (compressed != null && compressed.exists()) {
                            compressed.delete();
                        }
                    } catch (Throwable ignored) { }
                } else {
                    // A tier-limit reply marks the upload as too large; anything else marks it
                    // failed with a tap-to-remove text.
                    boolean isTierLimit = AppState.isTierLimitResponse(uploadResult);
                    if (isTierLimit) {
                        long j = 0;
                        long limitMb = uploadResult != null ? uploadResult.optLong("limit_mb", -1L) : -1L;
                        long limitBytes = uploadResult != null ? uploadResult.optLong("limit_bytes", -1L) : -1L;
                        // Takes limit_bytes if positive, else limit_mb times 1048576 if positive,
                        // else the local ChatStore limit; limit_mb 50 with no limit_bytes gives
                        // 52428800.
                        limitBytes = limitBytes > j ? limitBytes : limitMb > j ? limitMb * 1048576 : ChatStore.getVideoSizeLimit(ctx);
                        // Falls back to the uploaded file's local length when the reply is null or
                        // has no file_bytes.
                        long fileBytes = uploadResult != null ? uploadResult.optLong("file_bytes", fileToUpload.length()) : fileToUpload.length();
                        AppState.markUploadTooLarge(ctx, reqId, fileBytes, limitBytes, false);
                    } else {
                        String failText = "Upload failed — Tap to remove";
                        Context appContext = Localizer.appContext;
                        // Without an app context the English default stays; otherwise Localizer
                        // chooses between the two strings given.
                        if (appContext != null) {
                            failText = Localizer.localize(appContext, "Gửi thất bại — Chạm để xóa", "Upload failed — Tap to remove");
                        }
                        AppState.markUploadFailed(reqId, failText);
                    }
                    AppState.activeUploads.remove(reqId, token);
                    try {
                        File temp = vid.tempFile;
                        if (temp.exists()) {
                            temp.delete();
                        }
                    } catch (Throwable ignored) { }
                    try {
                        File compressed = (File) compressedFile.value;
                        if (compressed != null && compressed.exists()) {
                            compressed.delete();
                        }
                    } catch (Throwable ignored) { }
                }
            }
        } catch (Throwable failure) {
            // Clean up, end the session, then let the failure propagate
            AppState.activeUploads.remove(reqId, token);
            try {
                File temp = vid.tempFile;
                if (temp.exists()) {
                    temp.delete();
                }
            } catch (Throwable ignored) { }
            try {
                File compressed = (File) compressedFile.value;
                if (compressed != null && compressed.exists()) {
                    compressed.delete();
                }
            } catch (Throwable ignored) { }
            AppState.INSTANCE.onUploadFinished(ctx);
            AppState.notifyStateChanged();
            throw rethrow(failure);
        }
        // Reached by each branch that neither returns early nor throws; those two paths make the
        // same two calls themselves.
        AppState.INSTANCE.onUploadFinished(ctx);
        AppState.notifyStateChanged();
    }

    // Rethrows any throwable unwrapped, since run() cannot declare checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so no ClassCastException occurs and the original throwable,
        // checked or not, propagates as is.
        throw (T) thrown;
    }
}
