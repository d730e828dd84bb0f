/*
 * A ScrollView whose height, when maxHeight is positive, never exceeds maxHeight pixels, while the
 * content inside still scrolls. Both constructors store the limit. The Context one also turns on
 * the scroll bar with a 400 ms fade and turns off overscroll.
 */
package app.ui;

import android.content.Context;
import android.widget.ScrollView;

import com.cysarel.standalone.AssistActivity;

public final class MaxHeightScrollView extends ScrollView {
    /**
     * Is 0 from the AssistActivity constructor and 1 from the Context constructor. Both measure
     * branches cap the height the same way, so the mode only shows which constructor set the view
     * up.
     */
    public final int mode;
    public int maxHeight;

    public MaxHeightScrollView(AssistActivity context, int maxHeight) {
        super(context);
        this.mode = 0;
        this.maxHeight = maxHeight;
    }

    public MaxHeightScrollView(Context context, int i) {
        super(context);
        this.mode = 1;
        this.maxHeight = i;
        setFillViewport(false);
        setVerticalScrollBarEnabled(true);
        setScrollBarFadeDuration(400);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    // Caps the height spec at maxHeight when it is positive
    @Override
    public final void onMeasure(int wSpec, int hSpec) {
        // Integer.MIN_VALUE is the bit pattern of MeasureSpec.AT_MOST. With maxHeight 600: EXACTLY
        // 800 becomes EXACTLY 600, AT_MOST 400 stays AT_MOST 400, and UNSPECIFIED becomes AT_MOST
        // 600. A maxHeight of 0 or less leaves the spec unchanged.
        switch (this.mode) {
            case 0:
                int limit = this.maxHeight;
                if (limit > 0) {
                    int mode = MeasureSpec.getMode(hSpec);
                    int size = MeasureSpec.getSize(hSpec);
                    if (mode != Integer.MIN_VALUE) {
                        if (mode != MeasureSpec.EXACTLY) {
                            hSpec = MeasureSpec.makeMeasureSpec(limit, Integer.MIN_VALUE);
                        } else {
                            hSpec = MeasureSpec.makeMeasureSpec(Math.min(size, limit), MeasureSpec.EXACTLY);
                        }
                    } else {
                        hSpec = MeasureSpec.makeMeasureSpec(Math.min(size, limit), Integer.MIN_VALUE);
                    }
                }
                super.onMeasure(wSpec, hSpec);
                break;
            default:
                if (this.maxHeight > 0) {
                    int mode2 = MeasureSpec.getMode(hSpec);
                    int size2 = MeasureSpec.getSize(hSpec);
                    if (mode2 != Integer.MIN_VALUE) {
                        if (mode2 != MeasureSpec.EXACTLY) {
                            hSpec = MeasureSpec.makeMeasureSpec(this.maxHeight, Integer.MIN_VALUE);
                        } else {
                            hSpec = MeasureSpec.makeMeasureSpec(Math.min(size2, this.maxHeight), MeasureSpec.EXACTLY);
                        }
                    } else {
                        hSpec = MeasureSpec.makeMeasureSpec(Math.min(size2, this.maxHeight), Integer.MIN_VALUE);
                    }
                }
                super.onMeasure(wSpec, hSpec);
        }
    }
}
