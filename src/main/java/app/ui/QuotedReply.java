/*
 * Holds a quoted message reference with value semantics. equals compares msgId, senderName, isIde
 * and text, and hashCode combines the same four fields, so equal replies hash alike.
 */
package app.ui;

import androidx.media3.common.SharedHelpers;

import runtime.Checks;

public final class QuotedReply {
    public final boolean isIde;
    public final int msgId;
    public final String senderName;
    public final String text;

    public QuotedReply(String senderName, String text, boolean isIde, int msgId) {
        this.msgId = msgId;
        this.senderName = senderName;
        this.isIde = isIde;
        this.text = text;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof QuotedReply)) {
            return false;
        }
        QuotedReply quotedReply = (QuotedReply) obj;
        if (this.msgId != quotedReply.msgId) {
            return false;
        }
        if (!Checks.areEqual(this.senderName, quotedReply.senderName)) {
            return false;
        }
        if (this.isIde != quotedReply.isIde) {
            return false;
        }
        return Checks.areEqual(this.text, quotedReply.text);
    }

    public final int hashCode() {
        // Folds msgId, senderName and isIde together with multiplier 31 through SharedHelpers,
        // then adds the text hash. A null text makes this throw NullPointerException.
        return this.text.hashCode() + SharedHelpers.hashBooleanStep(this.isIde, SharedHelpers.hashStringStep(Integer.hashCode(this.msgId) * 31, 31, this.senderName), 31);
    }

    public final String toString() {
        // The printed label is DaniQuotedReply, not the class name.
        return "DaniQuotedReply(msgId=" + this.msgId + ", senderName=" + this.senderName + ", isIde=" + this.isIde + ", text=" + this.text + ')';
    }
}
