/*
 * Uploads one prepared attachment for a queued chat message and merges the server reply into
 * AppState. It first rejects a file over the stored size limit, then drops the job if its cancel
 * token fired or chatGeneration moved on, and sends the file through DaniApiClient.uploadFile with
 * a ProgressUpdater. After the send it checks again whether the job is stale. On success the file
 * moves into ChatMediaCache and the reply, plus an optional follow-up poll, is applied; on failure
 * the message is marked too large or failed. Each exit removes the upload from activeUploads,
 * deletes the temp file if it still exists, and calls onUploadFinished and notifyStateChanged.
 */
package app.ui;

import android.content.Context;

import org.json.JSONObject;

import runtime.LongRef;
import runtime.Checks;
import runtime.IntRef;

public final class AttachmentUploadTask implements Runnable {
    public final Context context;
    /**
     * Size of the file, compared against the limit and used as the fallback size in the tier-limit
     * branch.
     */
    public final long fileBytes;
    /**
     * Id of the queued message, used as the key in AppState.activeUploads and as the target of the
     * state updates.
     */
    public final String uploadId;
    public final DaniConnectionCanceller cancelToken;
    /**
     * Value of AppState.chatGeneration when the upload was queued. Any later mismatch marks the
     * job stale.
     */
    public final int generation;
    public final PreparedFile prepared;
    public final String captionText;
    public final QuotedReply options;
    public final String targetCid;

    public AttachmentUploadTask(Context context, long fileBytes, String uploadId,
                                DaniConnectionCanceller cancelToken, int generation,
                                PreparedFile prepared, String captionText,
                                QuotedReply options, String targetCid) {
        this.context = context;
        this.fileBytes = fileBytes;
        this.uploadId = uploadId;
        this.cancelToken = cancelToken;
        this.generation = generation;
        this.prepared = prepared;
        this.captionText = captionText;
        this.options = options;
        this.targetCid = targetCid;
    }

    @Override
    public void run() {
        Context appCtx = context;
        long sendBytes = fileBytes;
        String queuedId = uploadId;
        DaniConnectionCanceller token = cancelToken;
        int gen = generation;
        PreparedFile file = prepared;
        String text = captionText;
        QuotedReply opts = options;
        String cid = targetCid;

        // The session id ref starts at -1 and the LongRef at its default. This method never reads
        // either again; both are only handed to the ProgressUpdater.
        IntRef sessionIdRef = new IntRef(0);
        sessionIdRef.value = -1;
        LongRef streamSeenRef = new LongRef();
        try {
            long limit = ChatStore.getFileSizeLimit(appCtx);
            // A limit of 0 or less turns the check off. With a limit of 10485760 and 12000000
            // bytes to send, the message is marked too large without contacting the server.
            if (limit > 0L && sendBytes > limit) {
                AppState.markUploadTooLarge(appCtx, queuedId, sendBytes, limit, true);
                AppState.activeUploads.remove(queuedId, token);
                try { if (file.tempFile.exists()) file.tempFile.delete(); } catch (Throwable ignored) {}
                AppState.INSTANCE.onUploadFinished(appCtx);
                AppState.notifyStateChanged();
                return;
            }
            // A cancelled token or a changed chatGeneration means this upload is stale. It stops
            // before sending and records state 5.
            if (token.cancelled.get() || AppState.chatGeneration.get() != gen) {
                ChatStateStore.updateState(new UiStateReducer(queuedId, 5));
                AppState.activeUploads.remove(queuedId, token);
                try { if (file.tempFile.exists()) file.tempFile.delete(); } catch (Throwable ignored) {}
                AppState.INSTANCE.onUploadFinished(appCtx);
                AppState.notifyStateChanged();
                return;
            }
            JSONObject res = DaniApiClient.INSTANCE.uploadFile(
                    appCtx,
                    file.tempFile,
                    file.fileName,
                    file.mime,
                    text,
                    null,
                    ChatStore.isPlayOnPc(appCtx),
                    opts,
                    cid,
                    token,
                    new ProgressUpdater(sessionIdRef, streamSeenRef, queuedId, 2));

            // The generation can change while the network call runs, so staleness is checked
            // again. This time state 6 is recorded instead of 5, and the reply is discarded.
            if (token.cancelled.get() || AppState.chatGeneration.get() != gen) {
                ChatStateStore.updateState(new UiStateReducer(queuedId, 6));
                AppState.activeUploads.remove(queuedId, token);
                try { if (file.tempFile.exists()) file.tempFile.delete(); } catch (Throwable ignored) {}
                AppState.INSTANCE.onUploadFinished(appCtx);
                AppState.notifyStateChanged();
                return;
            }

            // A missing ok counts as success, but a null reply or auth_error=true goes to the
            // failure branch.
            if (res != null && res.optBoolean("ok", true) && !res.optBoolean("auth_error", false)) {
                // A blank file_id skips caching. Otherwise the temp file is moved into the media
                // cache under that id before the cleanup below deletes anything left at the temp
                // path.
                String nfcTrimmed = TextUtils2.StringUtils.trim(res.optString("file_id", "")).toString();
                if (nfcTrimmed.length() > 0) {
                    ChatMediaCache.moveFileIntoCache(appCtx, nfcTrimmed, file.fileName, file.tempFile);
                }
                // applyUploadResponse returns the cid the message ended up in, which decides below
                // whether to poll.
                String sid = AppState.applyUploadResponse(
                        appCtx,
                        queuedId,
                        cid,
                        false,
                        text,
                        res,
                        opts,
                        true,
                        file.fileName,
                        sendBytes,
                        file.mime);
                // When the reply already holds messages or recent_tts_ids, applyResponse gets
                // false as its fourth argument and the fallback re-apply below is skipped.
                boolean respHasMessages = res.has("messages") || res.has("recent_tts_ids");
                AppState.applyResponse(appCtx, res, false, !respHasMessages, false, 20);
                AppState.refreshState();
                AppState.notifyStateChanged();
                // Polling runs only when no chat is active or the active chat is the one the
                // upload landed in. A non-null poll is applied only if the generation is
                // unchanged. Otherwise, with the generation unchanged and no messages in the
                // upload reply, that reply is applied again.
                if (AppState.activeCid.length() == 0 || Checks.areEqual(AppState.activeCid, sid)) {
                    JSONObject polled = DaniApiClient.INSTANCE.pollState(appCtx, 0, 0, sid, null);
                    if (polled != null && AppState.chatGeneration.get() == gen) {
                        AppState.applyResponse(appCtx, polled, false, false, false, 28);
                    } else if (!respHasMessages && AppState.chatGeneration.get() == gen) {
                        AppState.applyResponse(appCtx, res, false, false, false, 20);
                    }
                }
            } else {
                if (AppState.isTierLimitResponse(res)) {
                    long limitMb = res != null ? res.optLong("limit_mb", -1L) : -1L;
                    // A positive limit_bytes wins. Otherwise a positive limit_mb is converted at
                    // 1048576 bytes per MB, so limit_mb 25 gives 26214400. If neither is positive,
                    // the local limit is used.
                    long serverLimit = (res != null ? res.optLong("limit_bytes", -1L) : -1L) > 0L
                            ? res.optLong("limit_bytes")
                            : (limitMb > 0L ? limitMb * 1048576L : ChatStore.getFileSizeLimit(appCtx));
                    // The server's file_bytes is used in place of the local size when the reply
                    // includes it.
                    long serverFileBytes = res != null ? res.optLong("file_bytes", sendBytes) : sendBytes;
                    AppState.markUploadTooLarge(appCtx, queuedId, serverFileBytes, serverLimit, true);
                } else {
                    String failMsg = "Upload failed — Tap to remove";
                    Context localeContext = Localizer.appContext;
                    if (localeContext != null) {
                        failMsg = Localizer.localize(localeContext, "Gửi thất bại — Chạm để xóa",
                                "Upload failed — Tap to remove");
                    }
                    AppState.markUploadFailed(queuedId, failMsg);
                }
            }
            AppState.activeUploads.remove(queuedId, token);
            try { if (file.tempFile.exists()) file.tempFile.delete(); } catch (Throwable ignored) {}
        } catch (Throwable error) {
            AppState.activeUploads.remove(queuedId, token);
            try { if (file.tempFile.exists()) file.tempFile.delete(); } catch (Throwable ignored2) {}
            AppState.INSTANCE.onUploadFinished(appCtx);
            AppState.notifyStateChanged();
            throw error;
        }
        AppState.INSTANCE.onUploadFinished(appCtx);
        AppState.notifyStateChanged();
    }
}
