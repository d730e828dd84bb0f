package p;

import collections.EmptyList;

/** The empty list under its short name; an EmptyList. */
public final class j_2 extends EmptyList {
    public static final j_2 a = new j_2();

    private j_2() {
    }
}
