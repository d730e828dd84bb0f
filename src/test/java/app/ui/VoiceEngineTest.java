/*
 * Drives the voice engine end to end under Robolectric: a test opens the main screen or starts the
 * background service, feeds a simulated microphone, and polls the shared ChatStateStore state
 * until the engine has listened, replied and spoken. ServiceHost hands every queued startService
 * intent for DaniVoiceService to one controlled instance, so tests call deliver() after any action
 * that may start the service. A listener on ShadowAudioTrack counts and keeps played bytes and
 * sleeps for their playback time, so speaking lasts as long as on a device. setUp moves the clock
 * past the previous test, and tearDown stops listening, speech, the service and the session before
 * noting the clock, because the engine's state is process-wide.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysarel.standalone.AssistActivity;
import com.cysarel.standalone.DaniVoiceService;
import com.cysarel.standalone.MainActivity;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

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
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;

import pcserver.Assistant;
import testing.PairedPc;

/** The voice engine from the main screen: mic -> listen -> think -> speak -> follow-up, against the stand-in PC. */
@RunWith(RobolectricTestRunner.class)
public class VoiceEngineTest {

    /** A microphone in real time: silence, or a 300 Hz tone (RMS about 5600) while the user "speaks". */
    public static final class Speaker implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Index of the next sample handed out, at 16 kHz; read and moved only under the lock that
         * say() also takes.
         */
        private long pos;
        /**
         * Count of read calls; volatile so capturing() on the test thread sees increments made by
         * the app's recording thread.
         */
        private volatile long reads;
        /**
         * Loud range is [speakFrom, speakTo); both start at Long.MAX_VALUE, so nothing is loud
         * until say() is called.
         */
        private volatile long speakFrom = Long.MAX_VALUE, speakTo = Long.MAX_VALUE;

        /** The next [seconds] of audio are speech. */
        public synchronized void say(double seconds) {
            // Speech starts at the current sample and lasts seconds × 16000 samples, e.g. say(1.2)
            // marks the next 19200 samples loud.
            speakFrom = pos;
            speakTo = pos + (long) (seconds * 16000);
        }

        /** The app reads the microphone (over 350 ms of real time). */
        public boolean capturing() {
            // Compares the read count across a real 350 ms wait: any read in between means the app
            // has the mic open.
            long before = reads;
            try {
                Thread.sleep(350);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set so the caller can still see it.
                Thread.currentThread().interrupt();
            }
            return reads > before;
        }

        @Override
        public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
            reads++;
            // Holds the lock for the whole buffer so say() cannot move the speech window halfway
            // through it.
            synchronized (this) {
                for (int i = 0; i < size; i++, pos++) {
                    boolean loud = pos >= speakFrom && pos < speakTo;
                    // Inside the window each sample is a 300 Hz sine of amplitude 8000, so its RMS
                    // is 8000 / √2 ≈ 5657; outside it is zero.
                    buf[off + i] = loud ? (short) (8000 * Math.sin(2 * Math.PI * 300 * pos / 16000.0)) : 0;
                }
            }
            try {
                // Blocks for the buffer's real duration at 16 samples per ms, e.g. 1600 samples
                // take 100 ms, so reads pace like a live mic.
                Thread.sleep(size / 16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Always reports the whole requested size as filled.
            return size;
        }
    }

    /** Plays the system's part for DaniVoiceService: every startService intent reaches one instance. */
    public static final class ServiceHost {
        final Application app;
        public ServiceController<DaniVoiceService> controller;
        /**
         * Start id for startCommand, raised by one for each delivered intent.
         */
        int startId;

        public ServiceHost(Application app) {
            this.app = app;
        }

        public DaniVoiceService deliver() {
            Intent i;
            // Drains the started-service queue in order; intents for other components are consumed
            // and skipped.
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (!DaniVoiceService.class.getName().equals(i.getComponent().getClassName())) continue;
                // Only the first matching intent creates the service; later ones reach the same
                // instance through startCommand, as for a running service on Android.
                if (controller == null) controller = Robolectric.buildService(DaniVoiceService.class, i).create();
                controller.withIntent(i).startCommand(0, ++startId);
            }
            // Null while no intent for the service has been delivered.
            return controller == null ? null : controller.get();
        }

        public void destroy() {
            // Destroys the instance if one exists and forgets it, so the next deliver() creates a
            // new one.
            if (controller != null) controller.destroy();
            controller = null;
        }
    }

    /**
     * Elapsed realtime noted at the end of the previous test; 0 before the first.
     */
    private static long clockAtEnd;

    /**
     * Robolectric starts each test's clock again at zero, but the engine's statics keep times
     * stamped in earlier tests (as on a phone, where elapsedRealtime only grows): the clock goes on
     * from where the previous test left it.
     */
    public static void continueClock() {
        // Adds a further 60 s gap on top of the old end, e.g. a test that ended at 40 000 ms makes
        // the next start near 100 000 ms, so times stamped earlier lie well in the past.
        ShadowSystemClock.advanceBy(Duration.ofMillis(clockAtEnd + 60_000));
    }

    public static void noteClock() {
        clockAtEnd = SystemClock.elapsedRealtime();
    }

    /**
     * Bytes written to any audio track in the current test; reset in setUp and watched by tests to
     * tell whether speech is still playing.
     */
    public static final AtomicLong played = new AtomicLong();
    /**
     * Every byte written, compared with the PCM the PC produces for a reply.
     */
    static final ByteArrayOutputStream heard = new ByteArrayOutputStream();

    /** A speaker: keeps what is written and takes as long to play it as a real one (Robolectric's returns at once). */
    private static final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (t, data, f) -> {
        played.addAndGet(data.length);
        heard.write(data, 0, data.length);
        // Sleeps bytes × 1000 / (rate × 2 × channels) ms, the play time of 16-bit PCM; e.g. 32000
        // bytes at 16 kHz mono take 1000 ms.
        sleep(data.length * 1000L / (f.getSampleRate() * 2L * f.getChannelCount()));
    };

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh microphone per test, installed as the AudioRecord source in setUp.
     */
    final Speaker mic = new Speaker();
    final ServiceHost host = new ServiceHost(app);

    @Before
    public void setUp() {
        // Runs first, so anything the engine stamps during this test lies after the times kept
        // from earlier tests.
        continueClock();
        PairedPc.start(app);
        // Granted up front so a mic tap listens at once; the permission test denies it itself.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(mic);
        ShadowAudioTrack.addAudioDataListener(speaker);
        played.set(0);
        heard.reset();
    }

    @After
    public void tearDown() {
        // Stops listening, speech, the service and the voice session, in that order, so no
        // conversation carries into the next test.
        AppState.stopListening(app, false);
        AppState.stopTts(false);
        host.destroy();
        VoiceSession.disconnect();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
        // Last, so the noted time covers everything this test ran.
        noteClock();
    }

    /** One stand-in PC for the class: the app's poll loop outlives a test and keeps its first pairing. */
    @AfterClass
    public static void stopPc() {
        PairedPc.stop();
    }

    static String state() {
        return ChatStateStore.currentState.state;
    }

    /**
     * Depth-first search for a shown TextView containing part; hidden views do not count, so text
     * in a collapsed panel is not taken as on screen.
     */
    static boolean showsText(View v, String part) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(part)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (showsText(((ViewGroup) v).getChildAt(i), part)) return true;
            }
        }
        return false;
    }

    @Test
    public void asksByVoiceFromTheCapsuleMicAndHearsTheReply() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen asks for the background service; it is delivered before the mic is
        // tapped.
        host.deliver();

        activity.capsuleView.onMicClick.invoke();
        // The mic tap sends a further start intent, and listening begins only once it reaches the
        // service.
        host.deliver();
        PairedPc.waitUntil("listening", 5000, () -> "listening".equals(state()));

        // Asked twice: each reply's audio reaches the speaker as the PC sent it (16 kHz 16-bit mono).
        for (String seconds : new String[] {"1.2", "0.8"}) {
            heard.reset();
            // Marks the next seconds of mic input loud; the reply text is expected to name one
            // burst and the same number of seconds.
            mic.say(Double.parseDouble(seconds));
            // "thinking" can pass between two looks at the screen; the reply stays.
            PairedPc.waitUntil("the reply on screen", 12000,
                    () -> showsText(activity.getWindow().getDecorView(), "voice with 1 burst in " + seconds + " seconds"));
            PairedPc.waitUntil("the spoken reply", 8000, () -> ChatStateStore.currentState.isSpeaking && played.get() > 0);
            // After playback the engine returns to listening by itself, which lets the loop ask
            // again without another tap.
            PairedPc.waitUntil("follow-up listening", 15000,
                    () -> !ChatStateStore.currentState.isSpeaking && "listening".equals(state()));
            // heard holds only this reply's bytes because it was reset at the top of the loop.
            assertArrayEquals(Assistant.speechPcm(lastReply()), heard.toByteArray());
        }
    }

    /**
     * Text of the last message with role dani, or null when there is none.
     */
    static String lastReply() {
        String text = null;
        for (Object m : ChatStateStore.currentState.messages) {
            if ("dani".equals(((ChatMessage) m).role)) text = ((ChatMessage) m).text;
        }
        return text;
    }

    /** The composer on the main screen: prompt, text, send button. The reply is spoken on the phone only. */
    static void type(MainActivity activity, String text) {
        // Replies play on the phone, so they reach the audio-track listener that fills played and
        // heard.
        VoiceControl.setPlayOnPc(activity, false);
        activity.capsuleView.onPromptClick.invoke();
        activity.etComposerInput.setText(text);
        // Sends the typed text as the composer's send button does.
        MainActivity.onThirdActionClick(activity, activity.etComposerInput);
    }

    /**
     * Long enough that its spoken reply runs far past the moment the test stops it.
     */
    static final String LONG_QUESTION = "please read me the whole shopping list for the week with every item "
            + "on it one by one and slowly so that I can write all of them down";

    @Test
    public void stopSpeakingIntentSilencesDani() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DaniVoiceService svc = host.deliver();
        // Waits for the first poll so the PC is online before a question is typed.
        PairedPc.waitUntil("the first poll", 5000, () -> ChatStateStore.currentState.pcOnline);

        type(activity, LONG_QUESTION);
        PairedPc.waitUntil("Dani speaking", 10000, () -> ChatStateStore.currentState.isSpeaking && played.get() > 0);
        // The screen is not locked: no lock-screen notification.
        assertNull(shadowOf(nm()).getNotification(DaniVoiceService.NOTIF_LOCK_WAKE_ID));

        // Sent as a plain start intent, then delivered to the service already running.
        app.startService(new Intent(app, DaniVoiceService.class).setAction(DaniVoiceService.ACTION_STOP_SPEAKING));
        // The stop intent must reach the same instance, not create a second service.
        assertSame(svc, host.deliver());
        PairedPc.waitUntil("silence", 3000, () -> !ChatStateStore.currentState.isSpeaking && !"speaking".equals(state()));
        long heard = played.get();
        // A full second of real time with no new bytes shows that playback really stopped, not
        // only the state flags.
        long second = System.currentTimeMillis() + 1000;
        PairedPc.waitUntil("a second", 2000, () -> System.currentTimeMillis() > second);
        assertEquals(heard, played.get());
        assertFalse(ChatStateStore.currentState.isSpeaking);
        assertNotEquals("speaking", state());
        // The reply is over 100 characters of 70 ms each: far more than was played.
        assertTrue("played " + heard, heard < 100 * 70 * 32);
    }

    @Test
    public void replyOnTheLockedScreenRaisesTheLockScreenNotification() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.deliver();
        PairedPc.waitUntil("the first poll", 5000, () -> ChatStateStore.currentState.pcOnline);
        // Locked before the question so the reply arrives while the keyguard is up.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);

        type(activity, "what time is it");
        PairedPc.waitUntil("the lock-screen notification", 10000,
                () -> shadowOf(nm()).getNotification(DaniVoiceService.NOTIF_LOCK_WAKE_ID) != null);
        Notification n = shadowOf(nm()).getNotification(DaniVoiceService.NOTIF_LOCK_WAKE_ID);
        assertEquals(DaniVoiceService.LOCK_WAKE_CHANNEL_ID, n.getChannelId());
        // The full-screen intent must open AssistActivity with the lockscreen_chat_wake extra set.
        Intent open = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(AssistActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("lockscreen_chat_wake", false));
        // The notification's first action is the stop-speaking intent for the service.
        assertEquals(DaniVoiceService.ACTION_STOP_SPEAKING, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        // The full-screen window shows the reply that is being spoken.
        ActivityController<AssistActivity> window = Robolectric.buildActivity(AssistActivity.class, open).setup();
        PairedPc.waitUntil("the reply in the lock-screen window", 3000,
                () -> showsText(window.get().getWindow().getDecorView(), "“what time is it”"));
        // Takes the window through its lifecycle so it does not outlive the test.
        window.pause().stop().destroy();
    }

    // ---- rules the engine rests on --------------------------------------------------------

    @Test
    public void openingTheMainScreenDoesNotWakeDani() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull("the main screen starts the background service", host.deliver());
        PairedPc.waitUntil("the first poll", 5000, () -> ChatStateStore.currentState.pcOnline);
        // Starting the service alone leaves the engine idle and not awake.
        assertEquals("idle", state());
        assertFalse(ChatStateStore.currentState.isAwake);
    }

    @Test
    public void micWithoutPermissionAsksFirstAndListensOnceGranted() {
        // Denied first, so the mic tap can only ask.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.deliver();

        activity.capsuleView.onMicClick.invoke();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // Delivering whatever was started must not begin listening while the permission is
        // missing.
        host.deliver();
        assertEquals("idle", state());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Replays the system's answer for the same request code and permissions.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.deliver();
        PairedPc.waitUntil("listening", 5000, () -> "listening".equals(state()));
    }

    @Test
    public void aRepeatedWakeWithin900MsIsDropped() {
        VoiceControl.startBackgroundService(app);
        host.deliver();
        int before = AppState.wakeGeneration.get();
        Intent wake = new Intent(app, DaniVoiceService.class).setAction(DaniVoiceService.ACTION_WAKE_NOW);
        // Two wake intents delivered together count as one: the generation rises by one.
        app.startService(wake);
        app.startService(wake);
        host.deliver();
        assertEquals(before + 1, AppState.wakeGeneration.get());

        // Moving the main looper 901 ms, just past the 900 ms window, lets the third wake through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(901));
        app.startService(wake);
        host.deliver();
        assertEquals(before + 2, AppState.wakeGeneration.get());
    }

    @Test
    public void lowBatteryPausesHotwordButNotAConversation() {
        VoiceControl.startBackgroundService(app);
        DaniVoiceService svc = host.deliver();
        // At 15 % unplugged the hotword pauses and the mic goes quiet; at 16 % it resumes, so the
        // cut-off lies between the two.
        app.sendBroadcast(battery(15, 0));
        PairedPc.waitUntil("battery pause at 15 %", 3000,
                () -> ChatStateStore.currentState.batteryPaused && !mic.capturing());
        app.sendBroadcast(battery(16, 0));
        PairedPc.waitUntil("hotword at 16 %", 3000,
                () -> !ChatStateStore.currentState.batteryPaused && mic.capturing());

        // A conversation goes on with the screen off and the battery low.
        VoiceControl.startVoiceSession(app);
        host.deliver();
        PairedPc.waitUntil("listening", 5000, () -> "listening".equals(state()));
        // The screen goes off both in the power manager and by broadcast, as on a device.
        shadowOf(svc.powerManager).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(battery(5, 0));
        // Runs the queued broadcasts before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ChatStateStore.currentState.screenHibernating);
        assertFalse(ChatStateStore.currentState.batteryPaused);
        assertTrue(mic.capturing());
    }

    @Test
    public void outgoingQueueDropsOldestAudioButNeverText() {
        WebSocketClient ws = new WebSocketClient(VoiceSession.INSTANCE);
        ws.connected.set(true);
        // The connected flag and an unconnected Socket let the send methods queue without any
        // network.
        ws.socket = new Socket();
        // Samples are queued little-endian: 0x1234 becomes 34 12 and -2 becomes FE FF.
        assertTrue(ws.sendShorts(new short[] {0x1234, -2}, 2));
        assertArrayEquals(new byte[] {0x34, 0x12, (byte) 0xFE, (byte) 0xFF}, ((AudioChunk) ws.outgoing.peek()).data);
        // 164 more one-sample chunks make 165; at the cap of 160 the five oldest audio chunks go,
        // the first through sample 4, so the head holds sample 5.
        for (short i = 1; i < 165; i++) assertTrue(ws.sendShorts(new short[] {i}, 1));
        assertEquals(160, ws.outgoing.size());
        assertEquals(5, ((AudioChunk) ws.outgoing.peek()).data[0]);
        // A queue full of audio refuses a text frame.
        assertFalse(ws.sendJson(new JSONObject()));

        ws.outgoing.clear();
        assertTrue(ws.sendJson(new JSONObject()));
        // Text at the head plus 159 audio chunks fill the queue to 160.
        for (int i = 1; i < 160; i++) ws.sendShorts(new short[] {1}, 1);
        assertFalse("audio may not push out a text frame", ws.sendShorts(new short[] {1}, 1));
        assertTrue(ws.outgoing.peek() instanceof ByteArrayPayload);
    }

    /**
     * Level is out of a scale of 100, so pct is the percentage; plugged 0 means running on
     * battery.
     */
    public static Intent battery(int pct, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, pct)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    NotificationManager nm() {
        return app.getSystemService(NotificationManager.class);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }
}
