package runtime;

/** Lambda base class; a LambdaBase. */
public abstract class FunctionBase extends LambdaBase {
    public FunctionBase() {
    }
}
