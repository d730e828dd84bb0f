/*
 * State reducer that returns a copy of the given snapshot with settings read from ChatStore for
 * the captured context at call time, not at construction. Mode 0 passes the narrate-IDE-tasks
 * flag, the auto-route-pinned flag and the pinned conversation ids. Any other mode passes those
 * two flags plus the voice-notify service flag, the play-on-phone flag and the chat target mode.
 * Both modes pass the same fixed name literal.
 */
package app.ui;

import android.content.Context;

import functions.FloatListener;
import runtime.Checks;
import runtime.LambdaBase;

/** Copies the UI snapshot with values re-read from {@link ChatStore}. */
public final class StateCopier extends LambdaBase implements FloatListener {
    public final Context $appCtx;
    public final int mode;

    public StateCopier(Context appCtx, int mode) {
        super();
        this.mode = mode;
        this.$appCtx = appCtx;
    }

    @Override
    public final Object invoke(Object obj) {
        // Only the context is captured, so each invocation rereads the stored preferences.
        Context appCtx = this.$appCtx;
        switch (this.mode) {
            case 0:
                DaniUiSnapshot copyDaniUiStateLike = (DaniUiSnapshot) obj;
                Checks.checkParam("it", copyDaniUiStateLike);
                ChatStore companion = ChatStore.INSTANCE;
                boolean isNarrateIdeTasks = ChatStore.isNarrateIdeTasks(appCtx);
                boolean isAutoRoutePinned = ChatStore.isAutoRoutePinned(appCtx);
                DaniUiSnapshot copy$default = DaniUiSnapshot.copy(copyDaniUiStateLike, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null, "Dani", isNarrateIdeTasks, false, false, null, null, false, null, null, null, ChatStore.getPinnedConversationIds(appCtx), isAutoRoutePinned, 0, null, 0, null, null, null, null, -201326593, 8143);
                return copy$default;
            default:
                DaniUiSnapshot copyDaniUiStateLike2 = (DaniUiSnapshot) obj;
                Checks.checkParam("it", copyDaniUiStateLike2);
                ChatStore companion2 = ChatStore.INSTANCE;
                // Only this branch checks appCtx before use; mode 0 hands it to ChatStore
                // unchecked.
                Checks.checkValue("$appCtx", appCtx);
                DaniUiSnapshot copy$default2 = DaniUiSnapshot.copy(copyDaniUiStateLike2, false, ChatStore.isVoiceNotifyServiceEnabled(appCtx), ChatStore.isPlayOnPhone(appCtx), false, false, false, false, null, false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, ChatStore.getChatTargetMode(appCtx), "Dani", ChatStore.isNarrateIdeTasks(appCtx), false, false, null, null, false, null, null, null, null, ChatStore.isAutoRoutePinned(appCtx), 0, null, 0, null, null, null, null, -234881031, 8159);
                return copy$default2;
        }
    }
}
