/*
 * Runs one of three deferred actions on an assistant overlay session, chosen by kind. Kind 0
 * closes the overlay unless an assist launch is in progress. Kind 1 hides the session only during
 * such a launch. Any other kind dismisses the session only when ChatStateStore's current state is
 * not awake, not speaking and "idle".
 */
package app.ui;

import runtime.Checks;

public final class OverlayTask implements Runnable {
	public final int kind;
	public final AssistantOverlaySession session;

	public OverlayTask(AssistantOverlaySession session, int kind) {
		this.kind = kind;
		this.session = session;
	}

	@Override
	public final void run() {
		switch (kind) {
		case 0: {
			AssistantOverlaySession session = this.session;
			if (!session.launchingAssist) {
				session.closeOverlay();
			}
			return;
		}
		case 1: {
			AssistantOverlaySession session = this.session;
			if (session.launchingAssist) {
				// Anything thrown by hide is swallowed, so the task cannot crash the thread that
				// runs it.
				try {
					session.hide();
				} catch (Throwable e) {
				}
			}
			return;
		}
		default: {
			AssistantOverlaySession session = this.session;
			DaniUiSnapshot state = ChatStateStore.currentState;
			if (!state.isAwake && !state.isSpeaking && Checks.areEqual(state.state, "idle")) {
				session.dismiss();
			}
			return;
		}
		}
	}
}
