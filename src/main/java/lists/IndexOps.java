package lists;

/** Kotlin throwIndexOverflow, for an index counter that passed Integer.MAX_VALUE. */
public abstract class IndexOps {

    /** Always throws; callers write "throw null;" after it. */
    public static void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }
}
