package collections;

import java.util.Iterator;
import java.util.List;
import kotlin.jvm.functions.Function1;

/** Kotlin MutableList.removeAll(predicate). */
public abstract class ListRemoval {

    /**
     * Removes, in place, every element for which the predicate returns true. Returns whether
     * anything was removed.
     */
    public static boolean removeAll(List list, Function1 predicate) {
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
