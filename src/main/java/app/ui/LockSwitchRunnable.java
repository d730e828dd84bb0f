/*
 * Sends a device registration with the requested lock state through DaniApiClient on whatever
 * thread runs it. It then posts an AuthTask to the UI thread carrying the response, the switch,
 * the device list container and the device details.
 */
package app.ui;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.Switch;

import org.json.JSONObject;

import runtime.Checks;

public final class LockSwitchRunnable implements Runnable {

    public final Activity activity;

    public final boolean locked;

    public final Switch lockSwitch;

    public final LinearLayout devicesListContainer;

    public final boolean isCurrentDevice;

    public final String devId;

    public final String devName;

    public LockSwitchRunnable(Activity activity, boolean locked, Switch lockSwitch, LinearLayout devicesListContainer, boolean isCurrentDevice, String devId, String devName) {
        this.activity = activity;
        this.locked = locked;
        this.lockSwitch = lockSwitch;
        this.devicesListContainer = devicesListContainer;
        this.isCurrentDevice = isCurrentDevice;
        this.devId = devId;
        this.devName = devName;
    }

    @Override
    public final void run() {
        // Each captured value is checked for null before the network call, so a missing one fails
        // before any request is sent.
        Activity activity = this.activity;
        Checks.checkParam("$activity", activity);
        Switch lockSwitch = this.lockSwitch;
        Checks.checkParam("$lockSwitch", lockSwitch);
        LinearLayout container = this.devicesListContainer;
        Checks.checkParam("$devicesListContainer", container);
        String devId = this.devId;
        Checks.checkParam("$devId", devId);
        String devName = this.devName;
        Checks.checkParam("$devName", devName);
        JSONObject resp = DaniApiClient.INSTANCE.registerDevice(activity, this.locked);
        // The switch and container are never touched here; AuthTask receives them on the UI
        // thread.
        activity.runOnUiThread(new AuthTask(activity, resp, lockSwitch, container, this.isCurrentDevice, devId, devName));
    }
}
