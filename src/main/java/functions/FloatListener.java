package functions;

import kotlin.jvm.functions.Function1;

/**
 * One-argument callback (Kotlin Function1); the argument may be any object, not only a Float.
 * It is a Function1, so it can be handed to ChatStateStore.updateState.
 */
public interface FloatListener extends Function1 {
}
