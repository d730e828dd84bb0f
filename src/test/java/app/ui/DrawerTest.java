/*
 * Drives the main screen under Robolectric to check the conversation drawer: opening and closing
 * by button and edge swipe, rows grouped by workspace with pins, unread dots and running status,
 * filter and PC chips, and the settings page's switches, system pages and update offer. Some tests
 * start a PC server through PairedPc and either post to it directly or wait for the app's own
 * sync, while others push a ready-made list into ChatStateStore through ItemCountUpdater. launch
 * must run before anything touches activity or drawer, and the @After step ends the poll loop and
 * stops the server after every test.
 */
package app.ui;

import static app.ui.Screen.find;
import static app.ui.Screen.idle;
import static app.ui.Screen.sheet;
import static app.ui.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.cysarel.standalone.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pcserver.PcServer;
import testing.PairedPc;

/** The conversation drawer and its settings page, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Both fields stay null until launch sets them, so each test calls launch, directly or through
     * openWithConversations or openDrawerSettings, before using them.
     */
    private MainActivity activity;
    private SessionDrawer drawer;

    /** Opens the main screen as the launcher does. */
    private void launch() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before the drawer is read from it; idle then runs the work posted to the main looper.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer = activity.sessionDrawer;
        idle();
    }

    /**
     * Runs after every test, including those that never called PairedPc.start.
     */
    @After
    public void stopServer() throws InterruptedException {
        PairedPc.endPollLoop();
        PairedPc.stop();
    }

    /**
     * Builds one drag gesture on mainRootFrame at its vertical middle: a DOWN at fromX, ten MOVE
     * events 30 ms apart, and an UP at 330 ms, all sharing the same down time t.
     */
    private void swipe(float fromX, float toX) {
        View target = activity.mainRootFrame;
        float y = target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Each step covers a tenth of the distance; for fromX 0 and toX 100 the moves land at
            // 10, 20, up to 100, so the last MOVE is already at toX.
            float x = fromX + (toX - fromX) * i / 10f;
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    @Test
    public void menuButtonAndEdgeSwipeOpenAndCloseTheDrawer() {
        launch();
        activity.btnDrawerMenu.performClick();
        idle();
        assertEquals(1f, drawer.progress, 0.001f);
        assertTrue(drawer.panel.isShown());
        tap(drawer.panel, "Close");
        assertEquals(0f, drawer.progress, 0.001f);

        float width = activity.mainRootFrame.getWidth();
        // Starting 6 dp from the left edge and ending at 80% of the width must fully open the
        // drawer; the reverse drag from 70% to 10 dp must fully close it and hide the panel.
        swipe(drawer.dp(6f), width * 0.8f);
        assertEquals(1f, drawer.progress, 0.001f);
        swipe(width * 0.7f, drawer.dp(10f));
        assertEquals(0f, drawer.progress, 0.001f);
        assertEquals(View.GONE, drawer.panel.getVisibility());
    }

    /**
     * Only the conversation id, title, workspace, running flag, task text and unread count vary;
     * every other argument is fixed, and the time is the current moment in seconds.
     */
    private static DaniConversationItem item(String cid, String title, String workspace, boolean running, String task, int unread) {
        return new DaniConversationItem(cid, title, "", workspace, System.currentTimeMillis() / 1000.0, 1, running, task, 0, unread, false, false);
    }

    /** Opens the drawer on a conversation list, put in the app's state as a list switch puts it (ItemCountUpdater). */
    private void openWithConversations() {
        launch();
        // c3 is pinned both in the stored prefs and in the state update below, so the drawer sees
        // the same pin from either source.
        List<String> pins = Arrays.asList("c3");
        ChatStore.savePinnedConversationIds(activity, pins);
        activity.btnDrawerMenu.performClick();
        idle();
        // The state is replaced in one update with four rows, "new" as the active conversation and
        // the same pin list.
        ChatStateStore.updateState(new ItemCountUpdater(new ArrayList<>(Arrays.asList(
                item("c1", "Fix login bug", "webapp", false, "", 2),
                item("c2", "Plan the trip", "", true, "Searching flights", 0),
                item("c3", "Refactor the API", "backend", false, "", 0),
                item("c4", "Deploy", "backend", false, "", 0))), "new", "", pins, Collections.emptyList()));
        idle();
    }

    /**
     * Returns the first shown entry with exactly that display title, or null; rows hidden by a
     * filter or a hidden section count as absent.
     */
    private SessionEntry row(List<SessionEntry> rows, String title) {
        for (SessionEntry entry : rows) {
            if (entry.root.isShown() && title.equals(entry.displayTitle)) return entry;
        }
        return null;
    }

    /** What the PC holds before the app asks: a request straight to the stand-in. */
    private static void postToPc(String path, String json) throws Exception {
        // Writes the JSON with the token header and requires a 200 reply; the response body is
        // never read.
        HttpURLConnection c = (HttpURLConnection) new URL(PcServer.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Dani-Token", PcServer.token());
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void browsesTheConversationsOfThePcWithPinsAndUnreadMarks() throws Exception {
        PairedPc.start(RuntimeEnvironment.getApplication());
        postToPc("/api/dani/send", "{\"cid\":\"new\",\"text\":\"Book a table\"}");
        postToPc("/api/dani/send", "{\"cid\":\"new\",\"text\":\"Summarize the news\"}");
        // The screen opens only after both conversations exist on the server, so the drawer's
        // first sync can list them.
        Thread.sleep(1200);
        launch();
        activity.btnDrawerMenu.performClick();
        PairedPc.waitUntil("the PC's conversations", 10000, () -> row(drawer.recentRows, "Book a table") != null
                && row(drawer.recentRows, "Summarize the news") != null && !AppState.busy.get());
        assertEquals(View.VISIBLE, row(drawer.recentRows, "Book a table").dotView.getVisibility());
        // A long press pins the conversation on the PC too; the drawer moves it under Pinned.
        row(drawer.recentRows, "Summarize the news").row.performLongClick();
        PairedPc.waitUntil("the pinned row", 20000, () -> row(drawer.pinnedRows, "Summarize the news") != null);
        assertEquals(View.VISIBLE, drawer.recentLabel.getVisibility());
        // Asks the server itself, so the pin must have reached the PC; a length of 1 means only
        // the long-pressed conversation is pinned there.
        PairedPc.waitUntil("the pin on the PC", 10000, () -> DaniApiClient.requestWithFallback(DaniApiClient.INSTANCE, activity, "GET",
                "/api/dani/conversations", null).optJSONArray("pinned_cids").length() == 1);
    }

    @Test
    public void groupsByWorkspaceAndMarksRunningAndUnreadSessions() {
        openWithConversations();
        // c3 was pinned, so it appears under Pinned rather than Recent.
        assertNotNull(row(drawer.pinnedRows, "Refactor the API"));
        assertNotNull(find(drawer.panel, "webapp"));
        // c2 has an empty workspace, and this heading is expected for such rows.
        assertNotNull(find(drawer.panel, "Outside Project"));
        SessionEntry unread = row(drawer.recentRows, "Fix login bug");
        assertEquals(View.VISIBLE, unread.dotView.getVisibility());
        SessionEntry running = row(drawer.recentRows, "Plan the trip");
        assertEquals("Searching flights", running.statusView.getText().toString());
        // Deploy has zero unread, so its dot is hidden, unlike Fix login bug with two.
        assertEquals(View.GONE, row(drawer.recentRows, "Deploy").dotView.getVisibility());
    }

    @Test
    public void workspaceChipFiltersTheList() {
        openWithConversations();
        // With the webapp chip only Fix login bug remains; the pinned section disappears because
        // its only row, c3, belongs to backend.
        tap(drawer.filterChips, "webapp");
        assertNotNull(row(drawer.recentRows, "Fix login bug"));
        assertNull(row(drawer.recentRows, "Deploy"));
        assertEquals(View.GONE, drawer.pinnedSection.getVisibility());
        tap(drawer.filterChips, "All");
        assertNotNull(row(drawer.recentRows, "Deploy"));
    }

    @Test
    public void pinIconShowsPinnedSessionsOnly() {
        openWithConversations();
        // The pin button flips the stored hide_unpinned_sessions flag; while on, the recent list
        // is gone, and a second click brings the recent rows back.
        drawer.pinButton.performClick();
        idle();
        assertTrue(ChatStore.getPrefs(activity).getBoolean("hide_unpinned_sessions", false));
        assertNotNull(row(drawer.pinnedRows, "Refactor the API"));
        assertEquals(View.GONE, drawer.recentList.getVisibility());
        drawer.pinButton.performClick();
        idle();
        assertNotNull(row(drawer.recentRows, "Fix login bug"));
    }

    @Test
    public void pcChipsSwitchBetweenSavedPcs() {
        Context app = RuntimeEnvironment.getApplication();
        // Saves a second PC whose URL points at port 9, so switching to it only changes stored
        // values; the asserts read the paired id, token and base URL order straight from
        // ChatStore.
        ChatStore.savePairedPc(app, "Office PC", "http://127.0.0.1:9", "", "", "office-token", "pc-office", null);
        PairedPc.start(app);
        launch();
        activity.btnDrawerMenu.performClick();
        idle();
        tap(drawer.sessionChips, "Office PC");
        assertEquals("pc-office", ChatStore.getPairedPcId(activity));
        assertEquals("office-token", ChatStore.getAuthToken(activity));
        assertEquals(Arrays.asList("http://127.0.0.1:9"), DaniApiClient.buildBaseUrlOrder(activity));
        tap(drawer.sessionChips, "Test PC");
        assertEquals("pc-test", ChatStore.getPairedPcId(activity));
        assertEquals(PcServer.token(), ChatStore.getAuthToken(activity));
        // The chip of the PC in use opens the account sheet instead.
        tap(drawer.sessionChips, "Test PC");
        assertNotNull(find(sheet(), "Account, Plan & PC"));
    }

    @Test
    public void settingsRowOpensTheSettingsPageAndBackReturns() {
        PairedPc.start(RuntimeEnvironment.getApplication());
        launch();
        activity.btnDrawerMenu.performClick();
        idle();
        tap(drawer.mainPage, "Settings");
        // settingsOpen and the shown page move together: Settings opens the page, Back returns to
        // the main page.
        assertTrue(drawer.settingsOpen);
        assertTrue(drawer.settingsPage.isShown());
        assertNotNull(find(drawer.settingsPage, "Account, Plan & PC"));
        tap(drawer.settingsPage, "Back");
        assertFalse(drawer.settingsOpen);
        assertTrue(drawer.mainPage.isShown());
    }

    @Test
    public void mainScreenIconButtonsShowAWord() {
        launch();
        assertNotNull(find(activity.btnDrawerMenu, "Menu"));
        assertNotNull(find((View) activity.btnDrawerMenu.getParent(), "New"));
    }

    private void openDrawerSettings() {
        PairedPc.start(RuntimeEnvironment.getApplication());
        launch();
        activity.btnDrawerMenu.performClick();
        idle();
        tap(drawer.mainPage, "Settings");
    }

    @Test
    public void chatModeCardsSwitchBetweenDaniAndTheAgent() {
        openDrawerSettings();
        assertEquals("Chat via Dani voice assistant", drawer.chatModeSubtitle.getText().toString());
        tap(drawer.settingsPage, "Direct with Agent");
        // Each card both stores the mode and updates the subtitle and the composer hint at once.
        assertTrue(ChatStore.isIdeTargetMode(activity));
        assertEquals("Send voice & messages directly to Agent", drawer.chatModeSubtitle.getText().toString());
        assertEquals("Message the Agent", activity.etComposerInput.getHint().toString());
        tap(drawer.settingsPage, "Talk to Dani");
        assertFalse(ChatStore.isIdeTargetMode(activity));
        assertEquals("Chat via Dani voice assistant", drawer.chatModeSubtitle.getText().toString());
        assertEquals("Ask Dani", activity.etComposerInput.getHint().toString());
    }

    @Test
    public void themeButtonsStoreTheModeAndRebuildTheScreen() {
        openDrawerSettings();
        // Kept so the old instance can be checked after the tap destroys it for the rebuild.
        MainActivity before = activity;
        tap(drawer.settingsPage, "Dark");
        assertEquals("dark", ChatStore.getAppThemeMode(before));
        assertTrue(before.isDestroyed());
    }

    @Test
    public void voiceSwitchesStoreEachPreference() {
        openDrawerSettings();
        // The first conversation sync carries the PC's auto_route_pinned; it lands before the taps.
        PairedPc.waitUntil("the first sync", 10000, () -> AppState.lastFetchMs > 0 && !AppState.busy.get());
        // Values are read before the taps, so each assert checks a flip whatever the starting
        // state was.
        boolean route = ChatStore.isAutoRoutePinned(activity), speak = ChatStore.isPlayOnPhone(activity),
                narrate = ChatStore.isNarrateIdeTasks(activity), pc = ChatStore.isPlayOnPc(activity);
        tap(drawer.settingsPage, "Auto-route pinned sessions");
        tap(drawer.settingsPage, "Auto-speak responses");
        tap(drawer.settingsPage, "Narrate task progress");
        tap(drawer.settingsPage, "Sync PC speaker");
        assertEquals(!route, ChatStore.isAutoRoutePinned(activity));
        assertEquals(!speak, ChatStore.isPlayOnPhone(activity));
        assertEquals(!narrate, ChatStore.isNarrateIdeTasks(activity));
        assertEquals(!pc, ChatStore.isPlayOnPc(activity));
        // The screen-off service and the wake word start on.
        tap(drawer.settingsPage, "Speak when screen is off");
        assertFalse(ChatStore.isVoiceNotifyServiceEnabled(activity));
        tap(drawer.settingsPage, "Listen for \"Hey Dani\" 24/7");
        assertFalse(ChatStore.isPassiveHotwordEnabled(activity));
        // Turning the wake word on turns the screen-off service on again and asks for the microphone.
        tap(drawer.settingsPage, "Listen for \"Hey Dani\" 24/7");
        assertTrue(ChatStore.isPassiveHotwordEnabled(activity));
        assertTrue(ChatStore.isVoiceNotifyServiceEnabled(activity));
        // 2099 is the request code the app passes with its permission request.
        assertEquals(2099, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void powerButtonAndAutostartRowsOpenTheirSystemPages() {
        openDrawerSettings();
        tap(drawer.settingsPage, "Power button assistant");
        // getNextStartedActivity removes the recorded intent, so the second assert sees only the
        // start made by the autostart row.
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.btnDrawerMenu.performClick();
        idle();
        tap(drawer.mainPage, "Settings");
        tap(drawer.settingsPage, "Background autostart");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void checkForUpdatesOffersTheNewerVersionOfThePc() {
        openDrawerSettings();
        // The newer version is set before the tap, so the check finds it; the dialog arrives
        // asynchronously and is polled for up to 15 s.
        PcServer.setOfferedVersion("1.0.18");
        tap(drawer.settingsPage, "Check for updates");
        PairedPc.waitUntil("the update offer", 15000, () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version v1.0.18 is ready to install.", shadowOf(offer).getMessage().toString());
        // Accepting the offer starts the browser download, which shows the toast and changes the
        // settings row into an install prompt.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Downloading update in browser \u2013 tap Open when finished to install", ShadowToast.getTextOfLatestToast());
        // The settings page, still open, now offers the install.
        assertNotNull(find(drawer.settingsPage, "New update v1.0.18 \u00b7 Tap to install"));
    }
}
