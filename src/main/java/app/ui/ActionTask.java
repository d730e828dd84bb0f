/*
 * Pushes one boolean setting through DaniApiClient.pushSettings. The mode picks which argument
 * slot gets the flag, and every other slot is passed as null.
 */
package app.ui;

import android.content.Context;

import runtime.TaskBase;

import functions.AcceptCallback;
import kotlin.Unit;

/**
 * Runs as a no-argument callback; invoke returns Unit once the push call has returned.
 */
public final class ActionTask extends TaskBase implements AcceptCallback {
    public final int mode;
    public final Context context;
    public final boolean flag;

    public ActionTask(Context context, int mode, boolean flag) {
        this.mode = mode;
        this.context = context;
        this.flag = flag;
    }

    @Override
    public final Object invoke() {
        Unit result = Unit.INSTANCE;
        boolean flag = this.flag;
        // Modes 0, 1 and 2 put the flag in the second, sixth and fourth optional slot after the
        // context; any other mode puts it in the fifth. Each mode also passes its own fixed
        // trailing number.
        switch (this.mode) {
            case 0:
                DaniApiClient.pushSettings(this.context, null, flag, null, null, null, null, null, null, 1014);
                break;
            case 1:
                DaniApiClient.pushSettings(this.context, null, null, null, null, null, flag, null, null, 894);
                break;
            case 2:
                DaniApiClient.pushSettings(this.context, null, null, null, flag, null, null, null, null, 990);
                break;
            default:
                DaniApiClient.pushSettings(this.context, null, null, null, null, flag, null, null, null, 958);
                break;
        }
        return result;
    }
}
