/*
 * Saves the entered pairing details and starts a connection test. It stores the paired PC with
 * normalized host and URL values, clears DaniApiClient's remembered base URLs and timing values,
 * tells the voice side that preferences changed, shows a toast, and hands the check to a new
 * single-thread executor. The save and the reset come before the check, so the check works with
 * the new details.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

import com.cysarel.standalone.DaniVoiceService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import functions.AcceptCallback;
import kotlin.Unit;
import runtime.FunctionBase;
import text.StringUtils;

public final class ConnectionTestAction extends FunctionBase implements AcceptCallback {
    public final Activity activity;
    public final String serverHost;
    public final String serverUrl;
    public final String pairCode;
    public final Dialog dialog;

    public ConnectionTestAction(
            Activity activity, String serverHost, String serverUrl, String pairCode, Dialog dialog) {
        this.activity = activity;
        this.serverHost = serverHost;
        this.serverUrl = serverUrl;
        this.pairCode = pairCode;
        this.dialog = dialog;
    }

    @Override
    public final Object execute() {
        ChatStore chatStore = ChatStore.INSTANCE;
        Activity activity = this.activity;
        String pcName = ChatStore.getPairedPcName(activity);
        // A PC with no saved name is stored under a fixed default name rather than an empty one.
        if (pcName.length() == 0) pcName = "Hey Dani PC";
        String host = this.serverHost;
        String httpsUrl = "";
        // An empty host stays "" instead of being passed to normalizeUrl; the URL below follows
        // the same rule.
        String normalizedHost = host.length() > 0 ? ChatStore.normalizeUrl(host) : "";
        String url = this.serverUrl;
        String normalizedUrl;
        if (url.length() > 0) normalizedUrl = ChatStore.normalizeUrl(url);
        else normalizedUrl = "";
        if (StringUtils.startsWith(url, "https://", false)) httpsUrl = url;
        ChatStore
                .savePairedPc(
                        activity,
                        pcName,
                        normalizedHost,
                        normalizedUrl,
                        httpsUrl,
                        this.pairCode,
                        null,
                        null);
        // Forget the cached connection state so the next request probes afresh.
        DaniApiClient daniApiClient = DaniApiClient.INSTANCE;
        DaniApiClient.activeBaseUrl = null;
        DaniApiClient.preferredBaseUrl = null;
        DaniApiClient.preferredUrlSetMs = 0L;
        DaniApiClient.retryAfterMs = 0L;
        DaniVoiceService.Companion.getClass();
        // Runs after savePairedPc, so any preferences read on the voice side already include the
        // new pairing.
        VoiceControl.onPrefsChanged(activity);
        Toast.makeText(activity, Localizer.localize(activity, "Đang kiểm tra kết nối...", "Testing connection..."), 0).show();
        // A fresh executor is used for each test. shutdown() right after execute() still lets the
        // queued check run, and the thread ends once the check finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new androidx.media3.common.p_2(activity, this.dialog, 14));
        executor.shutdown();
        return Unit.INSTANCE;
    }
}
