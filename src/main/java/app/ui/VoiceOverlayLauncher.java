/*
 * Asks the active voice interaction service to show its session as a passive wake overlay. The
 * lockscreen flag adds a second boolean extra to the same bundle.
 */
package app.ui;

import android.os.Bundle;
import android.service.voice.VoiceInteractionService;

import com.cysarel.standalone.DaniVoiceInteractionService;

public final class VoiceOverlayLauncher {
	/**
	 * Trả về true nếu showSession() không ném exception.
	 */
	public static boolean showWakeOverlay(boolean fromLockscreen) {
		// Reading the static once keeps the null check and the showSession call on the same
		// instance. With no active service, nothing is attempted and the method returns false.
		VoiceInteractionService svc = DaniVoiceInteractionService.activeService;
		if (svc == null) {
			return false;
		}
		try {
			Bundle extras = new Bundle();
			extras.putBoolean("passive_wake_overlay", true);
			if (fromLockscreen) {
				extras.putBoolean("lockscreen_chat_wake", true);
			}
			svc.showSession(extras, 0);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
