/*
 * Callbacks bound to a MainActivity, with the one-argument invoke chosen by index. Index 1 toggles
 * a conversation's pin and saves the pin list. It then updates the snapshot and the conversation
 * cache, and starts a background sync. Index 2 stores the voice notification setting, and any
 * other index refreshes the local id. The two-argument invoke starts a conversation from a cid and
 * a title, whatever the index.
 */
package app.ui;

import android.content.Context;
import android.os.SystemClock;

import com.cysarel.standalone.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import collections.ListRemoval;
import collections.ListUtils3;
import common.Strings;
import functions.FloatListener;
import functions.ResultCallback;
import kotlin.Unit;
import runtime.BitmapHolder;
import runtime.Checks;
import runtime.LambdaBase;

public final class VoiceSessionAction extends LambdaBase implements ResultCallback, FloatListener {
  public final MainActivity context;
  public final int index;
  public VoiceSessionAction(MainActivity context, int index) {
    super();
    this.index = index;
    this.context = context;
  }
  @Override
  public Object invoke(Object value) {
    switch(index) {
      case 1: {
        // Переключает закрепление чата и обновляет список и сервер.
        String cid = (String) value;
        Checks.checkParamNotNull("cid", cid);
        AppState state = AppState.INSTANCE;
        Context appContext = context.getApplicationContext().getApplicationContext();
        String trimmed = Strings.trim(cid).toString();
        // Blank ids and the pseudo-cid "new" are ignored completely.
        if (trimmed.length() != 0 && !trimmed.equals("new")) {
          Checks.checkNotNull(appContext);
          String key = Strings.trim(trimmed).toString();
          boolean pinned;
          if (key.length() == 0 || key.equals("new")) {
            pinned = false;
          } else {
            ArrayList pins = ListUtils3.toMutableList(ChatStore.getPinnedConversationIds(appContext));
            // An id that is already pinned is removed wherever the UiStateReducer predicate
            // matches. A new id goes to the front, so the latest pin comes first.
            if (pins.contains(key)) {
              ListRemoval.removeAll(pins, new UiStateReducer(key, 15));
              ChatStore.savePinnedConversationIds(appContext, pins);
              pinned = false;
            } else {
              pins.add(0, key);
              ChatStore.savePinnedConversationIds(appContext, pins);
              pinned = true;
            }
          }
          // Each change gets a new sequence number for ShareSyncTask; elapsedRealtime is monotonic,
          // so clock changes do not affect the timestamp.
          long seq = AppState.pinRequestSeq.incrementAndGet();
          AppState.lastLinkMs = SystemClock.elapsedRealtime();
          // Marks the pins as unsynced before the background sync is scheduled.
          ChatStore.setPinnedSyncDirty(appContext, true);
          // Reads the pins back from storage so the snapshot and the sync task both use the saved
          // list.
          List pinnedCids = ChatStore.getPinnedConversationIds(appContext);
          Set pinnedSet = ListUtils3.toSet(pinnedCids);
          // The kind 0 reducer stores the rebuilt conversation list here. The value is read right
          // after updateState, so it is non-null only if the reducer has run by then.
          BitmapHolder updatedHolder = new BitmapHolder(0);
          ChatStateStore.updateState(new ChatStateReducer2(updatedHolder, pinnedCids, pinnedSet, 0));
          List updated = (List) updatedHolder.value;
          if (updated != null) {
            ChatStore.saveConversationsCache(appContext, updated);
          }
          state.syncConversations(appContext);
          // The task runs on ioExecutor with the saved pins, the cid, its new pinned state, the
          // sequence number and the pin set.
          AppState.ioExecutor.execute(new ShareSyncTask(appContext, pinnedCids, trimmed, pinned, seq, pinnedSet));
        }
        return Unit.INSTANCE;
      }
      case 2: {
        boolean enabled = (Boolean) value;
        VoiceControl.setVoiceNotify(context, enabled);
        return Unit.INSTANCE;
      }
      default: {
        String localId = (String) value;
        Checks.checkParamNotNull("localId", localId);
        VoiceControl.refreshLocalId(context, localId);
        return Unit.INSTANCE;
      }
    }
  }
  @Override
  public Object invoke(Object first, Object second) {
    String cid = (String) first;
    String title = (String) second;
    Checks.checkParamNotNull("cid", cid);
    Checks.checkParamNotNull("title", title);
    AppState state = AppState.INSTANCE;
    Context appContext = context.getApplicationContext();
    // Uses the application context, so the started conversation does not hold on to the activity.
    AppState.startConversation(appContext, cid, title);
    return Unit.INSTANCE;
  }
}
