/*
 * Callback that receives the new chat UI snapshot on each state change.
 */
package app.ui;

public interface StateListener {
    void onStateChanged(DaniUiSnapshot daniUiSnapshot);
}
