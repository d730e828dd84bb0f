package collections;

/** sizeHint (a capacity for a new ArrayList) is inherited from ListUtils3. */
public abstract class CollectionUtils extends ListUtils3 {
}
