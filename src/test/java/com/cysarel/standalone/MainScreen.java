package com.cysarel.standalone;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.shadows.ShadowDialog;

import app.ui.CapsuleView;
import app.ui.Screen;

/** Finds the views the main screen and its sheets built, by the words they show, and touches them as a finger would. */
final class MainScreen {
    static final int PLUS = 1, PROMPT = 2, MIC = 3;

    private MainScreen() {}

    /** The first shown view under root whose text contains text; null when none. */
    static TextView find(View root, String text) {
        return find(root, text, false);
    }

    private static TextView find(View root, String text, boolean exact) {
        if (root == null || !root.isShown()) return null;
        if (root instanceof TextView) {
            String shown = String.valueOf(((TextView) root).getText());
            if (exact ? shown.equals(text) : shown.contains(text)) return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every shown text under root, one a line (for failure messages). */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v == null || !v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append("\n  ").append(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Taps the view showing text, the whole text if there is one (or its nearest ancestor that listens for taps), then lets the UI settle. */
    static void tap(View root, String text) {
        View view = find(root, text, true);
        if (view == null) view = find(root, text);
        assertNotNull("no \"" + text + "\" on the screen", view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        Screen.idle();
    }

    /** Long-presses the view showing text (or its nearest ancestor that listens for long presses). */
    static void longPress(View root, String text) {
        View view = find(root, text);
        assertNotNull("no \"" + text + "\" on the screen", view);
        while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performLongClick();
        Screen.idle();
    }

    /** Taps one of the capsule's parts (PLUS, PROMPT, MIC) with a finger's down and up. */
    static void tapCapsule(CapsuleView capsule, int part) {
        // The capsule places its parts while it draws.
        capsule.draw(new Canvas(Bitmap.createBitmap(Math.max(1, capsule.getWidth()), Math.max(1, capsule.getHeight()), Bitmap.Config.ARGB_8888)));
        float x = part == PLUS ? capsule.plusCx : part == MIC ? capsule.micCx : (capsule.plusCx + capsule.micCx) / 2f;
        touch(capsule, x, capsule.buttonCy, x, capsule.buttonCy);
    }

    /** A finger's down at (x0, y0), moves in steps to (x1, y1), and up there; coordinates within view. */
    static void touch(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 8; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 16L * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8f, y0 + (y1 - y0) * i / 8f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x1, y1, 0));
        Screen.idle();
    }

    static boolean sheetShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
    }

    /** A picker's answer: a content:// URI whose bytes come from a file written here. */
    static Uri picked(Context ctx, String name, byte[] bytes) {
        File dir = new File(ctx.getFilesDir(), "picker");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Uri uri = Uri.parse("content://com.example.picker/media/" + name);
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /** A JPEG picture of w x h: left half red, right half blue. */
    static byte[] jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.RED);
        c.clipRect(w / 2, 0, w, h);
        c.drawColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A PNG picture of the QR code of text. */
    static byte[] qr(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
    }
}
