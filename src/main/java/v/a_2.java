package v;

/** Zero-argument callback (Kotlin Function0) under its short name {@code a}. */
public interface a_2 {
    Object a();
}
