/*
 * Value holder that wraps one JSONObject as a ThemeColors subtype. Equality, hash and string form
 * all come from that object. JSONObject does not override equals, so two instances are equal only
 * when they wrap the same JSONObject. hashCode dereferences json, so it needs a non-null value.
 */
package app.ui;

import org.json.JSONObject;

import common.ThemeColors;
import runtime.Checks;

public final class LimitExceeded extends ThemeColors {
    public final JSONObject json;
    public LimitExceeded(JSONObject json) { this.json = json; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LimitExceeded)) return false;
        LimitExceeded that = (LimitExceeded) other;
        if (!Checks.areEqual(json, that.json)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return json.hashCode();
    }

    @Override
    public String toString() {
        return "LimitExceeded(json=" + json + ")";
    }
}
