/*
 * Turns a button tap into one drawer action, picked by an integer code fixed when the listener is
 * built, so one class serves many buttons of a SessionDrawer. Codes 0, 17 and any value outside 0
 * to 17 pass a theme string to SessionDrawer.switchTheme. The other codes close the panel, invoke
 * one of the drawer's callbacks, slide to the settings page, switch the target mode or open a
 * sheet or dialog on the drawer's activity. Branches that open a dialog or start a download first
 * call closePanel(false), while plain close buttons call closePanel(true).
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysarel.standalone.DaniVoiceService;
import com.cysarel.standalone.MainActivity;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ButtonClickListener implements View.OnClickListener {

    /**
     * Selects the switch branch in onClick. Codes 0 to 17 have their own branches, and any other
     * value applies the dark theme.
     */
    public final int action;
    public final SessionDrawer owner;

    public ButtonClickListener(SessionDrawer repo, int actionType) {
        this.action = actionType;
        this.owner = repo;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                SessionDrawer.switchTheme(owner, v, "system");
                break;
            case 1:
                owner.closePanel(false);
                TextUtils2.ThemeColors.showPrimaryTheme(owner.activity);
                break;
            case 2:
                owner.closePanel(false);
                TextUtils2.ThemeColors.showSecondaryTheme(owner.activity);
                break;
            case 3:
                owner.closePanel(false);
                AccountPlanDialog.showSupportDialog(owner.activity);
                break;
            case 4: {
                SessionDrawer drawer = owner;
                try {
                    // The haptic call sits in a try that catches Throwable, so a failure in
                    // feedback never stops the action that follows; the same pattern repeats in
                    // later branches.
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                } catch (Throwable ignored) {
                }
                Handler handler = LivePatchManager.mainHandler;
                // Passes true and a VoiceToggleCallback built with code 6 to fetchPatch, which
                // reports the result back to the drawer through that callback.
                LivePatchManager.fetchPatch(drawer.activity, true, new VoiceToggleCallback(drawer, 6));
                break;
            }
            case 5: {
                SessionDrawer drawer = owner;
                try {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                } catch (Throwable ignored) {
                }
                // Cancelling any running animation and resetting rotation to 0 makes every tap
                // spin exactly one full turn from upright over 420 ms, even when taps come
                // mid-spin.
                v.animate().cancel();
                v.setRotation(0.0f);
                v.animate().rotation(360.0f).setDuration(420L).setInterpolator(InterpolatorUtils.PATH_EASE_OUT).start();
                drawer.pinCallback.invoke();
                break;
            }
            case 6: {
                SessionDrawer drawer = owner;
                try {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                } catch (Throwable ignored) {
                }
                drawer.closePanel(true);
                break;
            }
            case 7: {
                SessionDrawer drawer = owner;
                try {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                } catch (Throwable ignored) {
                }
                drawer.refreshCallback.invoke();
                drawer.closePanel(true);
                break;
            }
            case 8: {
                SessionDrawer drawer = owner;
                try {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                } catch (Throwable ignored) {
                }
                // The flag is set before any animation starts, so a second tap during the 180 ms
                // transition, or while settings are already open, does nothing.
                if (!drawer.settingsOpen) {
                    drawer.settingsOpen = true;
                    DaniUiSnapshot daniUiSnapshot = drawer.snapshot;
                    // When the drawer has no snapshot of its own, the theme is taken from the
                    // shared ChatStateStore.currentState.
                    if (daniUiSnapshot == null) {
                        Handler handler = ChatStateStore.mainHandler;
                        daniUiSnapshot = ChatStateStore.currentState;
                    }
                    drawer.applyTheme(daniUiSnapshot);
                    ChatStore chatStore = ChatStore.INSTANCE;
                    // Only when paired, a one-thread executor runs background work with the
                    // application context. shutdown in finally still lets the submitted task run
                    // but accepts no more tasks, so the thread ends once the task completes.
                    if (ChatStore.isPaired(drawer.activity)) {
                        Context applicationContext = drawer.activity.getApplicationContext();
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        try {
                            executor.execute(new androidx.media3.common.p_2(applicationContext, drawer, 13));
                        } finally {
                            executor.shutdown();
                        }
                    }
                    drawer.mainPage.animate().cancel();
                    drawer.settingsPage.animate().cancel();
                    // Slide distance is 14 dp in pixels. At density 3.0 this gives 42 px: the
                    // settings page starts 42 px to the right and slides to 0, while the main page
                    // fades out moving 25.2 px left (42 × −0.6).
                    float f = 14.0f * drawer.density;
                    drawer.settingsPage.setVisibility(View.VISIBLE);
                    drawer.settingsPage.setAlpha(0.0f);
                    drawer.settingsPage.setTranslationX(f);
                    // When the main page finishes fading, a DelayedViewUpdate built with code 1
                    // runs as the end action.
                    drawer.mainPage.animate().alpha(0.0f).translationX(f * (-0.6f)).setDuration(180L).setInterpolator(InterpolatorUtils.PATH_EASE_OUT).withEndAction(new DelayedViewUpdate(drawer, 1)).start();
                    drawer.settingsPage.animate().alpha(1.0f).translationX(0.0f).setDuration(180L).setInterpolator(InterpolatorUtils.PATH_EASE_OUT).start();
                    return;
                }
                break;
            }
            case 9: {
                SessionDrawer drawer = owner;
                try {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                } catch (Throwable ignored) {
                }
                drawer.closeSettings(true);
                break;
            }
            case 10: {
                SessionDrawer drawer = owner;
                try {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                } catch (Throwable ignored) {
                }
                drawer.closePanel(true);
                break;
            }
            case 11: {
                SessionDrawer drawer = owner;
                Handler stateHandler = ChatStateStore.mainHandler;
                String version = ChatStateStore.currentState.latestApkVersion;
                // An empty latestApkVersion is replaced by "latest" before the download is
                // launched.
                if (version.length() == 0) {
                    version = "latest";
                }
                drawer.closePanel(false);
                Handler updateHandler = UpdateChecker.mainHandler;
                UpdateChecker.launchUpdateDownload(drawer.activity, version);
                break;
            }
            case 12:
                owner.closePanel(false);
                AccountPlanDialog.showAccountDialog(owner.activity);
                break;
            case 13:
                owner.closePanel(true);
                break;
            case 14: {
                SessionDrawer drawer = owner;
                MainActivity mainActivity = drawer.activity;
                ChatStore chatStore = ChatStore.INSTANCE;
                MainActivity target = drawer.activity;
                // Acts only when IDE mode is currently on, so tapping the option that is already
                // selected gives no haptic feedback and changes nothing; case 15 mirrors this for
                // the opposite mode.
                if (ChatStore.isIdeTargetMode(mainActivity)) {
                    DaniVoiceService.Companion companion = DaniVoiceService.Companion;
                    VoiceControl.setTargetMode(target, "dani");
                    try {
                        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    } catch (Throwable ignored) {
                    }
                    // After the mode changes, the settings callback runs and the theme is
                    // reapplied from the drawer's snapshot, so the settings views reflect the new
                    // mode.
                    drawer.settingsCallback.invoke();
                    drawer.applyTheme(drawer.snapshot);
                    return;
                }
                return;
            }
            case 15: {
                SessionDrawer drawer = owner;
                MainActivity mainActivity = drawer.activity;
                ChatStore chatStore = ChatStore.INSTANCE;
                MainActivity target = drawer.activity;
                if (!ChatStore.isIdeTargetMode(mainActivity)) {
                    DaniVoiceService.Companion companion = DaniVoiceService.Companion;
                    VoiceControl.setTargetMode(target, "ide");
                    try {
                        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    } catch (Throwable ignored) {
                    }
                    drawer.settingsCallback.invoke();
                    drawer.applyTheme(drawer.snapshot);
                    return;
                }
                return;
            }
            case 16: {
                // Builds and shows the "AI Brain Source" picker sheet
                SessionDrawer drawer = owner;
                SessionResetTask resetTask = new SessionResetTask(drawer, 0);
                MainActivity activity = drawer.activity;
                // No sheet is built for a finishing activity, because a dialog window cannot be
                // shown on an activity that is going away.
                if (!activity.isFinishing()) {
                    ChatStore chatStore = ChatStore.INSTANCE;
                    String themeMode = ChatStore.getAppThemeMode(activity);
                    // An explicit "dark" mode forces dark and "light" forces light. Any other mode
                    // follows the system night flag, so "system" on a device in night mode gives
                    // dark.
                    boolean dark = themeMode.equals("dark")
                            || !themeMode.equals("light")
                            && (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
                    Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCanceledOnTouchOutside(true);
                    LinearLayout root = AccountPlanDialog.buildTopRoundedPanel(activity, 0.0f, 0.0f);
                    LinearLayout header = new LinearLayout(activity);
                    header.setOrientation(LinearLayout.VERTICAL);
                    header.setPadding(AccountPlanDialog.dpToPixels(activity, 18.0f), 0, AccountPlanDialog.dpToPixels(activity, 18.0f), AccountPlanDialog.dpToPixels(activity, 10.0f));
                    AccountPlanDialog.addDragHandle(activity, header, 12.0f);
                    LinearLayout titleRow = new LinearLayout(activity);
                    titleRow.setOrientation(LinearLayout.HORIZONTAL);
                    titleRow.setGravity(Gravity.CENTER_VERTICAL);
                    TextView title = new TextView(activity);
                    List<?> languages = Localizer.languages;
                    Context appContext = Localizer.appContext;
                    // Without a Localizer app context, the English title is used directly.
                    title.setText(appContext != null ? Localizer.localize(appContext, "Nguồn trí tuệ AI", "AI Brain Source") : "AI Brain Source");
                    title.setTextSize(17.0f);
                    title.setTypeface(title.getTypeface(), Typeface.BOLD);
                    title.setTextColor(dark ? -460036 : -15788246);
                    title.setSingleLine(true);
                    title.setEllipsize(TextUtils.TruncateAt.END);
                    // Width 0 with weight 1 lets the title take all space left beside the 34 dp
                    // close button, and the title ellipsizes when it is too long.
                    titleRow.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    titleRow.addView(AccountPlanDialog.createCloseButton(activity, dialog), new LinearLayout.LayoutParams(AccountPlanDialog.dpToPixels(activity, 34.0f), AccountPlanDialog.dpToPixels(activity, 34.0f)));
                    header.addView(titleRow);
                    root.addView(header);
                    LinearLayout body = new LinearLayout(activity);
                    body.setOrientation(LinearLayout.VERTICAL);
                    body.setClipChildren(false);
                    body.setClipToPadding(false);
                    body.setPadding(AccountPlanDialog.dpToPixels(activity, 18.0f), AccountPlanDialog.dpToPixels(activity, 2.0f), AccountPlanDialog.dpToPixels(activity, 18.0f), AccountPlanDialog.dpToPixels(activity, 20.0f));
                    // The picker's action and the dialog's dismiss listener both wrap the same
                    // SessionResetTask, so choosing a source and dismissing the sheet go through
                    // one shared task.
                    BrainSourceSectionHolder picker = AccountPlanDialog.createSourcePicker(activity, new ToggleOrDismissAction(resetTask, 0));
                    body.addView(picker.card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    dialog.setOnDismissListener(new DismissListener2(resetTask, 1));
                    AccountPlanDialog.showSheet(activity, dialog, root, body);
                    Window window = dialog.getWindow();
                    if (window != null) {
                        // With SOFT_INPUT_ADJUST_RESIZE, the sheet resizes when the keyboard opens
                        // instead of being covered by it.
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                    // When paired, a one-shot background task receives the application context,
                    // the activity, the dialog and the picker, after the sheet is already showing.
                    if (ChatStore.isPaired(activity)) {
                        Context applicationContext = activity.getApplicationContext();
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        try {
                            executor.execute(new androidx.media3.exoplayer.source.h_2(applicationContext, activity, dialog, picker, 5));
                        } finally {
                            executor.shutdown();
                        }
                    }
                }
                return;
            }
            case 17:
                SessionDrawer.switchTheme(owner, v, "light");
                break;
            // Any unrecognised code falls back to the dark theme.
            default:
                SessionDrawer.switchTheme(owner, v, "dark");
                return;
        }
    }
}
