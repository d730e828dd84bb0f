/*
 * Disconnects up to two HTTP connections when run, for instance from a handler or another thread.
 * Both branches of the switch do the same thing, so the which code does not change the result.
 */
package app.ui;

import java.net.HttpURLConnection;

public final class ConnectionCloser2 implements Runnable {
    public final int which;
    public final HttpURLConnection first;
    public final HttpURLConnection second;

    public ConnectionCloser2(final HttpURLConnection first, final HttpURLConnection second, final int which) {
        this.which = which;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        final int which = this.which;
        // Any value of which, including 0, ends in the same two disconnect attempts.
        switch (which) {
            case 0: {
                final HttpURLConnection first = this.first;
                // A null connection is skipped. Any throwable from disconnect is swallowed, so a
                // failure on the first connection still lets the second one be closed.
                if (first != null) {
                    try {
                        first.disconnect();
                    } catch (final Throwable ignored) {
                    }
                }
                final HttpURLConnection second = this.second;
                if (second != null) {
                    try {
                        second.disconnect();
                    } catch (final Throwable ignored) {
                    }
                }
                return;
            }
            default: {
                final HttpURLConnection first = this.first;
                if (first != null) {
                    try {
                        first.disconnect();
                    } catch (final Throwable ignored) {
                    }
                }
                final HttpURLConnection second = this.second;
                if (second != null) {
                    try {
                        second.disconnect();
                    } catch (final Throwable ignored) {
                    }
                }
                return;
            }
        }
    }
}
