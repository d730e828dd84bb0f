package core;

/**
 * The Unit singleton (Kotlin Unit): returned by every side-effect callback. INSTANCE and value are
 * the same object.
 */
public final class CopyResult {
    public static final CopyResult INSTANCE = new CopyResult();
    public static final CopyResult value = INSTANCE;

    private CopyResult() {
    }
}
