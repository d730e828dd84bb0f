/*
 * Value holder tying a ToolSpec to the container, icon and label views built for its tab, with
 * equals, hashCode and toString over all four fields.
 */
package app.ui;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import runtime.Checks;

public final class ToolTabHolder {
    public final ToolSpec spec;
    public final LinearLayout container;
    public final ImageView iconView;
    public final TextView labelView;

    /**
     * There are no null checks here, but hashCode dereferences every field, so all four must be
     * non-null before the holder is hashed or put in a hash-based collection.
     */
    public ToolTabHolder(ToolSpec spec, LinearLayout container, ImageView iconView, TextView labelView) {
        this.spec = spec;
        this.container = container;
        this.iconView = iconView;
        this.labelView = labelView;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ToolTabHolder)) {
            return false;
        }
        ToolTabHolder other = (ToolTabHolder) obj;
        if (!Checks.areEqual(this.spec, other.spec) || !Checks.areEqual(this.container, other.container) || !Checks.areEqual(this.iconView, other.iconView) || !Checks.areEqual(this.labelView, other.labelView)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses 31-multiplier chaining in the order spec, container, iconView, labelView, which is
        // consistent with equals because both use exactly these four fields.
        return this.labelView.hashCode() + ((this.iconView.hashCode() + ((this.container.hashCode() + (this.spec.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "ToolTabHolder(spec=" + this.spec + ", container=" + this.container + ", iconView=" + this.iconView + ", labelView=" + this.labelView + ")";
    }
}
