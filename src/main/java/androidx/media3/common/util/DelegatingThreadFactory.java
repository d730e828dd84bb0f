/*
 * Creates threads in one of three ways chosen by the type given at construction: types 0 and 1
 * read argument as a thread name and hand it to Util, and any other type reads argument as a
 * shared counter.
 */
package androidx.media3.common.util;

import java.io.Serializable;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import runtime.Checks;

public final class DelegatingThreadFactory implements ThreadFactory {
    public final int type;
    public final Serializable argument;

    public DelegatingThreadFactory(Serializable serializable, int type) {
        this.type = type;
        this.argument = serializable;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.type) {
            case 0:
                return Util.newExecutorThread((String) this.argument, runnable);
            case 1:
                return Util.newWorkerThread((String) this.argument, runnable);
            default:
                AtomicInteger threadCounter = (AtomicInteger) this.argument;
                Checks.checkParameter("$threadCounter", threadCounter);
                // incrementAndGet numbers threads from 1 upward, so factories sharing one
                // AtomicInteger do not repeat a number until it wraps; the daemon flag keeps these
                // threads from holding the JVM open.
                Thread thread = new Thread(runnable, "CysaRel-Chunk-" + threadCounter.incrementAndGet());
                thread.setDaemon(true);
                return thread;
        }
    }
}
