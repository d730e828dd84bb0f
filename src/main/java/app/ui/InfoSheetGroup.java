/*
 * Value holder that pairs a title with a list of entries, with equality, hash and text form all
 * based on both fields.
 */
package app.ui;

import java.util.List;

import runtime.Checks;

public final class InfoSheetGroup {
    public final List entries;
    public final String title;

    public InfoSheetGroup(String title, List entries) {
        this.title = title;
        this.entries = entries;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof InfoSheetGroup)) return false;
        InfoSheetGroup other = (InfoSheetGroup) obj;
        if (!Checks.areEqual(this.title, other.title)) return false;
        return Checks.areEqual(this.entries, other.entries);
    }

    @Override
    public int hashCode() {
        // Computes 31 times the title hash plus the entries hash, consistent with equals. Both
        // fields must be non-null here, or this throws.
        return this.entries.hashCode() + (this.title.hashCode() * 31);
    }

    @Override
    public String toString() {
        return "InfoSheetGroup(title=" + this.title + ", entries=" + this.entries + ")";
    }
}
