/*
 * Handles dialog dismissal in one of two ways, chosen by kind. Kind 0 unregisters an
 * OtaCardListener from ChatStateStore and then runs an optional callback. Any other kind forwards
 * a BooleanRef, a VideoView and the dialog to MainActivity's full-screen video handler. Because
 * owner and target are untyped, their types must match kind or the casts fail.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.VideoView;

import com.cysarel.standalone.MainActivity;

import functions.AcceptCallback;
import runtime.BooleanRef;

public final class DismissListener implements DialogInterface.OnDismissListener {
	public final int kind;
	public final Object owner;
	public final Object target;

	public DismissListener(Object owner, Object target, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.target = target;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		switch (kind) {
		case 0: {
			ChatStateStore.removeListener((OtaCardListener) owner);
			AcceptCallback callback = (AcceptCallback) target;
			// With a null target, only the listener removal happens.
			if (callback != null) {
				callback.accept();
			}
			return;
		}
		default:
			MainActivity.onFullScreenVideoDialogDismiss((BooleanRef) owner, (VideoView) target, dialog);
			return;
		}
	}
}
