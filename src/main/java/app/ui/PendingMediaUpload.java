/*
 * Immutable record of one outgoing media, video or file upload. It pairs local data such as
 * preview bitmaps, files and caption with progress, status, server ids and reply details. The full
 * constructor null-checks the string and list fields. The shorter constructor builds a fresh
 * upload in the "uploading" state with every server field empty. copy derives a new record that
 * can change only the transfer fields: video file, byte total, progress, status, cid and error.
 * equals, hashCode and toString cover every field.
 */
package app.ui;

import android.graphics.Bitmap;

import androidx.media3.common.SharedHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import collections.EmptyList;
import runtime.Checks;

public final class PendingMediaUpload {
    /**
     * Required non-null, and copy always keeps it, so it stays the same across every state one
     * upload passes through.
     */
    public final String localId;
    /**
     * Seconds as a double; equals compares it with Double.compare, so -0.0 and 0.0 differ while
     * NaN equals NaN.
     */
    public final double createdAtSec;
    public final boolean isVideo;
    /**
     * May be null; it is not null-checked, and neither are localVideoFile, status and localFile.
     */
    public final Bitmap previewBitmap;
    /**
     * Never null after construction; the short constructor substitutes EmptyList.instance when bit
     * 0x10 is set.
     */
    public final List previewBitmaps;
    public final File localVideoFile;
    public final String captionText;
    public final long totalBytes;
    /**
     * The short constructor starts it at 0; afterwards it changes only through copy.
     */
    public final int progressPct;
    /**
     * The short constructor always sets "uploading"; copy rejects a null status before building
     * its result.
     */
    public final String status;
    public final String cid;
    /**
     * An empty string stands for no error, since null is rejected by the constructor.
     */
    public final String errorText;
    /**
     * The short constructor starts it at 0, and copy passes it through unchanged.
     */
    public final int serverMsgId;
    /**
     * The short constructor starts the server image, video and file ids as empty strings or an
     * empty list, and copy never changes them.
     */
    public final String serverImageId;
    public final List serverImageIds;
    public final String serverVideoId;
    public final int replyToId;
    public final String replyToSender;
    public final String replyToText;
    public final boolean replyToIsIde;
    public final boolean isFile;
    public final String fileName;
    public final String fileMime;
    public final File localFile;
    public final String serverFileId;

    public PendingMediaUpload(String localId, double createdAtSec, boolean isVideo, Bitmap previewBitmap,
                              List previewBitmaps, File localVideoFile, String captionText, long totalBytes,
                              int progressPct, String status, String cid, String errorText, int serverMsgId,
                              String serverImageId, List serverImageIds, String serverVideoId, int replyToId,
                              String replyToSender, String replyToText, boolean replyToIsIde, boolean isFile,
                              String fileName, String fileMime, File localFile, String serverFileId) {
        // Only the fields that must never be null are checked; previewBitmap, localVideoFile,
        // status and localFile may be null.
        Checks.checkNotNullParameter("localId", localId);
        Checks.checkNotNullParameter("previewBitmaps", previewBitmaps);
        Checks.checkNotNullParameter("captionText", captionText);
        Checks.checkNotNullParameter("cid", cid);
        Checks.checkNotNullParameter("errorText", errorText);
        Checks.checkNotNullParameter("serverImageId", serverImageId);
        Checks.checkNotNullParameter("serverImageIds", serverImageIds);
        Checks.checkNotNullParameter("serverVideoId", serverVideoId);
        Checks.checkNotNullParameter("replyToSender", replyToSender);
        Checks.checkNotNullParameter("replyToText", replyToText);
        Checks.checkNotNullParameter("fileName", fileName);
        Checks.checkNotNullParameter("fileMime", fileMime);
        Checks.checkNotNullParameter("serverFileId", serverFileId);
        this.localId = localId;
        this.createdAtSec = createdAtSec;
        this.isVideo = isVideo;
        this.previewBitmap = previewBitmap;
        this.previewBitmaps = previewBitmaps;
        this.localVideoFile = localVideoFile;
        this.captionText = captionText;
        this.totalBytes = totalBytes;
        this.progressPct = progressPct;
        this.status = status;
        this.cid = cid;
        this.errorText = errorText;
        this.serverMsgId = serverMsgId;
        this.serverImageId = serverImageId;
        this.serverImageIds = serverImageIds;
        this.serverVideoId = serverVideoId;
        this.replyToId = replyToId;
        this.replyToSender = replyToSender;
        this.replyToText = replyToText;
        this.replyToIsIde = replyToIsIde;
        this.isFile = isFile;
        this.fileName = fileName;
        this.fileMime = fileMime;
        this.localFile = localFile;
        this.serverFileId = serverFileId;
    }

    // New upload in "uploading" state; set bits in mask select defaults for optional arguments.
    public PendingMediaUpload(String localId, double createdAtSec, boolean isVideo, Bitmap previewBitmap,
                              ArrayList previewBitmaps, File localVideoFile, String captionText, long totalBytes,
                              String cid, int replyToId, String replyToSender, String replyToText,
                              boolean replyToIsIde, boolean isFile, String fileName, String fileMime,
                              File localFile, int mask) {
        // Example: mask 0x30 forces an empty preview list and a null video file whatever was
        // passed, while mask 0 uses every argument as given. Progress, status, error text,
        // serverMsgId and all server ids are fixed here regardless of mask.
        this(localId, createdAtSec, isVideo,
                (mask & 0x8) != 0 ? null : previewBitmap,
                (mask & 0x10) != 0 ? EmptyList.instance : previewBitmaps,
                (mask & 0x20) != 0 ? null : localVideoFile,
                captionText, totalBytes,
                0,
                "uploading",
                cid, "",
                0, "",
                EmptyList.instance, "",
                replyToId, replyToSender, replyToText, replyToIsIde,
                (mask & 0x100000) != 0 ? false : isFile,
                (mask & 0x200000) != 0 ? "" : fileName,
                (mask & 0x400000) != 0 ? "" : fileMime,
                (mask & 0x800000) != 0 ? null : localFile,
                "");
    }

    // Set bits in mask keep the source's value instead of the given argument.
    public static PendingMediaUpload copy(PendingMediaUpload p, File localVideoFile, long totalBytes, int progressPct,
                                          String status, String cid, String errorText, int mask) {
        // Example: mask 0xCA0 sets bits 0x20, 0x80, 0x400 and 0x800. The video file, byte total,
        // cid and error text are then kept from p, so only progressPct and status come from the
        // arguments.
        File newLocalVideoFile = (mask & 0x20) != 0 ? p.localVideoFile : localVideoFile;
        long newTotalBytes = (mask & 0x80) != 0 ? p.totalBytes : totalBytes;
        int newProgressPct = (mask & 0x100) != 0 ? p.progressPct : progressPct;
        String newStatus = (mask & 0x200) != 0 ? p.status : status;
        String newCid = (mask & 0x400) != 0 ? p.cid : cid;
        String newErrorText = (mask & 0x800) != 0 ? p.errorText : errorText;
        // These checks repeat the constructor's, and also cover status, which the constructor
        // itself accepts as null.
        Checks.checkNotNullParameter("localId", p.localId);
        Checks.checkNotNullParameter("previewBitmaps", p.previewBitmaps);
        Checks.checkNotNullParameter("captionText", p.captionText);
        Checks.checkNotNullParameter("status", newStatus);
        Checks.checkNotNullParameter("cid", newCid);
        Checks.checkNotNullParameter("errorText", newErrorText);
        Checks.checkNotNullParameter("serverImageId", p.serverImageId);
        Checks.checkNotNullParameter("serverImageIds", p.serverImageIds);
        Checks.checkNotNullParameter("serverVideoId", p.serverVideoId);
        Checks.checkNotNullParameter("replyToSender", p.replyToSender);
        Checks.checkNotNullParameter("replyToText", p.replyToText);
        Checks.checkNotNullParameter("fileName", p.fileName);
        Checks.checkNotNullParameter("fileMime", p.fileMime);
        Checks.checkNotNullParameter("serverFileId", p.serverFileId);
        // Each field that mask cannot select, including localId, previews, reply data and server
        // ids, is taken from p unchanged.
        return new PendingMediaUpload(p.localId, p.createdAtSec, p.isVideo, p.previewBitmap, p.previewBitmaps, newLocalVideoFile, p.captionText, newTotalBytes, newProgressPct, newStatus, newCid, newErrorText, p.serverMsgId, p.serverImageId, p.serverImageIds, p.serverVideoId, p.replyToId, p.replyToSender, p.replyToText, p.replyToIsIde, p.isFile, p.fileName, p.fileMime, p.localFile, p.serverFileId);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingMediaUpload)) {
            return false;
        }
        PendingMediaUpload pendingMediaUpload = (PendingMediaUpload) obj;
        // Compares all 25 fields: object fields through Checks.areEqual, primitives by value, and
        // createdAtSec through Double.compare, which matches its use of Double.hashCode.
        if (!Checks.areEqual(this.localId, pendingMediaUpload.localId) || Double.compare(this.createdAtSec, pendingMediaUpload.createdAtSec) != 0 || this.isVideo != pendingMediaUpload.isVideo || !Checks.areEqual(this.previewBitmap, pendingMediaUpload.previewBitmap) || !Checks.areEqual(this.previewBitmaps, pendingMediaUpload.previewBitmaps) || !Checks.areEqual(this.localVideoFile, pendingMediaUpload.localVideoFile) || !Checks.areEqual(this.captionText, pendingMediaUpload.captionText) || this.totalBytes != pendingMediaUpload.totalBytes || this.progressPct != pendingMediaUpload.progressPct || !Checks.areEqual(this.status, pendingMediaUpload.status) || !Checks.areEqual(this.cid, pendingMediaUpload.cid) || !Checks.areEqual(this.errorText, pendingMediaUpload.errorText) || this.serverMsgId != pendingMediaUpload.serverMsgId || !Checks.areEqual(this.serverImageId, pendingMediaUpload.serverImageId) || !Checks.areEqual(this.serverImageIds, pendingMediaUpload.serverImageIds) || !Checks.areEqual(this.serverVideoId, pendingMediaUpload.serverVideoId) || this.replyToId != pendingMediaUpload.replyToId || !Checks.areEqual(this.replyToSender, pendingMediaUpload.replyToSender) || !Checks.areEqual(this.replyToText, pendingMediaUpload.replyToText) || this.replyToIsIde != pendingMediaUpload.replyToIsIde || this.isFile != pendingMediaUpload.isFile || !Checks.areEqual(this.fileName, pendingMediaUpload.fileName) || !Checks.areEqual(this.fileMime, pendingMediaUpload.fileMime) || !Checks.areEqual(this.localFile, pendingMediaUpload.localFile) || !Checks.areEqual(this.serverFileId, pendingMediaUpload.serverFileId)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields into the hash in declaration order, multiplying the running value by 31
        // between fields. It uses the same fields as equals, so equal records give equal hashes.
        int localIdHash = this.localId.hashCode() * 31;
        int createdHash = (Double.hashCode(this.createdAtSec) + localIdHash) * 31;
        int videoHash = SharedHelpers.hashBooleanStep(this.isVideo, createdHash, 31);
        Bitmap bitmap = this.previewBitmap;
        // Nullable fields contribute 0 when null, so a missing bitmap or file does not throw here.
        int bitmapHash = (videoHash + (bitmap == null ? 0 : bitmap.hashCode())) * 31;
        int bitmapsHash = (this.previewBitmaps.hashCode() + bitmapHash) * 31;
        File videoFile = this.localVideoFile;
        int captionHash = SharedHelpers.hashStringStep((bitmapsHash + (videoFile == null ? 0 : videoFile.hashCode())) * 31, 31, this.captionText);
        int bytesHash = (Long.hashCode(this.totalBytes) + captionHash) * 31;
        int errorHash = SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(SharedHelpers.hashStringStep((Integer.hashCode(this.progressPct) + bytesHash) * 31, 31, this.status), 31, this.cid), 31, this.errorText);
        int imageIdHash = SharedHelpers.hashStringStep((Integer.hashCode(this.serverMsgId) + errorHash) * 31, 31, this.serverImageId);
        int videoIdHash = SharedHelpers.hashStringStep((this.serverImageIds.hashCode() + imageIdHash) * 31, 31, this.serverVideoId);
        int replyHash = SharedHelpers.hashStringStep(SharedHelpers.hashStringStep((Integer.hashCode(this.replyToId) + videoIdHash) * 31, 31, this.replyToSender), 31, this.replyToText);
        int ideHash = SharedHelpers.hashBooleanStep(this.replyToIsIde, replyHash, 31);
        int mimeHash = SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(SharedHelpers.hashBooleanStep(this.isFile, ideHash, 31), 31, this.fileName), 31, this.fileMime);
        File file = this.localFile;
        int localFileHash = (mimeHash + (file != null ? file.hashCode() : 0)) * 31;
        // serverFileId is added last, without a further multiply.
        return this.serverFileId.hashCode() + localFileHash;
    }

    @Override
    public final String toString() {
        // Lists every field; caption and error text appear in full, and bitmaps and files through
        // their own toString.
        return "PendingMediaUpload(localId=" + this.localId + ", createdAtSec=" + this.createdAtSec + ", isVideo=" + this.isVideo + ", previewBitmap=" + this.previewBitmap + ", previewBitmaps=" + this.previewBitmaps + ", localVideoFile=" + this.localVideoFile + ", captionText=" + this.captionText + ", totalBytes=" + this.totalBytes + ", progressPct=" + this.progressPct + ", status=" + this.status + ", cid=" + this.cid + ", errorText=" + this.errorText + ", serverMsgId=" + this.serverMsgId + ", serverImageId=" + this.serverImageId + ", serverImageIds=" + this.serverImageIds + ", serverVideoId=" + this.serverVideoId + ", replyToId=" + this.replyToId + ", replyToSender=" + this.replyToSender + ", replyToText=" + this.replyToText + ", replyToIsIde=" + this.replyToIsIde + ", isFile=" + this.isFile + ", fileName=" + this.fileName + ", fileMime=" + this.fileMime + ", localFile=" + this.localFile + ", serverFileId=" + this.serverFileId + ")";
    }
}
