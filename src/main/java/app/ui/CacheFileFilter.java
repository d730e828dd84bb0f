/*
 * Filters directory listings with one of two name rules chosen by filterKind. Only regular files
 * can pass, so directories are rejected under both kinds. Kind 0 keeps files whose names do not
 * end in ".tmp" or ".part". Every other kind keeps only names that start with "chat_cache_" and
 * end with ".json".
 */
package app.ui;

import java.io.File;
import java.io.FileFilter;

import runtime.Checks;
import text.StringUtils;

// Kind 0 accepts finished files (no .tmp/.part suffix); any other kind accepts chat cache JSON files.
public final class CacheFileFilter implements FileFilter {
    public final int filterKind;

    public CacheFileFilter(int filterKind) {
        this.filterKind = filterKind;
    }

    @Override
    public final boolean accept(File file) {
        switch (filterKind) {
            case 0:
                // Directories and other non-regular entries skip the name tests and fall through
                // to the final return false.
                if (file.isFile()) {
                    String name = file.getName();
                    Checks.checkNotNullExpressionValue("getName(...)", name);
                    // A file must clear both suffix tests to pass; for example, "photo.jpg"
                    // passes, while "photo.jpg.part" is rejected.
                    if (!StringUtils.endsWith(name, ".tmp", false)) {
                        String name1 = file.getName();
                        Checks.checkNotNullExpressionValue("getName(...)", name1);
                        if (!StringUtils.endsWith(name1, ".part", false)) return true;
                    }
                }
                break;
            default:
                // Both the prefix and the suffix are required: "chat_cache_7.json" passes, while
                // "chat_cache_7.txt" and "notes.json" do not.
                if (file.isFile()) {
                    String name = file.getName();
                    Checks.checkNotNullExpressionValue("getName(...)", name);
                    if (StringUtils.startsWith(name, "chat_cache_", false)) {
                        String name1 = file.getName();
                        Checks.checkNotNullExpressionValue("getName(...)", name1);
                        if (StringUtils.endsWith(name1, ".json", false)) return true;
                    }
                }
                break;
        }
        return false;
    }
}
