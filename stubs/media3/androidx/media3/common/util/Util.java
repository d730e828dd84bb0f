// Stand-in for AndroidX Media3 (media3-common), which this build cannot fetch. Only the members the
// project's androidx.media3 files call are here; no app path reaches them.
package androidx.media3.common.util;

import async.SessionState;
import async.ThreadHandler;
import async.UtilCallback;

public final class Util {
    private Util() {
    }

    /** Fails: the callback type has no member in this build, so there is nothing to run. */
    public static void runCallback(UtilCallback callback, ThreadHandler handler, SessionState state) {
        throw new UnsupportedOperationException("UtilCallback has no callable member in this build");
    }

    /**
     * Runs runnable. The completion target is an opaque type in this build, so there is no
     * completion to signal.
     */
    public static void runAndComplete(ThreadHandler handler, Runnable runnable, Object successValue) {
        runnable.run();
    }

    /** The thread of a single-thread executor, named threadName. */
    public static Thread newExecutorThread(String threadName, Runnable runnable) {
        return new Thread(runnable, threadName);
    }

    /** The thread of a single-thread scheduled executor, named threadName. */
    public static Thread newWorkerThread(String threadName, Runnable runnable) {
        return new Thread(runnable, threadName);
    }
}
