package collections;

import java.util.Iterator;
import java.util.List;

/** Kotlin MutableList.removeAll(predicate). */
public abstract class ListRemoval {

    /**
     * Removes, in place, every element for which the predicate returns true. Returns whether
     * anything was removed.
     */
    public static boolean removeAll(List list, v.l_2 predicate) {
        boolean removed = false;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            if ((Boolean) predicate.invoke(it.next())) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }
}
