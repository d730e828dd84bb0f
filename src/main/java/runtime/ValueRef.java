package runtime;

/** Object holder for the drag state of a bubble; an ObjectRef. */
public class ValueRef extends ObjectRef {
    public ValueRef() {
    }

    /** The argument is ignored; the value starts null. */
    public ValueRef(int ignored) {
    }
}
