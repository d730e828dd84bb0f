package collect;

import collections.ListUtils;

/** listOf (a one-element list) is inherited from ListUtils. */
public abstract class Lists extends ListUtils {
}
