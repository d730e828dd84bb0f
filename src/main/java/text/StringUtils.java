package text;

import java.util.ArrayList;
import java.util.List;

/**
 * String functions with the behaviour of the Kotlin functions named in each comment (StringsKt).
 * The tests isBlank, startsWith and endsWith are inherited from StringChecks. Every trim-like
 * function returns a CharSequence; callers call toString() on it.
 */
public abstract class StringUtils extends StringChecks {

    /** Kotlin trim(): removes leading and trailing whitespace. */
    public static CharSequence trim(CharSequence s) {
        int start = 0;
        int end = s.length();
        while (start < end && isWhitespace(s.charAt(start))) {
            start++;
        }
        while (end > start && isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return s.subSequence(start, end);
    }

    /** The same as trim. */
    public static CharSequence trimmed(CharSequence s) {
        return trim(s);
    }

    /** The same as trim. */
    public static CharSequence normalize(CharSequence s) {
        return trim(s);
    }

    /** Kotlin trimEnd(vararg chars): removes trailing characters that are in chars. */
    public static String trimEnd(String s, char... chars) {
        int end = s.length();
        while (end > 0 && contains(chars, s.charAt(end - 1))) {
            end--;
        }
        return s.substring(0, end);
    }

    /**
     * Kotlin trim(vararg chars): removes leading and trailing characters that are in chars, for
     * example separator dots and bars left at the ends.
     */
    public static String replaceChars(String s, char... chars) {
        int start = 0;
        int end = s.length();
        while (start < end && contains(chars, s.charAt(start))) {
            start++;
        }
        while (end > start && contains(chars, s.charAt(end - 1))) {
            end--;
        }
        return s.substring(start, end);
    }

    private static boolean contains(char[] chars, char c) {
        for (char x : chars) {
            if (x == c) {
                return true;
            }
        }
        return false;
    }

    /** Kotlin contains(other, ignoreCase). */
    public static boolean contains(CharSequence s, CharSequence other, boolean ignoreCase) {
        return indexOf(s, other.toString(), 0, ignoreCase) >= 0;
    }

    /**
     * Kotlin indexOf$default with the receiver in third place. Bit 2 of mask leaves startIndex at
     * its default 0 and bit 4 leaves ignoreCase at its default false.
     */
    public static int indexOf(int startIndex, int mask, CharSequence s, String needle, boolean ignoreCase) {
        if ((mask & 2) != 0) {
            startIndex = 0;
        }
        if ((mask & 4) != 0) {
            ignoreCase = false;
        }
        return indexOf(s, needle, startIndex, ignoreCase);
    }

    private static int indexOf(CharSequence s, String needle, int startIndex, boolean ignoreCase) {
        if (!ignoreCase && s instanceof String) {
            return ((String) s).indexOf(needle, startIndex);
        }
        String text = s.toString();
        for (int i = Math.max(startIndex, 0); i <= text.length() - needle.length(); i++) {
            if (text.regionMatches(ignoreCase, i, needle, 0, needle.length())) {
                return i;
            }
        }
        return -1;
    }

    /** Kotlin removePrefix: s without the prefix, or s unchanged when it does not start with it. */
    public static String removePrefix(String s, CharSequence prefix) {
        String p = prefix.toString();
        return s.startsWith(p) ? s.substring(p.length()) : s;
    }

    /**
     * Kotlin split(vararg delimiters): the pieces between any of the delimiters. Unlike
     * String.split, empty pieces (also trailing ones) are kept.
     */
    public static List<String> split(CharSequence s, char[] delimiters) {
        ArrayList<String> pieces = new ArrayList<>(10);
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (contains(delimiters, s.charAt(i))) {
                pieces.add(s.subSequence(start, i).toString());
                start = i + 1;
            }
        }
        pieces.add(s.subSequence(start, s.length()).toString());
        return pieces;
    }

    /** Kotlin substringBefore: the text before the first delimiter, or all of s without one. */
    public static String substringBefore(String s, String delimiter) {
        int index = s.indexOf(delimiter);
        return index == -1 ? s : s.substring(0, index);
    }

    /** Kotlin substringAfterLast: the text after the last delimiter, or missing without one. */
    public static String substringAfterLast(String s, char delimiter, String missing) {
        int index = s.lastIndexOf(delimiter);
        return index == -1 ? missing : s.substring(index + 1);
    }

    /** Kotlin substringAfterLast, for example the extension of a file name. */
    public static String replace(String s, char delimiter, String missing) {
        return substringAfterLast(s, delimiter, missing);
    }

    /** Kotlin take: the first n characters (all of s when it is shorter). */
    public static String take(int n, String s) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested character count " + n + " is less than zero.");
        }
        return s.substring(0, Math.min(n, s.length()));
    }

    /** The same as take. */
    public static String firstChars(int n, String s) {
        return take(n, s);
    }

    /** Kotlin takeLast: the last n characters (all of s when it is shorter). */
    public static String takeLast(int n, String s) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested character count " + n + " is less than zero.");
        }
        int length = s.length();
        return s.substring(length - Math.min(n, length));
    }

    /**
     * True for a ParcelFileDescriptor mode string that allows writing ("w", "wa", "wt", "rw",
     * "rwt"), false for "r".
     */
    public static boolean isWriteMode(String mode) {
        return mode.indexOf('w') >= 0;
    }

    /** Kotlin requireNonNegativeLimit from Regex.split: a negative limit throws. */
    public static void resetCounter(int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("Limit must be non-negative, but was " + limit);
        }
    }
}
