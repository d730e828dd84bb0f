/*
 * Background task that sends a pin or unpin request for a list of conversation ids and then
 * reconciles the local pinned list. A null or not-ok reply ends it with no further work. When
 * AppState.pinRequestSeq still equals the generation captured at construction, it clears the
 * pinned-sync dirty flag and, if the server's pinned ids match the previous set, saves the
 * server's list and updates chat state. conversations are then resynced, and any exception is
 * swallowed.
 */
package app.ui;

import android.content.Context;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import collections.ListUtils;

public final class ShareSyncTask implements Runnable {
    public final Context context;
    public final Object conversationIds;
    public final String requestId;
    public final boolean pinned;
    public final long generation;
    public final Set<String> previous;

    public ShareSyncTask(Context context, List<String> conversationIds, String requestId, boolean pinned, long generation, Set<String> previous) {
        this.context = context;
        this.conversationIds = conversationIds;
        this.requestId = requestId;
        this.pinned = pinned;
        this.generation = generation;
        this.previous = previous;
    }

    @Override
    public final void run() {
        Context ctx = this.context;
        Object conversationIds = this.conversationIds;
        String requestId = this.requestId;
        boolean pinned = this.pinned;
        Set<String> prev = this.previous;
        JSONObject idJson;
        long currentGen;
        try {
            DaniApiClient client = DaniApiClient.INSTANCE;
            idJson = DaniApiClient.pinConversations(ctx, (List) conversationIds, requestId, pinned, 16);
            // A missing "ok" counts as failure here, and returning leaves the dirty flag as it
            // was.
            if (idJson == null || !idJson.optBoolean("ok", false)) {
                return;
            }
            currentGen = AppState.pinRequestSeq.get();
        } catch (Throwable ignored) {
            return;
        }
        long gen = this.generation;
        try {
            // A newer pin request changes pinRequestSeq, so replies to older requests skip the
            // local update.
            if (currentGen == gen) {
                ChatStore conn = ChatStore.INSTANCE;
                ChatStore.setPinnedSyncDirty(ctx, false);

                List<String> serverIds = DaniApiClient.parsePinnedCids(idJson);
                // Set comparison ignores order and duplicates: server [b, a] against previous {a,
                // b} matches, and the server's order is what gets saved.
                if (serverIds != null && ListUtils.toSet(serverIds).equals(prev)) {
                    ChatStore.savePinnedConversationIds(ctx, serverIds);
                    ChatStateStore.updateState(new ChatStateUpdater(serverIds, prev, 2));
                }
            }
            AppState appState = AppState.INSTANCE;
            // Runs after any ok reply, even when the generation no longer matches.
            AppState.syncConversations(ctx);
        } catch (Throwable ignored) {
        }
    }
}
