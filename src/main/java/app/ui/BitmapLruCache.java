/*
 * An LRU cache of bitmaps keyed by String whose entry size is the bitmap's allocation in
 * kilobytes, so the constructor argument is a kilobyte budget.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.LruCache;
import runtime.Checks;

// Bitmap cache sized in kilobytes; every entry counts at least 1.
public final class BitmapLruCache extends LruCache {
    public BitmapLruCache(int size) { super(size); }
    @Override public int sizeOf(Object key, Object value) {
        String name = (String) key;
        Bitmap bitmap = (Bitmap) value;
        Checks.checkNotNullParameter("key", name);
        Checks.checkNotNullParameter("value", bitmap);
        int kilobytes = bitmap.getAllocationByteCount() / 1024;
        // Without this, a bitmap under 1024 bytes, such as 800 bytes, would count as 0 and add
        // nothing to the total.
        if (kilobytes < 1) kilobytes = 1;
        return kilobytes;
    }
}
