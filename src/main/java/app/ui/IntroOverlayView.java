package app.ui;

import android.content.Context;

import functions.AcceptCallback;

/**
 * The layer laid over the main screen during the launch intro. It draws nothing of its own and
 * stops taps from reaching the screen below until the intro ends; its owner drives the intro and
 * removes it. controller is what ends the intro (ViewRemover kind 0 runs it); being an
 * AnimatedView, the owner may also fade and shrink it away.
 */
public final class IntroOverlayView extends AnimatedView {
    public AcceptCallback controller;

    public IntroOverlayView(Context context) {
        super(context);
        setClickable(true);
    }
}
