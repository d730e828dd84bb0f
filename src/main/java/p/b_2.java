package p;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import collections.ListUtils;
import kotlin.jvm.functions.Function1;

/** Kotlin collection functions under short names. */
public abstract class b_2 {

    /** Kotlin toSet: see ListUtils.toSet. */
    public static <T> Set<T> F0(Iterable<? extends T> iterable) {
        return ListUtils.toSet(iterable);
    }

    /** Kotlin getOrNull: see ListUtils.getOrNull. */
    public static <T> T u0(List<? extends T> list, int index) {
        return ListUtils.getOrNull(list, index);
    }

    /** Kotlin joinToString$default: see ListUtils.joinToString for the mask bits. */
    public static String v0(Iterable iterable, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function1 transform, int mask) {
        return ListUtils.joinToString(iterable, separator, prefix, postfix, transform, mask);
    }

    /** Kotlin Collection.plus(element): see ListUtils.append. */
    public static ArrayList y0(Collection collection, Object element) {
        return ListUtils.append(collection, element);
    }
}
