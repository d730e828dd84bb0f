package collections;

import java.util.List;

/** The empty list under the names EMPTY and INSTANCE; both are EmptyList.INSTANCE. */
public final class EmptyLists {
    public static final List EMPTY = EmptyList.INSTANCE;
    public static final List INSTANCE = EmptyList.INSTANCE;

    private EmptyLists() {
    }
}
