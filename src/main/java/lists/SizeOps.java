package lists;

import collections.ListUtils3;

/** sizeHint (a capacity for a new ArrayList) is inherited from ListUtils3. */
public abstract class SizeOps extends ListUtils3 {
}
