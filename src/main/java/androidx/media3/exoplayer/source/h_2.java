/*
 * Runs one of eight background or deferred jobs chosen by mode, with the four Object fields cast
 * differently in each mode. Mode 0 forwards a media event. Mode 1 posts a link to the server and
 * applies the reply to app state. Mode 2 drains the pending item queue for one session and then
 * decides whether to reopen listening. Mode 3 loads a chat image from cache or network and decodes
 * it. Modes 4 and 5 fetch status before posting dialog work, and modes 6 and 7 forward to
 * MainActivity helpers. UI results are posted to the main thread rather than applied here.
 */
package androidx.media3.exoplayer.source;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.media3.common.p_2;

import app.ui.DaniApiClient;
import app.ui.AppState;
import app.ui.AwakeStateReducer;
import app.ui.BrainSourceSectionHolder;
import app.ui.ChatMediaCache;
import app.ui.ChatStateReducer;
import app.ui.ChatStateStore;
import app.ui.ChatStateUpdater;
import app.ui.ChatStore;
import app.ui.ModeConfig;
import app.ui.VoiceControl;

import collections.ListUtils;

import com.cysarel.standalone.DaniVoiceService;
import com.cysarel.standalone.MainActivity;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import pairs.ValuePair;

import runtime.BooleanHolder;
import runtime.Checks;
import runtime.IntHolder;

import text.StringUtils;

public final class h_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;
    public final Object d;
    public final Object e;

    /**
     * Arguments fill b to e in order. Most modes read a Context from b, but modes 6 and 7 put
     * other types there, as their casts show.
     */
    public h_2(Object context, Object value, Object extra, Object payload, int mode) {
        this.a = mode;
        this.b = context;
        this.c = value;
        this.d = extra;
        this.e = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            switch (a) {
                case 0:
                    MediaSourceEventListener.EventDispatcher.b((MediaSourceEventListener.EventDispatcher) this.b, (MediaSourceEventListener) this.c, (MediaSource.MediaPeriodId) this.d, (MediaLoadData) this.e);
                    return;
                case 1: {
                    String text = (String) this.c;
                    Checks.checkNotNullParameter("$text", text);
                    String sourceApp = (String) this.d;
                    String targetCid = (String) this.e;
                    Checks.checkNotNullParameter("$targetCid", targetCid);
                    Context context = (Context) this.b;
                    boolean isPlayOnPc = ChatStore.isPlayOnPc(context);
                    DaniApiClient apiClient = DaniApiClient.INSTANCE;
                    // The trimmed cid decides whether the body gets a cid and whether the
                    // X-Conversation-Id header is sent. A blank cid sends neither.
                    String cid = StringUtils.trimmed(targetCid).toString();
                    JSONObject request = new JSONObject().put("text", text).put("source_app", sourceApp).put("speak", true).put("play_on_pc", isPlayOnPc);
                    if (cid.length() > 0) {
                        request.put("cid", cid);
                    }
                    List headers = cid.length() > 0 ? ListUtils.listOf(new ValuePair("X-Conversation-Id", cid)) : null;
                    JSONObject response = DaniApiClient.requestJson(apiClient, context, "POST", "/api/dani/open_link", request, false, 6000, 18000, headers, null, 272);
                    // A null response skips every state update, but the main-thread post below
                    // still runs and receives the null.
                    if (response != null) {
                        // The untrimmed targetCid is passed here, not the trimmed cid used in the
                        // request.
                        AppState.applyConversationResult(context, targetCid, response);
                        AppState.applyResponse(context, response, false, false, false, 28);
                        AppState.refreshState();
                        AppState.notifyStateChanged();
                    }
                    new Handler(Looper.getMainLooper()).post(new p_2(response, context, 7));
                    return;
                }
                case 2: {
                    Context context = (Context) this.b;
                    IntHolder sessionRef = (IntHolder) this.c;
                    IntHolder turnRef = (IntHolder) this.d;
                    ModeConfig item = (ModeConfig) this.e;
                    AppState appState = AppState.INSTANCE;
                    // Session and turn are read once. The loop and the cleanup compare later state
                    // with this snapshot, so once a newer session begins, this run stops and
                    // leaves the shared flags alone.
                    int session = sessionRef.value;
                    int turn = turnRef.value;
                    // Priority -16 is Android's urgent-audio level; this thread is raised to it
                    // for the whole drain.
                    android.os.Process.setThreadPriority(-16);
                    appState.setBusy(context, true);
                    // item is dereferenced before the loop's null check, so mode 2 needs a
                    // non-null first item. requestFollowUp becomes true if any processed item is
                    // enabled.
                    boolean requestFollowUp = item.enabled;
                    try {
                        // Works through the queued items while the session stays current.
                        while (item != null && AppState.isSessionCurrent(session, turn)) {
                            if (item.enabled) {
                                requestFollowUp = true;
                            }
                            // Each item pushes keepAwakeUntil to at least 60 s from now, and max
                            // keeps any later deadline already set.
                            AppState.keepAwakeUntil = Math.max(AppState.keepAwakeUntil, SystemClock.elapsedRealtime() + 60000L);
                            appState.syncState(context);
                            appState.setBusy(context, true);
                            AppState.setActiveItem(context, item.mode, true);
                            ChatStateStore.updateState(new ChatStateReducer(item, 2));
                            appState.processItem(context, item, session, turn);
                            // Polling and the flag changes happen under AppState.lock, so the
                            // queue and the flags change together.
                            synchronized (AppState.lock) {
                                // If the session changed during processItem, the queued items are
                                // dropped and the loop ends.
                                if (!AppState.isSessionCurrent(session, turn)) {
                                    AppState.pendingItems.clear();
                                    AppState.activeItemId = 0;
                                    AppState.processing = false;
                                    item = null;
                                } else {
                                    item = (ModeConfig) AppState.pendingItems.pollFirst();
                                    if (item != null) {
                                        AppState.activeItemId = item.mode;
                                        AppState.itemActive = true;
                                    } else {
                                        AppState.activeItemId = 0;
                                        AppState.processing = false;
                                        AppState.itemActive = false;
                                    }
                                }
                            }
                        }
                    } finally {
                        // This cleanup also runs when processItem throws.
                        synchronized (AppState.lock) {
                            AppState currentState = AppState.INSTANCE;
                            if (AppState.isSessionCurrent(session, turn) && AppState.pendingItems.isEmpty()) {
                                AppState.activeItemId = 0;
                                AppState.processing = false;
                                AppState.itemActive = false;
                            } else if (!AppState.isSessionCurrent(session, turn) && AppState.pendingItems.isEmpty() && AppState.activeItemId == 0) {
                                AppState.processing = false;
                            }
                        }
                        if (AppState.isSessionCurrent(session, turn)) {
                            long now = SystemClock.elapsedRealtime();
                            AppState.lastItemFinishedAt = now;
                            AppState.itemActive = false;
                            AppState.setActiveItem(context, 0, false);
                            // With listening disabled, the window is closed and the pending
                            // timeout callback is cancelled.
                            if (AppState.listeningDisabled) {
                                AppState.listenUntil = 0L;
                                AppState.listenWindowOpen = false;
                                AppState.handler.removeCallbacks(AppState.listenTimeout);
                            } else if (requestFollowUp && (AppState.listenWindowOpen || now < AppState.listenUntil + 4000)) {
                                AppState.listenStartedAt = now;
                                AppState.lastActivityAt = now;
                                AppState.listenUntil = Math.max(AppState.listenUntil, now + 10400);
                                AppState.followUpPending = true;
                                AppState.startListening();
                            }
                            // Without keepAwake, the 60 s extension set in the loop is dropped.
                            if (!AppState.keepAwake) {
                                AppState.keepAwakeUntil = 0L;
                            }
                            boolean awake = AppState.isAwake(now);
                            ChatStateStore.updateState(new AwakeStateReducer(awake, 2));
                            appState.syncState(context);
                            DaniVoiceService.Companion.getClass();
                            VoiceControl.checkTempSession();
                            AppState.notifyStateChanged();
                        } else {
                            // A stale run only clears the busy flag and leaves the rest of the
                            // state alone.
                            appState.setBusy(context, false);
                        }
                    }
                    return;
                }
                case 3: {
                    String fileName = (String) this.c;
                    String imageId = (String) this.d;
                    Checks.checkNotNullParameter("$imageId", imageId);
                    ChatStateUpdater chatStateUpdater = (ChatStateUpdater) this.e;
                    Handler handler = ChatMediaCache.MAIN_HANDLER;
                    Context context = (Context) this.b;
                    Checks.checkNotNull(context);
                    File chatImagesDir = ChatMediaCache.getChatImagesDir(context);
                    File file = new File(chatImagesDir, fileName);
                    // A missing file, or one of 64 bytes or fewer, counts as uncached and triggers
                    // a fetch.
                    if (!file.exists() || file.length() <= 64) {
                        DaniApiClient apiClient = DaniApiClient.INSTANCE;
                        byte[] imageBytes = DaniApiClient.fetchImage(context, imageId);
                        // Fetched data is stored only when it exceeds 64 bytes. The check below
                        // then reads the file again.
                        if (imageBytes != null && imageBytes.length > 64) {
                            ChatMediaCache.storeImage(context, imageId, imageBytes, null);
                            file = new File(chatImagesDir, fileName);
                        }
                    }
                    // The bitmap stays null when the file is still missing or too small. The
                    // updater is posted either way, receiving null in that case.
                    Bitmap scaledBitmap = (!file.exists() || file.length() <= 64) ? null : ChatMediaCache.decodeScaledBitmapFromFile(file, 1600);
                    ChatMediaCache.MAIN_HANDLER.post(new p_2(chatStateUpdater, scaledBitmap, 10));
                    return;
                }
                case 4: {
                    Activity activity = (Activity) this.c;
                    Checks.checkNotNullParameter("$activity", activity);
                    Dialog dialog = (Dialog) this.d;
                    BrainSourceSectionHolder brainSourceSectionHolder = (BrainSourceSectionHolder) this.e;
                    Context context = (Context) this.b;
                    Checks.checkNotNull(context);
                    JSONObject status = DaniApiClient.INSTANCE.fetchStatus(context);
                    // A missing status or an auth_error flag ends the run before any UI work is
                    // posted.
                    if (status == null || status.optBoolean("auth_error", false)) {
                        return;
                    }
                    activity.runOnUiThread(new androidx.media3.common.util.TaskRunnable(dialog, activity, brainSourceSectionHolder, 8));
                    return;
                }
                case 5: {
                    MainActivity mainActivity = (MainActivity) this.c;
                    Checks.checkNotNullParameter("$activity", mainActivity);
                    Dialog dialog = (Dialog) this.d;
                    BrainSourceSectionHolder brainSourceSectionHolder = (BrainSourceSectionHolder) this.e;
                    Context context = (Context) this.b;
                    Checks.checkNotNull(context);
                    JSONObject status = DaniApiClient.INSTANCE.fetchStatus(context);
                    if (status == null || status.optBoolean("auth_error", false)) {
                        return;
                    }
                    // Mode 5 matches mode 4 but takes a MainActivity and posts TaskRunnable kind 9
                    // instead of 8.
                    mainActivity.runOnUiThread(new androidx.media3.common.util.TaskRunnable(dialog, mainActivity, brainSourceSectionHolder, 9));
                    return;
                }
                case 6:
                    // Mode 6 reads a List from b and the Context from c, unlike the other modes.
                    MainActivity.handleListsLoaded((List) this.b, (Context) this.c, (List) this.d, (MainActivity) this.e);
                    return;
                default: {
                    // The default mode reads the activity from d and a BooleanHolder from b.
                    MainActivity mainActivity = (MainActivity) this.d;
                    MainActivity.updateDialogStatus((BooleanHolder) this.b, (Dialog) this.c, mainActivity, (TextView) this.e);
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
