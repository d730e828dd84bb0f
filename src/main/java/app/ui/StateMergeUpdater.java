/*
 * Function that fills gaps in a previous DaniUiSnapshot with values captured at construction.
 * Messages, conversations, active conversation id and title, pins and unread count each come from
 * prev unless prev's value is empty or not positive. The app name, the string Dani, and the scroll
 * and lock flags always come from construction.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import functions.UnaryFunction;
import runtime.BitmapHolder;
import runtime.Checks;
import runtime.LambdaBase;

public final class StateMergeUpdater extends LambdaBase implements UnaryFunction {

    public final Object fallbackMessages;

    public final ArrayList fallbackConversations;

    public final BitmapHolder fallbackPins;

    public final String appName;

    public final boolean scrollToBottom;

    public final boolean locked;

    public final int fallbackUnread;

    public final String fallbackCid;

    public final String fallbackTitle;

    public StateMergeUpdater(List fallbackMessages, ArrayList fallbackConversations, BitmapHolder fallbackPins, int fallbackUnread, String appName, boolean scrollToBottom, boolean locked, String fallbackCid, String fallbackTitle) {
        this.fallbackMessages = fallbackMessages;
        this.fallbackConversations = fallbackConversations;
        this.fallbackPins = fallbackPins;
        this.fallbackUnread = fallbackUnread;
        this.appName = appName;
        this.scrollToBottom = scrollToBottom;
        this.locked = locked;
        this.fallbackCid = fallbackCid;
        this.fallbackTitle = fallbackTitle;
    }

    @Override
    public final Object invoke(Object obj) {
        Object messages;
        List pinnedCids;
        DaniUiSnapshot prev = (DaniUiSnapshot) obj;
        Checks.checkParam("prev", prev);
        // The condition assigns fallbackMessages while testing it: prev's messages are kept when
        // non-empty or when the fallback is also empty, so with 0 messages in prev and 3 in the
        // fallback, the 3 are used.
        if (!prev.messages.isEmpty() || ((Collection) (messages = this.fallbackMessages)).isEmpty()) {
            messages = prev.messages;
        }
        List conversations = prev.conversations;
        if (conversations.isEmpty() && (!((Collection) this.fallbackConversations).isEmpty())) {
            conversations = this.fallbackConversations;
        }
        String cid = prev.activeCid;
        // An empty id or title in prev is replaced by the fallback, even if that fallback is empty
        // too.
        String activeCid = cid.length() != 0 ? cid : this.fallbackCid;
        String title = prev.activeConvTitle;
        String activeTitle = title.length() != 0 ? title : this.fallbackTitle;
        pinnedCids = prev.pinnedCids;
        if (pinnedCids.isEmpty()) {
            // Pins are read from the holder at invoke time.
            pinnedCids = (List) this.fallbackPins.value;
        }
        int unread = prev.unreadTotal;
        // Zero and negative counts both fall back: prev -1 with fallback 4 gives 4.
        int unreadTotal = unread <= 0 ? this.fallbackUnread : unread;
        return DaniUiSnapshot.copy(prev, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0F, 0,
                null, null, null, null, false, null, false, this.appName, "Dani", this.scrollToBottom, false, false, null, null, false, activeCid, activeTitle,
                conversations, pinnedCids, this.locked, unreadTotal, null, 0, null, null, null, (List) messages, -234881025, 3969);
    }
}
