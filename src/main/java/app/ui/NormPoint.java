/*
 * Immutable pair of float coordinates with value equality.
 */
package app.ui;

public final class NormPoint {
    public final float x;
    public final float y;

    public NormPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NormPoint)) return false;
        NormPoint that = (NormPoint) other;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching how
        // Float.hashCode behaves.
        return Float.compare(this.x, that.x) == 0
                && Float.compare(this.y, that.y) == 0;
    }

    @Override
    public final int hashCode() {
        int result = Float.hashCode(x);
        result = 31 * result + Float.hashCode(y);
        return result;
    }

    @Override
    public final String toString() {
        return "NormPoint(x=" + x + ", y=" + y + ")";
    }
}
