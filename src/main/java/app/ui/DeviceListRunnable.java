/*
 * Runnable with two stages chosen by which constructor built it. Stage 0 fetches the device list
 * from the API and posts the response to the UI thread; stage 1 reloads the device list only if
 * the activity is still alive. The two constructors take the same arguments in different orders,
 * and that order alone picks the stage.
 */
package app.ui;

import android.app.Activity;
import android.widget.LinearLayout;

import androidx.media3.exoplayer.source.g_2;

import org.json.JSONObject;

import runtime.Checks;

public final class DeviceListRunnable implements Runnable {
    /**
     * Set only by the constructors, to 0 or 1; run treats any value other than 0 as stage 1.
     */
    public final int stage;

    public final Activity activity;

    public final LinearLayout devicesListContainer;

    public final boolean isCurrentDevice;

    public final String devId;

    public final String devName;

    public DeviceListRunnable(Activity activity, LinearLayout devicesListContainer, boolean isCurrentDevice, String devId, String devName) {
        this.stage = 1;
        this.activity = activity;
        this.devicesListContainer = devicesListContainer;
        this.isCurrentDevice = isCurrentDevice;
        this.devId = devId;
        this.devName = devName;
    }

    @Override
    public final void run() {
        switch (this.stage) {
            case 0:
                Activity activity = this.activity;
                Checks.checkParam("$activity", activity);
                LinearLayout container = this.devicesListContainer;
                String devId = this.devId;
                String devName = this.devName;
                JSONObject resp = DaniApiClient.requestWithFallback(DaniApiClient.INSTANCE, activity, "GET", "/api/devices", null);
                // The subscription payload is stored only when the response has ok set; the
                // response is passed on to the UI callback either way.
                if (resp.optBoolean("ok", false)) {
                    ChatStore.applySubscriptionPayload(activity, resp);
                }
                // Views are touched only on the UI thread, through runOnUiThread.
                activity.runOnUiThread(new g_2(activity, container, resp, devId, devName, this.isCurrentDevice, 1));
                return;
            default:
                Activity hostActivity = this.activity;
                Checks.checkParam("$activity", hostActivity);
                LinearLayout listContainer = this.devicesListContainer;
                Checks.checkParam("$devicesListContainer", listContainer);
                String deviceId = this.devId;
                Checks.checkParam("$devId", deviceId);
                String deviceName = this.devName;
                Checks.checkParam("$devName", deviceName);
                // A run posted after the activity started finishing or was destroyed does nothing.
                if (!hostActivity.isFinishing() && !hostActivity.isDestroyed()) {
                    AccountPlanDialog.loadDeviceList(hostActivity, listContainer, deviceId, deviceName, this.isCurrentDevice);
                    return;
                }
                return;
        }
    }

    public DeviceListRunnable(Activity activity, LinearLayout devicesListContainer, String devId, String devName, boolean isCurrentDevice) {
        this.stage = 0;
        this.activity = activity;
        this.devicesListContainer = devicesListContainer;
        this.devId = devId;
        this.devName = devName;
        this.isCurrentDevice = isCurrentDevice;
    }
}
