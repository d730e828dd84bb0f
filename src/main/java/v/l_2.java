package v;

/** One-argument callback (Kotlin Function1). */
public interface l_2 {
    Object invoke(Object value);
}
