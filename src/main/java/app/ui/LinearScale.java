/*
 * Maps a number linearly by subtracting offset, dividing by divisor and multiplying by factor, and
 * returns the result as a boxed Float; both kinds compute the same formula.
 */
package app.ui;

import functions.FloatListener;
import runtime.FunctionBase;

public final class LinearScale extends FunctionBase implements FloatListener {
    public final int kind;
    public final float offset;
    public final float divisor;
    public final float factor;

    public LinearScale(float offset, float divisor, float factor, int i) {
        this.kind = i;
        this.offset = offset;
        this.divisor = divisor;
        this.factor = factor;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                // Example: offset 10, divisor 20, factor 100 and value 30 give (30 - 10) / 20 *
                // 100 = 100. A zero divisor gives infinity or NaN under float rules, not an
                // exception.
                return (((Number) value).floatValue() - this.offset) / this.divisor * this.factor;
            default:
                return (((Number) value).floatValue() - this.offset) / this.divisor * this.factor;
        }
    }
}
