package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.cysarel.standalone.DaniVoiceService;

import math.MathUtils;

/**
 * Registered at run time by DaniVoiceService for SCREEN_ON, SCREEN_OFF, POWER_SAVE_MODE_CHANGED
 * and BATTERY_CHANGED. Every broadcast reports the device state to AppState again.
 */
public final class ScreenBatteryReceiver extends BroadcastReceiver {
    public final DaniVoiceService service;

    public ScreenBatteryReceiver(DaniVoiceService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        DaniVoiceService svc = this.service;
        if (intent != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            // Same rules as the sticky read in registerDynamicReceivers: the percentage only with a
            // level and a positive scale, charging for any non-zero plug flag.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level >= 0 && scale > 0) {
                svc.batteryPct = MathUtils.clamp(level * 100 / scale, 0, 100);
            }
            svc.isCharging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        }
        boolean powerSave;
        try {
            powerSave = svc.powerManager.isPowerSaveMode();
        } catch (Throwable t) {
            powerSave = false;
        }
        AppState.updateDeviceState(svc.isScreenInteractive(), powerSave, svc.batteryPct, svc.isCharging);
        svc.refreshNotificationIfNeeded();
    }
}
