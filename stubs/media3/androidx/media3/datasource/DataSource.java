// Stand-in for AndroidX Media3 (media3-datasource), which this build cannot fetch. Only the members the
// project's androidx.media3 files call are here; no app path reaches them.
package androidx.media3.datasource;

/** Reads data from a source (type only here). */
public interface DataSource {
    /** Makes data sources (type only here). */
    interface Factory {
    }
}
