/*
 * Promotes the voice service to the foreground with the fixed notification id 18765. The type is
 * either 3 or one the caller chooses. Because both calls share that id, either one updates the
 * same ongoing notification.
 */
package app.ui;

import android.app.Notification;

import com.cysarel.standalone.DaniVoiceService;

public abstract class ForegroundNotifier {
	public static void startServiceForeground(DaniVoiceService svc, Notification notif) {
		svc.startForeground(18765, notif, 3);
	}

	public static void startServiceForegroundOfType(DaniVoiceService svc, Notification notif, int type) {
		svc.startForeground(18765, notif, type);
	}
}
