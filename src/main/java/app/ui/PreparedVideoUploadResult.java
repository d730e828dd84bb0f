/*
 * Immutable holder for a video ready to upload: the file, its MIME type, an optional compressed
 * temporary file and two byte counts. equals, hashCode and toString cover all five fields. The
 * three-argument constructor fills both byte counts with -1. The five-argument constructor rejects
 * a null file or MIME type through Checks, while compressedTemp may be null.
 */
package app.ui;

import androidx.media3.common.SharedHelpers;

import java.io.File;

import runtime.Checks;

public final class PreparedVideoUploadResult {
    /**
     * May be null; equals and hashCode both treat null as an ordinary value here.
     */
    public final File compressedTemp;
    public final File file;
    public final long limitExceededBytes;
    public final String mime;
    public final long tierLimitBytes;

    /**
     * Fills both byte counts with -1, so such a result equals another only if that one also holds
     * -1 in both.
     */
    public PreparedVideoUploadResult(File file, String mime, File compressedTemp) {
        this(file, mime, compressedTemp, -1, -1);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PreparedVideoUploadResult)) {
            return false;
        }
        PreparedVideoUploadResult preparedVideoUploadResult = (PreparedVideoUploadResult) o;
        if (!Checks.areEqual(this.file, preparedVideoUploadResult.file) || !Checks.areEqual(this.mime, preparedVideoUploadResult.mime) || !Checks.areEqual(this.compressedTemp, preparedVideoUploadResult.compressedTemp) || this.limitExceededBytes != preparedVideoUploadResult.limitExceededBytes || this.tierLimitBytes != preparedVideoUploadResult.tierLimitBytes) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses 31-multiplier chaining in the order file, mime, compressedTemp, limitExceededBytes,
        // tierLimitBytes, with a null temp file counted as 0. Equal objects give equal hashes
        // because equals compares the same five fields.
        int d = SharedHelpers.hashStringStep(this.file.hashCode() * 31, 31, this.mime);
        File compressedTemp = this.compressedTemp;
        int withTemp = (d + (compressedTemp == null ? 0 : compressedTemp.hashCode())) * 31;
        int withLimit = (Long.hashCode(this.limitExceededBytes) + withTemp) * 31;
        return Long.hashCode(this.tierLimitBytes) + withLimit;
    }

    @Override
    public final String toString() {
        return "PreparedVideoUploadResult(file=" + this.file + ", mime=" + this.mime + ", compressedTemp=" + this.compressedTemp + ", limitExceededBytes=" + this.limitExceededBytes + ", tierLimitBytes=" + this.tierLimitBytes + ")";
    }

    public PreparedVideoUploadResult(File file, String mime, File compressedTemp, long limitExceededBytes, long tierLimitBytes) {
        Checks.checkNotNullParameter("file", file);
        Checks.checkNotNullParameter("mime", mime);
        this.file = file;
        this.mime = mime;
        this.compressedTemp = compressedTemp;
        this.limitExceededBytes = limitExceededBytes;
        this.tierLimitBytes = tierLimitBytes;
    }
}
