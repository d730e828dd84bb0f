package pairs;

import core.BitmapTarget;

/** Pair under another name; a BitmapTarget read through first and second. */
public class ValuePair extends BitmapTarget {
    public ValuePair(Object first, Object second) {
        super(first, second);
    }
}
