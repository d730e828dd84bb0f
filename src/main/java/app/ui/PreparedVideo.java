/*
 * Immutable bundle for a prepared video: temp file, MIME type, duration in seconds, JPEG thumbnail
 * bytes and a preview bitmap. equals, hashCode and toString cover all five fields. The thumbnail
 * and bitmap may be null in hashCode and toString.
 */
package app.ui;

import android.graphics.Bitmap;

import androidx.media3.common.SharedHelpers;

import java.io.File;
import java.util.Arrays;

import runtime.Checks;

public final class PreparedVideo {
    public final File tempFile;
    public final String mime;
    public final int durationSec;
    public final byte[] thumbJpegBytes;
    public final Bitmap previewBitmap;
    public PreparedVideo(File tempFile, String mime, int durationSec, byte[] thumbJpegBytes, Bitmap previewBitmap) {
        this.tempFile = tempFile;
        this.mime = mime;
        this.durationSec = durationSec;
        this.thumbJpegBytes = thumbJpegBytes;
        this.previewBitmap = previewBitmap;
    }
    public File getTempFile() { return tempFile; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PreparedVideo)) return false;
        PreparedVideo that = (PreparedVideo) other;
        if (!Checks.areEqual(tempFile, that.tempFile)) return false;
        if (!Checks.areEqual(mime, that.mime)) return false;
        if (durationSec != that.durationSec) return false;
        if (!Checks.areEqual(thumbJpegBytes, that.thumbJpegBytes)) return false;
        if (!Checks.areEqual(previewBitmap, that.previewBitmap)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = SharedHelpers.hashStringStep(tempFile.hashCode() * 31, 31, mime);
        result = (Integer.hashCode(durationSec) + result) * 31;
        // The thumbnail is hashed by content through Arrays.hashCode, and null adds 0. tempFile is
        // dereferenced directly, so it must be non-null.
        result = (result + (thumbJpegBytes == null ? 0 : Arrays.hashCode(thumbJpegBytes))) * 31;
        return result + (previewBitmap != null ? previewBitmap.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Arrays.toString writes out every thumbnail byte, so for a real JPEG this string can be
        // very long.
        return "PreparedVideo(tempFile=" + tempFile + ", mime=" + mime + ", durationSec=" + durationSec + ", thumbJpegBytes=" + Arrays.toString(thumbJpegBytes) + ", previewBitmap=" + previewBitmap + ")";
    }
}
