package p;

import java.util.Set;

import collections.SetUtils;

/** Kotlin Set.minus(element) under a short name. */
public abstract class n_2 {

    /** A new set without the element: see SetUtils.minus. */
    public static Set m0(Set set, Object element) {
        return SetUtils.minus(set, element);
    }
}
