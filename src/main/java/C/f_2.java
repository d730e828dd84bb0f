package C;

import text.StringUtils;

/** Kotlin trim and trimStart under short names. */
public abstract class f_2 {

    /** Kotlin trim(): see text.StringUtils.trim. */
    public static CharSequence K0(CharSequence s) {
        return StringUtils.trim(s);
    }

    /** Kotlin trimStart(): removes leading whitespace (Character.isWhitespace or isSpaceChar). */
    public static CharSequence N0(CharSequence s) {
        int start = 0;
        while (start < s.length() && (Character.isWhitespace(s.charAt(start)) || Character.isSpaceChar(s.charAt(start)))) {
            start++;
        }
        return s.subSequence(start, s.length());
    }
}
