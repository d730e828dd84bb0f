/*
 * Holds one kind code and one string, and invoke dispatches on the kind to act on its argument.
 * The snapshot kinds rebuild a DaniUiSnapshot through DaniUiSnapshot.copy, passing zero, false or
 * null for most positions plus two trailing integers that differ per branch: kinds 0 and 1 change
 * the state text, 3 and 4 bind the snapshot to conversation value, 5, 6, 7, 9 and 10 drop uploads
 * by local id, 8 recomputes busy state, and 11 to 14 put value into one argument position. Kinds
 * 3, 4 and 8 read shared AppState fields, and kind 2 writes through AppState.submitRating.
 */
package app.ui;

import collections.ListUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import math.MathUtils;
import runtime.Checks;

import runtime.LambdaBase;

/**
 * UiStateReducer: one-argument callbacks selected by {@link #kind}. Most of them return an
 * updated DaniUiSnapshot built from the current snapshot and the captured {@link #value}.
 */
public final class UiStateReducer extends LambdaBase implements Function1 {
  /**
   * Values 0 to 14 each have a branch; anything else reaches the String comparison in default.
   */
  public final int kind;
  /**
   * Depending on kind: text copied into the snapshot, a conversation id, an upload localId, the
   * text sent with a rating, or the string compared against.
   */
  public final String value;

  public UiStateReducer(String value, int kind) {
    super();
    this.kind = kind;
    this.value = value;
  }

  /**
   * The type of arg depends on kind: a DaniUiSnapshot for kinds 0, 1 and 3 to 14, a Number for
   * kind 2, and a String otherwise; any other type throws ClassCastException. Snapshot kinds
   * return a new or the same snapshot, kind 2 returns Unit.INSTANCE, and the default branch returns a
   * Boolean.
   */
  @Override
  public final Object invoke(Object arg) {
    // Only case 8 can clear this flag; other branches never read it.
    boolean keepBusy = true;
    switch (this.kind) {
      case 0:
        {
          DaniUiSnapshot snapshot = (DaniUiSnapshot) arg;
          Checks.checkNotNullParameter("it", snapshot);
          // While isSpeaking is true the same snapshot object comes back unchanged; otherwise
          // state becomes "listening" and value fills one copy argument.
          return !snapshot.isSpeaking
              ? DaniUiSnapshot.copy(snapshot, false, false, false, false, false, false, false,
                  "listening", false, false, 0, 0, null, this.value, 0.0F, 0, null, null, null, null,
                  false, null, false, null, null, false, false, false, null, null, false, null, null,
                  null, null, false, 0, null, 0, null, null, null, null, -8321, 8191)
              : snapshot;
        }
      case 1:
        {
          DaniUiSnapshot snapshot = (DaniUiSnapshot) arg;
          Checks.checkNotNullParameter("it", snapshot);
          // Same rule as case 0, but the state becomes "thinking" and the trailing integer
          // differs.
          return !snapshot.isSpeaking
              ? DaniUiSnapshot.copy(snapshot, false, false, false, false, false, false, false,
                  "thinking", false, false, 0, 0, null, this.value, 0.0F, 0, null, null, null, null,
                  false, null, false, null, null, false, false, false, null, null, false, null, null,
                  null, null, false, 0, null, 0, null, null, null, null, -24705, 8191)
              : snapshot;
        }
      case 2:
        {
          // Any Number is accepted; intValue truncates, so 4.7 becomes 4 before the bound check.
          int rating = ((Number) arg).intValue();
          // The rating goes through MathUtils.coerceIn with bounds 1 and 5 before it is submitted together
          // with value.
          AppState.submitRating(MathUtils.coerceIn(rating, 1, 5), this.value);
          // Submitting the rating is this kind's only effect; Unit.INSTANCE is the result.
          return Unit.INSTANCE;
        }
      case 3:
        {
          DaniUiSnapshot snapshot = (DaniUiSnapshot) arg;
          Checks.checkNotNullParameter("prev", snapshot);
          // Unlike case 4, messages and pending uploads are left as they are; only the
          // conversation id and title positions receive values.
          String convId = this.value;
          String title = AppState.activeTitle;
          // An empty AppState.activeTitle keeps the current activeConvTitle; activeTitle must
          // not be null, since its length is read.
          return DaniUiSnapshot.copy(snapshot, false, false, false, false, false, false, false, null,
              false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null,
              null, false, false, false, null, null, false, convId,
              title.length() == 0 ? snapshot.activeConvTitle : title, null, null, false, 0, null, 0,
              null, null, null, null, -1, 8185);
        }
      case 4:
        {
          DaniUiSnapshot snapshot = (DaniUiSnapshot) arg;
          Checks.checkNotNullParameter("prev", snapshot);
          Iterable messages = snapshot.messages;
          String messageConvId = this.value;
          // Capacity comes from the input's size via ListUtils.collectionSizeOrDefault; the loop
          // itself works whatever that returns.
          ArrayList<ChatMessage> updatedMessages = new ArrayList<>(ListUtils.collectionSizeOrDefault(messages));
          // Messages still tagged "new" or without a conversation move to the active conversation.
          for (ChatMessage message : (Iterable<ChatMessage>) messages) {
            // The "new" check runs first; cid must not be null because its length is read. An
            // empty cid is re-tagged here but not for uploads below.
            if (Checks.areEqual(message.cid, "new") || message.cid.length() == 0) {
              message = ChatMessage.copy(message, null, messageConvId, null, false, 0, null, null,
                  false, 8388575);
            }
            // Every message is added, changed or not, so order and count match the input list.
            updatedMessages.add(message);
          }
          Iterable uploads = snapshot.pendingUploads;
          String uploadConvId = this.value;
          ArrayList<PendingMediaUpload> updatedUploads = new ArrayList<>(ListUtils.collectionSizeOrDefault(uploads));
          for (PendingMediaUpload upload : (Iterable<PendingMediaUpload>) uploads) {
            // Only the literal "new" moves an upload; an upload with an empty cid keeps it.
            if (Checks.areEqual(upload.cid, "new")) {
              upload = PendingMediaUpload.copy(upload, null, 0L, 0, null, uploadConvId, null,
                  33553407);
            }
            updatedUploads.add(upload);
          }
          String title = AppState.activeTitle;
          // Same empty-title fallback as case 3.
          String newTitle = title.length() == 0 ? snapshot.activeConvTitle : title;
          // Both rebuilt lists and the conversation id go into the copy, so one call updates
          // messages, uploads, id and title together.
          return DaniUiSnapshot.copy(snapshot, false, false, false, false, false, false, false, null,
              false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null,
              null, false, false, false, null, null, false, this.value, newTitle, null, null, false, 0,
              null, 0, null, null, updatedUploads, updatedMessages, -1, 2041);
        }
      case 5:
        {
          DaniUiSnapshot snapshot = (DaniUiSnapshot) arg;
          Checks.checkNotNullParameter("prev", snapshot);
          ArrayList<Object> remaining = new ArrayList<>();
          Iterator iterator = snapshot.pendingUploads.iterator();
          while (iterator.hasNext()) {
            Object item = iterator.next();
            // Every upload whose localId equals value is dropped, not just the first; with no
            // match the result holds the same uploads in a new list.
            if (!Checks.areEqual(((PendingMediaUpload) item).localId, this.value)) {
              remaining.add(item);
            }
          }
          // remaining goes in the same argument position as the rebuilt upload list in case 4.
          return DaniUiSnapshot.copy(snapshot, false, false, false, false, false, false, false, null,
              false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null,
              null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0,
              null, null, remaining, null, -1, 6143);
        }
      case 6:
        {
          // Same filter as case 5: removes every upload with localId equal to value.
          DaniUiSnapshot snapshot = (DaniUiSnapshot) arg;
          Checks.checkNotNullParameter("prev", snapshot);
          ArrayList<Object> remaining = new ArrayList<>();
          Iterator iterator = snapshot.pendingUploads.iterator();
          while (iterator.hasNext()) {
            Object item = iterator.next();
            if (!Checks.areEqual(((PendingMediaUpload) item).localId, this.value)) {
              remaining.add(item);
            }
          }
          return DaniUiSnapshot.copy(snapshot, false, false, false, false, false, false, false, null,
              false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null,
              null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0,
              null, null, remaining, null, -1, 6143);
        }
      case 7:
        {
          // Repeats the case 5 filter by localId.
          DaniUiSnapshot snapshot = (DaniUiSnapshot) arg;
          Checks.checkNotNullParameter("prev", snapshot);
          ArrayList<Object> remaining = new ArrayList<>();
          Iterator iterator = snapshot.pendingUploads.iterator();
          while (iterator.hasNext()) {
            Object item = iterator.next();
            if (!Checks.areEqual(((PendingMediaUpload) item).localId, this.value)) {
              remaining.add(item);
            }
          }
          return DaniUiSnapshot.copy(snapshot, false, false, false, false, false, false, false, null,
              false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null,
              null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0,
              null, null, remaining, null, -1, 6143);
        }
      case 8:
        {
          DaniUiSnapshot snapshot = (DaniUiSnapshot) arg;
          Checks.checkNotNullParameter("prev", snapshot);
          List uploads = snapshot.pendingUploads;
          String convId = this.value;
          // Stay busy while an upload of this conversation is still uploading or processing,
          // or while a reply is pending; otherwise fall back to idle.
          found: {
            notFound: {
              // An empty list skips the search and goes straight to the pendingSend and canCancel
              // check.
              if (uploads == null || !uploads.isEmpty()) {
                Iterator iterator = uploads.iterator();
                PendingMediaUpload upload;
                // Stops at the first upload with an empty cid or a cid equal to convId whose
                // status is "uploading" or "processing"; an empty cid therefore matches any
                // conversation. Example: one upload with cid "a" and status "uploading" and value
                // "b" finds no match, so with pendingSend and canCancel both false the state
                // becomes idle.
                do {
                  if (!iterator.hasNext()) {
                    break notFound;
                  }
                  upload = (PendingMediaUpload) iterator.next();
                } while (upload.cid.length() != 0
                        && !Checks.areEqual(upload.cid, convId)
                    || !Checks.areEqual(upload.status, "uploading") && !Checks.areEqual(upload.status, "processing"));
                // A match leaves keepBusy true.
                break found;
              }
            }
            // Reached when no matching upload exists; busy state is kept only if a send is pending
            // in AppState or the snapshot can still cancel.
            if (!AppState.pendingSend && !snapshot.canCancel) {
              keepBusy = false;
            }
          }
          // keepBusy is also passed in a later position of the copy; when daniTask equals the one
          // fixed escaped text it becomes empty, and any other text is kept.
          return DaniUiSnapshot.copy(snapshot, false, false, false, false, false, false, false,
              keepBusy ? snapshot.state : "idle", false, false, 0, 0, null, null, 0.0F, 0, null, null,
              Checks.areEqual(snapshot.daniTask, "\u0110ang x\u1eed l\u00fd tin nh\u1eafn...")
                  ? ""
                  : snapshot.daniTask,
              null, false, null, false, null, null, false, false, false, null, null, keepBusy, null,
              null, null, null, false, 0, null, 0, null, null, null, null, -1048705, 8190);
        }
      case 9:
        {
          DaniUiSnapshot snapshot = (DaniUiSnapshot) arg;
          Checks.checkNotNullParameter("prev", snapshot);
          // Same localId filter as case 5.
          ArrayList<Object> remaining = new ArrayList<>();
          Iterator iterator = snapshot.pendingUploads.iterator();
          while (iterator.hasNext()) {
            Object item = iterator.next();
            if (!Checks.areEqual(((PendingMediaUpload) item).localId, this.value)) {
              remaining.add(item);
            }
          }
          return DaniUiSnapshot.copy(snapshot, false, false, false, false, false, false, false, null,
              false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null,
              null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0,
              null, null, remaining, null, -1, 6143);
        }
      case 10:
        {
          DaniUiSnapshot snapshot = (DaniUiSnapshot) arg;
          Checks.checkNotNullParameter("prev", snapshot);
          // Same localId filter as case 5.
          ArrayList<Object> remaining = new ArrayList<>();
          Iterator iterator = snapshot.pendingUploads.iterator();
          while (iterator.hasNext()) {
            Object item = iterator.next();
            if (!Checks.areEqual(((PendingMediaUpload) item).localId, this.value)) {
              remaining.add(item);
            }
          }
          return DaniUiSnapshot.copy(snapshot, false, false, false, false, false, false, false, null,
              false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null,
              null, false, false, false, null, null, false, null, null, null, null, false, 0, null, 0,
              null, null, remaining, null, -1, 6143);
        }
      case 11:
        {
          DaniUiSnapshot snapshot = (DaniUiSnapshot) arg;
          Checks.checkNotNullParameter("it", snapshot);
          // Unconditional: value fills one copy argument position whatever the snapshot holds;
          // cases 12 and 13 do the same with other positions and trailing integers.
          return DaniUiSnapshot.copy(snapshot, false, false, false, false, false, false, false, null,
              false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null,
              null, false, false, false, null, this.value, false, null, null, null, null, false, 0,
              null, 0, null, null, null, null, Integer.MAX_VALUE, 8191);
        }
      case 12:
        {
          DaniUiSnapshot snapshot = (DaniUiSnapshot) arg;
          Checks.checkNotNullParameter("it", snapshot);
          // Cases 12 and 14 pass identical arguments, so for the same value they give the same
          // result.
          return DaniUiSnapshot.copy(snapshot, false, false, false, false, false, false, false, null,
              false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false,
              this.value, null, false, false, false, null, null, false, null, null, null, null, false,
              0, null, 0, null, null, null, null, -33554433, 8191);
        }
      case 13:
        {
          DaniUiSnapshot snapshot = (DaniUiSnapshot) arg;
          Checks.checkNotNullParameter("it", snapshot);
          // value goes into a different position than in cases 11 and 12.
          return DaniUiSnapshot.copy(snapshot, false, false, false, false, false, false, false, null,
              false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false, null,
              null, false, false, false, this.value, null, false, null, null, null, null, false, 0,
              null, 0, null, null, null, null, -1073741825, 8191);
        }
      case 14:
        {
          DaniUiSnapshot snapshot = (DaniUiSnapshot) arg;
          Checks.checkNotNullParameter("it", snapshot);
          // Duplicate of case 12.
          return DaniUiSnapshot.copy(snapshot, false, false, false, false, false, false, false, null,
              false, false, 0, 0, null, null, 0.0F, 0, null, null, null, null, false, null, false,
              this.value, null, false, false, false, null, null, false, null, null, null, null, false,
              0, null, 0, null, null, null, null, -33554433, 8191);
        }
      default:
        {
          // Exact, case-sensitive equals; a null value makes the result false, and the Boolean is
          // boxed on return.
          String text = (String) arg;
          Checks.checkNotNullParameter("it", text);
          return text.equals(this.value);
        }
    }
  }
}
