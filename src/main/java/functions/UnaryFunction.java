package functions;

import kotlin.jvm.functions.Function1;

/** One-argument callback (Kotlin Function1) under another name; a Function1. */
public interface UnaryFunction extends Function1 {
}
