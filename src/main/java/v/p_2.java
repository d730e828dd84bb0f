package v;

/** Two-argument callback (Kotlin Function2) under its short name {@code b}. */
public interface p_2 {
    Object b(Object first, Object second);
}
