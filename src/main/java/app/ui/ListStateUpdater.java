/*
 * Function applied to a DaniUiSnapshot that returns a copy with the pinned list chosen, plus the
 * app name, the string Dani, and the scroll and lock flags taken from construction-time values.
 * When applyPins is set, each conversation's pin flag is also recomputed from the chosen list.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import collections.CollectionUtils;
import collections.ListUtils;
import functions.UnaryFunction;
import runtime.BitmapHolder;
import runtime.Checks;
import runtime.LambdaBase;

public final class ListStateUpdater extends LambdaBase implements UnaryFunction {

    public final boolean useFallbackPins;

    /**
     * Its value is read at each invoke, so later changes to the holder are seen.
     */
    public final BitmapHolder fallbackPins;

    public final boolean applyPins;

    public final String appName;

    public final boolean scrollToBottom;

    public final boolean locked;

    public ListStateUpdater(boolean useFallbackPins, BitmapHolder fallbackPins, boolean applyPins, String appName, boolean scrollToBottom, boolean locked) {
        this.useFallbackPins = useFallbackPins;
        this.fallbackPins = fallbackPins;
        this.applyPins = applyPins;
        this.appName = appName;
        this.scrollToBottom = scrollToBottom;
        this.locked = locked;
    }

    @Override
    public final Object invoke(Object obj) {
        List pinned;
        DaniUiSnapshot snapshot = (DaniUiSnapshot) obj;
        Checks.checkParam("it", snapshot);
        // With useFallbackPins the fallback list always wins; otherwise the snapshot's pins are
        // used unless they are empty.
        if (this.useFallbackPins) {
            pinned = (List) this.fallbackPins.value;
        } else {
            pinned = snapshot.pinnedCids;
            if (pinned.isEmpty()) {
                pinned = (List) this.fallbackPins.value;
            }
        }
        // A set makes each membership check constant-time, and duplicate ids collapse.
        Set pinSet = ListUtils.toSet(pinned);
        List conversations = snapshot.conversations;
        // With applyPins off or no conversations, the list passes through untouched.
        if (this.applyPins && !conversations.isEmpty()) {
            ArrayList updated = new ArrayList<>(CollectionUtils.sizeHint(conversations));
            for (DaniConversationItem item : (List<DaniConversationItem>) conversations) {
                // Only the pin flag varies per item: it is true exactly when the conversation id
                // is in the chosen pins.
                updated.add(DaniConversationItem.copy(item, false, null, 0, pinSet.contains(item.conversationId), false, 3071));
            }
            conversations = updated;
        }
        return DaniUiSnapshot.copy(snapshot, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0F, 0,
                null, null, null, null, false, null, false, this.appName, "Dani", this.scrollToBottom, false, false, null, null, false, null,
                null, conversations, pinned, this.locked, 0, null, 0, null, null, null, null, -234881025, 8135);
    }
}
