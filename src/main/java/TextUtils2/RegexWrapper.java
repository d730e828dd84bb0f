package TextUtils2;

import java.util.regex.Pattern;

/** Kotlin Regex: a compiled pattern. */
public final class RegexWrapper {
    public final Pattern pattern;

    public RegexWrapper(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    /** Kotlin Regex.replace: every match in input is replaced by replacement. */
    public String replace(CharSequence input, String replacement) {
        return pattern.matcher(input).replaceAll(replacement);
    }
}
