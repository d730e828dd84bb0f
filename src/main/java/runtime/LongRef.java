package runtime;

import java.io.Serializable;

/**
 * Mutable long holder (Kotlin Ref.LongRef). BoolRef and w.m_2 are subclasses, so one object is
 * always read and written through the single field {@link #value}.
 */
public class LongRef implements Serializable {
    public long value;

    public LongRef() {
    }

    /** The argument is ignored; the value starts at 0. */
    public LongRef(int ignored) {
    }
}
