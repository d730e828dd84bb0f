package C;

import text.StringChecks;

/** Kotlin isBlank and startsWith under short names. */
public abstract class n_2 {

    /** Kotlin isBlank: see text.StringChecks.isBlank. */
    public static boolean q0(CharSequence s) {
        return StringChecks.isBlank(s);
    }

    /** Kotlin startsWith(prefix, ignoreCase): see text.StringChecks.startsWith. */
    public static boolean u0(String s, String prefix, boolean ignoreCase) {
        return StringChecks.startsWith(s, prefix, ignoreCase);
    }
}
