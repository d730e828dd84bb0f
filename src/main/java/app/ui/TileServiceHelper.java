/*
 * Asks the system to request a listening-state update for DaniTileService, using the application
 * context for both the call and the component name. Any Throwable from the request is swallowed,
 * so callers never see it fail.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.service.quicksettings.TileService;

import com.cysarel.standalone.DaniTileService;

/** Quick-Settings tile — báo trạng thái listening cho hệ thống. */
public final class TileServiceHelper {
    public static void requestListening(Context ctx) {
        try {
            TileService.requestListeningState(
                ctx.getApplicationContext(),
                new ComponentName(ctx.getApplicationContext(), DaniTileService.class)
            );
        } catch (Throwable ignored) {}
    }
}
