package app.ui;

import android.view.View;

import functions.AcceptCallback;

// Click listener that runs the wrapped callback; every kind behaves the same.
public final class DispatchingClickListener implements View.OnClickListener {
    public final int kind;
    public final AcceptCallback onEvent;

    public DispatchingClickListener(AcceptCallback onEvent, int kind) {
        this.kind = kind;
        this.onEvent = onEvent;
    }

    /**
     * kind plays no part here, and the callback's return value is discarded.
     */
    @Override
    public final void onClick(View view) {
        this.onEvent.execute();
    }
}
