package collections;

import java.util.Set;

/** Kotlin Set.minus(element), under the name its caller uses. */
public abstract class SetHelper {

    /** Kotlin Set.minus(element): see SetUtils.minus. */
    public static Set minus(Set set, Object key) {
        return SetUtils.minus(set, key);
    }
}
