package testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.ui.AppState;
import app.ui.ChatStore;
import pcserver.PcServer;

/** Starts the PC server's stand-in on a free local port and pairs the app with it through its own setting. */
public final class PairedPc {
    private PairedPc() {}

    public static String start(Context ctx) {
        PcServer.start(0);
        ChatStore.savePairedPc(ctx, "Test PC", PcServer.baseUrl(), "", "", PcServer.token(), "pc-test", null);
        return PcServer.baseUrl();
    }

    public static void stop() {
        PcServer.stop();
    }

    /**
     * Ends the app's poll loop, which runs for the life of the process with the context it was
     * started with; each test has its own Application, so the next test starts its own loop.
     */
    public static void endPollLoop() throws InterruptedException {
        AppState.running.set(false);
        HttpURLConnection poll = AppState.stateRef.getAndSet(null);
        try {
            if (poll != null) poll.disconnect();
        } catch (RuntimeException e) {
            // A connection still opening may not disconnect; the loop then ends after its poll.
        }
        synchronized (AppState.lock) {
            AppState.lock.notifyAll();
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("CysaRel-Poll")) t.join(5000);
        }
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds; fails after timeoutMs. */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
