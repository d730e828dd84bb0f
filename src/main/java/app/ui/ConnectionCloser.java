/*
 * Disconnects a stored HttpURLConnection when run, so the call can be posted or handed to another
 * thread. Any Throwable from disconnect is swallowed. The mode only changes the null check: modes
 * 0 and 1 check the connection first under different parameter names, while mode 2 and the rest
 * call disconnect directly.
 */
package app.ui;

import java.net.HttpURLConnection;

import runtime.Checks;

/** Ngắt HttpURLConnection trên một Runnable, bỏ qua mọi lỗi. */
public final class ConnectionCloser implements Runnable {
    public final int mode;
    public final HttpURLConnection connection;

    public ConnectionCloser(HttpURLConnection connection, int mode) {
        this.mode = mode;
        this.connection = connection;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                HttpURLConnection conn = connection;
                Checks.checkParam("$conn", conn);
                try {
                    conn.disconnect();
                } catch (Throwable ignored) {}
                return;
            }
            case 1: {
                HttpURLConnection connection = this.connection;
                Checks.checkParam("$poll", connection);
                try {
                    connection.disconnect();
                } catch (Throwable ignored) {}
                return;
            }
            case 2: {
                HttpURLConnection connection = this.connection;
                // With no prior check, a null connection throws NullPointerException inside the
                // try, and the catch swallows it, so run returns quietly.
                try {
                    connection.disconnect();
                } catch (Throwable ignored) {}
                return;
            }
            default: {
                HttpURLConnection connection = this.connection;
                try {
                    connection.disconnect();
                } catch (Throwable ignored) {}
            }
        }
    }
}
