/*
 * Receives a Bitmap that may be null. If the activity is not finishing and the bitmap is present
 * and not recycled, it passes the bitmap, with the captured holder, size limits, frame, thumbnail
 * view, card width and direction flag, to MainActivity's video card sizing helper; otherwise it
 * does nothing.
 */
package app.ui;

import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cysarel.standalone.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import runtime.BitmapHolder;

import runtime.LambdaBase;

// Applies a loaded thumbnail bitmap to a video bubble card while the activity is still alive.
public final class VideoCardBitmapCallback extends LambdaBase implements Function1 {
    public final MainActivity activity;
    public final BitmapHolder holder;
    public final int maxWidth;
    public final int maxHeight;
    public final FrameLayout bubbleFrame;
    public final ImageView thumbnailView;
    public final int cardWidth;
    public final boolean isOutgoing;
    public VideoCardBitmapCallback(MainActivity activity, BitmapHolder holder, int maxWidth, int maxHeight, FrameLayout bubbleFrame, ImageView thumbnailView, int cardWidth, boolean isOutgoing) {
        this.activity = activity;
        this.holder = holder;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.bubbleFrame = bubbleFrame;
        this.thumbnailView = thumbnailView;
        this.cardWidth = cardWidth;
        this.isOutgoing = isOutgoing;
    }
    @Override
    public Object invoke(Object value) {
        Bitmap bitmap = (Bitmap) value;
        // These checks keep a bitmap away from views of a finishing activity and keep a recycled
        // bitmap from being used.
        if (!activity.isFinishing() && bitmap != null && !bitmap.isRecycled()) {
            FrameLayout frame = bubbleFrame;
            ImageView thumbnail = thumbnailView;
            MainActivity.buildVideoBubbleCard$applyVideoCardSize(holder, maxWidth, maxHeight, activity, frame, thumbnail, cardWidth, isOutgoing, bitmap);
        }

        return Unit.INSTANCE;
    }
}
