package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import kotlin.jvm.functions.Function1;

/**
 * Static list helpers with the behaviour of the Kotlin collection functions of the same name
 * (CollectionsKt). Every result is a new collection; the arguments are never changed.
 */
public abstract class ListUtils {

    /** Kotlin Collection.plus(element): a new list with the element added at the end. */
    public static ArrayList append(Collection collection, Object element) {
        ArrayList result = new ArrayList(collection.size() + 1);
        result.addAll(collection);
        result.add(element);
        return result;
    }

    /**
     * Kotlin mapCapacity: the initial capacity for a hash set or map that will hold expectedSize
     * entries without rehashing.
     */
    public static int capacityFor(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < 1073741824) {
            return (int) ((float) expectedSize / 0.75f + 1.0f);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Kotlin collectionSizeOrDefault(10): the size of a Collection, 10 for any other Iterable.
     * The result is a capacity for a new ArrayList, not a copy.
     */
    public static int collectionSizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }

    /** Kotlin distinct: the elements without duplicates, in first-seen order. */
    public static List distinct(Iterable iterable) {
        LinkedHashSet set = new LinkedHashSet();
        for (Object element : iterable) {
            set.add(element);
        }
        return new ArrayList(set);
    }

    /** Kotlin first: the first element; an empty list throws NoSuchElementException. */
    public static Object first(List list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        return list.get(0);
    }

    /** Kotlin last: the last element; an empty list throws NoSuchElementException. */
    public static Object last(List list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        return list.get(list.size() - 1);
    }

    /** Kotlin firstOrNull: the first element, or null for an empty list. */
    public static Object firstOrNull(List list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /** Kotlin getOrNull: the element at index, or null when the index is out of range. */
    public static <T> T getOrNull(List<? extends T> list, int index) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /**
     * Kotlin joinToString$default without the limit and truncated arguments. Bits of mask mark the
     * arguments left at their defaults: 1 separator (", "), 2 prefix (""), 4 postfix (""), 32
     * transform (none); bits 8 and 16 stand for the default limit (-1, no limit) and truncated.
     */
    public static String joinToString(Iterable iterable, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function1 transform, int mask) {
        if ((mask & 1) != 0) {
            separator = ", ";
        }
        if ((mask & 2) != 0) {
            prefix = "";
        }
        if ((mask & 4) != 0) {
            postfix = "";
        }
        if ((mask & 32) != 0) {
            transform = null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        int count = 0;
        for (Object element : iterable) {
            if (++count > 1) {
                sb.append(separator);
            }
            if (transform != null) {
                sb.append((CharSequence) transform.invoke(element));
            } else if (element == null || element instanceof CharSequence) {
                sb.append((CharSequence) element);
            } else if (element instanceof Character) {
                sb.append(((Character) element).charValue());
            } else {
                sb.append(element.toString());
            }
        }
        sb.append(postfix);
        return sb.toString();
    }

    /** Kotlin listOf(element): an immutable list holding only that element. */
    public static <T> List<T> listOf(T element) {
        return Collections.singletonList(element);
    }

    /** Kotlin take: the first n elements (all of them when there are fewer). */
    public static List take(Iterable iterable, int n) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
        }
        ArrayList result = new ArrayList();
        if (n == 0) {
            return result;
        }
        for (Object element : iterable) {
            result.add(element);
            if (result.size() == n) {
                break;
            }
        }
        return result;
    }

    /** Kotlin takeLast: the last n elements (all of them when there are fewer). */
    public static List takeLast(List list, int n) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
        }
        int size = list.size();
        return new ArrayList(list.subList(size - Math.min(n, size), size));
    }

    /** Kotlin toMutableList: a new ArrayList with the same elements. */
    public static ArrayList toMutableList(Collection collection) {
        return new ArrayList(collection);
    }

    /** Kotlin toSet: the elements as a set that keeps first-seen order. */
    public static <T> Set<T> toSet(Iterable<? extends T> iterable) {
        LinkedHashSet<T> set = iterable instanceof Collection
                ? new LinkedHashSet<T>(capacityFor(((Collection) iterable).size()))
                : new LinkedHashSet<T>();
        for (T element : iterable) {
            set.add(element);
        }
        return set;
    }
}
