package app.ui;

import functions.AcceptCallback;
import kotlin.Unit;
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
     * Unit.INSTANCE.
     */
    @Override
    public final Object accept() {
        switch (this.kind) {
            case 0:
                this.owner.hide();
                return Unit.INSTANCE;
            case 1:
                this.owner.dismiss();
                return Unit.INSTANCE;
            default:
                this.owner.dismiss();
                return Unit.INSTANCE;
        }
    }
}
