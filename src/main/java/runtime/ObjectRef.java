package runtime;

import java.io.Serializable;

/**
 * Mutable object holder (Kotlin Ref.ObjectRef). CompositionState, BitmapHolder, ValueRef and
 * w.n_2 are subclasses, so one object is always read and written through the single field
 * {@link #value}.
 */
public class ObjectRef implements Serializable {
    public Object value;

    public ObjectRef() {
    }

    /** The argument is ignored; the value starts null. */
    public ObjectRef(int ignored) {
    }
}
