package functions;

/**
 * Two-argument callback (Kotlin Function2). Each default delegates to the next name in the cycle
 * invoke, onResult, b, so an implementer that overrides any one answers all three.
 */
public interface ResultCallback extends v.p_2 {
    default Object invoke(Object first, Object second) {
        return onResult(first, second);
    }

    default Object onResult(Object first, Object second) {
        return b(first, second);
    }

    @Override
    default Object b(Object first, Object second) {
        return invoke(first, second);
    }
}
