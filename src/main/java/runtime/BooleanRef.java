package runtime;

/** Boolean holder; the same type as w.i_2, whose field {@code value} it shares. */
public class BooleanRef extends w.i_2 {
    public BooleanRef() {
    }

    /** The argument is ignored; the value starts false. */
    public BooleanRef(int ignored) {
    }
}
