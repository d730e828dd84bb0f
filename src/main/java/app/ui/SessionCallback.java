package app.ui;

/**
 * The "blur enabled" predicate of BlurEdgeLayout, read at every draw. The result is a Boolean; the
 * main screen supplies it.
 */
public interface SessionCallback {
    Object get();
}
