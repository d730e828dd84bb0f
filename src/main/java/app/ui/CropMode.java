/*
 * Enumerates ten named crop interaction modes, with no data or behavior.
 */
package app.ui;

public enum CropMode {
    NONE,
    TL,
    TR,
    BL,
    BR,
    LEFT,
    TOP,
    RIGHT,
    BOTTOM,
    PAN
}
