/*
 * Immutable record of a prepared temporary file with its name, size in bytes and MIME type.
 * equals, hashCode and toString all use the four fields. Only mime is null-checked at
 * construction.
 */
package app.ui;

import androidx.media3.common.SharedHelpers;

import java.io.File;

import runtime.Checks;

public final class PreparedFile {
    public final File tempFile;
    public final String fileName;
    public final long sizeBytes;
    public final String mime;
    public PreparedFile(File tempFile, String fileName, long sizeBytes, String mime) {
        Checks.checkParam("mime", mime);
        this.tempFile = tempFile;
        this.fileName = fileName;
        this.sizeBytes = sizeBytes;
        this.mime = mime;
    }
    public File getTempFile() { return tempFile; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PreparedFile)) return false;
        PreparedFile that = (PreparedFile) other;
        if (!Checks.areEqual(tempFile, that.tempFile)) return false;
        if (!Checks.areEqual(fileName, that.fileName)) return false;
        if (sizeBytes != that.sizeBytes) return false;
        if (!Checks.areEqual(mime, that.mime)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31, starting from tempFile's hash.
        // Because tempFile and mime are dereferenced directly, both must be non-null for hashCode
        // to work; fileName is handed to the shared step helper.
        int result = SharedHelpers.hashStringStep(tempFile.hashCode() * 31, 31, fileName);
        result = (Long.hashCode(sizeBytes) + result) * 31;
        return mime.hashCode() + result;
    }

    @Override
    public String toString() {
        return "PreparedFile(tempFile=" + tempFile + ", fileName=" + fileName + ", sizeBytes=" + sizeBytes + ", mime=" + mime + ")";
    }
}
