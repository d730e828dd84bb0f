package collections;

import java.util.ArrayList;
import java.util.Collection;

/**
 * More Kotlin collection helpers. toMutableList and toSet are inherited from ListUtils. copyOf,
 * sizeHint, sizeOf and sizeOrDefault all return a capacity for a new ArrayList (the size of a
 * Collection, else 10); none of them copies anything.
 */
public abstract class ListUtils3 extends ListUtils {

    /** A capacity, not a copy: see ListUtils.collectionSizeOrDefault. */
    public static int copyOf(Iterable iterable) {
        return collectionSizeOrDefault(iterable);
    }

    /** A capacity: see ListUtils.collectionSizeOrDefault. */
    public static int sizeHint(Iterable iterable) {
        return collectionSizeOrDefault(iterable);
    }

    /** A capacity: see ListUtils.collectionSizeOrDefault. */
    public static int sizeOf(Iterable iterable) {
        return collectionSizeOrDefault(iterable);
    }

    /** A capacity: see ListUtils.collectionSizeOrDefault. */
    public static int sizeOrDefault(Iterable iterable) {
        return collectionSizeOrDefault(iterable);
    }

    /** Kotlin Collection.plus(element): see ListUtils.append. */
    public static ArrayList plus(Collection collection, Object element) {
        return append(collection, element);
    }
}
