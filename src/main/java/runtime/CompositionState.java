package runtime;

/** Object holder under another name; an ObjectRef. */
public class CompositionState extends ObjectRef {
    public CompositionState() {
    }

    /** The argument is ignored; the value starts null. */
    public CompositionState(int ignored) {
    }
}
