/*
 * Drives AssistActivity and AssistantOverlaySession the way the system does: newSession creates
 * the voice-interaction service and the session service, builds a session and runs its create
 * step, invoke shows it, and window launches the activity intent the session recorded. Every
 * controller a test creates pushes its destroy onto teardown, which runs in reverse after each
 * test before listening and speaking are stopped. Helpers tap the capsule, type into the prompt
 * dialog and find views by type and label, while PairedPc.waitUntil polls labels and
 * ChatStateStore state for replies from the paired PC server. PairedPc is started before each test
 * and stopped once after the class.
 */
package com.cysarel.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import app.ui.AppState;
import app.ui.AssistantOverlaySession;
import app.ui.CapsuleView;
import app.ui.ChatStateStore;
import app.ui.ChatStore;
import pcserver.PcServer;
import testing.PairedPc;

/**
 * The assistant window, entered as Android enters it: the voice-interaction service and its
 * session service are created, the session is shown, and the activity it asks for is launched.
 * The PC is the server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistantWindowTest {
    private Application app;
    /** What the test made Android create, undone afterwards as Android would. */
    private final List<Runnable> teardown = new ArrayList<>();

    @Before
    public void pair() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Pairs with the PC server before any window opens.
        PairedPc.start(app);
    }

    @After
    public void tearDown() {
        // Newest first, so a window and the services it started are destroyed before the session
        // and services they came from.
        for (int i = teardown.size() - 1; i >= 0; i--) teardown.get(i).run();
        // The voice engine is process-wide: a conversation a test left going does not reach the next.
        AppState.stopSpeaking(app, false);
        AppState.stopListening(app, false);
        // Flushes the main looper so work posted by the stop calls finishes inside this test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @AfterClass
    public static void stopServer() {
        PairedPc.stop();
    }

    // ---- how Android enters the app ---------------------------------------------------------

    /** The system binds the assistant's services and creates a session for an invocation. */
    private AssistantOverlaySession newSession() {
        ServiceController<DaniVoiceInteractionService> assistant = Robolectric.buildService(DaniVoiceInteractionService.class).create();
        // onReady is called by hand, as the system does after binding, before any session exists.
        assistant.get().onReady();
        ServiceController<DaniAssistSessionService> sessions = Robolectric.buildService(DaniAssistSessionService.class).create();
        // The new session is cast to the app's overlay session; shadowOf(session).create() then
        // runs its create step.
        AssistantOverlaySession session = (AssistantOverlaySession) sessions.get().onNewSession(new Bundle());
        shadowOf(session).create();
        teardown.add(assistant::destroy);
        teardown.add(sessions::destroy);
        // Added after the services, so the session is destroyed before them.
        teardown.add(session::onDestroy);
        return session;
    }

    /** The user invokes the assistant: a new session is shown. */
    private AssistantOverlaySession invoke() {
        AssistantOverlaySession session = newSession();
        session.show(new Bundle(), 0);
        return session;
    }

    /** The activity the session asked for, launched with the session's intent. */
    private AssistActivity window(AssistantOverlaySession session) {
        // The intent the session passed to startAssistantActivity, as the shadow recorded it.
        Intent intent = shadowOf(session).getLastAssistantActivityIntent();
        assertNotNull("the session started no activity", intent);
        return launch(intent);
    }

    private AssistActivity launch(Intent intent) {
        // setup() runs create through resume; idling afterwards runs what the activity posted
        // while starting.
        ActivityController<AssistActivity> controller = Robolectric.buildActivity(AssistActivity.class, intent).setup();
        teardown.add(controller::destroy);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Android starts the service that the app asked for. */
    private void startRequestedService() {
        Intent request = shadowOf(app).getNextStartedService();
        assertNotNull("no service start", request);
        // Creates DaniVoiceService with the requested intent, runs one start command and queues
        // its destroy for teardown.
        teardown.add(Robolectric.buildService(DaniVoiceService.class, request).create().startCommand(0, 1)::destroy);
    }

    /** A tap on the prompt of the window's capsule, once the window has been drawn. */
    private static void tapPrompt(AssistActivity window) {
        View root = window.getWindow().getDecorView();
        // A draw pass into an offscreen bitmap, so the capsule has drawn and pillRect holds the
        // coordinates the tap uses.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        CapsuleView capsule = window.capsuleView;
        float x = capsule.pillRect.centerX();
        float y = capsule.pillRect.centerY();
        long now = SystemClock.uptimeMillis();
        capsule.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the pill's centre 80 ms apart make one short tap.
        capsule.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the prompt dialog and taps its send button. */
    private static void typeAndSend(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no prompt dialog", dialog != null && dialog.isShowing());
        // The first EditText in the dialog, whatever it holds.
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class, null);
        input.setText(text);
        // The Send button, matched by its text or its content description.
        View send = find(dialog.getWindow().getDecorView(), View.class, "Send");
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type, with the text or description when one is given. */
    private static <T extends View> T find(View view, Class<T> type, String label) {
        // Matches on type and, when label is given, on a content description or TextView text
        // equal to it; otherwise descends children depth-first.
        if (type.isInstance(view) && (label == null || label.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && label.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void tapLabelled(View root, String label) {
        View view = find(root, View.class, label);
        assertNotNull("nothing labelled " + label, view);
        // A text inside a row: the row takes the tap.
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        // Clicks the nearest clickable view at or above the match, then runs what the click
        // posted.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject serverStatus() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(PcServer.baseUrl() + "/api/dani/status").openConnection();
        // The token header authorises the status request on the PC server.
        c.setRequestProperty("X-Dani-Token", PcServer.token());
        try (InputStream in = c.getInputStream()) {
            // The status body is read whole and parsed as JSON.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The microphone: silence, then 1.2 s of speech from 2.5 s after it first opens, then silence, in real time. */
    private static final class Speaker implements ShadowAudioRecord.AudioRecordSource {
        private long opened;
        private long samples;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            // Wall time of the first read; the time of each sample is counted from it.
            if (opened == 0) opened = System.currentTimeMillis();
            // Media time of the next sample in ms, e.g. 40 000 samples give 2500 ms.
            long at = samples * 1000 / 16000;
            // Sleeps until the wall clock catches up with that media time, so audio arrives no
            // faster than real time.
            long wait = opened + at - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // An interrupted read returns no samples.
                    return 0;
                }
            }
            // At most 1600 samples, 100 ms, per read, so the loud span starts and ends on 100 ms
            // steps.
            int n = Math.min(size, 1600);
            // A chunk is loud when its start lies in [2500, 3700) ms: 1.2 s of tone.
            boolean loud = at >= 2500 && at < 3700;
            // The tone restarts each chunk; amplitude 8000 is all the speech detection needs.
            for (int i = 0; i < n; i++) data[offset + i] = loud ? (short) (Math.sin(i * 0.3) * 8000) : 0;
            samples += n;
            return n;
        }
    }

    // ---- jobs -------------------------------------------------------------------------------

    @Test
    public void invokingTheAssistantOpensTheFloatingWindow() {
        AssistantOverlaySession session = invoke();
        // The session's own window shows first, before the activity takes over.
        assertTrue(shadowOf(session).isWindowVisible());
        AssistActivity window = window(session);
        assertTrue(window.fromVoiceSession);
        assertTrue(window.panel.isShown());
        assertEquals(View.VISIBLE, window.capsuleView.getVisibility());
        assertEquals("Dani", window.titleLabel.getText().toString());
        // The window asks for voice at once, and blocks wake overlays while it shows.
        Intent voice = shadowOf(app).getNextStartedService();
        // The first service started is DaniVoiceService.
        assertEquals(new ComponentName(app, DaniVoiceService.class), voice.getComponent());
        assertTrue(ChatStateStore.isBusy());
        // The session's own window steps aside for the activity.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertFalse(shadowOf(session).isWindowVisible());
    }

    @Test
    public void withoutTheActivityTheSessionShowsItsOwnCapsule() {
        AssistantOverlaySession session = newSession();
        // The handover fails and AssistActivity is removed from the package manager with activity
        // checks on, so launching the activity any other way fails too.
        shadowOf(session).setStartAssistantActivityException(new SecurityException("not allowed"));
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, AssistActivity.class));
        session.show(new Bundle(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The session's overlay is shown and clickable in place of the window.
        assertEquals(View.VISIBLE, session.overlayRoot.getVisibility());
        assertEquals(View.VISIBLE, session.overlayView.getVisibility());
        assertTrue(session.overlayRoot.isClickable());
        // Voice still starts from the session.
        assertNotNull("voice was not started", shadowOf(app).getNextStartedService());
    }

    @Test
    public void talkingToDaniByVoiceThenTheWindowFoldsAway() {
        // Installed before the window opens, so the mic it opens reads this source.
        ShadowAudioRecord.setSource(new Speaker());
        AssistActivity window = window(invoke());
        // The window's voice request does nothing until it is delivered to the service.
        startRequestedService();
        PairedPc.waitUntil("what Dani heard", 20000, () -> window.transcriptLabel.getText().toString().contains("1 burst"));
        PairedPc.waitUntil("Dani's reply", 20000, () -> window.replyLabel.getText().toString().contains("“voice with 1 burst"));
        // A long limit for the window to finish on its own after the reply.
        PairedPc.waitUntil("the window folding away", 60000, window::isFinishing);
    }

    @Test
    public void typingAQuestionInTheWindow() {
        AssistActivity window = window(invoke());
        tapPrompt(window);
        typeAndSend("what time is it");
        PairedPc.waitUntil("Dani's reply", 20000, () -> window.replyLabel.getText().toString().contains("what time is it"));
        // A typed question leaves the window open after the reply.
        assertFalse(window.isFinishing());
    }

    @Test
    public void attachingTheScreenToAQuestion() {
        AssistantOverlaySession session = invoke();
        AssistActivity window = window(session);
        // A solid-colour 360×640 bitmap handed to the session as its screenshot; the window should
        // mark it attached and the reply should count one image.
        Bitmap screen = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.rgb(30, 120, 200));
        session.onHandleScreenshot(screen);
        PairedPc.waitUntil("the screen attached", 10000, () -> window.attachLabel.getText().toString().contains("attached"));
        tapPrompt(window);
        typeAndSend("what is on my screen");
        PairedPc.waitUntil("Dani's reply", 20000, () -> window.replyLabel.getText().toString().contains("1 image"));
    }

    @Test
    public void openingTheFullAppOverTheLockScreen() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        AssistActivity window = window(invoke());
        // The window is set to show over the lock screen.
        assertTrue(shadowOf(window).getShowWhenLocked());
        // Clears earlier starts so the next check sees only what the tap causes.
        shadowOf(app).clearNextStartedActivities();
        tapLabelled(window.panel, "Open app");
        // While locked the tap starts nothing.
        assertNull("opened before the phone was unlocked", shadowOf(app).getNextStartedActivity());
        // Unlocking the keyguard releases the start of MainActivity.
        shadowOf(keyguard).setKeyguardLocked(false);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), open.getComponent());
        assertTrue(window.isFinishing());
    }

    @Test
    public void changingTheQuickSettingsOfTheWindow() throws Exception {
        AssistActivity window = window(invoke());
        // Clears earlier service starts so the toggle's start can be checked on its own.
        shadowOf(app).clearStartedServices();
        tapLabelled(window.panel, "Settings");
        Dialog sheet = ShadowDialog.getLatestDialog();
        View sheetRoot = sheet.getWindow().getDecorView();
        // The switch starts on: the first tap turns it off.
        tapLabelled(sheetRoot, "Speak when screen is off");
        assertFalse(ChatStore.isVoiceNotifyServiceEnabled(app));
        tapLabelled(sheetRoot, "Speak when screen is off");
        assertTrue(ChatStore.isVoiceNotifyServiceEnabled(app));
        // Turning it back on starts the background service with ACTION_START_BG.
        assertEquals(DaniVoiceService.ACTION_START_BG, shadowOf(app).getNextStartedService().getAction());
        tapLabelled(sheetRoot, "Direct with Agent");
        // The mode travels to the PC over the network, so the status is polled until it reports
        // ide.
        PairedPc.waitUntil("the PC told", 10000, () -> {
            try {
                return "ide".equals(serverStatus().optString("target_mode"));
            } catch (Exception e) {
                // Any failure counts as not yet, so the wait tries again.
                return false;
            }
        });
        sheet.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the sheet closes, the title shows the agent's name.
        assertEquals(ChatStateStore.currentState.agentName, window.titleLabel.getText().toString());
        assertFalse(window.isSheetOrDialogOpen);
    }

    // ---- rules the jobs rest on -----------------------------------------------------------

    @Test
    public void whenTheSessionCannotHandOverItStartsTheWindowItself() {
        AssistantOverlaySession session = newSession();
        // Only the handover fails here; the activity itself stays available for the fallback
        // start.
        shadowOf(session).setStartAssistantActivityException(new IllegalStateException("no handover"));
        session.show(new Bundle(), 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, AssistActivity.class), intent.getComponent());
        // Masks the flags so only these two must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION,
                intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
        // The fallback window still knows it came from a voice session.
        assertTrue(launch(intent).fromVoiceSession);
    }

    @Test
    public void withoutTheMicrophoneTheWindowAsksBeforeListening() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        AssistActivity window = window(invoke());
        ShadowActivity.PermissionsRequest asked = shadowOf(window).getLastRequestedPermission();
        // The window asks with request code 3001 and answers to the same code.
        assertEquals(3001, asked.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // No service start while the microphone is denied.
        assertNull("voice started without the microphone", shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        window.onRequestPermissionsResult(3001, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("voice did not start after the grant", shadowOf(app).getNextStartedService());
    }

    @Test
    public void closingTheWindowWhileDaniListensStopsListening() {
        AssistActivity window = window(invoke());
        startRequestedService();
        // Delivering the service start begins listening at once.
        assertTrue(AppState.isListeningActive());
        tapLabelled(window.panel, "Close");
        // Close stops listening at once; the window itself finishes only after further looper
        // time.
        assertFalse(AppState.isListeningActive());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(window.isFinishing());
    }

    @Test
    public void theWindowFoldsOnlyOnceNoSheetCoversIt() {
        AssistActivity window = window(invoke());
        // A prompt closed without a question folds the idle window.
        tapPrompt(window);
        // Dismissing the prompt with no question leaves the window idle.
        ShadowDialog.getLatestDialog().dismiss();
        // 700 ms of looper time are enough for the idle window to fold.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
        assertTrue(window.isFinishing());

        AssistActivity second = window(invoke());
        tapPrompt(second);
        typeAndSend("how are you");
        // The answer comes while the settings sheet is open: the window stays until the sheet closes.
        tapLabelled(second.panel, "Settings");
        Dialog sheet = ShadowDialog.getLatestDialog();
        PairedPc.waitUntil("Dani's reply", 20000, () -> second.replyLabel.getText().toString().contains("how are you"));
        PairedPc.waitUntil("Dani idle", 20000, () -> "idle".equals(ChatStateStore.currentState.state) && !ChatStateStore.currentState.isSpeaking);
        // Two seconds of looper time with the sheet still open, yet the window stays.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertFalse(second.isFinishing());
        sheet.dismiss();
        // The same two seconds after the sheet closes fold the window.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(second.isFinishing());
    }
}
