package TextUtils2;

/** Kotlin compareValues. */
public abstract class Comparisons {

    /** Kotlin compareValues: null sorts before any value, two nulls are equal. */
    public static int compareValues(Comparable a, Comparable b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }
}
