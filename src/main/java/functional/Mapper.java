package functional;

/** Maps one value to another (Guava Function). */
public interface Mapper {
    Object apply(Object input);
}
