/*
 * Forwards each touch event, with twenty values captured at construction, to
 * MainActivity.onDragTouch. That method's return value decides whether the event is consumed. The
 * final fields only fix which objects are held. The refs and holders are passed by reference, so
 * any change onDragTouch makes to them carries over to later events. The float, int, String and
 * boolean values stay fixed for the listener's life.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cysarel.standalone.MainActivity;

import runtime.BitmapHolder;
import runtime.BooleanRef;
import runtime.ValueRef;

public final class DragTouchListener implements View.OnTouchListener {
    public final ValueRef downListener;
    public final ValueRef upListener;
    public final BooleanRef leftSlot;
    public final BooleanRef rightSlot;
    public final BitmapHolder panel;
    public final ValueRef moveListener;
    public final LinearLayout dock;
    public final ImageView handle;
    public final float startX;
    public final ChatMessage item;
    public final LinearLayout container;
    public final FrameLayout frame;
    public final float startY;
    public final float endY;
    public final MainActivity activity;
    public final GradientDrawable background;
    public final int minSize;
    public final int maxSize;
    public final String mode;
    public final boolean enabled;

    public DragTouchListener(final ValueRef downListener, final ValueRef upListener, final BooleanRef leftSlot, final BooleanRef rightSlot, final BitmapHolder panel, final ValueRef moveListener, final LinearLayout dock, final ImageView handle, final float startX, final ChatMessage item, final LinearLayout container, final FrameLayout frame, final float startY, final float endY, final MainActivity activity, final GradientDrawable background, final int minSize, final int maxSize, final String mode, final boolean enabled) {
        this.downListener = downListener;
        this.upListener = upListener;
        this.leftSlot = leftSlot;
        this.rightSlot = rightSlot;
        this.panel = panel;
        this.moveListener = moveListener;
        this.dock = dock;
        this.handle = handle;
        this.startX = startX;
        this.item = item;
        this.container = container;
        this.frame = frame;
        this.startY = startY;
        this.endY = endY;
        this.activity = activity;
        this.background = background;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.mode = mode;
        this.enabled = enabled;
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Argument order must match onDragTouch's parameter list exactly. Several arguments share
        // a type (three floats, two ints, three ValueRefs, two BooleanRefs), so a swap would still
        // compile. Returning false for a DOWN event stops Android from sending the rest of that
        // gesture to this view.
        return MainActivity.onDragTouch(this.downListener, this.upListener, this.leftSlot, this.rightSlot, this.panel, this.moveListener, this.dock, this.handle, this.startX, this.item, this.container, this.frame, this.startY, this.endY, this.activity, this.background, this.minSize, this.maxSize, this.mode, this.enabled, view, motionEvent);
    }
}
