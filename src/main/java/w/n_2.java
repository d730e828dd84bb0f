package w;

import runtime.BitmapHolder;

/** Object holder under its short name; a BitmapHolder with the field {@code value}. */
public class n_2 extends BitmapHolder {
    public n_2() {
    }

    /** The argument is ignored; the value starts null. */
    public n_2(int ignored) {
    }
}
