package app.ui;

import android.view.View;

import functions.AcceptCallback;
import runtime.FunctionBase;

// Click listener that runs the wrapped callback; every kind behaves the same.
public final class DispatchingClickListener implements View.OnClickListener {
    public final int kind;
    public final FunctionBase onEvent;

    public DispatchingClickListener(AcceptCallback onEvent, int kind) {
        this.kind = kind;
        // The callback must also extend FunctionBase, or this cast throws.
        this.onEvent = (FunctionBase) onEvent;
    }

    /**
     * kind plays no part here, and the callback's return value is discarded.
     */
    @Override
    public final void onClick(View view) {
        ((AcceptCallback) this.onEvent).execute();
    }
}
