package w;

import runtime.IntRef;

/** Int holder under its short name; an IntRef with the field {@code value}. */
public class l_2 extends IntRef {
    public l_2() {
    }

    /** The argument is ignored; the value starts at 0. */
    public l_2(int ignored) {
    }
}
