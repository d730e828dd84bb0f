/*
 * Receives the bitmap loaded for one assistant avatar bubble. If the bitmap is missing or already
 * recycled, it hides the bubble container. Otherwise it passes the captured holder, index, size,
 * container and image view, together with the bitmap, to MainActivity's bubble binding helper.
 * Nothing is touched once the activity is finishing, and Unit is returned in every case.
 */
package app.ui;

import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cysarel.standalone.MainActivity;

import functions.FloatListener;
import kotlin.Unit;
import runtime.BitmapHolder;
import runtime.FunctionBase;

public final class AssistantBubbleBitmapCallback extends FunctionBase implements FloatListener {
    public final MainActivity $activity;
    public final int $bubbleIndex;
    public final int $bubbleSize;
    public final FrameLayout $bubbleContainer;
    public final BitmapHolder $bitmapRef;
    public final ImageView $avatarView;

    public AssistantBubbleBitmapCallback(MainActivity activity, FrameLayout bubbleContainer, BitmapHolder bitmapRef, int bubbleIndex, int bubbleSize, ImageView avatarView) {
        this.$activity = activity;
        this.$bubbleContainer = bubbleContainer;
        this.$bitmapRef = bitmapRef;
        this.$bubbleIndex = bubbleIndex;
        this.$bubbleSize = bubbleSize;
        this.$avatarView = avatarView;
    }

    @Override
    public final Object invoke(Object bitmapObj) {
        android.graphics.Bitmap bitmap = (android.graphics.Bitmap) bitmapObj;
        // Skips all view updates for a screen that is closing, so a load that finishes late
        // changes nothing.
        if (!this.$activity.isFinishing()) {
            if (bitmap == null || bitmap.isRecycled()) {
                // 8 is View.GONE. A recycled bitmap cannot be drawn, so it is treated the same as
                // a failed load and the bubble takes no layout space.
                this.$bubbleContainer.setVisibility(8);
            } else {
                MainActivity.buildAssistantBubble$bindSingleAssistantBmp(this.$bitmapRef, this.$bubbleIndex, this.$bubbleSize, this.$activity, this.$bubbleContainer, this.$avatarView, bitmap);
            }
        }
        return Unit.INSTANCE;
    }
}
