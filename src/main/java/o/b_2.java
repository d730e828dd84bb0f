package o;

import core.BitmapTarget;

/** Pair under its short name; a BitmapTarget read through first and second. */
public class b_2 extends BitmapTarget {
    public b_2(Object first, Object second) {
        super(first, second);
    }
}
