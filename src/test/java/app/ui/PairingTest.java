/*
 * Drives the main screen under Robolectric through each way of pairing the phone with the PC
 * server that is started before every test: a camera frame carrying the QR code, a gallery picture
 * of it, and a typed address and token, plus forgetting the pairing from the menu. The qr helper
 * finds an error correction level that zxing can read back. cameraFrame and picture then draw that
 * matrix into an NV21 preview frame or a PNG file, which is handed back through the activity's
 * content request. Each test launches the activity itself, after setting any preference it needs,
 * taps through sheets with Screen, and then checks ChatStore and the latest toast.
 */
package app.ui;

import static app.ui.Screen.find;
import static app.ui.Screen.idle;
import static app.ui.Screen.sheet;
import static app.ui.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.view.TextureView;
import android.widget.EditText;

import com.cysarel.standalone.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import pcserver.PcServer;
import testing.PairedPc;

/** Pairing with the PC (QR by camera or picture, terms first, or the typed address) and forgetting it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PairingTest {
    /**
     * Built by launch in each test; picture and pickPicture read its cache directory and started
     * activities, so launch must run before them.
     */
    private MainActivity activity;

    /**
     * Runs before every test, so each test, including the one that only reads the manifest, starts
     * with PcServer started.
     */
    @Before
    public void startPc() {
        PcServer.start(0);
    }

    /**
     * The poll loop is ended before PairedPc is stopped; both run even when a test fails.
     */
    @After
    public void stopPc() throws InterruptedException {
        PairedPc.endPollLoop();
        PairedPc.stop();
    }

    private void launch() {
        // setup drives the activity through create, start and resume; idle then runs posted
        // main-looper work for 400 ms, so the first screen is built before anything is tapped.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /**
     * The QR code of text, one entry a module, with its quiet zone: at the first error correction
     * level whose drawing a QR reader reads back (a few data patterns defeat zxing's detector).
     */
    private static BitMatrix qr(String text) throws Exception {
        // Levels are tried in the enum's order, and the first matrix whose drawing decodes is
        // returned.
        for (ErrorCorrectionLevel level : ErrorCorrectionLevel.values()) {
            // Width and height 0 give the writer's minimum size, so each matrix entry is one
            // module, quiet zone included.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.ERROR_CORRECTION, level));
            // Each module becomes an 8 by 8 pixel block; a 29-entry matrix, for instance, gives a
            // 232-pixel square.
            int scale = 8, w = m.getWidth() * scale;
            int[] pixels = new int[w * w];
            // Pixel i sits at column i % w and row i / w; dividing both by scale maps it back to
            // its module, drawn opaque black when set and opaque white otherwise.
            for (int i = 0; i < pixels.length; i++) pixels[i] = m.get(i % w / scale, i / w / scale) ? 0xFF000000 : 0xFFFFFFFF;
            try {
                // The decoded result is thrown away: only whether the reader finds and decodes the
                // code matters.
                new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, w, pixels))));
                return m;
            } catch (NotFoundException | ChecksumException | FormatException unreadable) {
                // the next level draws other patterns
            }
        }
        // Reached only when no level's drawing decodes, so the test stops and names the text that
        // could not be drawn.
        throw new AssertionError("no readable QR code for " + text);
    }

    /** A camera preview frame (NV21) of width x height showing the QR code of text. */
    private static byte[] cameraFrame(String text, int width, int height) throws Exception {
        // NV21 holds a full-size luminance plane followed by a quarter-size interleaved chroma
        // plane, hence 3/2 bytes a pixel; 640 by 480 gives 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Every byte starts at 255, so the luminance around the code reads as white.
        Arrays.fill(frame, (byte) 255);
        BitMatrix m = qr(text);
        // The largest whole scale that fits the shorter side: a 29-module code in a 640 by 480
        // frame gets 480 / 29 = 16 pixels a module, 464 pixels in all.
        int scale = Math.min(width, height) / m.getWidth();
        // Centres the code; with those numbers left is (640 - 464) / 2 = 88 and top is (480 - 464)
        // / 2 = 8.
        int left = (width - m.getWidth() * scale) / 2, top = (height - m.getHeight() * scale) / 2;
        for (int y = 0; y < m.getHeight() * scale; y++) {
            for (int x = 0; x < m.getWidth() * scale; x++) {
                // Only the luminance plane is written, row by row with stride width; dark modules
                // become 0.
                if (m.get(x / scale, y / scale)) frame[(top + y) * width + left + x] = 0;
            }
        }
        return frame;
    }

    /** A picture of the QR code of text, as the gallery would hand it over. */
    private Uri picture(String text) throws Exception {
        BitMatrix m = qr(text);
        int scale = 8;
        // TYPE_INT_RGB has no alpha channel, so the colours below are plain 24-bit black and
        // white.
        BufferedImage image = new BufferedImage(m.getWidth() * scale, m.getHeight() * scale, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, m.get(x / scale, y / scale) ? 0x000000 : 0xFFFFFF);
        }
        // Created in the activity's cache directory, so this needs launch to have run first.
        File file = File.createTempFile("pairing", ".png", activity.getCacheDir());
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }

    /** The picture comes back to the request the screen made for it. */
    private void pickPicture(Uri uri) {
        // The next activity the screen started must be the content request; the picked Uri goes
        // back as its result, so the screen's own result handling decodes the picture.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    private void waitUntilPaired() {
        // Pairing finishes off the main thread, so the test waits for the success toast before
        // checking that the stored name and token match the server's.
        PairedPc.waitUntil("the pairing", 15000, () -> "Paired successfully with Dani PC".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ChatStore.isPaired(activity));
        assertEquals("Dani PC", ChatStore.getPairedPcName(activity));
        assertEquals(PcServer.token(), ChatStore.getAuthToken(activity));
    }

    @Test
    public void pairsByCameraQrAfterTheTermsAreAccepted() throws Exception {
        launch();
        // The camera permission is granted after the sheet opens but before Scan QR code is
        // tapped.
        tap(activity.getWindow().getDecorView(), "Pair PC (QR)");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(sheet(), "Scan QR code");
        // The scanner's preview surface; its listener is the CameraPreviewListener that holds the
        // camera.
        TextureView preview = Screen.first(sheet(), TextureView.class);
        CameraPreviewListener camera = (CameraPreviewListener) preview.getSurfaceTextureListener();
        // Robolectric never makes the surface available by itself, so the callback is called by
        // hand with a 720 by 960 surface; afterwards cameraHolder holds the opened Camera.
        camera.onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 960);
        // The frame is built at the camera's configured preview size, so its byte count matches
        // what the preview callback expects.
        Camera.Size size = ((Camera) camera.cameraHolder.value).getParameters().getPreviewSize();
        // Delivers one frame holding the server's pairing JSON to the preview callback, as a
        // camera would.
        shadowOf((Camera) camera.cameraHolder.value).invokePreviewCallback(cameraFrame(PcServer.pairingJson(), size.width, size.height));
        idle();

        // The terms come first: Agree does nothing until the box is ticked.
        tap(sheet(), "Agree & pair");
        // Tapping Agree with the box still unticked must leave the phone unpaired.
        assertFalse(ChatStore.isPaired(activity));
        tap(sheet(), "I have read and agree to the terms above");
        tap(sheet(), "Agree & pair");
        // Acceptance is stored under this preference key before pairing goes ahead.
        assertTrue(ChatStore.getPrefs(activity).getBoolean("legal_terms_accepted_v1", false));
        waitUntilPaired();
        // The phone is registered with the PC.
        assertTrue(DaniApiClient.requestWithFallback(DaniApiClient.INSTANCE, activity, "GET", "/api/devices", null).toString()
                .contains(ChatStore.INSTANCE.getPersistentDeviceId(activity)));
        // The pair prompt leaves the main screen once pairing succeeds; the screen updates
        // asynchronously, so the check is waited on.
        PairedPc.waitUntil("the pair prompt gone", 5000, () -> find(activity.getWindow().getDecorView(), "Pair PC (QR)") == null);
    }

    @Test
    public void theCameraTheScannerAsksForIsDeclared() throws Exception {
        // Reads the requested permissions from the manifest Robolectric loads; the camera test
        // grants CAMERA at run time, and this checks that the app requests it.
        String[] requested = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(requested).contains(Manifest.permission.CAMERA));
    }

    @Test
    public void pairsByAPictureOfTheQrAndRefusesASecondPcOnTheFreePlan() throws Exception {
        // With the terms flag set before launch, picking the picture leads straight to pairing.
        ChatStore.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("legal_terms_accepted_v1", true).apply();
        launch();
        tap(activity.getWindow().getDecorView(), "Pair PC (QR)");
        tap(sheet(), "QR code from image");
        pickPicture(picture(PcServer.pairingJson()));
        // Terms accepted before: no terms sheet this time.
        waitUntilPaired();

        // A long press on the drawer button opens the menu sheet, which offers pairing from a
        // picture again.
        activity.btnDrawerMenu.performLongClick();
        idle();
        tap(sheet(), "Pairing QR from image");
        // A second PC with a pc_id other than the paired one; on the Free plan it must be refused.
        pickPicture(picture("{\"name\":\"Office PC\",\"lan\":\"http://127.0.0.1:9\",\"token\":\"t\",\"pc_id\":\"pc-office\"}"));
        // The refusal opens an upgrade sheet, and its toast gives the Free plan's one-PC limit.
        PairedPc.waitUntil("the refusal", 10000, () -> find(sheet(), "Upgrade your plan") != null);
        assertEquals("The Free plan allows up to 1 PC(s). Upgrade to link another PC.", ShadowToast.getTextOfLatestToast());
        // The first pairing is kept after the refusal.
        assertEquals("Dani PC", ChatStore.getPairedPcName(activity));
    }

    @Test
    public void pairsByTypingTheAddressAndToken() {
        launch();
        tap(activity.getWindow().getDecorView(), "Pair PC (QR)");
        tap(sheet(), "Manual Config");
        EditText lan = Screen.field(sheet(), "LAN address (e.g. 192.168.1.10)");
        // The whole base URL goes into the LAN field.
        lan.setText(PcServer.baseUrl());
        EditText token = Screen.field(sheet(), "Pairing token");
        // A wrong token still saves the settings, but the ping fails and a toast says so.
        token.setText("not-the-token");
        tap(sheet(), "Save & test connection");
        PairedPc.waitUntil("the failed test", 10000, () -> "Saved, but server ping failed \u2013 check IP/Token.".equals(ShadowToast.getTextOfLatestToast()));
        // Only the token is corrected; the address typed above is saved again with it.
        token.setText(PcServer.token());
        tap(sheet(), "Save & test connection");
        PairedPc.waitUntil("the connection", 10000, () -> "Connected to Hey Dani Server!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ChatStore.isPaired(activity));
        assertEquals(PcServer.token(), ChatStore.getAuthToken(activity));
        PairedPc.waitUntil("the pair prompt gone", 5000, () -> find(activity.getWindow().getDecorView(), "Pair PC (QR)") == null);
    }

    @Test
    public void forgetPairingFromTheMenu() {
        // Starts from a phone PairedPc has set up before launch, unlike the other tests here.
        PairedPc.start(RuntimeEnvironment.getApplication());
        launch();
        // A chat is open: its messages hide the empty state.
        VoiceEngineTest.type(activity, "hello there");
        // At least two messages and a hidden empty state show that a chat is open before the
        // pairing is forgotten.
        PairedPc.waitUntil("the chat", 10000, () -> ChatStateStore.currentState.messages.size() >= 2 && !activity.emptyStateBox.isShown());
        activity.btnDrawerMenu.performLongClick();
        idle();
        tap(sheet(), "Forget pairing");
        // Forgetting takes effect at once: the toast, the paired flag and the empty token are
        // checked without waiting.
        assertEquals("Pairing cleared", ShadowToast.getTextOfLatestToast());
        assertFalse(ChatStore.isPaired(activity));
        assertEquals("", ChatStore.getAuthToken(activity));
        // The pair prompt comes back on the main screen.
        PairedPc.waitUntil("the pair prompt", 5000, () -> find(activity.getWindow().getDecorView(), "Pair PC (QR)") != null);
    }
}
