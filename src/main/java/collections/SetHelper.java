package collections;

import java.util.Set;

/** Kotlin Set.minus(element), under the name its caller uses. */
public abstract class SetHelper {

    /** Kotlin Set.minus(element): see SetUtils.retainMatching. The key is removed, not added. */
    public static Set withKey(Set set, Object key) {
        return SetUtils.retainMatching(set, key);
    }
}
