package p;

import java.util.Set;

import collections.EmptySets;

/** The empty set under its short name; {@link #a} is EmptySets.EMPTY. */
public final class l_2 {
    public static final Set a = EmptySets.EMPTY;

    private l_2() {
    }
}
