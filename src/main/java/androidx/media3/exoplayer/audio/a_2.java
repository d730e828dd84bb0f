package androidx.media3.exoplayer.audio;

import android.app.Notification;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;

/**
 * API 31 wrappers: render effects on a RenderNode and immediate foreground-service notifications.
 */
public final class a_2 {
    public static void j(Notification.Builder b) {
        b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

    public static void l(RenderNode n, RenderEffect e) {
        n.setRenderEffect(e);
    }
}
