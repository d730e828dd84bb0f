/*
 * Thread factory whose kind, fixed at construction, picks a name for every thread it makes; each
 * thread is a daemon, and threads from one factory all share the same name.
 */
package app.ui;

import java.util.concurrent.ThreadFactory;

/**
 * Names threads by kind so they are identifiable in thread dumps. Kind 4 or any unknown value
 * yields CysaRel-ImgIO.
 */
public final class NamedThreadFactory implements ThreadFactory {
    /**
     * Read on every call; a factory never changes its kind.
     */
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // Daemon threads do not keep the JVM running, so work still pending on them can be cut off
        // when the process exits.
        switch (this.kind) {
            case 0:
                Thread thread = new Thread(runnable, "CysaRel-TtsStateNotify");
                thread.setDaemon(true);
                return thread;
            case 1:
                Thread syncThread = new Thread(runnable, "CysaRel-SettingsSync");
                syncThread.setDaemon(true);
                return syncThread;
            case 2:
                Thread sessionThread = new Thread(runnable, "CysaRel-SessionSwitch");
                sessionThread.setDaemon(true);
                return sessionThread;
            case 3:
                Thread convListThread = new Thread(runnable, "CysaRel-ConvList");
                convListThread.setDaemon(true);
                return convListThread;
            default:
                Thread imageThread = new Thread(runnable, "CysaRel-ImgIO");
                imageThread.setDaemon(true);
                return imageThread;
        }
    }
}
