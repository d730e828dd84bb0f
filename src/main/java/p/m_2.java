package p;

import java.util.List;

import collections.ListUtils;

/** Kotlin listOf(element) under a short name. */
public abstract class m_2 {

    /** A one-element list: see ListUtils.listOf. */
    public static <T> List<T> n0(T element) {
        return ListUtils.listOf(element);
    }
}
