package runtime;

/** Lambda base class; a LambdaBase. */
public abstract class BackgroundTask extends LambdaBase {
    public BackgroundTask() {
    }
}
