package u;

import math.MathUtils;

/** Kotlin coerceAtLeast, coerceIn and roundToInt under short names; see math.MathUtils. */
public abstract class a_2 {

    /** Kotlin coerceAtLeast. */
    public static float a(float value, float min) {
        return MathUtils.coerceAtLeast(value, min);
    }

    /** Kotlin coerceIn. */
    public static float f(float value, float min, float max) {
        return MathUtils.coerceIn(value, min, max);
    }

    /** Kotlin coerceIn. */
    public static int g(int value, int min, int max) {
        return MathUtils.coerceIn(value, min, max);
    }

    /** Kotlin coerceIn. */
    public static long h(long value, long min, long max) {
        return MathUtils.clampLong(value, min, max);
    }

    /** Kotlin roundToInt. */
    public static int j(float value) {
        return MathUtils.roundToInt(value);
    }
}
