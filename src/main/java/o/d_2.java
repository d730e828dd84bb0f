package o;

import core.CopyResult;

/** Short name of the Unit singleton; {@link #a} is CopyResult.INSTANCE. */
public final class d_2 {
    public static final CopyResult a = CopyResult.INSTANCE;

    private d_2() {
    }
}
