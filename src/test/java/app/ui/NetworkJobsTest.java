/*
 * Tests the app's network calls against a local PcServer paired through PairedPc. Each test drives
 * a call through the activity's real menus, dialogs, callbacks or task classes, then checks what
 * the server stored or what the client returned. setUp builds a fresh MainActivity and pairs it
 * before each test, and tearDown stops the process-wide poll loop and then the server. The server
 * helper seeds and reads the server directly over HTTP with its token, independent of the client
 * under test. offMain and runOffMain run client work on worker threads, and the view helpers walk
 * dialog trees depth-first to find rows, fields and texts.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.cysarel.standalone.MainActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pcserver.PcServer;
import text.StringUtils;
import testing.PairedPc;

/**
 * The network jobs of network.md section 3, each started from the first commit's own listener,
 * task or runnable against the PC server's stand-in, then the client rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    /**
     * Rebuilt in each setUp, so no test sees another's activity.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pairing comes before any test step, since every dialog and task below reaches the
        // server.
        PairedPc.start(activity);
    }

    @After
    public void tearDown() throws Exception {
        // The engine's poll loop is process-wide: it is stopped so that it does not carry this
        // test's application (and pairing) into the next test.
        PairedPc.endPollLoop();
        PairedPc.stop();
    }

    // ---- devices -------------------------------------------------------------------------------

    @Test
    public void devicesAreListedAndRevoked() throws Exception {
        // Registers a second device directly on the server so the sheet has a foreign device to
        // list.
        server("POST", "/api/devices/register", "{\"device_id\":\"tablet-0001\",\"device_name\":\"Tablet\"}");
        View sheet = openDeviceSheet();
        // The label is the device name plus the last 8 characters of its id: "tablet-0001" becomes
        // "let-0001".
        waitForText(sheet, "Tablet (let-0001)");
        withText(sheet, "Revoke").performClick();
        // With no device left the list names this device alone.
        String self = ChatStore.getDeviceName() + " (" + StringUtils.takeLast(8, ChatStore.INSTANCE.getPersistentDeviceId(activity)) + ")";
        waitForText(sheet, self);
        assertNull(withText(sheet, "Tablet (let-0001)"));
        // The server's own list confirms the revoke reached the server, not just the sheet.
        assertFalse(server("GET", "/api/devices", null).toString().contains("tablet-0001"));
    }

    @Test
    public void deviceLockNeedsPremiumAndIsRegisteredWithTheServer() throws Exception {
        View sheet = openDeviceSheet();
        // Takes the first Switch in the sheet, found by a depth-first search.
        Switch lock = (Switch) find(sheet, v -> v instanceof Switch);
        lock.setChecked(true);
        assertEquals("Device Lock requires a Premium plan.", ShadowToast.getTextOfLatestToast());
        // On the default plan the toggle is refused with a toast and switched back off.
        assertFalse(lock.isChecked());

        // The plan is changed on the server, then the sheet is reopened so the app loads the new
        // account info.
        PcServer.setPlan("premium");
        View premium = openDeviceSheet();
        // Waits until the stored tier is premium; toggling before that would be refused again.
        PairedPc.waitUntil("premium plan loaded", 5000, () -> "premium".equals(ChatStore.getSubscriptionTier(activity)));
        ((Switch) find(premium, v -> v instanceof Switch)).setChecked(true);
        PairedPc.waitUntil("device locked", 5000, () -> ChatStore.isDeviceLocked(activity));
        assertTrue(server("GET", "/api/devices", null).getJSONArray("devices").getJSONObject(0).getBoolean("locked"));
    }

    // ---- pairing -------------------------------------------------------------------------------

    @Test
    public void manualPairingTestsTheConnectionAndFallsBackToTheSecondUrl() throws Exception {
        // The URL points at a port that was free a moment ago and now has no listener, so
        // connections to it are refused.
        String dead = deadUrl();
        AccountPlanDialog.showResetDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View sheet = dialog.getWindow().getDecorView();
        withText(sheet, "Manual Config").performClick();
        ((EditText) withHint(sheet, "LAN address (e.g. 192.168.1.10)")).setText(PcServer.baseUrl());
        ((EditText) withHint(sheet, "Tailscale / HTTPS address (optional)")).setText(dead);
        ((EditText) withHint(sheet, "Pairing token")).setText("wrong-token");
        withText(sheet, "Save & test connection").performClick();
        // With a wrong token the toast reports a failed ping and the dialog stays open for
        // correction.
        PairedPc.waitUntil("ping refused", 8000, () -> "Saved, but server ping failed \u2013 check IP/Token.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());

        ((EditText) withHint(sheet, "Pairing token")).setText(PcServer.token());
        withText(sheet, "Save & test connection").performClick();
        PairedPc.waitUntil("connected", 8000, () -> "Connected to Hey Dani Server!".equals(ShadowToast.getTextOfLatestToast()));
        // A successful test closes the dialog.
        assertFalse(dialog.isShowing());
        // The Tailscale address comes first and is down; the LAN address answered and is kept.
        assertEquals(dead, DaniApiClient.buildBaseUrlOrder(activity).get(1));
        assertEquals(PcServer.baseUrl(), DaniApiClient.activeBaseUrl);
        assertEquals(PcServer.baseUrl(), DaniApiClient.buildBaseUrlOrder(activity).get(0));
    }

    // ---- updates and live patch ----------------------------------------------------------------

    @Test
    public void checkForUpdatesAppliesThePatchAndOffersTheNewerApk() {
        PcServer.setPatch(new JSONObject(java.util.Map.of("banner", "Spring look")));
        PcServer.setOfferedVersion("1.0.18");
        AccountPlanDialog.showMainMenu(activity);
        clickRow(withText(latestDialogView(), "Check for updates"));
        // Waits until an AlertDialog is the latest dialog; by then the patch has been applied and
        // the offered version stored.
        PairedPc.waitUntil("update prompt", 8000, () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertEquals("Spring look", LivePatchManager.currentPatch.banner);
        assertEquals("1.0.18", ChatStateStore.currentState.latestApkVersion);

        // The menu now offers the install, which opens the PC's download link in the browser.
        AccountPlanDialog.showMainMenu(activity);
        // The menu row's label carries the offered version once the update check has stored it.
        clickRow(withText(latestDialogView(), "Install v1.0.18"));
        org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(activity.getApplication());
        // peekNextStartedActivity leaves the intent in the queue; getNextStartedActivity on the
        // next line takes it.
        PairedPc.waitUntil("browser opened", 8000, () -> app.peekNextStartedActivity() != null);
        String url = String.valueOf(app.getNextStartedActivity().getData());
        // Only the prefix up to "t=" is checked, so the value after it may be anything.
        assertTrue(url, url.startsWith(PcServer.baseUrl() + "/download/cysarel?v=1.0.18&t="));
    }

    // ---- conversation actions ------------------------------------------------------------------

    @Test
    public void conversationListIsRefreshedFromThePc() throws Exception {
        // Sending with cid "new" makes the server open a conversation and return its id in
        // active_cid.
        String trip = server("POST", "/api/dani/send", "{\"text\":\"plan the trip\",\"cid\":\"new\"}").getString("active_cid");
        String shop = server("POST", "/api/dani/send", "{\"text\":\"shopping list\",\"cid\":\"new\"}").getString("active_cid");
        server("POST", "/api/dani/pin", new JSONObject().put("cid", trip).put("pinned", true).toString());
        // The sync runs in the background, so the test polls until both conversations are in the
        // snapshot.
        AppState.syncConversations(activity);
        PairedPc.waitUntil("list shown", 8000, () -> ChatStateStore.currentState.conversations.size() == 2);
        // The items are indexed by id because the order of the list is not asserted.
        java.util.Map<String, DaniConversationItem> byCid = new java.util.HashMap<>();
        for (Object o : ChatStateStore.currentState.conversations) {
            byCid.put(((DaniConversationItem) o).conversationId, (DaniConversationItem) o);
        }
        assertEquals("plan the trip", byCid.get(trip).title);
        assertTrue(byCid.get(trip).pinned);
        assertFalse(byCid.get(shop).pinned);
        // The pinned state is also saved locally, not only shown.
        assertEquals(java.util.List.of(trip), ChatStore.getPinnedConversationIds(activity));
    }

    @Test
    public void wakingDaniWakesThePc() throws Exception {
        // The runnable is given the current wake generation; runOffMain waits until its thread has
        // finished.
        runOffMain(new WakeRunnable(activity.getApplicationContext(), AppState.wakeGeneration.get()));
        assertTrue(server("GET", "/api/dani/status", null).getBoolean("awake"));
    }

    @Test
    public void spokenReplyAudioIsFetchedById() throws Exception {
        String cid = server("POST", "/api/dani/send", "{\"text\":\"say hello\",\"cid\":\"new\",\"play_on_phone\":true}").getString("active_cid");
        // A one-element array lets the polling lambda hand the id out.
        int[] ttsId = {0};
        PairedPc.waitUntil("reply", 8000, () -> {
            try {
                org.json.JSONArray ids = server("GET", "/api/dani/state?cid=" + cid, null).getJSONArray("recent_tts_ids");
                // Zero means no spoken reply yet, so waitUntil keeps polling; checked exceptions
                // are rethrown as AssertionError because the supplier cannot throw them.
                ttsId[0] = ids.length() > 0 ? ids.getInt(0) : 0;
                return ttsId[0] > 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The task takes both current generations and the reply's id; its result is read from
        // AppState.audioCache under that id.
        runOffMain(new ImageFetchTask(VoiceSession.speechGeneration.get(), AppState.wakeGeneration.get(), activity.getApplicationContext(), ttsId[0]));
        byte[] wav = (byte[]) AppState.audioCache.get(ttsId[0]);
        assertNotNull(wav);
        // A WAV file starts with the ASCII bytes "RIFF", and a canonical WAV header is 44 bytes,
        // so the next check shows audio data follows it.
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        assertTrue(wav.length > 44);
    }

    // ---- the client's rules ----------------------------------------------------------------------

    @Test
    public void failuresComeBackInEachFamilysForm() throws Exception {
        // A wrong pairing token: the PC's refusal reaches the caller (not null), marked as such,
        // and the brain configuration is not applied from it.
        ChatStore.savePairedPc(activity, "Test PC", PcServer.baseUrl(), "", "", "stale-token", "pc-test", null);
        // A 401 comes back as an object flagged auth_error carrying the HTTP code, rather than as
        // null.
        JSONObject refused = offMain(() -> DaniApiClient.fetchStatus(activity));
        assertTrue(refused.getBoolean("auth_error"));
        assertEquals(401, refused.getInt("http_code"));
        JSONObject devices = offMain(() -> DaniApiClient.requestWithFallback(DaniApiClient.INSTANCE, activity, "GET", "/api/devices", null));
        assertFalse(devices.getBoolean("ok"));
        assertTrue(devices.getBoolean("auth_error"));

        // The PC is down: paired-PC calls give null, account calls never do.
        PairedPc.start(activity);
        PcServer.stop();
        assertNull(offMain(() -> DaniApiClient.fetchStatus(activity)));
        JSONObject register = offMain(() -> DaniApiClient.registerDevice(activity, null));
        assertFalse(register.getBoolean("ok"));
        assertTrue(register.getBoolean("network_error"));

        // Not paired: no URL to try, the same two forms.
        AccountPlanDialog.showMainMenu(activity);
        // Forgetting the pairing clears the saved addresses, so the client has no URL to try.
        clickRow(withText(latestDialogView(), "Forget pairing"));
        assertTrue(DaniApiClient.buildBaseUrlOrder(activity).isEmpty());
        assertNull(offMain(() -> DaniApiClient.pollState(activity, 0, 0, "", null)));
        assertTrue(offMain(() -> DaniApiClient.syncAccountInfo(activity)).getBoolean("network_error"));
    }

    @Test
    public void baseUrlOrderPutsTheLanFirstOnWifiAndTheLastWorkingUrlBeforeIt() {
        // Bare addresses are expected to gain the http scheme and port 18788, as the saved pairing
        // below passes them without either.
        String lan = "http://192.168.1.10:18788";
        String ts = "http://100.101.102.103:18788";
        ChatStore.savePairedPc(activity, "Home PC", "192.168.1.10", "100.101.102.103", "", "tok", "pc-home", null);
        // Without Wi-Fi the second address is tried before the LAN address.
        assertEquals(java.util.List.of(ts, lan), DaniApiClient.buildBaseUrlOrder(activity));
        android.net.ConnectivityManager cm = activity.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        org.robolectric.Shadows.shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        // Marks the active network as Wi-Fi through Robolectric's shadows, which puts the LAN
        // address first.
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        assertEquals(java.util.List.of(lan, ts), DaniApiClient.buildBaseUrlOrder(activity));
        // The URL that answered last goes first until it is older than the LAN retry time.
        DaniApiClient.rememberActiveBaseUrl(ts);
        assertEquals(java.util.List.of(ts, lan), DaniApiClient.buildBaseUrlOrder(activity));
    }

    @Test
    public void requestsAreEncryptedWithThePairingKey() throws Exception {
        // Two keys of different lengths, 32 and 16 bytes: the server is started with the first,
        // and the client is first paired with the second.
        String key = java.util.Base64.getEncoder().encodeToString(new byte[32]);
        String otherKey = java.util.Base64.getEncoder().encodeToString(new byte[16]);
        PcServer.stop();
        PcServer.start(0, "secure-token", key);
        // Seeds a conversation through the helper so the app has something to pin.
        String cid = server("POST", "/api/dani/send", "{\"text\":\"hello there\",\"cid\":\"new\"}").getString("active_cid");

        // With a key the PC cannot open, the pin is refused: the body was sealed.
        ChatStore.savePairedPc(activity, "Secure PC", PcServer.baseUrl(), "", "", "secure-token", "pc-secure", otherKey);
        // Runs the drawer's pin toggle as a tap on the conversation would.
        activity.sessionDrawer.pinToggleCallback.invoke(cid);
        // There is no success to wait for here, so the test sleeps a second and then checks that
        // nothing was pinned and the pin is still marked for syncing.
        Thread.sleep(1000);
        assertEquals(0, server("GET", "/api/dani/conversations", null).getJSONArray("pinned_cids").length());
        assertTrue(ChatStore.isPinnedSyncDirty(activity));

        // With the pairing's key the PC opens it, and its sealed reply is read.
        ChatStore.savePairedPc(activity, "Secure PC", PcServer.baseUrl(), "", "", "secure-token", "pc-secure", key);
        activity.sessionDrawer.pinToggleCallback.invoke(cid);
        // The failed toggle left the conversation pinned locally, so this one unpins it; the
        // cleared flag shows the sealed request was opened and answered.
        PairedPc.waitUntil("unpin synced", 8000, () -> !ChatStore.isPinnedSyncDirty(activity));
        activity.sessionDrawer.pinToggleCallback.invoke(cid);
        PairedPc.waitUntil("pin synced", 8000, () -> !ChatStore.isPinnedSyncDirty(activity));
        assertEquals(cid, server("GET", "/api/dani/conversations", null).getJSONArray("pinned_cids").getString(0));
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Calls the client off the main thread, as its callers do. */
    private static <T> T offMain(java.util.concurrent.Callable<T> call) throws Exception {
        // A FutureTask on a plain thread; get throws TimeoutException after 20 seconds and wraps
        // any exception from call in ExecutionException.
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(call);
        new Thread(task).start();
        return task.get(20, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Runs a task on a worker thread, as the program does, and waits for it and the UI posts it leaves. */
    private static void runOffMain(Runnable task) throws Exception {
        Thread t = new Thread(task);
        t.start();
        // Polls until the thread has died, failing after 15 seconds.
        PairedPc.waitUntil("task done", 15000, () -> !t.isAlive());
    }

    private View openDeviceSheet() {
        // Opens the account dialog, taps its security row and returns the sheet that row opens.
        AccountPlanDialog.showAccountDialog(activity);
        clickRow(withText(latestDialogView(), "Device Lock & Security"));
        return latestDialogView();
    }

    /** Clicks the nearest view at or above v that has a click listener (a row around its title). */
    private static void clickRow(View v) {
        // Climbs the parents until one has a click listener; the loop assumes such an ancestor
        // exists.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** A local URL where nothing listens. */
    private static String deadUrl() throws Exception {
        // Port 0 asks the system for a free port; the socket closes on return, leaving nothing on
        // that port.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    private static View find(View v, java.util.function.Predicate<View> test) {
        // Pre-order search: the view itself is tested before its children.
        return test.test(v) ? v : child(v, c -> find(c, test));
    }

    private static View latestDialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test with a message, instead of a NullPointerException, when no dialog is
        // shown.
        assertNotNull("no dialog shown", dialog);
        return dialog.getWindow().getDecorView();
    }

    private static void waitForText(View root, String text) {
        waitOn(root, "\"" + text + "\" shown", () -> withText(root, text) != null);
    }

    /** Waits for cond; on timeout the message lists the texts that the sheet shows. */
    private static void waitOn(View root, String what, java.util.function.BooleanSupplier cond) {
        try {
            PairedPc.waitUntil(what, 8000, cond);
        } catch (AssertionError e) {
            // On timeout, every non-empty text in the tree and the latest toast are added to the
            // message to show what the screen held instead.
            throw new AssertionError(e.getMessage() + "; shown: " + texts(root, new StringBuilder())
                    + "; toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static StringBuilder texts(View v, StringBuilder out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append('[').append(((TextView) v).getText()).append(']');
        }
        // The lambda returns null so that child never stops early and every child is visited.
        child(v, c -> {
            texts(c, out);
            return null;
        });
        return out;
    }

    private static View withText(View v, String text) {
        // EditText is excluded because it extends TextView, so a typed value cannot be mistaken
        // for a label.
        if (v instanceof TextView && !(v instanceof EditText) && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        return child(v, c -> withText(c, text));
    }

    private static View withHint(View v, String hint) {
        // The null check comes first because contentEquals throws on a null argument.
        if (v instanceof EditText && ((EditText) v).getHint() != null && hint.contentEquals(((EditText) v).getHint())) {
            return v;
        }
        return child(v, c -> withHint(c, hint));
    }

    private static View child(View v, java.util.function.Function<View, View> find) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Returns the first non-null result in child order, or null when there is none or
                // v is not a group.
                View found = find.apply(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the stand-in holds, read over plain HTTP with the pairing token. */
    private static JSONObject server(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(PcServer.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Dani-Token", PcServer.token());
        // A body is written only when one is given; writing it makes the request send content.
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // Codes of 400 and above are read from the error stream, so refusals are still parsed as
        // JSON; a body that is not JSON makes JSONObject throw.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
