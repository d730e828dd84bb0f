/*
 * Holds one captured screenshot. The source bitmap and capture time stay fixed, while the JPEG
 * bytes, preview bitmap, attempt count, crop rectangle and annotation list can be replaced later.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

import collections.EmptyItems;
import runtime.Checks;

public final class CapturedImage {
    public final long timestamp;
    public final Bitmap sourceBitmap;
    public byte[] jpegBytes;
    public Bitmap previewBitmap;
    public int attempts;
    public RectF cropRect;
    public List annotations;

    public CapturedImage(long j, Bitmap bitmap, byte[] bArr, Bitmap bitmap2) {
        EmptyItems emptyItems = EmptyItems.INSTANCE;
        Checks.checkNotNullParameter("sourceBitmap", bitmap);
        Checks.checkNotNullParameter("finalJpegBytes", bArr);
        Checks.checkNotNullParameter("previewBitmap", bitmap2);
        this.timestamp = j;
        this.sourceBitmap = bitmap;
        this.jpegBytes = bArr;
        this.previewBitmap = bitmap2;
        // All three passed objects must be non-null; edits start empty, with zero attempts, no
        // crop and the shared empty list.
        this.attempts = 0;
        this.cropRect = null;
        this.annotations = emptyItems;
    }
}
