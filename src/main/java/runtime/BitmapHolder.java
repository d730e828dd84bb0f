package runtime;

/**
 * The object holder most files use (for bitmaps, views, strings and more). It is also a
 * CompositionState and an ObjectRef, which take the same objects.
 */
public class BitmapHolder extends CompositionState {
    public BitmapHolder() {
    }

    /** The argument is ignored; the value starts null. */
    public BitmapHolder(int ignored) {
    }
}
