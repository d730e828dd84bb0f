package app.ui;

import kotlin.jvm.functions.Function1;
import runtime.Checks;

/**
 * The two snapshot transforms DaniVoiceService applies when it goes away: ON_DESTROY when the
 * instance is destroyed, ON_SHUTDOWN after "Stop service" has also switched the preference off.
 */
public final class ServiceStateUpdates implements Function1 {
    public static final ServiceStateUpdates ON_DESTROY = new ServiceStateUpdates(false);
    public static final ServiceStateUpdates ON_SHUTDOWN = new ServiceStateUpdates(true);

    public final boolean disabled;

    private ServiceStateUpdates(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public final Object invoke(Object value) {
        DaniUiSnapshot it = (DaniUiSnapshot) value;
        Checks.checkNotNullParameter("it", it);
        // Both clear serviceRunning; ON_SHUTDOWN also clears serviceEnabled, because
        // shutdownCompletely has just written voice_notify_service_v2 = false.
        return DaniUiSnapshot.copy$default(it, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0, null, null, null, null, this.disabled ? -4 : -2, 8191);
    }
}
