package runtime;

/** Lambda base class; a TaskBase and so a BaseTask. */
public abstract class LambdaBase extends TaskBase {
    public LambdaBase() {
    }
}
