/*
 * Runs one of three actions on an intro overlay view, chosen by kind. Kind 0 runs the overlay's
 * controller callback, and kind 1 passes the view to MainActivity.resetOverlay. Any other kind
 * detaches the view from its parent when that parent is a ViewGroup and ignores any error. Running
 * removal on an already detached view therefore does nothing.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.cysarel.standalone.MainActivity;

public final class ViewRemover implements Runnable {
	public final int kind;
	public final IntroOverlayView owner;

	public ViewRemover(IntroOverlayView owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (kind) {
		case 0: {
			owner.controller.accept();
			return;
		}
		case 1:
			MainActivity.resetOverlay(owner);
			return;
		default: {
			View view = owner;

			try {
				ViewParent parent = view.getParent();
				ViewGroup group;
				if (parent instanceof ViewGroup) {
					group = (ViewGroup) parent;
				} else {
					group = null;
				}

				if (group != null) {
					group.removeView(view);
				}
			} catch (Throwable e) {
			}
			return;
		}
		}
	}
}
