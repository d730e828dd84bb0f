package w;

import runtime.LambdaBase;

/**
 * Base of a reference to a local function (Kotlin FunctionReferenceImpl). The signature, the JVM
 * name and descriptor of the referenced function, only describes it.
 */
public abstract class d_2 extends LambdaBase {
    public d_2(String signature) {
    }
}
