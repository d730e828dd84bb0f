package runtime;

/** Long holder despite its name (a timestamp in milliseconds at its users); a LongRef. */
public class BoolRef extends LongRef {
    public BoolRef() {
    }

    /** The argument is ignored; the value starts at 0. */
    public BoolRef(int ignored) {
    }
}
