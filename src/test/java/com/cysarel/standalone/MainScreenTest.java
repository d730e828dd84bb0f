/*
 * Drives MainActivity under Robolectric with native graphics through whole user jobs against the
 * PC server that PairedPc starts for each test. The jobs covered are sending text, attaching and
 * editing media, opening chat media, acting on messages, voice turns, cancelling a task, the
 * account dialogs, inset handling and back navigation. @Before rolls the shared static chat state
 * back to its first snapshot, clears the active conversation, starts the server and warms the
 * bitmap decoder; @After ends the poll loop and stops the server. Views are found by their shown
 * text through MainScreen, or by their child position in the layout. Pickers the screen starts are
 * answered through ShadowActivity, and PairedPc.waitUntil waits for work that finishes off the
 * test thread. Several tests seed the PC through DaniApiClient before launching, so the chat loads
 * that history at start.
 */
package com.cysarel.standalone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.AppState;
import app.ui.CapturedImage;
import app.ui.ChatMediaCache;
import app.ui.ChatStateStore;
import app.ui.ChatStore;
import app.ui.CropOverlayView;
import app.ui.DaniApiClient;
import app.ui.DaniConnectionCanceller;
import app.ui.DaniUiSnapshot;
import app.ui.PreparedVideo;
import app.ui.ProgressRingView;
import app.ui.Screen;
import app.ui.VoiceEngineTest;
import app.ui.VoiceSession;
import pcserver.PcServer;
import testing.PairedPc;

/** The main chat screen's jobs, from the launcher start against the PC server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class MainScreenTest {
    /**
     * Robolectric's application for the running test; the file-picker URIs, preferences,
     * permissions and started services below all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The screen's state before any test ran; the tests of this class share the app's statics. */
    private static DaniUiSnapshot fresh;

    @Before
    public void pair() throws Exception {
        // Only the first @Before of the run finds fresh null and captures the state; every later
        // test assigns that same snapshot back before it starts.
        if (fresh == null) fresh = ChatStateStore.currentState;
        ChatStateStore.currentState = fresh;
        // The active conversation id and title are cleared and the sequence counter is zeroed, so
        // a test does not carry on the previous test's conversation.
        AppState.activeCid = "";
        AppState.activeTitle = "";
        AppState.lastSeq = 0;
        // Started before the decode warm-up and before any activity is built, so the app already
        // points at the server when MainActivity starts.
        PairedPc.start(app);
        // Host: Robolectric's native runtime sets up its JNI class table on the first
        // BitmapFactory.decodeFile, which can abort the JVM when it happens on a worker (the chat
        // image cache decodes each image it stores); it happens here first.
        File warm = new File(app.getCacheDir(), "warm.jpg");
        // An 8x8 JPEG is enough here; only the decode on this thread matters, and its bitmap is
        // discarded.
        Files.write(warm.toPath(), MainScreen.jpeg(8, 8));
        BitmapFactory.decodeFile(warm.getPath());
    }

    @After
    public void unpair() throws InterruptedException {
        // The poll loop holds this test's application; the next test starts its own.
        PairedPc.endPollLoop();
        // Runs after endPollLoop, so the loop is told to end while the server it talks to is still
        // up.
        PairedPc.stop();
    }

    /** The launcher's start; the intro has played once the first layout is done. */
    private static MainActivity launch() {
        // Robolectric's setup() runs create, start, postCreate, resume and visible in one go;
        // opensOnTheChatScreenWithItsIntro and deferredStartUpRunsAfterTheFirstLayout run those
        // steps one at a time instead, so they can look between them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The stand-in holds a conversation with this exchange (sent as another device would). */
    private void holdExchange(String text) throws Exception {
        // The message is posted through the API client rather than the UI, so the PC already holds
        // the exchange when the activity launches and loads its history; the reply's text becomes
        // the failure message.
        JSONObject reply = DaniApiClient.requestJson(app, "POST", "/api/dani/send", new JSONObject().put("text", text), true, 6000, 30000);
        assertTrue(String.valueOf(reply), reply != null && reply.optBoolean("ok"));
    }

    private static void waitForText(MainActivity a, String text) {
        // find matches by substring, so a prefix of a message is enough; the wait gives up after
        // 15 s.
        try {
            PairedPc.waitUntil("\"" + text + "\" in the chat", 15000, () -> MainScreen.find(a.listMessages, text) != null);
        } catch (AssertionError e) {
            // The AssertionError from waitUntil is rethrown with every text the chat shows, one
            // per line, so a failure shows what arrived instead.
            throw new AssertionError(e.getMessage() + "; the chat shows:" + MainScreen.texts(a.listMessages));
        }
    }

    /** The composer's send button, the last of its row. */
    private static View sendButton(MainActivity a) {
        // The composer row's children are used by position in these tests: 0 is close, 1 is "+", 3
        // is the mic and the last one is send.
        return a.inlineComposerBar.getChildAt(a.inlineComposerBar.getChildCount() - 1);
    }

    private static void pickAttachment(MainActivity a, String row) {
        // The capsule's "+" opens the attachment sheet, and the row is then tapped by its label,
        // such as "File", "Video" or "Photo library".
        MainScreen.tapCapsule(a.capsuleView, MainScreen.PLUS);
        MainScreen.tap(Screen.sheet(), row);
    }

    /** Answers the picker the screen started last with data. */
    private static void answerPicker(MainActivity a, Intent data) {
        // peekNextStartedActivityForResult leaves the request queued; receiveResult then hands
        // RESULT_OK and data to the activity's result handling as the picker would.
        ShadowActivity shadow = shadowOf(a);
        Intent request = shadow.peekNextStartedActivityForResult().intent;
        shadow.receiveResult(request, Activity.RESULT_OK, data);
    }

    // ---- Jobs -----------------------------------------------------------------------------------

    @Test
    public void opensOnTheChatScreenWithItsIntro() {
        // create() alone stops before the first frame, so the intro's starting state can be
        // checked before start, postCreate, resume and visible run.
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity a = start.get();
        // Before the first frame the intro overlay covers the screen and the chrome waits.
        assertNotNull(a.getIntroOverlayView());
        // The capsule starts fully transparent; after the intro it is checked at 1, which shows
        // the intro is what fades the chrome in.
        assertEquals(0f, a.capsuleView.getAlpha(), 0f);
        start.start().postCreate(null).resume().visible();
        // Waits at most 8 s for getLaunchIntroCompleted to turn true; the overlay is gone after
        // that and the orb view is GONE.
        PairedPc.waitUntil("the intro to end", 8000, a::getLaunchIntroCompleted);
        assertNull(a.getIntroOverlayView());
        assertEquals(View.GONE, a.sereneOrbView.getVisibility());
        assertEquals(1f, a.capsuleView.getAlpha(), 0f);
        assertEquals(1f, a.btnDrawerMenu.getAlpha(), 0f);
        assertTrue(a.emptyStateBox.isShown());
        assertNotNull(MainScreen.find(a.emptyStateBox, "Hey Dani"));
        // Paired: no "pair your PC" prompt.
        assertNull(MainScreen.find(a.getWindow().getDecorView(), "Pair your PC"));
    }

    @Test
    public void typesAMessageAndSeesTheReply() {
        MainActivity a = launch();
        MainScreen.tapCapsule(a.capsuleView, MainScreen.PROMPT);
        assertTrue(a.composerOpen);
        a.etComposerInput.setText("hello there Dani");
        sendButton(a).performClick();
        waitForText(a, "Dani received: “hello there Dani” — 3 words.");
        assertNotNull(MainScreen.find(a.listMessages, "hello there Dani"));
        assertFalse(a.emptyStateBox.isShown());
        assertFalse(a.composerOpen);
        assertEquals("", a.etComposerInput.getText().toString());
        // The chat is saved for the next start.
        assertTrue(ChatStore.loadChatHistory(app, ChatStateStore.currentState.activeCid).stream()
                .anyMatch(m -> ((app.ui.ChatMessage) m).text.contains("3 words.")));
    }

    @Test
    public void deferredStartUpRunsAfterTheFirstLayout() throws Exception {
        // The patch and offered version are set on the server before the activity exists, so the
        // deferred start-up work finds them on its first request.
        PcServer.setPatch(new JSONObject().put("empty_title", "Hello from the PC"));
        PcServer.setOfferedVersion("1.0.99");
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity a = start.get();
        // Even after the main looper is idled, create() alone starts no service; the service only
        // starts once start, postCreate, resume and visible have run.
        Screen.idle();
        assertNull(shadowOf(app).peekNextStartedService());
        start.start().postCreate(null).resume().visible();
        // getNextStartedService consumes the intent, and its component must be DaniVoiceService.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("the background service starts", service);
        assertEquals(DaniVoiceService.class.getName(), service.getComponent().getClassName());
        PairedPc.waitUntil("the live patch", 10000, () -> MainScreen.find(a.emptyStateBox, "Hello from the PC") != null);
        // The received patch is also written to the "cysarel_live_patch" preferences under
        // "raw_patch_json", so the empty title comes from a stored copy as well as from the
        // screen.
        assertTrue(app.getSharedPreferences("cysarel_live_patch", 0).getString("raw_patch_json", "").contains("Hello from the PC"));
        // The update prompt is a sheet naming the version from setOfferedVersion with a "v" in
        // front.
        PairedPc.waitUntil("the update prompt", 10000, () -> MainScreen.sheetShows("Version v1.0.99 is ready to install."));
    }

    @Test
    public void attachesPhotosFromCameraAndGalleryEditsOneAndSendsThemWithText() throws Exception {
        MainActivity a = launch();
        // The camera writes its picture into the capture file behind the URI the screen handed it
        // (directly: closing a provider's file descriptor is refused on this host's Java).
        pickAttachment(a, "Take a photo");
        // The camera app opens once the camera permission is granted.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, ask.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer the permission dialog, so the grant is passed to the
        // activity by hand; the camera intent is only started after this call.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI points into the app's FileProvider under the "capture" path; the next
        // line writes the same last segment under cacheDir/camera_captures.
        assertEquals("content://com.cysarel.standalone.fileprovider/capture/" + output.getLastPathSegment(), output.toString());
        Files.write(new File(new File(app.getCacheDir(), "camera_captures"), output.getLastPathSegment()).toPath(), MainScreen.jpeg(800, 600));
        // The camera's result carries no data; the picture is read from the file behind
        // EXTRA_OUTPUT, which the test has just filled with an 800x600 JPEG.
        answerPicker(a, null);
        PairedPc.waitUntil("the camera photo staged", 10000, () -> a.getStagedPhotos().size() == 1);
        assertTrue(a.composerOpen);
        // The composer's "+" leads to the photo library.
        a.inlineComposerBar.getChildAt(1).performClick();
        MainScreen.tap(Screen.sheet(), "Photo library");
        answerPicker(a, new Intent().setData(MainScreen.picked(app, "beach.jpg", MainScreen.jpeg(640, 480))));
        PairedPc.waitUntil("the gallery photo staged", 10000, () -> a.getStagedPhotos().size() == 2);
        ViewGroup strip = stagedStrip(a);
        // Both the camera photo and the gallery photo get a thumbnail in the strip, in the order
        // they were staged.
        assertEquals(2, strip.getChildCount());

        // The pen badge of the first thumbnail opens the editor: crop, rotate, draw, done.
        ((ViewGroup) strip.getChildAt(0)).getChildAt(1).performClick();
        // Lets the editor sheet come up before Screen.sheet() looks for it.
        Screen.idle();
        View editor = Screen.sheet();
        CropOverlayView canvas = Screen.first(editor, CropOverlayView.class);
        // Called before screenCropRect is read, and again before imageBounds is used after the
        // rotation, so the coordinates the test drags with come from the editor's current
        // geometry.
        canvas.updateImageBounds();
        RectF box = new RectF(canvas.screenCropRect);
        // Drags the crop's top-left corner in by a quarter of the box's width and height; from a
        // crop covering the whole picture that leaves 0.75 of each side, which is what the later
        // asserts check within 0.02.
        MainScreen.touch(canvas, box.left, box.top, box.left + box.width() / 4, box.top + box.height() / 4);
        // The top bar is found as the parent of the "Edit photo" title; its third child is the
        // control the test presses between the crop and the drawing, and the staged photo
        // afterwards reports attempts of 90.
        ViewGroup topBar = (ViewGroup) MainScreen.find(editor, "Edit photo").getParent();
        topBar.getChildAt(2).performClick();
        MainScreen.tap(editor, "Draw");
        canvas.updateImageBounds();
        // One stroke from 60 px left of the image's centre to 60 px right and 30 px down, which
        // becomes the single annotation checked below.
        MainScreen.touch(canvas, canvas.imageBounds.centerX() - 60, canvas.imageBounds.centerY(), canvas.imageBounds.centerX() + 60, canvas.imageBounds.centerY() + 30);
        MainScreen.tap(editor, "Done");
        // The dialog is captured before the wait so the lambda tests this editor and not a later
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        PairedPc.waitUntil("the edited photo", 10000, () -> !dialog.isShowing());
        CapturedImage edited = a.getStagedPhotos().get(0);
        assertEquals(90, edited.attempts);
        assertEquals(0.75f, edited.cropRect.width(), 0.02f);
        assertEquals(0.75f, edited.cropRect.height(), 0.02f);
        assertEquals(1, edited.annotations.size());

        // Sent with text: a pending bubble follows the upload until the message is there.
        a.etComposerInput.setText("two photos for you");
        sendButton(a).performClick();
        // The pending bubble with its progress ring appears on the click itself, before any upload
        // finishes, and the staged photos are already cleared by then.
        assertNotNull(Screen.first(a.listMessages, ProgressRingView.class));
        assertTrue(a.getStagedPhotos().isEmpty());
        waitForText(a, "Dani received 2 images");
        // Once the reply is there, no progress ring remains anywhere in the list.
        assertNull(Screen.first(a.listMessages, ProgressRingView.class));
        assertNotNull(MainScreen.find(a.listMessages, "two photos for you"));
    }

    @Test
    public void dragsTheCornerOfACropNarrowerThanTheEditorsMinimum() {
        MainActivity a = launch();
        pickAttachment(a, "Photo library");
        answerPicker(a, new Intent().setData(MainScreen.picked(app, "beach.jpg", MainScreen.jpeg(640, 480))));
        PairedPc.waitUntil("the gallery photo staged", 10000, () -> a.getStagedPhotos().size() == 1);
        // An earlier edit left a 6% wide crop at the right edge, under this screen's 36dp minimum.
        CapturedImage photo = a.getStagedPhotos().get(0);
        // Set straight on the staged photo before the editor opens: 0.98 - 0.92 = 0.06 of the
        // width, the narrow crop the comment above describes.
        photo.cropRect = new RectF(0.92f, 0.2f, 0.98f, 0.8f);
        ((ViewGroup) stagedStrip(a).getChildAt(0)).getChildAt(1).performClick();
        Screen.idle();
        View editor = Screen.sheet();
        CropOverlayView canvas = Screen.first(editor, CropOverlayView.class);
        canvas.updateImageBounds();
        RectF box = new RectF(canvas.screenCropRect);
        // Pulls the bottom-right corner 20 px up and left, which would narrow the crop further if
        // the editor allowed it.
        MainScreen.touch(canvas, box.right, box.bottom, box.right - 20, box.bottom - 20);
        MainScreen.tap(editor, "Done");
        Dialog dialog = ShadowDialog.getLatestDialog();
        PairedPc.waitUntil("the edited photo", 10000, () -> !dialog.isShowing());
        // The left and right edges stay exactly where they were within 0.001, so the drag neither
        // shrank the crop nor pushed it to the minimum width.
        assertEquals(0.92f, photo.cropRect.left, 0.001f);
        assertEquals(0.98f, photo.cropRect.right, 0.001f);
    }

    @Test
    public void attachesAndSendsAFile() {
        MainActivity a = launch();
        pickAttachment(a, "File");
        assertEquals("*/*", shadowOf(a).peekNextStartedActivityForResult().intent.getType());
        answerPicker(a, new Intent().setData(MainScreen.picked(app, "notes.txt", "Buy milk and bread.\n".getBytes())));
        PairedPc.waitUntil("the file staged", 10000, () -> a.getStagedFile() != null);
        assertNotNull(MainScreen.find(stagedStrip(a), "notes.txt"));
        a.etComposerInput.setText("please read this");
        sendButton(a).performClick();
        assertNotNull(Screen.first(a.listMessages, ProgressRingView.class));
        // "Buy milk and bread.\n" is 19 characters plus the newline, 20 bytes, which is where "20
        // B" in the reply comes from.
        waitForText(a, "Dani received the file notes.txt (20 B): “please read this”");
        assertNull(a.getStagedFile());
    }

    @Test
    public void attachesAVideoAndSendsItThroughTheVideoPath() {
        MainActivity a = launch();
        pickAttachment(a, "Video");
        assertEquals("video/*", shadowOf(a).peekNextStartedActivityForResult().intent.getType());
        // 300,000 zero bytes; the staged label shows 0.3 MB, consistent with 300,000 / 1,048,576 ≈
        // 0.29 rounded to one decimal.
        answerPicker(a, new Intent().setData(MainScreen.picked(app, "clip.mp4", new byte[300_000])));
        PairedPc.waitUntil("the video staged", 10000, () -> a.getStagedVideo() != null);
        assertNotNull(MainScreen.find(stagedStrip(a), "Video · 0:00 · 0.3 MB"));
        a.etComposerInput.setText("what happens here");
        sendButton(a).performClick();
        assertNotNull(Screen.first(a.listMessages, ProgressRingView.class));
        waitForText(a, "Dani received a video");
        assertNull(a.getStagedVideo());
    }

    @Test
    public void removesAnUploadThatFailedWithATap() {
        MainActivity a = launch();
        pickAttachment(a, "File");
        answerPicker(a, new Intent().setData(MainScreen.picked(app, "notes.txt", "Buy milk and bread.\n".getBytes())));
        PairedPc.waitUntil("the file staged", 10000, () -> a.getStagedFile() != null);
        // The staged copy's file is kept before sending so its deletion can be checked after the
        // failed upload is removed.
        File temp = a.getStagedFile().tempFile;
        // Stopping the server before the send makes the upload fail; @After calls stop again once
        // the test ends.
        PairedPc.stop();
        a.etComposerInput.setText("for later");
        sendButton(a).performClick();
        // Up to 20 s is allowed for the failure to show on the pending bubble.
        PairedPc.waitUntil("the failed upload", 20000, () -> MainScreen.find(a.listMessages, "Upload failed — Tap to remove") != null);
        MainScreen.tap(a.listMessages, "Upload failed — Tap to remove");
        assertNull(MainScreen.find(a.listMessages, "notes.txt"));
        assertTrue(ChatStateStore.currentState.pendingUploads.isEmpty());
        // The copy is deleted some time after the tap, so this waits up to 5 s rather than
        // checking at once.
        PairedPc.waitUntil("the copy to go", 5000, () -> !temp.exists());
    }

    @Test
    public void refusesAPickedFileOrVideoOverThePlanLimit() {
        MainActivity a = launch();
        // 6 × 1024 × 1024 = 6,291,456 bytes shows as "6.0 MB", so the notice divides by 1,048,576;
        // the plan limit it names is 5.0 MB.
        byte[] big = new byte[6 * 1024 * 1024];
        pickAttachment(a, "File");
        answerPicker(a, new Intent().setData(MainScreen.picked(app, "big.bin", big)));
        PairedPc.waitUntil("the plan notice", 10000, () -> MainScreen.sheetShows("This file is 6.0 MB"));
        assertNotNull(MainScreen.find(Screen.sheet(), "allows up to 5.0 MB per file."));
        // The same oversized bytes are then offered as a video, which gets its own notice.
        pickAttachment(a, "Video");
        answerPicker(a, new Intent().setData(MainScreen.picked(app, "big.mp4", big)));
        PairedPc.waitUntil("the plan notice", 10000, () -> MainScreen.sheetShows("This video is 6.0 MB"));
        assertNull(a.getStagedFile());
        assertNull(a.getStagedVideo());
        // Nothing is left in staged_media; list() returns null when the directory does not exist,
        // which counts as zero.
        String[] left = new File(app.getCacheDir(), "staged_media").list();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void viewsAChatImageInThePhotoViewerAndPlaysAChatVideo() throws Exception {
        // The clip is 50,000 zero bytes; the cached download later is checked to have this same
        // length.
        File clip = new File(app.getCacheDir(), "held.mp4");
        Files.write(clip.toPath(), new byte[50_000]);
        // Both uploads go to the PC before launch, so the chat loads the photo and the clip as
        // history; waiting for "the clip" then means both bubbles are there.
        assertNotNull(DaniApiClient.uploadImages(app, Arrays.asList(MainScreen.jpeg(800, 600)), "the photo", null, false, null, "",
                new DaniConnectionCanceller(), null));
        assertNotNull(DaniApiClient.uploadVideo(app, clip, "video/mp4", MainScreen.jpeg(320, 180), "the clip", null, false, null, "",
                new DaniConnectionCanceller(), null));
        MainActivity a = launch();
        waitForText(a, "the clip");

        // The photo card shows the picture; a tap opens the viewer, which loads the full size.
        ImageView photo = Screen.first(bubbleOf(a, "the photo"), ImageView.class);
        // The card's bitmap loads off the test thread, so it is waited for rather than read at
        // once.
        PairedPc.waitUntil("the photo card", 10000, () -> bitmapOf(photo) != null);
        photo.performClick();
        Screen.idle();
        View viewer = Screen.sheet();
        ImageView big = Screen.first(viewer, ImageView.class);
        // The viewer's bitmap must be a different object from the card's, which shows the viewer
        // loaded its own full-size copy instead of reusing the thumbnail.
        PairedPc.waitUntil("the full picture", 10000, () -> bitmapOf(big) != null && bitmapOf(big) != bitmapOf(photo));
        assertNotNull(MainScreen.find(viewer, "Save"));
        // The viewer is dismissed so the video's sheet is the next one Screen.sheet() finds.
        ShadowDialog.getLatestDialog().dismiss();

        // The video card downloads the video, then plays it in the player.
        View card = Screen.first(bubbleOf(a, "the clip"), FrameLayout.class);
        card.performClick();
        Screen.idle();
        VideoView player = Screen.first(Screen.sheet(), VideoView.class);
        // The player gets its URI only after the download, so a non-null URI string means the file
        // is in place.
        PairedPc.waitUntil("the video to load", 10000, () -> shadowOf(player).getVideoURIString() != null);
        File cached = new File(Uri.parse(shadowOf(player).getVideoURIString()).getPath());
        assertEquals(50_000, cached.length());
        // The shadow player never prepares on its own; the test fires onPrepared itself, after
        // which the screen's listener has started playback.
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        assertTrue(player.isPlaying());
    }

    @Test
    public void downloadsAndOpensOrSharesAFileOfAMessage() throws Exception {
        File report = new File(app.getCacheDir(), "held.txt");
        Files.write(report.toPath(), "Quarterly numbers: up.".getBytes());
        assertNotNull(DaniApiClient.uploadFile(app, report, "report.txt", "text/plain", "the report", null, false, null, "",
                new DaniConnectionCanceller(), null));
        MainActivity a = launch();
        waitForText(a, "report.txt");

        // A tap on the row downloads the file into the chat files, then offers apps to open it.
        MainScreen.tap(a.listMessages, "report.txt");
        // Opening is started through the application, so the application's shadow records it; the
        // download may take up to 10 s.
        PairedPc.waitUntil("the file to open", 10000, () -> shadowOf(app).peekNextStartedActivity() != null);
        // chosen() fails unless the intent is a chooser and returns the VIEW intent wrapped inside
        // it.
        Intent open = chosen(shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        Uri uri = open.getData();
        // The file is handed out through the FileProvider's "chat_file" path, and its bytes are
        // read back from the chat files directory under the same name.
        assertEquals("content://com.cysarel.standalone.fileprovider/chat_file/" + uri.getLastPathSegment(), uri.toString());
        assertEquals("Quarterly numbers: up.", new String(Files.readAllBytes(
                new File(ChatMediaCache.getChatFilesDir(app), uri.getLastPathSegment()).toPath())));

        // The row's download icon shares the cached copy.
        ViewGroup row = (ViewGroup) MainScreen.find(a.listMessages, "report.txt").getParent().getParent();
        row.getChildAt(row.getChildCount() - 1).performClick();
        Intent share = chosen(shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing reuses the cached copy's URI rather than downloading again.
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void actsOnAMessageFromItsSheet() throws Exception {
        // One uploaded image makes the PC answer "Dani received 1 image", which is the reply the
        // sheet actions below work on.
        assertNotNull(DaniApiClient.uploadImages(app, Arrays.asList(MainScreen.jpeg(400, 300)), "a picture", null, false, null, "",
                new DaniConnectionCanceller(), null));
        MainActivity a = launch();
        String reply = "Dani received 1 image";
        waitForText(a, reply);

        // Copy, then share Dani's reply.
        MainScreen.tap(a.listMessages, reply);
        MainScreen.tap(Screen.sheet(), "Copy");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // startsWith, because the copied text may go on past the reply's first words.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(reply));
        MainScreen.tap(a.listMessages, reply);
        MainScreen.tap(Screen.sheet(), "Share");
        assertTrue(chosen(shadowOf(app).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT).startsWith(reply));

        // Reply to it from its sheet: the answer quotes it.
        MainScreen.tap(a.listMessages, reply);
        MainScreen.tap(Screen.sheet(), "Reply");
        // The reply sheet's first EditText is the answer field; the sheet's Send button posts it.
        Screen.first(Screen.sheet(), EditText.class).setText("thanks for that");
        MainScreen.tap(Screen.sheet(), "Send");
        waitForText(a, "Dani received: “thanks for that”");
        // The new message's bubble contains the quoted reply's text.
        assertNotNull(MainScreen.find(bubbleOf(a, "thanks for that"), reply));

        // Ask about the image: a long press on the photo, then the question.
        ImageView photo = Screen.first(bubbleOf(a, "a picture"), ImageView.class);
        // A long press on the photo, not a tap, opens the sheet with "Ask about this image".
        photo.performLongClick();
        Screen.idle();
        MainScreen.tap(Screen.sheet(), "Ask about this image");
        Screen.first(Screen.sheet(), EditText.class).setText("what colors are in it");
        MainScreen.tap(Screen.sheet(), "Ask");
        waitForText(a, "Dani received: “what colors are in it”");
        // The question's bubble shows "a picture", the text of the image message it asks about.
        assertNotNull(MainScreen.find(bubbleOf(a, "what colors are in it"), "a picture"));
    }

    @Test
    public void editsTheNewestMessageWithALongPressAndGetsANewReply() throws Exception {
        // Held on the PC before launch, so the exchange is already the newest one when the screen
        // opens.
        holdExchange("book a table for two");
        MainActivity a = launch();
        waitForText(a, "Dani received: “book a table for two”");
        // longPress matches by substring and takes the first shown match in view order.
        MainScreen.longPress(a.listMessages, "book a table for two");
        EditText field = Screen.first(Screen.sheet(), EditText.class);
        // The edit sheet's field is prefilled with the message's current text.
        assertEquals("book a table for two", field.getText().toString());
        field.setText("book a table for four");
        MainScreen.tap(Screen.sheet(), "Resend");
        waitForText(a, "Dani received: “book a table for four”");
        // The resent message's bubble carries an "edited" mark.
        assertNotNull(MainScreen.find(bubbleOf(a, "book a table for four"), "edited"));
        // The old text is gone from the whole list, user message and reply alike.
        assertNull(MainScreen.find(a.listMessages, "book a table for two"));
    }

    @Test
    public void swipesToReplyTypesTheAnswerAndClearsAQuote() throws Exception {
        holdExchange("remind me at noon");
        MainActivity a = launch();
        // "remind me at noon" has four words, hence "— 4 words." in the reply.
        String reply = "Dani received: “remind me at noon” — 4 words.";
        waitForText(a, reply);
        View bubble = bubbleOf(a, reply);
        // A finger starts 40 px into the bubble and moves 140 dp right and 4 px down: a rightward
        // swipe, which opens the composer with the reply quoted.
        MainScreen.touch(bubble, 40, 40, 40 + a.dp(140f), 44);
        assertTrue(a.composerOpen);
        View quoteBar = quoteBar(a);
        assertTrue(quoteBar.isShown());
        assertNotNull(MainScreen.find(quoteBar, "Replying to Dani"));
        // The quote holds the reply's full text, not the bubble view.
        assertEquals(reply, ChatStateStore.currentState.quotedReply.text);

        // The typed answer goes out quoting the reply, and the quote is used up.
        a.etComposerInput.setText("make it one");
        sendButton(a).performClick();
        waitForText(a, "Dani received: “make it one”");
        assertNotNull(MainScreen.find(bubbleOf(a, "make it one"), reply));
        // Sending uses the quote up: it is null afterwards and the bar is hidden.
        assertNull(ChatStateStore.currentState.quotedReply);
        assertFalse(quoteBar.isShown());

        // A quote can be cleared with a tap on its bar.
        MainScreen.touch(bubbleOf(a, "Dani received: “make it one”"), 40, 40, 40 + a.dp(140f), 44);
        assertTrue(quoteBar.isShown());
        quoteBar.performClick();
        Screen.idle();
        assertNull(ChatStateStore.currentState.quotedReply);
        assertFalse(quoteBar.isShown());
    }

    @Test
    public void asksByVoiceFromTheCapsuleMicOnceTheMicrophoneIsAllowed() {
        // The Speaker feeds ShadowAudioRecord, so what the app records is whatever say() produces.
        VoiceEngineTest.Speaker mic = new VoiceEngineTest.Speaker();
        VoiceEngineTest.ServiceHost host = new VoiceEngineTest.ServiceHost(app);
        ShadowAudioRecord.setSource(mic);
        try {
            MainActivity a = launch();
            host.deliver();
            // The first tap asks for the microphone; once allowed, the voice turn starts.
            MainScreen.tapCapsule(a.capsuleView, MainScreen.MIC);
            ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
            assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            // The grant reaches the activity by hand, as with the camera; only after it does the
            // voice turn start.
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
            host.deliver();
            // Listening is read from the shared chat state, which leaves "listening" only when the
            // turn moves on.
            PairedPc.waitUntil("listening", 8000, () -> "listening".equals(ChatStateStore.currentState.state));
            mic.say(1.2);
            // The PC's answer describes what it heard: one burst over 1.2 seconds, matching
            // say(1.2).
            waitForText(a, "voice with 1 burst in 1.2 seconds");
        } finally {
            // The cleanup runs even when the test fails, since listening, speech, the service
            // host, the voice session and the audio source outlive the test otherwise.
            AppState.stopListening(app, false);
            AppState.stopTts(false);
            host.destroy();
            VoiceSession.disconnect();
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void showsTheRunningTaskInTheHeaderAndCancelsIt() {
        MainActivity a = launch();
        StringBuilder text = new StringBuilder("plan my week");
        // 12 characters of "plan my week" plus 97 × 7 of " please" makes a 691-character request.
        for (int i = 0; i < 97; i++) text.append(" please");
        MainScreen.tapCapsule(a.capsuleView, MainScreen.PROMPT);
        a.etComposerInput.setText(text);
        sendButton(a).performClick();
        // The header's task row, under the title, shows the running request; a tap cancels it.
        View taskRow = ((ViewGroup) a.btnDrawerMenu.getParent().getParent()).getChildAt(1);
        PairedPc.waitUntil("the running task in the header", 2000, () -> MainScreen.find(taskRow, "plan my week please") != null);
        // Tapping the running task in the task row cancels it, after which the row is no longer
        // shown.
        MainScreen.tap(taskRow, "plan my week please");
        PairedPc.waitUntil("the task to go", 2000, () -> !taskRow.isShown());
        // The reply would have come 2.3 s after the send; it never does.
        long end = System.currentTimeMillis() + 3000;
        // A wait on the clock alone: it ends once 3 s have passed, within the 4 s limit, past the
        // 2.3 s when the reply would have come.
        PairedPc.waitUntil("a while", 4000, () -> System.currentTimeMillis() > end);
        // No reply of any kind reached the list, so the cancelled request left nothing behind.
        assertNull(MainScreen.find(a.listMessages, "Dani received"));
    }

    @Test
    public void opensTheAccountPlanAndUpgradeDialogsFromTheMainScreen() {
        MainActivity a = launch();
        openAccountDialog(a);
        // A fresh state from @Before leaves the account on the Free plan.
        assertTrue(MainScreen.sheetShows("Current plan: Free"));
        Dialog account = ShadowDialog.getLatestDialog();
        MainScreen.tap(Screen.sheet(), "Plans");
        // Opening Plans closes the account dialog first, so only one sheet shows at a time.
        assertFalse(account.isShowing());
        assertTrue(MainScreen.sheetShows("2 PCs · Uploads up to 20 MB"));
        ShadowDialog.getLatestDialog().dismiss();
        openAccountDialog(a);
        MainScreen.tap(Screen.sheet(), "Upgrade");
        assertTrue(MainScreen.sheetShows("Upgrade your plan"));
        // The upgrade sheet shows both its title and the Pro checkout row.
        assertTrue(MainScreen.sheetShows("Checkout Pro"));
    }

    /** Menu, Settings, "Account, Plan & PC". */
    private static void openAccountDialog(MainActivity a) {
        // The drawer opens on the menu button and has to settle before its Settings row can be
        // found and tapped.
        a.btnDrawerMenu.performClick();
        Screen.idle();
        MainScreen.tap(a.sessionDrawer, "Settings");
        // Settings expands inside the drawer, so the account row is found in the drawer too.
        MainScreen.tap(a.sessionDrawer, "Account, Plan & PC");
    }

    @Test
    public void keepsItsContentClearOfTheSystemBarsAndTheKeyboard() {
        MainActivity a = launch();
        // The status bar is 24 dp and the navigation bar 48 dp, in the screen's own dp conversion.
        int top = a.dp(24f), bottom = a.dp(48f);
        a.mainRootFrame.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, top, 0, bottom)).build());
        Screen.idle();
        View header = (View) a.btnDrawerMenu.getParent().getParent();
        View dock = (View) a.inlineComposerBar.getParent().getParent();
        // lastAppliedTopInset records the top bar inset as it was dispatched.
        assertEquals(top, a.lastAppliedTopInset);
        // Header and dock each add 8 dp to the inset: top + 8 dp above the header, bottom + 8 dp
        // below the dock.
        assertEquals(top + a.dp(8f), header.getPaddingTop());
        assertEquals(bottom + a.dp(8f), dock.getPaddingBottom());
        // The dock's bottom reaches the root's height, so it is padded rather than moved up.
        assertEquals(a.mainRootFrame.getHeight(), dock.getBottom());
        // The list scrolls beneath the header and the dock.
        assertEquals(header.getHeight() + a.dp(8f), a.scrollMessages.getPaddingTop());
        // The list's paddings are the header's and dock's heights plus 8 dp, letting messages
        // scroll beneath both.
        assertEquals(dock.getHeight() + a.dp(8f), a.scrollMessages.getPaddingBottom());
        // The left edge below the status bar is kept for the drawer's swipe, not the system's back gesture.
        Rect strip = a.mainRootFrame.getSystemGestureExclusionRects().get(0);
        // One exclusion rect on the left edge: 24 dp wide, starting under the status bar and 200
        // dp tall.
        assertEquals(new Rect(0, top, a.dp(24f), top + a.dp(200f)), strip);

        // The keyboard lifts the dock above itself.
        int ime = a.dp(300f);
        // The bar insets stay the same while the keyboard adds 300 dp at the bottom.
        a.mainRootFrame.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, top, 0, bottom))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, ime)).build());
        Screen.idle();
        // With the keyboard up, the dock's bottom padding follows the keyboard, 300 dp + 8 dp,
        // instead of the navigation bar.
        assertEquals(ime + a.dp(8f), dock.getPaddingBottom());
    }

    // ---- Rules the jobs rest on ----------------------------------------------------------------

    @Test
    public void theComposerClosesWithNothingToSendAndItsCloseDropsOnlyTheStagedMedia() {
        MainActivity a = launch();
        MainScreen.tapCapsule(a.capsuleView, MainScreen.PROMPT);
        // Only spaces: the send closes the composer and nothing is posted.
        a.etComposerInput.setText("   ");
        sendButton(a).performClick();
        Screen.idle();
        assertFalse(a.composerOpen);
        assertNull(MainScreen.find(a.listMessages, "   "));

        // The close button keeps the typed text but drops the staged file and its copy.
        pickAttachment(a, "File");
        answerPicker(a, new Intent().setData(MainScreen.picked(app, "notes.txt", "Buy milk.".getBytes())));
        PairedPc.waitUntil("the file staged", 10000, () -> a.getStagedFile() != null);
        File copy = a.getStagedFile().tempFile;
        a.etComposerInput.setText("draft");
        // Child 0 of the composer row is its close button.
        a.inlineComposerBar.getChildAt(0).performClick();
        Screen.idle();
        assertFalse(a.composerOpen);
        assertNull(a.getStagedFile());
        // Closing drops the staged file and deletes its copy, but the typed "draft" survives.
        assertFalse(copy.exists());
        assertEquals("draft", a.etComposerInput.getText().toString());
    }

    @Test
    public void aSpokenQuestionAboutStagedMediaTakesTheMediaAlong() {
        VoiceEngineTest.Speaker mic = new VoiceEngineTest.Speaker();
        VoiceEngineTest.ServiceHost host = new VoiceEngineTest.ServiceHost(app);
        ShadowAudioRecord.setSource(mic);
        // Granted before launch, so the composer's mic starts listening without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        try {
            MainActivity a = launch();
            host.deliver();
            pickAttachment(a, "Video");
            answerPicker(a, new Intent().setData(MainScreen.picked(app, "clip.mp4", new byte[20_000])));
            PairedPc.waitUntil("the video staged", 10000, () -> a.getStagedVideo() != null);
            PreparedVideo video = a.getStagedVideo();
            // The composer's mic asks about the staged video: it waits for the question, copy and all.
            a.inlineComposerBar.getChildAt(3).performClick();
            Screen.idle();
            // The same staged video object moves to AppState.pendingVideo, and its copy is kept
            // for the question.
            assertSame(video, AppState.pendingVideo);
            assertTrue(video.tempFile.exists());
            assertNull(a.getStagedVideo());
            assertFalse(a.composerOpen);
            host.deliver();
            PairedPc.waitUntil("listening", 8000, () -> "listening".equals(ChatStateStore.currentState.state));
            // The question goes up with the video, which the PC holds with what was said.
            mic.say(1.2);
            // A message with a non-empty videoId and the spoken question's text shows the video
            // went up with the question.
            PairedPc.waitUntil("the video sent with the question", 20000, () -> ChatStateStore.currentState.messages.stream()
                    .anyMatch(m -> !((app.ui.ChatMessage) m).videoId.isEmpty()
                            && ((app.ui.ChatMessage) m).text.contains("voice with 1 burst in 1.2 seconds")));
            // Once sent, the pending video is cleared.
            assertNull(AppState.pendingVideo);
        } finally {
            // Clears pending media first, in case the test stopped before the video was sent.
            AppState.clearPendingMedia();
            AppState.stopListening(app, false);
            AppState.stopTts(false);
            host.destroy();
            VoiceSession.disconnect();
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void readsAPairingQrFromAPicture() throws Exception {
        // Clears every preference except the legal-terms flag, which leaves the app unpaired with
        // its "Pair PC (QR)" prompt showing.
        ChatStore.getPrefs(app).edit().clear().putBoolean("legal_terms_accepted_v1", true).commit();
        MainActivity a = launch();
        // A picture without a QR code is refused with a notice.
        MainScreen.tap(a.getWindow().getDecorView(), "Pair PC (QR)");
        MainScreen.tap(Screen.sheet(), "QR code from image");
        // A 300x300 red and blue JPEG has no QR code, so it only raises a toast and leaves the app
        // unpaired.
        answerPicker(a, new Intent().setData(MainScreen.picked(app, "cat.jpg", MainScreen.jpeg(300, 300))));
        PairedPc.waitUntil("the notice", 10000, () -> "No valid QR code found in image".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ChatStore.isPaired(app));
        // The PC's pairing QR pairs the app with it.
        MainScreen.tap(a.getWindow().getDecorView(), "Pair PC (QR)");
        MainScreen.tap(Screen.sheet(), "QR code from image");
        // A PNG of the server's own pairing JSON as a 400x400 QR code.
        answerPicker(a, new Intent().setData(MainScreen.picked(app, "qr.png", MainScreen.qr(PcServer.pairingJson()))));
        // Pairing is done once the app reports it and the pairing prompt has left the screen.
        PairedPc.waitUntil("the pairing", 15000, () -> ChatStore.isPaired(app) && MainScreen.find(a.getWindow().getDecorView(), "Pair PC (QR)") == null);
        // The pairing stores the server's base URL as "primary_url".
        assertEquals(PcServer.baseUrl(), ChatStore.getPrefs(app).getString("primary_url", ""));
    }

    @Test
    public void backClosesTheDrawerThenTheComposerThenTheScreen() {
        MainActivity a = launch();
        MainScreen.tapCapsule(a.capsuleView, MainScreen.PROMPT);
        a.btnDrawerMenu.performClick();
        Screen.idle();
        // Progress 1 is the fully open drawer and 0 the closed one, within 0.01.
        assertEquals(1f, a.sessionDrawer.progress, 0.01f);
        a.onBackPressed();
        Screen.idle();
        assertEquals(0f, a.sessionDrawer.progress, 0.01f);
        // The first back closes only the drawer; the composer stays open.
        assertTrue(a.composerOpen);
        a.onBackPressed();
        Screen.idle();
        assertFalse(a.composerOpen);
        // The second back closes the composer without finishing the activity.
        assertFalse(a.isFinishing());
        a.onBackPressed();
        // Only the third back, with nothing left open, finishes the screen.
        assertTrue(a.isFinishing());
    }

    /** The quoted-reply bar above the composer. */
    private static View quoteBar(MainActivity a) {
        // Child 1 of the dock, the grandparent of the composer row.
        return ((ViewGroup) a.inlineComposerBar.getParent().getParent()).getChildAt(1);
    }

    /** The intent inside a chooser. */
    private static Intent chosen(Intent chooser) {
        // Fails with a clear message when no activity was started at all.
        assertNotNull("no app chooser started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wrapped intent travels as the chooser's EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The bubble that shows text. */
    private static View bubbleOf(MainActivity a, String text) {
        View v = MainScreen.find(a.listMessages, text);
        assertNotNull("no \"" + text + "\" in the chat", v);
        // The bubble is the direct parent of the TextView that shows the text.
        return (View) v.getParent();
    }

    private static Bitmap bitmapOf(ImageView v) {
        // Null while the view has no drawable or one that is not a BitmapDrawable, which the waits
        // above treat as not loaded yet.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    /** The thumbnails of the staged media, above the composer. */
    private static ViewGroup stagedStrip(MainActivity a) {
        ViewGroup dock = (ViewGroup) a.inlineComposerBar.getParent().getParent();
        // Child 2 of the dock holds the strip as its first child.
        return (ViewGroup) ((ViewGroup) dock.getChildAt(2)).getChildAt(0);
    }
}
