package w;

import java.io.Serializable;

/**
 * Mutable boolean holder (Kotlin Ref.BooleanRef). runtime.BooleanRef and its subclasses are the
 * same holder, so one object is read and written through the single field {@link #value}.
 */
public class i_2 implements Serializable {
    public boolean value;

    public i_2() {
    }

    /** The argument is ignored; the value starts false. */
    public i_2(int ignored) {
    }
}
