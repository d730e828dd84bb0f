package runtime;

/** Lambda base class; a LambdaBase. */
public abstract class CallbackBase extends LambdaBase {
    public CallbackBase() {
    }
}
