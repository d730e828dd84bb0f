package app.ui;

import java.util.ArrayList;
import java.util.List;

import functions.FloatListener;
import runtime.Checks;
import runtime.LambdaBase;

/**
 * State updater. It takes the previous DaniUiSnapshot and returns a copy with the target conversation,
 * title, entries and both lists set, and with the unread total recomputed.
 */
public final class ItemCountUpdater extends LambdaBase implements FloatListener {
    public final ArrayList entries;
    public final String targetId;
    public final String title;
    public final Object pinnedItems;
    public final Object otherItems;

    /**
     * Note the argument order: the title argument is stored as targetId and name is stored as
     * title.
     */
    public ItemCountUpdater(final ArrayList prevState, final String title, final String name, final List patch, final List budget) {
        this.entries = prevState;
        this.targetId = title;
        this.title = name;
        this.pinnedItems = patch;
        this.otherItems = budget;
    }

    @Override
    public final Object invoke(final Object value) {
        final DaniUiSnapshot chatState = (DaniUiSnapshot) value;
        Checks.checkParameterNotNull("prev", chatState);
        // Sum of unread counts of all conversations except the target one; negative counts count as zero.
        int n = 0;
        // Example: unread counts 3, -1 and 5, where the 5 belongs to the target, give 3.
        for (final Object entry : this.entries) {
            final DaniConversationItem daniConversationItem = (DaniConversationItem) entry;
            int n2;
            if (Checks.areEqual(daniConversationItem.conversationId, this.targetId)) {
                n2 = 0;
            } else {
                final int daniUnreadCount = daniConversationItem.unreadCount;
                n2 = daniUnreadCount;
                if (daniUnreadCount < 0) {
                    n2 = 0;
                }
            }
            n += n2;
        }
        return DaniUiSnapshot.copy(chatState, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0f, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, this.targetId, this.title, this.entries, (List) this.pinnedItems, false, n, null, 0, null, null, null, (List) this.otherItems, -1, 4001);
    }
}
