package collections;

import java.util.Arrays;
import java.util.List;

/** Static list helpers with the behaviour of the Kotlin functions of the same name. */
public abstract class ListUtils2 {

    /** Kotlin lastIndex: the index of the last element, -1 for an empty list. */
    public static int lastIndex(List list) {
        return list.size() - 1;
    }

    /** Kotlin listOf(vararg): a fixed-size list view of the array. */
    public static <T> List<T> listOf(T[] elements) {
        return Arrays.asList(elements);
    }

    /** Kotlin Array.asList: a fixed-size list view of the array. */
    public static <T> List<T> asList(T[] elements) {
        return Arrays.asList(elements);
    }
}
