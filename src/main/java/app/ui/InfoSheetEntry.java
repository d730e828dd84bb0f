/*
 * Holds a title with an optional subtitle and detail, compared and hashed field by field.
 */
package app.ui;

import runtime.Checks;

public final class InfoSheetEntry {
    public final String title;
    public final String subtitle;
    public final String detail;

    public InfoSheetEntry(String title, String subtitle, String detail) {
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
    }

    /**
     * Two entries are equal when all three fields match by Checks.areEqual, checked in the order
     * title, subtitle, detail.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InfoSheetEntry)) {
            return false;
        }
        InfoSheetEntry infoSheetEntry = (InfoSheetEntry) other;
        if (!Checks.areEqual(this.title, infoSheetEntry.title)) {
            return false;
        }
        if (!Checks.areEqual(this.subtitle, infoSheetEntry.subtitle)) {
            return false;
        }
        return Checks.areEqual(this.detail, infoSheetEntry.detail);
    }

    public final int hashCode() {
        // The title is hashed without a null check, while subtitle and detail count as 0 when
        // null. For example, title "a" (hash 97) with both others null gives 97*31*31 = 93217.
        int titleHash = this.title.hashCode() * 31;
        String subtitle = this.subtitle;
        int subtitleHash = (titleHash + (subtitle == null ? 0 : subtitle.hashCode())) * 31;
        String detail = this.detail;
        return subtitleHash + (detail != null ? detail.hashCode() : 0);
    }

    public final String toString() {
        return "InfoSheetEntry(title=" + this.title + ", subtitle=" + this.subtitle + ", detail=" + this.detail + ")";
    }
}
