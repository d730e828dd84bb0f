/*
 * Runs one of three jobs picked by mode, with one set of generic fields whose meaning changes with
 * the constructor used. Mode 0 uploads images for a chat session, caches each returned image id
 * with its bytes and preview, applies the response and a follow-up message fetch to AppState, and
 * always releases the session's upload entry. Mode 1 rotates, crops, downscales and annotates a
 * bitmap, then encodes it as JPEG with a small preview. It posts a mode 2 task to the main looper,
 * which writes that result into the pending attachment and refreshes the composer, or reports
 * failure.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;
import collections.ListUtils;

import com.cysarel.standalone.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import math.MathUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import runtime.BooleanRef;
import runtime.Checks;
import runtime.IntRef;
import runtime.LongRef;
import text.StringUtils;

/**
 * Every instance comes from one of the three constructors, which fixes mode. run must read the
 * fields with that mode's meaning, because the same field carries different objects in different
 * modes.
 */
public final class ImageUploadTask implements Runnable {
    /**
     * 0 for the upload constructor, 1 for the bitmap-processing constructor, and 2 for the result
     * constructor.
     */
    public final int mode;
    public final Object context;
    /**
     * Generic slot: the image byte list in mode 0, the crop rect in mode 1 and the processed
     * result in mode 2.
     */
    public final Object images;
    public final Object captionText;
    public final Object owner;
    public final Object targetCid;
    public final Object cancelToken;
    /**
     * Chat generation in mode 0; rotation in degrees in modes 1 and 2.
     */
    public final int generation;
    /**
     * Preview bitmaps in mode 0; the stroke list in modes 1 and 2.
     */
    public final ArrayList previews;
    public final Object sessionId;
    /**
     * Upload constructor. Previews are matched to images by index. generation is compared with
     * AppState.chatGeneration after the upload to detect that the chat changed in the meantime.
     */
    public ImageUploadTask(Context context, List images, String captionText, QuotedReply replyTo, String targetCid, DaniConnectionCanceller cancelToken, int generation, ArrayList previews, String sessionId) { this.mode = 0;
        this.context = context;
        this.images = images;
        this.captionText = captionText;
        this.owner = replyTo;
        this.targetCid = targetCid;
        this.cancelToken = cancelToken;
        this.generation = generation;
        this.previews = previews;
        this.sessionId = sessionId;
}

    /**
     * Dispatches on mode. Mode 1 ends by posting to the main looper, so mode 2 runs on the main
     * thread.
     */
    public void run() {
        switch (this.mode) {
            case 0: {
final Context $context = (Context) this.context;
final List $images = (List) this.images;
final String $captionText = (String) this.captionText;
final QuotedReply $replyTo = (QuotedReply) this.owner;
final String $targetCid = (String) this.targetCid;
final DaniConnectionCanceller $cancelToken = (DaniConnectionCanceller) this.cancelToken;
final int $generation = this.generation;
final ArrayList $previews = this.previews;
final String $sessionId = (String) this.sessionId;
                    // Only the caption and target cid are checked; images, replyTo and previews
                    // are not.
                    Checks.checkNotNullParameter("$captionText", $captionText);
                    Checks.checkNotNullParameter("$targetCid", $targetCid);
// Progress counter starts at -1 and, together with the LongRef, is shared with the ProgressUpdater
// handed to the upload call.
IntRef localIntRef = new IntRef(0);
                    localIntRef.value = -1;
LongRef localBoolRef = new LongRef();
                    try {
                        // uploadImages receives the cancel token and the progress updater; a null
                        // result is treated below as failure.
                        JSONObject uploadResponse = DaniApiClient.uploadImages($context, $images, $captionText, null, ChatStore.isPlayOnPc($context), $replyTo, $targetCid, $cancelToken, new ProgressUpdater(localIntRef, localBoolRef, $sessionId, 3));
                        // A cancelled token or a changed chat generation makes the response stale,
                        // so only the session's UI state is updated and nothing from the response
                        // is applied.
                        if ($cancelToken.cancelled.get() || AppState.chatGeneration.get() != $generation) {
                            ChatStateStore.updateState(new UiStateReducer($sessionId, 7));
                        } else if (uploadResponse != null && uploadResponse.optBoolean("ok", true) && !uploadResponse.optBoolean("auth_error", false)) {
                                // Reached only for a non-null response whose ok is true or absent
                                // and whose auth_error is false or absent; anything else goes to
                                // the failure branch.
                                ArrayList imageIds = new ArrayList();
                                // Collects ids in response order, trimmed, skipping empties and
                                // repeats. For example, ["a", " a ", "", "b"] becomes [a, b].
                                JSONArray idsArr = uploadResponse.optJSONArray("image_ids");
                                if (idsArr != null) {
                                    int idsCount = idsArr.length();
                                    for (int k2 = 0; k2 < idsCount; k2++) {
                                        String raw = idsArr.optString(k2, "");
                                        Checks.checkNotNullExpressionValue("optString(...)", raw);
                                        String id2 = StringUtils.trim(raw).toString();
                                        if (id2.length() > 0 && !imageIds.contains(id2)) {
                                            imageIds.add(id2);
                                        }
                                    }
                                }
                                // The single image_id field is only a fallback, used when
                                // image_ids yielded nothing.
                                String singleId = uploadResponse.optString("image_id", "");
                                Checks.checkNotNullExpressionValue("optString(...)", singleId);
                                String id = StringUtils.trim(singleId).toString();
                                if (id.length() > 0 && imageIds.isEmpty()) {
                                    imageIds.add(id);
                                }
                                int i2 = 0;
                                // Pairs the i-th id with the i-th image bytes and preview.
                                // getOrNull returns null past the end, so with 3 ids and 2 images
                                // the third id is not cached, and a missing preview is passed as
                                // null.
                                for (Object imgIdObj : imageIds) {
                                    int k3 = i2 + 1;
                                    String imgId = (String) imgIdObj;
                                    byte[] imgBytes = (byte[]) ListUtils.getOrNull($images, i2);
                                    if (imgBytes != null) {
                                        ChatMediaCache.storeImage($context, imgId, imgBytes, (Bitmap) ListUtils.getOrNull($previews, i2));
                                    }
                                    i2 = k3;
                                }
                                // Returns the session id that the rest of this branch fetches and
                                // compares against.
                                String sid_2 = AppState.applyUploadResponse($context, $sessionId, $targetCid, false, $captionText, uploadResponse, $replyTo);
                                // Whether the response already carries messages or TTS ids sets
                                // the flag passed to applyResponse. It also decides whether the
                                // response is applied a second time later.
                                boolean hasPayload_3 = uploadResponse.has("messages") || uploadResponse.has("recent_tts_ids");
                                AppState.applyResponse($context, uploadResponse, false, !hasPayload_3, false, 20);
                                // State is refreshed and observers are notified before the
                                // follow-up network fetch.
                                AppState.refreshState();
                                AppState.notifyStateChanged();
                                String sid_3 = AppState.activeCid;
                                // If a different, non-empty cid is now active, the follow-up fetch
                                // is skipped; an empty active cid still allows it. The finally
                                // block still runs on this return.
                                if (sid_3.length() != 0 && !Checks.areEqual(sid_3, sid_2)) {
                                    return;
                                }
                                // Fetches the session's messages. The result is applied only if
                                // the chat generation is still the one captured at construction.
                                JSONObject st3 = DaniApiClient.INSTANCE.fetchMessages($context, 0, 0, sid_2, null);
                                if (st3 != null && AppState.chatGeneration.get() == $generation) {
                                    AppState.applyResponse($context, st3, false, false, false, 28);
                                    return;
                                } else if (hasPayload_3 || AppState.chatGeneration.get() != $generation) {
                                    return;
                                } else {
                                    // Reached only when the fetch returned null, the generation
                                    // still matches and the response had no messages or TTS ids.
                                    // In that case the upload response is applied once more.
                                    AppState.applyResponse($context, uploadResponse, false, false, false, 20);
                                    return;
                                }
                        } else {
                            // Any failure, including an auth error or ok false, marks the
                            // session's upload as failed with tap-to-remove text. The English text
                            // is used when no app context is set.
                            Context localeContext = Localizer.appContext;
                            AppState.markUploadFailed($sessionId, localeContext != null ? Localizer.localize(localeContext, "Gửi thất bại — Chạm để xóa", "Upload failed — Tap to remove") : "Upload failed — Tap to remove");
                        }
                    } finally {
                        // Runs on every exit, including the early returns and exceptions. It
                        // removes the entry for this session and token, then runs the finish hook
                        // and the state notification.
                        AppState.activeUploads.remove($sessionId, $cancelToken);
                        AppState.INSTANCE.onUploadFinished($context);
                        AppState.notifyStateChanged();
                    }
                break;
            }
// Bitmap processing. Any bitmap created here is recycled once a newer one replaces it, but the
// caller's source bitmap is never recycled.
case 1: {
o.b_2 nNew;
Bitmap drawingView2;
                    Bitmap sourceBitmap = (Bitmap) this.context;
                    Checks.checkNotNullParameter("$sourceBitmap", sourceBitmap);
// In this mode generation carries the rotation in degrees and images carries the normalized crop
// rect.
int surfaceWidth = this.generation;
RectF cropRect_2 = (RectF) this.images;
ArrayList strokes_2 = this.previews;
MainActivity activity_6 = (MainActivity) this.captionText;
AttachmentEditState state_6 = (AttachmentEditState) this.targetCid;
Dialog dialog_8 = (Dialog) this.sessionId;
BooleanRef saving_2 = (BooleanRef) this.owner;
TextView progress_2 = (TextView) this.cancelToken;
                    // A recycled or zero-sized source yields a null result, which mode 2 reports
                    // as an error.
                    if (!sourceBitmap.isRecycled() && sourceBitmap.getWidth() > 0 && sourceBitmap.getHeight() > 0) {
                        try {
                            Bitmap.Config $context2 = sourceBitmap.getConfig();
                            Bitmap.Config cfg_2 = Bitmap.Config.ARGB_8888;
                            // Work uses an ARGB_8888 bitmap, and a copy is made only when the
                            // source has another config. A failed copy falls back to the source
                            // itself.
                            Bitmap bitmap2 = $context2 == cfg_2 ? sourceBitmap : sourceBitmap.copy(cfg_2, false);
                            if (bitmap2 == null) {
                                bitmap2 = sourceBitmap;
                            }
                            // Normalizes any rotation into 0..359, including negatives: -90 gives
                            // (-90 + 360) % 360 = 270, and 450 gives 90.
                            int rotationDegrees_2 = (surfaceWidth % 360 + 360) % 360;
                            Bitmap oriented_2;
                            if (rotationDegrees_2 != 0) {
                                Matrix rotateMatrix_2 = new Matrix();
                                rotateMatrix_2.postRotate(rotationDegrees_2);
                                oriented_2 = Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), bitmap2.getHeight(), rotateMatrix_2, true);
                            } else {
                                oriented_2 = bitmap2;
                            }
                            Checks.checkNotNull(oriented_2);
                            // The converted copy is dropped once a rotated bitmap replaces it.
                            // With no rotation, oriented is the same object and must stay.
                            if (oriented_2 != bitmap2 && bitmap2 != sourceBitmap) {
                                try {
                                    bitmap2.recycle();
                                } catch (Throwable th2) {
                                }
                            }
                            // Each size is at least 1, so the upper clamp bounds below, size minus
                            // 1, stay at least 0.
                            int sourceWidth_2 = Math.max(oriented_2.getWidth(), 1);
                            int sourceHeight_2 = Math.max(oriented_2.getHeight(), 1);
                            // Crop edges are normalized to 0..1. Left and top stay at most 0.96,
                            // and right and bottom stay at least 0.04 beyond them, so the crop
                            // spans at least 4% of each side.
                            float leftN_2 = MathUtils.coerceIn(cropRect_2.left, 0.0f, 0.96f);
                            float topN_2 = MathUtils.coerceIn(cropRect_2.top, 0.0f, 0.96f);
                            float rightN_2 = MathUtils.coerceIn(cropRect_2.right, leftN_2 + 0.04f, 1.0f);
                            float bottomN_2 = MathUtils.coerceIn(cropRect_2.bottom, topN_2 + 0.04f, 1.0f);
                            // Converts to pixels and clamps into the image. For a 1000 px wide
                            // image with left 0.1 and right 0.5, cropLeft is 100 and the width is
                            // 400, bounded to 1..900 so it cannot run past the right edge.
                            int cropLeftPx_2 = MathUtils.coerceIn(MathUtils.roundToInt(((float) sourceWidth_2) * leftN_2), 0, sourceWidth_2 - 1);
                            int cropTopPx_2 = MathUtils.coerceIn(MathUtils.roundToInt(((float) sourceHeight_2) * topN_2), 0, sourceHeight_2 - 1);
                            int cropWidthPx_2 = MathUtils.coerceIn(MathUtils.roundToInt(((float) sourceWidth_2) * (rightN_2 - leftN_2)), 1, sourceWidth_2 - cropLeftPx_2);
                            int cropHeightPx_2 = MathUtils.coerceIn(MathUtils.roundToInt(((float) sourceHeight_2) * (bottomN_2 - topN_2)), 1, sourceHeight_2 - cropTopPx_2);
                            int cropLongestPx_2 = Math.max(cropWidthPx_2, cropHeightPx_2);
                            if (cropLongestPx_2 < 1) {
                                cropLongestPx_2 = 1;
                            }
                            Matrix cropMatrix_2 = new Matrix();
                            Bitmap cropped_2;
                            // A 3200 by 2400 crop gets scale 0.5 and comes out 1600 by 1200;
                            // cropping and scaling happen in one createBitmap call.
                            if (cropLongestPx_2 > 1600) {
                                // Downscale so the longest side of the crop is at most 1600 px
                                float cropScale_2 = 1600.0f / cropLongestPx_2;
                                cropMatrix_2.postScale(cropScale_2, cropScale_2);
                                cropped_2 = Bitmap.createBitmap(oriented_2, cropLeftPx_2, cropTopPx_2, cropWidthPx_2, cropHeightPx_2, cropMatrix_2, true);
                            } else if (cropLeftPx_2 == 0 && cropTopPx_2 == 0 && cropWidthPx_2 == sourceWidth_2 && cropHeightPx_2 == sourceHeight_2) {
                                // A full-frame crop within the size limit reuses the oriented
                                // bitmap instead of copying it.
                                cropped_2 = oriented_2;
                            } else {
                                cropped_2 = Bitmap.createBitmap(oriented_2, cropLeftPx_2, cropTopPx_2, cropWidthPx_2, cropHeightPx_2);
                            }
                            Checks.checkNotNull(cropped_2);
                            // Same rule as above: the rotated intermediate is discarded only if a
                            // new cropped bitmap replaced it and it is not the source.
                            if (cropped_2 != oriented_2 && oriented_2 != sourceBitmap) {
                                try {
                                    oriented_2.recycle();
                                } catch (Throwable th3) {
                                }
                            }
                            if (!strokes_2.isEmpty()) {
                                // Drawing needs a mutable bitmap that is not the source. The
                                // cropped bitmap is reused when that holds; otherwise a mutable
                                // ARGB_8888 copy is made.
                                Bitmap annotated_2 = cropped_2.isMutable() && cropped_2 != sourceBitmap ? cropped_2 : cropped_2.copy(cfg_2, true);
                                // If that copy fails, the cropped bitmap is used as is, and
                                // strokes are drawn only if it is mutable.
                                if (annotated_2 == null) {
                                    annotated_2 = cropped_2;
                                }
                                if (annotated_2 != cropped_2 && cropped_2 != sourceBitmap) {
                                    try {
                                        cropped_2.recycle();
                                    } catch (Throwable th4) {
                                    }
                                }
                                if (annotated_2.isMutable()) {
                                    float clippedRight_2 = MathUtils.coerceAtLeast(annotated_2.getWidth(), 1.0f);
                                    float clippedBottom_2 = MathUtils.coerceAtLeast(annotated_2.getHeight(), 1.0f);
                                    float cropWidthN_2 = MathUtils.coerceAtLeast(rightN_2 - leftN_2, 0.01f);
                                    float cropHeightN_2 = MathUtils.coerceAtLeast(bottomN_2 - topN_2, 0.01f);
                                    // Stroke width scales with the full image size implied by the
                                    // crop. For example, 800 px wide at crop width 0.5 gives 1600
                                    // * 0.0052 = 8.32. The larger of the width and height results
                                    // is used, clamped to 3..14.
                                    float strokeScale_2 = MathUtils.coerceIn(Math.max(clippedRight_2 / cropWidthN_2, clippedBottom_2 / cropHeightN_2) * 0.0052f, 3.0f, 14.0f);
                                    // One LinearScale per axis, built from the crop's normalized
                                    // origin and size and the bitmap's pixel size, is passed to
                                    // drawChatStrokes with the stroke scale.
                                    ChatMediaCache.drawChatStrokes(new Canvas(annotated_2), strokes_2, strokeScale_2, new LinearScale(leftN_2, cropWidthN_2, clippedRight_2, 0), new LinearScale(topN_2, cropHeightN_2, clippedBottom_2, 1));
                                }
                                drawingView2 = annotated_2;
                            } else {
                                drawingView2 = cropped_2;
                            }
                            // 98304 is only the starting buffer capacity; the stream grows as
                            // needed.
                            ByteArrayOutputStream jpegBytes_2 = new ByteArrayOutputStream(98304);
                            // Quality clamps 86 into 50..95, so it stays 86. If compress returns
                            // false, the result is null.
                            if (drawingView2.compress(Bitmap.CompressFormat.JPEG, MathUtils.coerceIn(86, 50, 95), jpegBytes_2)) {
                                byte[] byteArray_2 = jpegBytes_2.toByteArray();
                                int previewLongest_2 = Math.max(drawingView2.getWidth(), drawingView2.getHeight());
                                if (previewLongest_2 < 1) {
                                    previewLongest_2 = 1;
                                }
                                Bitmap preview;
                                // Previews are capped at 240 px on the longest side: 1600 by 1200
                                // scales by 0.15 to 240 by 180, and each side is at least 1 px.
                                if (previewLongest_2 > 240) {
                                    float previewScale_2 = 240.0f / previewLongest_2;
                                    preview = Bitmap.createScaledBitmap(drawingView2, Math.max(MathUtils.roundToInt(drawingView2.getWidth() * previewScale_2), 1), Math.max(MathUtils.roundToInt(drawingView2.getHeight() * previewScale_2), 1), true);
                                } else if (drawingView2 == sourceBitmap) {
                                    // A small result that is still the source is copied for the
                                    // preview. This keeps the preview apart from the caller's
                                    // bitmap whenever the copy succeeds.
                                    preview = drawingView2.copy(Bitmap.Config.ARGB_8888, false);
                                    if (preview == null) {
                                        preview = drawingView2;
                                    }
                                } else {
                                    preview = drawingView2;
                                }
                                Checks.checkNotNull(preview);
                                // The full-size bitmap is recycled once a scaled preview replaces
                                // it; its JPEG bytes were already taken.
                                if (preview != drawingView2 && drawingView2 != sourceBitmap) {
                                    try {
                                        drawingView2.recycle();
                                    } catch (Throwable th5) {
                                    }
                                }
                                // The JPEG bytes and the preview travel together to mode 2.
                                nNew = new o.b_2(byteArray_2, preview);
                            } else {
                                if (drawingView2 != sourceBitmap) {
                                    drawingView2.recycle();
                                }
                                nNew = null;
                            }
                        } catch (Throwable th6) {
                            // Any Throwable during processing, including running out of memory,
                            // yields a null result instead of propagating.
                            nNew = null;
                        }
                    } else {
                        nNew = null;
                    }
                    // Hands the result, null or not, along with the edit parameters to a mode 2
                    // task on the main looper, because that step updates views and shows toasts.
                    new Handler(Looper.getMainLooper()).post(new ImageUploadTask(activity_6, nNew, state_6, surfaceWidth, cropRect_2, strokes_2, dialog_8, saving_2, progress_2));
                break;
}
default: {
final MainActivity $activity = (MainActivity) this.context;
final AttachmentEditState $attachmentEditState = (AttachmentEditState) this.captionText;
final RectF $cropRect = (RectF) this.targetCid;
final ArrayList $annotations = this.previews;
final Dialog $dialog = (Dialog) this.sessionId;
final BooleanRef $saving = (BooleanRef) this.owner;
final TextView $progress = (TextView) this.cancelToken;
                    // A finishing or destroyed activity drops the result without touching views or
                    // the edit state.
                    if (!$activity.isFinishing() && !$activity.isDestroyed()) {
                        o.b_2 result = (o.b_2) this.images;
                        if (result != null) {
                            byte[] newBytes_2 = (byte[]) result.first;
                            Bitmap newPreview_2 = (Bitmap) result.second;
                            Checks.checkNotNullParameter("newBytes", newBytes_2);
                            Checks.checkNotNullParameter("newPreview", newPreview_2);
                            // Overwrites the pending image's bytes and preview and records the
                            // crop and strokes used. The rotation is stored in attempts.
                            CapturedImage pendingImage_3 = (CapturedImage) $attachmentEditState.pendingImage;
                            pendingImage_3.jpegBytes = newBytes_2;
                            pendingImage_3.previewBitmap = newPreview_2;
                            pendingImage_3.attempts = this.generation;
                            pendingImage_3.cropRect = $cropRect;
                            pendingImage_3.annotations = $annotations;
                            // Rebuilds the staged photos strip and syncs the composer through the
                            // edit state's activity. It then dismisses the dialog, ignoring any
                            // dismissal failure.
                            MainActivity editActivity = (MainActivity) $attachmentEditState.activity;
                            editActivity.rebuildStagedPhotosStripUi();
                            editActivity.syncUnifiedCapsuleComposerState();
                            try {
                                $dialog.dismiss();
                            } catch (Throwable th7) {
                            }
                        } else {
                            // On failure, the saving flag is cleared and the progress view is
                            // restored to full opacity, then a short toast reports that the image
                            // could not be processed.
                            $saving.value = false;
                            $progress.setAlpha(1.0f);
                            Context localeContext = Localizer.appContext;
                            Toast.makeText($activity, localeContext != null ? Localizer.localize(localeContext, "Không thể xử lý ảnh này.", "Unable to process this image.") : "Unable to process this image.", 0).show();
                        }
                    }
break;
}
}
    }
    /**
     * Processing constructor: the rotation goes into generation, the crop rect into images, the
     * strokes into previews, and the UI objects into the remaining slots.
     */
    public ImageUploadTask(Bitmap sourceBitmap, int rotation, RectF cropRect, ArrayList strokes, MainActivity activity, AttachmentEditState state, Dialog dialog, BooleanRef saving, TextView progress) { this.mode = 1;
        this.context = sourceBitmap;
        this.generation = rotation;
        this.images = cropRect;
        this.previews = strokes;
        this.captionText = activity;
        this.targetCid = state;
        this.sessionId = dialog;
        this.owner = saving;
        this.cancelToken = progress;
}
    /**
     * Result constructor: context holds the activity, captionText the edit state, targetCid the
     * crop rect and images the result. The last three slots match the processing constructor.
     */
    public ImageUploadTask(MainActivity activity, o.b_2 result, AttachmentEditState state, int rotation, RectF cropRect, ArrayList strokes, Dialog dialog, BooleanRef saving, TextView progress) { this.mode = 2;
        this.context = activity;
        this.images = result;
        this.captionText = state;
        this.generation = rotation;
        this.targetCid = cropRect;
        this.previews = strokes;
        this.sessionId = dialog;
        this.owner = saving;
        this.cancelToken = progress;
}
}
