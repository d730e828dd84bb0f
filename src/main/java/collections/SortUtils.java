package collections;

import java.util.Comparator;
import java.util.List;

/** Kotlin Array.sortedWith under another name. */
public abstract class SortUtils {

    /** The same as ArrayUtils.sortedWith: a stable sort into a new list. */
    public static <T> List<T> sortWith(T[] array, Comparator<? super T> comparator) {
        return ArrayUtils.sortedWith(array, comparator);
    }
}
