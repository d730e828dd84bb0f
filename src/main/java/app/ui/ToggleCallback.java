package app.ui;

import functions.FloatListener;

/**
 * Listener of a ToggleSwitchView: invoke receives the new checked state as a Boolean. It is the
 * one-argument callback type; ChatStateUpdater kind 5 is the implementation the sheets assign.
 */
public interface ToggleCallback extends FloatListener {
}
