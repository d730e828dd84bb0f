/*
 * Throttles progress reports: each call takes a number, forwards it with the tag to
 * AppState.setProgress, and records the value and time in the IntRef and LongRef it was given. All
 * four kinds run identical code. The refs come from the caller, so callbacks built with the same
 * refs share one throttle state.
 */
package app.ui;

import android.os.SystemClock;

import functions.FloatListener;
import kotlin.Unit;
import runtime.IntRef;
import runtime.LambdaBase;
import runtime.LongRef;

public final class ProgressUpdater extends LambdaBase implements FloatListener {
	public final int kind;
	public final IntRef progressRef;
	public final LongRef timeRef;
	public final String tag;

	public ProgressUpdater(IntRef progressRef, LongRef timeRef, String tag, int kind) {
		super();
		this.kind = kind;
		this.progressRef = progressRef;
		this.timeRef = timeRef;
		this.tag = tag;
	}

	// Reports progress only when it grows, at most every 40 ms until it reaches 96
	@Override
	public final Object invoke(Object obj) {
		Unit result = Unit.INSTANCE;
		String tag = this.tag;
		LongRef timeRef = this.timeRef;
		IntRef progressRef = this.progressRef;
		switch (kind) {
			case 0: {
				int progress = ((Number) obj).intValue();
				long now = SystemClock.elapsedRealtime();
				int prev = progressRef.value;
				// Example with prev 10 last sent at t=1000 ms: 12 at t=1020 is dropped (20 ms
				// gap), while 12 at t=1045 is sent. A value of 97 is sent at once. A negative prev
				// lets the first larger value through. Dropped values are not queued; a value
				// equal to or below prev is never reported.
				if (progress > prev && (progress >= 96 || prev < 0 || now - timeRef.value >= 40L)) {
					progressRef.value = progress;
					timeRef.value = now;
					AppState.setProgress(progress, tag);
				}
				return result;
			}
			case 1: {
				int progress = ((Number) obj).intValue();
				long now = SystemClock.elapsedRealtime();
				int prev = progressRef.value;
				if (progress > prev && (progress >= 96 || prev < 0 || now - timeRef.value >= 40L)) {
					progressRef.value = progress;
					timeRef.value = now;
					AppState.setProgress(progress, tag);
				}
				return result;
			}
			case 2: {
				int progress = ((Number) obj).intValue();
				long now = SystemClock.elapsedRealtime();
				int prev = progressRef.value;
				if (progress > prev && (progress >= 96 || prev < 0 || now - timeRef.value >= 40L)) {
					progressRef.value = progress;
					timeRef.value = now;
					AppState.setProgress(progress, tag);
				}
				return result;
			}
			default: {
				int progress = ((Number) obj).intValue();
				long now = SystemClock.elapsedRealtime();
				int prev = progressRef.value;
				if (progress > prev && (progress >= 96 || prev < 0 || now - timeRef.value >= 40L)) {
					progressRef.value = progress;
					timeRef.value = now;
					AppState.setProgress(progress, tag);
				}
				return result;
			}
		}
	}
}
