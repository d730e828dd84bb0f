package internal;

/** Lambda base class; a LambdaBase. */
public abstract class AbstractTask extends runtime.LambdaBase {
    public AbstractTask() {
    }
}
