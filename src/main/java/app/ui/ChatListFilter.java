/*
 * Reducer that rebuilds the conversation list and unread total of a DaniUiSnapshot and drops
 * pending uploads that already appear in fetched messages. invoke takes the previous snapshot and
 * picks the active cid from AppState or from the snapshot. It then calls
 * AppState.buildConversations and unreadCount, filters prev.pendingUploads against the message
 * list in resultHolder, and returns a copy of the snapshot. The constructor only stores its
 * arguments. resultHolder must already hold the messages, or null, when invoke runs.
 */
package app.ui;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import functions.FloatListener;
import runtime.BitmapHolder;
import runtime.Checks;
import runtime.LambdaBase;

public final class ChatListFilter extends LambdaBase implements FloatListener {
  public final String conversationId;
  public final String itemId;
  /**
   * When non-null, this set also becomes the snapshot's runningCids; null keeps the previous set.
   */
  public final LinkedHashSet excludedIds;
  /**
   * Its value is read as a List of ChatMessage; null or an empty list skips upload pruning.
   */
  public final BitmapHolder resultHolder;
  public final JSONObject json;
  public final boolean includeHidden;
  public final boolean keepOrder;
  public final int limit;
  /**
   * Used as the new sessionsSeq only when keepOrder is true and the value is zero or more.
   */
  public final int startIndex;
  public ChatListFilter(JSONObject json, LinkedHashSet excludedIds, String conversationId, boolean includeHidden, int limit, BitmapHolder resultHolder, boolean keepOrder, int startIndex, String itemId) {
    super();
    this.json = json;
    this.excludedIds = excludedIds;
    this.conversationId = conversationId;
    this.includeHidden = includeHidden;
    this.limit = limit;
    this.resultHolder = resultHolder;
    this.keepOrder = keepOrder;
    this.startIndex = startIndex;
    this.itemId = itemId;
  }
  @Override
  public final Object invoke(Object value) {
    DaniUiSnapshot prev = (DaniUiSnapshot) value;
    Checks.checkParamNotNull("prev", prev);
    // A non-empty AppState.activeCid wins; an empty string falls back to the snapshot's own
    // activeCid.
    String bundle = AppState.activeCid;
    if (bundle.length() == 0) {
      bundle = prev.activeCid;
    }
    // The filtered list becomes the snapshot's conversations and is also the input for the unread
    // count below.
    List filtered = AppState.buildConversations(prev.conversations, bundle, json, excludedIds, null, null);
    int total = AppState.unreadCount(bundle, conversationId, includeHidden, limit, json, filtered, prev.unreadTotal);
    List messages = (List) resultHolder.value;
    List uploads;
    // With no messages to match or no uploads to prune, the old upload list is reused unchanged.
    if (messages == null || messages.isEmpty() || prev.pendingUploads.isEmpty()) {
      uploads = prev.pendingUploads;
    } else {
      // Убираем загрузки этого чата, которые уже есть в полученных сообщениях
      // (по id сообщения, файла, видео или картинки).
      String cid = itemId;
      ArrayList kept = new ArrayList();
      // A match in any inner loop jumps to the next upload, so that upload never reaches kept;
      // uploads for other cids are always kept. Example: an upload with serverMsgId 42 is dropped
      // if some message has messageId 42. With serverMsgId 0 that check is skipped and the id
      // checks below decide.
      uploadLoop:
      for (Object element : prev.pendingUploads) {
        PendingMediaUpload upload = (PendingMediaUpload) element;
        if (Checks.areEqual(upload.cid, cid)) {
          if (upload.serverMsgId > 0) {
            for (Object e : messages) {
              if (((ChatMessage) e).messageId == upload.serverMsgId) {
                continue uploadLoop;
              }
            }
          }
          // A file id matches either the message's own fileId or the id of any attachment in
          // message.files.
          if (upload.serverFileId.length() > 0) {
            for (Object e : messages) {
              ChatMessage message = (ChatMessage) e;
              if (Checks.areEqual(message.fileId, upload.serverFileId)) {
                continue uploadLoop;
              }
              for (Object attachment : message.files) {
                if (Checks.areEqual(((FileAttachment) attachment).id, upload.serverFileId)) {
                  continue uploadLoop;
                }
              }
            }
          }
          if (upload.serverVideoId.length() > 0) {
            for (Object e : messages) {
              if (Checks.areEqual(((ChatMessage) e).videoId, upload.serverVideoId)) {
                continue uploadLoop;
              }
            }
          }
          // Image ids are compared only for uploads that are neither video nor file.
          if (upload.serverImageId.length() > 0 && !upload.isVideo && !upload.isFile) {
            for (Object e : messages) {
              if (Checks.areEqual(((ChatMessage) e).imageId, upload.serverImageId)) {
                continue uploadLoop;
              }
            }
          }
        }
        kept.add(element);
      }
      uploads = kept;
    }
    java.util.Set runningCids = excludedIds != null ? excludedIds : prev.runningCids;
    // Example: keepOrder true with startIndex 3 gives sessionsSeq 3; startIndex -1 or keepOrder
    // false keeps prev.sessionsSeq.
    int sessionsSeq = keepOrder && startIndex >= 0 ? startIndex : prev.sessionsSeq;
    // The new snapshot is built from prev with the filtered list, total, runningCids, sessionsSeq
    // and uploads.
    return DaniUiSnapshot.copy(prev, false, false, false, false, false, true, true, null, false, false, 0, 0, null, null, 0.0f, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, filtered, null, false, total, runningCids, sessionsSeq, null, null, uploads, null, -97, 5687);
  }
}
