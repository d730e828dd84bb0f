package runtime;

/** Int holder under another name; an IntRef. */
public class IntHolder extends IntRef {
    public IntHolder() {
    }

    /** The argument is ignored; the value starts at 0. */
    public IntHolder(int ignored) {
    }
}
