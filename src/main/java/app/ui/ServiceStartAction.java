/*
 * Opens one of two AccountPlanDialog pages for the stored activity: mode 0 shows the terms of
 * service, and every other mode shows the related page. Both paths return Unit.
 */
package app.ui;

import android.app.Activity;

import functions.AcceptCallback;
import kotlin.Unit;
import runtime.FunctionBase;

public final class ServiceStartAction extends FunctionBase implements AcceptCallback {
    public final int mode;
    public final Activity activity;

    public ServiceStartAction(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object execute() {
        switch (this.mode) {
            case 0:
                AccountPlanDialog.showTermsOfService(this.activity);
                return Unit.INSTANCE;
            default:
                AccountPlanDialog.showRelatedPage(this.activity);
                return Unit.INSTANCE;
        }
    }
}
