package runtime;

import java.io.Serializable;

/**
 * Mutable int holder (Kotlin Ref.IntRef). w.l_2 and IntHolder are subclasses, so one object is
 * always read and written through the single field {@link #value}.
 */
public class IntRef implements Serializable {
    public int value;

    public IntRef() {
    }

    /** The argument is ignored; the value starts at 0. */
    public IntRef(int ignored) {
    }
}
