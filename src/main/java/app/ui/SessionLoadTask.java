/*
 * Drawer action with two modes picked by the constructor. In mode 0 with the flag set, it closes
 * the panel and opens the account dialog. Mode 0 without the flag switches to a saved PC: it finds
 * the profile by id among the paired PCs and saves it again. It then reloads cached conversations
 * with pin flags, chat history and title, and pushes them to ChatStateStore. Finally it clears the
 * drawer's filter and cached keys and re-renders. Mode 1 starts a LogoutTask on a new thread. The
 * fields are shared base types, so the casts in accept rely on the mode matching the constructor.
 */
package app.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.cysarel.standalone.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import collections.ListUtils;
import collections.ListUtils3;
import functions.AcceptCallback;
import kotlin.Unit;
import runtime.Checks;
import w.LambdaBase;

/** Session panel — chuyển sang PC đã lưu (mode 0), logout (mode 1). */
public final class SessionLoadTask extends LambdaBase implements AcceptCallback {
    public final int mode;
    public final KeyEvent.Callback context;
    public final Object payload;
    public final boolean flag;
    public SessionLoadTask(Activity context, LinearLayout panel, boolean logoutOnly) { super(); mode = 1; this.context = context; this.payload = panel; this.flag = logoutOnly; }

    public SessionLoadTask(boolean isPurchase, SessionDrawer drawer, SavedPcProfile pc) {
        super();
        this.mode = 0;
        this.flag = isPurchase;
        this.context = drawer;
        this.payload = pc;
    }

    @Override
    public Object accept() {
        switch (mode) {
            case 0: {
                if (flag) {
                    SessionDrawer drawer = (SessionDrawer) context;
                    drawer.closePanel(false);
                    AccountPlanDialog.showAccountDialog(((SessionDrawer) context).activity);
                } else {
                    MainActivity ctx = ((SessionDrawer) context).activity;
                    String targetPcId = ((SavedPcProfile) payload).pcId;
                    Checks.checkParam("ctx", ctx);
                    Checks.checkParam("targetPcId", targetPcId);
                    // The profile is looked up again by pcId rather than taken from payload, so
                    // the stored copy's fields are what get saved. The first match wins, and if
                    // the id is no longer paired nothing changes.
                    Iterator it = ChatStore.getPairedPcs(ctx).iterator();
                    SavedPcProfile pc = null;
                    while (it.hasNext()) {
                        SavedPcProfile next = (SavedPcProfile) it.next();
                        if (Checks.areEqual(next.pcId, targetPcId)) {
                            pc = next;
                            break;
                        }
                    }
                    if (pc != null) {
                        // Saving the profile comes before any conversation data is read, so the
                        // reads below see the store as it is after this save.
                        ChatStore.savePairedPc(ctx, pc.name, pc.lanUrl, pc.tsUrl, pc.extUrl, pc.token, pc.pcId, pc.e2eeKey);
                        String convId = ChatStore.getActiveConversationId(ctx);
                        Iterable conversations = ChatStore.loadConversationsCache(ctx);
                        List pinned = ChatStore.getPinnedConversationIds(ctx);
                        Set pinnedSet = ListUtils.toSet(pinned);
                        // expectedSize only sets the initial capacity; the list still grows if
                        // there are more items.
                        int expectedSize = ListUtils3.sizeOrDefault(conversations);
                        ArrayList<DaniConversationItem> mapped = new ArrayList<>(expectedSize);
                        for (DaniConversationItem item : (Iterable<DaniConversationItem>) conversations) {
                            // Each item's pinned flag is recomputed from pinnedSet, so pins stored
                            // for this device replace whatever the cache held. The trailing 3071
                            // is passed to copy as given.
                            mapped.add(DaniConversationItem.copy(item, false, null, 0, pinnedSet.contains(item.conversationId), false, 3071));
                        }
                        List history = ChatStore.loadChatHistory(ctx, convId);
                        String title = ChatStore.getActiveConversationTitle(ctx);
                        // An empty stored title falls back to the matching conversation's title.
                        // If no item matches or its title is null, the title becomes "".
                        if (title.length() == 0) {
                            DaniConversationItem activeItem = null;
                            for (DaniConversationItem item : mapped) {
                                if (Checks.areEqual(item.conversationId, convId)) {
                                    activeItem = item;
                                    break;
                                }
                            }
                            String activeTitle = activeItem != null ? activeItem.title : null;
                            title = activeTitle == null ? "" : activeTitle;
                        }
                        ChatStateStore.updateState(new ItemCountUpdater(mapped, convId, title, pinned, history));
                        SessionDrawer session = (SessionDrawer) context;
                        session.selectedFilter = "";
                        session.lastListKey = "";
                        session.lastFilterKey = "";
                        session.lastRenderKey = "";
                        // render receives the state just pushed to ChatStateStore, after the
                        // filter and key fields were emptied. pinCallback runs afterwards.
                        session.render(ChatStateStore.currentState);
                        ((SessionDrawer) context).pinCallback.invoke();
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                LinearLayout panel = (LinearLayout) payload;
                boolean isSession = flag;
                Activity ctx2 = (Activity) context;
                // Logout runs on its own thread, so accept returns without waiting for it to
                // finish.
                LogoutTask task = new LogoutTask(ctx2, panel, isSession, 0);
                new Thread(task).start();
                return Unit.INSTANCE;
            }
        }
    }
}
