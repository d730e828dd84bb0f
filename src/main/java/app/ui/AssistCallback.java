/*
 * One-argument callback for the assist activity, where actionId decides how the argument is read.
 * Id 0 treats it as a Boolean and forwards it to VoiceControl.setVoiceNotify; any other id treats
 * it as a Bitmap and passes it to onScreenshotAvailable.
 */
package app.ui;

import android.graphics.Bitmap;

import com.cysarel.standalone.AssistActivity;
import com.cysarel.standalone.DaniVoiceService;

import functions.FloatListener;
import kotlin.Unit;
import runtime.Checks;
import runtime.LambdaBase;

public final class AssistCallback extends LambdaBase implements FloatListener {
    public final int actionId;
    public final AssistActivity activity;

    public AssistCallback(AssistActivity assistActivity, int actionId) {
        super();
        this.actionId = actionId;
        this.activity = assistActivity;
    }

    @Override // functions.FloatListener
    public final Object invoke(Object obj) {
        Unit copyResult2 = Unit.INSTANCE;
        int actionId = this.actionId;
        AssistActivity activity = this.activity;
        switch (actionId) {
            case 0:
                // Unboxing means a null argument throws here rather than acting as false.
                boolean enabled = (Boolean) obj;
                DaniVoiceService.Companion.getClass();
                VoiceControl.setVoiceNotify(activity, enabled);
                return copyResult2;
            default:
                Bitmap bitmap = (Bitmap) obj;
                // A null bitmap fails this check before the activity sees it.
                Checks.checkNotNullParameter("bmp", bitmap);
                activity.onScreenshotAvailable(bitmap);
                return copyResult2;
        }
    }
}
