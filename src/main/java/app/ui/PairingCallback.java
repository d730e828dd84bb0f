package app.ui;

import android.app.Activity;

import functions.AcceptCallback;
import kotlin.Unit;
import runtime.FunctionBase;

/**
 * Runs once the pairing terms are accepted: stores the scanned PC as the paired PC, drops the
 * cached connection state so the next request probes the new addresses, and then pairs on a new
 * thread (ActivityActionTask kind 0: ping, register this device, sync the account, report).
 */
public final class PairingCallback extends FunctionBase implements AcceptCallback {
    public final Activity activity;
    public final String pcName;
    public final String lan;
    public final String ts;
    public final String ext;
    public final String tok;
    public final String pcId;
    public final String ek;

    public PairingCallback(Activity activity, String pcName, String lan, String ts, String ext, String tok, String pcId, String ek) {
        this.activity = activity;
        this.pcName = pcName;
        this.lan = lan;
        this.ts = ts;
        this.ext = ext;
        this.tok = tok;
        this.pcId = pcId;
        this.ek = ek;
    }

    @Override
    public final Object invoke() {
        Activity activity = this.activity;
        ChatStore.savePairedPc(activity, pcName, lan, ts, ext, tok, pcId, ek);
        // The routes and keys cached for the previous pairing must not be reused.
        DaniApiClient.activeBaseUrl = null;
        DaniApiClient.preferredBaseUrl = null;
        DaniApiClient.preferredUrlSetMs = 0L;
        DaniApiClient.retryAfterMs = 0L;
        DaniApiClient.cachedRoute = null;
        DaniApiClient.cachedKey = null;
        DaniApiClient.cachedRouteAt = 0L;
        DaniApiClient.cachedKeyAt = 0L;
        VoiceControl.onPrefsChanged(activity);
        // The poll loop waits while unpaired; it moves to the new PC at once.
        AppState.startSession(activity, true);
        new Thread(new ActivityActionTask(activity, pcName, 0)).start();
        return Unit.INSTANCE;
    }
}
