package functions;

/** One-argument callback (Kotlin Function1) under another name; a v.l_2. */
public interface UnaryFunction extends v.l_2 {
}
