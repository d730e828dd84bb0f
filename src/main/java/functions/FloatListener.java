package functions;

/**
 * One-argument callback (Kotlin Function1); the argument may be any object, not only a Float.
 * It is a v.l_2, so it can be handed to ChatStateStore.updateState.
 */
public interface FloatListener extends v.l_2 {
}
