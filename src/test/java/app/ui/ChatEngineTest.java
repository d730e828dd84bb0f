package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.cysarel.standalone.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pcserver.PcServer;
import testing.PairedPc;

/**
 * The chat engine (AppState and the first commit's tasks, reducers and listeners it drives)
 * against the PC server's stand-in, each job from the entry point the screens use. One server
 * serves the class and the engine's state is process-wide, so every test starts a new chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatEngineTest {
    private Context ctx;
    /** A screen showing the state: the engine polls only while something shows it. */
    private final StateListener screen = shown -> { };

    @Before
    public void pairAndStartNewChat() {
        ctx = RuntimeEnvironment.getApplication();
        PairedPc.start(ctx);
        ChatStateStore.addListener(screen);
        AppState.startConversation(ctx, "new", "New conversation");
        waitFor("the new chat", () -> snap().activeCid.equals("new") && snap().messages.isEmpty());
    }

    /**
     * The poll loop runs for the life of the process with the context it was started with; here
     * each test has its own Application, so the loop ends with the test and the next one starts
     * its own.
     */
    @After
    public void endPollLoop() throws InterruptedException {
        ChatStateStore.removeListener(screen);
        PairedPc.endPollLoop();
    }

    @AfterClass
    public static void stopServer() {
        PairedPc.stop();
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static DaniUiSnapshot snap() {
        return ChatStateStore.currentState;
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        try {
            PairedPc.waitUntil(what, 15000, condition);
        } catch (AssertionError e) {
            DaniUiSnapshot s = snap();
            throw new AssertionError(e.getMessage() + "; engine cid=" + AppState.activeCid + " snapshot cid=" + s.activeCid + " state=" + s.state
                    + " messages=" + s.messages + " uploads=" + s.pendingUploads + " conversations=" + s.conversations);
        }
    }

    private static ChatMessage find(List<?> messages, String role, String textPart) {
        for (Object o : messages) {
            ChatMessage m = (ChatMessage) o;
            if (m.role.equals(role) && m.text.contains(textPart)) return m;
        }
        return null;
    }

    private static PendingMediaUpload upload(String localId) {
        for (Object o : snap().pendingUploads) {
            PendingMediaUpload u = (PendingMediaUpload) o;
            if (u.localId.equals(localId)) return u;
        }
        return null;
    }

    private static PendingMediaUpload uploadWithCaption(String caption) {
        for (Object o : snap().pendingUploads) {
            PendingMediaUpload u = (PendingMediaUpload) o;
            if (u.captionText.equals(caption)) return u;
        }
        return null;
    }

    private static DaniConversationItem row(String cid) {
        for (Object o : snap().conversations) {
            DaniConversationItem c = (DaniConversationItem) o;
            if (c.conversationId.equals(cid)) return c;
        }
        return null;
    }

    /** A request to the stand-in made by someone else (the PC's own window, another device). */
    private static JSONObject serverCall(String method, String path, JSONObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(PcServer.baseUrl() + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-Dani-Token", PcServer.token());
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> serverPins() {
        JSONArray pins = serverCall("GET", "/api/dani/conversations", null).optJSONArray("pinned_cids");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < pins.length(); i++) out.add(pins.optString(i));
        return out;
    }

    private static JSONObject serverRow(String cid) {
        JSONArray rows = serverCall("GET", "/api/dani/conversations", null).optJSONArray("conversations");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.optJSONObject(i).optString("cid").equals(cid)) return rows.optJSONObject(i);
        }
        return null;
    }

    /** Lets time pass (the main looper runs meanwhile). */
    private static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        PairedPc.waitUntil("the time to pass", ms + 5000, () -> System.currentTimeMillis() >= end);
    }

    /** Sends a typed message from the composer and waits for the answer; returns the conversation. */
    private String chat(String text) {
        VoiceControl.sendText(ctx, text);
        waitFor("the reply to " + text, () -> find(snap().messages, "dani", text) != null && !AppState.isBusy());
        return snap().activeCid;
    }

    /** A file picked in the composer, queued as the main screen does (MainActivity.startFileUpload). */
    private AttachmentUploadTask fileUpload(int bytes, String name) {
        File tmp;
        try {
            tmp = File.createTempFile("upload", ".txt");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(new byte[bytes]);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        PreparedFile file = new PreparedFile(tmp, name, bytes, "text/plain");
        String cid = snap().activeCid;
        String localId = "file_" + System.nanoTime();
        DaniConnectionCanceller token = new DaniConnectionCanceller();
        int generation = AppState.chatGeneration.get();
        PendingMediaUpload row = new PendingMediaUpload(localId, System.currentTimeMillis() / 1000.0, false, null, new ArrayList<>(),
                null, "", file.sizeBytes, cid, 0, "", "", false, true, file.fileName, file.mime, file.tempFile, 0);
        ChatStateStore.updateState(new UploadStartTransform(row, 0));
        AppState.activeUploads.put(localId, token);
        return new AttachmentUploadTask(ctx.getApplicationContext(), file.sizeBytes, localId, token, generation, file, "", null, cid);
    }

    private String sendFile(int bytes, String name) {
        AttachmentUploadTask task = fileUpload(bytes, name);
        new Thread(task).start();
        return task.uploadId;
    }

    /** Progress values of upload row localId, sampled from the snapshot while the upload runs. */
    private static List<Integer> sampleProgress(String localId, Runnable whileSampling) {
        List<Integer> values = new CopyOnWriteArrayList<>();
        Thread sampler = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                PendingMediaUpload row = upload(localId);
                if (row != null && (values.isEmpty() || values.get(values.size() - 1) != row.progressPct)) {
                    values.add(row.progressPct);
                }
                Thread.onSpinWait();
            }
        });
        sampler.start();
        try {
            whileSampling.run();
        } finally {
            sampler.interrupt();
        }
        return values;
    }

    /** The main screen the drawer's callbacks belong to; they use only its context. */
    private static MainActivity mainScreen() {
        return Robolectric.buildActivity(MainActivity.class).get();
    }

    private static byte[] jpeg() {
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void fileUploadShowsProgressAndBecomesAMessage() {
        AttachmentUploadTask task = fileUpload(4 * 1048576, "notes.txt");
        List<Integer> progress = sampleProgress(task.uploadId, () -> {
            new Thread(task).start();
            waitFor("the file message and its reply", () -> find(snap().messages, "dani", "notes.txt") != null);
        });
        assertTrue("progress " + progress, progress.contains(100));
        assertNull(upload(task.uploadId));
        ChatMessage sent = null;
        for (Object o : snap().messages) if ("notes.txt".equals(((ChatMessage) o).fileName)) sent = (ChatMessage) o;
        assertNotNull(sent);
        assertFalse(sent.fileId.isEmpty());
    }

    @Test
    public void tooLargeFileIsMarkedAndATapRemovesIt() {
        // The free plan allows 5 MB.
        String localId = sendFile(6 * 1048576, "big.bin");
        waitFor("the refusal", () -> upload(localId) != null && upload(localId).status.equals("failed"));
        assertEquals("File too large (6.0 MB > 5.0 MB limit) — Tap to remove", upload(localId).errorText);
        assertFalse(AppState.activeUploads.containsKey(localId));
        VoiceControl.refreshLocalId(ctx, localId);
        assertNull(upload(localId));
    }

    @Test
    public void conversationListShowsRunningAndUnreadAndOpensAChat() throws Exception {
        chat("my own chat");
        // Meanwhile the PC's window starts another conversation with a long question.
        StringBuilder question = new StringBuilder("pc question");
        for (int i = 0; i < 120; i++) question.append(" word");
        String pcCid = serverCall("POST", "/api/dani/send", new JSONObject().put("cid", "new").put("text", question)).optString("cid");
        // The drawer's refresh.
        new MainActionTask(mainScreen(), 8).invoke();
        waitFor("the running marker", () -> snap().runningCids.contains(pcCid));
        waitFor("the unread answer", () -> row(pcCid) != null && row(pcCid).unreadCount == 1 && !snap().runningCids.contains(pcCid));
        // A tap on its drawer row opens it.
        new VoiceSessionAction(mainScreen(), 0).invoke(pcCid, row(pcCid).title);
        waitFor("the opened chat", () -> snap().activeCid.equals(pcCid) && find(snap().messages, "dani", "pc question") != null);
        assertNull(find(snap().messages, "user", "my own chat"));
        waitFor("it read on the PC too", () -> row(pcCid).unreadCount == 0 && serverRow(pcCid).optInt("unread_count") == 0);
        // The PC answers the state poll for the read; a reply landing just after "New chat" would be
        // adopted (the poll loop follows a reply while the screen is on "new"), so it lands first.
        pause(1000);
        // "New chat" empties the screen and keeps the list.
        new MainActionTask(mainScreen(), 9).invoke();
        waitFor("the new chat", () -> snap().activeCid.equals("new") && snap().messages.isEmpty());
        assertNotNull(row(pcCid));
    }

    // ---- rules the jobs rest on ----------------------------------------------------------------

    @Test
    public void typedSendThePcRefusesEndsTheBusyState() {
        ChatStore.savePairedPc(ctx, "Test PC", PcServer.baseUrl(), "", "", "not-the-token", "pc-test", null);
        VoiceControl.sendText(ctx, "nobody hears this");
        assertTrue(AppState.isBusy());
        waitFor("the busy state to end", () -> !AppState.isBusy() && !snap().canCancel && !snap().state.equals("thinking"));
        assertNotNull(find(snap().messages, "user", "nobody hears this"));
    }

    @Test
    public void uploadThePcRefusesIsMarkedFailed() {
        ChatStore.savePairedPc(ctx, "Test PC", PcServer.baseUrl(), "", "", "not-the-token", "pc-test", null);
        AppState.sendVoice(ctx, Arrays.asList(jpeg()), "refused", Arrays.asList((Bitmap) null));
        waitFor("the failure", () -> uploadWithCaption("refused").status.equals("failed"));
        assertEquals("Upload failed — Tap to remove", uploadWithCaption("refused").errorText);
        assertTrue(AppState.activeUploads.isEmpty());
    }

    @Test
    public void fileOverTheServersPlanLimitIsMarkedWithThatLimit() {
        // The phone last synced a pro plan (20 MB); the PC's plan is now free (5 MB).
        PcServer.setPlan("pro");
        try {
            DaniApiClient.syncAccountInfo(ctx);
            PcServer.setPlan("free");
            String localId = sendFile(6 * 1048576, "big.bin");
            waitFor("the refusal", () -> upload(localId) != null && upload(localId).status.equals("failed"));
            assertEquals("File too large (6.0 MB > 5.0 MB limit) — Tap to remove", upload(localId).errorText);
        } finally {
            PcServer.setPlan("free");
        }
    }

    @Test
    public void uploadOfAChatLeftBeforeItStartedIsDropped() {
        chat("about to leave");
        AttachmentUploadTask task = fileUpload(3000, "stale.txt");
        AppState.startConversation(ctx, "new", "New conversation");
        task.run();
        assertNull(upload(task.uploadId));
        assertFalse(task.prepared.tempFile.exists());
        assertFalse(serverCall("GET", "/api/dani/conversations", null).toString().contains("stale.txt"));
    }

    @Test
    public void pinTheServerMissedIsSentAgainByALaterListSync() {
        String cid = chat("pin while refused");
        ChatStore.savePairedPc(ctx, "Test PC", PcServer.baseUrl(), "", "", "not-the-token", "pc-test", null);
        new VoiceSessionAction(mainScreen(), 1).invoke(cid);
        pause(1000);
        // Local pins win over the server's list for 6 s after a change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        assertTrue(ChatStore.isPinnedSyncDirty(ctx));
        assertFalse(serverPins().contains(cid));
        PairedPc.start(ctx);
        new MainActionTask(mainScreen(), 8).invoke();
        waitFor("the pin resent", () -> serverPins().contains(cid) && !ChatStore.isPinnedSyncDirty(ctx));
        assertTrue(snap().pinnedCids.contains(cid));
    }
}
