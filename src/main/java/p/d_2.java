package p;

import collections.ListUtils;

/** Kotlin collectionSizeOrDefault under a short name. */
public abstract class d_2 {

    /** A capacity for a new ArrayList, not a copy: see ListUtils.collectionSizeOrDefault. */
    public static int p0(Iterable iterable) {
        return ListUtils.collectionSizeOrDefault(iterable);
    }
}
