/*
 * Tracks the service's default network as a handle and a transport bit mask, both stored on the
 * service itself, and calls AppState.onNetworkChanged when that network really changes.
 * onAvailable and onCapabilitiesChanged record the new handle. onLost resets both fields to 0 when
 * the lost network is the one recorded. A stored value of -1 makes the next report record
 * silently.
 */
package app.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.cysarel.standalone.DaniVoiceService;

import runtime.Checks;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final DaniVoiceService service;

    public NetworkChangeCallback(DaniVoiceService daniVoiceService) {
        this.service = daniVoiceService;
    }

    @Override
    public final void onAvailable(Network network) {
        Checks.checkNotNullParameter("network", network);
        long handle = network.getNetworkHandle();
        // Only a move from one known network to another notifies. A previous handle of -1 is
        // recorded silently, and a handle equal to the stored one is ignored.
        long prevHandle = this.service.lastDefaultNetHandle;
        this.service.lastDefaultNetHandle = handle;
        if (prevHandle != -1 && prevHandle != handle) {
            AppState appState = AppState.instance;
            Context applicationContext = this.service.getApplicationContext();
            Checks.checkNotNullExpressionValue("getApplicationContext(...)", applicationContext);
            appState.onNetworkChanged(applicationContext);
        }
    }

    @Override
    public final void onLost(Network network) {
        Checks.checkNotNullParameter("network", network);
        // Losing any network other than the recorded one is ignored. Resetting the handle to 0
        // rather than -1 means the next onAvailable with a different handle does notify.
        if (this.service.lastDefaultNetHandle == network.getNetworkHandle()) {
            this.service.lastDefaultNetHandle = 0L;
            this.service.lastDefaultTransportMask = 0;
            AppState appState = AppState.instance;
            Context applicationContext = this.service.getApplicationContext();
            Checks.checkNotNullExpressionValue("getApplicationContext(...)", applicationContext);
            appState.onNetworkChanged(applicationContext);
        }
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Checks.checkNotNullParameter("network", network);
        Checks.checkNotNullParameter("networkCapabilities", networkCapabilities);
        long handle = network.getNetworkHandle();
        // Bit mask of transports: wifi 1, cellular 2, ethernet 4, vpn 8.
        int mask = 0;
        if (networkCapabilities.hasTransport(1)) {
            mask = 1;
        }
        if (networkCapabilities.hasTransport(0)) {
            mask |= 2;
        }
        if (networkCapabilities.hasTransport(3)) {
            mask |= 4;
        }
        if (networkCapabilities.hasTransport(4)) {
            mask |= 8;
        }
        int prevMask = this.service.lastDefaultTransportMask;
        long prevHandle = this.service.lastDefaultNetHandle;
        this.service.lastDefaultNetHandle = handle;
        this.service.lastDefaultTransportMask = mask;
        // Notifies when the transports change (for example mask 1 to 2) or when the handle moves
        // between known networks. A previous mask of -1 is recorded without notifying.
        if (prevMask != -1 && (prevMask != mask || (prevHandle != -1 && prevHandle != handle))) {
            AppState appState = AppState.instance;
            Context applicationContext = this.service.getApplicationContext();
            Checks.checkNotNullExpressionValue("getApplicationContext(...)", applicationContext);
            appState.onNetworkChanged(applicationContext);
        }
    }
}
