/*
 * Checks the app's shared ChatStateStore and its settings dialog under Robolectric. A @Before step
 * saves the store's first snapshot once in a static field and resets the store to it before every
 * test, so each test starts from the same state whatever ran before. The dialog test pairs the
 * activity with a running PcServer through PairedPc, clicks the save button for the AI
 * configuration several times and reads the stored model back over HTTP. The other two tests pass
 * reducer objects to ChatStateStore.updateState and assert on fields of currentState. findText
 * locates the button and serverSetting reads the server.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pcserver.PcServer;
import runtime.BitmapHolder;
import testing.PairedPc;

/** Names joined to the classes they stand for: the save-config busy flag, the upload reducers, the snapshot reducers. */
@RunWith(RobolectricTestRunner.class)
public class JoinedNamesTest {
    private static DaniUiSnapshot fresh;

    @Before
    public void startFromTheFirstSnapshot() {
        // Filled only on the first call, while currentState still holds the store's initial
        // snapshot; every later test reuses that same object.
        if (fresh == null) fresh = ChatStateStore.currentState;
        // The reducer ignores prev and returns the saved snapshot, discarding whatever the
        // previous test left in the store.
        ChatStateStore.updateState(prev -> fresh);
    }

    @Test
    public void aiConfigSaveIsRefusedOnlyWhileTheLastOneRuns() throws Exception {
        // setup() takes the activity through create, start and resume, so it can host the settings
        // dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The finally block calls PairedPc.stop even when an assertion fails, so the paired server
        // never leaks into the next test.
        PairedPc.start(activity);
        try {
            SettingsUi.openFromMenu(activity);
            // Searches the whole view tree of the latest dialog; if the label is missing, findText
            // returns null and the next line throws.
            TextView save = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Save AI Config");
            ViewGroup apiPanel = (ViewGroup) save.getParent();
            // The model and key fields are found by position: they are children 2 and 3 of the
            // button's parent, so reordering that panel breaks this test.
            EditText model = (EditText) apiPanel.getChildAt(2);
            EditText key = (EditText) apiPanel.getChildAt(3);

            key.setText("sk-test");
            model.setText("model-1");
            save.performClick();
            model.setText("model-2");
            save.performClick(); // the first save has not ended: its end waits on the main looper
            // Waits up to 10 seconds for the button to come back; the server then still holds
            // model-1, which shows the click made while busy sent nothing.
            PairedPc.waitUntil("the first save to end", 10_000, save::isEnabled);
            assertEquals("model-1", serverSetting("dani_api_model"));

            model.setText("model-3");
            save.performClick();
            // Checked right after the click: the button is disabled for as long as a save is
            // running.
            assertFalse("a save after the first ended is refused as busy", save.isEnabled());
            PairedPc.waitUntil("the second save to end", 10_000, save::isEnabled);
            assertEquals("model-3", serverSetting("dani_api_model"));
            assertEquals("Saved & synced AI brain config to server", ShadowToast.getTextOfLatestToast());
        } finally {
            PairedPc.stop();
        }
    }

    @Test
    public void uploadReducersWorkOnThePendingUploads() {
        // Both uploads belong to conversation c1, the one the reducers treat as active.
        PendingMediaUpload photo = upload("u1", "c1");
        PendingMediaUpload file = upload("u2", "c1");
        // This form of ChatStateReducer2 appends the upload to pendingUploads and sets the task
        // text.
        ChatStateStore.updateState(new ChatStateReducer2("c1", photo, "Uploading photos to Dani...", 1));
        ChatStateStore.updateState(new ChatStateReducer2("c1", file, "Uploading file to Dani...", 1));
        // Opening the chat again clears the task text; its uploads stay.
        ChatStateStore.updateState(new ChatStateReducer2("c1", "Chat", new ArrayList<>()));

        // The holder carries the finished upload's id in value; it is reused below with its value
        // changed to remove the second upload.
        BitmapHolder tag = new BitmapHolder(0);
        tag.value = "u1";
        ChatStateStore.updateState(new ChatStateReducer(tag, 0)); // UploadTask's end
        // Only u1 is removed, so the list keeps the file upload alone.
        assertEquals(Arrays.asList(file), ChatStateStore.currentState.pendingUploads);
        ChatStateStore.updateState(new AwakeStateReducer(true, 2)); // after a spoken item (h_2)
        assertEquals("awake", ChatStateStore.currentState.state);
        assertTrue("an upload in flight keeps cancel", ChatStateStore.currentState.canCancel);

        tag.value = "u2";
        ChatStateStore.updateState(new ChatStateReducer(tag, 0));
        // With no upload left, this reducer clears canCancel as well as setting the state.
        ChatStateStore.updateState(new AwakeStateReducer(false, 2));
        assertTrue(ChatStateStore.currentState.pendingUploads.isEmpty());
        assertFalse("nothing runs, nothing to cancel", ChatStateStore.currentState.canCancel);
    }

    @Test
    public void snapshotReducersChangeTheFieldsTheyMean() {
        // The items are built from positional arguments; the unread totals asserted below follow
        // from the numbers given here.
        DaniConversationItem first = new DaniConversationItem("c1", "First", "", "", 1.0, 0, false, "", 0, 2, false, false);
        DaniConversationItem second = new DaniConversationItem("c2", "Second", "", "", 2.0, 3, true, "Building the app", 0, 4, true, false);
        // The session list loaded for a PC (SessionLoadTask).
        ChatStateStore.updateState(new ItemCountUpdater(new ArrayList<>(Arrays.asList(first, second)), "c1", "First",
                Arrays.asList("c2"), new ArrayList<>()));
        DaniUiSnapshot s = ChatStateStore.currentState;
        assertEquals("c1", s.activeCid);
        assertEquals("First", s.activeConvTitle);
        assertEquals(Arrays.asList("c2"), s.pinnedCids);
        assertEquals(4, s.unreadTotal);

        // A quoted reply, then a video with a spoken question (AppState.sendPendingMedia), then photos (sendPhotos).
        ChatStateStore.updateState(new ChatStateReducer(new QuotedReply("Dani", "hello", false, 7), 3));
        // The QuotedReply's last argument, 7, is the msgId stored in the snapshot.
        assertEquals(7, ChatStateStore.currentState.quotedReply.msgId);
        PendingMediaUpload video = upload("v1", "c1");
        // Starting the video upload sets state to thinking, sets the task text and enables cancel;
        // the assertions below also show it drops the quoted reply.
        ChatStateStore.updateState(new StatusUpdateLambda("c1", video, 0));
        s = ChatStateStore.currentState;
        assertEquals("thinking", s.state);
        assertEquals("Uploading video & voice to Dani...", s.daniTask);
        assertTrue(s.canCancel);
        assertNull(s.quotedReply);
        PendingMediaUpload photo = upload("p1", "c1");
        ChatStateStore.updateState(new ChatStateReducer2("c1", photo, "Uploading photos to Dani...", 1));
        s = ChatStateStore.currentState;
        // The photo upload does not overwrite the task text set by the video; it only appends to
        // pendingUploads, in order.
        assertEquals("Uploading video & voice to Dani...", s.daniTask);
        assertEquals(Arrays.asList(video, photo), s.pendingUploads);

        // Opening the other conversation (AppState.restoreState).
        List history = new ArrayList<>();
        ChatStateStore.updateState(new ChatStateReducer2("c2", "Second", history));
        s = ChatStateStore.currentState;
        assertEquals("c2", s.activeCid);
        // assertSame checks identity, so the reducer must store the very list it was given.
        assertSame(history, s.messages);
        // Index 1 is c2, in the order the session list was loaded; opening c2 zeroes its unread
        // count and unreadTotal drops from 4 to 2.
        assertEquals(0, ((DaniConversationItem) s.conversations.get(1)).unreadCount);
        assertTrue(((DaniConversationItem) s.conversations.get(1)).pinned);
        assertEquals(2, s.unreadTotal);
        // The agent fields are taken from the c2 item, which was built running with the task
        // "Building the app".
        assertTrue(s.agRunning);
        assertEquals("Building the app", s.agTask);
        assertEquals("", s.daniTask);
        // Cancel stays available because both uploads are still pending, even though the task text
        // is now empty.
        assertTrue(s.canCancel);
        assertEquals(2, s.pendingUploads.size());
    }

    private static PendingMediaUpload upload(String localId, String cid) {
        // Only the local id and conversation id vary; every other constructor argument is fixed.
        return new PendingMediaUpload(localId, 1.0, false, null, new ArrayList(), null, "", 10L, cid, 0, "", "", false, false, "", "", null, 0);
    }

    private static TextView findText(View view, String text) {
        // Depth-first and in child order, returning the first match; contentEquals compares
        // against the CharSequence without converting it to a String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What the stand-in server stored for the brain settings. */
    private static String serverSetting(String name) throws Exception {
        // Reads the status JSON with the pairing token and returns settings.<name>; optString
        // gives an empty string when the key is absent.
        HttpURLConnection c = (HttpURLConnection) new URL(PcServer.baseUrl() + "/api/dani/status").openConnection();
        c.setRequestProperty("X-Dani-Token", PcServer.token());
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("settings").optString(name);
        }
    }
}
