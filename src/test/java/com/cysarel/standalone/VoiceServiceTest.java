/*
 * Robolectric tests that drive the app's voice service through its public entry points (voice
 * controls, the quick settings tile, the main screen and the assistant service) and check the
 * results through Android shadows and the shared ChatStateStore state. Each test starts a service
 * by intent, then calls host.deliver() to get the DaniVoiceService instance that the intent
 * created. Work that finishes later is polled with PairedPc.waitUntil. setUp and tearDown bracket
 * every test with the paired PC, the microphone source and the clock, and tearDown clears what a
 * test left running. Helpers at the end find the registered network callback, read the current
 * voice socket, and read or try to open provider URIs.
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
import android.app.Application;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.service.quicksettings.Tile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.ui.AppState;
import app.ui.ChatMediaCache;
import app.ui.ChatStateStore;
import app.ui.ChatStore;
import app.ui.NetworkChangeCallback;
import app.ui.VoiceControl;
import app.ui.VoiceEngineTest;
import app.ui.VoiceSession;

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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import testing.PairedPc;

/** The background voice service, its notification, "Hey Dani", device adaptation, the tile and the file provider. */
@RunWith(RobolectricTestRunner.class)
public class VoiceServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Installed as the AudioRecord source in setUp; tests call say to feed it sound and capturing
     * to check whether the app is recording from it.
     */
    final VoiceEngineTest.Speaker mic = new VoiceEngineTest.Speaker();
    /**
     * Turns the service intents sent so far into a running service on deliver(), and returns null
     * when none was started; destroyed in tearDown.
     */
    final VoiceEngineTest.ServiceHost host = new VoiceEngineTest.ServiceHost(app);

    @Before
    public void setUp() {
        // Paired with noteClock at the end of tearDown.
        VoiceEngineTest.continueClock();
        PairedPc.start(app);
        // Granted before any test starts the service, so the recording paths can run.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(mic);
    }

    @After
    public void tearDown() {
        // Listening is stopped before the service is destroyed and the session disconnected, so
        // nothing is still capturing or talking to the socket while they go away.
        AppState.stopListening(app, false);
        host.destroy();
        VoiceSession.disconnect();
        // Cleared only after the service is gone, so a later test's recorder is never fed by this
        // test's speaker.
        ShadowAudioRecord.clearSource();
        VoiceEngineTest.noteClock();
        // The screens a test started are gone with it, and no longer count as in front.
        ChatStateStore.activeCount.set(0);
    }

    /** One stand-in PC for the class: the app's poll loop outlives a test and keeps its first pairing. */
    @AfterClass
    public static void stopPc() {
        PairedPc.stop();
    }

    /**
     * The shared state string that the tests compare with "listening" and "idle".
     */
    static String state() {
        return ChatStateStore.currentState.state;
    }

    @Test
    public void backgroundServiceRunsWithItsOngoingNotificationAndStopsFromIt() throws Exception {
        VoiceControl.startBackgroundService(app);
        // The start call only sends the intent, and deliver runs it and hands back the service.
        DaniVoiceService svc = host.deliver();

        Notification n = shadowOf(svc).getLastForegroundNotification();
        // The background service and the temporary conversation service both post under this same
        // foreground id.
        assertEquals(18765, shadowOf(svc).getLastForegroundNotificationId());
        assertEquals("cysarel_minimal_v2", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(ChatStateStore.currentState.serviceRunning);

        // The stop action is expected as the first action on the notification.
        Notification.Action stop = n.actions[0];
        assertEquals("Stop service", stop.title.toString());
        // send only queues the intent; the second deliver runs it on the same service.
        stop.actionIntent.send();
        host.deliver();

        assertTrue(shadowOf(svc).isForegroundStopped());
        assertTrue(shadowOf(svc).isStoppedBySelf());
        // Stopping from the notification also turns off the stored setting and the state flag, so
        // the service is not brought back.
        assertFalse(ChatStore.isVoiceNotifyServiceEnabled(app));
        assertFalse(ChatStateStore.currentState.serviceEnabled);
    }

    @Test
    public void temporaryConversationServiceStopsItselfWhenTheConversationEnds() {
        // With the background setting off, starting a conversation yields a service that exists
        // only for that session.
        VoiceControl.setVoiceNotify(app, false);
        VoiceControl.startVoiceSession(app);
        DaniVoiceService svc = host.deliver();

        PairedPc.waitUntil("listening", 5000, () -> "listening".equals(state()));
        assertTrue(svc.getTempSessionOnly());
        assertEquals(18765, shadowOf(svc).getLastForegroundNotificationId());
        assertFalse(shadowOf(svc).isStoppedBySelf());

        // Nobody speaks: the listening window runs out and the temporary service goes away.
        PairedPc.waitUntil("the service stopping itself", 15000, () -> shadowOf(svc).isStoppedBySelf());
        assertTrue(shadowOf(svc).isForegroundStopped());
        PairedPc.waitUntil("idle", 3000, () -> "idle".equals(state()));
    }

    @Test
    public void heyDaniFromTheServiceOpensTheAssistant() {
        // onReady is called by hand so the interaction service can open sessions under
        // Robolectric.
        ServiceController<DaniVoiceInteractionService> vis = Robolectric.buildService(DaniVoiceInteractionService.class).create();
        vis.get().onReady();
        // The main screen in front: its Mic listens there, with no assistant window on top of it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        host.deliver();
        // The Mic is clicked through the capsule view's callback, and the next deliver starts the
        // service that the click asked for.
        main.get().capsuleView.onMicClick.invoke();
        host.deliver();
        PairedPc.waitUntil("listening", 5000, () -> "listening".equals(state()));
        // Waits half a second of wall-clock time, so a session that opens late would still be
        // caught by the null check below.
        long settle = System.currentTimeMillis() + 500;
        PairedPc.waitUntil("the state to settle", 1000, () -> System.currentTimeMillis() > settle);
        assertNull(shadowOf(vis.get()).getLastSessionBundle());
        AppState.stopListening(app, false);
        // Pausing and stopping the main screen puts the app in the background for the wake-word
        // step.
        main.pause().stop();

        // The app in the background: the wake word opens the assistant.
        PairedPc.waitUntil("the voice socket", 5000, () -> socket() != null && "idle".equals(state()));

        mic.say(0.6);
        // A one-element array lets the polling lambda keep the bundle it found.
        Bundle[] shown = new Bundle[1];
        PairedPc.waitUntil("the assistant session", 5000,
                () -> (shown[0] = shadowOf(vis.get()).getLastSessionBundle()) != null);
        // The wake-word session is opened as the passive overlay, not the lockscreen chat variant.
        assertTrue(shown[0].getBoolean("passive_wake_overlay"));
        assertFalse(shown[0].getBoolean("lockscreen_chat_wake"));
        assertEquals("listening", state());
        vis.destroy();
    }

    @Test
    public void listeningFollowsScreenBatteryChargingAndNetwork() {
        VoiceControl.startBackgroundService(app);
        DaniVoiceService svc = host.deliver();
        PowerManager pm = svc.powerManager;
        PairedPc.waitUntil("hotword capture", 5000, mic::capturing);

        // The screen is reported off both through PowerManager and through the broadcast, so
        // either path the service reads agrees.
        shadowOf(pm).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        PairedPc.waitUntil("screen-off hibernation", 3000,
                () -> ChatStateStore.currentState.screenHibernating && !mic.capturing());

        // This battery broadcast, which the wait label describes as charging, has to bring capture
        // back even though the screen is still off.
        app.sendBroadcast(VoiceEngineTest.battery(50, 2));
        PairedPc.waitUntil("listening while charging", 3000,
                () -> !ChatStateStore.currentState.screenHibernating && mic.capturing());

        shadowOf(pm).setIsInteractive(true);
        shadowOf(pm).setIsPowerSaveMode(true);
        // The battery is reported as no longer charging before battery saver turns on, so charging
        // cannot keep listening alive.
        app.sendBroadcast(VoiceEngineTest.battery(50, 0));
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        PairedPc.waitUntil("battery-saver pause", 3000,
                () -> ChatStateStore.currentState.batteryPaused && !mic.capturing());

        shadowOf(pm).setIsPowerSaveMode(false);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        PairedPc.waitUntil("listening again", 3000, () -> !ChatStateStore.currentState.batteryPaused && mic.capturing());

        // Network switch: the voice socket is dropped and opened again at once.
        PairedPc.waitUntil("the voice socket", 5000, () -> socket() != null);
        Socket before = socket();
        // The first onAvailable is only recorded, and the second names a different network, so the
        // socket is expected to reopen.
        NetworkChangeCallback cb = networkCallback();
        cb.onAvailable(ShadowNetwork.newInstance(100));
        cb.onAvailable(ShadowNetwork.newInstance(101));
        PairedPc.waitUntil("a new voice socket", 5000, () -> socket() != null && socket() != before);
    }

    @Test
    public void onlyAChangeOfTheDefaultNetworkReopensTheVoiceSocket() {
        VoiceControl.startBackgroundService(app);
        host.deliver();
        PairedPc.waitUntil("the voice socket", 5000, () -> socket() != null && mic.capturing());
        // The steps below are not expected to reopen the socket: the first report, a first set of
        // capabilities, the loss of a network that is not the default, and the same network
        // reported again.
        Socket first = socket();
        NetworkChangeCallback cb = networkCallback();
        Network wifi = ShadowNetwork.newInstance(100);
        cb.onAvailable(wifi); // the first report is only recorded
        cb.onCapabilitiesChanged(wifi, transport(NetworkCapabilities.TRANSPORT_WIFI));
        cb.onLost(ShadowNetwork.newInstance(200)); // not the default network
        cb.onAvailable(wifi);
        // The check runs at once with assertSame, so any reopen already started by the steps above
        // would show as a different socket.
        assertSame(first, socket());

        // Same network, other transport (Wi-Fi handed over to mobile data).
        cb.onCapabilitiesChanged(wifi, transport(NetworkCapabilities.TRANSPORT_CELLULAR));
        PairedPc.waitUntil("a new voice socket", 5000, () -> socket() != null && socket() != first);
    }

    static NetworkCapabilities transport(int type) {
        // Builds capabilities that carry exactly one transport type.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(type);
        return caps;
    }

    @Test
    public void quickSettingsTileShowsAndTogglesTheBackgroundService() {
        DaniTileService tile = Robolectric.buildService(DaniTileService.class).create().get();
        tile.onStartListening();
        // The tile reads active before any click, so the background service setting is on when
        // this test begins.
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        tile.onClick();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertFalse(ChatStore.isVoiceNotifyServiceEnabled(app));
        // Turning the tile off starts no service, so deliver finds nothing.
        assertNull(host.deliver());

        tile.onClick();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        DaniVoiceService svc = host.deliver();
        assertNotNull("the tile started no service", svc);
        assertEquals(18765, shadowOf(svc).getLastForegroundNotificationId());
    }

    @Test
    public void providerServesChatFilesAndCameraCaptures() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        // The upper-case extension checks that the type lookup below still yields application/pdf.
        File report = new File(ChatMediaCache.getChatFilesDir(app), "Report.PDF");
        Files.write(report.toPath(), "%PDF-1.4 chat file".getBytes(StandardCharsets.UTF_8));
        Uri chatFile = Uri.parse("content://" + OtaApkProvider.AUTHORITY + "/chat_file/Report.PDF");
        assertEquals("%PDF-1.4 chat file", new String(read(resolver, chatFile), StandardCharsets.UTF_8));
        assertEquals("application/pdf", resolver.getType(chatFile));
        try (Cursor c = resolver.query(chatFile, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Report.PDF", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The reported size has to match the file written to disk.
            assertEquals(report.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Chat files can be read but not opened for writing.
        assertOpenFails(resolver, chatFile, "w");

        // The camera writes its photo into the capture URI that the main screen hands it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.launchCameraCapture();
        // The capture URI is taken from the camera intent's EXTRA_OUTPUT, which is the address the
        // camera app would write to.
        Uri capture = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Bytes that start and end with the JPEG start and end markers, with a small body between
        // them.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        OutputStream out = resolver.openOutputStream(capture);
        out.write(jpeg);
        out.flush();
        assertArrayEquals(jpeg, read(resolver, capture));
        assertEquals("image/jpeg", resolver.getType(capture));

        // Nothing outside the two directories, and no other kind of capture.
        assertOpenFails(resolver, Uri.parse("content://" + OtaApkProvider.AUTHORITY + "/chat_file/..%2Fcamera_captures%2Fx.jpg"), "r");
        // Only JPEG captures are accepted, so a .png capture cannot be opened for writing.
        assertOpenFails(resolver, Uri.parse("content://" + OtaApkProvider.AUTHORITY + "/capture/shot.png"), "w");
        assertOpenFails(resolver, Uri.parse("content://" + OtaApkProvider.AUTHORITY + "/chat_file/missing.txt"), "r");
    }

    // The descriptors are left open: closing one under Robolectric on JDK 17 needs java.io opened to it.
    static byte[] read(ContentResolver resolver, Uri uri) throws Exception {
        // Reads the whole stream into memory, which is enough for the small files used here.
        InputStream in = resolver.openInputStream(uri);
        return in.readAllBytes();
    }

    static void assertOpenFails(ContentResolver resolver, Uri uri, String mode) {
        try {
            // A null descriptor or a FileNotFoundException both count as a refusal; any other
            // exception propagates and fails the test.
            if (resolver.openFileDescriptor(uri, mode) == null) return;
        } catch (FileNotFoundException expected) {
            return;
        }
        throw new AssertionError("opened " + uri + " in mode " + mode);
    }

    NetworkChangeCallback networkCallback() {
        // Picks the first NetworkChangeCallback registered with ConnectivityManager, which is the
        // one the service installs.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (cb instanceof NetworkChangeCallback) return (NetworkChangeCallback) cb;
        }
        throw new AssertionError("the service registered no network callback");
    }

    static Socket socket() {
        // The tests treat null as no open voice socket, and compare instances to detect a reopen.
        return VoiceSession.INSTANCE.getClient$standalone().socket;
    }
}
