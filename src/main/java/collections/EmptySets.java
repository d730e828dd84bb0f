package collections;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/**
 * The immutable empty set (Kotlin EmptySet). It equals any empty set and prints as "[]";
 * adding to it throws UnsupportedOperationException. p.l_2.a is the same object.
 */
public final class EmptySets extends AbstractSet implements Serializable {
    public static final EmptySets EMPTY = new EmptySets();

    private EmptySets() {
    }

    @Override
    public Iterator iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public int size() {
        return 0;
    }
}
