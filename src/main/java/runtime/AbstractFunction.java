package runtime;

/** Lambda base class; a LambdaBase. */
public abstract class AbstractFunction extends LambdaBase {
    public AbstractFunction() {
    }
}
