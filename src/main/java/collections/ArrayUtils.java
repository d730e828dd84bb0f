package collections;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lists.ListOps;

/** Kotlin Array.sortedWith: a new sorted list, the array itself is left as it is. */
public abstract class ArrayUtils {

    /** Kotlin Array.sortedWith: a stable sort into a new list. */
    public static <T> List<T> sortedWith(T[] array, Comparator<? super T> comparator) {
        return ListOps.sortedWith(Arrays.asList(array), comparator);
    }

    /** The same as sortedWith. */
    public static <T> List<T> sortedCopy(T[] array, Comparator<? super T> comparator) {
        return sortedWith(array, comparator);
    }
}
