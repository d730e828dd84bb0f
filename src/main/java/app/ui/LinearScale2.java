/*
 * Maps a number to a Float by multiplying it by step and adding offset. Every label computes the
 * same formula, so label does not change the result. For step 2 and offset 1, an input of 3 gives
 * 7.0.
 */
package app.ui;

import functions.FloatListener;
import runtime.FunctionBase;

public final class LinearScale2 extends FunctionBase implements FloatListener {
    public final int label;
    public final float offset;
    public final float step;

    public LinearScale2(float offset, float step, int label) {
        this.label = label;
        this.offset = offset;
        this.step = step;
    }

    @Override // functions.FloatListener
    public final Object invoke(Object obj) {
        switch (this.label) {
            case 0:
                // Any Number input works because only floatValue is read; a non-Number argument
                // fails the cast.
                return Float.valueOf((((Number) obj).floatValue() * this.step) + this.offset);
            case 1:
                return Float.valueOf((((Number) obj).floatValue() * this.step) + this.offset);
            case 2:
                return Float.valueOf((((Number) obj).floatValue() * this.step) + this.offset);
            default:
                return Float.valueOf((((Number) obj).floatValue() * this.step) + this.offset);
        }
    }
}
