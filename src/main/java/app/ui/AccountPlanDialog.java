/*
 * Every sheet is built in the same order. newSheetDialog makes a dialog with no title, then
 * buildTopRoundedPanel and addSheetHeader make the frame, and newSheetBody collects the content.
 * Last, showSheet measures the header, wraps the body in a scroll view with a height cap, mounts
 * both in a SlidingSheetLayout and shows the window. Taps go to small listener objects that are
 * handed the views to restyle and shared BitmapHolder, IntRef and BooleanRef cells, which the bind
 * methods redraw from. Plan, brain-source and device-list refreshes run off the UI thread. A
 * pairing QR goes from the scanner or a picture to handlePairingQr, then to the terms sheet.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.exoplayer.source.h_2;

import com.cysarel.standalone.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import common.ThemeColors;
import core.BitmapTarget;
import functions.AcceptCallback;
import functions.FloatListener;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import math.MathUtils;
import runtime.BitmapHolder;
import runtime.LongRef;
import runtime.BooleanRef;
import runtime.IntRef;
import runtime.ObjectRef;

/**
 * Builds the app's dialogs and bottom sheets: settings, account, plans and upgrade with the
 * licence key, Device Lock, pairing (add-PC sheet, QR scanner, terms, manual server address), the
 * AI brain source picker, support, the legal pages, the plan-limit notice, the attachment picker
 * and the main menu, plus the scaffolding every bottom sheet shares. Every view is built in code.
 *
 * All members are static. INSTANCE and Companion are one object, for callers that go through a
 * singleton; instance is the separate, mutable pairing-result hook.
 */
public final class AccountPlanDialog {
    /**
     * Created eagerly when the class loads. Companion points to this same object, so the two
     * compare identical.
     */
    public static final AccountPlanDialog INSTANCE = new AccountPlanDialog();
    public static final AccountPlanDialog Companion = INSTANCE;

    /**
     * Receives the pairing result (a Boolean) once: MultiActionTask kind 6 invokes and clears it
     * when a pairing attempt ends, and DialogAction clears it before the QR scanner opens. Null
     * when nobody waits for a result.
     */
    public static FloatListener instance;

    /**
     * Private, so INSTANCE is the only instance that can exist.
     */
    private AccountPlanDialog() {
    }

    // ---------------------------------------------------------------------------------------
    // Scaffolding shared by every bottom sheet
    // ---------------------------------------------------------------------------------------

    /** dp rounded to whole pixels. */
    public static int dpToPixels(Context context, float dp) {
        // Multiplies by the display density, then rounds with MathUtils.round. For example, 24 dp
        // at density 2.75 gives 66 px, and 1 dp at density 3 gives 3 px.
        return MathUtils.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** dp in pixels, unrounded. */
    public static float dpToPxFloat(Context context, float dp) {
        // Used where a float is accepted, such as corner radii, translation offsets and the drag
        // pill's radius, so no rounding is applied.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** The status bar height in pixels; 24 dp when the system does not say. */
    public static int getStatusBarHeight(Activity activity) {
        // getIdentifier returns 0 when the system has no status_bar_height dimension. The id > 0
        // check then goes straight to the default.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            // If resolving the dimension throws for any reason, the fallback below is used rather
            // than letting the exception escape.
            try {
                return activity.getResources().getDimensionPixelSize(id);
            } catch (Throwable ignored) {
            }
        }
        return dpToPixels(activity, 24.0f);
    }

    /**
     * The sheet container: vertical, with rounded top corners in the theme's sheet colour and a
     * thin outline. The two sizes add top and bottom padding in dp.
     */
    public static LinearLayout buildTopRoundedPanel(Activity activity, float extraTopDp, float extraBottomDp) {
        // The theme is read once here. A panel that has already been built keeps its colours if
        // the theme changes later.
        boolean dark = ThemeColors.isDark(activity);
        LinearLayout panel = new LinearLayout(activity);
        // Vertical orientation: the header is added first, then showSheet appends the scroll view
        // below it.
        panel.setOrientation(1);
        // Taps on empty parts of the sheet must not reach the dim area behind it.
        panel.setClickable(true);
        float radius = dpToPxFloat(activity, 24.0f);
        GradientDrawable background = new GradientDrawable();
        background.setShape(0);
        // The radii are four x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left. Only the top two corners are rounded, because the sheet sits against the
        // bottom edge of the screen.
        background.setCornerRadii(new float[]{radius, radius, radius, radius, 0.0f, 0.0f, 0.0f, 0.0f});
        background.setColor(dark ? Color.parseColor("#110E14") : -1);
        // The outline is at least 1 px, so it stays visible even where 1 dp rounds to 0 px.
        background.setStroke(Math.max(1, dpToPixels(activity, 1.0f)), dark ? Color.parseColor("#24FFFFFF") : -1906448);
        panel.setBackground(background);
        // Only vertical padding is set here. Horizontal spacing comes from the header's and body's
        // own padding.
        panel.setPadding(0, dpToPixels(activity, extraTopDp), 0, dpToPixels(activity, extraBottomDp));
        return panel;
    }

    /** Adds the centred drag pill to the top of a sheet header, spacingDp above it. */
    public static void addDragHandle(Activity activity, LinearLayout header, float spacingDp) {
        boolean dark = ThemeColors.isDark(activity);
        View handle = new View(activity);
        GradientDrawable pill = new GradientDrawable();
        pill.setShape(0);
        pill.setCornerRadius(dpToPxFloat(activity, 3.0f));
        pill.setColor(dark ? Color.parseColor("#33FFFFFF") : -3418655);
        handle.setBackground(pill);
        // A 38 by 4.5 dp pill. Its bottom margin is 85% of its top margin, so with the standard 12
        // dp spacing there is 12 dp above and 10.2 dp below before the title row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPixels(activity, 38.0f), dpToPixels(activity, 4.5f));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = dpToPixels(activity, spacingDp);
        params.bottomMargin = dpToPixels(activity, spacingDp * 0.85f);
        header.addView(handle, params);
    }

    /**
     * The sheet's close button: the close shape with its word, dismissing the dialog (with a
     * haptic tick). The caller gives it its 34 dp size.
     */
    public static View createCloseButton(Activity activity, Dialog dialog) {
        boolean dark = ThemeColors.isDark(activity);
        // A 14 dp glyph inside a 34 by 34 dp button. The dark theme uses a fixed tint, and the
        // light theme uses the theme's icon colour.
        ImageView close = ClientEvents.iconButton(activity, IconName.CLOSE, dark ? Color.parseColor("#CFC7CB") : ThemeColors.iconColor(false), 14.0f, 34.0f, 34.0f);
        close.setContentDescription(Localizer.localize(activity, "\u0110\u00f3ng", "Close"));
        close.setOnClickListener(new DialogActionClickListener2(dialog, 0));
        return close;
    }

    /** A vertical card with rounded corners of radiusDp, used for status, lock and list cards. */
    public static LinearLayout buildTransparentRow(Activity activity, float radiusDp) {
        boolean dark = ThemeColors.isDark(activity);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(1);
        GradientDrawable background = new GradientDrawable();
        background.setShape(0);
        background.setCornerRadius(dpToPxFloat(activity, radiusDp));
        background.setColor(dark ? Color.parseColor("#0CFFFFFF") : -460036);
        background.setStroke(Math.max(1, dpToPixels(activity, 1.0f)), dark ? Color.parseColor("#1FFFFFFF") : -1906448);
        card.setBackground(background);
        // The 14 dp side and 12 dp top and bottom padding are the same for every card, whatever
        // radiusDp is.
        card.setPadding(dpToPixels(activity, 14.0f), dpToPixels(activity, 12.0f), dpToPixels(activity, 14.0f), dpToPixels(activity, 12.0f));
        return card;
    }

    /** A hairline divider with its own layout params, topDp above and bottomDp below. */
    public static View createDivider(Activity activity, float topDp, float bottomDp) {
        boolean dark = ThemeColors.isDark(activity);
        View divider = new View(activity);
        divider.setBackgroundColor(dark ? Color.parseColor("#14FFFFFF") : -1906448);
        // Full parent width. The height is 0.8 dp rounded but never below 1 px, so the line still
        // shows on low-density screens.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Math.max(1, MathUtils.round(activity.getResources().getDisplayMetrics().density * 0.8f)));
        params.topMargin = dpToPixels(activity, topDp);
        params.bottomMargin = dpToPixels(activity, bottomDp);
        divider.setLayoutParams(params);
        return divider;
    }

    /**
     * Measures a sheet that holds only its header. first is the tallest the sheet may be (window
     * height less the status bar and 24 dp, at least 200 dp) for SlidingSheetLayout; second is
     * what is left of that for the scrolling body (at least 120 dp).
     */
    public static BitmapTarget measureContentSize(Activity activity, LinearLayout panel) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The sheet's height cap. For example, on a 2400 px tall screen at density 3 with a 72 px
        // status bar: 2400 − 72 − 72 = 2256 px, which is above the 600 px floor.
        int maxSheet = Math.max(dpToPixels(activity, 200.0f), metrics.heightPixels - getStatusBarHeight(activity) - dpToPixels(activity, 24.0f));
        // The panel is measured at the full screen width with unbounded height, before it is
        // attached to any window, so the header reports its natural height.
        panel.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // For example, a 2256 px cap with a 300 px header leaves 1956 px for the body. A header
        // taller than the cap still leaves the body its 120 dp floor.
        int scrollMax = Math.max(dpToPixels(activity, 120.0f), maxSheet - panel.getMeasuredHeight());
        // Both values are boxed Integers. showSheet reads them back through Number.intValue.
        return new BitmapTarget(Integer.valueOf(maxSheet), Integer.valueOf(scrollMax));
    }

    /** The enter animation of a shown sheet: it rises offsetPx into place while fading in. */
    public static void animateSlideIn(View panel, float offsetPx) {
        // The start values are set before animate(), so the first frame shows the panel offset and
        // fully transparent.
        panel.setTranslationY(offsetPx);
        panel.setAlpha(0.0f);
        panel.animate().translationY(0.0f).alpha(1.0f).setDuration(260L).setInterpolator(InterpolatorUtils.PATH_EASE_OUT).start();
    }

    /**
     * Finishes and shows a sheet: the body goes into a height-limited scroll view under the
     * header, the panel into a SlidingSheetLayout (drag down to dismiss), and the window is made
     * transparent, full width, bottom-anchored, resizing with the keyboard and dimmed (0.62 dark,
     * 0.36 light). The panel then slides in by 44 dp.
     */
    public static void showSheet(Activity activity, Dialog dialog, LinearLayout panel, LinearLayout body) {
        // Worked out once and passed both to SlidingSheetLayout and to the window's dim amount, so
        // both start from the same level.
        float dim = ThemeColors.isDark(activity) ? 0.62f : 0.36f;
        // Measured while the panel holds only the header.
        BitmapTarget sizes = measureContentSize(activity, panel);
        int maxSheet = ((Number) sizes.first).intValue();
        int scrollMax = ((Number) sizes.second).intValue();
        // The scroll view's cap is the height left under the header. Header plus body then stay
        // within maxSheet, unless the 120 dp floor goes beyond it.
        MaxHeightScrollView scroll = new MaxHeightScrollView(activity, scrollMax);
        scroll.addView(body);
        panel.addView(scroll);
        dialog.setContentView(new SlidingSheetLayout(activity, dialog, panel, scroll, dim, maxSheet));
        Window window = dialog.getWindow();
        // The window styling is skipped when getWindow returns null, but the dialog is still
        // shown.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            // Full width, with the height wrapping the sheet's content. The gravity and soft-input
            // flags set on the next lines place it at the bottom and let it react to the keyboard.
            window.setLayout(-1, -2);
            window.setGravity(80);
            window.setSoftInputMode(16);
            window.setDimAmount(dim);
        }
        dialog.show();
        // The slide-in starts after show(), once the panel is inside the dialog's window. Its
        // offset is 44 dp converted to pixels.
        animateSlideIn(panel, dpToPxFloat(activity, 44.0f));
    }

    // Small builders used by the sheets below.

    private static Dialog newSheetDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        // Feature 1 removes the title, so the rounded panel is the only frame.
        dialog.requestWindowFeature(1);
        // A tap on the dim area outside the panel cancels the sheet, which also runs any dismiss
        // listener the caller sets.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /** The standard header: drag pill, then the title (ellipsized) beside the close button. */
    private static void addSheetHeader(Activity activity, Dialog dialog, LinearLayout panel, String title, boolean dark) {
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(1);
        // The same 18 dp side padding as newSheetBody, so the title lines up with the body
        // content. There are 10 dp below the title row.
        header.setPadding(dpToPixels(activity, 18.0f), 0, dpToPixels(activity, 18.0f), dpToPixels(activity, 10.0f));
        addDragHandle(activity, header, 12.0f);
        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setOrientation(0);
        // Centres the title and the close button vertically within the row.
        titleRow.setGravity(16);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(17.0f);
        // Style 1 makes the title bold while keeping the current font family.
        titleView.setTypeface(titleView.getTypeface(), 1);
        titleView.setTextColor(ThemeColors.titleColor(dark));
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title all the space the 34 dp close button leaves. A
        // long title is ellipsized instead of pushing the button off the row.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        titleParams.setMarginEnd(dpToPixels(activity, 8.0f));
        titleRow.addView(titleView, titleParams);
        titleRow.addView(createCloseButton(activity, dialog), new LinearLayout.LayoutParams(dpToPixels(activity, 34.0f), dpToPixels(activity, 34.0f)));
        header.addView(titleRow);
        panel.addView(header);
    }

    private static LinearLayout newSheetBody(Activity activity) {
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(1);
        // Only 2 dp at the top, because the header already ends with 10 dp of padding. The 20 dp
        // at the bottom keep the last item off the screen edge.
        body.setPadding(dpToPixels(activity, 18.0f), dpToPixels(activity, 2.0f), dpToPixels(activity, 18.0f), dpToPixels(activity, 20.0f));
        return body;
    }

    private static LinearLayout.LayoutParams fullWidth(Activity activity, float bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        // Returns a new params object on every call, so a caller can add a topMargin without
        // changing any other view's layout.
        params.bottomMargin = dpToPixels(activity, bottomDp);
        return params;
    }

    private static TextView addSectionTitle(Activity activity, LinearLayout parent, String text, boolean dark) {
        TextView title = new TextView(activity);
        title.setText(text);
        title.setTextSize(13.0f);
        title.setTypeface(title.getTypeface(), 1);
        title.setTextColor(ThemeColors.secondaryTextColor(dark));
        LinearLayout.LayoutParams params = fullWidth(activity, 6.0f);
        // 10 dp above separates a section from the one before it, and the 6 dp below keep the
        // title close to its content.
        params.topMargin = dpToPixels(activity, 10.0f);
        parent.addView(title, params);
        return title;
    }

    private static TextView newBodyText(Activity activity, String text, boolean dark) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(12.6f);
        view.setTextColor(ThemeColors.secondaryTextColor(dark));
        // No extra line spacing, with a 1.1 line-height multiplier for the longer explanatory
        // texts.
        view.setLineSpacing(0.0f, 1.1f);
        return view;
    }

    /** A hidden status or error line, shown by the task that fills it. */
    private static TextView newStatusText(Activity activity, boolean dark) {
        TextView view = new TextView(activity);
        view.setTextSize(12.2f);
        view.setTextColor(ThemeColors.labelColor(dark));
        view.setPadding(0, dpToPixels(activity, 4.0f), 0, dpToPixels(activity, 6.0f));
        // Created gone, so it takes no space until a task sets its text and makes it visible.
        view.setVisibility(8);
        return view;
    }

    private static EditText newInput(Activity activity, String hint, boolean dark) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setTextColor(ThemeColors.titleColor(dark));
        input.setHintTextColor(-10193781);
        input.setTextSize(13.4f);
        // Single line, so Enter does not add a line break in the email, password, key or address
        // fields.
        input.setSingleLine(true);
        input.setPadding(dpToPixels(activity, 12.0f), dpToPixels(activity, 9.5f), dpToPixels(activity, 12.0f), dpToPixels(activity, 9.5f));
        GradientDrawable background = new GradientDrawable();
        background.setShape(0);
        background.setCornerRadius(dpToPxFloat(activity, 11.0f));
        background.setColor(dark ? Color.parseColor("#130E11") : -920071);
        background.setStroke(Math.max(1, dpToPixels(activity, 1.0f)), dark ? 641252856 : -1906448);
        input.setBackground(background);
        return input;
    }

    /** A text button; primary is filled, secondary is outlined. */
    private static TextView newButton(Activity activity, String text, boolean primary, boolean dark) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextSize(13.2f);
        button.setGravity(17);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        // Medium weight with style 0, so labels stand out without being bold.
        button.setTypeface(Typeface.create("sans-serif-medium", 0));
        button.setPadding(dpToPixels(activity, 14.0f), dpToPixels(activity, 10.5f), dpToPixels(activity, 14.0f), dpToPixels(activity, 10.5f));
        GradientDrawable background = new GradientDrawable();
        background.setShape(0);
        background.setCornerRadius(dpToPxFloat(activity, 11.0f));
        // Primary buttons get a solid fill with inverted text. Secondary ones get the theme's
        // plain fill, plus an outline in the light theme only.
        if (primary) {
            button.setTextColor(dark ? -16316403 : -1);
            background.setColor(dark ? -13058568 : -15788246);
        } else {
            button.setTextColor(ThemeColors.titleColor(dark));
            background.setColor(dark ? Color.parseColor("#1B171D") : -920071);
            if (!dark) {
                background.setStroke(Math.max(1, dpToPixels(activity, 1.0f)), -1906448);
            }
        }
        button.setBackground(background);
        button.setClickable(true);
        button.setFocusable(true);
        // Attaches the shared press-scale effect with factor 0.96 to every button built here.
        InterpolatorUtils.attachPressScale(button, 0.96f);
        return button;
    }

    /** Two buttons side by side, the first taking 40% and the second 60% of the width. */
    private static LinearLayout newButtonRow(Activity activity, TextView first, TextView second) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(0);
        row.setGravity(16);
        // Weights 1 and 1.5 split the width left after the 8 dp gap 40:60. For example, 300 px of
        // free width gives 120 px and 180 px. The primary action is passed second, so it gets the
        // wider slot.
        LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        firstParams.setMarginEnd(dpToPixels(activity, 8.0f));
        row.addView(first, firstParams);
        row.addView(second, new LinearLayout.LayoutParams(0, -2, 1.5f));
        return row;
    }

    /** A tappable row with a title, an optional subtitle and a chevron. */
    private static LinearLayout newActionRow(Activity activity, String title, String subtitle, boolean dark) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(0);
        row.setGravity(16);
        row.setClickable(true);
        row.setFocusable(true);
        row.setPadding(dpToPixels(activity, 4.0f), dpToPixels(activity, 10.5f), dpToPixels(activity, 4.0f), dpToPixels(activity, 10.5f));
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(1);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(13.8f);
        titleView.setTypeface(Typeface.create("sans-serif-medium", 0));
        titleView.setTextColor(ThemeColors.primaryTextColor(dark));
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(titleView);
        // A null or empty subtitle leaves the row with only its title, as the legal links and the
        // plain menu rows use.
        if (subtitle != null && subtitle.length() > 0) {
            TextView subtitleView = new TextView(activity);
            subtitleView.setText(subtitle);
            subtitleView.setTextSize(11.6f);
            subtitleView.setTextColor(ThemeColors.secondaryTextColor(dark));
            subtitleView.setPadding(0, dpToPixels(activity, 1.5f), 0, 0);
            texts.addView(subtitleView);
        }
        LinearLayout.LayoutParams textsParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        textsParams.setMarginEnd(dpToPixels(activity, 8.0f));
        row.addView(texts, textsParams);
        ImageView chevron = new ImageView(activity);
        chevron.setScaleType(ImageView.ScaleType.CENTER);
        // A chevron at 12 dp with a 1.75 stroke, in the secondary text colour, inside an 18 dp
        // square.
        chevron.setImageDrawable(ClientEvents.iconDrawable(activity, IconName.CHEVRON_RIGHT, ThemeColors.secondaryTextColor(dark), 12.0f, 1.75f));
        row.addView(chevron, new LinearLayout.LayoutParams(dpToPixels(activity, 18.0f), dpToPixels(activity, 18.0f)));
        return row;
    }

    /** A row that runs DialogAction id (which dismisses dialog first). */
    private static void addDialogActionRow(Activity activity, Dialog dialog, LinearLayout parent, String title, String subtitle, int id, boolean dark) {
        LinearLayout row = newActionRow(activity, title, subtitle, dark);
        // The DialogAction is wrapped in CropToolClickListener kind 2 rather than set directly as
        // the listener. Every DialogAction bound in this file is wrapped the same way.
        row.setOnClickListener(new CropToolClickListener(new DialogAction(dialog, activity, id), 2));
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    /** A row that runs DialogActionListener action. */
    private static void addMenuRow(Activity activity, Dialog dialog, LinearLayout parent, String title, String subtitle, int action, boolean dark) {
        LinearLayout row = newActionRow(activity, title, subtitle, dark);
        row.setOnClickListener(new DialogActionListener(activity, dialog, action));
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    // ---------------------------------------------------------------------------------------
    // Settings sheet
    // ---------------------------------------------------------------------------------------

    /**
     * The settings sheet: language, chat mode, the voice switches, the update card and the AI
     * brain source. The first five callbacks go unchanged to the language picker, which reopens
     * this sheet with them after a change; onDismiss runs when the sheet closes. onVoiceNotify
     * receives the "speak when screen is off" value; without one the value is applied directly.
     */
    public static void showSettings(Activity activity, AcceptCallback onRefresh, AcceptCallback onDismissAction, AcceptCallback onSwitch,
            AcceptCallback onReset, AcceptCallback onDismiss, AssistCallback onVoiceNotify) {
        // A finishing or destroyed activity cannot host a new dialog window, so nothing is built.
        // The same guard opens every sheet in this file.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        boolean dark = ThemeColors.isDark(activity);
        Dialog dialog = newSheetDialog(activity);
        // No extra panel padding. The header's drag pill and the body's bottom padding give the
        // spacing.
        LinearLayout panel = buildTopRoundedPanel(activity, 0.0f, 0.0f);
        addSheetHeader(activity, dialog, panel, Localizer.localize(activity, "C\u00e0i \u0111\u1eb7t", "Settings"), dark);
        LinearLayout body = newSheetBody(activity);
        // The update card stays hidden until a snapshot reports a newer version.
        LinearLayout otaCard = buildTransparentRow(activity, 14.0f);
        otaCard.setVisibility(8);
        TextView otaTitle = new TextView(activity);
        otaTitle.setTextSize(13.8f);
        otaTitle.setTypeface(otaTitle.getTypeface(), 1);
        otaTitle.setTextColor(ThemeColors.primaryTextColor(dark));
        otaCard.addView(otaTitle);
        LinearLayout updateButton = new LinearLayout(activity);
        updateButton.setOrientation(0);
        updateButton.setGravity(17);
        updateButton.setClickable(true);
        updateButton.setFocusable(true);
        updateButton.setPadding(dpToPixels(activity, 12.0f), dpToPixels(activity, 9.0f), dpToPixels(activity, 12.0f), dpToPixels(activity, 9.0f));
        ImageView updateIcon = new ImageView(activity);
        updateIcon.setScaleType(ImageView.ScaleType.CENTER);
        updateButton.addView(updateIcon, new LinearLayout.LayoutParams(dpToPixels(activity, 18.0f), dpToPixels(activity, 18.0f)));
        TextView updateText = new TextView(activity);
        updateText.setTextSize(13.2f);
        updateText.setTypeface(Typeface.create("sans-serif-medium", 0));
        LinearLayout.LayoutParams updateTextParams = new LinearLayout.LayoutParams(-2, -2);
        updateTextParams.setMarginStart(dpToPixels(activity, 8.0f));
        updateButton.addView(updateText, updateTextParams);
        // Action 3 dismisses this sheet and downloads the latest known version.
        updateButton.setOnClickListener(new DialogActionListener(activity, dialog, 3));
        // Full width with no bottom margin, plus 8 dp above to separate the button from the update
        // title.
        LinearLayout.LayoutParams updateButtonParams = fullWidth(activity, 0.0f);
        updateButtonParams.topMargin = dpToPixels(activity, 8.0f);
        otaCard.addView(updateButton, updateButtonParams);
        body.addView(otaCard, fullWidth(activity, 10.0f));
        // The subtitle shows the native name of the stored language code. If no entry in
        // Localizer.languages matches, it shows the raw code.
        LinearLayout languageRow = newActionRow(activity, Localizer.localize(activity, "Ng\u00f4n ng\u1eef", "Language"), currentLanguageName(activity), dark);
        // onVoiceNotify is passed along with the five callbacks, so a reopened sheet behaves the
        // same for the screen-off switch.
        languageRow.setOnClickListener(new LanguagePickerClickListener(activity, dialog, onRefresh, onDismissAction, onSwitch, onReset, onDismiss, onVoiceNotify));
        body.addView(languageRow, new LinearLayout.LayoutParams(-1, -2));
        body.addView(createDivider(activity, 4.0f, 4.0f));
        addSectionTitle(activity, body, Localizer.localize(activity, "Ch\u1ebf \u0111\u1ed9 tr\u00f2 chuy\u1ec7n", "Chat mode"), dark);
        // Starts empty. bindOptionCards below fills it with the explanation for the stored mode.
        TextView modeInfo = newBodyText(activity, "", dark);
        body.addView(modeInfo, fullWidth(activity, 6.0f));
        LinearLayout modeRow = new LinearLayout(activity);
        modeRow.setOrientation(0);
        TextView daniOption = newOption(activity, Localizer.localize(activity, "N\u00f3i v\u1edbi Dani", "Talk to Dani"));
        TextView ideOption = newOption(activity, Localizer.localize(activity, "Tr\u1ef1c ti\u1ebfp v\u1edbi Agent", "Direct with Agent"));
        LinearLayout.LayoutParams daniParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        daniParams.setMarginEnd(dpToPixels(activity, 6.0f));
        modeRow.addView(daniOption, daniParams);
        modeRow.addView(ideOption, new LinearLayout.LayoutParams(0, -2, 1.0f));
        // Both cards get the same three views, so either click restyles both and the line.
        daniOption.setOnClickListener(new ClickAction(activity, daniOption, dark, ideOption, modeInfo, 0));
        // Only the kind differs between the two listeners, 0 for the Dani card and 1 for the Agent
        // card.
        ideOption.setOnClickListener(new ClickAction(activity, daniOption, dark, ideOption, modeInfo, 1));
        // Styles the cards from the stored mode before any tap, so the sheet opens with the
        // current choice highlighted.
        bindOptionCards(activity, daniOption, dark, ideOption, modeInfo);
        body.addView(modeRow, fullWidth(activity, 6.0f));
        addSectionTitle(activity, body, Localizer.localize(activity, "Gi\u1ecdng n\u00f3i", "Voice"), dark);
        // Each switch's starting state comes from its ChatStore flag. SettingToggleAction kinds 0
        // to 3 go to the first four switches in the order they appear.
        addToggleRow(activity, body, Localizer.localize(activity, "N\u00f3i t\u1ef1 \u0111\u1ed9ng", "Auto-speak responses"),
                Localizer.localize(activity, "T\u1ef1 ph\u00e1t gi\u1ecdng Dani khi c\u00f3 ph\u1ea3n h\u1ed3i", "Speak replies aloud automatically"),
                ChatStore.isPlayOnPhone(activity), new SettingToggleAction(activity, 0), dark);
        // Same pattern as the row above, with kind 1 and the PC speaker flag.
        addToggleRow(activity, body, Localizer.localize(activity, "\u0110\u1ed3ng b\u1ed9 Loa PC", "Sync PC speaker"),
                Localizer.localize(activity, "Ph\u00e1t ti\u1ebfng c\u00f9ng l\u00fac tr\u00ean m\u00e1y t\u00ednh", "Play audio simultaneously on PC"),
                ChatStore.isPlayOnPc(activity), new SettingToggleAction(activity, 1), dark);
        // The auto-route and narrate switches are kept in variables because OtaCardListener
        // receives them below.
        ToggleSwitchView autoRouteToggle = addToggleRow(activity, body, Localizer.localize(activity, "T\u1ef1 ph\u00e2n lu\u1ed3ng phi\u00ean ghim", "Auto-route pinned sessions"),
                Localizer.localize(activity, "T\u1ef1 chuy\u1ec3n sang phi\u00ean ghim c\u00f9ng ch\u1ee7 \u0111\u1ec1", "Switch to pinned session with matching topic"),
                ChatStore.isAutoRoutePinned(activity), new SettingToggleAction(activity, 2), dark);
        ToggleSwitchView narrateToggle = addToggleRow(activity, body, Localizer.localize(activity, "\u0110\u1ecdc ti\u1ebfn tr\u00ecnh t\u00e1c v\u1ee5", "Narrate task progress"),
                Localizer.localize(activity, "B\u00e1o khi Agent \u0111ang x\u1eed l\u00fd", "Notify when Agent is working"),
                ChatStore.isNarrateIdeTasks(activity), new SettingToggleAction(activity, 3), dark);
        // The screen-off switch reports to the caller's callback; the menu passes none, and then
        // the value is applied here.
        Function1 notifyCallback = onVoiceNotify != null ? onVoiceNotify : voiceNotifySetter(activity);
        // With a caller callback, the switch reports through ChatStateReducer kind 0 wrapping it.
        // Without one, it reports through the two-argument lambda, which forwards the value to the
        // direct setter.
        v.p_2 notifyToggleCallback = onVoiceNotify != null ? new ChatStateReducer(onVoiceNotify, 0) : voiceNotifyToggle(notifyCallback);
        // notifyToggle is kept so that the wake-word switch below can turn it on through
        // ChatStateReducer2.
        ToggleSwitchView notifyToggle = addToggleRow(activity, body, Localizer.localize(activity, "\u0110\u1ecdc khi t\u1eaft m\u00e0n h\u00ecnh", "Speak when screen is off"),
                Localizer.localize(activity, "\u0110\u00e1nh th\u1ee9c m\u00e0n h\u00ecnh kho\u00e1 & \u00f4 chat n\u1ed5i", "Wake lock screen & floating chat"),
                ChatStore.isVoiceNotifyServiceEnabled(activity), notifyToggleCallback, dark);
        // Turning the wake word on also turns the screen-off service on when it is off.
        addToggleRow(activity, body, Localizer.localize(activity, "Nghe \"Hey Dani\" 24/7", "Listen for \"Hey Dani\" 24/7"),
                Localizer.localize(activity, "Lu\u00f4n m\u1edf micro ch\u1edd g\u1ecdi t\u00ean", "Keep mic ready for wake word"),
                ChatStore.isPassiveHotwordEnabled(activity), new ChatStateReducer2(activity, notifyToggle, notifyCallback, 0), dark);
        // This section is the same picker that createSourcePicker builds for other screens. No
        // change callback is given here.
        addSectionTitle(activity, body, Localizer.localize(activity, "Ngu\u1ed3n tr\u00ed tu\u1ec7 AI", "AI Brain Source"), dark);
        BrainSourceSectionHolder picker = createSourcePicker(activity, null);
        body.addView(picker.card, new LinearLayout.LayoutParams(-1, -2));
        // OtaCardListener gets the update card's views and both kept switches, so a state snapshot
        // can fill the card and set those switches.
        OtaCardListener otaListener = new OtaCardListener(activity, dialog, narrateToggle, autoRouteToggle, otaTitle, otaCard, updateText, dark, updateIcon, updateButton);
        // Set before showSheet, so a dismissal at any time passes through DismissListener kind 0
        // with both the OTA listener and the caller's onDismiss.
        dialog.setOnDismissListener(new DismissListener(otaListener, onDismiss, 0));
        showSheet(activity, dialog, panel, body);
        // Registered once the sheet shows, since the listener skips a dialog that is not showing;
        // it receives the current snapshot at once.
        ChatStateStore.addListener(otaListener);
        // A paired phone refreshes the brain source from the server while the sheet is open.
        if (ChatStore.isPaired(activity)) {
            // A single-thread executor runs one h_2 kind 4 task. shutdown in the finally block
            // lets the queued task finish, then lets the thread end and blocks any further
            // submissions.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            try {
                executor.execute(new h_2(activity.getApplicationContext(), activity, dialog, picker, 4));
            } finally {
                executor.shutdown();
            }
        }
    }

    /** Writes the screen-off value straight to the voice settings. */
    private static Function1 voiceNotifySetter(Activity activity) {
        // Returns Unit.INSTANCE because callers use it as a Kotlin Function1. The value is cast to
        // Boolean, so only Boolean input is expected.
        return value -> {
            VoiceControl.setVoiceNotify(activity, ((Boolean) value).booleanValue());
            return Unit.INSTANCE;
        };
    }

    /** The two-argument switch callback that forwards the value to callback. */
    private static v.p_2 voiceNotifyToggle(Function1 callback) {
        // The switch argument is ignored, and only the new value reaches callback.
        return (toggle, value) -> callback.invoke(value);
    }

    private static String currentLanguageName(Activity activity) {
        String current = ChatStore.getAppLanguage(activity);
        // A linear scan comparing each LangSpec code with the stored code. The first match wins.
        for (Object item : Localizer.languages) {
            LangSpec spec = (LangSpec) item;
            if (spec.code.equals(current)) {
                return spec.nativeName;
            }
        }
        // No match: the stored code itself is shown, for example a code that is not in the
        // language list.
        return current;
    }

    private static TextView newOption(Activity activity, String text) {
        TextView option = new TextView(activity);
        option.setText(text);
        option.setTextSize(12.6f);
        // Gravity 17 centres the label. Selected and unselected styling is added later by
        // ClientEvents.styleChoice.
        option.setGravity(17);
        option.setSingleLine(true);
        option.setEllipsize(TextUtils.TruncateAt.END);
        option.setPadding(dpToPixels(activity, 8.0f), dpToPixels(activity, 9.0f), dpToPixels(activity, 8.0f), dpToPixels(activity, 9.0f));
        option.setClickable(true);
        option.setFocusable(true);
        return option;
    }

    /**
     * A setting row: title and subtitle beside a ToggleSwitchView. The switch reports through
     * ChatStateUpdater kind 5 to callback; tapping the row flips the switch too.
     */
    private static ToggleSwitchView addToggleRow(Activity activity, LinearLayout parent, String title, String subtitle, boolean checked, v.p_2 callback,
            boolean dark) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(0);
        row.setGravity(16);
        row.setClickable(true);
        row.setPadding(dpToPixels(activity, 4.0f), dpToPixels(activity, 8.0f), dpToPixels(activity, 4.0f), dpToPixels(activity, 8.0f));
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(1);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(13.6f);
        titleView.setTypeface(Typeface.create("sans-serif-medium", 0));
        titleView.setTextColor(ThemeColors.primaryTextColor(dark));
        texts.addView(titleView);
        TextView subtitleView = new TextView(activity);
        subtitleView.setText(subtitle);
        subtitleView.setTextSize(11.4f);
        subtitleView.setTextColor(ThemeColors.secondaryTextColor(dark));
        texts.addView(subtitleView);
        LinearLayout.LayoutParams textsParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        textsParams.setMarginEnd(dpToPixels(activity, 10.0f));
        row.addView(texts, textsParams);
        ToggleSwitchView toggle = new ToggleSwitchView(activity, checked);
        // ChatStateUpdater is built from both the callback and the switch itself, so the
        // two-argument callback receives the switch together with its value.
        toggle.onCheckedChange = new ChatStateUpdater(callback, toggle);
        row.addView(toggle);
        // ToggleClickListener kind 0 makes the whole row a tap target, not just the small switch.
        row.setOnClickListener(new ToggleClickListener(toggle, 0));
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        // Returned so callers can keep a handle on the switch. showSettings keeps three of them.
        return toggle;
    }

    /**
     * Restyles the two chat target cards for the stored mode ("dani" or "ide") and explains the
     * selected one in info.
     */
    public static void bindOptionCards(Activity activity, TextView daniOption, boolean dark, TextView ideOption, TextView info) {
        // One stored flag drives both cards, so exactly one of them is styled as selected at a
        // time.
        boolean ide = ChatStore.isIdeTargetMode(activity);
        ClientEvents.styleChoice(activity, daniOption, !ide, dark);
        ClientEvents.styleChoice(activity, ideOption, ide, dark);
        info.setText(ide
                ? Localizer.localize(activity, "G\u1eedi th\u1eb3ng l\u1eddi n\u00f3i & tin nh\u1eafn cho Agent", "Send voice & messages directly to Agent")
                : Localizer.localize(activity, "Tr\u00f2 chuy\u1ec7n qua tr\u1ee3 l\u00fd gi\u1ecdng n\u00f3i Dani", "Chat via Dani voice assistant"));
    }

    // ---------------------------------------------------------------------------------------
    // Account
    // ---------------------------------------------------------------------------------------

    /**
     * The account sheet: the account block, the plan with its PC count against the plan's cap
     * (Upgrade and Plans), and the account actions (DialogAction ids).
     */
    public static void showAccountDialog(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        boolean dark = ThemeColors.isDark(activity);
        Dialog dialog = newSheetDialog(activity);
        LinearLayout panel = buildTopRoundedPanel(activity, 0.0f, 0.0f);
        addSheetHeader(activity, dialog, panel, Localizer.localize(activity, "T\u00e0i kho\u1ea3n, G\u00f3i & Thi\u1ebft b\u1ecb", "Account, Plan & PC"), dark);
        LinearLayout body = newSheetBody(activity);
        LinearLayout accountRoot = new LinearLayout(activity);
        accountRoot.setOrientation(1);
        // compact is false here, so the signed-out form includes the intro line and the 9 dp
        // spacing.
        buildAccountSection(activity, accountRoot, false);
        body.addView(accountRoot, fullWidth(activity, 12.0f));
        String tier = ChatStore.getSubscriptionTier(activity);
        LinearLayout planCard = buildTransparentRow(activity, 14.0f);
        TextView planTitle = new TextView(activity);
        planTitle.setText(Localizer.format("G\u00f3i hi\u1ec7n t\u1ea1i: {0}", "Current plan: {0}", ChatStore.formatTierLabel(tier)));
        planTitle.setTextSize(14.0f);
        planTitle.setTypeface(planTitle.getTypeface(), 1);
        planTitle.setTextColor(ThemeColors.primaryTextColor(dark));
        planCard.addView(planTitle);
        TextView pcLine = new TextView(activity);
        // Reads, for example, "Linked PCs: 1 / 2" for one linked PC on a plan that allows two.
        pcLine.setText(Localizer.format("PC \u0111\u00e3 li\u00ean k\u1ebft: {0}", "Linked PCs: {0}", ChatStore.countLinkedPcs(activity) + " / " + ChatStore.getMaxPcs(activity)));
        pcLine.setTextSize(12.4f);
        pcLine.setTextColor(ThemeColors.secondaryTextColor(dark));
        pcLine.setPadding(0, dpToPixels(activity, 3.0f), 0, dpToPixels(activity, 10.0f));
        planCard.addView(pcLine);
        TextView plansButton = newButton(activity, Localizer.localize(activity, "C\u00e1c g\u00f3i", "Plans"), false, dark);
        TextView upgradeButton = newButton(activity, Localizer.localize(activity, "N\u00e2ng c\u1ea5p", "Upgrade"), true, dark);
        // On the main screen, DialogClickListener kinds 0 and 1 handle Upgrade and Plans with
        // MainActivity. The comment below covers other activities.
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            upgradeButton.setOnClickListener(new DialogClickListener(dialog, mainActivity, 0));
            plansButton.setOnClickListener(new DialogClickListener(dialog, mainActivity, 1));
        } else {
            // Outside the main screen both open the upgrade sheet (DialogAction 9).
            upgradeButton.setOnClickListener(new CropToolClickListener(new DialogAction(dialog, activity, 9), 2));
            // Each button gets its own DialogAction and wrapper, even though both run action 9.
            plansButton.setOnClickListener(new CropToolClickListener(new DialogAction(dialog, activity, 9), 2));
        }
        planCard.addView(newButtonRow(activity, plansButton, upgradeButton), new LinearLayout.LayoutParams(-1, -2));
        body.addView(planCard, fullWidth(activity, 8.0f));
        // Each row's id picks what DialogAction does, matching its label: 11 Device Lock, 3 camera
        // QR, 4 QR from a picture, 5 update check, 7 support, 2 terms, 1 privacy, 0 licences.
        addDialogActionRow(activity, dialog, body, Localizer.localize(activity, "Kho\u00e1 thi\u1ebft b\u1ecb & B\u1ea3o m\u1eadt", "Device Lock & Security"),
                Localizer.localize(activity, "Thi\u1ebft b\u1ecb \u0111\u00e3 k\u1ebft n\u1ed1i, kho\u00e1 (Premium)", "Connected devices, lock (Premium)"), 11, dark);
        addDialogActionRow(activity, dialog, body, Localizer.localize(activity, "Qu\u00e9t m\u00e3 QR gh\u00e9p \u0111\u00f4i", "Scan pairing QR"),
                Localizer.localize(activity, "Gh\u00e9p \u0111\u00f4i v\u1edbi PC b\u1eb1ng camera", "Pair with a PC using the camera"), 3, dark);
        addDialogActionRow(activity, dialog, body, Localizer.localize(activity, "M\u00e3 QR t\u1eeb \u1ea3nh", "QR code from image"),
                Localizer.localize(activity, "Ch\u1ecdn \u1ea3nh ch\u1ee5p m\u00e3 QR gh\u00e9p \u0111\u00f4i", "Pick a picture of the pairing QR"), 4, dark);
        addDialogActionRow(activity, dialog, body, Localizer.localize(activity, "Ki\u1ec3m tra c\u1eadp nh\u1eadt", "Check for updates"), null, 5, dark);
        addDialogActionRow(activity, dialog, body, Localizer.localize(activity, "T\u00e1c gi\u1ea3 & \u1ee6ng h\u1ed9", "About Author & Support"), null, 7, dark);
        body.addView(createDivider(activity, 4.0f, 4.0f));
        addDialogActionRow(activity, dialog, body, Localizer.localize(activity, "\u0110i\u1ec1u kho\u1ea3n d\u1ecbch v\u1ee5", "Terms of Service"), null, 2, dark);
        addDialogActionRow(activity, dialog, body, Localizer.localize(activity, "Ch\u00ednh s\u00e1ch quy\u1ec1n ri\u00eang t\u01b0", "Privacy Policy"), null, 1, dark);
        addDialogActionRow(activity, dialog, body, Localizer.localize(activity, "Gi\u1ea5y ph\u00e9p b\u00ean th\u1ee9 ba", "Third-party licenses"), null, 0, dark);
        showSheet(activity, dialog, panel, body);
    }

    /**
     * (Re)builds the account block in root. Signed out: email, password (Show/Hide), a display
     * name for new accounts, Sign in and Create account. Signed in: name, email and plan, Sync
     * and Sign out. The tasks rebuild root through this method when they finish. compact leaves
     * out the intro line and tightens the spacing.
     */
    public static void buildAccountSection(Activity activity, LinearLayout root, boolean compact) {
        // root is emptied and rebuilt from scratch. That is what lets the sync, sign-out, sign-in
        // and sign-up tasks switch between the two layouts by calling this method again.
        root.removeAllViews();
        boolean dark = ThemeColors.isDark(activity);
        float gap = compact ? 6.0f : 9.0f;
        // One hidden status line per layout. It is passed to the tasks that report progress or
        // errors in it.
        TextView status = newStatusText(activity, dark);
        // A stored session token means signed in.
        if (ChatStore.getAccountSessionToken(activity).length() > 0) {
            String name = ChatStore.getAccountDisplayName(activity);
            String email = ChatStore.getAccountEmail(activity);
            LinearLayout card = buildTransparentRow(activity, 14.0f);
            TextView nameView = new TextView(activity);
            // Falls back to the email when no display name is stored. The email line below is then
            // skipped, so the email is not shown twice.
            nameView.setText(name.length() > 0 ? name : email);
            nameView.setTextSize(14.6f);
            nameView.setTypeface(nameView.getTypeface(), 1);
            nameView.setTextColor(ThemeColors.primaryTextColor(dark));
            nameView.setSingleLine(true);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(nameView);
            if (name.length() > 0 && email.length() > 0) {
                TextView emailView = new TextView(activity);
                emailView.setText(email);
                emailView.setTextSize(12.4f);
                emailView.setTextColor(ThemeColors.secondaryTextColor(dark));
                emailView.setSingleLine(true);
                emailView.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(emailView);
            }
            TextView tierView = new TextView(activity);
            tierView.setText(Localizer.format("G\u00f3i: {0}", "Plan: {0}", ChatStore.formatTierLabel(ChatStore.getSubscriptionTier(activity))));
            tierView.setTextSize(12.4f);
            tierView.setTextColor(Color.parseColor(dark ? "#38BDF8" : "#0284C7"));
            tierView.setPadding(0, dpToPixels(activity, 3.0f), 0, 0);
            card.addView(tierView);
            root.addView(card, fullWidth(activity, gap));
            root.addView(status, fullWidth(activity, 0.0f));
            TextView signOut = newButton(activity, Localizer.localize(activity, "\u0110\u0103ng xu\u1ea5t", "Sign out"), false, dark);
            TextView sync = newButton(activity, Localizer.localize(activity, "\u0110\u1ed3ng b\u1ed9", "Sync"), true, dark);
            // Both buttons go through DispatchingClickListener kind 0. The tasks receive root and
            // compact so they can rebuild this section when they finish.
            sync.setOnClickListener(new DispatchingClickListener(new SyncTask(activity, root, status, compact), 0));
            signOut.setOnClickListener(new DispatchingClickListener(new SessionLoadTask(activity, root, compact), 0));
            root.addView(newButtonRow(activity, signOut, sync), new LinearLayout.LayoutParams(-1, -2));
            // Returns so the signed-out form is not also added below the signed-in card.
            return;
        }
        if (!compact) {
            TextView intro = newBodyText(activity, Localizer.localize(activity, "\u0110\u0103ng nh\u1eadp \u0111\u1ec3 \u0111\u1ed3ng b\u1ed9 g\u00f3i v\u00e0 thi\u1ebft b\u1ecb c\u1ee7a b\u1ea1n.",
                    "Sign in to sync your plan and devices."), dark);
            root.addView(intro, fullWidth(activity, gap));
        }
        EditText emailInput = newInput(activity, "Email", dark);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        root.addView(emailInput, fullWidth(activity, gap));
        LinearLayout passwordRow = new LinearLayout(activity);
        passwordRow.setOrientation(0);
        passwordRow.setGravity(16);
        EditText passwordInput = newInput(activity, Localizer.localize(activity, "M\u1eadt kh\u1ea9u", "Password"), dark);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The password starts masked. PasswordVisibilityListener switches between masked and plain
        // text and relabels the Show link, keeping its state in its own BooleanRef.
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordRow.addView(passwordInput, new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView showToggle = new TextView(activity);
        showToggle.setText(Localizer.localize(activity, "Hi\u1ec7n", "Show"));
        showToggle.setTextSize(12.6f);
        showToggle.setTypeface(Typeface.create("sans-serif-medium", 0));
        showToggle.setTextColor(Color.parseColor(dark ? "#38BDF8" : "#0284C7"));
        showToggle.setPadding(dpToPixels(activity, 12.0f), dpToPixels(activity, 8.0f), dpToPixels(activity, 4.0f), dpToPixels(activity, 8.0f));
        showToggle.setClickable(true);
        showToggle.setOnClickListener(new PasswordVisibilityListener(new BooleanRef(0), passwordInput, showToggle));
        passwordRow.addView(showToggle);
        root.addView(passwordRow, fullWidth(activity, gap));
        EditText nameInput = newInput(activity, Localizer.localize(activity, "T\u00ean hi\u1ec3n th\u1ecb (khi t\u1ea1o t\u00e0i kho\u1ea3n)", "Display name (for a new account)"), dark);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        // Only 2 dp below, since the status line and the buttons follow straight after.
        root.addView(nameInput, fullWidth(activity, 2.0f));
        root.addView(status, fullWidth(activity, 0.0f));
        TextView register = newButton(activity, Localizer.localize(activity, "T\u1ea1o t\u00e0i kho\u1ea3n", "Create account"), false, dark);
        TextView signIn = newButton(activity, Localizer.localize(activity, "\u0110\u0103ng nh\u1eadp", "Sign in"), true, dark);
        // Sign-in reads only email and password. Sign-up also gets the name field, which is only
        // needed for a new account.
        signIn.setOnClickListener(new DispatchingClickListener(new SignInClickAction(emailInput, passwordInput, status, activity, root, compact), 0));
        register.setOnClickListener(new DispatchingClickListener(new SignUpTask(emailInput, passwordInput, nameInput, status, activity, root, compact), 0));
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(-1, -2);
        buttonsParams.topMargin = dpToPixels(activity, 4.0f);
        root.addView(newButtonRow(activity, register, signIn), buttonsParams);
    }

    // ---------------------------------------------------------------------------------------
    // Plans, upgrade and licence key
    // ---------------------------------------------------------------------------------------

    /** The plans sheet, opened on the current plan. */
    public static void showPlansDialog(Activity activity) {
        showPlanSheet(activity, false);
    }

    /** The upgrade sheet, opened on the plan above the current one. */
    public static void showUpgradeDialog(Activity activity) {
        showPlanSheet(activity, true);
    }

    /**
     * One card per plan (Free, Pro, Premium) with its limits; tapping Pro or Premium selects it
     * (ActionClickListener). The checkout button opens the billing page for the selected plan
     * only when it differs from the current one (ViewClickHandler kind 0); Free is never a
     * checkout target. A licence key (6 characters or more, checked by LicenseVerifyTask) can
     * activate a plan instead. When paired, the plan is refreshed from the server on open.
     */
    private static void showPlanSheet(Activity activity, boolean upgrade) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        boolean dark = ThemeColors.isDark(activity);
        Dialog dialog = newSheetDialog(activity);
        LinearLayout panel = buildTopRoundedPanel(activity, 0.0f, 0.0f);
        addSheetHeader(activity, dialog, panel, upgrade ? Localizer.localize(activity, "N\u00e2ng c\u1ea5p g\u00f3i", "Upgrade your plan")
                : Localizer.localize(activity, "C\u00e1c g\u00f3i", "Plans"), dark);
        LinearLayout body = newSheetBody(activity);
        int textColor = ThemeColors.primaryTextColor(dark);
        int accent = Color.parseColor(dark ? "#38BDF8" : "#0284C7");
        String currentTier = ChatStore.getSubscriptionTier(activity);
        // The BitmapHolder cells serve as mutable holders for tier ids, shared by every listener
        // of the sheet. bindPlanState reads and writes them as ObjectRef.
        BitmapHolder currentPlan = new BitmapHolder(0);
        currentPlan.value = currentTier;
        BitmapHolder selectedPlan = new BitmapHolder(0);
        // For example, a Free user opening Upgrade starts with Pro selected, while a Pro or
        // Premium user starts with Premium. Opening Plans selects the current plan.
        selectedPlan.value = upgrade ? nextTier(currentTier) : currentTier;
        TextView planLabel = new TextView(activity);
        planLabel.setTextSize(13.6f);
        planLabel.setTypeface(Typeface.create("sans-serif-medium", 0));
        body.addView(planLabel, fullWidth(activity, 10.0f));
        // Created with empty text. bindPlanState sets its label, colours and enabled state.
        TextView checkoutButton = newButton(activity, "", true, dark);
        ArrayList<TierCardUi> cards = new ArrayList<>();
        String[] tiers = {"free", "pro", "premium"};
        // The cards are built in the fixed order free, pro, premium, and each is recorded as a
        // TierCardUi so later restyling can reach its views.
        for (String tier : tiers) {
            LinearLayout container = new LinearLayout(activity);
            container.setOrientation(0);
            container.setGravity(16);
            container.setPadding(dpToPixels(activity, 14.0f), dpToPixels(activity, 12.0f), dpToPixels(activity, 14.0f), dpToPixels(activity, 12.0f));
            View radioDot = new View(activity);
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dpToPixels(activity, 16.0f), dpToPixels(activity, 16.0f));
            dotParams.setMarginEnd(dpToPixels(activity, 12.0f));
            container.addView(radioDot, dotParams);
            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(1);
            TextView name = new TextView(activity);
            name.setText(ChatStore.formatTierLabel(tier));
            name.setTextSize(15.0f);
            name.setTypeface(name.getTypeface(), 1);
            name.setTextColor(textColor);
            texts.addView(name);
            TextView features = new TextView(activity);
            features.setText(tierFeatures(activity, tier));
            features.setTextSize(12.0f);
            features.setTextColor(ThemeColors.secondaryTextColor(dark));
            texts.addView(features);
            LinearLayout.LayoutParams textsParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            textsParams.setMarginEnd(dpToPixels(activity, 8.0f));
            container.addView(texts, textsParams);
            TextView badge = new TextView(activity);
            badge.setTextSize(10.8f);
            badge.setTypeface(Typeface.create("sans-serif-medium", 1));
            badge.setPadding(dpToPixels(activity, 8.0f), dpToPixels(activity, 3.0f), dpToPixels(activity, 8.0f), dpToPixels(activity, 3.0f));
            badge.setVisibility(8);
            container.addView(badge);
            // Premium and Free have fixed accent colours, and Pro uses the sheet's shared accent.
            int tierAccent = tier.equals("premium") ? Color.parseColor("#F59E0B") : tier.equals("pro") ? accent : Color.parseColor("#94A3B8");
            // The same accent at low alpha (40 of 255 in dark, 26 in light) tints the selected
            // card and the current-plan badge.
            int activeTint = Color.argb(dark ? 40 : 26, Color.red(tierAccent), Color.green(tierAccent), Color.blue(tierAccent));
            cards.add(new TierCardUi(tier, container, radioDot, badge, tierAccent, activeTint));
            body.addView(container, fullWidth(activity, 8.0f));
        }
        // Listeners go on once every card is in the list they restyle.
        for (TierCardUi card : cards) {
            // Free gets no listener and is not clickable, so a tap can never select it.
            if (!card.tierId.equals("free")) {
                card.container.setClickable(true);
                card.container.setFocusable(true);
                card.container.setOnClickListener(new ActionClickListener(selectedPlan, card, currentPlan, activity, planLabel, textColor, accent, dark, cards, checkoutButton));
            }
        }
        TextView billingNote = newStatusText(activity, dark);
        // ViewClickHandler kind 0 reads both cells at tap time, so it sees any choice made after
        // the sheet opened.
        checkoutButton.setOnClickListener(new ViewClickHandler(currentPlan, selectedPlan, activity, billingNote, 0));
        LinearLayout.LayoutParams checkoutParams = fullWidth(activity, 0.0f);
        checkoutParams.topMargin = dpToPixels(activity, 4.0f);
        body.addView(checkoutButton, checkoutParams);
        body.addView(billingNote, fullWidth(activity, 4.0f));
        addSectionTitle(activity, body, "License Key", dark);
        LinearLayout keyRow = new LinearLayout(activity);
        keyRow.setOrientation(0);
        keyRow.setGravity(16);
        EditText keyInput = newInput(activity, Localizer.localize(activity, "Nh\u1eadp License Key", "Enter License Key"), dark);
        keyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        keyParams.setMarginEnd(dpToPixels(activity, 8.0f));
        keyRow.addView(keyInput, keyParams);
        TextView verifyButton = newButton(activity, Localizer.localize(activity, "K\u00edch ho\u1ea1t", "Activate"), false, dark);
        keyRow.addView(verifyButton, new LinearLayout.LayoutParams(-2, -2));
        body.addView(keyRow, fullWidth(activity, 2.0f));
        TextView licenseMessage = newStatusText(activity, dark);
        body.addView(licenseMessage, fullWidth(activity, 0.0f));
        // The verify task receives every view and cell that bindPlanState needs, so a valid key
        // can restyle the sheet straight away.
        verifyButton.setOnClickListener(new DispatchingClickListener(new LicenseVerifyTask(keyInput, activity, licenseMessage, currentPlan, planLabel, textColor, accent, dark, cards,
                selectedPlan, checkoutButton), 0));
        // Styles the cards, label and checkout button once before the sheet is shown, from the
        // stored plan and the starting selection.
        bindPlanState(currentPlan, activity, planLabel, textColor, accent, dark, cards, selectedPlan, checkoutButton);
        showSheet(activity, dialog, panel, body);
        if (ChatStore.isPaired(activity)) {
            // A plain thread, not an executor. UiTaskRunnable kind 0 receives the same views and
            // cells, so it can restyle the sheet after the server refresh.
            new Thread(new UiTaskRunnable(activity, currentPlan, planLabel, textColor, accent, dark, cards, selectedPlan, checkoutButton, 0)).start();
        }
    }

    /** The plan above tier; Premium stays Premium. */
    private static String nextTier(String tier) {
        // Any tier other than free, including pro, premium or an unexpected value, maps to
        // premium.
        if (tier.equals("free")) {
            return "pro";
        }
        return "premium";
    }

    /** The limits of a plan: linked PCs, upload size and, for Premium, Device Lock. */
    private static String tierFeatures(Activity activity, String tier) {
        if (tier.equals("premium")) {
            return Localizer.localize(activity, "5 PC \u00b7 T\u1ea3i l\u00ean kh\u00f4ng gi\u1edbi h\u1ea1n \u00b7 Kho\u00e1 thi\u1ebft b\u1ecb", "5 PCs \u00b7 Unlimited uploads \u00b7 Device Lock");
        }
        if (tier.equals("pro")) {
            return Localizer.localize(activity, "2 PC \u00b7 T\u1ea3i l\u00ean t\u1edbi 20 MB", "2 PCs \u00b7 Uploads up to 20 MB");
        }
        return Localizer.localize(activity, "1 PC \u00b7 T\u1ea3i l\u00ean t\u1edbi 5 MB", "1 PC \u00b7 Uploads up to 5 MB");
    }

    /**
     * Restyles the plan sheet. current is reloaded from the stored plan; selected keeps its
     * choice (the current plan when empty). Each card shows its radio dot filled and its accent
     * outline when selected, and a badge on the current plan. label names the current plan and
     * summary, the checkout button, is enabled only for a different paid plan.
     */
    public static void bindPlanState(ObjectRef current, Activity activity, TextView label, int textColor, int accentColor, boolean dark, ArrayList cards,
            ObjectRef selected, TextView summary) {
        String currentTier = ChatStore.getSubscriptionTier(activity);
        current.value = currentTier;
        // A selection that is not a String, such as null, falls back to the current tier. A String
        // is passed through ChatStore.normalizeTier before it is compared.
        String selectedTier = selected.value instanceof String ? ChatStore.normalizeTier((String) selected.value) : currentTier;
        // Written back so both cells hold the values that the listeners compare later.
        selected.value = selectedTier;
        label.setText(Localizer.format("G\u00f3i hi\u1ec7n t\u1ea1i: {0}", "Current plan: {0}", ChatStore.formatTierLabel(currentTier)));
        label.setTextColor(textColor);
        // Selected cards get a double-width outline. For example, at density 3 the normal stroke
        // is 3 px and the selected one is 6 px.
        int stroke = Math.max(1, dpToPixels(activity, 1.0f));
        for (Object item : cards) {
            TierCardUi card = (TierCardUi) item;
            boolean isSelected = card.tierId.equals(selectedTier);
            // Selected and current are tracked separately: the current plan's card shows its badge
            // whether or not it is selected.
            boolean isCurrent = card.tierId.equals(currentTier);
            GradientDrawable background = new GradientDrawable();
            background.setShape(0);
            background.setCornerRadius(dpToPxFloat(activity, 14.0f));
            background.setColor(isSelected ? card.activeTint : dark ? Color.parseColor("#0CFFFFFF") : -1);
            background.setStroke(isSelected ? stroke * 2 : stroke, isSelected ? card.accentColor : dark ? Color.parseColor("#24FFFFFF") : -1906448);
            card.container.setBackground(background);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(1);
            if (isSelected) {
                dot.setColor(card.accentColor);
            } else {
                dot.setColor(0);
                dot.setStroke(stroke * 2, ThemeColors.secondaryTextColor(dark));
            }
            card.radioDot.setBackground(dot);
            if (isCurrent) {
                card.badge.setText(Localizer.localize(activity, "\u0110ang d\u00f9ng", "Current"));
                card.badge.setTextColor(card.accentColor);
                GradientDrawable badgeBackground = new GradientDrawable();
                badgeBackground.setShape(0);
                badgeBackground.setCornerRadius(dpToPxFloat(activity, 8.0f));
                badgeBackground.setColor(card.activeTint);
                card.badge.setBackground(badgeBackground);
                card.badge.setVisibility(0);
            } else {
                card.badge.setVisibility(8);
            }
        }
        // For example, current pro with premium selected enables "Checkout Premium". A selection
        // equal to the current plan, or free, disables the button.
        boolean canCheckout = !selectedTier.equals(currentTier) && !selectedTier.equals("free");
        if (canCheckout) {
            summary.setText(Localizer.format("Thanh to\u00e1n g\u00f3i {0}", "Checkout {0}", ChatStore.formatTierLabel(selectedTier)));
        } else if (currentTier.equals("premium")) {
            summary.setText(Localizer.localize(activity, "B\u1ea1n \u0111ang d\u00f9ng g\u00f3i cao nh\u1ea5t", "You are on the highest plan"));
        } else {
            summary.setText(Localizer.localize(activity, "Ch\u1ecdn g\u00f3i \u0111\u1ec3 n\u00e2ng c\u1ea5p", "Choose a plan to upgrade"));
        }
        summary.setEnabled(canCheckout);
        // A disabled button is drawn at half opacity but keeps the accent fill and the text colour
        // set below.
        summary.setAlpha(canCheckout ? 1.0f : 0.5f);
        GradientDrawable summaryBackground = new GradientDrawable();
        summaryBackground.setShape(0);
        summaryBackground.setCornerRadius(dpToPxFloat(activity, 11.0f));
        summaryBackground.setColor(accentColor);
        summary.setBackground(summaryBackground);
        summary.setTextColor(dark ? -16316403 : -1);
    }

    // ---------------------------------------------------------------------------------------
    // Device Lock (the sheet itself is DialogAction 11)
    // ---------------------------------------------------------------------------------------

    /**
     * Shows a loading line in container and loads the account's devices on a new thread
     * (DeviceListRunnable stage 0: GET /api/devices, then the rows with Revoke buttons).
     */
    public static void loadDeviceList(Activity activity, LinearLayout container, String devId, String devName, boolean dark) {
        // Clears any earlier list or error message before showing the loading line.
        container.removeAllViews();
        TextView loading = new TextView(activity);
        loading.setText(Localizer.localize(activity, "\u0110ang t\u1ea3i danh s\u00e1ch thi\u1ebft b\u1ecb...", "Loading devices..."));
        loading.setTextSize(12.6f);
        loading.setTextColor(ThemeColors.secondaryTextColor(dark));
        container.addView(loading);
        // devId and devName are passed through unchanged to DeviceListRunnable, which replaces the
        // loading line when it finishes.
        new Thread(new DeviceListRunnable(activity, container, devId, devName, dark)).start();
    }

    // ---------------------------------------------------------------------------------------
    // Pairing: add-PC sheet, QR scanner, terms
    // ---------------------------------------------------------------------------------------

    /**
     * The add-PC sheet: the linked PCs against the plan's cap (with Upgrade once the cap is
     * reached), scan the pairing QR with the camera or from a picture, and a Manual Config
     * section for the server addresses and token.
     */
    public static void showResetDialog(MainActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        boolean dark = ThemeColors.isDark(activity);
        Dialog dialog = newSheetDialog(activity);
        LinearLayout panel = buildTopRoundedPanel(activity, 0.0f, 0.0f);
        addSheetHeader(activity, dialog, panel, Localizer.localize(activity, "Gh\u00e9p \u0111\u00f4i PC", "Pair a PC"), dark);
        LinearLayout body = newSheetBody(activity);
        // Read once when the sheet is built. A PC linked while the sheet is open does not update
        // this count.
        int linked = ChatStore.countLinkedPcs(activity);
        int maxPcs = ChatStore.getMaxPcs(activity);
        String tierLabel = ChatStore.formatTierLabel(ChatStore.getSubscriptionTier(activity));
        LinearLayout capCard = buildTransparentRow(activity, 14.0f);
        TextView capLine = new TextView(activity);
        capLine.setText(Localizer.format("PC \u0111\u00e3 li\u00ean k\u1ebft: {0}", "Linked PCs: {0}", linked + " / " + maxPcs + " \u00b7 " + tierLabel));
        capLine.setTextSize(13.4f);
        capLine.setTypeface(Typeface.create("sans-serif-medium", 0));
        capLine.setTextColor(ThemeColors.primaryTextColor(dark));
        capCard.addView(capLine);
        // At or above the cap (for example 2 of 2 on a two-PC plan), the limit note and an Upgrade
        // button are added. Below it, only the count shows.
        if (linked >= maxPcs) {
            TextView limitText = newBodyText(activity, Localizer.localize(activity,
                    "G\u00f3i " + tierLabel + " cho ph\u00e9p t\u1ed1i \u0111a " + maxPcs + " PC. N\u00e2ng c\u1ea5p \u0111\u1ec3 li\u00ean k\u1ebft th\u00eam PC m\u1edbi.",
                    "The " + tierLabel + " plan allows up to " + maxPcs + " PC(s). Upgrade to link another PC."), dark);
            limitText.setPadding(0, dpToPixels(activity, 4.0f), 0, dpToPixels(activity, 8.0f));
            capCard.addView(limitText);
            TextView upgradeButton = newButton(activity, Localizer.localize(activity, "N\u00e2ng c\u1ea5p", "Upgrade"), true, dark);
            // DialogClickListener kind 0 is the same Upgrade path the account sheet uses on
            // MainActivity.
            upgradeButton.setOnClickListener(new DialogClickListener(dialog, activity, 0));
            capCard.addView(upgradeButton, new LinearLayout.LayoutParams(-1, -2));
        }
        body.addView(capCard, fullWidth(activity, 10.0f));
        body.addView(newBodyText(activity, Localizer.localize(activity, "M\u1edf Hey Dani tr\u00ean PC r\u1ed3i qu\u00e9t m\u00e3 QR gh\u00e9p \u0111\u00f4i c\u1ee7a n\u00f3.",
                "Open Hey Dani on your PC, then scan its pairing QR code."), dark), fullWidth(activity, 4.0f));
        addDialogActionRow(activity, dialog, body, Localizer.localize(activity, "Qu\u00e9t m\u00e3 QR", "Scan QR code"),
                Localizer.localize(activity, "D\u00f9ng camera c\u1ee7a \u0111i\u1ec7n tho\u1ea1i", "Use the phone's camera"), 3, dark);
        addDialogActionRow(activity, dialog, body, Localizer.localize(activity, "M\u00e3 QR t\u1eeb \u1ea3nh", "QR code from image"),
                Localizer.localize(activity, "Ch\u1ecdn \u1ea3nh ch\u1ee5p m\u00e3 QR gh\u00e9p \u0111\u00f4i", "Pick a picture of the pairing QR"), 4, dark);
        body.addView(createDivider(activity, 4.0f, 8.0f));
        TextView manualToggle = new TextView(activity);
        manualToggle.setText(Localizer.localize(activity, "T\u1ef1 c\u1ea5u h\u00ecnh (Manual Config)", "Manual Config"));
        manualToggle.setTextSize(13.4f);
        manualToggle.setTypeface(Typeface.create("sans-serif-medium", 0));
        manualToggle.setTextColor(Color.parseColor(dark ? "#38BDF8" : "#0284C7"));
        manualToggle.setPadding(dpToPixels(activity, 4.0f), dpToPixels(activity, 6.0f), dpToPixels(activity, 4.0f), dpToPixels(activity, 8.0f));
        manualToggle.setClickable(true);
        manualToggle.setFocusable(true);
        body.addView(manualToggle, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout manualSection = new LinearLayout(activity);
        manualSection.setOrientation(1);
        manualSection.setVisibility(8);
        EditText lanInput = newInput(activity, Localizer.localize(activity, "\u0110\u1ecba ch\u1ec9 LAN (vd. 192.168.1.10)", "LAN address (e.g. 192.168.1.10)"), dark);
        lanInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The fields start with the stored discovered addresses, so the user edits them rather
        // than typing them again.
        lanInput.setText(ChatStore.getDiscoveredLanUrl(activity));
        manualSection.addView(lanInput, fullWidth(activity, 8.0f));
        EditText remoteInput = newInput(activity, Localizer.localize(activity, "\u0110\u1ecba ch\u1ec9 Tailscale / HTTPS (tu\u1ef3 ch\u1ecdn)", "Tailscale / HTTPS address (optional)"), dark);
        remoteInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        remoteInput.setText(ChatStore.getDiscoveredTsUrl(activity));
        manualSection.addView(remoteInput, fullWidth(activity, 8.0f));
        // The stored token is kept in the field, so saving new addresses does not clear it.
        EditText tokenInput = newInput(activity, Localizer.localize(activity, "M\u00e3 gh\u00e9p \u0111\u00f4i (token)", "Pairing token"), dark);
        tokenInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        tokenInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        tokenInput.setText(ChatStore.getAuthToken(activity));
        manualSection.addView(tokenInput, fullWidth(activity, 10.0f));
        TextView saveButton = newButton(activity, Localizer.localize(activity, "L\u01b0u & ki\u1ec3m tra k\u1ebft n\u1ed1i", "Save & test connection"), true, dark);
        // ServerUrlClickListener reads the three fields at tap time, together with the activity
        // and this dialog.
        saveButton.setOnClickListener(new ServerUrlClickListener(lanInput, remoteInput, tokenInput, activity, dialog));
        manualSection.addView(saveButton, new LinearLayout.LayoutParams(-1, -2));
        body.addView(manualSection, new LinearLayout.LayoutParams(-1, -2));
        // ViewClickHandler, with its own BooleanRef, shows and hides the section under the Manual
        // Config link.
        manualToggle.setOnClickListener(new ViewClickHandler(new BooleanRef(0), manualSection, manualToggle, activity));
        showSheet(activity, dialog, panel, body);
    }

    /**
     * The camera QR scanner: a camera preview that decodes QR codes only; the first code found
     * goes to handlePairingQr. The camera is released when the preview surface goes or the
     * dialog is dismissed.
     */
    public static void showPairingQrDialog(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        boolean dark = ThemeColors.isDark(activity);
        Dialog dialog = newSheetDialog(activity);
        LinearLayout panel = buildTopRoundedPanel(activity, 0.0f, 0.0f);
        addSheetHeader(activity, dialog, panel, Localizer.localize(activity, "Qu\u00e9t m\u00e3 QR gh\u00e9p \u0111\u00f4i", "Scan pairing QR"), dark);
        LinearLayout body = newSheetBody(activity);
        FrameLayout previewFrame = new FrameLayout(activity);
        // A black backdrop shows until camera frames arrive.
        previewFrame.setBackgroundColor(-16777216);
        // Clipping to the 16 dp rounded outline keeps the preview's corners inside the rounded
        // frame.
        previewFrame.setClipToOutline(true);
        previewFrame.setOutlineProvider(new RoundedOutlineProvider(dpToPxFloat(activity, 16.0f), 0));
        TextureView textureView = new TextureView(activity);
        previewFrame.addView(textureView, new FrameLayout.LayoutParams(-1, -1));
        // A fixed 320 dp tall preview area. correctPreviewTransform crops the camera image to fill
        // it.
        body.addView(previewFrame, new LinearLayout.LayoutParams(-1, dpToPixels(activity, 320.0f)));
        TextView hint = newBodyText(activity, Localizer.localize(activity, "H\u01b0\u1edbng camera v\u00e0o m\u00e3 QR tr\u00ean m\u00e0n h\u00ecnh PC.",
                "Point the camera at the QR code on your PC screen."), dark);
        hint.setGravity(17);
        hint.setPadding(0, dpToPixels(activity, 10.0f), 0, 0);
        body.addView(hint, new LinearLayout.LayoutParams(-1, -2));
        // The camera sits in a shared cell, so the surface listener can open it and
        // DismissListener2 kind 0 can release it.
        BitmapHolder camera = new BitmapHolder(0);
        MultiFormatReader reader = new MultiFormatReader();
        // Limiting POSSIBLE_FORMATS to QR codes means the ZXing reader tries no other barcode
        // format on each frame.
        EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        reader.setHints(hints);
        // New IntRef, AtomicBoolean and LongRef cells are made on every call, so no state from an
        // earlier scanner carries over into this one.
        textureView.setSurfaceTextureListener(new CameraPreviewListener(camera, new IntRef(0), activity, textureView, new IntRef(0), new IntRef(0),
                new AtomicBoolean(false), new LongRef(0), reader, dialog));
        dialog.setOnDismissListener(new DismissListener2(camera, 0));
        showSheet(activity, dialog, panel, body);
    }

    /**
     * The supported preview size whose long/short ratio is closest to aspect (at least 1). Sizes
     * up to 1920 px on the long side are preferred, and among equally close ones the larger.
     * Null when the camera lists none.
     */
    public static Camera.Size selectPreviewSize(List<Camera.Size> sizes, float aspect) {
        // Both null and an empty list give null, so callers must handle a missing size.
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        // Two passes. The first skips sizes longer than 1920 px. The second runs only when the
        // first found nothing, and accepts any size.
        for (int pass = 0; pass < 2 && best == null; pass++) {
            for (Camera.Size size : sizes) {
                int longSide = Math.max(size.width, size.height);
                int shortSide = Math.min(size.width, size.height);
                // Sizes with a zero short side are skipped, which also keeps the ratio below from
                // dividing by zero.
                if (shortSide <= 0 || (pass == 0 && longSide > 1920)) {
                    continue;
                }
                // The long/short ratio ignores orientation. For example, 1280x720 and 720x1280
                // both give 1.778.
                float diff = Math.abs((float) longSide / (float) shortSide - aspect);
                // A size wins when it is the first one, more than 0.01 closer than the best, or
                // within 0.01 of it and larger in area. For example, at aspect 1.778, 1920x1080
                // beats 1280x720 by area.
                if (best == null || diff < bestDiff - 0.01f
                        || (Math.abs(diff - bestDiff) <= 0.01f && size.width * size.height > best.width * best.height)) {
                    best = size;
                    // Math.min keeps bestDiff from rising when a slightly worse but larger size is
                    // taken within the tolerance.
                    bestDiff = Math.min(diff, bestDiff);
                }
            }
        }
        return best;
    }

    /**
     * Scales the preview so it fills the view without distortion (centre crop). The camera's
     * display orientation already turns the picture, so at 90 and 270 degrees the preview's width
     * and height swap.
     */
    public static void correctPreviewTransform(TextureView textureView, int previewWidth, int previewHeight, int displayOrientation) {
        float viewWidth = textureView.getWidth();
        float viewHeight = textureView.getHeight();
        // Before layout the view reports 0 by 0, and then nothing is done. The transform has to be
        // applied again once the sizes are known.
        if (viewWidth <= 0.0f || viewHeight <= 0.0f || previewWidth <= 0 || previewHeight <= 0) {
            return;
        }
        boolean rotated = displayOrientation == 90 || displayOrientation == 270;
        // For example, a 1280x720 preview shown at orientation 90 is treated as 720x1280 content.
        float contentWidth = rotated ? previewHeight : previewWidth;
        float contentHeight = rotated ? previewWidth : previewHeight;
        float contentAspect = contentWidth / contentHeight;
        float viewAspect = viewWidth / viewHeight;
        Matrix matrix = new Matrix();
        // The view first stretches the picture to its own size; one axis is then widened back to
        // the picture's proportions, and the overflow is cut off.
        if (contentAspect > viewAspect) {
            // Content wider than the view: x is stretched about the centre. For example, 1.778
            // content in a square view is scaled 1.778 wide and its sides are cropped.
            matrix.setScale(contentAspect / viewAspect, 1.0f, viewWidth * 0.5f, viewHeight * 0.5f);
        } else {
            // Content narrower than the view: y is stretched. For example, 0.5625 content in a
            // 0.75 view is scaled 1.333 tall and its top and bottom are cropped.
            matrix.setScale(1.0f, viewAspect / contentAspect, viewWidth * 0.5f, viewHeight * 0.5f);
        }
        textureView.setTransform(matrix);
    }

    /**
     * Reads a pairing QR (from the camera thread, or with a null dialog from a picture). The code
     * is a JSON object with the saved-profile keys name, lan, ts, ext, token, pc_id and ek (the
     * AES-256-GCM key of a QR v2); at least one address must be present. A PC the account has not
     * linked yet is refused once the plan's PC cap is reached. A valid code goes to the terms
     * (DialogTask) on the UI thread.
     */
    public static void handlePairingQr(Activity activity, Dialog dialog, String text) {
        JSONObject payload = parsePairingPayload(text);
        // An unusable code changes no pairing state. It only closes the scanner, if there is one,
        // and shows a toast.
        if (payload == null) {
            // Toasts and dialog calls have to run on the UI thread, and this method may be called
            // from the camera thread.
            activity.runOnUiThread(() -> {
                // The activity may have closed while the frame was being decoded.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                Toast.makeText(activity, Localizer.localize(activity, "Kh\u00f4ng t\u00ecm th\u1ea5y m\u00e3 QR gh\u00e9p \u0111\u00f4i h\u1ee3p l\u1ec7",
                        "No valid pairing QR code found"), Toast.LENGTH_SHORT).show();
            });
            return;
        }
        // Every field is trimmed, and missing keys become empty strings, so DialogTask never
        // receives null from here.
        String name = payload.optString("name", "").trim();
        String lan = payload.optString("lan", "").trim();
        String ts = payload.optString("ts", "").trim();
        String ext = payload.optString("ext", "").trim();
        String token = payload.optString("token", "").trim();
        String pcId = payload.optString("pc_id", "").trim();
        String ek = payload.optString("ek", "").trim();
        // Without an id the PC is known by its name, as savePairedPc does.
        String candidateId = pcId.length() > 0 ? pcId : ChatStore.sanitizeKey(name.toLowerCase(Locale.ROOT));
        // Scanning an already linked PC is allowed even at the cap; only a new PC is refused. For
        // example, with 1 of 1 linked, that same PC's QR goes on to the terms, while another PC's
        // QR gets the upgrade notice.
        if (!isLinkedPc(activity, candidateId) && ChatStore.countLinkedPcs(activity) >= ChatStore.getMaxPcs(activity)) {
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The cap and plan label are read again on the UI thread to build the message.
                int maxPcs = ChatStore.getMaxPcs(activity);
                String tierLabel = ChatStore.formatTierLabel(ChatStore.getSubscriptionTier(activity));
                Toast.makeText(activity, Localizer.localize(activity,
                        "G\u00f3i " + tierLabel + " cho ph\u00e9p t\u1ed1i \u0111a " + maxPcs + " PC. N\u00e2ng c\u1ea5p \u0111\u1ec3 li\u00ean k\u1ebft th\u00eam PC m\u1edbi.",
                        "The " + tierLabel + " plan allows up to " + maxPcs + " PC(s). Upgrade to link another PC."), Toast.LENGTH_LONG).show();
                // The upgrade sheet opens straight after the long toast, with the scanner already
                // closed.
                showUpgradeDialog(activity);
            });
            return;
        }
        // DialogTask receives the dialog, which is null for a picture, and all seven trimmed
        // fields. pcId may be empty.
        activity.runOnUiThread(new DialogTask(activity, dialog, name, lan, ts, ext, token, pcId, ek));
    }

    /** The pairing JSON, or null when text is not one or names no address. */
    private static JSONObject parsePairingPayload(String text) {
        // Null text is treated as empty, and the brace check below then rejects it.
        String raw = text != null ? text.trim() : "";
        // A quick check that the text is a JSON object before parsing it. Leading whitespace has
        // already been trimmed.
        if (!raw.startsWith("{")) {
            return null;
        }
        try {
            JSONObject payload = new JSONObject(raw);
            // At least one of lan, ts or ext must be non-blank. For example, an object with only a
            // name and a token is rejected.
            boolean hasAddress = payload.optString("lan", "").trim().length() > 0
                    || payload.optString("ts", "").trim().length() > 0
                    || payload.optString("ext", "").trim().length() > 0;
            return hasAddress ? payload : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Whether the account's linked PCs (ids or objects with pc_id or id) include pcId. */
    private static boolean isLinkedPc(Activity activity, String pcId) {
        try {
            // Linked PCs may be stored as plain ids or as objects. Both forms are compared by
            // trimmed id with the candidate.
            JSONArray linked = new JSONArray(ChatStore.getLinkedPcsJson(activity));
            for (int i = 0; i < linked.length(); i++) {
                Object item = linked.opt(i);
                String id;
                if (item instanceof JSONObject) {
                    JSONObject pc = (JSONObject) item;
                    // pc_id takes precedence over id, and an object with neither counts as an
                    // empty id.
                    id = pc.optString("pc_id", pc.optString("id", ""));
                } else {
                    id = item != null ? String.valueOf(item) : "";
                }
                if (id.trim().equals(pcId)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        // Stored JSON that cannot be parsed counts the same as no match. The PC is then treated as
        // new and the cap check applies.
        return false;
    }

    /**
     * The agreement before pairing. Once accepted (legal_terms_accepted_v1) the callback runs at
     * once; otherwise Agree works only after the box is ticked, stores the acceptance, closes the
     * sheet and runs the callback (ViewClickHandler kind 2).
     */
    public static void showTermsDialog(Activity activity, PairingCallback callback) {
        // The acceptance flag is checked before the activity's state, so a user who has already
        // accepted goes straight to the callback.
        if (ChatStore.getPrefs(activity).getBoolean("legal_terms_accepted_v1", false)) {
            callback.invoke();
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        boolean dark = ThemeColors.isDark(activity);
        Dialog dialog = newSheetDialog(activity);
        LinearLayout panel = buildTopRoundedPanel(activity, 0.0f, 0.0f);
        addSheetHeader(activity, dialog, panel, Localizer.localize(activity, "Tr\u01b0\u1edbc khi gh\u00e9p \u0111\u00f4i", "Before you pair"), dark);
        LinearLayout body = newSheetBody(activity);
        body.addView(newBodyText(activity, Localizer.localize(activity,
                "Gh\u00e9p \u0111\u00f4i cho ph\u00e9p \u0111i\u1ec7n tho\u1ea1i n\u00e0y g\u1eedi l\u1ec7nh t\u1edbi PC c\u1ee7a b\u1ea1n. H\u00e3y \u0111\u1ecdc v\u00e0 \u0111\u1ed3ng \u00fd v\u1edbi \u0110i\u1ec1u kho\u1ea3n d\u1ecbch v\u1ee5 v\u00e0 Ch\u00ednh s\u00e1ch quy\u1ec1n ri\u00eang t\u01b0.",
                "Pairing lets this phone send commands to your PC. Please read and accept the Terms of Service and the Privacy Policy."), dark), fullWidth(activity, 8.0f));
        LinearLayout termsRow = newActionRow(activity, Localizer.localize(activity, "\u0110i\u1ec1u kho\u1ea3n d\u1ecbch v\u1ee5", "Terms of Service"), null, dark);
        // ServiceStartAction kinds 0 and 1 open the terms and privacy pages through
        // DispatchingClickListener.
        termsRow.setOnClickListener(new DispatchingClickListener(new ServiceStartAction(activity, 0), 0));
        body.addView(termsRow, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout privacyRow = newActionRow(activity, Localizer.localize(activity, "Ch\u00ednh s\u00e1ch quy\u1ec1n ri\u00eang t\u01b0", "Privacy Policy"), null, dark);
        privacyRow.setOnClickListener(new DispatchingClickListener(new ServiceStartAction(activity, 1), 0));
        body.addView(privacyRow, fullWidth(activity, 8.0f));
        LinearLayout checkRow = new LinearLayout(activity);
        checkRow.setOrientation(0);
        checkRow.setGravity(16);
        checkRow.setClickable(true);
        checkRow.setFocusable(true);
        checkRow.setPadding(dpToPixels(activity, 4.0f), dpToPixels(activity, 8.0f), dpToPixels(activity, 4.0f), dpToPixels(activity, 12.0f));
        FrameLayout box = new FrameLayout(activity);
        ImageView check = new ImageView(activity);
        check.setScaleType(ImageView.ScaleType.CENTER);
        // The check mark is always in the box. updateToggleState only shows or hides it.
        check.setImageDrawable(ClientEvents.iconDrawable(activity, IconName.CHECK, dark ? -16316403 : -1, 12.0f, 2.0f));
        box.addView(check, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(dpToPixels(activity, 22.0f), dpToPixels(activity, 22.0f));
        boxParams.setMarginEnd(dpToPixels(activity, 10.0f));
        checkRow.addView(box, boxParams);
        TextView checkLabel = new TextView(activity);
        checkLabel.setText(Localizer.localize(activity, "T\u00f4i \u0111\u00e3 \u0111\u1ecdc v\u00e0 \u0111\u1ed3ng \u00fd v\u1edbi c\u00e1c \u0111i\u1ec1u kho\u1ea3n tr\u00ean",
                "I have read and agree to the terms above"));
        checkLabel.setTextSize(13.2f);
        checkLabel.setTextColor(ThemeColors.primaryTextColor(dark));
        checkRow.addView(checkLabel, new LinearLayout.LayoutParams(0, -2, 1.0f));
        body.addView(checkRow, new LinearLayout.LayoutParams(-1, -2));
        // agreed is shared by the row's toggle listener, the Agree handler and updateToggleState,
        // so all three see the same tick.
        BooleanRef agreed = new BooleanRef(0);
        TextView cancelButton = newButton(activity, Localizer.localize(activity, "H\u1ee7y", "Cancel"), false, dark);
        cancelButton.setOnClickListener(new DialogActionClickListener2(dialog, 1));
        TextView agreeButton = newButton(activity, Localizer.localize(activity, "\u0110\u1ed3ng \u00fd & gh\u00e9p \u0111\u00f4i", "Agree & pair"), true, dark);
        // ViewClickHandler checks agreed at tap time before storing the acceptance and running the
        // callback.
        agreeButton.setOnClickListener(new ViewClickHandler(agreed, activity, dialog, callback));
        // DialogActionClickListener flips agreed and redraws through updateToggleState with the
        // same views.
        checkRow.setOnClickListener(new DialogActionClickListener(activity, box, check, agreeButton, agreed, dark));
        body.addView(newButtonRow(activity, cancelButton, agreeButton), new LinearLayout.LayoutParams(-1, -2));
        // Draws the box, check mark and Agree button for agreed's starting value before the sheet
        // is shown.
        updateToggleState(activity, box, check, agreeButton, agreed, dark);
        showSheet(activity, dialog, panel, body);
    }

    /** Draws the agreement box ticked or not, and enables Agree only when ticked. */
    public static void updateToggleState(Activity activity, FrameLayout box, ImageView check, TextView agree, BooleanRef agreed, boolean dark) {
        boolean on = agreed.value;
        GradientDrawable background = new GradientDrawable();
        background.setShape(0);
        background.setCornerRadius(dpToPxFloat(activity, 6.0f));
        if (on) {
            background.setColor(Color.parseColor(dark ? "#38BDF8" : "#0284C7"));
        } else {
            background.setColor(0);
            // An unticked box gets a 1.5 dp outline, at least 1 px, in the secondary text colour.
            background.setStroke(Math.max(1, MathUtils.round(dpToPxFloat(activity, 1.5f))), ThemeColors.secondaryTextColor(dark));
        }
        box.setBackground(background);
        // Invisible rather than gone, so the check keeps its place in the box.
        check.setVisibility(on ? 0 : 4);
        // Agree is disabled and dimmed to 45% until the box is ticked.
        agree.setEnabled(on);
        agree.setAlpha(on ? 1.0f : 0.45f);
    }

    // ---------------------------------------------------------------------------------------
    // AI brain source picker
    // ---------------------------------------------------------------------------------------

    /**
     * The AI brain source section: the Agent on the PC or a custom API (provider, model and key)
     * with Save. Any touch of the section marks it as edited, so a later server refresh
     * (syncFromServerIfUntouched) does not overwrite it. onChanged, which may be null, runs after
     * each change.
     */
    public static BrainSourceSectionHolder createSourcePicker(Activity activity, AcceptCallback onChanged) {
        boolean dark = ThemeColors.isDark(activity);
        // touched is set by any focus or tap in the section. busy is shared with the save listener
        // and its option listeners.
        BooleanRef touched = new BooleanRef(0);
        BooleanRef busy = new BooleanRef(0);
        // source and provider are cells that every listener of the section reads and writes,
        // starting from the stored values.
        BitmapHolder source = new BitmapHolder(0);
        source.value = ChatStore.getBrainSource(activity);
        BitmapHolder provider = new BitmapHolder(0);
        provider.value = ChatStore.getDaniApiProvider(activity);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(1);
        LinearLayout optionRow = new LinearLayout(activity);
        optionRow.setOrientation(0);
        TextView agentOption = newOption(activity, Localizer.localize(activity, "Agent tr\u00ean PC", "Agent on PC"));
        TextView apiOption = newOption(activity, Localizer.localize(activity, "API Key ri\u00eang", "Custom API Key"));
        LinearLayout.LayoutParams agentParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        agentParams.setMarginEnd(dpToPixels(activity, 6.0f));
        optionRow.addView(agentOption, agentParams);
        optionRow.addView(apiOption, new LinearLayout.LayoutParams(0, -2, 1.0f));
        card.addView(optionRow, fullWidth(activity, 6.0f));
        TextView status = newBodyText(activity, "", dark);
        card.addView(status, fullWidth(activity, 8.0f));
        LinearLayout apiPanel = new LinearLayout(activity);
        apiPanel.setOrientation(1);
        TextView providerTitle = newBodyText(activity, Localizer.localize(activity, "Nh\u00e0 cung c\u1ea5p", "Provider"), dark);
        apiPanel.addView(providerTitle, fullWidth(activity, 4.0f));
        LinearLayout providerRow = new LinearLayout(activity);
        providerRow.setOrientation(0);
        LinkedHashMap<String, TextView> providerViews = new LinkedHashMap<>();
        // A fixed order of providers. The LinkedHashMap keeps that order, so the chips and later
        // styling follow it.
        String[] providers = {"gemini", "openai", "anthropic"};
        for (int i = 0; i < providers.length; i++) {
            TextView chip = newOption(activity, ClientEvents.providerLabel(providers[i]));
            chip.setTextSize(11.8f);
            providerViews.put(providers[i], chip);
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            // Every chip except the last gets a 6 dp gap, so the equal weights split the row
            // evenly.
            if (i < providers.length - 1) {
                chipParams.setMarginEnd(dpToPixels(activity, 6.0f));
            }
            providerRow.addView(chip, chipParams);
        }
        apiPanel.addView(providerRow, fullWidth(activity, 8.0f));
        EditText modelInput = newInput(activity, "", dark);
        // Read straight from the prefs under dani_api_model. A null stored value becomes an empty
        // field.
        String storedModel = ChatStore.getPrefs(activity).getString("dani_api_model", "");
        modelInput.setText(storedModel != null ? storedModel.trim() : "");
        apiPanel.addView(modelInput, fullWidth(activity, 8.0f));
        // The stored key is never shown; the hint says whether one is saved.
        EditText keyInput = newInput(activity, "", dark);
        keyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        keyInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        apiPanel.addView(keyInput, fullWidth(activity, 10.0f));
        TextView saveButton = newButton(activity, Localizer.localize(activity, "L\u01b0u c\u1ea5u h\u00ecnh AI", "Save AI Config"), true, dark);
        apiPanel.addView(saveButton, new LinearLayout.LayoutParams(-1, -2));
        card.addView(apiPanel, new LinearLayout.LayoutParams(-1, -2));
        // Focusing either field marks the section as edited through UserTouchFocusListener kind 0.
        modelInput.setOnFocusChangeListener(new UserTouchFocusListener(touched, 0));
        keyInput.setOnFocusChangeListener(new UserTouchFocusListener(touched, 0));
        // The two option listeners get the same objects in different argument orders, and that
        // order selects the SettingsClickListener constructor. The save listener below uses a
        // third order.
        agentOption.setOnClickListener(new SettingsClickListener(touched, source, activity, onChanged, modelInput, provider, dark, agentOption, apiOption, apiPanel,
                providerViews, status, keyInput, busy, saveButton));
        apiOption.setOnClickListener(new SettingsClickListener(touched, source, activity, onChanged, modelInput, keyInput, provider, dark, agentOption, apiOption,
                apiPanel, providerViews, status, busy, saveButton));
        saveButton.setOnClickListener(new SettingsClickListener(busy, touched, keyInput, modelInput, activity, saveButton, source, provider, onChanged, dark,
                agentOption, apiOption, apiPanel, providerViews, status));
        // Each provider chip gets its own key, and they all share the same cells and views.
        for (Map.Entry<String, TextView> entry : providerViews.entrySet()) {
            entry.getValue().setOnClickListener(new ProviderClickListener(touched, provider, entry.getKey(), activity, modelInput, onChanged, source, dark,
                    agentOption, apiOption, apiPanel, providerViews, status, keyInput));
        }
        // Styles the options, chips, panel, status line and fields for the stored source and
        // provider before the section is returned.
        ClientEvents.applyProviderStyles(source, dark, agentOption, apiOption, apiPanel, providerViews, provider, activity, status, keyInput, modelInput);
        // Built but not run here. It goes out in the holder with the card, and showSettings passes
        // the holder to its refresh task.
        ModelSettingsTask syncFromServer = new ModelSettingsTask(touched, source, activity, provider, modelInput, onChanged, dark, agentOption, apiOption, apiPanel,
                providerViews, status, keyInput);
        return new BrainSourceSectionHolder(card, syncFromServer);
    }

    // ---------------------------------------------------------------------------------------
    // Support and donate
    // ---------------------------------------------------------------------------------------

    /**
     * About the author and support: donate by VietQR bank transfer (copy the account number) or
     * PayPal (choose an amount, open the donate page), send feedback, and the contact line.
     */
    public static void showSupportDialog(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        boolean dark = ThemeColors.isDark(activity);
        Dialog dialog = newSheetDialog(activity);
        LinearLayout panel = buildTopRoundedPanel(activity, 0.0f, 0.0f);
        addSheetHeader(activity, dialog, panel, Localizer.localize(activity, "T\u00e1c gi\u1ea3 & \u1ee6ng h\u1ed9", "About Author & Support"), dark);
        LinearLayout body = newSheetBody(activity);
        body.addView(newBodyText(activity, Localizer.localize(activity,
                "Hey Dani \u0111\u01b0\u1ee3c ph\u00e1t tri\u1ec3n b\u1edfi m\u1ed9t l\u1eadp tr\u00ecnh vi\u00ean \u0111\u1ed9c l\u1eadp. S\u1ef1 \u1ee7ng h\u1ed9 c\u1ee7a b\u1ea1n gi\u00fap d\u1ef1 \u00e1n ti\u1ebfp t\u1ee5c.",
                "Hey Dani is made by an independent developer. Your support keeps it going."), dark), fullWidth(activity, 4.0f));
        addSectionTitle(activity, body, Localizer.localize(activity, "\u1ee6ng h\u1ed9", "Donate"), dark);
        LinearLayout tabRow = new LinearLayout(activity);
        tabRow.setOrientation(0);
        TextView qrTab = newOption(activity, "VietQR");
        TextView paypalTab = newOption(activity, "PayPal");
        LinearLayout.LayoutParams qrTabParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        qrTabParams.setMarginEnd(dpToPixels(activity, 6.0f));
        tabRow.addView(qrTab, qrTabParams);
        tabRow.addView(paypalTab, new LinearLayout.LayoutParams(0, -2, 1.0f));
        body.addView(tabRow, fullWidth(activity, 10.0f));
        LinearLayout vietQrPanel = buildTransparentRow(activity, 14.0f);
        TextView bankName = new TextView(activity);
        bankName.setText("Techcombank");
        bankName.setTextSize(13.0f);
        bankName.setTextColor(ThemeColors.secondaryTextColor(dark));
        vietQrPanel.addView(bankName);
        TextView accountNumber = new TextView(activity);
        accountNumber.setText("0123456789");
        accountNumber.setTextSize(20.0f);
        accountNumber.setTypeface(Typeface.create("sans-serif-medium", 1));
        accountNumber.setTextColor(ThemeColors.primaryTextColor(dark));
        accountNumber.setTextIsSelectable(true);
        vietQrPanel.addView(accountNumber, fullWidth(activity, 10.0f));
        TextView copyButton = newButton(activity, Localizer.localize(activity, "Sao ch\u00e9p s\u1ed1 t\u00e0i kho\u1ea3n", "Copy account number"), false, dark);
        copyButton.setOnClickListener(new DonateActionListener(activity, 0));
        vietQrPanel.addView(copyButton, new LinearLayout.LayoutParams(-1, -2));
        body.addView(vietQrPanel, fullWidth(activity, 8.0f));
        LinearLayout paypalPanel = new LinearLayout(activity);
        paypalPanel.setOrientation(1);
        LinearLayout amountRow = new LinearLayout(activity);
        amountRow.setOrientation(0);
        TextView donateButton = newButton(activity, "", true, dark);
        LinkedHashMap<Integer, TextView> amountChips = new LinkedHashMap<>();
        IntRef selectedUsd = new IntRef(0);
        // $5 is selected when the sheet opens.
        selectedUsd.value = 5;
        // Amounts in US dollars. The LinkedHashMap below keeps this order for the chip row.
        int[] amounts = {3, 5, 10, 20};
        for (int i = 0; i < amounts.length; i++) {
            TextView chip = newOption(activity, "$" + amounts[i]);
            amountChips.put(Integer.valueOf(amounts[i]), chip);
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            // Every chip except the last gets a 6 dp gap.
            if (i < amounts.length - 1) {
                chipParams.setMarginEnd(dpToPixels(activity, 6.0f));
            }
            amountRow.addView(chip, chipParams);
        }
        // Every chip shares the selection and the map, so each can restyle all of them.
        for (Map.Entry<Integer, TextView> entry : amountChips.entrySet()) {
            entry.getValue().setOnClickListener(new PaypalChipListener(selectedUsd, entry.getKey().intValue(), amountChips, dark, donateButton, activity));
        }
        paypalPanel.addView(amountRow, fullWidth(activity, 10.0f));
        donateButton.setOnClickListener(new DonateActionListener(activity, 1));
        paypalPanel.addView(donateButton, new LinearLayout.LayoutParams(-1, -2));
        body.addView(paypalPanel, fullWidth(activity, 8.0f));
        BitmapHolder activeTab = new BitmapHolder(0);
        // The bank-transfer tab is active when the sheet opens.
        activeTab.value = "vietqr";
        qrTab.setOnClickListener(new DonateTabClickListener(activeTab, dark, qrTab, paypalTab, vietQrPanel, paypalPanel, activity, 0));
        paypalTab.setOnClickListener(new DonateTabClickListener(activeTab, dark, qrTab, paypalTab, vietQrPanel, paypalPanel, activity, 1));
        // Styles the tabs and amount chips once before the sheet shows. The tab and chip listeners
        // call the same methods later.
        updatePaymentMethod(activeTab, dark, qrTab, paypalTab, vietQrPanel, paypalPanel, activity);
        updateAmountButtons(amountChips, selectedUsd, dark, donateButton, activity);
        addSectionTitle(activity, body, Localizer.localize(activity, "G\u00f3p \u00fd & li\u00ean h\u1ec7", "Feedback & contact"), dark);
        LinearLayout feedbackRow = newActionRow(activity, Localizer.localize(activity, "G\u1eedi g\u00f3p \u00fd", "Send Feedback"),
                Localizer.localize(activity, "\u00dd t\u01b0\u1edfng, l\u1ed7i g\u1eb7p ph\u1ea3i ho\u1eb7c t\u00ednh n\u0103ng mong mu\u1ed1n", "Ideas, bugs or features you'd like"), dark);
        feedbackRow.setOnClickListener(new DonateActionListener(activity, 2));
        body.addView(feedbackRow, new LinearLayout.LayoutParams(-1, -2));
        body.addView(createContactText(activity, dark), new LinearLayout.LayoutParams(-1, -2));
        showSheet(activity, dialog, panel, body);
    }

    /** Styles the active donate tab and shows its panel, hiding the other. */
    public static void updatePaymentMethod(ObjectRef activeTab, boolean dark, TextView qrTab, TextView paypalTab, LinearLayout vietQrPanel, LinearLayout paypalPanel,
            Activity activity) {
        // Any value other than "paypal", including null, shows the bank-transfer panel.
        boolean paypal = "paypal".equals(activeTab.value);
        ClientEvents.styleChoice(activity, qrTab, !paypal, dark);
        ClientEvents.styleChoice(activity, paypalTab, paypal, dark);
        // Exactly one of the two panels is visible, and the other takes no space.
        vietQrPanel.setVisibility(paypal ? 8 : 0);
        paypalPanel.setVisibility(paypal ? 0 : 8);
    }

    /** Styles the amount chips (keyed by USD amount) for the selection and labels the donate button. */
    public static void updateAmountButtons(LinkedHashMap chips, IntRef selected, boolean dark, TextView donateButton, Activity activity) {
        for (Map.Entry entry : (Iterable<Map.Entry>) chips.entrySet()) {
            // Keys are compared as ints. For example, the $10 chip is selected when selected.value
            // is 10.
            ClientEvents.styleChoice(activity, (TextView) entry.getValue(), ((Number) entry.getKey()).intValue() == selected.value, dark);
        }
        // The label carries the chosen amount, for example 5 when the sheet opens.
        donateButton.setText(Localizer.format("\u1ee6ng h\u1ed9 ${0} qua PayPal", "Donate ${0} via PayPal", Integer.valueOf(selected.value)));
    }

    /** Styles the feedback topic chips: the one whose key is selected stands out. */
    public static void updateTabStyles(LinkedHashMap chips, ObjectRef selected, boolean dark, Activity activity) {
        for (Map.Entry entry : (Iterable<Map.Entry>) chips.entrySet()) {
            // The key's equals is used, so a null selection styles every chip as unselected.
            ClientEvents.styleChoice(activity, (TextView) entry.getValue(), entry.getKey().equals(selected.value), dark);
        }
    }

    /** The contact line; a tap copies the address and opens a mail composer (DonateActionListener 3). */
    public static View createContactText(Activity activity, boolean dark) {
        TextView contact = new TextView(activity);
        contact.setText(Localizer.localize(activity, "H\u1ee3p t\u00e1c & li\u00ean h\u1ec7 tr\u1ef1c ti\u1ebfp: contact@mail.example",
                "Partnerships & direct inquiries: contact@mail.example"));
        contact.setTextSize(12.0f);
        contact.setTextColor(ThemeColors.secondaryTextColor(dark));
        contact.setGravity(17);
        contact.setPadding(dpToPixels(activity, 4.0f), dpToPixels(activity, 14.0f), dpToPixels(activity, 4.0f), dpToPixels(activity, 4.0f));
        contact.setClickable(true);
        contact.setFocusable(true);
        // DonateActionListener kind 3 handles the tap. Kinds 0 to 2 are the copy, donate and
        // feedback actions above.
        contact.setOnClickListener(new DonateActionListener(activity, 3));
        return contact;
    }

    // ---------------------------------------------------------------------------------------
    // Legal and info sheets
    // ---------------------------------------------------------------------------------------

    public static void showTermsOfService(Activity activity) {
        // Groups and entries are added in display order. Every text is localized when the sheet is
        // built, in the current language.
        List<InfoSheetGroup> groups = new ArrayList<>();
        List<InfoSheetEntry> service = new ArrayList<>();
        service.add(new InfoSheetEntry(Localizer.localize(activity, "D\u1ecbch v\u1ee5", "The service"), "",
                Localizer.localize(activity,
                        "Hey Dani k\u1ebft n\u1ed1i \u0111i\u1ec7n tho\u1ea1i n\u00e0y v\u1edbi m\u00e1y ch\u1ee7 Hey Dani tr\u00ean PC c\u1ee7a b\u1ea1n. Gi\u1ecdng n\u00f3i, tin nh\u1eafn v\u00e0 t\u00e1c v\u1ee5 \u0111\u01b0\u1ee3c x\u1eed l\u00fd b\u1edfi m\u00e1y ch\u1ee7 \u0111\u00f3 v\u00e0 nh\u00e0 cung c\u1ea5p AI m\u00e0 n\u00f3 \u0111\u01b0\u1ee3c c\u1ea5u h\u00ecnh \u0111\u1ec3 d\u00f9ng.",
                        "Hey Dani connects this phone to the Hey Dani server on your PC. Voice, messages and tasks are handled by that server and by the AI provider it is set up to use.")));
        service.add(new InfoSheetEntry(Localizer.localize(activity, "PC c\u1ee7a b\u1ea1n", "Your PC"), "",
                Localizer.localize(activity,
                        "Ch\u1ec9 gh\u00e9p \u0111\u00f4i v\u1edbi PC c\u1ee7a b\u1ea1n ho\u1eb7c PC b\u1ea1n \u0111\u01b0\u1ee3c ph\u00e9p \u0111i\u1ec1u khi\u1ec3n. L\u1ec7nh g\u1eedi t\u1eeb \u1ee9ng d\u1ee5ng ch\u1ea1y tr\u00ean PC \u0111\u00e3 gh\u00e9p \u0111\u00f4i v\u1edbi quy\u1ec1n c\u1ee7a PC \u0111\u00f3.",
                        "Pair only PCs you own or may control. Commands sent from the app run on the paired PC with that PC's permissions.")));
        groups.add(new InfoSheetGroup(Localizer.localize(activity, "S\u1eed d\u1ee5ng Hey Dani", "Using Hey Dani"), service));
        List<InfoSheetEntry> plans = new ArrayList<>();
        plans.add(new InfoSheetEntry(Localizer.localize(activity, "C\u00e1c g\u00f3i", "Plans"), "Free \u00b7 Pro \u00b7 Premium",
                Localizer.localize(activity,
                        "Gi\u1edbi h\u1ea1n c\u1ee7a g\u00f3i (s\u1ed1 PC li\u00ean k\u1ebft, dung l\u01b0\u1ee3ng t\u1ea3i l\u00ean, Kho\u00e1 thi\u1ebft b\u1ecb) \u0111\u01b0\u1ee3c \u00e1p d\u1ee5ng b\u1edfi \u1ee9ng d\u1ee5ng v\u00e0 m\u00e1y ch\u1ee7. G\u00f3i tr\u1ea3 ph\u00ed \u0111\u01b0\u1ee3c mua qua trang thanh to\u00e1n an to\u00e0n; License Key k\u00edch ho\u1ea1t g\u00f3i tr\u00ean thi\u1ebft b\u1ecb n\u00e0y.",
                        "Plan limits (linked PCs, upload size, Device Lock) are applied by the app and the server. Paid plans are bought on the secure checkout page; a License Key activates a plan on this device.")));
        plans.add(new InfoSheetEntry(Localizer.localize(activity, "S\u1eed d\u1ee5ng h\u1ee3p l\u00fd", "Fair use"), "",
                Localizer.localize(activity,
                        "Kh\u00f4ng l\u1ea1m d\u1ee5ng d\u1ecbch v\u1ee5, kh\u00f4ng t\u00ecm c\u00e1ch v\u01b0\u1ee3t qua gi\u1edbi h\u1ea1n c\u1ee7a g\u00f3i v\u00e0 kh\u00f4ng chia s\u1ebb License Key.",
                        "Do not misuse the service, try to get around plan limits or share License Keys.")));
        groups.add(new InfoSheetGroup(Localizer.localize(activity, "T\u00e0i kho\u1ea3n & g\u00f3i", "Accounts and plans"), plans));
        List<InfoSheetEntry> disclaimer = new ArrayList<>();
        disclaimer.add(new InfoSheetEntry(Localizer.localize(activity, "C\u00e2u tr\u1ea3 l\u1eddi c\u1ee7a AI", "AI answers"), "",
                Localizer.localize(activity,
                        "C\u00e2u tr\u1ea3 l\u1eddi c\u1ee7a AI c\u00f3 th\u1ec3 sai. H\u00e3y ki\u1ec3m tra th\u00f4ng tin quan tr\u1ecdng tr\u01b0\u1edbc khi h\u00e0nh \u0111\u1ed9ng. \u1ee8ng d\u1ee5ng \u0111\u01b0\u1ee3c cung c\u1ea5p nguy\u00ean tr\u1ea1ng.",
                        "AI answers can be wrong. Check important information before acting on it. The app is provided as is.")));
        groups.add(new InfoSheetGroup(Localizer.localize(activity, "Mi\u1ec5n tr\u1eeb", "Disclaimer"), disclaimer));
        showInfoSheet(activity, Localizer.localize(activity, "\u0110i\u1ec1u kho\u1ea3n d\u1ecbch v\u1ee5", "Terms of Service"), groups);
    }

    public static void showPrivacyPolicy(Activity activity) {
        List<InfoSheetGroup> groups = new ArrayList<>();
        List<InfoSheetEntry> device = new ArrayList<>();
        device.add(new InfoSheetEntry(Localizer.localize(activity, "L\u01b0u tr\u00ean \u0111i\u1ec7n tho\u1ea1i", "Stored on this phone"), "",
                Localizer.localize(activity,
                        "C\u00e0i \u0111\u1eb7t, th\u00f4ng tin gh\u00e9p \u0111\u00f4i (\u0111\u1ecba ch\u1ec9 m\u00e1y ch\u1ee7, token, kh\u00f3a E2EE), email v\u00e0 phi\u00ean \u0111\u0103ng nh\u1eadp, c\u00f9ng b\u1ed9 nh\u1edb \u0111\u1ec7m l\u1ecbch s\u1eed tr\u00f2 chuy\u1ec7n. X\u00f3a d\u1eef li\u1ec7u \u1ee9ng d\u1ee5ng s\u1ebd x\u00f3a ch\u00fang.",
                        "Settings, pairing details (server addresses, token, E2EE key), your account email and session, and a cache of chat history. Clearing the app's data removes them.")));
        groups.add(new InfoSheetGroup(Localizer.localize(activity, "Tr\u00ean thi\u1ebft b\u1ecb", "On your device"), device));
        List<InfoSheetEntry> sent = new ArrayList<>();
        sent.add(new InfoSheetEntry(Localizer.localize(activity, "G\u1eedi t\u1edbi PC c\u1ee7a b\u1ea1n", "Sent to your PC"), "",
                Localizer.localize(activity,
                        "Gi\u1ecdng n\u00f3i, tin nh\u1eafn, \u1ea3nh, video v\u00e0 t\u1ec7p b\u1ea1n \u0111\u00ednh k\u00e8m \u0111\u01b0\u1ee3c g\u1eedi t\u1edbi m\u00e1y ch\u1ee7 tr\u00ean PC \u0111\u00e3 gh\u00e9p \u0111\u00f4i, \u0111\u01b0\u1ee3c m\u00e3 h\u00f3a AES-256-GCM khi m\u00e3 QR gh\u00e9p \u0111\u00f4i c\u00f3 kh\u00f3a (QR v2).",
                        "Voice, messages, and the photos, videos and files you attach go to the server on the paired PC, encrypted with AES-256-GCM when the pairing QR carries a key (QR v2).")));
        sent.add(new InfoSheetEntry(Localizer.localize(activity, "T\u00e0i kho\u1ea3n & thanh to\u00e1n", "Account and billing"), "",
                Localizer.localize(activity,
                        "Email, t\u00ean hi\u1ec3n th\u1ecb, m\u00e3 v\u00e0 t\u00ean thi\u1ebft b\u1ecb \u0111\u01b0\u1ee3c d\u00f9ng \u0111\u1ec3 \u0111\u0103ng nh\u1eadp, qu\u1ea3n l\u00fd g\u00f3i v\u00e0 Kho\u00e1 thi\u1ebft b\u1ecb.",
                        "Email, display name, device id and device name are used for sign-in, plans and Device Lock.")));
        sent.add(new InfoSheetEntry(Localizer.localize(activity, "G\u00f3p \u00fd", "Feedback"), "",
                Localizer.localize(activity,
                        "N\u1ed9i dung b\u1ea1n nh\u1eadp trong G\u1eedi g\u00f3p \u00fd, c\u00f9ng t\u00ean ho\u1eb7c email n\u1ebfu b\u1ea1n cung c\u1ea5p.",
                        "What you write in Send Feedback, with a name or email if you give one.")));
        groups.add(new InfoSheetGroup(Localizer.localize(activity, "D\u1eef li\u1ec7u \u0111\u01b0\u1ee3c g\u1eedi \u0111i", "What is sent"), sent));
        List<InfoSheetEntry> permissions = new ArrayList<>();
        permissions.add(new InfoSheetEntry(Localizer.localize(activity, "Micro", "Microphone"), "", Localizer.localize(activity, "\u0110\u1ec3 n\u00f3i v\u1edbi Dani v\u00e0 nghe t\u1eeb \u0111\u00e1nh th\u1ee9c khi b\u1ea1n b\u1eadt.",
                "To talk to Dani, and to listen for the wake word when you turn it on.")));
        permissions.add(new InfoSheetEntry("Camera", "", Localizer.localize(activity, "\u0110\u1ec3 qu\u00e9t m\u00e3 QR gh\u00e9p \u0111\u00f4i v\u00e0 ch\u1ee5p \u1ea3nh b\u1ea1n g\u1eedi.",
                "To scan the pairing QR code and take the photos you send.")));
        permissions.add(new InfoSheetEntry(Localizer.localize(activity, "Th\u00f4ng b\u00e1o", "Notifications"), "",
                Localizer.localize(activity, "\u0110\u1ec3 d\u1ecbch v\u1ee5 gi\u1ecdng n\u00f3i ch\u1ea1y n\u1ec1n v\u00e0 b\u00e1o c\u1eadp nh\u1eadt.",
                        "For the background voice service and update notices.")));
        groups.add(new InfoSheetGroup(Localizer.localize(activity, "Quy\u1ec1n truy c\u1eadp", "Permissions"), permissions));
        showInfoSheet(activity, Localizer.localize(activity, "Ch\u00ednh s\u00e1ch quy\u1ec1n ri\u00eang t\u01b0", "Privacy Policy"), groups);
    }

    public static void showThirdPartyLicenses(Activity activity) {
        List<InfoSheetEntry> libraries = new ArrayList<>();
        libraries.add(new InfoSheetEntry("ZXing", "Apache License 2.0",
                Localizer.localize(activity, "Gi\u1ea3i m\u00e3 m\u00e3 QR khi gh\u00e9p \u0111\u00f4i.", "QR code decoding for pairing.")));
        libraries.add(new InfoSheetEntry("AndroidX Media3", "Apache License 2.0",
                Localizer.localize(activity, "Ph\u00e1t \u00e2m thanh v\u00e0 video.", "Audio and video playback.")));
        // Empty detail, so showInfoSheet shows only the name and the licence line.
        libraries.add(new InfoSheetEntry("Kotlin Standard Library", "Apache License 2.0", ""));
        List<InfoSheetGroup> groups = new ArrayList<>();
        groups.add(new InfoSheetGroup(Localizer.localize(activity, "Th\u01b0 vi\u1ec7n m\u00e3 ngu\u1ed3n m\u1edf", "Open-source libraries"), libraries));
        showInfoSheet(activity, Localizer.localize(activity, "Gi\u1ea5y ph\u00e9p b\u00ean th\u1ee9 ba", "Third-party licenses"), groups);
    }

    /** The page linked beside the terms before pairing: the privacy policy. */
    public static void showRelatedPage(Activity activity) {
        showPrivacyPolicy(activity);
    }

    /** A text sheet: each group's title, then each entry's title, subtitle and detail. */
    private static void showInfoSheet(Activity activity, String title, List<InfoSheetGroup> groups) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        boolean dark = ThemeColors.isDark(activity);
        Dialog dialog = newSheetDialog(activity);
        LinearLayout panel = buildTopRoundedPanel(activity, 0.0f, 0.0f);
        addSheetHeader(activity, dialog, panel, title, dark);
        LinearLayout body = newSheetBody(activity);
        // Each group becomes a section title followed by one card that holds all its entries.
        for (InfoSheetGroup group : groups) {
            addSectionTitle(activity, body, group.title, dark);
            LinearLayout card = buildTransparentRow(activity, 14.0f);
            List entries = group.entries;
            for (int i = 0; i < entries.size(); i++) {
                InfoSheetEntry entry = (InfoSheetEntry) entries.get(i);
                TextView entryTitle = new TextView(activity);
                entryTitle.setText(entry.title);
                entryTitle.setTextSize(13.6f);
                entryTitle.setTypeface(entryTitle.getTypeface(), 1);
                entryTitle.setTextColor(ThemeColors.primaryTextColor(dark));
                card.addView(entryTitle);
                // An empty subtitle or detail adds no view, so an entry can consist of a title
                // alone.
                if (entry.subtitle.length() > 0) {
                    TextView subtitle = new TextView(activity);
                    subtitle.setText(entry.subtitle);
                    subtitle.setTextSize(11.8f);
                    subtitle.setTextColor(Color.parseColor(dark ? "#38BDF8" : "#0284C7"));
                    card.addView(subtitle);
                }
                if (entry.detail.length() > 0) {
                    TextView detail = newBodyText(activity, entry.detail, dark);
                    detail.setPadding(0, dpToPixels(activity, 3.0f), 0, 0);
                    card.addView(detail);
                }
                // Dividers go only between entries, never after the last one.
                if (i < entries.size() - 1) {
                    card.addView(createDivider(activity, 8.0f, 8.0f));
                }
            }
            body.addView(card, fullWidth(activity, 6.0f));
        }
        showSheet(activity, dialog, panel, body);
    }

    // ---------------------------------------------------------------------------------------
    // Other dialogs
    // ---------------------------------------------------------------------------------------

    /**
     * The plan-limit notice: the picked file (file true) or video (file false) of sizeBytes is
     * over the plan's limitBytes. Upgrade and Plans lead on to the plan sheets.
     */
    public static void showLimitDialog(Activity activity, long sizeBytes, long limitBytes, boolean file) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        boolean dark = ThemeColors.isDark(activity);
        Dialog dialog = newSheetDialog(activity);
        LinearLayout panel = buildTopRoundedPanel(activity, 0.0f, 0.0f);
        addSheetHeader(activity, dialog, panel, Localizer.localize(activity, "V\u01b0\u1ee3t gi\u1edbi h\u1ea1n c\u1ee7a g\u00f3i", "Plan limit reached"), dark);
        LinearLayout body = newSheetBody(activity);
        String tierLabel = ChatStore.formatTierLabel(ChatStore.getSubscriptionTier(activity));
        // For example, 26214400 bytes formats as "25.0 MB".
        String size = formatMegabytes(sizeBytes);
        String limit = formatMegabytes(limitBytes);
        String message;
        // A positive limit gives the size-against-limit message, worded for video or file. A limit
        // of zero or less gives a generic message without numbers.
        if (limitBytes > 0) {
            message = !file
                    ? Localizer.localize(activity, "Video n\u00e0y " + size + ", g\u00f3i " + tierLabel + " cho ph\u00e9p t\u1ed1i \u0111a " + limit + " m\u1ed7i video.",
                            "This video is " + size + "; the " + tierLabel + " plan allows up to " + limit + " per video.")
                    : Localizer.localize(activity, "T\u1ec7p n\u00e0y " + size + ", g\u00f3i " + tierLabel + " cho ph\u00e9p t\u1ed1i \u0111a " + limit + " m\u1ed7i t\u1ec7p.",
                            "This file is " + size + "; the " + tierLabel + " plan allows up to " + limit + " per file.");
        } else {
            message = Localizer.localize(activity, "T\u1ec7p n\u00e0y v\u01b0\u1ee3t gi\u1edbi h\u1ea1n c\u1ee7a g\u00f3i " + tierLabel + ".",
                    "This file is over the " + tierLabel + " plan's limit.");
        }
        TextView messageView = newBodyText(activity, message, dark);
        messageView.setTextSize(13.6f);
        messageView.setTextColor(ThemeColors.primaryTextColor(dark));
        body.addView(messageView, fullWidth(activity, 6.0f));
        body.addView(newBodyText(activity, Localizer.localize(activity, "N\u00e2ng c\u1ea5p g\u00f3i \u0111\u1ec3 g\u1eedi t\u1ec7p l\u1edbn h\u01a1n.", "Upgrade your plan to send larger files."), dark),
                fullWidth(activity, 14.0f));
        TextView plansButton = newButton(activity, Localizer.localize(activity, "C\u00e1c g\u00f3i", "Plans"), false, dark);
        TextView upgradeButton = newButton(activity, Localizer.localize(activity, "N\u00e2ng c\u1ea5p", "Upgrade"), true, dark);
        // Same Upgrade and Plans wiring as the account sheet: MainActivity uses
        // DialogClickListener, and other activities use DialogAction 9.
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            upgradeButton.setOnClickListener(new DialogClickListener(dialog, mainActivity, 0));
            plansButton.setOnClickListener(new DialogClickListener(dialog, mainActivity, 1));
        } else {
            upgradeButton.setOnClickListener(new CropToolClickListener(new DialogAction(dialog, activity, 9), 2));
            plansButton.setOnClickListener(new CropToolClickListener(new DialogAction(dialog, activity, 9), 2));
        }
        body.addView(newButtonRow(activity, plansButton, upgradeButton), new LinearLayout.LayoutParams(-1, -2));
        showSheet(activity, dialog, panel, body);
    }

    /** Bytes as megabytes with one decimal, e.g. "5.0 MB". */
    private static String formatMegabytes(long bytes) {
        // Locale.US keeps a dot as the decimal mark on every device. The divisor is 1048576, so
        // 5242880 bytes shows as "5.0 MB".
        return String.format(Locale.US, "%.1f MB", bytes / 1048576.0);
    }

    /**
     * The attachment picker of the composer: camera, photo library, video or file. A choice
     * closes the sheet and runs its task.
     */
    public static void showPairingDialog(MainActivity activity, MainActionTask camera, MainActionTask gallery, MainActionTask video, MainActionTask file) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        boolean dark = ThemeColors.isDark(activity);
        Dialog dialog = newSheetDialog(activity);
        LinearLayout panel = buildTopRoundedPanel(activity, 0.0f, 0.0f);
        addSheetHeader(activity, dialog, panel, Localizer.localize(activity, "\u0110\u00ednh k\u00e8m", "Attach"), dark);
        LinearLayout body = newSheetBody(activity);
        // The rows are always camera, photo library, video and file, in that order. Each task is
        // passed on to its row unchanged.
        addAttachRow(activity, dialog, body, IconName.CAMERA, Localizer.localize(activity, "Ch\u1ee5p \u1ea3nh", "Take a photo"), camera, dark);
        addAttachRow(activity, dialog, body, IconName.GALLERY, Localizer.localize(activity, "Th\u01b0 vi\u1ec7n \u1ea3nh", "Photo library"), gallery, dark);
        addAttachRow(activity, dialog, body, IconName.VIDEO, "Video", video, dark);
        addAttachRow(activity, dialog, body, IconName.FILE, Localizer.localize(activity, "T\u1ec7p", "File"), file, dark);
        showSheet(activity, dialog, panel, body);
    }

    private static void addAttachRow(Activity activity, Dialog dialog, LinearLayout parent, IconName icon, String title, AcceptCallback task, boolean dark) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(0);
        row.setGravity(16);
        row.setClickable(true);
        row.setFocusable(true);
        row.setPadding(dpToPixels(activity, 4.0f), dpToPixels(activity, 11.0f), dpToPixels(activity, 4.0f), dpToPixels(activity, 11.0f));
        ImageView iconView = new ImageView(activity);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        iconView.setImageDrawable(ClientEvents.iconDrawable(activity, icon, Color.parseColor(dark ? "#38BDF8" : "#0284C7"), 18.0f, 1.8f));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPixels(activity, 24.0f), dpToPixels(activity, 24.0f));
        iconParams.setMarginEnd(dpToPixels(activity, 12.0f));
        row.addView(iconView, iconParams);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(14.4f);
        titleView.setTextColor(ThemeColors.primaryTextColor(dark));
        row.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1.0f));
        // ClickHandler kind 3 closes the sheet before the task runs.
        row.setOnClickListener(new ClickHandler(dialog, task, 3));
        // The whole row shrinks slightly, by a factor of 0.98, while pressed.
        InterpolatorUtils.attachPressScale(row, 0.98f);
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Send of the assistant's type-a-prompt dialog (button or IME action): the trimmed text, if
     * any, closes the dialog and goes to callback.
     */
    public static void submitInput(EditText input, Dialog dialog, ChatStateUpdater callback) {
        Editable editable = input.getText();
        // A null Editable counts as empty.
        String text = editable != null ? editable.toString().trim() : "";
        // Blank input leaves the dialog open and does not call the callback.
        if (text.length() == 0) {
            return;
        }
        // The dialog is dismissed before the callback, so it is already closing when the text is
        // acted on.
        dialog.dismiss();
        callback.invoke(text);
    }

    /**
     * The main menu (DialogActionListener actions): settings, check for and install updates,
     * theme, the power-button assistant and background autostart pages, a pairing QR from a
     * picture, and forgetting the pairing.
     */
    public static void showMainMenu(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        boolean dark = ThemeColors.isDark(activity);
        Dialog dialog = newSheetDialog(activity);
        LinearLayout panel = buildTopRoundedPanel(activity, 0.0f, 0.0f);
        addSheetHeader(activity, dialog, panel, "Menu", dark);
        LinearLayout body = newSheetBody(activity);
        addMenuRow(activity, dialog, body, Localizer.localize(activity, "C\u00e0i \u0111\u1eb7t", "Settings"), null, 1, dark);
        addMenuRow(activity, dialog, body, Localizer.localize(activity, "Ki\u1ec3m tra c\u1eadp nh\u1eadt", "Check for updates"), null, 2, dark);
        // The install row appears only when the last state snapshot has a version and
        // UpdateChecker.isNewerVersion accepts it.
        String latest = ChatStateStore.currentState.latestApkVersion;
        if (latest.length() > 0 && UpdateChecker.isNewerVersion(latest)) {
            addMenuRow(activity, dialog, body, Localizer.format("C\u00e0i \u0111\u1eb7t v{0}", "Install v{0}", latest), null, 3, dark);
        }
        addSectionTitle(activity, body, Localizer.localize(activity, "Giao di\u1ec7n", "Theme"), dark);
        LinearLayout themeRow = new LinearLayout(activity);
        themeRow.setOrientation(0);
        // The stored mode decides which of the three options is styled as selected. A value
        // outside the three selects none.
        String mode = ChatStore.getAppThemeMode(activity);
        String[] modes = {"light", "dark", "system"};
        String[] labels = {Localizer.localize(activity, "S\u00e1ng", "Light"), Localizer.localize(activity, "T\u1ed1i", "Dark"),
                Localizer.localize(activity, "H\u1ec7 th\u1ed1ng", "System")};
        // Each option gets action 4 + i in the order light, dark, system. Every option except the
        // last has a 6 dp gap.
        for (int i = 0; i < modes.length; i++) {
            TextView option = newOption(activity, labels[i]);
            ClientEvents.styleChoice(activity, option, modes[i].equals(mode), dark);
            // Actions 4, 5 and 6 are light, dark and system.
            option.setOnClickListener(new DialogActionListener(activity, dialog, 4 + i));
            LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            if (i < modes.length - 1) {
                optionParams.setMarginEnd(dpToPixels(activity, 6.0f));
            }
            themeRow.addView(option, optionParams);
        }
        body.addView(themeRow, fullWidth(activity, 8.0f));
        body.addView(createDivider(activity, 4.0f, 4.0f));
        // Action 7. The subtitle shows whether the power-button assistant is already set up.
        addMenuRow(activity, dialog, body, Localizer.localize(activity, "Tr\u1ee3 l\u00fd n\u00fat ngu\u1ed3n", "Power button assistant"),
                ThemeColors.isPowerButtonReady(activity) ? Localizer.localize(activity, "\u0110\u00e3 b\u1eadt", "Enabled") : Localizer.localize(activity, "Thi\u1ebft l\u1eadp", "Set up"), 7, dark);
        addMenuRow(activity, dialog, body, Localizer.localize(activity, "T\u1ef1 kh\u1edfi \u0111\u1ed9ng n\u1ec1n", "Background autostart"), null, 8, dark);
        // Action 0 opens the picture-based pairing QR flow. Action 8 above opens the autostart
        // page.
        addMenuRow(activity, dialog, body, Localizer.localize(activity, "M\u00e3 QR gh\u00e9p \u0111\u00f4i t\u1eeb \u1ea3nh", "Pairing QR from image"), null, 0, dark);
        if (ChatStore.isPaired(activity)) {
            // Any other action forgets the pairing.
            addMenuRow(activity, dialog, body, Localizer.localize(activity, "Qu\u00ean gh\u00e9p \u0111\u00f4i", "Forget pairing"),
                    ChatStore.getPairedPcLabel(activity), 9, dark);
        }
        showSheet(activity, dialog, panel, body);
    }
}
