package text;

/** The trim functions are inherited from StringUtils. */
public abstract class TextUtils extends StringUtils {
}
