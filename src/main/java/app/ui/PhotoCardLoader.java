/*
 * Bitmap-load callback for a photo bubble; it does nothing once the activity is finishing. A
 * usable bitmap hides the placeholder card held in cardHolder and hands sizing and display to
 * MainActivity's photo-card layout helper. A null or recycled bitmap hides the photo container and
 * shows the card instead. The card is read from its holder at call time, so a card set after this
 * loader was built is still found, and a null card is skipped.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cysarel.standalone.MainActivity;

import functions.FloatListener;
import kotlin.Unit;
import runtime.BitmapHolder;
import w.LambdaBase;

public final class PhotoCardLoader extends LambdaBase implements FloatListener {
    public final MainActivity activity;
    public final BitmapHolder cardHolder;
    public final FrameLayout container;
    public final BitmapHolder photoHolder;
    public final int cardWidth;
    public final int cardHeight;
    public final ImageView photoView;
    public final boolean useCrop;
    public PhotoCardLoader(MainActivity activity, BitmapHolder cardHolder, FrameLayout container,
                           BitmapHolder photoHolder, int cardWidth, int cardHeight,
                           ImageView photoView, boolean useCrop) {
        this.activity = activity;
        this.cardHolder = cardHolder;
        this.container = container;
        this.photoHolder = photoHolder;
        this.cardWidth = cardWidth;
        this.cardHeight = cardHeight;
        this.photoView = photoView;
        this.useCrop = useCrop;
    }

    @Override
    public Object invoke(Object obj) {
        Bitmap bitmap = (Bitmap) obj;
        if (!activity.isFinishing()) {
            // Drawing a recycled Bitmap throws, so a bitmap freed before delivery is treated the
            // same as a failed load.
            if (bitmap != null && !bitmap.isRecycled()) {
                LinearLayout card = (LinearLayout) cardHolder.value;
                if (card != null) {
                    card.setVisibility(View.GONE);
                }
                MainActivity.buildUserBubble$applyPhotoCardLayout(photoHolder, cardWidth, cardHeight, activity, container, photoView, useCrop, bitmap);
            } else {
                container.setVisibility(View.GONE);
                LinearLayout card = (LinearLayout) cardHolder.value;
                if (card != null) {
                    card.setVisibility(View.VISIBLE);
                }
            }
        }
        return Unit.INSTANCE;
    }
}
