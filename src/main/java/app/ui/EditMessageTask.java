/*
 * Sends an edited chat message to the edit_message endpoint. If the chat generation still matches
 * the version captured when the task was built, it folds the reply and a fresh history into
 * AppState. The generation is checked again after the history fetch, so a request started in the
 * meantime causes late results to be dropped. The refresh and notifyStateChanged calls run only
 * inside the matching branch.
 */
package app.ui;

import android.content.Context;
import collections.ListUtils;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import runtime.Checks;
import text.StringUtils;

public final /* synthetic */ class EditMessageTask implements Runnable {
    public final /* synthetic */ Context context;
    public final /* synthetic */ int msgId;
    public final /* synthetic */ String text;
    public final /* synthetic */ boolean redispatch;
    public final /* synthetic */ String conversationId;
    public final /* synthetic */ int expectedVersion;

    public /* synthetic */ EditMessageTask(Context context, int msgId, String text, boolean redispatch, String conversationId, int expectedVersion) {
        this.context = context;
        this.msgId = msgId;
        this.text = text;
        this.redispatch = redispatch;
        this.conversationId = conversationId;
        this.expectedVersion = expectedVersion;
    }

    @Override
    public final void run() {
        try {
            Context context = this.context;
            String conversationId = this.conversationId;
            int expectedVersion = this.expectedVersion;
            DaniApiClient api = DaniApiClient.INSTANCE;
            boolean playOnPc = ChatStore.isPlayOnPc(context);
            AtomicReference activeRequest = AppState.activeRequest;
            // The conversation id is trimmed; an empty result means the body gets no cid field and
            // the request gets no X-Conversation-Id header.
            String cid = StringUtils.trim(conversationId).toString();
            // play_on_pc and target_mode come from the ChatStore settings for this context.
            JSONObject body = new JSONObject().put("msg_id", this.msgId).put("text", this.text).put("redispatch", this.redispatch)
                    .put("play_on_pc", playOnPc).put("target_mode", ChatStore.getChatTargetMode(context));
            if (cid.length() > 0) {
                body.put("cid", cid);
            }
            // A null response is tolerated, because each later use of it is guarded by a null
            // check.
            JSONObject response = DaniApiClient.request$default(api, context, "POST", "/api/dani/edit_message", body, false, 6500, 38000,
                    cid.length() > 0 ? ListUtils.listOf(new o.b_2("X-Conversation-Id", cid)) : null, activeRequest, 16);
            AtomicInteger generation = AppState.chatGeneration;
            // Only apply the result if no newer request has started meanwhile.
            if (generation.get() == expectedVersion) {
                if (response != null) {
                    // applyConversationResult may return a different conversation id, and the
                    // steps below use that id in place of the one given to the task.
                    conversationId = AppState.applyConversationResult(context, conversationId, response);
                }
                if (response != null) {
                    // The fourth argument is true only when the reply has neither messages nor
                    // recent_tts_ids.
                    AppState.applyResponse(context, response, false,
                            !(response.has("messages") || response.has("recent_tts_ids")), false, 20);
                }
                AppState.refreshState();
                // History is fetched only when no conversation is current, or when Checks.areEqual holds
                // for the current id and the resolved id.
                if (AppState.activeCid.length() == 0 || Checks.areEqual(AppState.activeCid, conversationId)) {
                    // History is fetched for the resolved conversation id, with 0, 0 and null as
                    // the other arguments.
                    JSONObject history = api.fetchMessages(context, 0, 0, conversationId, null);
                    // Fresh history is applied first. If it is null, the fallback below re-applies
                    // a reply that lacked messages and recent_tts_ids, and it too requires a
                    // matching generation.
                    if (history != null && generation.get() == expectedVersion) {
                        AppState.applyResponse(context, history, false, false, false, 28);
                    } else if (response != null && !response.has("messages") && !response.has("recent_tts_ids")
                            && generation.get() == expectedVersion) {
                        AppState.applyResponse(context, response, false, false, false, 20);
                    }
                }
                AppState.notifyStateChanged();
            }
        } catch (Throwable thrown) {
            // Checked exceptions from the JSON calls leave run unwrapped, even though run cannot
            // declare them.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
