/*
 * Creates a new empty JPEG in the cache subfolder camera_captures and returns it together with the
 * content URI that exposes it, after pruning older captures. Pruning keeps the first six files in
 * the comparator's order and runs before the new file exists, so the new capture is never deleted
 * by it.
 */
package app.ui;

import android.net.Uri;

import com.cysarel.standalone.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

import collections.SortUtils;
import core.BitmapTarget;
import runtime.Checks;

/** FileProvider camera capture targets. */
public final class CameraCaptures {
    private static final int CAMERA_CACHE_KEEP_RECENT = 6;

    public static BitmapTarget createCaptureFile(MainActivity activity) throws IOException {
        File baseDir = activity.getCacheDir();
        File dir = new File(baseDir, "camera_captures");
        dir.mkdirs();
        try {
            // Any pruning error is ignored so a capture file is still created.
            File[] existing = dir.listFiles();
            List<File> files = existing != null ? SortUtils.sortWith(existing, new FileSortComparator(4)) : null;
            // Delete every capture past the first few in sorted order
            if (files != null && files.size() > CAMERA_CACHE_KEEP_RECENT) {
                // With 8 files sorted, indices 6 and 7 are deleted and 0 to 5 stay; with 6 or
                // fewer nothing is deleted.
                for (int i = CAMERA_CACHE_KEEP_RECENT; i < files.size(); i++) {
                    try {
                        files.get(i).delete();
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        // The millisecond timestamp gives each capture its own name, such as cap_123.jpg;
        // createNewFile may throw IOException to the caller.
        String fileName = "cap_" + System.currentTimeMillis() + ".jpg";
        File file = new File(dir, fileName);
        if (!file.exists()) file.createNewFile();
        String name = file.getName();
        Checks.checkValue("getName(...)", name);
        Uri uri = buildCaptureUri(name);
        return new BitmapTarget(file, uri);
    }

    public static Uri buildCaptureUri(String name) {
        Uri build = new Uri.Builder().scheme("content")
                .authority("com.cysarel.standalone.fileprovider")
                .appendPath("capture").appendPath(name).build();
        Checks.checkValue("build(...)", build);
        return build;
    }
}
