/*
 * Cancels one in-flight operation exactly once. cancel() notifies the current EditListener and
 * hands every registered HttpURLConnection, plus the stored abort task id, auth, base URL and
 * path, to a daemon thread. addConnection and removeConnection keep the connection set and the
 * latest-connection reference in step, and a connection registered after cancellation gets its own
 * daemon thread. Several threads touch these fields, hence the atomics, volatiles and concurrent
 * set.
 */
package app.ui;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import runtime.Checks;

public final class DaniConnectionCanceller {
    public volatile EditListener activeCall;
    /**
     * getCancelled returns this same object, so callers can poll the flag directly.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final AtomicReference connectionRef = new AtomicReference(null);
    public final ConcurrentHashMap.KeySetView connections;
    /**
     * Only this field is reset by cancel; auth, base URL and path keep their values.
     */
    public volatile String cancelTaskId = "";
    public volatile String cancelAuth = "";
    public volatile String cancelBaseUrl = "";
    public volatile String abortPath = "/api/dani/video/abort";

    public DaniConnectionCanceller() {
        ConcurrentHashMap.KeySetView newKeySet = ConcurrentHashMap.newKeySet();
        Checks.checkNotNullExpressionValue("newKeySet(...)", newKeySet);
        this.connections = newKeySet;
    }

    public final void cancel() {
        // compareAndSet lets only the first call do any work; every later call returns at once.
        if (this.cancelled.compareAndSet(false, true)) {
            try {
                EditListener call = this.activeCall;
                if (call != null) {
                    // Any Throwable from the listener is swallowed so the connections are still
                    // handed off.
                    call.onCancel();
                }
            } catch (Throwable ignored) {
            }
            HttpURLConnection hc = (HttpURLConnection) this.connectionRef.getAndSet(null);
            ArrayList toClose = new ArrayList(this.connections);
            this.connections.clear();
            // The latest connection is usually also in the set; the contains check keeps it from
            // being listed twice.
            if (hc != null && !toClose.contains(hc)) {
                toClose.add(hc);
            }
            String taskId = this.cancelTaskId;
            String abortToken = this.cancelAuth;
            String abortBase = this.cancelBaseUrl;
            String localPath = this.abortPath;
            this.cancelTaskId = "";
            // The collected connections and abort parameters are handled on a background daemon thread
            Thread thread = new Thread(new androidx.media3.exoplayer.audio.j_2(toClose, taskId, abortToken, abortBase, localPath, 1), "CysaRel-CancelConn");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public final AtomicBoolean getCancelled() {
        return this.cancelled;
    }

    /**
     * After cancel the set has already been cleared, so a late connection is added to it but
     * handed off separately below.
     */
    public final void addConnection(HttpURLConnection hc) {
        this.connections.add(hc);
        this.connectionRef.set(hc);
        if (this.cancelled.get()) {
            Thread t = new Thread(new ConnectionCloser(hc, 0), "CysaRel-CancelLateConn");
            t.setDaemon(true);
            t.start();
        }
    }

    public final void removeConnection(HttpURLConnection hc) {
        if (hc != null) {
            this.connections.remove(hc);
            // If another thread has already replaced the reference with a different connection,
            // the loop stops and leaves it alone.
            AtomicReference connectionRef = this.connectionRef;
            // Clear the current reference only while it still points to this connection
            while (!connectionRef.compareAndSet(hc, null) && connectionRef.get() == hc) {
            }
        }
    }
}
