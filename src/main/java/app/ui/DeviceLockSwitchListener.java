/*
 * Reacts to the device lock switch being toggled. On a non-premium plan it puts the switch back to
 * the stored lock state and shows a localized toast. On premium it starts a background thread
 * running LockSwitchRunnable with the new state, the switch, its container, the flag, the name and
 * the device id.
 */
package app.ui;

import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import runtime.Checks;

public final class DeviceLockSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final Activity activity;
    public final Switch switchView;
    public final LinearLayout container;
    public final boolean flag;
    public final String name;
    public final String deviceId;

    public DeviceLockSwitchListener(Activity activity, Switch switchObj, LinearLayout layoutObj, boolean flag, String name, String deviceId) {
        this.activity = activity;
        this.switchView = switchObj;
        this.container = layoutObj;
        this.flag = flag;
        this.name = name;
        this.deviceId = deviceId;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        Activity activity = this.activity;
        Checks.checkNotNullParameter("$activity", activity);
        Switch switchObj = this.switchView;
        LinearLayout layoutObj = this.container;
        String name = this.name;
        String deviceId = this.deviceId;
        ChatStore chatStore = ChatStore.INSTANCE;
        // Only the exact string "premium" passes, since equals is case-sensitive; any other tier
        // reverts the switch.
        if (!ChatStore.getSubscriptionTier(activity).equals("premium")) {
            // This setChecked may fire this listener again, but that call lands in this same
            // branch and sets the same stored value, so it does not repeat further.
            switchObj.setChecked(ChatStore.isDeviceLocked(activity));
            // Duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(activity, Localizer.localize(activity, "Tính năng Khóa thiết bị chỉ dành cho gói Premium.", "Device Lock requires a Premium plan."), 0).show();
        } else {
            boolean newState = isChecked;
            // The work runs on a new thread and this listener does not wait for it, so the switch
            // stays in the user's chosen position meanwhile.
            new Thread(new LockSwitchRunnable(activity, newState, switchObj, layoutObj, this.flag, name, deviceId)).start();
        }
    }
}
