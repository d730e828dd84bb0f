// Stand-in for AndroidX Media3 (media3-exoplayer), which this build cannot fetch. Only the
// members the project's androidx.media3 files call are here; no app path reaches them.
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DataSource;

/** Makes media sources for the content types whose modules are present. */
public final class DefaultMediaSourceFactory {
    private DefaultMediaSourceFactory() {
    }

    /** Loads the per-content-type media source factories. */
    public static final class DelegateFactoryLoader {
        private DelegateFactoryLoader() {
        }

        /** Builds a factory of the given class from the data source factory. */
        public static Object a(Class<?> clazz, DataSource.Factory dataSourceFactory) {
            return newInstance(clazz, dataSourceFactory);
        }

        /** Builds a factory of the given class from the data source factory. */
        public static Object d(Class<?> clazz, DataSource.Factory dataSourceFactory) {
            return newInstance(clazz, dataSourceFactory);
        }

        /** Builds a factory of the given class from the data source factory. */
        public static Object e(Class<?> clazz, DataSource.Factory dataSourceFactory) {
            return newInstance(clazz, dataSourceFactory);
        }

        /** Fails: progressive media sources are not part of this stand-in. */
        public static Object c(DelegateFactoryLoader loader, DataSource.Factory dataSourceFactory) {
            throw new UnsupportedOperationException("Progressive media sources are not part of this stand-in");
        }

        private static Object newInstance(Class<?> clazz, DataSource.Factory dataSourceFactory) {
            try {
                return clazz.getConstructor(DataSource.Factory.class).newInstance(dataSourceFactory);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
