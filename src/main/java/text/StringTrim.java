package text;

/** normalize (a trim) is inherited from StringUtils. */
public abstract class StringTrim extends StringUtils {
}
