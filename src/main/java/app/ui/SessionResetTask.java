/*
 * Drawer callback whose kind picks the action. Kind 0 reapplies the theme from the drawer's own
 * snapshot and falls back to ChatStateStore.currentState when the drawer has none yet. Every other
 * kind, including 1, first closes the panel and then opens the reset dialog on the drawer's
 * activity.
 */
package app.ui;

import functions.AcceptCallback;
import kotlin.Unit;
import w.LambdaBase;

/** Session panel — mode 0 vẽ lại theo trạng thái hiện tại; còn lại đóng panel và mở hộp thoại reset. */
public final class SessionResetTask extends LambdaBase implements AcceptCallback {
    public final int kind;
    public final SessionDrawer session;

    public SessionResetTask(SessionDrawer session, int kind) {
        super();
        this.kind = kind;
        this.session = session;
    }

    @Override
    public Object accept() {
        switch (kind) {
            case 0: {
                SessionDrawer drawer = session;
                DaniUiSnapshot snap = drawer.snapshot;
                // A drawer that has not rendered yet still gets themed from the global current
                // state.
                if (snap == null) snap = ChatStateStore.currentState;
                drawer.applyTheme(snap);
                return Unit.INSTANCE;
            }
            case 1: {
                SessionDrawer session = this.session;
                session.closePanel(false);
                AccountPlanDialog.showResetDialog(session.activity);
                return Unit.INSTANCE;
            }
            default: {
                SessionDrawer session = this.session;
                session.closePanel(false);
                AccountPlanDialog.showResetDialog(session.activity);
                return Unit.INSTANCE;
            }
        }
    }
}
