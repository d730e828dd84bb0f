package strings;

/** Kotlin String.toIntOrNull. */
public abstract class NumberParsing {

    /** The decimal int value of s, or null when s is not a valid int (never throws). */
    public static Integer parseIntOrNull(String s) {
        try {
            return Integer.valueOf(Integer.parseInt(s));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
