package w;

import runtime.Checks;

/** Short names for the null and equality checks of {@link runtime.Checks}. */
public final class f_2 {
    private f_2() {
    }

    /** areEqual: two nulls are equal. */
    public static boolean a(Object first, Object second) {
        return Checks.areEqual(first, second);
    }

    /** checkNotNull. */
    public static void b(Object value) {
        Checks.checkNotNull(value);
    }

    /** Expression check: NullPointerException("&lt;expression&gt; must not be null"). */
    public static void d(String expression, Object value) {
        Checks.checkNotNullExpressionValue(expression, value);
    }

    /** Parameter check. */
    public static void e(String name, Object value) {
        Checks.checkNotNullParameter(name, value);
    }

    /** Always throws for an uninitialised lateinit property. */
    public static void g(String propertyName) {
        Checks.throwUninitializedPropertyAccessException(propertyName);
    }
}
