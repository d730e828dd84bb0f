/*
 * Holds two process-wide statics created at class load. One is a Handler bound to the main looper
 * for posting work to the UI thread; the other is an AtomicInteger counter starting at 0 that any
 * thread can increment without locking.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class UiHandlers {
	public static final Handler mainHandler;
	public static final AtomicInteger requestCounter;

	static {
		mainHandler = new Handler(Looper.getMainLooper());
		requestCounter = new AtomicInteger(0);
	}
}
