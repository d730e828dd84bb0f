package TextUtils2;

/**
 * Kept under this name for the callers that write TextUtils2.StringUtils in full; every function
 * is inherited from text.StringUtils.
 */
public abstract class StringUtils extends text.StringUtils {
}
