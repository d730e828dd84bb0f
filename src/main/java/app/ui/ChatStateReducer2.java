/*
 * Groups several snapshot reducers and one bitmap callback in a single class, choosing the
 * behavior by kind. For kinds 0 to 2 the one-argument invoke takes a DaniUiSnapshot and returns a
 * copy. Kind 0 flags conversations by membership in a Set, kind 1 enters a waiting state and
 * appends an upload, and kind 2 selects a conversation and recomputes unread and activity fields.
 * Any other kind shows a decoded bitmap. The two-argument invoke handles a switch change and reads
 * target, source and extra as an Activity, a ToggleSwitchView and a Function1, whatever the kind.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.cysarel.standalone.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import collections.ListUtils;
import collections.ListUtils3;
import text.StringChecks;
import functions.FloatListener;
import functions.ResultCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import runtime.BitmapHolder;
import runtime.Checks;
import runtime.LambdaBase;

/// Редьюсеры снимка состояния чата; нужный вариант выбирается по kind.
public final class ChatStateReducer2 extends LambdaBase implements FloatListener, ResultCallback {
  public final Object extra;
  public final Object source;
  public final Object target;
  public final int kind;

  /**
   * General form: the caller picks kind and must pass objects of the types that kind casts target,
   * source and extra to.
   */
  public ChatStateReducer2(Object target, Object source, Object extra, int kind) {
    super();
    this.kind = kind;
    this.target = target;
    this.source = source;
    this.extra = extra;
  }

  /**
   * Kind 4 falls to the default branch: the activity guards against a finishing screen, the holder
   * keeps the bitmap and the view shows it.
   */
  public ChatStateReducer2(MainActivity activity, BitmapHolder holder, ImageView imageView) {
    super();
    this.kind = 4;
    this.source = activity;
    this.target = holder;
    this.extra = imageView;
  }

  /**
   * Kind 2: target is the cid to select, extra its title, and source a list passed through to the
   * snapshot copy.
   */
  public ChatStateReducer2(String cid, String title, List entries) {
    super();
    this.kind = 2;
    this.target = cid;
    this.extra = title;
    this.source = entries;
  }

  @Override
  public Object invoke(Object view, Object value) {
    ToggleSwitchView toggle = (ToggleSwitchView) view;
    boolean enabled = (Boolean) value;
    Checks.checkParamNotNull("<anonymous parameter 0>", toggle);
    Activity activity = (Activity) target;
    VoiceControl.setPassiveHotword(activity, enabled);
    // Only turning the option on asks for the microphone, and only when the permission is not
    // granted yet; 2099 is the request code handed to requestPermissions.
    if (enabled) {
      if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
        activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 2099);
      }
      // When the notification service is off, the source switch is set to checked and the extra
      // callback receives TRUE.
      if (!ChatStore.isVoiceNotifyServiceEnabled(activity)) {
        ((ToggleSwitchView) source).setChecked(true, false);
        ((Function1) extra).invoke(Boolean.TRUE);
      }
    }
    // Runs after every change, whether the option was turned on or off.
    VoiceControl.onPrefsChanged(activity);
    return Unit.INSTANCE;
  }

  @Override
  public Object invoke(Object value) {
    switch (kind) {
      case 0: {
        DaniUiSnapshot snap = (DaniUiSnapshot) value;
        Checks.checkParamNotNull("prev", snap);
        Iterable items = snap.conversations;
        ArrayList updated = new ArrayList<>(ListUtils.collectionSizeOrDefault(items));
        for (Object element : items) {
          DaniConversationItem item = (DaniConversationItem) element;
          // Each item is copied with one flag taken from whether its conversationId is in the
          // extra Set.
          updated.add(DaniConversationItem.copy(item, false, null, 0, ((Set) extra).contains(item.conversationId), false, 3071));
        }
        ((BitmapHolder) target).value = updated;
        // The rebuilt list was just stored in the target holder so the caller can read it after
        // the update; the copy also gets the source list.
        return DaniUiSnapshot.copy(snap, false, false, false, false, false, false, false, null, false, false, 0, 0, null, null, 0.0f, 0, null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null, null, updated, (List) source, false, 0, null, 0, null, null, null, null, -1, 8167);
      }
      case 1: {
        DaniUiSnapshot snap2 = (DaniUiSnapshot) value;
        Checks.checkParamNotNull("prev", snap2);
        // Ответ ещё ожидается: нет отправки в работе или она относится к этому cid.
        boolean pending = AppState.activeCid.length() == 0 || Checks.areEqual(AppState.activeCid, (String) target);
        // Example: with activeCid empty, status becomes "thinking", progress 0 and working true.
        // Otherwise status, voiceLevel, canCancel and quotedReply are kept from the snapshot.
        String status = pending ? "thinking" : snap2.state;
        float progress = pending ? 0.0f : snap2.voiceLevel;
        boolean working = pending || snap2.canCancel;
        QuotedReply notice = pending ? null : snap2.quotedReply;
        String caption = snap2.daniTask;
        // The caption falls back to extra only while pending and only when the current task text
        // is blank.
        if (pending && StringChecks.isBlank(caption)) {
          caption = (String) extra;
        }
        // The upload in source is appended to pendingUploads in every case, pending or not.
        return DaniUiSnapshot.copy(snap2, false, false, false, false, false, false, false, status, false, false, 0, 0, null, null, progress, 0, null, null, caption, null, false, null, false, null, null, false, false, false, null, null, working, null, null, null, null, false, 0, null, 0, notice, null, ListUtils3.plus(snap2.pendingUploads, (PendingMediaUpload) source), null, -1065089, 5630);
      }
      case 2: {
        DaniUiSnapshot snap3 = (DaniUiSnapshot) value;
        Checks.checkParamNotNull("prev", snap3);
        String cid = (String) target;
        Iterable items = snap3.conversations;
        ArrayList updated = new ArrayList<>(ListUtils.collectionSizeOrDefault(items));
        for (Object element : items) {
          DaniConversationItem item = (DaniConversationItem) element;
          boolean selected = Checks.areEqual(item.conversationId, cid);
          // The selected conversation's unread count is reset to 0; the others keep theirs.
          updated.add(DaniConversationItem.copy(item, false, null, selected ? 0 : item.unreadCount, false, selected, 1535));
        }
        // Sums the positive unread counts of every item except the selected one. Example: counts
        // 3, 0 and 2 with the 2 selected give 3.
        int unreadTotal = 0;
        for (Object element : updated) {
          DaniConversationItem item = (DaniConversationItem) element;
          if (!Checks.areEqual(item.conversationId, cid) && item.unreadCount > 0) {
            unreadTotal += item.unreadCount;
          }
        }
        DaniConversationItem selectedItem = null;
        for (Object element : updated) {
          if (Checks.areEqual(((DaniConversationItem) element).conversationId, cid)) {
            selectedItem = (DaniConversationItem) element;
            break;
          }
        }
        // The pseudo-cid "new" is never running. Any other cid runs if it is in runningCids or its
        // item is marked running.
        boolean running = !cid.equals("new") && (snap3.runningCids.contains(cid) || selectedItem != null && selectedItem.running);
        String statusText = "";
        // Status text is the item's taskText only while running; otherwise it stays empty.
        if (running && selectedItem != null && selectedItem.taskText != null) {
          statusText = selectedItem.taskText;
        }
        boolean uploading = false;
        // An upload for this cid in "uploading" or "processing" state makes the chat count as
        // working even when no task runs.
        for (Object element : snap3.pendingUploads) {
          PendingMediaUpload upload = (PendingMediaUpload) element;
          if (Checks.areEqual(upload.cid, cid) && (Checks.areEqual(upload.status, "uploading") || Checks.areEqual(upload.status, "processing"))) {
            uploading = true;
            break;
          }
        }
        ArrayList entries = new ArrayList<>();
        // Only the active tasks that belong to this cid are carried into the snapshot.
        for (Object entry : snap3.activeTasks) {
          if (Checks.areEqual(((ActiveTaskItem) entry).cid, cid)) {
            entries.add(entry);
          }
        }
        boolean working = running || uploading;
        // The copy receives the rebuilt list, unread total, running and working flags, status
        // text, filtered tasks, the cid and title from extra, and the source list.
        return DaniUiSnapshot.copy(snap3, false, false, false, false, false, false, false, null, false, false, 0, 0, "", "", 0.0f, 0, null, null, "", statusText, running, null, false, null, null, false, false, false, null, null, working, cid, (String) extra, updated, null, false, unreadTotal, null, 0, null, entries, null, (List) source, -7352321, 2480);
      }
      default: {
        // Превью готово: ставим его, только если Activity жива и bitmap пригоден.
        Bitmap bitmap = (Bitmap) value;
        if (!((MainActivity) source).isFinishing() && bitmap != null && !bitmap.isRecycled()) {
          ((BitmapHolder) target).value = bitmap;
          ((ImageView) extra).setImageBitmap(bitmap);
        }
        return Unit.INSTANCE;
      }
    }
  }
}
