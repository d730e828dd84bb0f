package collections;

import java.util.LinkedHashSet;
import java.util.Set;

/** Kotlin Set.minus(element), under the name its caller uses. */
public abstract class SetUtils {

    /**
     * Kotlin Set.minus(element): a new set, in the same order, without the given element. The
     * original set is not changed.
     */
    public static Set minus(Set set, Object element) {
        LinkedHashSet result = new LinkedHashSet(ListUtils.capacityFor(set.size()));
        boolean removed = false;
        for (Object item : set) {
            if (!removed && (item == null ? element == null : item.equals(element))) {
                removed = true;
            } else {
                result.add(item);
            }
        }
        return result;
    }
}
