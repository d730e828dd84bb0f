/*
 * Value holder pairing a markup tool and an icon with a label, with field-by-field equality,
 * hashing and a readable toString.
 */
package app.ui;

import runtime.Checks;

public final class ToolSpec {
    public final MarkupTool tool;
    public final IconName icon;
    public final String label;

    public ToolSpec(MarkupTool colorSpec, IconName iconName, String str) {
        this.tool = colorSpec;
        this.icon = iconName;
        this.label = str;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ToolSpec)) {
            return false;
        }
        ToolSpec toolSpec = (ToolSpec) obj;
        // tool and icon are compared by reference, and label by value.
        if (this.tool != toolSpec.tool || this.icon != toolSpec.icon || !Checks.areEqual(this.label, toolSpec.label)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // The hash chains tool, icon and label with a multiplier of 31: hashes 1, 2 and 3 give
        // (1·31 + 2)·31 + 3 = 1026.
        return this.label.hashCode() + ((this.icon.hashCode() + (this.tool.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        MarkupTool colorSpec = this.tool;
        IconName iconName = this.icon;
        String str = this.label;
        StringBuilder sb = new StringBuilder();
        sb.append("ToolSpec(tool=");
        sb.append(colorSpec);
        sb.append(", icon=");
        sb.append(iconName);
        sb.append(", label=");
        sb.append(str);
        sb.append(")");
        return sb.toString();
    }
}
