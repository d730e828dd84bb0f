/*
 * An immutable snapshot of one conversation row: identity, title, preview text, workspace,
 * timestamp, step and subagent counts, running state, task text, unread count, and pin and active
 * flags. The constructor requires the five string fields to pass a non-null check, and equals and
 * hashCode cover all twelve fields. copy builds a new instance that can replace only the running,
 * taskText, unreadCount, pinned and isActive values, and takes every other field from the source
 * item.
 */
package app.ui;

import androidx.media3.common.SharedHelpers;

import runtime.Checks;

public final class DaniConversationItem {
    public final String conversationId;
    public final String preview;
    public final boolean isActive;
    public final boolean pinned;
    public final int unreadCount;
    public final int subagentCount;
    public final String taskText;
    public final boolean running;
    public final int stepCount;
    /**
     * Compared with Double.compare in equals, so two NaN timestamps count as equal while 0.0 and
     * -0.0 do not, which matches how Double.hashCode treats them.
     */
    public final double updatedTs;
    public final String workspace;
    public final String title;

    /**
     * Parameters run cid, title, preview, workspace, updatedTs, stepCount, running, taskText,
     * subagentCount, unreadCount, pinned, isActive, and the copy mask bits follow these zero-based
     * positions.
     */
    public DaniConversationItem(final String cid, final String title, final String preview, final String workspace, final double updatedTs, final int stepCount, final boolean running, final String taskText, final int subagentCount, final int unreadCount, final boolean pinned, final boolean isActive) {
        Checks.checkNotNullParameter("cid", cid);
        Checks.checkNotNullParameter("title", title);
        Checks.checkNotNullParameter("preview", preview);
        Checks.checkNotNullParameter("workspace", workspace);
        Checks.checkNotNullParameter("taskText", taskText);
        this.conversationId = cid;
        this.title = title;
        this.preview = preview;
        this.workspace = workspace;
        this.updatedTs = updatedTs;
        this.stepCount = stepCount;
        this.running = running;
        this.taskText = taskText;
        this.subagentCount = subagentCount;
        this.unreadCount = unreadCount;
        this.pinned = pinned;
        this.isActive = isActive;
    }

    @Override
    public String toString() {
        // Labels follow the constructor parameter names, so the conversationId field prints as
        // cid.
        return "DaniConversationItem(cid=" + this.conversationId + ", title=" + this.title + ", preview=" + this.preview + ", workspace=" + this.workspace + ", updatedTs=" + this.updatedTs + ", stepCount=" + this.stepCount + ", running=" + this.running + ", taskText=" + this.taskText + ", subagentCount=" + this.subagentCount + ", unreadCount=" + this.unreadCount + ", pinned=" + this.pinned + ", isActive=" + this.isActive + ")";
    }

    // A set bit in mask keeps the original value of the corresponding field instead of the argument.
    public static DaniConversationItem copy(final DaniConversationItem daniConversationItem, final boolean running, final String taskText, final int unreadCount, final boolean pinned, final boolean isActive, final int mask) {
        // Fields without a mask bit are always copied from the source, so the first six fields and
        // subagentCount cannot be changed through this method.
        final String cid = daniConversationItem.conversationId;
        final String title = daniConversationItem.title;
        final String preview = daniConversationItem.preview;
        final String workspace = daniConversationItem.workspace;
        final double updatedTs = daniConversationItem.updatedTs;
        final int stepCount = daniConversationItem.stepCount;
        // Each mask bit matches the field's constructor position: running is position 6, so bit
        // 0x40; taskText is 7 (0x80), unreadCount 9 (0x200), pinned 10 (0x400) and isActive 11
        // (0x800). For example, mask 0xC0 keeps running and taskText from the source and takes
        // unreadCount, pinned and isActive from the arguments; mask 0 takes all five from the
        // arguments.
        final boolean running2 = (mask & 0x40) != 0 ? daniConversationItem.running : running;
        final String taskText2 = (mask & 0x80) != 0 ? daniConversationItem.taskText : taskText;
        final int subagentCount = daniConversationItem.subagentCount;
        final int unreadCount2 = (mask & 0x200) != 0 ? daniConversationItem.unreadCount : unreadCount;
        final boolean pinned2 = (mask & 0x400) != 0 ? daniConversationItem.pinned : pinned;
        final boolean isActive2 = (mask & 0x800) != 0 ? daniConversationItem.isActive : isActive;
        daniConversationItem.getClass();
        Checks.checkNotNullParameter("cid", cid);
        Checks.checkNotNullParameter("title", title);
        Checks.checkNotNullParameter("preview", preview);
        Checks.checkNotNullParameter("workspace", workspace);
        // The check runs on the chosen value, so with bit 0x80 set the taskText argument is
        // ignored entirely, null included.
        Checks.checkNotNullParameter("taskText", taskText2);
        return new DaniConversationItem(cid, title, preview, workspace, updatedTs, stepCount, running2, taskText2, subagentCount, unreadCount2, pinned2, isActive2);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DaniConversationItem)) {
            return false;
        }
        final DaniConversationItem daniConversationItem = (DaniConversationItem) obj;
        return Checks.areEqual(this.conversationId, daniConversationItem.conversationId) && Checks.areEqual(this.title, daniConversationItem.title) && Checks.areEqual(this.preview, daniConversationItem.preview) && Checks.areEqual(this.workspace, daniConversationItem.workspace) && Double.compare(this.updatedTs, daniConversationItem.updatedTs) == 0 && this.stepCount == daniConversationItem.stepCount && this.running == daniConversationItem.running && Checks.areEqual(this.taskText, daniConversationItem.taskText) && this.subagentCount == daniConversationItem.subagentCount && this.unreadCount == daniConversationItem.unreadCount && this.pinned == daniConversationItem.pinned && this.isActive == daniConversationItem.isActive;
    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order equals compares them, starting from conversationId
        // and multiplying the running total by 31 between steps. conversationId is dereferenced
        // directly, relying on it being non-null.
        final int d = SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(SharedHelpers.hashStringStep(this.conversationId.hashCode() * 31, 31, this.title), 31, this.preview), 31, this.workspace);
        final int withTs = (Double.hashCode(this.updatedTs) + d) * 31;
        final int withSteps = (Integer.hashCode(this.stepCount) + withTs) * 31;
        final int withTask = SharedHelpers.hashStringStep(SharedHelpers.hashBooleanStep(this.running, withSteps, 31), 31, this.taskText);
        final int withSubagents = (Integer.hashCode(this.subagentCount) + withTask) * 31;
        final int withUnread = (Integer.hashCode(this.unreadCount) + withSubagents) * 31;
        final int withPinned = SharedHelpers.hashBooleanStep(this.pinned, withUnread, 31);
        // isActive is added last without a final multiply, ending the chain.
        return Boolean.hashCode(this.isActive) + withPinned;
    }
}
