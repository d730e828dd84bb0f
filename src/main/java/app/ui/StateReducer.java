/*
 * Holds three callbacks chosen by kind. Kinds 0 and 1 are throttled progress reporters like
 * ProgressUpdater, except that while the ObjectRef source holds a value, raw progress below 96 is
 * rescaled into the 5 to 95 band. Kind 2 reduces the UI snapshot when switching to conversation
 * tag. It retags local messages and pending uploads of the pending, previous or empty conversation
 * id, and merges those messages into the source list. It then marks the target conversation active
 * and recomputes the unread total and title. For kind 2, progressRef and timeRef hold conversation
 * ids, not refs.
 */
package app.ui;

import android.os.SystemClock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import collections.ListUtils3;
import functions.FloatListener;
import kotlin.Unit;
import math.MathUtils;
import runtime.Checks;
import runtime.IntRef;
import runtime.LambdaBase;
import runtime.LongRef;
import runtime.ObjectRef;

public final class StateReducer extends LambdaBase implements FloatListener {
	public final int kind;
	public final Object source;
	public final String tag;
	public final Serializable progressRef;
	public final Serializable timeRef;

	public StateReducer(ObjectRef source, IntRef progressRef, LongRef timeRef, String tag, int kind) {
		super();
		this.kind = kind;
		this.source = source;
		this.progressRef = progressRef;
		this.timeRef = timeRef;
		this.tag = tag;
	}

	/**
	 * This constructor always gives kind 2, and its String ids fill the fields that kinds 0 and 1
	 * use for refs.
	 */
	public StateReducer(List source, String tag, String progressRef, String timeRef) {
		super();
		this.kind = 2;
		this.source = source;
		this.tag = tag;
		this.progressRef = progressRef;
		this.timeRef = timeRef;
	}

	@Override
	public final Object invoke(Object obj) {
		switch (kind) {
		case 0: {
			int next = ((Number) obj).intValue();
			if (((ObjectRef) source).value != null
					&& next < 96) {
				// Integer rescale then MathUtils.clamp with bounds 5 and 95: 0 gives 5, 50 gives 5
				// + 4500/95 = 52, 95 gives 95. Values of 96 or more pass through unchanged.
				next = MathUtils.clamp(
						5 + next * 90 / 95,
						5,
						95);
			}
			long now = SystemClock.elapsedRealtime();
			IntRef progress = (IntRef) progressRef;
			int prev = progress.value;
			// The same throttle as ProgressUpdater: only larger values, at most every 40 ms,
			// except at 96 or more or when prev is negative.
			if (next > prev) {
				LongRef lastDispatchMs = (LongRef) timeRef;
				if (next >= 96 || prev < 0
						|| now
								- lastDispatchMs.value >= 40L) {
					progress.value = next;
					lastDispatchMs.value = now;
					AppState.setProgress(next, tag);
				}
			}
			return Unit.INSTANCE;
		}
		// Identical to kind 0, using the same refs and rescale.
		case 1: {
			int progress = ((Number) obj).intValue();
			if (((ObjectRef) source).value != null
					&& progress < 96) {
				progress = MathUtils.clamp(
						5 + progress * 90 / 95,
						5,
						95);
			}
			long now = SystemClock.elapsedRealtime();
			IntRef lastProgress = (IntRef) progressRef;
			int prev = lastProgress.value;
			if (progress > prev) {
				LongRef lastPersistMs = (LongRef) timeRef;
				if (progress >= 96 || prev < 0 || now
						- lastPersistMs.value >= 40L) {
					lastProgress.value = progress;
					lastPersistMs.value = now;
					AppState.setProgress(progress, tag);
				}
			}
			return Unit.INSTANCE;
		}
		default: {
			DaniUiSnapshot prev = (DaniUiSnapshot) obj;
			Iterable messages = prev.messages;
			String pendingCid = (String) progressRef;
			String previousCid = (String) timeRef;
			String targetCid = tag;

			// Local messages (negative ids) that belong to the conversation being switched to
			ArrayList orphans = new ArrayList<>();
			for (Object element : messages) {
				ChatMessage message = (ChatMessage) element;
				// Messages already tagged with targetCid are also collected, so their copies are
				// checked against source like the others.
				if (message.messageId < 0 && (Checks.areEqual(message.cid, pendingCid)
						|| Checks.areEqual(message.cid, previousCid)
						|| message.cid.length() == 0
						|| Checks.areEqual(message.cid, targetCid))) {
					orphans.add(element);
				}
			}

			ArrayList moved = new ArrayList<>(ListUtils3.sizeOf(orphans));
			for (ChatMessage message : (ArrayList<ChatMessage>) orphans) {
				// Each collected message is copied with its cid set to targetCid.
				moved.add(ChatMessage.copy(message, null, targetCid, null, false, 0, null, null, false, 8388575));
			}

			Object merged;
			// With nothing to move, the source list itself is used without copying.
			if (moved.isEmpty()) {
				merged = source;
			} else {
				// Source entries come first, then moved ones whose id is new. For example, source
				// ids [5,-2] plus moved [-2,-3] give [5,-2,-3]; ids repeated within moved are also
				// dropped.
				HashSet seenRemoteIds = new HashSet<>();
				Iterator sourceIterator = ((Iterable) source).iterator();
				while (sourceIterator.hasNext()) {
					seenRemoteIds.add(((ChatMessage) sourceIterator.next()).messageId);
				}

				// The base for the result is the source list, not prev.messages.
				ArrayList combined = new ArrayList<>(((List) source).size() + moved.size());
				combined.addAll((Collection) source);

				for (ChatMessage message : (ArrayList<ChatMessage>) moved) {
					if (seenRemoteIds.add(message.messageId)) {
						combined.add(message);
					}
				}

				merged = combined;
			}

			Iterable uploads = prev.pendingUploads;
			ArrayList updatedUploads = new ArrayList<>(ListUtils3.sizeOf(uploads));
			for (PendingMediaUpload upload : (Iterable<PendingMediaUpload>) uploads) {
				// Uploads of the pending, previous or blank conversation are retagged to
				// targetCid; all others are kept as they are.
				if (Checks.areEqual(upload.cid, pendingCid)
						|| Checks.areEqual(upload.cid, previousCid)
						|| upload.cid.length() == 0) {
					upload = PendingMediaUpload.copy(upload, null, 0L, 0, null, targetCid, null, 33553407);
				}
				updatedUploads.add(upload);
			}

			Iterable conversations = prev.conversations;
			ArrayList updatedConversations = new ArrayList<>(ListUtils3.sizeOf(conversations));
			Iterator conversationIterator = conversations.iterator();
			while (conversationIterator.hasNext()) {
				DaniConversationItem conversation = (DaniConversationItem) conversationIterator.next();
				// Only the target conversation is flagged active, and its unread count resets to
				// 0.
				boolean active = Checks.areEqual(conversation.conversationId, targetCid);
				int unread = active ? 0 : conversation.unreadCount;
				updatedConversations.add(DaniConversationItem.copy(conversation, false, null, unread, false, active, 1535));
			}

			int unreadTotal = 0;
			for (DaniConversationItem conversation : (ArrayList<DaniConversationItem>) updatedConversations) {
				int unread;
				// The target and negative counts add nothing. For example, unread counts [3,-1,2]
				// where the 2 belongs to the target give a total of 3.
				if (Checks.areEqual(conversation.conversationId, targetCid) || (unread = conversation.unreadCount) < 0) {
					unread = 0;
				}
				unreadTotal += unread;
			}

			// A non-empty AppState.activeTitle wins. Otherwise the target conversation's title is
			// used, or "" when it is absent or null.
			String title = AppState.activeTitle;
			if (title.length() == 0) {
				Iterator titleIterator = updatedConversations.iterator();

				Object found;
				do {
					if (!titleIterator.hasNext()) {
						found = null;
						break;
					}

					found = titleIterator.next();
				} while (!Checks.areEqual(((DaniConversationItem) found).conversationId, targetCid));

				DaniConversationItem activeConversation = (DaniConversationItem) found;
				String activeTitle;
				if (activeConversation != null) {
					activeTitle = activeConversation.title;
				} else {
					activeTitle = null;
				}

				title = activeTitle == null ? "" : activeTitle;
			}

			return DaniUiSnapshot.copy(prev, false, false, false, false, false, false, false, null, false, false, 0, 0,
					null, null, 0.0F, 0, null, null, null, null, false, null, false, null, null, false, false, false,
					null, null, false, tag, title, updatedConversations, null, false, unreadTotal, null, 0, null, null,
					updatedUploads, (List) merged, -1, 1969);
		}
		}
	}
}
