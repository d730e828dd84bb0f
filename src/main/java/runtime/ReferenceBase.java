package runtime;

/**
 * Base of a bound function reference (Kotlin FunctionReferenceImpl), e.g. MainActivity::formatMb.
 * Subclasses call the referenced function on {@link #receiver}; owner, name and signature only
 * describe it.
 */
public abstract class ReferenceBase extends LambdaBase {
    public final Object receiver;

    public ReferenceBase(Object receiver, Class owner, String name, String signature) {
        this.receiver = receiver;
    }
}
