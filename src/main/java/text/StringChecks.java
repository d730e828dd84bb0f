package text;

/**
 * String tests with the behaviour of the Kotlin functions of the same meaning (StringsKt). A
 * character counts as whitespace as in Kotlin: Character.isWhitespace or Character.isSpaceChar,
 * so no-break spaces are whitespace too.
 */
public abstract class StringChecks {

    /** Kotlin Char.isWhitespace. */
    static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /** Kotlin isBlank: empty or whitespace only. */
    public static boolean isBlank(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            if (!isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Kotlin isNullOrBlank: null, empty or whitespace only. */
    public static boolean isNullOrBlank(CharSequence s) {
        return s == null || isBlank(s);
    }

    /** A blank tag (empty or whitespace only): the same test as isBlank. */
    public static boolean isBlankTag(CharSequence s) {
        return isBlank(s);
    }

    /** True when the text has a character other than whitespace: the negation of isBlank. */
    public static boolean hasText(CharSequence s) {
        return !isBlank(s);
    }

    /** Kotlin contains(other) with case taken into account. */
    public static boolean containsText(CharSequence s, CharSequence other) {
        return StringUtils.contains(s, other, false);
    }

    /** Kotlin equals(a, b, ignoreCase = true): two nulls are equal, one null is not. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Kotlin startsWith(prefix, ignoreCase). */
    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        if (!ignoreCase) {
            return s.startsWith(prefix);
        }
        return s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /** Kotlin endsWith(suffix, ignoreCase). */
    public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
        if (!ignoreCase) {
            return s.endsWith(suffix);
        }
        return s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
    }
}
