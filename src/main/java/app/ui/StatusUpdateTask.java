/*
 * No-argument callback that sends one string setting through DaniApiClient.pushSettings. The mode
 * chooses which argument slot receives the value and which fixed trailing number is passed.
 */
package app.ui;

import android.content.Context;

import runtime.TaskBase;

import functions.AcceptCallback;
import kotlin.Unit;

public final class StatusUpdateTask extends TaskBase implements AcceptCallback {
    public final int mode;
    public final Context context;
    public final String value;

    public StatusUpdateTask(int mode, Context context, String value) {
        this.mode = mode;
        this.context = context;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        Unit result = Unit.INSTANCE;
        switch (this.mode) {
            case 0:
                // Mode 0 fills the eighth slot after the context, mode 1 the third, and any other
                // mode the seventh.
                DaniApiClient.pushSettings(this.context, null, null, null, null, null, null, null, this.value, 510);
                break;
            case 1:
                DaniApiClient.pushSettings(this.context, null, null, this.value, null, null, null, null, null, 1006);
                break;
            default:
                // Only this branch calls a method on value, so a null value throws
                // NullPointerException here but is passed through as null in modes 0 and 1.
                String value = this.value;
                // "system" is sent as "light"
                DaniApiClient.pushSettings(this.context, null, null, null, null, null, null, value.equals("system") ? "light" : value, null, 766);
                break;
        }
        return result;
    }
}
