/*
 * Holds a mode number, an enabled flag taken from accessoryModeActive, and optional AudioQueue
 * options; the two-argument constructor leaves options null.
 */
package app.ui;

public final class ModeConfig {
    public final AudioQueue options;
    public final int mode;
    public final boolean enabled;

    public ModeConfig(int mode, boolean accessoryModeActive) {
        this(mode, accessoryModeActive, null);
    }

    public ModeConfig(int mode, boolean accessoryModeActive, AudioQueue options) {
        this.mode = mode;
        this.enabled = accessoryModeActive;
        this.options = options;
    }
}
