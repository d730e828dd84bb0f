/*
 * Rewrites one chat message's text after an edit and returns a new UI snapshot. invoke copies the
 * previous snapshot's messages and replaces each entry whose messageId matches. When isEdit is
 * set, it also switches the state to "thinking", sets a localized re-running task line and turns
 * canCancel on. When isEdit is not set, the state, task and canCancel values come from the
 * previous snapshot.
 */
package app.ui;

import android.content.Context;

import java.util.ArrayList;

import collections.ListUtils3;
import functions.FloatListener;
import runtime.LambdaBase;
import text.StringChecks;

public final class EditedRequestUpdater extends LambdaBase implements FloatListener {
	public final boolean isEdit;
	public final int messageId;
	public final String newContent;

	public EditedRequestUpdater(String newContent, int messageId, boolean isEdit) {
		super();
		this.isEdit = isEdit;
		this.messageId = messageId;
		this.newContent = newContent;
	}

	@Override
	public final Object invoke(Object obj) {
		DaniUiSnapshot prev = (DaniUiSnapshot) obj;
		Iterable messages = prev.messages;
		ArrayList updated = new ArrayList<>(ListUtils3.sizeOf(messages));

		// All messages keep their order, and every entry with a matching id is replaced.
		for (ChatMessage message : (Iterable<ChatMessage>) messages) {
			if (message.messageId == messageId) {
				String originalText = message.originalText;
				// originalText is filled from the current text only while it is blank, so later
				// edits keep the first pre-edit wording.
				if (StringChecks.isNullOrBlank(originalText)) {
					originalText = message.text;
				}
				message = ChatMessage.copy(message, newContent, null, originalText, true, 0, null, null, false,
						8159215);
			}
			updated.add(message);
		}

		boolean isEdit = this.isEdit;
		String state = isEdit ? "thinking" : prev.state;

		String task;
		if (isEdit) {
			Context appContext = Localizer.appContext;
			task = appContext != null
					? Localizer.localize(appContext, "Đang thực hiện lại yêu cầu đã sửa...",
							"Re-running edited request...")
					: "Re-running edited request...";
		} else {
			task = prev.daniTask;
		}

		// Only state, task, canCancel and the rebuilt message list are set here; everything else
		// is left to DaniUiSnapshot.copy.
		return DaniUiSnapshot.copy(prev, false, false, false, false,
				false, false, false, state, false, false, 0,
				0, null, null,
				0.0F, 0, null, null, task, null,
				false, null, false, null, null, false,
				false, false, null, null, isEdit ? true : prev.canCancel,
				null, null, null, null,
				false, 0, null, 0,
				null, null, null, updated, -1048705,
				4094);
	}
}
