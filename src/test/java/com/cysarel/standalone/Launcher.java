package com.cysarel.standalone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import testing.PairedPc;

/**
 * Starts the PC server's stand-in and the app the way the launcher does, under Robolectric as the
 * host, with the app pointed at the stand-in through its server-address setting (the pairing).
 * One message is sent through the app so the stand-in holds a conversation; once Dani's reply is
 * on screen and the intro is over, a screenshot of the screen goes to target/screen.png and the
 * texts that the screen shows are printed.
 * Run: mvn test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Launcher {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("PC server stand-in: " + PairedPc.start(app));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The prompt of the voice capsule opens the composer; the keyboard's Send sends.
            activity.capsuleView.onPromptClick.invoke();
            activity.etComposerInput.setText("Hi Dani, what's on my calendar today?");
            activity.etComposerInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
            PairedPc.waitUntil("Dani's reply", 20000, () -> shows(activity.listMessages, "Dani received"));
            // The intro and the rows' entry animations run to their end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
            screenshot(activity);
        } finally {
            PairedPc.stop();
        }
    }

    private static void screenshot(MainActivity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png (" + shot.getWidth() + "x" + shot.getHeight() + ")");
        printTexts(root);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (shows(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
