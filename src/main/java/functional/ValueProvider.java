package functional;

/** Supplies a value (Guava Supplier). */
public interface ValueProvider {
    Object get();
}
