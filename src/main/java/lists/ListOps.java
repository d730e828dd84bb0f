package lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import collections.ListUtils;
import kotlin.jvm.functions.Function1;

/** Kotlin joinToString and sortedWith for any Iterable. */
public abstract class ListOps {

    /** Kotlin joinToString$default: see ListUtils.joinToString for the mask bits. */
    public static String join(Iterable iterable, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function1 transform, int mask) {
        return ListUtils.joinToString(iterable, separator, prefix, postfix, transform, mask);
    }

    /**
     * Kotlin sortedWith: a new list with the elements in comparator order. The sort is stable, so
     * elements that compare equal keep their order.
     */
    public static <T> List<T> sortedWith(Iterable<? extends T> iterable, Comparator<? super T> comparator) {
        ArrayList<T> result = new ArrayList<>();
        for (T element : iterable) {
            result.add(element);
        }
        Collections.sort(result, comparator);
        return result;
    }
}
