/*
 * The constructor only stores its arguments, with f, f2 and f3 going to scale, alpha and radius in
 * that order. The fixed views and values are set once, while selected, animator and enabled start
 * as false, null and false and are changed later by the code that uses the holder.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Holds the views and layout values of one item.
 */
public final class ItemHolder {
    public final int size;
    public final int color;
    public final LinearLayout container;
    public final float scale;
    public final float alpha;
    public final float radius;
    public final GradientDrawable background;
    public final ImageView icon;
    
    // Mutable state
    public boolean selected = false;
    /**
     * Starts null until a border animation is attached.
     */
    public GradientBorderDrawable animator = null;
    public boolean enabled = false;

    public ItemHolder(int size, int color, LinearLayout container, float f, float f2, float f3, GradientDrawable background, ImageView imageView) {
        this.size = size;
        this.color = color;
        this.container = container;
        this.scale = f;
        this.alpha = f2;
        this.radius = f3;
        this.background = background;
        this.icon = imageView;
    }
}
