/*
 * Six listening states: ACTIVE and five other named conditions.
 */
package app.ui;

public enum ListeningState {
    ACTIVE,
    DISABLED_PASSIVE,
    NO_PERMISSION,
    SCREEN_OFF_HIBERNATE,
    BATTERY_SAVER_PAUSED,
    IN_CALL_YIELD
}
