package async;

/**
 * Opaque type that TaskRunnable's library branches cast to before handing it to Util. No member
 * is used.
 */
public interface ThreadHandler {
}
