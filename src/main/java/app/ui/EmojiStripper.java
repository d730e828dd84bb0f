/*
 * Removes emoji and related symbol code points from a string and then tidies the spacing of what
 * remains. stripEmoji walks the string by code point and copies only those outside the excluded
 * ranges. It then collapses whitespace runs, trims, applies a character substitution, and trims
 * again.
 */
package app.ui;

import TextUtils2.RegexWrapper;
import TextUtils2.StringUtils;
import runtime.Checks;

public abstract class EmojiStripper {
    /**
     * Matches runs of two or more whitespace characters, so "a \t b" collapses to "a b".
     */
    public static final RegexWrapper whitespacePattern = new RegexWrapper("\\s{2,}");

    public static final String stripEmoji(String str) {
        String sb2;
        if(str.length() == 0) {
            sb2 = "";
        } else {
            StringBuilder sb3 = new StringBuilder(str.length());
            int cpCount = 0;
            while(cpCount < str.length()) {
                int cp = str.codePointAt(cpCount);
                // charCount is 2 for supplementary code points such as most emoji, so the index
                // skips both surrogates and never splits a pair.
                int charCount = Character.charCount(cp);
                // Drop emoji, regional indicators, symbol blocks, variation selectors and joiners
                if((127744 > cp || cp >= 129792) && (127462 > cp || cp >= 127488)
                        && (9728 > cp || cp >= 10176) && (8960 > cp || cp >= 9216)
                        && (11088 > cp || cp >= 11094) && cp != 65039 && cp != 65038
                        && cp != 8205 && cp != 8419) {
                    sb3.appendCodePoint(cp);
                }
                cpCount = cpCount + charCount;
            }
            sb2 = sb3.toString();
            Checks.checkNotNullExpressionValue("toString(...)", sb2);
            // Collapsing runs before trimming keeps the gaps left by removed emoji from doubling
            // spaces; the final trim catches edges exposed by the substitution.
            sb2 = StringUtils.trim(StringUtils.replaceChars(StringUtils.trim(whitespacePattern.replace(sb2, " ")).toString(), '·', '•', '|')).toString();
        }
        return sb2;
    }
}
