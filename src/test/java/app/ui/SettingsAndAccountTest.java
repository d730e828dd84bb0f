/*
 * Exercises the sheets opened from the drawer's settings page and from the long-press menu on the
 * main screen, with the activity built after PairedPc.start has run. Tests act through Screen's
 * find, tap and sheet helpers on the latest dialog. They check results in three places: ChatStore
 * preferences, toasts and started intents, and the server's own state, read by the pc helper over
 * HTTP with the pairing token. Server calls finish asynchronously, so every check of their effect
 * goes through PairedPc.waitUntil. After each test the poll loop is ended and the server plan is
 * reset to free; PairedPc is stopped once, after the whole class.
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

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.cysarel.standalone.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pcserver.PcServer;
import testing.PairedPc;

/**
 * The sheets reached from the drawer's settings page and the main menu: settings, AI brain
 * source, account, plans and licence, Device Lock, support and feedback, the legal pages and the
 * plan-limit notice, against the PC server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndAccountTest {
    /**
     * Rebuilt before each test, after PairedPc.start.
     */
    private MainActivity activity;

    @Before
    public void openMainScreen() {
        PairedPc.start(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void endPollLoop() throws InterruptedException {
        PairedPc.endPollLoop();
        // The account test moves the server to Pro and then Premium; resetting to free keeps the
        // next test from starting on a paid plan.
        PcServer.setPlan("free");
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after every test in the class has finished, not after each test.
        PairedPc.stop();
    }

    /** Drawer, its settings page, then the row named row. */
    private void fromDrawerSettings(String row) {
        // A short click opens the drawer; Settings on its main page moves to the settings page,
        // where the row is tapped.
        activity.btnDrawerMenu.performClick();
        idle();
        tap(activity.sessionDrawer.mainPage, "Settings");
        tap(activity.sessionDrawer.settingsPage, row);
    }

    private static EditText input(View root, String hint) {
        // A missing field fails here with its hint in the message, instead of as a null pointer
        // further on.
        EditText found = Screen.field(root, hint);
        assertNotNull("no field \"" + hint + "\"", found);
        return found;
    }

    private static JSONObject pc(String method, String path, String body) throws Exception {
        // Talks to the server directly, past the app, so tests can set up server state or verify
        // what the app sent.
        HttpURLConnection c = (HttpURLConnection) new URL(PcServer.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // Every call carries the pairing token in this header.
        c.setRequestProperty("X-Dani-Token", PcServer.token());
        // Output is turned on only for a non-null body; GET calls pass null.
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // Statuses of 400 and above are read from the error stream, since getInputStream throws
        // for them, so an error reply is still parsed as JSON.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    private static Intent nextStarted() {
        // Read through the application's shadow; null when nothing has been started, which the
        // checkout test relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void brainSourceIsReloadedFromThePcAndSavedToIt() throws Exception {
        // Chosen on the PC: the sheet shows the PC's choice once it has asked.
        pc("POST", "/api/dani/settings", "{\"action\":\"set_settings\",\"dani_brain_source\":\"api\",\"dani_api_provider\":\"anthropic\",\"dani_api_model\":\"claude-x\"}");
        fromDrawerSettings("AI Brain Source");
        // The first EditText in the sheet is the model field; it changes to the server's value
        // once the sheet's request has returned.
        PairedPc.waitUntil("the PC's model", 10000, () -> "claude-x".equals(Screen.first(sheet(), EditText.class).getText().toString()));
        assertNotNull(find(sheet(), "Using custom API \u00b7 Anthropic (Claude)"));

        // Selects the provider before its model and key fields are filled and saved.
        tap(sheet(), "OpenAI");
        input(sheet(), "Model (default gpt-4o-mini)").setText("gpt-4o-mini");
        input(sheet(), "Paste your API Key").setText("sk-test-123");
        tap(sheet(), "Save AI Config");
        // Saving happens off the main thread, so the provider is polled through the server's
        // status; an exception while asking counts as not saved yet.
        PairedPc.waitUntil("the saved config", 10000, () -> {
            try {
                return "openai".equals(pc("GET", "/api/dani/status", null).optString("dani_api_provider"));
            } catch (Exception e) {
                return false;
            }
        });
        PairedPc.waitUntil("the saved notice", 10000, () -> "Saved & synced AI brain config to server".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject saved = pc("GET", "/api/dani/status", null);
        assertEquals("gpt-4o-mini", saved.optString("dani_api_model"));
        // The key is checked only through the status flag saying a key is set.
        assertTrue(saved.optBoolean("dani_api_key_set"));
        // Back to the agent on the PC.
        tap(sheet(), "Agent on PC");
        // Tapping the agent option with no save button is enough for the server's brain source to
        // change.
        PairedPc.waitUntil("the agent source", 10000, () -> {
            try {
                return "agent".equals(pc("GET", "/api/dani/status", null).optString("dani_brain_source"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void languageIsChangedFromTheSettingsSheetOfTheMenu() throws Exception {
        // A long press on the drawer button opens the main menu sheet, a different path to
        // Settings than the drawer.
        activity.btnDrawerMenu.performLongClick();
        idle();
        tap(sheet(), "Settings");
        tap(sheet(), "Language");
        // The language picker is an AlertDialog; its first item must store vi.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(picker).clickOnItem(0);
        idle();
        assertEquals("vi", ChatStore.getAppLanguage(activity));
        // Both the stored preference and the shared in-memory state change.
        assertEquals("vi", ChatStateStore.currentState.appLang);
        // The sheet opens again in the new language.
        assertNotNull(find(sheet(), "C\u00e0i \u0111\u1eb7t"));
        // The new language reaches the PC as well.
        PairedPc.waitUntil("the language on the PC", 10000, () -> {
            try {
                return "vi".equals(pc("GET", "/api/dani/status", null).optString("lang"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void createsAnAccountSyncsSignsOutAndSignsIn() {
        // The account has the Pro plan on the PC; signing out goes back to Free.
        PcServer.setPlan("pro");
        // Account calls go to the server, so the signed-in view is waited for below.
        fromDrawerSettings("Account, Plan & PC");
        input(sheet(), "Email").setText("ana@example.org");
        input(sheet(), "Password").setText("secret-pass");
        input(sheet(), "Display name (for a new account)").setText("Ana");
        tap(sheet(), "Create account");
        PairedPc.waitUntil("signed in", 10000, () -> find(sheet(), "Sign out") != null);
        assertNotNull(find(sheet(), "Ana"));
        assertEquals("ana@example.org", ChatStore.getAccountEmail(activity));

        // The plan set on the server before sign-up becomes the phone's tier.
        assertEquals("pro", ChatStore.getSubscriptionTier(activity));
        PcServer.setPlan("premium");
        tap(sheet(), "Sync");
        // The wait also needs the Syncing label gone, so a sync still running is not taken as
        // finished.
        PairedPc.waitUntil("the sync", 10000, () -> find(sheet(), "Plan: Premium") != null && find(sheet(), "Syncing...") == null);

        tap(sheet(), "Sign out");
        PairedPc.waitUntil("signed out", 10000, () -> find(sheet(), "Sign in") != null);
        // Signing out clears the session token and drops the tier back to free.
        assertEquals("", ChatStore.getAccountSessionToken(activity));
        assertEquals("free", ChatStore.getSubscriptionTier(activity));

        input(sheet(), "Email").setText("ana@example.org");
        input(sheet(), "Password").setText("wrong-pass");
        // Creating an account again with a taken email is refused, whatever the password.
        tap(sheet(), "Create account");
        PairedPc.waitUntil("the taken email", 10000, () -> find(sheet(), "An account with this email already exists.") != null);
        // Sign-in with the wrong password is refused first; then the right one succeeds.
        tap(sheet(), "Sign in");
        PairedPc.waitUntil("the refusal", 10000, () -> find(sheet(), "Wrong email or password.") != null);
        input(sheet(), "Password").setText("secret-pass");
        tap(sheet(), "Sign in");
        PairedPc.waitUntil("signed in again", 10000, () -> find(sheet(), "Sign out") != null);
        assertNotNull(find(sheet(), "Ana"));
    }

    @Test
    public void plansOpenCheckoutOnlyForAnotherPlan() {
        fromDrawerSettings("Account, Plan & PC");
        tap(sheet(), "Plans");
        View checkout = find(sheet(), "Choose a plan to upgrade");
        // With no other plan picked, the checkout button is disabled.
        assertFalse(checkout.isEnabled());
        // performClick calls the listener even on a disabled view, so the null intent below shows
        // that the handler itself starts nothing.
        checkout.performClick();
        assertNull(nextStarted());
        tap(sheet(), "Pro");
        tap(sheet(), "Checkout Pro");
        // The checkout link carries the chosen plan; opening it leaves the stored tier at free.
        assertEquals("https://billing.example/?plan=pro#plans", nextStarted().getDataString());
        assertEquals("free", ChatStore.getSubscriptionTier(activity));
    }

    @Test
    public void licenceKeysAreRefusedShortOnesWithoutAsking() {
        fromDrawerSettings("Account, Plan & PC");
        tap(sheet(), "Plans");
        input(sheet(), "Enter License Key").setText("ab12");
        // A four-character key is refused on the phone, with no server call and so no wait.
        tap(sheet(), "Activate");
        assertNotNull(find(sheet(), "Please enter a valid License Key."));
        input(sheet(), "Enter License Key").setText("PREMIUM-2024-XYZ");
        tap(sheet(), "Activate");
        // A longer key reaches the server, which rejects it while the plan stays Free.
        PairedPc.waitUntil("the server's answer", 10000, () -> find(sheet(), "Invalid license key or signature.") != null);
        assertEquals("free", ChatStore.getSubscriptionTier(activity));
        assertNotNull(find(sheet(), "Current plan: Free"));
        // With PcServer stopped, the same key can no longer be checked, and the sheet shows the
        // network notice.
        PcServer.stop();
        tap(sheet(), "Activate");
        PairedPc.waitUntil("the network notice", 10000, () -> find(sheet(), "Unable to reach verification server. Please check your connection.") != null);
    }

    @Test
    public void deviceLockIsRefusedOnFreeAndDevicesAreListedAndRevoked() throws Exception {
        // Another phone is registered with the PC too.
        pc("POST", "/api/devices/register", "{\"device_id\":\"phone-2\",\"device_name\":\"Old Phone\"}");
        fromDrawerSettings("Account, Plan & PC");
        tap(sheet(), "Device Lock & Security");
        // The first Switch in the sheet is the lock toggle.
        Switch lock = Screen.first(sheet(), Switch.class);
        // On Free the toggle is refused: a toast appears, the switch stays unchecked and nothing
        // is stored.
        lock.performClick();
        idle();
        assertEquals("Device Lock requires a Premium plan.", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isChecked());
        assertFalse(ChatStore.isDeviceLocked(activity));

        PairedPc.waitUntil("the device list", 10000, () -> find(sheet(), "Old Phone (phone-2)") != null);
        // Revoke is looked for under that row's parent, so the button beside this device is tapped
        // and not another device's.
        tap((View) find(sheet(), "Old Phone (phone-2)").getParent(), "Revoke");
        // Waits both for the row to vanish and for the list to finish reloading.
        PairedPc.waitUntil("the revoke", 10000, () -> find(sheet(), "Old Phone (phone-2)") == null && find(sheet(), "Loading devices...") == null);
        // The server no longer lists the revoked device.
        assertFalse(pc("GET", "/api/devices", null).getJSONArray("devices").toString().contains("phone-2"));
    }

    @Test
    public void supportDonatesByVietQrAndPaypalAndContacts() {
        fromDrawerSettings("About Author & Support");
        // The copy button puts the account number on the clipboard.
        tap(sheet(), "Copy account number");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0123456789", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap(sheet(), "PayPal");
        // Switching to the other payment tab hides the bank transfer's copy button.
        assertNull(find(sheet(), "Copy account number"));
        tap(sheet(), "$10");
        // An amount must be picked before its donate button exists; tapping it opens the donation
        // page.
        tap(sheet(), "Donate $10 via PayPal");
        assertEquals("https://app.example/#donate", nextStarted().getDataString());
        // The contact row both starts a mailto intent and copies the address, replacing the
        // account number on the clipboard.
        tap(sheet(), "Partnerships & direct inquiries: contact@mail.example");
        assertEquals("mailto:contact@mail.example", nextStarted().getDataString());
        assertEquals("contact@mail.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void feedbackIsSentToThePc() {
        fromDrawerSettings("About Author & Support");
        tap(sheet(), "Send Feedback");
        // Send is tapped with the field still empty first; the feedback field is still found in
        // the sheet afterwards.
        tap(sheet(), "Send");
        input(sheet(), "Enter your feedback, bug report, or feature request...").setText("The drawer is great");
        tap(sheet(), "Send");
        PairedPc.waitUntil("the thanks", 10000, () -> "Thanks for your feedback!".equals(ShadowToast.getTextOfLatestToast()));
        // The sheet closes once the thanks toast is shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void termsPrivacyAndLicencesOpenFromTheAccountSheet() {
        fromDrawerSettings("Account, Plan & PC");
        tap(sheet(), "Terms of Service");
        assertNotNull(find(sheet(), "Using Hey Dani"));
        // Each legal page is dismissed before the account sheet is opened again from the drawer.
        ShadowDialog.getLatestDialog().dismiss();
        fromDrawerSettings("Account, Plan & PC");
        tap(sheet(), "Privacy Policy");
        assertNotNull(find(sheet(), "On your device"));
        ShadowDialog.getLatestDialog().dismiss();
        fromDrawerSettings("Account, Plan & PC");
        tap(sheet(), "Third-party licenses");
        assertNotNull(find(sheet(), "ZXing"));
    }

    @Test
    public void aFileOverThePlanLimitIsRefusedWithTheLimitNotice() throws Exception {
        // The capsule's "+" opens the attachment sheet; File asks the system picker.
        CapsuleView capsule = activity.capsuleView;
        // Drawn once into an off-screen bitmap of its own size before the touch, so the plusCx and
        // buttonCy read below come from a drawn capsule.
        capsule.draw(new Canvas(Bitmap.createBitmap(capsule.getWidth(), capsule.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        // A down and an up 80 ms apart at the plus button's centre make a tap for the capsule's
        // own touch handling.
        capsule.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, capsule.plusCx, capsule.buttonCy, 0));
        capsule.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, capsule.plusCx, capsule.buttonCy, 0));
        idle();
        tap(sheet(), "File");
        // Choosing File started a picker request; the large file goes back as its result.
        Intent request = shadowOf(activity).getNextStartedActivity();
        File big = new File(activity.getCacheDir(), "big.bin");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 6 × 1048576 bytes, read by the app as 6.0 MB against the 5.0 MB Free limit quoted in
            // the notice.
            f.setLength(6L * 1048576L);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        // The limit notice is a sheet, and its Upgrade button opens the plans sheet with checkout.
        PairedPc.waitUntil("the limit notice", 10000, () -> find(sheet(), "Plan limit reached") != null);
        assertNotNull(find(sheet(), "This file is 6.0 MB; the Free plan allows up to 5.0 MB per file."));
        tap(sheet(), "Upgrade");
        assertNotNull(find(sheet(), "Upgrade your plan"));
        assertNotNull(find(sheet(), "Checkout Pro"));
    }
}
