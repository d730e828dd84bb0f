/*
 * Runs the assistant's voice-interaction session. Each onShow first tries to start AssistActivity
 * while this window is kept empty and pass-through; on success, launchingAssist is set, the first
 * valid screenshot hides the session, and onHide only releases resources. If every launch attempt
 * fails, it shows its own overlay instead: a scrim fading in behind a bottom capsule and an
 * attach-screen button, with voice started or promoted and a ChatStateStore listener added.
 * dismiss animates this out before hiding, and onHide, onDestroy and releaseSession cancel posted
 * tasks and animators and undo the listener with its beginBusy/endBusy pair.
 */
package app.ui;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.voice.VoiceInteractionSession;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.SharedHelpers;

import com.cysarel.standalone.AssistActivity;
import com.cysarel.standalone.DaniAssistSessionService;
import com.cysarel.standalone.DaniVoiceService;

import math.MathUtils;
import runtime.Checks;

import java.util.List;

public final class AssistantOverlaySession extends VoiceInteractionSession {
    /**
     * Bundle keys read from the onShow bundle and copied unchanged into every AssistActivity
     * intent; they also force the voice service to be promoted rather than started.
     */
    private static final String EXTRA_LOCKSCREEN_CHAT_WAKE = "lockscreen_chat_wake";
    private static final String EXTRA_PASSIVE_WAKE_OVERLAY = "passive_wake_overlay";
    /**
     * Every delayed or posted task of this session runs on the main looper, and onShow, onHide and
     * onDestroy remove the two stored tasks from it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used as the window background by applyWindowFlags; it starts fully transparent, and onShow,
     * onHide and setOverlayVisible rewrite its color with the alpha held in the top byte.
     */
    public final ColorDrawable scrimDrawable = new ColorDrawable(Color.argb(0, 9, 7, 8));
    public CapsuleView overlayView;
    public FrameLayout overlayRoot;
    public LinearLayout attachButton;
    public TextView attachLabel;
    /**
     * Written by onHandleScreenshot and cleared by onShow, onHide and onDestroy; volatile so a
     * write is seen by any thread that reads it.
     */
    public volatile Bitmap screenshot;
    public ValueAnimator alphaAnimator;
    public long showTimeMillis;
    /**
     * Reset together with screenshot and hasScreenshot on every show and hide, so no screenshot
     * state carries over between sessions.
     */
    public boolean screenshotProcessed;
    public boolean hasScreenshot;
    /**
     * Guards the pairing of ChatStateStore.beginBusy/addListener in onShow with
     * removeListener/endBusy in releaseSession, so each runs once per registration.
     */
    public boolean sessionListenerRegistered;
    public boolean voiceStarted;
    /**
     * Set by dismiss so it runs once and so onHandleScreenshot stops storing bitmaps; cleared
     * again by the fallback path of onShow and by onHide.
     */
    public boolean dismissing;
    public int pendingTheme = -1;
    /**
     * Starting scrim alpha: onShow clamps it to the theme's target, dismiss animates from it down
     * to 0, and onHide resets it to 0.
     */
    public int startAlpha;
    /**
     * True from a successful AssistActivity launch until the next hide or destroy; it makes onHide
     * and onDestroy skip the voice and activeContext handling and makes a screenshot hide the
     * session at once.
     */
    public boolean launchingAssist;
    /**
     * When true, onHide leaves the voice state alone; the fallback path of onShow resets it to
     * false.
     */
    public boolean suppressVoiceStop;
    /**
     * Posted 320 ms after a successful launch and removed on the next show, hide, destroy or
     * screenshot during the handoff.
     */
    public final OverlayTask finishLaunchRunnable = new OverlayTask(this, 1);
    public final OverlayTask dismissRunnable = new OverlayTask(this, 2);
    /**
     * Registered with ChatStateStore only while sessionListenerRegistered is true.
     */
    public final SnapshotListener sessionListener = new SnapshotListener(this, 1);

    public AssistantOverlaySession(DaniAssistSessionService service) {
        super(service);
    }

    // Drops fitsSystemWindows and padding from the parents of view, walking up until view2 is reached.
    public static final void clearInsets(View view, View view2) {
        View current = null;
        if (view2 != null) {
            view2.setFitsSystemWindows(false);
            if (view2.getPaddingTop() != 0 || view2.getPaddingBottom() != 0 || view2.getPaddingLeft() != 0 || view2.getPaddingRight() != 0) {
                view2.setPadding(0, 0, 0, 0);
            }
        }
        Object parent = view != null ? view.getParent() : null;
        if (parent instanceof View) {
            current = (View) parent;
        }
        while (current != null) {
            current.setFitsSystemWindows(false);
            if (current.getPaddingTop() != 0 || current.getPaddingBottom() != 0 || current.getPaddingLeft() != 0 || current.getPaddingRight() != 0) {
                current.setPadding(0, 0, 0, 0);
            }
            if (current == view2) {
                return;
            }
            Object parent2 = current.getParent();
            current = parent2 instanceof View ? (View) parent2 : null;
        }
    }

    @Override
    public final View onCreateContentView() {
        LivePatchManager.loadSavedPatch(getContext());
        FrameLayout frameLayout = new FrameLayout(getContext());
        // The root is transparent and does not clip, so the capsule's animations can draw outside
        // their bounds; it stays clickable so taps on empty space reach its own listener instead
        // of falling through, and setOverlayVisible switches this clickability.
        frameLayout.setBackgroundColor(0);
        frameLayout.setFitsSystemWindows(false);
        frameLayout.setClipChildren(false);
        frameLayout.setClipToPadding(false);
        frameLayout.setClickable(true);
        frameLayout.setOnClickListener(new AttachScreenClickListener(this, 0));
        frameLayout.addOnAttachStateChangeListener(new AttachStateListener(this, 0));
        this.overlayRoot = frameLayout;

        // The attach button starts hidden, and the fallback path of onShow hides it again with a
        // fresh idle background on every show.
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setVisibility(View.GONE);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setClickable(true);
        linearLayout.setFocusable(true);
        linearLayout.setPadding(dpToPx(14.0f), dpToPx(8.5f), dpToPx(16.0f), dpToPx(8.5f));
        linearLayout.setBackground(createBackground(false));
        linearLayout.setOnClickListener(new AttachScreenClickListener(this, 1));
        // Shrinks the button to 94% of its size while pressed.
        InterpolatorUtils.attachPressScale(linearLayout, 0.94f);
        Context context = getContext();
        Checks.expressionNotNull("getContext(...)", context);
        ChatStore chatStore = ChatStore.INSTANCE;
        String theme = ChatStore.getAppThemeMode(context);
        // Theme rule used throughout this class: mode "dark" forces dark, "light" forces light,
        // and any other value follows the system night-mode flag.
        boolean isDarkLocal = "dark".equals(theme)
                || (!"light".equals(theme)
                && ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES));
        Context context2 = getContext();
        ImageView imageView = new ImageView(context2);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        Context context3 = imageView.getContext();
        Checks.expressionNotNull("getContext(...)", context3);
        // The icon is 16 dp, rounded and raised to at least 1 px, with a stroke of 1.8 dp but
        // never under 1 px; at density 2.0 that is 32 px with a 3.6 px stroke.
        int iconSize = MathUtils.roundToInt(16.0f * context3.getResources().getDisplayMetrics().density);
        IconDrawable iconDrawable = new IconDrawable(IconName.CAMERA, isDarkLocal ? -287144 : -1419252, iconSize < 1 ? 1 : iconSize, MathUtils.atLeast(1.8f * context3.getResources().getDisplayMetrics().density, 1.0f));
        imageView.setImageDrawable(iconDrawable);
        Context context4 = getContext();
        TextView textView = new TextView(context4);
        List list = Localizer.languages;
        Context context5 = Localizer.appContext;
        // The localized text is used only once Localizer.appContext is set; before that, the
        // English literal is shown.
        String attachText = context5 != null ? Localizer.localize(context5, "Đính kèm màn hình hiện tại", "Attach current screen") : "Attach current screen";
        textView.setText(attachText);
        textView.setTextSize(13.0f);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setTextColor(isDarkLocal ? -460036 : -15788246);
        textView.setSingleLine(true);
        this.attachLabel = textView;
        // The icon gets an 18 dp square slot with an 8 dp gap before the label, which wraps its
        // content on one line.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(18.0f), dpToPx(18.0f));
        layoutParams.setMarginEnd(dpToPx(8.0f));
        linearLayout.addView(imageView, layoutParams);
        linearLayout.addView(textView, new LinearLayout.LayoutParams(-2, -2));
        this.attachButton = linearLayout;
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(-2, -2, 81);
        // The attach button floats 110 dp above the bottom edge, while the full-width capsule sits
        // 4 dp above it.
        layoutParams2.bottomMargin = dpToPx(110.0f);
        frameLayout.addView(linearLayout, layoutParams2);
        Context context6 = getContext();
        Checks.expressionNotNull("getContext(...)", context6);
        CapsuleView capsuleView = new CapsuleView(context6);
        capsuleView.setFloatingOverlayMode(true);
        // Plus and swipe-down are wired to DismissAction, and prompt and mic to AssistLauncher,
        // which gets this capsule.
        capsuleView.setOnPlusClick(new DismissAction(this, 1));
        capsuleView.setOnSwipeDownDismiss(new DismissAction(this, 2));
        capsuleView.setOnPromptClick(new AssistLauncher(this, capsuleView, 0));
        capsuleView.setOnMicClick(new AssistLauncher(this, capsuleView, 1));
        this.overlayView = capsuleView;
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(-1, -2, 80);
        layoutParams3.bottomMargin = dpToPx(4.0f);
        frameLayout.addView(capsuleView, layoutParams3);
        // onCreateContentView is the only place that sets overlayRoot, attachButton, attachLabel
        // and overlayView, so every other method null-checks them.
        return frameLayout;
    }

    @Override
    public final void onShow(Bundle bundle, int flags) {
        super.onShow(bundle, flags);
        // Drops tasks left by an earlier show so they cannot act on this new one.
        mainHandler.removeCallbacks(this.dismissRunnable);
        mainHandler.removeCallbacks(this.finishLaunchRunnable);
        ValueAnimator animator = this.alphaAnimator;
        if (animator != null) {
            animator.cancel();
        }
        CapsuleView capsuleView = this.overlayView;
        if (capsuleView != null) {
            capsuleView.stopAnimations();
        }
        // Clears the cached frame so a bitmap from an earlier session is not reused;
        // onHandleScreenshot fills it again.
        FrameCache.latestFrame = null;
        FrameCache.frameTimeMillis = 0L;
        // With a null bundle, both wake flags are false.
        boolean passiveWake = bundle != null && bundle.getBoolean(EXTRA_PASSIVE_WAKE_OVERLAY, false);
        boolean lockscreenWake = bundle != null && bundle.getBoolean(EXTRA_LOCKSCREEN_CHAT_WAKE, false);
        // Keeps this window empty, transparent and non-clickable while the activity launch is
        // tried.
        setOverlayVisible(true);
        Intent intent = new Intent(getContext(), AssistActivity.class);
        intent.putExtra("from_voice_session", true);
        intent.putExtra(EXTRA_PASSIVE_WAKE_OVERLAY, passiveWake);
        intent.putExtra(EXTRA_LOCKSCREEN_CHAT_WAKE, lockscreenWake);
        // Hand the session over to AssistActivity; the in-window overlay below is only the fallback.
        boolean started = false;
        try {
            // Three attempts are made in turn: with empty custom animations, with no options, then
            // as a flagged startActivity from the context; the first one that does not throw sets
            // started.
            startAssistantActivity(intent, ActivityOptions.makeCustomAnimation(getContext(), 0, 0).toBundle());
            started = true;
        } catch (Throwable e) {
            try {
                startAssistantActivity(intent);
                started = true;
            } catch (Throwable e2) {
            }
        }
        if (!started) {
            try {
                Intent intent2 = new Intent(getContext(), AssistActivity.class);
                intent2.addFlags(268500992);
                intent2.putExtra("from_voice_session", true);
                intent2.putExtra(EXTRA_PASSIVE_WAKE_OVERLAY, passiveWake);
                intent2.putExtra(EXTRA_LOCKSCREEN_CHAT_WAKE, lockscreenWake);
                getContext().startActivity(intent2);
                started = true;
            } catch (Throwable e3) {
            }
        }
        // On a successful launch, the fallback overlay is never built; the session waits for the
        // delayed task or a screenshot.
        if (started) {
            this.launchingAssist = true;
            this.mainHandler.postDelayed(this.finishLaunchRunnable, 320L);
            return;
        }
        this.launchingAssist = false;
        // Fallback path: the window is made visible and clickable again before its flags and
        // insets are set up.
        setOverlayVisible(false);
        applyWindowFlags();
        View view = this.overlayView;
        if (view != null) {
            view.setVisibility(0);
            view.setAlpha(1.0f);
            view.setTranslationY(0.0f);
            view.setScaleX(1.0f);
            view.setScaleY(1.0f);
        }
        this.dismissing = false;
        this.voiceStarted = false;
        this.suppressVoiceStop = false;
        // Records uptime, not wall time, when the fallback overlay appeared.
        this.showTimeMillis = SystemClock.uptimeMillis();
        Context context = getContext();
        Checks.expressionNotNull("getContext(...)", context);
        ChatStore chatStore = ChatStore.INSTANCE;
        String theme = ChatStore.getAppThemeMode(context);
        boolean isDarkLocal = "dark".equals(theme)
                || (!"light".equals(theme)
                && ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES));
        this.screenshot = null;
        this.hasScreenshot = false;
        this.screenshotProcessed = false;
        LinearLayout linearLayout = this.attachButton;
        if (linearLayout != null) {
            linearLayout.animate().cancel();
            linearLayout.setVisibility(View.GONE);
            linearLayout.setBackground(createBackground(false));
        }
        TextView textView = this.attachLabel;
        if (textView != null) {
            List list = Localizer.languages;
            Context context2 = Localizer.appContext;
            textView.setText(context2 != null
                    ? Localizer.localize(context2, "Đính kèm màn hình hiện tại", "Attach current screen")
                    : "Attach current screen");
            textView.setTextColor(isDarkLocal ? -460036 : -15788246);
        }
        AppState appState = AppState.instance;
        // State is reset before the permission check, so it is reset even when the overlay gives
        // up.
        AppState.resetState();
        // Without microphone permission, no listener is registered and no voice is started;
        // AssistActivity is opened and the session hides.
        if (getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            openAssistActivity();
            return;
        }
        AppState.attachContext(getContext());
        // Registers only if no earlier show did so without a releaseSession in between.
        if (!this.sessionListenerRegistered) {
            this.sessionListenerRegistered = true;
            ChatStateStore.beginBusy();
            ChatStateStore.addListener(this.sessionListener);
        }
        Context context3 = getContext();
        Checks.expressionNotNull("getContext(...)", context3);
        appState.prepareSession(context3);
        Context context4 = getContext();
        Checks.expressionNotNull("getContext(...)", context4);
        String theme2 = ChatStore.getAppThemeMode(context4);
        boolean isDarkLocal2 = "dark".equals(theme2)
                || (!"light".equals(theme2)
                && ((context4.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES));
        // The scrim animates to alpha 108 in dark mode or 68 in light mode, starting from
        // startAlpha clamped to that target; for example, startAlpha 0 in dark mode gives 0 to 108
        // over 220 ms, and startAlpha 150 in light mode gives 68 to 68.
        int scrimColor = isDarkLocal2 ? 460813 : 988970;
        int iAlpha = isDarkLocal2 ? 108 : 68;
        int fromAlpha = MathUtils.clamp(this.startAlpha, 0, iAlpha);
        // The start color is set before the animator runs, so the first frame already has the
        // starting alpha, with only the low 24 bits of scrimColor kept.
        this.scrimDrawable.setColor((fromAlpha << 24) | (scrimColor & 16777215));
        ValueAnimator scrimAnimator = ValueAnimator.ofInt(fromAlpha, iAlpha);
        scrimAnimator.setDuration(220L);
        scrimAnimator.setInterpolator(InterpolatorUtils.PATH_EASE_OUT);
        scrimAnimator.addUpdateListener(new ColorAnimatorListener(this, scrimColor, 1));
        scrimAnimator.start();
        this.alphaAnimator = scrimAnimator;
        DaniUiSnapshot chatUiSnapshot = ChatStateStore.currentState;
        // Voice counts as active if the snapshot is awake or speaking, or if its state is
        // "listening" or "thinking".
        boolean voiceActive = chatUiSnapshot.isAwake || chatUiSnapshot.isSpeaking
                || Checks.areEqual(chatUiSnapshot.state, "listening") || Checks.areEqual(chatUiSnapshot.state, "thinking");
        // A wake extra or already-active voice promotes the running service and marks
        // voiceStarted; otherwise a new voice session is started and voiceStarted stays false.
        if (passiveWake || lockscreenWake || voiceActive) {
            this.voiceStarted = true;
            DaniVoiceService.Companion companion = DaniVoiceService.Companion;
            VoiceControl.promoteService();
        } else {
            DaniVoiceService.Companion companion2 = DaniVoiceService.Companion;
            Context context5 = getContext();
            Checks.expressionNotNull("getContext(...)", context5);
            VoiceControl.startVoiceSession(context5);
        }
        CapsuleView capsuleView2 = this.overlayView;
        if (capsuleView2 != null) {
            capsuleView2.setVisibility(0);
            // The capsule shows the current snapshot before it animates in.
            capsuleView2.updateState(ChatStateStore.currentState);
            capsuleView2.animateIn(true);
        }
        this.mainHandler.post(new OverlayTask(this, 0));
    }

    @Override
    public final void onHide() {
        this.mainHandler.removeCallbacks(this.dismissRunnable);
        this.mainHandler.removeCallbacks(this.finishLaunchRunnable);
        ValueAnimator animator = this.alphaAnimator;
        if (animator != null) {
            animator.cancel();
        }
        CapsuleView capsuleView = this.overlayView;
        if (capsuleView != null) {
            capsuleView.stopAnimations();
        }
        // Resets the capsule's transform so the next show starts from rest.
        View view = this.overlayView;
        if (view != null) {
            view.setAlpha(1.0f);
            view.setTranslationY(0.0f);
            view.setScaleX(1.0f);
            view.setScaleY(1.0f);
        }
        this.dismissing = false;
        this.startAlpha = 0;
        ColorDrawable colorDrawable = this.scrimDrawable;
        Context context = getContext();
        Checks.expressionNotNull("getContext(...)", context);
        ChatStore chatStore = ChatStore.INSTANCE;
        String theme = ChatStore.getAppThemeMode(context);
        // Resets the scrim to the theme color with its top byte masked to zero, so it is fully
        // transparent at the next show.
        colorDrawable.setColor((("dark".equals(theme) || (!"light".equals(theme) && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES))
                ? 460813
                : 988970) & 16777215);
        this.screenshot = null;
        this.hasScreenshot = false;
        this.screenshotProcessed = false;
        // After a handoff, only the listener is released; voice state and activeContext belong to
        // the launched activity.
        if (this.launchingAssist) {
            this.launchingAssist = false;
            releaseSession();
            super.onHide();
            return;
        }
        AppState appState = AppState.instance;
        Context context2 = getContext();
        Checks.expressionNotNull("getContext(...)", context2);
        // Clears activeContext only if it still points at this session's context, so a context set
        // by another owner is kept.
        if (AppState.activeContext == context2) {
            AppState.activeContext = null;
        }
        // Defaults to interactive, so a missing or failing PowerManager still lets the voice
        // handling below run.
        boolean interactive = true;
        try {
            Object systemService = getContext().getSystemService("power");
            PowerManager powerManager = systemService instanceof PowerManager ? (PowerManager) systemService : null;
            if (powerManager != null) {
                interactive = powerManager.isInteractive();
            }
        } catch (Throwable e) {
        }
        // With the screen off, or with suppressVoiceStop set, voice is left running and state is
        // not reset.
        if (!this.suppressVoiceStop && interactive) {
            DaniUiSnapshot chatUiSnapshot = ChatStateStore.currentState;
            // Listening stops only if awake or "listening", not "thinking" and not speaking; a
            // "thinking" or speaking snapshot gets resetState instead.
            if ((chatUiSnapshot.isAwake || Checks.areEqual(chatUiSnapshot.state, "listening"))
                    && !Checks.areEqual(chatUiSnapshot.state, "thinking") && !chatUiSnapshot.isSpeaking) {
                AppState appState2 = AppState.instance;
                Context context3 = getContext();
                Checks.expressionNotNull("getContext(...)", context3);
                appState2.stopListening(context3, true);
            } else {
                AppState appState3 = AppState.instance;
                AppState.resetState();
            }
        }
        // Released after the voice handling, so the listener still sees any state change made
        // above.
        releaseSession();
        super.onHide();
    }

    @Override
    public final void onDestroy() {
        mainHandler.removeCallbacks(this.dismissRunnable);
        mainHandler.removeCallbacks(this.finishLaunchRunnable);
        ValueAnimator animator = this.alphaAnimator;
        if (animator != null) {
            animator.cancel();
        }
        CapsuleView capsuleView = this.overlayView;
        if (capsuleView != null) {
            capsuleView.stopAnimations();
        }
        this.screenshot = null;
        // During a handoff, activeContext is left untouched, as in onHide.
        if (!this.launchingAssist) {
            AppState appState = AppState.instance;
            Context context = getContext();
            Checks.expressionNotNull("getContext(...)", context);
            if (AppState.activeContext == context) {
                AppState.activeContext = null;
            }
        }
        this.launchingAssist = false;
        releaseSession();
        super.onDestroy();
    }

    @Override
    public final void onHandleScreenshot(Bitmap bitmap) {
        super.onHandleScreenshot(bitmap);
        // Null or zero-sized bitmaps are ignored and leave FrameCache as it was.
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return;
        }
        // The frame is cached with its uptime before the handoff check, so it is kept even when
        // the session then hides.
        FrameCache.latestFrame = bitmap;
        FrameCache.frameTimeMillis = SystemClock.uptimeMillis();
        FrameCache.mainHandler.post(new androidx.media3.exoplayer.analytics.v_2(bitmap, 2));
        // During a handoff, the first valid screenshot cancels the delayed task and hides the
        // session; an exception from hide is ignored.
        if (this.launchingAssist) {
            this.mainHandler.removeCallbacks(this.finishLaunchRunnable);
            try {
                hide();
                return;
            } catch (Throwable e) {
                return;
            }
        }
        // Once dismissing, screenshots are cached but no longer kept on this session.
        if (this.dismissing) {
            return;
        }
        this.screenshot = bitmap;
        Context context = getContext();
        Checks.expressionNotNull("getContext(...)", context);
        ChatStore chatStore = ChatStore.INSTANCE;
        String theme = ChatStore.getAppThemeMode(context);
        boolean dark = "dark".equals(theme)
                || (!"light".equals(theme)
                && ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES));
        // The resolved dark flag is passed along with this session to the posted task.
        this.mainHandler.post(new androidx.media3.exoplayer.audio.h_2(1, this, dark));
    }

    public final void dismiss() {
        // Repeat calls do nothing until onShow's fallback path or onHide clears dismissing.
        if (this.dismissing) {
            return;
        }
        this.dismissing = true;
        this.mainHandler.removeCallbacks(this.dismissRunnable);
        DaniUiSnapshot chatUiSnapshot = ChatStateStore.currentState;
        // Listening stops when awake, "listening" or speaking, but not when "thinking".
        if ((chatUiSnapshot.isAwake || Checks.areEqual(chatUiSnapshot.state, "listening") || chatUiSnapshot.isSpeaking)
                && !Checks.areEqual(chatUiSnapshot.state, "thinking")) {
            AppState appState = AppState.instance;
            Context context = getContext();
            Checks.expressionNotNull("getContext(...)", context);
            appState.stopListening(context, true);
        }
        LinearLayout linearLayout = this.attachButton;
        // Fades the attach button out and moves it 10 dp down, only if it is showing.
        if (linearLayout != null && linearLayout.getVisibility() == View.VISIBLE) {
            linearLayout.animate().alpha(0.0f).translationY(dpToPx(10.0f)).setDuration(150L).start();
        }
        ValueAnimator animator = this.alphaAnimator;
        if (animator != null) {
            animator.cancel();
        }
        Context context2 = getContext();
        Checks.expressionNotNull("getContext(...)", context2);
        ChatStore chatStore = ChatStore.INSTANCE;
        String theme = ChatStore.getAppThemeMode(context2);
        boolean dark = "dark".equals(theme)
                || (!"light".equals(theme)
                && ((context2.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES));
        int scrimColor = dark ? 460813 : 988970;
        // The scrim animates from startAlpha down to 0 over 210 ms with an ease-in curve,
        // reversing the show animation's range.
        ValueAnimator scrimAnimator = ValueAnimator.ofInt(this.startAlpha, 0);
        scrimAnimator.setDuration(210L);
        scrimAnimator.setInterpolator(InterpolatorUtils.PATH_EASE_IN);
        scrimAnimator.addUpdateListener(new ColorAnimatorListener(this, scrimColor, 0));
        scrimAnimator.start();
        this.alphaAnimator = scrimAnimator;
        CapsuleView capsuleView = this.overlayView;
        if (capsuleView != null) {
            // The capsule's exit animation ends in DismissAction; without a capsule, the session
            // hides at once.
            capsuleView.animateOut(new DismissAction(this, 0));
        } else {
            hide();
        }
    }

    public final void openAssistActivity() {
        // A failed start is ignored; hide runs either way.
        try {
            Intent intent = new Intent(getContext(), AssistActivity.class);
            intent.addFlags(268500992);
            getContext().startActivity(intent);
        } catch (Throwable e) {
        }
        hide();
    }

    /**
     * Posted by onShow (OverlayTask kind 0) once the fallback overlay is up. It closes the
     * pass-through state of the handoff for good and applies the window setup again, now that
     * the window is laid out.
     */
    public final void closeOverlay() {
        setOverlayVisible(false);
        applyWindowFlags();
    }

    public final void applyWindowFlags() {
        Window window;
        // getWindow may be null or throw before the window exists; in that case, nothing is
        // applied.
        try {
            Dialog dialog = getWindow();
            window = dialog != null ? dialog.getWindow() : null;
        } catch (Throwable e) {
            window = null;
        }
        if (window == null) {
            return;
        }
        // All steps share one try, so an exception leaves the remaining steps unapplied without
        // notice.
        try {
            window.addFlags(-2146959104);
            if (Build.VERSION.SDK_INT >= 30) {
                androidx.media3.exoplayer.source.mediaparser.b_2.h(window);
            }
            window.getDecorView().setSystemUiVisibility(1792);
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                // The value written into the attributes depends on SDK level: 3 from API 30, 1 on
                // API 28 and 29.
                androidx.media3.common.util.c_2.f(attributes, Build.VERSION.SDK_INT >= 30 ? 3 : 1);
                window.setAttributes(attributes);
            }
            if (Build.VERSION.SDK_INT >= 29) {
                androidx.media3.exoplayer.source.mediaparser.a_2.t(window);
                androidx.media3.exoplayer.source.mediaparser.a_2.z(window);
            }
            Context context = getContext();
            Checks.expressionNotNull("getContext(...)", context);
            TextUtils2.ThemeColors.applyBarColors(window, TextUtils2.ThemeColors.barColor(context), 0, 0);
            // The scrim becomes the full-window background, so its animated alpha dims the whole
            // screen behind the overlay.
            window.setBackgroundDrawable(this.scrimDrawable);
            window.setLayout(-1, -1);
            View decorView = window.getDecorView();
            Checks.expressionNotNull("getDecorView(...)", decorView);
            FrameLayout frameLayout = this.overlayRoot;
            // Insets padding is stripped from the root up to the decor view before the insets
            // listener is set and insets are requested again.
            clearInsets(frameLayout, decorView);
            decorView.setOnApplyWindowInsetsListener(new WindowInsetsListener(this, 1));
            decorView.requestApplyInsets();
        } catch (Throwable e2) {
        }
    }

    public final void setOverlayVisible(boolean visible) {
        Window window;
        try {
            Dialog dialog = getWindow();
            window = dialog != null ? dialog.getWindow() : null;
        } catch (Throwable e) {
            window = null;
        }
        if (window == null) {
            return;
        }
        try {
            // Hiding leaves the window pass-through: transparent scrim, invisible non-clickable
            // root, invisible capsule and hidden button. Showing clears the same flags and
            // restores only the root, so callers must make the capsule and button visible
            // themselves.
            if (visible) {
                window.addFlags(24);
                this.scrimDrawable.setColor(0);
                FrameLayout frameLayout = this.overlayRoot;
                if (frameLayout != null) {
                    frameLayout.setVisibility(View.INVISIBLE);
                }
                FrameLayout frameLayout2 = this.overlayRoot;
                if (frameLayout2 != null) {
                    frameLayout2.setClickable(false);
                }
                CapsuleView capsuleView = this.overlayView;
                if (capsuleView != null) {
                    capsuleView.setVisibility(View.INVISIBLE);
                }
                LinearLayout linearLayout = this.attachButton;
                if (linearLayout != null) {
                    linearLayout.setVisibility(View.GONE);
                }
            } else {
                window.clearFlags(24);
                FrameLayout frameLayout3 = this.overlayRoot;
                if (frameLayout3 != null) {
                    frameLayout3.setVisibility(View.VISIBLE);
                }
                FrameLayout frameLayout4 = this.overlayRoot;
                if (frameLayout4 != null) {
                    frameLayout4.setClickable(true);
                }
            }
        } catch (Throwable e2) {
        }
    }

    public final GradientDrawable createBackground(boolean attached) {
        Context context = getContext();
        Checks.expressionNotNull("getContext(...)", context);
        ChatStore chatStore = ChatStore.INSTANCE;
        String theme = ChatStore.getAppThemeMode(context);
        boolean is_dark = "dark".equals(theme)
                || (!"light".equals(theme)
                && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        // Both variants have 20 dp corners; the attached one has a 1.2 dp stroke instead of 1 dp,
        // and its own fill and stroke colors.
        GradientDrawable gradientDrawable = SharedHelpers.newShapeDrawable(0);
        gradientDrawable.setCornerRadius(dpToPx(20.0f));
        if (attached) {
            gradientDrawable.setColor(Color.parseColor(is_dark ? "#E80F1726" : "#F5F0F9FF"));
            gradientDrawable.setStroke(dpToPx(1.2f), Color.parseColor(is_dark ? "#CC38BDF8" : "#CC0284C7"));
        } else {
            gradientDrawable.setColor(Color.parseColor(is_dark ? "#EB111622" : "#F5FFFFFF"));
            gradientDrawable.setStroke(dpToPx(1.0f), Color.parseColor(is_dark ? "#6638BDF8" : "#FFCBD5E1"));
        }
        return gradientDrawable;
    }

    /**
     * Scales by display density and rounds; at density 2.0, 8.5 dp gives 17 px and 14 dp gives 28
     * px.
     */
    public final int dpToPx(float dp) {
        return MathUtils.roundToInt(getContext().getResources().getDisplayMetrics().density * dp);
    }

    public final void releaseSession() {
        // The flag check makes repeat calls harmless, for example onHide followed by onDestroy, so
        // endBusy runs once per beginBusy.
        if (this.sessionListenerRegistered) {
            this.sessionListenerRegistered = false;
            ChatStateStore.removeListener(this.sessionListener);
            ChatStateStore.endBusy();
        }
    }
}
