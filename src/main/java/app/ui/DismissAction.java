package app.ui;

import core.CopyResult;
import functions.AcceptCallback;
import runtime.LambdaBase;

/** Hides or dismisses the overlay session, depending on {@code kind}. */
public final class DismissAction extends LambdaBase implements AcceptCallback {
    public final int kind;
    public final AssistantOverlaySession owner;

    public DismissAction(AssistantOverlaySession assistantOverlaySession, int kind) {
        super();
        this.kind = kind;
        this.owner = assistantOverlaySession;
    }

    /**
     * Kind 0 only hides the session; 1 and any other value dismiss it. The result is always
     * CopyResult.INSTANCE.
     */
    @Override
    public final Object accept() {
        switch (this.kind) {
            case 0:
                this.owner.hide();
                return CopyResult.INSTANCE;
            case 1:
                this.owner.dismiss();
                return CopyResult.INSTANCE;
            default:
                this.owner.dismiss();
                return CopyResult.INSTANCE;
        }
    }
}
