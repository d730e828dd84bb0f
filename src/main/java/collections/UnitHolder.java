package collections;

/** The empty list under another name (not Unit); an EmptyList. */
public final class UnitHolder extends EmptyList {
    public static final UnitHolder INSTANCE = new UnitHolder();

    private UnitHolder() {
    }
}
