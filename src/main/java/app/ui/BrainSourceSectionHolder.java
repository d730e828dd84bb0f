/*
 * Pairs a card layout with its ModelSettingsTask as an immutable value object whose equality, hash
 * and text form are built from both fields. Neither field is null-checked, so equals and hashCode
 * throw NullPointerException if either is null.
 */
package app.ui;

import android.widget.LinearLayout;

public final class BrainSourceSectionHolder {
    public final LinearLayout card;
    public final ModelSettingsTask syncFromServerIfUntouched;
    public BrainSourceSectionHolder(LinearLayout card, ModelSettingsTask syncFromServerIfUntouched) {
        this.card = card;
        this.syncFromServerIfUntouched = syncFromServerIfUntouched;
}

    public boolean equals(Object any) {
        if (this == any) return true;
        if (!(any instanceof BrainSourceSectionHolder)) return false;
        BrainSourceSectionHolder other = (BrainSourceSectionHolder) any;
        if (!this.card.equals(other.card)) return false;
        if (!this.syncFromServerIfUntouched.equals(other.syncFromServerIfUntouched)) return false;
        return true;
    }

    public int hashCode() {
        // Mixes both fields as card hash times 31 plus task hash, which keeps it consistent with
        // equals comparing both fields.
        return this.syncFromServerIfUntouched.hashCode() + this.card.hashCode() * 31;
    }

    public String toString() {
        return "BrainSourceSectionHolder(card=" + this.card + ", syncFromServerIfUntouched=" + this.syncFromServerIfUntouched + ")";
    }
}
