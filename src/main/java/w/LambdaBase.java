package w;

/** Lambda base class; a FunctionBase, as DispatchingClickListener requires of its callbacks. */
public abstract class LambdaBase extends runtime.FunctionBase {
    public LambdaBase() {
    }
}
