package core;

import java.io.Serializable;

/**
 * An immutable pair of two values (Kotlin Pair). The other pair names (o.b_2, pairs.ValuePair)
 * are subclasses, so every pair is read through {@link #first} and {@link #second}.
 */
public class BitmapTarget implements Serializable {
    public final Object first;
    public final Object second;

    public BitmapTarget(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BitmapTarget)) {
            return false;
        }
        BitmapTarget pair = (BitmapTarget) other;
        return runtime.Checks.areEqual(this.first, pair.first) && runtime.Checks.areEqual(this.second, pair.second);
    }

    @Override
    public int hashCode() {
        return (this.first == null ? 0 : this.first.hashCode()) * 31 + (this.second == null ? 0 : this.second.hashCode());
    }

    @Override
    public String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }
}
