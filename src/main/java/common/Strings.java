package common;

import text.StringUtils;

/** trim is inherited from text.StringUtils. */
public abstract class Strings extends StringUtils {
}
