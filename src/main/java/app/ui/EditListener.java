package app.ui;

/**
 * Cancel hook of a running upload call. DaniConnectionCanceller.cancel() invokes it once, before
 * it closes the registered connections.
 */
public interface EditListener {
    void onCancel();
}
