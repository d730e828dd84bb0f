package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysarel.standalone.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pcserver.PcServer;
import testing.PairedPc;

/** Sending a picked video from the main screen: prepared (Transformer stand-in), uploaded to the PC, shown as a bubble. */
@RunWith(RobolectricTestRunner.class)
public class VideoSendTest {
    private MainActivity activity;
    private final List<Integer> progress = new ArrayList<>();

    @Before
    public void setUp() {
        PairedPc.start(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every progress value of a pending upload that reaches the screen.
        ChatStateStore.addListener(snap -> {
            for (Object o : snap.pendingUploads) progress.add(((PendingMediaUpload) o).progressPct);
        });
    }

    @After
    public void tearDown() {
        PairedPc.stop();
    }

    @Test
    public void pickedVideoIsPreparedUploadedAndShownAsAVideoBubble() throws Exception {
        File clip = writeVideo(2 * 1024 * 1024);
        pickVideo(clip);
        PairedPc.waitUntil("video staged", 5000, () -> activity.getStagedVideo() != null);

        send();
        // The pending bubble is up at 0 % while the upload thread waits for the transcode.
        assertTrue(((PendingMediaUpload) ChatStateStore.currentState.pendingUploads.get(0)).isVideo);
        assertTrue(texts(activity.listMessages).contains("Uploading 0%..."));

        PairedPc.waitUntil("video message", 10000, () -> videoMessage() != null && ChatStateStore.currentState.pendingUploads.isEmpty());
        assertTrue("upload progress " + progress, progress.contains(100));
        // The PC holds the prepared file: the Transformer's MP4 output (the stand-in copies the
        // bytes), not the picked WebM.
        HttpURLConnection served = get("/api/dani/video/" + videoMessage().videoId);
        assertEquals("video/mp4", served.getContentType());
        try (InputStream in = served.getInputStream()) {
            assertArrayEquals(Files.readAllBytes(clip.toPath()), in.readAllBytes());
        }
        PairedPc.waitUntil("video bubble", 5000, () -> find(activity.listMessages, VideoSendTest::isVideoCard) != null);
        PairedPc.waitUntil("temp files deleted", 5000, () -> !hasTempFiles());
    }

    @Test
    public void cancellingDuringPreparationSendsNothing() throws Exception {
        pickVideo(writeVideo(256 * 1024));
        PairedPc.waitUntil("video staged", 5000, () -> activity.getStagedVideo() != null);
        int messagesBefore = ChatStateStore.currentState.messages.size();
        send();
        String localId = ((PendingMediaUpload) ChatStateStore.currentState.pendingUploads.get(0)).localId;
        // The upload thread has hooked its cancel to the transcode and waits for it; the main
        // looper that runs the transcode is still paused.
        long end = System.currentTimeMillis() + 5000;
        while (AppState.activeUploads.get(localId).activeCall == null) {
            assertTrue("preparation did not start", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // The cancel badge of the pending bubble.
        find(activity.listMessages, v -> v instanceof CloseIconView).performClick();

        PairedPc.waitUntil("upload ended", 5000, () -> !AppState.activeUploads.containsKey(localId)
                && ChatStateStore.currentState.pendingUploads.isEmpty());
        PairedPc.waitUntil("temp files deleted", 5000, () -> !hasTempFiles());
        assertEquals(messagesBefore, ChatStateStore.currentState.messages.size());
        assertEquals(404, get("/api/dani/video/vid_1").getResponseCode());
    }

    @Test
    public void videoOverThePlanLimitIsRefusedWithTheLimitNotice() throws Exception {
        // The free plan allows 5 MiB.
        pickVideo(writeVideo(5 * 1024 * 1024 + 512 * 1024));
        PairedPc.waitUntil("limit notice", 5000, () -> ShadowDialog.getLatestDialog() != null);
        String notice = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(notice, notice.contains("This video is 5.5 MB; the Free plan allows up to 5.0 MB per video."));
        assertNull(activity.getStagedVideo());
        assertFalse(hasTempFiles());
    }

    /** A staged copy or a transcode output is left in the cache. */
    private boolean hasTempFiles() {
        File cache = activity.getCacheDir();
        String[] staged = new File(cache, "staged_media").list();
        String[] outputs = cache.list((dir, name) -> name.startsWith("dani_video_"));
        return (staged != null && staged.length > 0) || (outputs != null && outputs.length > 0);
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private ChatMessage videoMessage() {
        for (Object o : ChatStateStore.currentState.messages) {
            ChatMessage m = (ChatMessage) o;
            if (!m.videoId.isEmpty()) return m;
        }
        return null;
    }

    /** The first view under v (v included) that matches. */
    private static View find(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The video card of a message bubble: a tap on it opens the video (MainClickListener 1). */
    private static boolean isVideoCard(View v) {
        View.OnClickListener l = shadowOf(v).getOnClickListener();
        return l instanceof MainClickListener && ((MainClickListener) l).action == 1;
    }

    private static HttpURLConnection get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(PcServer.baseUrl() + path).openConnection();
        c.setRequestProperty("X-Dani-Token", PcServer.token());
        return c;
    }

    private File writeVideo(int bytes) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.webm");
        byte[] data = new byte[bytes];
        for (int i = 0; i < bytes; i++) data[i] = (byte) (i * 31);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /** The video picker's answer, delivered to the request that the screen started. */
    private void pickVideo(File f) {
        activity.launchVideoPicker();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** The composer's send button: the last view of the inline composer bar. */
    private void send() {
        ViewGroup bar = activity.getInlineComposerBar();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
    }
}
