package math;

/**
 * Numeric helpers with the behaviour of Kotlin's coerceIn, coerceAtLeast, coerceAtMost
 * (RangesKt) and roundToInt (MathKt), under the several names the callers use.
 */
public abstract class MathUtils {

    /** Kotlin coerceIn: value limited to [min, max]; min > max throws IllegalArgumentException. */
    public static int coerceIn(int value, int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + ".");
        }
        if (value < min) {
            return min;
        }
        return value > max ? max : value;
    }

    /** Kotlin coerceIn: value limited to [min, max]; min > max throws IllegalArgumentException. */
    public static float coerceIn(float value, float min, float max) {
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + ".");
        }
        if (value < min) {
            return min;
        }
        return value > max ? max : value;
    }

    /** Kotlin coerceIn for long values. */
    public static long clampLong(long value, long min, long max) {
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + ".");
        }
        if (value < min) {
            return min;
        }
        return value > max ? max : value;
    }

    /** Kotlin coerceIn for double values. */
    public static double clampDouble(double value, double min, double max) {
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + ".");
        }
        if (value < min) {
            return min;
        }
        return value > max ? max : value;
    }

    /** The same as coerceIn. */
    public static int clamp(int value, int min, int max) {
        return coerceIn(value, min, max);
    }

    /** The same as coerceIn. */
    public static float clamp(float value, float min, float max) {
        return coerceIn(value, min, max);
    }

    /** The same as coerceIn. */
    public static int clampInt(int value, int min, int max) {
        return coerceIn(value, min, max);
    }

    /** The same as coerceIn. */
    public static float clampFloat(float value, float min, float max) {
        return coerceIn(value, min, max);
    }

    /** Kotlin coerceAtLeast: value, or min when value is smaller. */
    public static int atLeastInt(int value, int min) {
        return value < min ? min : value;
    }

    /** Kotlin coerceAtLeast: value, or min when value is smaller. */
    public static long coerceAtLeast(long value, long min) {
        return value < min ? min : value;
    }

    /** Kotlin coerceAtLeast: value, or min when value is smaller. */
    public static float coerceAtLeast(float value, float min) {
        return value < min ? min : value;
    }

    /** The same as coerceAtLeast. */
    public static long atLeast(long value, long min) {
        return coerceAtLeast(value, min);
    }

    /** The same as coerceAtLeast. */
    public static float atLeast(float value, float min) {
        return coerceAtLeast(value, min);
    }

    /** The same as coerceAtLeast. */
    public static long max(long value, long min) {
        return coerceAtLeast(value, min);
    }

    /** The same as coerceAtLeast. */
    public static float max(float value, float min) {
        return coerceAtLeast(value, min);
    }

    /** Kotlin coerceAtMost: value, or max when value is larger. */
    public static float atMost(float value, float max) {
        return value > max ? max : value;
    }

    /** The same as atMost (Kotlin coerceAtMost). */
    public static float min(float value, float max) {
        return atMost(value, max);
    }

    /** Kotlin roundToInt: Math.round; NaN throws IllegalArgumentException. */
    public static int roundToInt(float value) {
        if (Float.isNaN(value)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(value);
    }

    /** The same as roundToInt. */
    public static int round(float value) {
        return roundToInt(value);
    }
}
