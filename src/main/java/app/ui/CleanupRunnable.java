/*
 * Runs one of two cleanup jobs chosen by label, each reading its target from the value of a shared
 * holder. Label 0 deletes a list of files, and any other label cancels a transformer if one is
 * stored. Errors from each delete and from the cancel are caught and ignored.
 */
package app.ui;

import androidx.media3.transformer.Transformer;

import java.io.File;
import java.util.List;

import runtime.BitmapHolder;
import runtime.Checks;

public final class CleanupRunnable implements Runnable {
    /**
     * Selects the job: 0 deletes files, and every other value cancels a transformer.
     */
    public final int label;
    public final BitmapHolder tmpDir;

    public CleanupRunnable(BitmapHolder tmpDir, int label) {
        this.label = label;
        this.tmpDir = tmpDir;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.label) {
            case 0:
                BitmapHolder $filesToClean = this.tmpDir;
                Checks.requireParam("$filesToClean", $filesToClean);
                List<File> list = (List) $filesToClean.value;
                // Each file has its own try block, so a failing check or delete skips only that
                // file and the loop goes on.
                for (File f7 : list) {
                    try {
                        if (f7.exists()) {
                            f7.delete();
                        }
                    } catch (Throwable e7) {
                    }
                }
                return;
            default:
                BitmapHolder $transformerRef = this.tmpDir;
                Checks.requireParam("$transformerRef", $transformerRef);
                try {
                    // The catch covers this cast as well as the cancel, so a value of another type
                    // also ends the run quietly.
                    Transformer transformer = (Transformer) $transformerRef.value;
                    // A null value means no transformer was stored, and the run ends without doing
                    // anything.
                    if (transformer != null) {
                        transformer.cancel();
                        return;
                    }
                    return;
                } catch (Throwable th) {
                    return;
                }
        }
    }
}
