package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.cysarel.standalone.DaniVoiceService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pcserver.PcServer;
import testing.PairedPc;

/**
 * A fresh process (this class runs in its own JVM): the voice service starts the engine, which
 * shows the chats the last run saved and then keeps them in sync with the PC.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRestartTest {
    @After
    public void stopServer() {
        PairedPc.stop();
    }

    private static ChatMessage find(List<?> messages, String role, String textPart) {
        for (Object o : messages) {
            ChatMessage m = (ChatMessage) o;
            if (m.role.equals(role) && m.text.contains(textPart)) return m;
        }
        return null;
    }

    /** A turn typed into the PC's own window. */
    private static void typeOnThePc(String cid, String text) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(PcServer.baseUrl() + "/api/dani/send").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Dani-Token", PcServer.token());
        c.setDoOutput(true);
        c.getOutputStream().write(new JSONObject().put("cid", cid).put("text", text).toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            in.readAllBytes();
        }
    }

    @Test
    public void serviceShowsTheSavedChatsAfterARestartAndKeepsThemInSync() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PairedPc.start(ctx);
        int port = PcServer.port();
        String token = PcServer.token();
        // The PC is off while the phone starts again.
        PcServer.stop();
        // What the last run saved.
        String cid = "c-saved";
        ChatStore.setActiveConversation(ctx, cid, "Saved chat");
        ChatStore.saveChatHistory(ctx, cid, ChatStore.parseChatHistory(
                "[{\"id\":1,\"role\":\"user\",\"text\":\"saved question\"},{\"id\":2,\"role\":\"dani\",\"text\":\"saved answer\"}]", cid));
        ChatStore.saveConversationsCache(ctx, DaniApiClient.parseConversations(new JSONObject(
                "{\"conversations\":[{\"cid\":\"c-saved\",\"title\":\"Saved chat\"},{\"cid\":\"c-other\",\"title\":\"Other chat\",\"unread_count\":2}]}")));

        List<DaniUiSnapshot> seen = new CopyOnWriteArrayList<>();
        ChatStateStore.addListener(seen::add);
        Robolectric.buildService(DaniVoiceService.class).create();
        DaniUiSnapshot restored = ChatStateStore.currentState;
        assertEquals(cid, restored.activeCid);
        assertNotNull(find(restored.messages, "dani", "saved answer"));
        assertEquals(2, restored.conversations.size());
        assertEquals(2, restored.unreadTotal);

        // The PC comes back and a question is typed into the open chat on its window.
        PcServer.start(port, token, null);
        typeOnThePc(cid, "typed on the pc");
        PairedPc.waitUntil("the PC's turn and its answer on the phone", 20000,
                () -> find(seen.get(seen.size() - 1).messages, "dani", "typed on the pc") != null);
        DaniUiSnapshot live = ChatStateStore.currentState;
        assertEquals(cid, live.activeCid);
        assertNotNull(find(live.messages, "user", "typed on the pc"));
    }

    @Test
    public void aChatTheCacheDroppedIsSavedAgainWhenItComesBackUnchanged() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        List<?> messages = ChatStore.parseChatHistory("[{\"id\":1,\"role\":\"user\",\"text\":\"kept question\"}]", "");
        // 21 chats, oldest first: the last save drops the oldest file, as the cache keeps 20.
        for (int i = 0; i <= 20; i++) {
            ChatStore.saveChatHistory(ctx, "c" + i, messages);
            ChatStore.getChatCacheFile(ctx, "c" + i).setLastModified(1_000_000L * (i + 1));
        }
        assertFalse(ChatStore.getChatCacheFile(ctx, "c0").exists());
        ChatStore.saveChatHistory(ctx, "c0", messages);
        assertNotNull(find(ChatStore.loadChatHistory(ctx, "c0"), "user", "kept question"));
    }
}
