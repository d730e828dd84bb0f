/*
 * Holds an attached file's id, name, size and mime type, and compares by all four fields. id and
 * name must be non-null, while mime may be null.
 */
package app.ui;

import androidx.media3.common.SharedHelpers;

import runtime.Checks;

public final class FileAttachment {
    public final String id;
    public final String name;
    public final long size;
    public final String mime;
    public FileAttachment(final String id, final String name, final long size, final String mime) {
        // A null id or name throws here, and mime is not checked.
        Checks.checkParameterNotNull("id", id);
        Checks.checkParameterNotNull("name", name);
        this.id = id;
        this.name = name;
        this.size = size;
        this.mime = mime;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FileAttachment)) {
            return false;
        }
        final FileAttachment daniFileAttachment = (FileAttachment) other;
        return Checks.areEqual(this.id, daniFileAttachment.id) && Checks.areEqual(this.name, daniFileAttachment.name) && this.size == daniFileAttachment.size && Checks.areEqual(this.mime, daniFileAttachment.mime);
    }

    @Override
    public int hashCode() {
        // The hash folds id, name, size and mime in that order with multiplier 31. A null mime
        // adds 0.
        final int idNameHash = SharedHelpers.hashStringStep(this.id.hashCode() * 31, 31, this.name);
        return (this.mime == null ? 0 : this.mime.hashCode()) + (Long.hashCode(this.size) + idNameHash) * 31;
    }

    @Override
    public String toString() {
        // The printed class name is DaniFileAttachment.
        return "DaniFileAttachment(id=" + this.id + ", name=" + this.name + ", size=" + this.size + ", mime=" + this.mime + ")";
    }
}
