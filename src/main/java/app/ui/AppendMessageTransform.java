/*
 * Adds a chat message to the UI snapshot as a Function1 transform suited to
 * ChatStateStore.updateState. From the previous snapshot it picks a message id one above the
 * largest existing id and fills the reply-to fields from the optional QuotedReply. It then appends
 * the message and returns a copy in the "thinking" state with a task label.
 */
package app.ui;

import android.content.Context;
import collections.ListUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kotlin.jvm.functions.Function1;
import runtime.Checks;
import text.StringChecks;

import runtime.LambdaBase;

public final class AppendMessageTransform extends LambdaBase implements Function1 {
    public final QuotedReply source;
    public final double timestamp;
    public final String text;
    public final String role;

    public AppendMessageTransform(QuotedReply source, double timestamp, String text, String role) {
        this.source = source;
        this.timestamp = timestamp;
        this.text = text;
        this.role = role;
    }

    @Override
    public final Object invoke(Object value) {
        DaniUiSnapshot prev = (DaniUiSnapshot) value;
        Checks.checkNotNullParameter("prev", prev);
        List messages = prev.messages;
        Iterator it = messages.iterator();
        // The scan starts from the first message's id and keeps the largest one seen, so the order
        // of the list does not matter.
        Integer maxId = null;
        boolean hasNext = it.hasNext();
        if (hasNext) {
            maxId = ((ChatMessage) it.next()).messageId;
            while (it.hasNext()) {
                Integer id = ((ChatMessage) it.next()).messageId;
                if (maxId.compareTo(id) < 0) {
                    maxId = id;
                }
            }
        }
        // Ids 3, 7 and 5 give maxId 7 and nextId 8, and an empty list gives 1.
        int nextId = (((maxId != null) ? maxId.intValue() : 0) + 1);
        
        QuotedReply payload = this.source;
        // Without a quoted reply the message points at id 0 with isIde false.
        int replyToId = (payload != null) ? payload.msgId : 0;
        String replyToSender = (payload != null) ? payload.senderName : null;
        String replyToText = (payload != null) ? payload.text : null;
        boolean replyToIsIde = (payload != null) ? payload.isIde : false;
        
        // Null sender or text become empty strings, so the message never holds null reply fields.
        if (replyToSender == null) replyToSender = "";
        if (replyToText == null) replyToText = "";
        
        String roleCopy = this.role;
        String textCopy = this.text;
        double timeCopy = this.timestamp;
        
        ChatMessage msgToAdd = new ChatMessage(nextId, timeCopy, textCopy, roleCopy, null, null, null, null, null, 0L, null, null, null, false, replyToId, replyToSender, replyToText, replyToIsIde, 524224);
        
        String task = prev.daniTask;
        // A task label that is already set is kept, and only a blank one gets the localized
        // default, which falls back to English when Localizer has no app context.
        if (StringChecks.isBlank(task)) {
            Context context = Localizer.appContext;
            task = (context != null) ? Localizer.localize(context, "Đang xử lý tin nhắn...", "Processing message...") : "Processing message...";
        }
        
        ArrayList updatedMessages = ListUtils.append(messages, msgToAdd);
        // The copy gets "thinking" as state, the raw message text, the task label and the appended
        // list.
        return DaniUiSnapshot.copy(prev, false, false, false, false, false, false, false, "thinking", false, false, 0, 0, null, this.text, 0.0F, 0, null, null, task, null, false, null, false, null, null, false, false, false, null, null, true, null, null, null, null, false, 0, null, 0, null, null, null, updatedMessages, -1056897, 3582);
    }
}
