package runtime;

/** Boolean holder under another name; a BooleanRef. */
public class BooleanHolder extends BooleanRef {
    public BooleanHolder() {
    }

    /** The argument is ignored; the value starts false. */
    public BooleanHolder(int ignored) {
    }
}
